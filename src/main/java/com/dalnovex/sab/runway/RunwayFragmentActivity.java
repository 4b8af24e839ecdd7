/*
 * Hosts the runway screen: a spinner whose positions select pages of a ViewFlipper, each page
 * being a SwitcherInterface view. Selecting a position shows that page, hands it this activity as
 * its unauthorized listener and calls its onDisplayView. onActivityResult forwards an "update"
 * result from a collection detail to the page on screen, and onResume falls back to the first page
 * when no user is logged in. On create it may also show a rate or recommend dialog, chosen from
 * launch counters kept in shared preferences.
 */
package com.dalnovex.sab.runway;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalnovex.Settings;
import com.dalnovex.UIUtils;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseFragmentActivity;
import com.dalnovex.sab.R;
import com.dalnovex.sab.SabApplication;
import com.dalnovex.sab.utils.DialogClickListener;

public class RunwayFragmentActivity extends BaseFragmentActivity implements AdapterView.OnItemSelectedListener {
    private Context context;
    private Spinner spinner;
    private ViewFlipper viewSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.runway);

        setSelectedState(R.id.runway);

        spinner = (Spinner) findViewById(R.id.runway_spinner);
        viewSwitcher = (ViewFlipper) findViewById(R.id.view_switcher);
        // The runway_pages array gives the spinner labels; entry i must match child i of the
        // flipper, since onItemSelected uses the same index for both.
        String[] list = getResources().getStringArray(R.array.runway_pages);
        MySpinnerAdapter adapter = new MySpinnerAdapter(this, R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(adapter);

        // The counters live in the preferences file named after SabApplication's simple class
        // name, and both dialog callbacks write through this one editor.
        final SharedPreferences preferences = getSharedPreferences(SabApplication.class.getSimpleName(), MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        // The rate dialog takes priority: it shows when launchCount is at least 11, and only
        // otherwise does the recommend dialog show when launchRecommendCount is at least 10. This
        // method reads the counters but never raises them.
        int launch = preferences.getInt("launchCount", 0);
        int recommendLaunch = preferences.getInt("launchRecommendCount", 0);
        if (launch >= 11) {
            Dialog dialog = UIUtils.getRateDialog(context, new DialogClickListener() {
                @Override
                public void onItemClick(ClickItem action) {
                    // RATE and CANCEL store -1 and LATER stores 0, all values below the threshold
                    // of 11.
                    switch (action) {
                        case RATE:
                            editor.putInt("launchCount", -1);
                            editor.apply();
                            // Tries the market: scheme first and falls back to the Play Store web
                            // page when no app can handle it and ActivityNotFoundException is
                            // thrown.
                            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                context.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                            }
                            break;
                        case LATER:
                            editor.putInt("launchCount", 0);
                            editor.apply();
                            break;
                        case CANCEL:
                            editor.putInt("launchCount", -1);
                            editor.apply();
                            break;
                    }
                }
            });
            dialog.show();
        } else if (recommendLaunch >= 10) {
            Dialog dialog = UIUtils.getRecommendDialog(context, new DialogClickListener() {
                @Override
                public void onItemClick(ClickItem action) {
                    // One ACTION_VIEW intent is shaped per channel: email sets the message/rfc822
                    // type with subject and text, SMS uses an sms: URI with an sms_body extra, and
                    // WhatsApp limits it to that package.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    switch (action) {
                        case RECOMMEND_BY_FACEBOOK:
                            // This path reports the recommendation and leaves launchRecommendCount
                            // unchanged.
                            SabApiClient.recommend();
                            break;
                        case RECOMMEND_BY_EMAIL:
                            // The email, SMS and WhatsApp paths reset the counter to 0 and report
                            // the recommendation before opening the sharing app.
                            editor.putInt("launchRecommendCount", 0);
                            editor.apply();
                            SabApiClient.recommend();
                            intent.setType("message/rfc822");
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Runway App");
                            intent.putExtra(Intent.EXTRA_TEXT, "http://app.example/");
                            context.startActivity(intent);
                            break;
                        case RECOMMEND_BY_SMS:
                            editor.putInt("launchRecommendCount", 0);
                            editor.apply();
                            SabApiClient.recommend();
                            intent.setData(Uri.parse("sms:"));
                            intent.putExtra("sms_body", "http://app.example/");
                            context.startActivity(intent);
                            break;
                        case RECOMMEND_BY_WHATSAPP:
                            editor.putInt("launchRecommendCount", 0);
                            editor.apply();
                            SabApiClient.recommend();
                            intent.setPackage("com.whatsapp");
                            context.startActivity(intent);
                            break;
                        case LATER:
                            editor.putInt("launchRecommendCount", 0);
                            editor.apply();
                            break;
                        case CANCEL:
                            // CANCEL stores -1 and LATER 0, both below the threshold of 10.
                            editor.putInt("launchRecommendCount", -1);
                            editor.apply();
                            break;
                    }
                }
            });
            dialog.show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A logged-out user is sent back to the first spinner entry and the first flipper page.
        if (!Settings.isLogin()) {
            spinner.setSelection(0);
            viewSwitcher.setDisplayedChild(0);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is used directly as the flipper child index.
        viewSwitcher.setDisplayedChild(position);
        // Every flipper child must implement SwitcherInterface or this cast fails; the page gets
        // this activity as its unauthorized listener on each selection, then onDisplayView.
        SwitcherInterface v = (SwitcherInterface) viewSwitcher.getChildAt(position);
        v.setOnUnauthorizedListener(this);
        v.onDisplayView();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FriendsView opens collection details with COLLECTION_DETAIL_REQUEST. An "update" extra of
        // true makes the shown page reset.
        if (resultCode == RESULT_OK && requestCode == Settings.COLLECTION_DETAIL_REQUEST) {
            boolean update = data.getBooleanExtra("update", false);
            if (update) {
                // Only the page currently on screen receives update(), not the other flipper
                // children.
                Integer position = viewSwitcher.getDisplayedChild();
                SwitcherInterface v = (SwitcherInterface) viewSwitcher.getChildAt(position);
                v.update();
            }
        }
    }

    /**
     * Sets FONT_CAVIAR_DREAMS on both the closed spinner view and each dropdown row; the TextView
     * casts hold because ArrayAdapter built with only a layout resource needs that layout to be a
     * TextView.
     */
    private class MySpinnerAdapter extends ArrayAdapter<String> {

        private MySpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTypeface(FONT_CAVIAR_DREAMS);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setTypeface(FONT_CAVIAR_DREAMS);
            return view;
        }
    }
}
