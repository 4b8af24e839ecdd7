package com.dalnovex.models;

import java.io.Serializable;

/**
 * The followed user of a FOLLOW_USER timeline entry.
 */
public class Follow implements Serializable {
    private String username;

    public String getUsername() {
        return username;
    }
}
