// Stand-in for Google Play services' analytics tracker.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends nothing: the last hit stays in lastHit, with the current screen name under "screen".
 */
public class Tracker {
    private String screenName;
    public Map<String, String> lastHit;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        lastHit = new HashMap<String, String>(hit);
        lastHit.put("screen", screenName);
    }
}
