package com.dalnovex.models;

import java.io.Serializable;

/**
 * date_updated is the server's "yyyy-MM-dd HH:mm:ssZ" text. A missing avatar reads as "".
 */
public class Comment implements Serializable {
    private String comment;
    private String username;
    private String avatar;
    private String date_updated;

    public String getComment() {
        return comment;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar != null ? avatar : "";
    }

    public String getDate_updated() {
        return date_updated;
    }
}
