/*
 * Holds a user's profile as Gson deserialises it from the server's JSON, with field names matching
 * the JSON keys, and exposes each field read-only.
 */
package com.dalnovex.models;

import java.io.Serializable;

/**
 * A user's profile as the server sends it. Missing flags read as false.
 */
public class User implements Serializable {
    private String username;
    private String email;
    private Boolean email_verified;
    private String avatar;
    /**
     * The boxed counts stay null when the server omits them; callers that unbox them to int need
     * the value to be present.
     */
    private Integer collections;
    private Integer followers;
    private Integer following;
    private Boolean is_follow;

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Only this getter and getIs_follow substitute false for a missing field; the other getters
     * return null.
     */
    public Boolean getEmail_verified() {
        return email_verified != null ? email_verified : false;
    }

    public String getAvatar() {
        return avatar;
    }

    public Integer getCollections() {
        return collections;
    }

    public Integer getFollowers() {
        return followers;
    }

    public Integer getFollowing() {
        return following;
    }

    public Boolean getIs_follow() {
        return is_follow != null ? is_follow : false;
    }
}
