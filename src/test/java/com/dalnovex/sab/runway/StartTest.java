/*
 * Robolectric tests for what the application does on start, the rate and recommend prompts the
 * runway shows at launch, and the tab bar that the three main screens share. The prompts are
 * driven by two launch counters in the application's shared preferences: launch writes both,
 * reruns the application's onCreate to count one more launch, builds a runway and returns its
 * prompt if one is showing, and choose picks a prompt row after checking its label. Calls to the
 * server are counted from the backend's request records, which build up over the class, so tests
 * compare with a count taken at their start.
 */
package com.dalnovex.sab.runway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.Settings;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.dalnovex.sab.SabApplication;
import com.dalnovex.sab.fittingroom.FittingRoomFragmentActivity;
import com.dalnovex.sab.profile.ProfileFragmentActivity;
import com.dalnovex.sab.push.RegistrationIntentService;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, the rate prompt, the recommend prompt and the tab bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartTest {

    /**
     * Preference keys for the rate counter and the recommend counter.
     */
    private static final String RATE = "launchCount", RECOMMEND = "launchRecommendCount";
    /**
     * Kept to read its request records.
     */
    private static BackendServer backend;
    /**
     * The runway built by the latest launch, used to read the activity a prompt choice starts.
     */
    private Activity runway;

    @BeforeClass
    public static void backend() throws Exception {
        backend = AppHarness.startBackend();
    }

    @Before
    public void signedOut() {
        // Every test starts signed out in the app's static settings.
        Settings.USER = null;
    }

    @Test
    public void startSetsUpAndShowsRunwayThenFetchesSignedInUser() throws Exception {
        // The application has already been created before the test, so these checks see its own
        // start.
        SabApplication app = (SabApplication) RuntimeEnvironment.getApplication();
        assertTrue(ImageLoader.getInstance().isInited());
        assertFalse(Settings.DEVICE_ID.isEmpty());
        assertEquals("a1.0", Settings.VERSION);
        assertEquals(Locale.getDefault().getLanguage(), Settings.LANGUAGE_CODE);
        // Starting from no stored counters, the first start leaves both at 1.
        assertEquals(1, count(RATE));
        assertEquals(1, count(RECOMMEND));
        // The start also starts the push registration service.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Built from the launcher intent, so it is the activity the package declares as its launch
        // screen.
        Activity activity = Robolectric.buildActivity(RunwayFragmentActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.ListFragmentView);
        assertTrue(AppHarness.waitUntil(() -> grid.getAdapter().getItem(0) != null));
        // The first best picks row shows the backend's first collection.
        assertEquals("Weekend Look", ((TextView) grid.getChildAt(0).findViewById(R.id.collection_name)).getText().toString());
        // Starting signed out fetches no user.
        assertNull(Settings.USER);

        // The next start finds the session kept in the cookie store and fetches its user.
        AppHarness.signIn("alice", "alice123");
        Settings.USER = null;
        // A second start with a session but no user in settings.
        app.onCreate();
        assertTrue(AppHarness.waitUntil(() -> Settings.USER != null));
        assertEquals("alice", Settings.USER.getUsername());
        // The second start has counted one more launch.
        assertEquals(2, count(RATE));
    }

    @Test
    public void rateOnEleventhLaunchOpensStoreAndStopsAsking() throws Exception {
        // A stored count of 10 becomes 11 on this launch, which brings up the rate prompt; its row
        // 0 is "Rate now".
        choose(launch(10, 0), 0, "Rate now");
        Intent store = shadowOf(runway).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Opens the store's page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.dalnovex.sab"), store.getData());
        // -1 means never ask again, and a later launch with -1 shows no prompt.
        assertEquals(-1, count(RATE));
        assertNull(launch(-1, 0));
    }

    @Test
    public void rateLaterCountsAgainAndCancelStops() throws Exception {
        // 9 becomes 10 without a prompt; the prompt waits for the launch after.
        assertNull(launch(9, 0));
        assertEquals(10, count(RATE));
        choose(launch(10, 0), 1, "Remind me later");
        // "Remind me later" starts the count again from 0.
        assertEquals(0, count(RATE));
        // 0 becomes 1 without a prompt.
        assertNull(launch(0, 0));
        assertEquals(1, count(RATE));
        choose(launch(10, 0), 2, "No, thanks");
        // "No, thanks" sets -1, as rating does.
        assertEquals(-1, count(RATE));
    }

    @Test
    public void recommendOnTenthLaunchByEmailSendsMailAndTellsServer() throws Exception {
        int before = recommendCalls();
        // The stored rate count of 0 becomes 1, so only the recommend prompt shows; a recommend
        // count of 9 is the tenth launch.
        choose(launch(0, 9), 0, "By email");
        Intent mail = shadowOf(runway).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Runway App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Choosing a way to recommend resets the recommend count to 0.
        assertEquals(0, count(RECOMMEND));
        // Email also sends one recommended_to_friend call to the server.
        assertTrue(AppHarness.waitUntil(() -> recommendCalls() == before + 1));
    }

    @Test
    public void recommendChoices() throws Exception {
        int before = recommendCalls();
        // 8 becomes 9 with no prompt.
        assertNull(launch(0, 8));
        choose(launch(0, 9), 1, "By SMS");
        assertEquals(Uri.parse("sms:"), shadowOf(runway).getNextStartedActivity().getData());
        choose(launch(0, 9), 2, "By WhatsApp");
        assertEquals("com.whatsapp", shadowOf(runway).getNextStartedActivity().getPackage());
        assertEquals(0, count(RECOMMEND));
        // Facebook only tells the server; the prompt comes back on the next launch.
        choose(launch(0, 9), 3, "On Facebook");
        assertNull(shadowOf(runway).getNextStartedActivity());
        // The launch counted 9 up to 10 and Facebook left it there.
        assertEquals(10, count(RECOMMEND));
        // SMS, WhatsApp and Facebook each sent one call: three in all.
        assertTrue(AppHarness.waitUntil(() -> recommendCalls() == before + 3));
        choose(launch(0, 9), 4, "Remind me later");
        assertEquals(0, count(RECOMMEND));
        choose(launch(0, 9), 5, "No, thanks");
        assertEquals(-1, count(RECOMMEND));
        // With -1 stored, no recommend prompt shows.
        assertNull(launch(0, -1));
        // Idles so any late call would be recorded; "Remind me later" and "No, thanks" must add
        // none.
        AppHarness.idleFor(300);
        assertEquals(before + 3, recommendCalls());
    }

    @Test
    public void tabBarSwitchesScreensAndMarksShownTab() throws Exception {
        Activity activity = Robolectric.buildActivity(RunwayFragmentActivity.class).setup().get();
        // The runway's own tab is the one marked.
        assertTabs(activity, R.id.runway);
        tab(activity, R.id.profile).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileFragmentActivity.class.getName(), profile.getComponent().getClassName());
        // Each screen, built from the intent the tab started, marks its own tab.
        assertTabs(Robolectric.buildActivity(ProfileFragmentActivity.class, profile).setup().get(), R.id.profile);
        tab(activity, R.id.fitting_room).performClick();
        Intent fitting = shadowOf(activity).getNextStartedActivity();
        assertEquals(FittingRoomFragmentActivity.class.getName(), fitting.getComponent().getClassName());
        assertTabs(Robolectric.buildActivity(FittingRoomFragmentActivity.class, fitting).setup().get(), R.id.fitting_room);
        tab(activity, R.id.runway).performClick();
        Intent runway = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunwayFragmentActivity.class.getName(), runway.getComponent().getClassName());
        // The runway in the back stack comes forward, as the other tabs do, rather than a new one.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, runway.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * The tabs live in the action bar's custom view.
     */
    private static View tab(Activity activity, int id) {
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    private static void assertTabs(Activity activity, int shown) {
        // Exactly the shown tab is selected and the other two are not.
        for (int id : new int[] {R.id.profile, R.id.runway, R.id.fitting_room})
            assertEquals(id == shown, tab(activity, id).isSelected());
    }

    private static int count(String key) {
        // -5 stands for a missing key, apart from the values the app itself stores, such as -1 and
        // 0.
        return prefs().getInt(key, -5);
    }

    private static SharedPreferences prefs() {
        // The application's preferences file, named after its class, opened with mode 0, private.
        return RuntimeEnvironment.getApplication().getSharedPreferences(SabApplication.class.getSimpleName(), 0);
    }

    /** A launch after the given stored counts: the application counts it, the runway opens; returns its prompt. */
    private AlertDialog launch(int rateCount, int recommendCount) {
        // commit writes synchronously, so onCreate reads the new counts.
        prefs().edit().putInt(RATE, rateCount).putInt(RECOMMEND, recommendCount).commit();
        // Rerunning onCreate counts a launch, as a fresh start would.
        RuntimeEnvironment.getApplication().onCreate();
        runway = Robolectric.buildActivity(RunwayFragmentActivity.class).setup().get();
        // The latest dialog may belong to an earlier launch and already be closed, hence the
        // isShowing check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void choose(AlertDialog dialog, int position, String text) {
        ListView list = dialog.getListView();
        // Builds the row with no convertView to check its text before clicking it.
        View item = list.getAdapter().getView(position, null, list);
        assertEquals(text, ((TextView) item).getText().toString());
        list.performItemClick(item, position, position);
        // Every choice closes the prompt.
        assertFalse(dialog.isShowing());
    }

    private static int recommendCalls() {
        int calls = 0;
        // Counts the records whose path is recommended_to_friend over the backend's whole run.
        for (JsonObject record : backend.records())
            if (record.get("path").getAsString().equals("recommended_to_friend"))
                calls++;
        return calls;
    }
}
