// Stand-in for the Facebook SDK 3.x activity helper.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hands its callback to the active session, which calls it on every state change.
 */
public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.getActiveSession().callback = callback;
    }
}
