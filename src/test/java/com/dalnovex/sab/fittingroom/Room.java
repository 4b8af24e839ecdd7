package com.dalnovex.sab.fittingroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dalnovex.models.Product;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Opens the fitting room the way the app does and drives it: touches, dialogs, the shop's reply. */
final class Room {

    private static long clock = 1000;

    /** The window gains focus after the start, which is when the fitting room sets itself up. */
    static ActivityController<FittingRoomFragmentActivity> open(Intent intent) {
        return Robolectric.buildActivity(FittingRoomFragmentActivity.class, intent).setup().windowFocusChanged(true);
    }

    /** The intent that a detail screen's fit button starts, once the screen has loaded item id. */
    static Intent fit(Class<? extends Activity> detail, int id) throws Exception {
        Activity screen = Robolectric.buildActivity(detail, new Intent().putExtra("item_id", id)).setup().get();
        AppHarness.waitUntil(() -> {
            screen.findViewById(R.id.btnFit).performClick();
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Hands products back to the fitting room as ShopActivity.appendAndClose does. */
    static void shop(ActivityController<FittingRoomFragmentActivity> room, int... ids) throws Exception {
        LinkedHashMap<Integer, Product> products = new LinkedHashMap<Integer, Product>();
        for (int id : ids) {
            JSONObject json = AppHarness.call(h -> SabApiClient.get_product(id, h)).getJSONObject("product");
            BooleanDeserializer booleans = new BooleanDeserializer();
            products.put(id, new GsonBuilder().registerTypeAdapter(Boolean.class, booleans)
                    .registerTypeAdapter(boolean.class, booleans).create().fromJson(json.toString(), Product.class));
        }
        Bundle extras = new Bundle();
        extras.putSerializable("products", products);
        extras.putSerializable("clear_background", false);
        room.newIntent(new Intent(room.get(), FittingRoomFragmentActivity.class).putExtras(extras));
    }

    /** A saved collection as the backend now holds it. */
    static JSONObject collection(int id) throws Exception {
        return AppHarness.call(h -> SabApiClient.get_collection(id, h)).getJSONObject("collection");
    }

    static List<Integer> savedIds(JSONObject collection) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        JSONArray products = collection.getJSONArray("products");
        for (int i = 0; i < products.length(); i++)
            ids.add(products.getJSONObject(i).getJSONObject("product").getInt("id"));
        return ids;
    }

    /** Product ids in a scroll's pages or the wild frame, in child order. */
    static List<Integer> ids(Activity room, int container) {
        View view = room.findViewById(container);
        ViewGroup group = view instanceof ProductsScroll ? (ViewGroup) ((ViewGroup) view).getChildAt(0) : (ViewGroup) view;
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < group.getChildCount(); i++)
            ids.add(((ProductLayout) group.getChildAt(i)).getProductId());
        return ids;
    }

    /** The product's view once its image has loaded; until then it shows a placeholder that takes no touch. */
    static ProductView view(ProductLayout layout) throws Exception {
        ProductView view = (ProductView) layout.getChildAt(0);
        AppHarness.waitUntil(() -> view.isTouch(view.getX() + 30, view.getY() + 30));
        return view;
    }

    /** One touch event with a pointer per x, y pair, 100 ms after the previous one (the wild frame takes under 300 ms for a tap). */
    static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        clock += 100;
        view.dispatchTouchEvent(MotionEvent.obtain(0, clock, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** One finger from (x, y) by (dx, dy) in five moves, then lifted; gestures start a second apart. */
    static void drag(View view, float x, float y, float dx, float dy) {
        clock += 1000;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++)
            touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static void tap(View view, float x, float y) {
        clock += 1000;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> items() {
        List<String> items = new ArrayList<String>();
        ListAdapter adapter = dialog().getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }

    static void pick(int position) {
        shadowOf(dialog().getListView()).performItemClick(position);
    }

    /** Answers the collection name dialog; returns the name it offered. */
    static String name(String name) {
        EditText input = (EditText) dialog().findViewById(R.id.dialog_input);
        String offered = input.getText().toString();
        input.setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return offered;
    }
}
