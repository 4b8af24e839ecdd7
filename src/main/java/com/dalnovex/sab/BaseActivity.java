/*
 * Base Activity that loads three asset typefaces on creation and reports a pending push
 * notification action. It also offers helpers for analytics screen views and for a reusable
 * loading spinner. close takes a View, so it can serve as a click handler that finishes the
 * activity.
 */
package com.dalnovex.sab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dalnovex.Settings;
import com.dalnovex.network.SabApiClient;

public class BaseActivity extends Activity {

    public Context context;
    public Typeface FONT_CAVIAR_DREAMS;
    public Typeface FONT_ACASLONPRO_REGULAR;
    public Typeface FONT_ROBOTOSLAB_THIN;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        FONT_CAVIAR_DREAMS = Typeface.createFromAsset(getAssets(), "CaviarDreams.ttf");
        FONT_ACASLONPRO_REGULAR = Typeface.createFromAsset(getAssets(), "ACaslonPro-Regular.otf");
        FONT_ROBOTOSLAB_THIN = Typeface.createFromAsset(getAssets(), "RobotoSlab-Thin.ttf");

        // Runs after the fonts are loaded and checks only the intent that started the activity.
        sendPushNotificationAction();
    }



    public void close(View target) {
        finish();
    }

    protected void setScreenName(String screenName){
        // The tracker lives in the shared Settings.tracker, so whichever activity or the
        // application calls first creates it and every later caller reuses it.
        if(Settings.tracker == null) {
            Settings.tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        Settings.tracker.setScreenName(screenName);
        Settings.tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void showProgress()
    {
        // The dialog is built once per activity and reused, so repeated calls show the same
        // spinner and closeProgress cancels that one.
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage("Loading...");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
        }
        progress.show();

    }

    public void closeProgress(){
        if (progress != null)
            progress.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void sendPushNotificationAction(){
        String notification_id = getIntent().getStringExtra("notification_id");
        if(notification_id!=null)
            SabApiClient.notification_action(notification_id);
    }
}
