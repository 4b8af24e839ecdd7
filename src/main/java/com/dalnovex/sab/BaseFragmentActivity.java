/*
 * Base FragmentActivity that places a custom three-button bar (profile, runway, fitting room) in
 * the action bar, switches between those screens on tap, and marks the active button. It repeats
 * BaseActivity's analytics, spinner and push-notification helpers. On an unauthorized error it
 * clears the signed-in user and opens the profile screen. InitActionBar must run before
 * setSelectedState, because InitActionBar is what fills action_bar_buttons.
 */
package com.dalnovex.sab;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dalnovex.Settings;
import com.dalnovex.UIUtils;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.fittingroom.FittingRoomFragmentActivity;
import com.dalnovex.sab.profile.ProfileFragmentActivity;
import com.dalnovex.sab.runway.OnUnauthorizedListener;
import com.dalnovex.sab.runway.RunwayFragmentActivity;

import java.util.ArrayList;

public class BaseFragmentActivity extends FragmentActivity implements OnUnauthorizedListener {

    private Context context = null;

    /**
     * Creates the shared Settings.tracker on first use, then sends one event hit built from the
     * given category and action.
     */
    protected void trackEvent(String category,String action){
        if(Settings.tracker == null) {
            Settings.tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        Settings.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .build()
        );
    }

    /**
     * The screen name is set on the tracker first, so the screen-view hit that follows is reported
     * under it.
     */
    protected void setScreenName(String screenName){
        if(Settings.tracker == null) {
            Settings.tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        Settings.tracker.setScreenName(screenName);
        Settings.tracker.send(new HitBuilders.AppViewBuilder().build());
    }


    /**
     * Filled by InitActionBar in profile, runway, fitting room order; it stays empty when the
     * activity has no action bar, and setSelectedState then does nothing.
     */
    ArrayList<ImageButton> action_bar_buttons = new ArrayList<ImageButton>();

    public Typeface FONT_CAVIAR_DREAMS;
    ActionBar actionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FONT_CAVIAR_DREAMS = Typeface.createFromAsset(getAssets(), "CaviarDreams.ttf");
        context = this;
        // Subclasses that call setSelectedState after super.onCreate find the buttons already
        // collected.
        InitActionBar();
        sendPushNotificationAction();
    }

    protected void InitActionBar()
    {
        actionbar = getActionBar();
        // getActionBar returns null when the theme has no action bar; in that case no custom bar
        // or buttons are created.
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            LayoutInflater inflater = (LayoutInflater) actionbar.getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            // The title is hidden and bar_menu is shown full width in its place; the layout must
            // contain profile, runway and fitting_room buttons, or the calls below reach null.
            View customActionBarView = inflater.inflate(R.layout.bar_menu, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            customActionBarView.setLayoutParams(lp);
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setCustomView(customActionBarView);
            ImageButton profile = (ImageButton) customActionBarView.findViewById(R.id.profile);
            ImageButton runway = (ImageButton) customActionBarView.findViewById(R.id.runway);
            // Runway starts selected; a screen other than runway changes this through
            // setSelectedState.
            runway.setSelected(true);
            ImageButton fitting_room = (ImageButton) customActionBarView.findViewById(R.id.fitting_room);
            action_bar_buttons.add(profile);
            action_bar_buttons.add(runway);
            action_bar_buttons.add(fitting_room);
        }
    }

    /**
     * Each of the three bar ids maps to its screen. REORDER_TO_FRONT brings an existing instance
     * forward instead of stacking a new one, and NO_ANIMATION together with onNewIntent's zero
     * transition makes the switch instant.
     */
    public void onActionBarClick(View target)
    {
        Intent ui_intent = null;
        int ID = target.getId();
        switch(ID)
        {
            case R.id.profile:
                ui_intent = new Intent(SabApplication.applicationContext, ProfileFragmentActivity.class);
                ui_intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                break;
            case R.id.runway:
                ui_intent = new Intent(SabApplication.applicationContext, RunwayFragmentActivity.class);
                ui_intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                break;
            case R.id.fitting_room:
                ui_intent = new Intent(SabApplication.applicationContext, FittingRoomFragmentActivity.class);
                ui_intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                break;
        }
        startActivity(ui_intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(0,0);
    }

    protected void setSelectedState(int ID) {
        // Selects the button whose id equals ID and clears all the others; an ID that matches no
        // button clears every button.
        for (ImageButton btn : action_bar_buttons)
        {
            if (btn.getId() == ID){
                btn.setSelected(true);
                continue;
            }
            btn.setSelected(false);
        }
    }

    @Override
    public void OnUnauthorizedError()
    {
        // Settings.USER is cleared before the profile screen opens, so from then on
        // Collection.isOwn returns false everywhere.
        Settings.USER = null;
        Intent ui_intent = new Intent(this, ProfileFragmentActivity.class);
        startActivity(ui_intent);
        overridePendingTransition(0,0);
    }

    protected void showError(String errorMessage){        UIUtils.showError(this, errorMessage);    }

    private ProgressDialog progress;

    public void showProgress()
    {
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

    protected void sendPushNotificationAction(){
        // Reads the extra from the launching intent only, so the action is reported once for each
        // onCreate of an activity opened with a notification_id.
        String notification_id = getIntent().getStringExtra("notification_id");
        if(notification_id!=null)
            SabApiClient.notification_action(notification_id);
    }
}
