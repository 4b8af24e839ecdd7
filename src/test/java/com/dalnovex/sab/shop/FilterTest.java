/*
 * Robolectric tests for the shop's filter screens against the local backend: the label filter's
 * two sorted sections and the selection it returns, the filter screen's buttons and result, and
 * the price filter's Clear and Close. Screens are built straight from intents, like the ones the
 * shop or filter screen starts. rows() renders the laid-out list as text, with each visible
 * section header in brackets before its row, and button() finds a bar button by its text.
 */
package com.dalnovex.sab.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FilterTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        AppHarness.startBackend();
    }

    /** Labels sorted in two sections; a tap moves one; back returns the selection, clear none. */
    @Test
    public void labelFilter() throws Exception {
        // Opens with label 3 already selected, as the shop would pass it.
        Activity filter = openLabels(3);
        ListView list = filter.findViewById(R.id.list);
        assertTrue(AppHarness.waitUntil(() -> list.getAdapter().getCount() == 5));
        // The selected section comes first, and each section is sorted by name.
        assertEquals(Arrays.asList("[Selected Labels] Juniper & Co", "[Labels] Atelier Vale", "Internal", "Marlowe", "Northwind"), rows(list));

        // Tapping "Marlowe", row 3, moves it into the selected section after "Juniper & Co".
        list.getChildAt(3).performClick();
        assertEquals(Arrays.asList("[Selected Labels] Juniper & Co", "Marlowe", "[Labels] Atelier Vale", "Internal", "Northwind"), rows(list));
        // Tapping the first selected label deselects it, leaving only "Marlowe".
        list.getChildAt(0).performClick();
        filter.onBackPressed();
        ShadowActivity shadow = shadowOf(filter);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Back returns OK with the one id left selected, 2.
        assertEquals(Arrays.asList(2), shadow.getResultIntent().getSerializableExtra("selected_labels"));

        // Two labels preselected; Clear returns an empty list whatever was selected.
        Activity cleared = openLabels(3, 4);
        // The wait's result is ignored; Clear is checked either way.
        AppHarness.waitUntil(() -> ((ListView) cleared.findViewById(R.id.list)).getAdapter().getCount() == 5);
        button(cleared, R.string.shop_clear).performClick();
        assertEquals(new ArrayList<Integer>(), shadowOf(cleared).getResultIntent().getSerializableExtra("selected_labels"));
    }

    /** The filter screen opens the label filter and the price filter, whose buttons work. */
    @Test
    public void filterScreens() throws Exception {
        Activity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        // The title has two spaces between its words.
        assertEquals("Product  Filter", ((TextView) filter.findViewById(R.id.name)).getText().toString());
        filter.findViewById(R.id.labelsButton).performClick();
        assertEquals(FilterLabelActivity.class.getName(), shadowOf(filter).getNextStartedActivity().getComponent().getClassName());
        filter.findViewById(R.id.pricesButton).performClick();
        Intent prices = shadowOf(filter).getNextStartedActivity();
        assertEquals(FilterPriceActivity.class.getName(), prices.getComponent().getClassName());

        Activity price = Robolectric.buildActivity(FilterPriceActivity.class, prices).setup().get();
        assertEquals("Price  Filter", ((TextView) price.findViewById(R.id.name)).getText().toString());
        // Clear finishes the price screen.
        button(price, R.string.shop_clear).performClick();
        assertTrue(price.isFinishing());
        // A second instance from the same intent, since the first is already finishing.
        Activity closed = Robolectric.buildActivity(FilterPriceActivity.class, prices).setup().get();
        button(closed, R.string.shop_close).performClick();
        assertTrue(closed.isFinishing());
    }

    /** The label screen's selection is the filter screen's result; the price screen's close is not. */
    @Test
    public void labelSelectionReturned() throws Exception {
        Activity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        filter.findViewById(R.id.labelsButton).performClick();
        Intent labels = shadowOf(filter).getNextStartedActivity();
        // The label screen's result arrives with ids 2 and 3.
        shadowOf(filter).receiveResult(labels, Activity.RESULT_OK, new Intent().putExtra("selected_labels", new ArrayList<Integer>(Arrays.asList(2, 3))));
        filter.findViewById(R.id.pricesButton).performClick();
        // A cancelled price screen with no data leaves the filter screen's result as it was.
        shadowOf(filter).receiveResult(shadowOf(filter).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The filter screen passes on the label selection as its own OK result.
        assertEquals(Arrays.asList(2, 3), shadowOf(filter).getResultIntent().getSerializableExtra("selected_labels"));
    }

    /** The label filter as the shop opens it, with the shop's current selection. */
    private static Activity openLabels(Integer... selected) {
        // The selection travels as a serializable ArrayList of ids under "selected_labels", the
        // extra the shop sends.
        Intent intent = new Intent().putExtra("selected_labels", new ArrayList<Integer>(Arrays.asList(selected)));
        return Robolectric.buildActivity(FilterLabelActivity.class, intent).setup().get();
    }

    private static List<String> rows(ListView list) {
        // Runs 50 ms of main-looper work so list changes are laid out before the children are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> rows = new ArrayList<String>();
        // Reads only the laid-out children, so rows off screen are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header);
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.lName)).getText().toString();
            rows.add(header.getVisibility() == View.VISIBLE ? "[" + header.getText() + "] " + name : name);
        }
        return rows;
    }

    private static View button(Activity activity, int text) {
        // The bar is the title view's parent; the result is null when no child of the bar shows
        // that text.
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.name).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(activity.getString(text)))
                return child;
        }
        return null;
    }
}
