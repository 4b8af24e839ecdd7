/*
 * Robolectric tests for the shop screen reached from the fitting room, against the local backend,
 * signed in as alice. Before each test, the fitting room is built, its shop button is tapped, and
 * the shop is built from the intent it starts, and setup waits until the grid holds every product.
 * Tests click category buttons through show(), which waits until the progress bar is gone, and
 * read the grid through shown(), which lists the product ids in the adapter and skips positions
 * with no item. cell() and tap() address grid positions as the on-screen children. The room
 * controller is kept so the shop's reply can be delivered back to the same room.
 */
package com.dalnovex.sab.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnovex.models.Product;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.dalnovex.sab.fittingroom.FittingRoomFragmentActivity;
import com.dalnovex.sab.fittingroom.FittingRoomView;
import com.dalnovex.sab.views.ProductDetail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShopTest {

    /**
     * Kept as a controller so a test can hand the room the shop's reply intent with newIntent.
     */
    private ActivityController<FittingRoomFragmentActivity> room;
    private ShopActivity shop;
    private GridView grid;
    /**
     * Static for the class, so a test can point the client at another path and back.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = AppHarness.startBackend();
    }

    @Before
    public void openShop() throws Exception {
        AppHarness.signIn("alice", "alice123");
        room = Robolectric.buildActivity(FittingRoomFragmentActivity.class).setup();
        // Lets the room lay out, then gives it window focus before its shop button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        room.windowFocusChanged(true);
        room.get().findViewById(R.id.shopButton).performClick();
        Intent intent = shadowOf(room.get()).getNextStartedActivity();
        shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        grid = shop.findViewById(R.id.shopView);
        // The shop opens on every product, two pages as the grid asks for more.
        assertTrue(AppHarness.waitUntil(() -> cell(0) != null && shown().size() == 31));
    }

    /** Checked products go back to the fitting room with Add; a double tap opens the detail. */
    @Test
    public void addReturnsCheckedProducts() throws Exception {
        // Top lists products 101, 102 and 103.
        assertEquals(Arrays.asList(101, 102, 103), show(R.id.top));
        tap(1);
        // A single tap checks a product.
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.product_check).getVisibility());
        tap(2);
        // Two taps in a row on 103 open its detail instead and leave it unchecked.
        tap(2);
        // The detail is given the product id under the key held in the item_id string resource.
        assertEquals(103, shadowOf(shop).getNextStartedActivity().getIntExtra(shop.getString(R.string.item_id), -1));
        assertEquals(View.INVISIBLE, cell(2).findViewById(R.id.product_check).getVisibility());

        // The click handler is called directly, with no view.
        shop.appendAndClose(null);
        Intent back = shadowOf(shop).getNextStartedActivity();
        assertEquals(FittingRoomFragmentActivity.class.getName(), back.getComponent().getClassName());
        // Without the background cell chosen, the reply does not ask to clear the background.
        assertEquals(Boolean.FALSE, back.getSerializableExtra("clear_background"));
        room.newIntent(back);
        // The room now holds the checked 102, and not 103, whose check the double tap undid.
        assertTrue(ids(((FittingRoomView) room.get().findViewById(R.id.fittingRoomView)).getProducts()).contains(102));
        assertFalse(ids(((FittingRoomView) room.get().findViewById(R.id.fittingRoomView)).getProducts()).contains(103));
    }

    /** Close and back return to the fitting room without the checks. */
    @Test
    public void closeAndBackDropChecks() throws Exception {
        show(R.id.top);
        // Checks 101 before leaving.
        tap(0);
        shop.onBackPressed();
        // Back sends the room no products.
        assertNull(shadowOf(shop).getNextStartedActivity().getSerializableExtra("products"));
        // Close does the same.
        shop.close(null);
        Intent closed = shadowOf(shop).getNextStartedActivity();
        assertEquals(FittingRoomFragmentActivity.class.getName(), closed.getComponent().getClassName());
        assertNull(closed.getSerializableExtra("products"));
    }

    /** Every category button lists its products. */
    @Test
    public void categories() throws Exception {
        // Buttons and expected id lists are paired by index: 13 of each.
        int[] buttons = {R.id.skirts, R.id.shorts, R.id.pants, R.id.dresses, R.id.hat, R.id.accessories,
                R.id.bags, R.id.shoes, R.id.outwear, R.id.sale, R.id.frames, R.id.peopleprint, R.id.text};
        // Sale spans products from the other categories.
        Integer[][] expected = {{113, 114}, {111, 112}, {109, 110}, {104, 105, 106}, {122, 123}, {118, 119},
                {120, 121}, {115, 116, 117}, {107, 108}, {102, 105, 108, 111, 116, 121}, {128}, {129}, {130}};
        for (int i = 0; i < buttons.length; i++)
            assertEquals(Arrays.asList(expected[i]), show(buttons[i]));
    }

    /** The wishlist's first cell clears it; the backgrounds' first cell removes the room's background. */
    @Test
    public void specialCells() throws Exception {
        // The background category holds products 2046 and 127, shown after a first cell that holds
        // no product.
        assertEquals(Arrays.asList(2046, 127), show(R.id.background));
        // Three visible cells: the first cell and the two products.
        assertEquals(3, cellsShown());
        // The background the room already shows, 2046, starts checked.
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.product_check).getVisibility());
        assertEquals(View.INVISIBLE, cell(0).findViewById(R.id.product_check).getVisibility());
        // Tapping the first cell moves the check there.
        tap(0);
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.product_check).getVisibility());
        assertEquals(View.INVISIBLE, cell(1).findViewById(R.id.product_check).getVisibility());
        shop.appendAndClose(null);
        // The first cell makes the reply ask the room to clear its background.
        assertEquals(Boolean.TRUE, shadowOf(shop).getNextStartedActivity().getSerializableExtra("clear_background"));

        // The wish list holds 120 and 105, again after a first cell with no product.
        assertEquals(Arrays.asList(120, 105), show(R.id.wishlist));
        assertEquals(3, cellsShown());
        // Its first cell empties the wish list, after which the grid shows the no-products
        // message.
        tap(0);
        assertTrue(AppHarness.waitUntil(() -> productCount() == 0 && emptyText().length() > 0));
        assertEquals(shop.getString(R.string.no_products), emptyText());
    }

    /** Unchecking the background picked here leaves no background, as the first cell does. */
    @Test
    public void uncheckPickedBackground() throws Exception {
        show(R.id.background);
        // Checks background 127.
        tap(2);
        // Waits 400 ms so the second tap is taken as a separate tap, not as the double tap that
        // opens the detail.
        AppHarness.idleFor(400);
        tap(2);
        // Unchecking it leaves the first cell checked, as if it had been tapped.
        assertEquals(View.INVISIBLE, cell(2).findViewById(R.id.product_check).getVisibility());
        assertEquals(View.INVISIBLE, cell(1).findViewById(R.id.product_check).getVisibility());
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.product_check).getVisibility());
        shop.appendAndClose(null);
        Intent back = shadowOf(shop).getNextStartedActivity();
        assertEquals(Boolean.TRUE, back.getSerializableExtra("clear_background"));
        // The products extra is a HashMap, and 127 is not in its keys.
        assertFalse(((HashMap<?, ?>) back.getSerializableExtra("products")).containsKey(127));
    }

    /** A failed page ends both spinners: a text answer (signed out) and a JSON error (a path the server doesn't know). */
    @Test
    public void failedPageEndsLoading() throws Exception {
        // Signed out, the wish list request fails, and the progress bar must still be hidden.
        AppHarness.call(h -> SabApiClient.logout(h));
        show(R.id.wishlist);
        assertEquals(View.GONE, shop.findViewById(R.id.progress).getVisibility());

        AppHarness.signIn("alice", "alice123");
        // A path the server does not know makes the page request fail.
        System.setProperty("sab.api.url", server.url() + "down/");
        try {
            show(R.id.top);
            // The last position is the loading row, which a failed page hides.
            assertEquals(View.GONE, grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).getVisibility());
        } finally {
            // The property is process-wide, so it is restored even when the assertion fails,
            // before later tests.
            System.setProperty("sab.api.url", server.url());
        }
    }

    /** Search lists matches; cancel goes back to the last category. */
    @Test
    public void search() throws Exception {
        // A category is shown first so cancel has one to return to.
        show(R.id.shoes);
        shop.showSearchView(null);
        TextView field = shop.findViewById(R.id.searchText);
        field.setText("skirt");
        // The keyboard's search action runs the search.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHarness.waitUntil(() -> productCount() == 2));
        // "skirt" matches the two skirts, 113 and 114.
        assertEquals(Arrays.asList(113, 114), shown());
        shop.cancelSearchView(null);
        // Cancel brings back the shoes category, 115 to 117.
        assertTrue(AppHarness.waitUntil(() -> shown().equals(Arrays.asList(115, 116, 117))));
    }

    /** The label filter's result narrows the list; no match shows its message, and tapping it clears. */
    @Test
    public void labelFilterResult() throws Exception {
        show(R.id.top);
        shop.findViewById(R.id.filter).performClick();
        Intent filter = shadowOf(shop).getNextStartedActivity();
        assertEquals(FilterLabelActivity.class.getName(), filter.getComponent().getClassName());
        // The label filter is opened with the shop's current selection, empty at first.
        assertEquals(new ArrayList<Integer>(), filter.getSerializableExtra("selected_labels"));

        shadowOf(shop).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("selected_labels", new ArrayList<Integer>(Arrays.asList(2, 3))));
        // Labels 2 and 3 narrow Top to 102 and 103, and the filter button shows as selected.
        assertTrue(AppHarness.waitUntil(() -> shown().equals(Arrays.asList(102, 103))));
        assertTrue(shop.findViewById(R.id.filter).isSelected());

        // A label that matches nothing leaves the grid empty with the empty-filter message.
        shadowOf(shop).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("selected_labels", new ArrayList<Integer>(Arrays.asList(5))));
        assertTrue(AppHarness.waitUntil(() -> emptyText().equals(shop.getString(R.string.empty_filter))));
        // Tapping the empty message clears the filter, bringing back all of Top and unselecting
        // the button.
        shop.findViewById(android.R.id.empty).performClick();
        assertTrue(AppHarness.waitUntil(() -> shown().equals(Arrays.asList(101, 102, 103))));
        assertFalse(shop.findViewById(R.id.filter).isSelected());
    }

    /** Clicks a category button and waits for its first page. */
    private List<Integer> show(int button) throws Exception {
        shop.findViewById(button).performClick();
        // The wait's result is ignored; the ids are returned either way.
        AppHarness.waitUntil(() -> shop.findViewById(R.id.progress).getVisibility() == View.GONE);
        return shown();
    }

    private List<Integer> shown() {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Positions with no item, such as a category's first cell or the loading row, are
            // skipped.
            if (item != null)
                ids.add(((Product) item).getId());
        }
        return ids;
    }

    private int cellsShown() {
        // Called only for the layout pass that cell runs first.
        cell(0);
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++)
            n += grid.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        return n;
    }

    private int productCount() {
        return shown().size();
    }

    private String emptyText() {
        return ((TextView) shop.findViewById(android.R.id.empty)).getText().toString();
    }

    /** The grid's cell at a position, as laid out on screen. */
    private View cell(int position) {
        // Runs 50 ms of main-looper work so the grid is laid out before its children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Children are indexed from the first visible position, so a position scrolled off screen
        // has no child.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private void tap(int position) {
        View cell = cell(position);
        // The position also serves as the item id.
        grid.performItemClick(cell, position, position);
    }

    private static List<Integer> ids(List<Product> products) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Product product : products)
            ids.add(product.getId());
        return ids;
    }
}
