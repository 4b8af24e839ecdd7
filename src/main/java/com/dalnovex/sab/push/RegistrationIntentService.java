/*
 * Runs on IntentService's worker thread. It registers with Google Cloud Messaging for a token and
 * posts the token through SabApiClient.register_token. On a success reply it sets
 * SENT_TOKEN_TO_SERVER in the preferences. REGISTRATION_COMPLETE is broadcast afterwards, whether
 * registration succeeded or threw IOException.
 */
package com.dalnovex.sab.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dalnovex.Settings;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.SabApplication;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Gets a push token and sends it to the backend, then broadcasts REGISTRATION_COMPLETE.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        // TAG also names the worker thread that IntentService starts.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same preferences file SabApplication uses.
        final SharedPreferences preferences = getSharedPreferences(SabApplication.class.getSimpleName(), MODE_PRIVATE);
        try {
            // register blocks until a token arrives; an IOException skips both the upload and the
            // preference flag.
            String token = GoogleCloudMessaging.getInstance(this).register(Settings.SENDER_ID);
            Log.i(TAG, "GCM Registration Token: " + token);

            // register_token uses the blocking client, so the reply is handled before it returns.
            SabApiClient.register_token(token, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // apply writes in the background. Only onSuccess is overridden, so a failure
                    // reply leaves the flag unset.
                    preferences.edit().putBoolean(Settings.SENT_TOKEN_TO_SERVER, true).apply();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sent outside the try, so receivers get it after a failure too and can read
        // SENT_TOKEN_TO_SERVER to tell the outcomes apart.
        sendBroadcast(new Intent(Settings.REGISTRATION_COMPLETE));
    }
}
