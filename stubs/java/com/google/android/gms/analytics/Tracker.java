// Stand-in for Google Play services' analytics tracker.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Sends nothing.
 */
public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
