/*
 * Robolectric tests for the runway activity's four spinner pages, run against a local backend that
 * AppHarness starts once per class. For each page, the list the backend returns for one large
 * request through the same client (expected) is compared with what the grid shows after scrolling
 * page by page to the end. Each page test then taps the first row and checks the screen and id it
 * opens. Helpers are used in order: show waits for the chosen page's first row, scrollToEnd loads
 * the rest, and assertOpens scrolls back and taps. The seeded data lives in the shared backend for
 * the whole class, and Settings.USER is cleared before each test.
 */
package com.dalnovex.sab.runway;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalnovex.Settings;
import com.dalnovex.models.User;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.dalnovex.sab.profile.ProfileActivity;
import com.dalnovex.sab.profile.ProfileFragmentActivity;
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.EndlessScrollAdapter;
import com.dalnovex.sab.views.ProductDetail;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The four runway pages, paged as they scroll, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RunwayPagesTest {

    private static boolean seeded;

    @BeforeClass
    public static void backend() throws Exception {
        AppHarness.startBackend();
        seeded = false;
    }

    /** Several pages on each list: bob posts 20 looks and likes 4 products, alice posts 10 and wishes 10. */
    @Before
    public void seed() throws Exception {
        // Seeding on every test would post the looks again, and the counts in the method comment
        // would no longer hold.
        if (!seeded) {
            AppHarness.signIn("bob", "bob123");
            // Posts looks named "Look 1" through "Look 20" as bob.
            post(1, 20);
            // Bob likes products 101 to 104 in order, so 104 is his latest act.
            for (int id = 101; id <= 104; id++) {
                // The loop variable changes each pass, so the lambda needs an effectively final
                // copy.
                final int product = id;
                AppHarness.call(h -> SabApiClient.like_product(product, h));
            }
            AppHarness.signIn("alice", "alice123");
            // Alice posts "Look 21" through "Look 30".
            post(21, 30);
            AppHarness.call(h -> SabApiClient.add_wishlist(Arrays.asList(106, 107, 108, 109, 110, 111, 112, 113, 114, 115), h));
            seeded = true;
        }
        // Each test starts with no user in the app's static settings; the tests for private pages
        // sign in again themselves.
        Settings.USER = null;
    }

    /**
     * Both ends are inclusive: post(1, 20) posts 20 looks, and from greater than to posts none.
     */
    private static void post(int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            // Each look has only a name and an empty product list; a new object per pass keeps the
            // lambda's capture effectively final.
            JSONObject look = new JSONObject().put("collection_name", "Look " + i).put("products", new JSONArray());
            AppHarness.call(h -> SabApiClient.post("collection/add/full", look, h));
        }
    }

    @Test
    public void bestPicksPageAfterPageThenOpensCollectionAndUser() throws Exception {
        // The expected list is read before the activity starts, with no user signed in, as the
        // page itself runs.
        JSONArray top = expected(0);
        RunwayFragmentActivity activity = start();
        GridView grid = show(activity, 0);
        // Titles come from each item's "collection" object, under "collection_name".
        assertEquals(titles(top, "collection", "collection_name"), scrollToEnd(grid, top.length()));
        JSONObject first = top.getJSONObject(0).getJSONObject("collection");
        assertOpens(activity, grid, CollectionDetail.class, first.getInt("id"));
        // The avatar inside the first cell opens that collection owner's profile, not the
        // collection.
        grid.getChildAt(0).findViewById(R.id.avatar).performClick();
        // getNextStartedActivity consumes the intent, so the avatar's start is the one read after
        // the row tap.
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(first.getString("username"), user.getStringExtra("username"));
    }

    @Test
    public void myCollectionsPagedThenOpensOne() throws Exception {
        // My collections is a private page, so alice signs in before both the expected call and
        // the activity start.
        AppHarness.signIn("alice", "alice123");
        JSONArray mine = expected(1);
        RunwayFragmentActivity activity = start();
        GridView grid = show(activity, 1);
        assertEquals(titles(mine, "collection", "collection_name"), scrollToEnd(grid, mine.length()));
        assertOpens(activity, grid, CollectionDetail.class, mine.getJSONObject(0).getJSONObject("collection").getInt("id"));
    }

    @Test
    public void friendsPagedThenOpensWhatTheyLiked() throws Exception {
        AppHarness.signIn("alice", "alice123");
        // Only the number of timeline rows is compared; the per-row check is on the first act's
        // action text.
        int acts = expected(2).length();
        RunwayFragmentActivity activity = start();
        GridView grid = show(activity, 2);
        assertEquals(acts, scrollToEnd(grid, acts).size());
        // The newest act is bob's like of product 104.
        assertEquals("liked", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.action)).getText().toString());
        // The first timeline row opens the product that was acted on, not a collection.
        assertOpens(activity, grid, ProductDetail.class, 104);
    }

    @Test
    public void wishListPagedThenOpensProduct() throws Exception {
        AppHarness.signIn("alice", "alice123");
        JSONArray wished = expected(3);
        RunwayFragmentActivity activity = start();
        GridView grid = show(activity, 3);
        // Wish list titles come from each item's "product" object, under "label_name".
        assertEquals(titles(wished, "product", "label_name"), scrollToEnd(grid, wished.length()));
        assertOpens(activity, grid, ProductDetail.class, wished.getJSONObject(0).getJSONObject("product").getInt("id"));
    }

    /** A user the server no longer knows is cleared and sent to sign-in from every private page. */
    @Test
    public void unauthorizedPagesClearUserAndShowSignIn() throws Exception {
        // Pages 1 to 3 only; page 0 is shown with no user in the other tests.
        for (int page = 1; page <= 3; page++) {
            // A user object holding only a username, set again on each pass because the previous
            // pass ends with it cleared.
            Settings.USER = new Gson().fromJson("{\"username\":\"alice\"}", User.class);
            RunwayFragmentActivity activity = start();
            ((Spinner) activity.findViewById(R.id.runway_spinner)).setSelection(page);
            // peek leaves the started intent in place so the next line can consume and check it.
            assertTrue(AppHarness.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
            assertEquals(ProfileFragmentActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertNull(Settings.USER);
        }
    }

    /** A second load while a page is on its way (a page shown twice adds a second scroll listener) asks nothing. */
    @Test
    public void pageInFlightIsNotAskedTwice() throws Exception {
        AppHarness.signIn("alice", "alice123");
        RunwayFragmentActivity activity = start();
        for (int page = 0; page < 4; page++) {
            // Each page's full size, read with alice signed in.
            int size = expected(page).length();
            GridView grid = show(activity, page);
            List<String> rows = scrollToEnd(grid, size);
            ((EndlessScrollAdapter) grid.getAdapter()).reset();
            ((EndlessScrollAdapter) grid.getAdapter()).loadNextPage();
            // reset followed by loadNextPage starts a load, and scrolling to the end fires more
            // loads while that one may still be on its way.
            scrollToEnd(grid, size);
            // Gives any extra reply time to land before the rows are compared, so a duplicated
            // page would show up as extra rows.
            AppHarness.idleFor(500);
            // After a reset and reload, the page must hold exactly the rows of its first full
            // scroll, in the same order.
            assertEquals("page " + page, rows, scrollToEnd(grid, size));
        }
    }

    /** A page landing while the progress row shows: the row taking its place is not handed the progress view. */
    @Test
    public void progressRowIsNotRecycledAsAnItem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Builds each row as a TextView showing the item string and reuses whatever convertView it
        // is handed as a TextView.
        EndlessScrollAdapter adapter = new EndlessScrollAdapter(context) {
            @Override
            public View getAmazingView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView != null ? (TextView) convertView : new TextView(context);
                row.setText((String) getItem(position));
                return row;
            }

            // Asks the server for nothing; items are added by hand.
            @Override
            protected void requestNextPage() {
            }
        };
        // With a progress view set, the row after the last item is the progress row.
        adapter.setProgressView(R.layout.progress);
        adapter.add("Look 1");
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        // The first layout places "Look 1" at position 0 and the progress row at position 1.
        layOut(list);
        // "Look 2" now takes position 1, where the progress row was laid out.
        adapter.add("Look 2");
        adapter.notifyDataSetChanged();
        layOut(list);
        // Position 1 must be drawn as an item showing "Look 2".
        assertEquals("Look 2", ((TextView) list.getChildAt(1)).getText().toString());
    }

    private static void layOut(ListView list) {
        // A ListView not attached to a window creates no child views until it is measured and laid
        // out; exact 1080 by 1920 specs give it room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** The backend's whole list for a runway page, read through the app's client. */
    private static JSONArray expected(int page) throws Exception {
        // One call for the first 100 entries, enough for the seeded lists; pages 1 to 3 read
        // whichever user is signed in through the client.
        switch (page) {
            case 0: return AppHarness.call(h -> SabApiClient.getTop(0, 100, h)).getJSONArray("items");
            case 1: return AppHarness.call(h -> SabApiClient.collections(null, 0, 100, h)).getJSONArray("collections");
            case 2: return AppHarness.call(h -> SabApiClient.friendsTimeline(0, 100, h)).getJSONArray("timeline");
            // Page 3 and any other number fall to the wish list.
            default: return AppHarness.call(h -> SabApiClient.wishlist(0, 100, h)).getJSONArray("products");
        }
    }

    private static List<String> titles(JSONArray items, String wrapper, String key) throws Exception {
        // For each item, reads the object under wrapper, then the string under key.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++)
            titles.add(items.getJSONObject(i).getJSONObject(wrapper).getString(key));
        return titles;
    }

    /** A finger scrolls, so the window is in touch mode and the grid keeps no selection. */
    static RunwayFragmentActivity start() {
        // Touch mode has to be set before the activity is built for the grid to start without a
        // selection.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        return Robolectric.buildActivity(RunwayFragmentActivity.class).setup().get();
    }

    /** Picks the page in the spinner and waits for its first rows. */
    private static GridView show(RunwayFragmentActivity activity, int page) throws Exception {
        ((Spinner) activity.findViewById(R.id.runway_spinner)).setSelection(page);
        // The flipper holds one child per page, in the spinner's order, each with its own grid.
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.view_switcher);
        GridView grid = (GridView) flipper.getChildAt(page).findViewById(R.id.ListFragmentView);
        // Waits both for the flip to the chosen page and for its first position to hold an item.
        assertTrue(AppHarness.waitUntil(() -> flipper.getDisplayedChild() == page && grid.getAdapter().getItem(0) != null));
        return grid;
    }

    /** Scrolls down until the grid holds the expected rows; returns their titles. */
    private static List<String> scrollToEnd(GridView grid, int expected) throws Exception {
        // The adapter's last position is the loading row, so getCount() minus one is the number of
        // items. At most 20 rounds are run, each meant to load one more page.
        for (int i = 0; i < 20 && grid.getCount() - 1 < expected; i++) {
            int before = grid.getCount();
            // Scrolls by half a screen, at most 50 times, until the last position is on screen,
            // which lets the grid ask for the next page.
            for (int j = 0; j < 50 && grid.getLastVisiblePosition() < grid.getCount() - 1; j++)
                grid.scrollListBy(grid.getHeight() / 2);
            // The result is ignored; a round that loads nothing simply leads to the next round.
            AppHarness.waitUntil(() -> grid.getCount() > before);
        }
        List<String> rows = new ArrayList<String>();
        // Each row is built afresh through the adapter with no convertView, so rows scrolled off
        // screen are read too; the loading row is left out.
        for (int i = 0; i < grid.getCount() - 1; i++)
            rows.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.collection_name)).getText().toString());
        return rows;
    }

    /** Scrolls back to the top and taps the first row. */
    private static void assertOpens(RunwayFragmentActivity activity, GridView grid, Class<?> screen, int id) throws Exception {
        // Scrolls back to the top and waits until position 0 is the first child, so getChildAt(0)
        // is that row.
        grid.setSelection(0);
        assertTrue(AppHarness.waitUntil(() -> grid.getFirstVisiblePosition() == 0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // The -1 default makes a missing item_id extra fail the comparison.
        assertEquals(id, opened.getIntExtra("item_id", -1));
    }
}
