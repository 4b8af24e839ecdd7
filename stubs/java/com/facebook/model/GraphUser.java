// Stand-in for the Facebook SDK 3.x graph user.
package com.facebook.model;

/**
 * A user whose id and email follow from the access token, so one token is always one user.
 */
public class GraphUser {
    private final String id;

    public GraphUser(String accessToken) {
        id = String.valueOf(accessToken.hashCode() & 0x7fffffff);
    }

    public String getId() {
        return id;
    }

    public Object getProperty(String name) {
        return "email".equals(name) ? "fb" + id + "@example.com" : null;
    }
}
