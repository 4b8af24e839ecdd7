// Stand-in for the Facebook SDK 3.x session.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One active session, opened when the sign-in stand-in (LoginActivity) answers request code
 * 64206 with RESULT_OK. The access token stands for this install's Facebook identity: it is
 * created once and kept in the preferences file "facebook", key "access_token".
 */
public class Session {
    private static final Session active = new Session();

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static Session getActiveSession() {
        return active;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != 64206 || resultCode != Activity.RESULT_OK) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("facebook", Context.MODE_PRIVATE);
        accessToken = preferences.getString("access_token", null);
        if (accessToken == null) {
            accessToken = "fb-" + UUID.randomUUID();
            preferences.edit().putString("access_token", accessToken).apply();
        }
        setState(SessionState.OPENED);
    }

    /**
     * Closes the session. The stored token stays, so the next sign-in is the same identity.
     */
    public void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED);
    }

    private void setState(SessionState newState) {
        state = newState;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }
}
