/*
 * Rewrites image URLs: getUrl returns its input unchanged, the other two add a size tag before the
 * extension.
 */
package com.dalnovex.sab.utils;

public class Utils
{
    public static String getUrl(String url) {
        return url;
    }

    public static String getUrl_300(String url) {
        // Every ".png" or ".jpg" occurrence is replaced, so "a/b.jpg" becomes "a/b.300x300.jpg"; a
        // URL with neither extension is returned as given.
        return url.replace(".png", ".300x300.png").replace(".jpg", ".300x300.jpg");
    }

    public static String getUrl_100(String url) {
        return url.replace(".png", ".100x100.png").replace(".jpg", ".100x100.jpg");
    }
}
