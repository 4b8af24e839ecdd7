/*
 * Tests the profile screens against a backend started once for the class, with alice signed in
 * before each test: her own profile, bob's profile, the creations grid, the followers list and the
 * followings list with its search. Helpers build each row view straight from the adapter to read
 * its text, tap rows through performItemClick, and then check the intent that the activity
 * started. The paging tests create records through the API, then scroll to the last row and wait
 * for the adapter to grow. failedScroll first sends one scroll's calls to an unknown path, so
 * these tests also show that a page that failed is asked for again.
 */
package com.dalnovex.sab.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalnovex.Settings;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.ProductDetail;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import backend.BackendServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ProfileScreensTest {

    /**
     * Kept so that failedScroll can build URLs from the server's base address and restore it
     * afterwards.
     */
    private static BackendServer server;

    @BeforeClass
    public static void backend() throws Exception {
        server = AppHarness.startBackend();
    }

    @Before
    public void alice() throws Exception {
        // Each test starts as alice, and the paging test then switches to carol.
        AppHarness.signIn("alice", "alice123");
    }

    private static <T extends Activity> T open(Class<T> type, String username) {
        // A null username opens the signed-in user's own screen, as the creations test shows ("My
        // creations" for null, "Creations by bob" for bob).
        Intent intent = new Intent().putExtra("username", username);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for rows and answers the text each shows in its view of the given id. */
    private static List<String> rows(AdapterView<?> list, int id) throws Exception {
        // Waits only for the first row. Each row view is built fresh with a null convertView, so
        // rows that are off screen are read as well.
        AppHarness.waitUntil(() -> list.getAdapter().getCount() > 0);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(text(list.getAdapter().getView(i, null, list), id));
        return texts;
    }

    private static void tap(AdapterView<?> list, int position) {
        // The position is passed as both the position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String counts(View profile) throws Exception {
        // A following count other than "0" is taken as the sign that the profile has loaded. The
        // result joins collections, followers and following with single spaces.
        AppHarness.waitUntil(() -> !text(profile, R.id.following_count).equals("0"));
        return text(profile, R.id.collection_count) + " " + text(profile, R.id.follower_count) + " "
                + text(profile, R.id.following_count);
    }

    @Test
    public void ownProfileShowsCountsAvatarAndTimeline() throws Exception {
        ProfileFragmentActivity activity = Robolectric.buildActivity(ProfileFragmentActivity.class).setup().get();
        View profile = activity.findViewById(R.id.user);
        // alice has 2 collections, 2 followers and follows 1 user.
        assertEquals("2 2 1", counts(profile));
        assertEquals("alice", text(profile, R.id.username));
        assertEquals("alice@example.com", text(profile, R.id.email));
        ImageView avatar = (ImageView) profile.findViewById(R.id.avatar);
        // The avatar becomes a 200 px wide bitmap once it has downloaded; until then its drawable
        // may be something else.
        AppHarness.waitUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 200);
        assertEquals(200, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        ListView timeline = (ListView) profile.findViewById(R.id.listTimelineView);
        assertEquals(Arrays.asList("alice commented on Night Out", "alice liked Night Out", "alice posted Office Layers",
                "alice posted Weekend Look", "alice started following bob"), rows(timeline, R.id.action));
        AppHarness.screenshot(activity.getWindow().getDecorView(), new File("target/profile/own_profile.png"));
        // Tapping alice's comment on Night Out opens collection 2 for a result, with request code
        // 140.
        tap(timeline, 0);
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CollectionDetail.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(2, detail.intent.getIntExtra("item_id", 0));
        assertEquals(140, detail.requestCode);
    }

    @Test
    public void userProfileFollowsAndUnfollows() throws Exception {
        ProfileActivity activity = open(ProfileActivity.class, "bob");
        assertEquals("bob", text(activity.getWindow().getDecorView(), R.id.name));
        View profile = activity.findViewById(R.id.profile);
        assertEquals("1 2 1", counts(profile));
        // The block holding the user's own details is hidden on someone else's profile.
        assertEquals(View.GONE, profile.findViewById(R.id.user).getVisibility());
        ListView timeline = (ListView) profile.findViewById(R.id.listTimelineView);
        assertEquals("bob commented on Floral Maxi Dress", rows(timeline, R.id.action).get(0));
        // Tapping bob's comment on a product opens ProductDetail for product 105 with a plain
        // start, not one for a result.
        tap(timeline, 0);
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetail.class.getName(), product.getComponent().getClassName());
        assertEquals(105, product.getIntExtra("item_id", 0));

        Button follow = (Button) profile.findViewById(R.id.btnUnfollow);
        // alice starts out following bob, so the button reads Unfollow. The two clicks below
        // unfollow and then follow again, so the test ends with the data as it began.
        assertEquals("Unfollow", follow.getText().toString());
        follow.performClick();
        AppHarness.waitUntil(() -> follow.getText().toString().equals("Follow"));
        assertTrue(follow.isSelected());
        AppHarness.screenshot(activity.getWindow().getDecorView(), new File("target/profile/user_profile.png"));
        // The backend's is_follow confirms that the unfollow was saved, not just shown.
        assertFalse(AppHarness.call(h -> SabApiClient.profile("bob", h)).getBoolean("is_follow"));
        follow.performClick();
        AppHarness.waitUntil(() -> follow.getText().toString().equals("Unfollow"));
        assertFalse(follow.isSelected());
        assertTrue(AppHarness.call(h -> SabApiClient.profile("bob", h)).getBoolean("is_follow"));
    }

    @Test
    public void creationsGridOpensCollection() throws Exception {
        ProfileCollections activity = open(ProfileCollections.class, null);
        assertEquals("My creations", text(activity.getWindow().getDecorView(), R.id.name));
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.list);
        AppHarness.waitUntil(() -> grid.getAdapter().getCount() > 0);
        // alice has two collections, and the first cell opens collection 4.
        assertEquals(2, grid.getAdapter().getCount());
        tap(grid, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(4, detail.getIntExtra("item_id", 0));
        assertEquals("Creations by bob", text(open(ProfileCollections.class, "bob").getWindow().getDecorView(), R.id.name));
    }

    @Test
    public void followersOpenTheirProfiles() throws Exception {
        ProfileFollowers activity = open(ProfileFollowers.class, null);
        assertEquals("Who follows me", text(activity.getWindow().getDecorView(), R.id.name));
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(Arrays.asList("bob", "carol"), rows(list, R.id.editText));
        // Row 1 is carol, and her profile opens with her username as the extra.
        tap(list, 1);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("carol", profile.getStringExtra("username"));
    }

    @Test
    public void followingsSearchAndCancel() throws Exception {
        ProfileFollowings activity = open(ProfileFollowings.class, null);
        View root = activity.getWindow().getDecorView();
        assertEquals("Whom I follow", text(root, R.id.name));
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(Arrays.asList("bob"), rows(list, R.id.editText));

        Ui.click(root, "Search");
        AppHarness.idleFor(200);
        // Cancelling a search that was opened but never run brings back the unfiltered list.
        Ui.click(root, "Cancel");
        assertEquals(Arrays.asList("bob"), rows(list, R.id.editText));

        Ui.click(root, "Search");
        ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.searchSwitcher);
        // Child 1 of the switcher is the search field, and child 0 is the normal header.
        assertEquals(1, switcher.getDisplayedChild());
        EditText search = (EditText) activity.findViewById(R.id.searchText);
        search.setText("car");
        // The Enter key submits the search, and "car" matches only carol.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("carol"), rows(list, R.id.editText));
        tap(list, 0);
        // A profile opened from search results is started for a result.
        ShadowActivity.IntentForResult profile = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("carol", profile.intent.getStringExtra("username"));

        Ui.click(root, "Cancel");
        assertEquals(0, switcher.getDisplayedChild());
        assertEquals(Arrays.asList("bob"), rows(list, R.id.editText));
    }

    /** Scrolls to the last row and answers how many rows there are once the next page has come. */
    private static int scrollToEnd(AbsListView list) throws Exception {
        // The count is taken before the scroll, so the wait ends only once a further page has been
        // added.
        int count = list.getAdapter().getCount();
        list.setSelection(count - 1);
        AppHarness.waitUntil(() -> list.getAdapter().getCount() > count);
        return list.getAdapter().getCount();
    }

    @Test
    public void creationsAndTimelineLoadTheNextPageAtTheEnd() throws Exception {
        AppHarness.signIn("carol", "carol123");
        // A one-element array lets the anonymous handler count successes; only successful saves
        // are counted.
        int[] saved = {0};
        for (int i = 0; i < 50; i++)
            SabApiClient.post("collection/add/full", new JSONObject("{collection_name: 'Look " + i + "', products: []}"),
                    new com.loopj.android.http.JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                            saved[0]++;
                        }
                    });
        AppHarness.waitUntil(() -> saved[0] == 50);

        AbsListView grid = (AbsListView) open(ProfileCollections.class, null).findViewById(R.id.list);
        AppHarness.waitUntil(() -> grid.getAdapter().getCount() == 50);
        // The first page holds 50 collections, and the page at the end adds one more, 51 in all.
        assertEquals(51, scrollToEnd(grid));

        ProfileFragmentActivity activity = Robolectric.buildActivity(ProfileFragmentActivity.class).setup().get();
        AbsListView timeline = (AbsListView) activity.findViewById(R.id.listTimelineView);
        // The timeline's adapter can still be null at first, and its first page holds 15 entries.
        AppHarness.waitUntil(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() == 15);
        failedScroll(timeline);
        // After the failed scroll, the next scroll brings the second page of 15, so the failed
        // page was asked for again.
        assertEquals(30, scrollToEnd(timeline));
    }

    /** Scrolls to the end while every call gets an error status back (a path the server doesn't know), then to the top. */
    private static void failedScroll(AbsListView list) throws Exception {
        System.setProperty("sab.api.url", server.url() + "down/");
        try {
            list.setSelection(list.getAdapter().getCount() - 1);
            AppHarness.idleFor(300);
        } finally {
            // The finally restores the URL even if the scroll throws, so later calls reach the
            // server again.
            System.setProperty("sab.api.url", server.url());
        }
        // Moving back to the top means the next setSelection to the last row is a new scroll that
        // reaches the end.
        list.setSelection(0);
        AppHarness.idleFor(100);
    }

    private static void register(String username) throws Exception {
        AppHarness.call(h -> SabApiClient.register(username, username + "@example.com", "F", "pw", h));
    }

    /** A page that failed is asked for again on the next scroll. */
    @Test
    public void followersAndSearchAskForAFailedPageAgain() throws Exception {
        // fan0 has 51 followers and "fan" finds 52 users: pages of 50.
        register("fan0");
        // Registers fan1 to fan51 and makes a follow call for fan0 after each one, for 51
        // followers in all.
        for (int i = 1; i <= 51; i++) {
            register("fan" + i);
            AppHarness.call(h -> SabApiClient.follow("fan0", h));
        }
        ListView followers = (ListView) open(ProfileFollowers.class, "fan0").findViewById(R.id.list);
        AppHarness.waitUntil(() -> followers.getAdapter().getCount() == 50);
        failedScroll(followers);
        // The first page holds 50 followers; after the failed scroll, the next page brings the
        // 51st.
        assertEquals(51, scrollToEnd(followers));

        ProfileFollowings activity = open(ProfileFollowings.class, null);
        ListView found = (ListView) activity.findViewById(R.id.list);
        // Called only to wait until the followings list has loaded before the search starts.
        rows(found, R.id.editText);
        Ui.click(activity.getWindow().getDecorView(), "Search");
        EditText search = (EditText) activity.findViewById(R.id.searchText);
        search.setText("fan");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHarness.waitUntil(() -> found.getAdapter().getCount() == 50);
        failedScroll(found);
        // "fan" matches fan0 to fan51, 52 users: 50 on the first page and 2 on the page asked for
        // again.
        assertEquals(52, scrollToEnd(found));
    }
}
