/*
 * Drives the fitting room screen under Robolectric against a backend started once for the class,
 * and opens the room three ways: from the runway's tab bar, from a collection's fit button and
 * from a product's fit button. Each test reads product ids in child order from the three scrolls
 * and the wild frame through Room.ids. Touches go through Room.tap, drag and touch, which share a
 * clock that puts events 100 ms apart and starts each gesture a second later. Before each test the
 * signed-in user is cleared, so every screen loads signed out.
 */
package com.dalnovex.sab.fittingroom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.dalnovex.Settings;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.dalnovex.sab.runway.RunwayFragmentActivity;
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.ProductDetail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FittingRoomTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once for all tests here, and the product and collection ids asserted below are the
        // ones this backend serves.
        AppHarness.startBackend();
    }

    @Before
    public void signedOut() {
        // Settings.USER is static and outlives a test, so it is cleared before each one to keep a
        // sign-in from carrying over.
        Settings.USER = null;
    }

    /** The fitting room from the tab bar: the default dresses fill the top scroll and turn; six models; face button. */
    @Test
    public void defaultDressesAndModels() throws Exception {
        Activity runway = Robolectric.buildActivity(RunwayFragmentActivity.class).setup().get();
        // The fitting room button sits in the action bar's custom view, not in the activity
        // layout.
        runway.getActionBar().getCustomView().findViewById(R.id.fitting_room).performClick();
        // The intent that the click started is played into a real fitting room activity, and
        // Room.open also gives the window focus, which is when the room sets itself up.
        Activity room = Room.open(shadowOf(runway).getNextStartedActivity()).get();
        // Products arrive asynchronously, so this waits for all three tops before it checks their
        // order.
        assertTrue(AppHarness.waitUntil(() -> Room.ids(room, R.id.TopScroll).size() == 3));
        assertEquals(Arrays.asList(106, 105, 104), Room.ids(room, R.id.TopScroll));
        ProductsScroll top = room.findViewById(R.id.TopScroll);
        ProductLayout shown = top.getSelected();
        // The top scroll turns by itself, so the layout captured as shown must be replaced by a
        // different one while the test waits.
        assertTrue(AppHarness.waitUntil(() -> top.getSelected() != shown));

        View face = room.findViewById(R.id.faceButton);
        RadioGroup models = room.findViewById(R.id.modelSelector);
        face.performClick();
        assertEquals(View.VISIBLE, models.getVisibility());
        List<Bitmap> drawn = new ArrayList<Bitmap>();
        // Each of the six radio buttons picks a model, and each drawing is compared with every
        // earlier one, so all fifteen pairs of models must differ.
        for (int i = 0; i < 6; i++) {
            models.getChildAt(i).performClick();
            Bitmap model = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(model);
            // At a quarter scale the 300 by 600 bitmap holds the top-left 1200 by 2400 px of the
            // Model view.
            canvas.scale(0.25f, 0.25f);
            room.findViewById(R.id.Model).draw(canvas);
            for (Bitmap other : drawn)
                assertFalse(model.sameAs(other));
            drawn.add(model);
        }
        // A second press of the same button hides the selector again.
        face.performClick();
        assertEquals(View.GONE, models.getVisibility());
        int turned = top.getSelected().getProductId();
        // Wild mode moves only the shown top into the wild frame; it is read after the scroll has
        // turned, so it is whichever top is shown now.
        room.findViewById(R.id.modelButton).performClick();
        assertEquals(Collections.singletonList(turned), Room.ids(room, R.id.WildFrame));
    }

    /** The fitting room from a collection's fit button: wild mode; select, drag, pinch, rotate; trash; clear. */
    @Test
    public void collectionWildGestures() throws Exception {
        // Collection 4 arrives through the intent that CollectionDetail's fit button starts.
        Activity room = Room.open(Room.fit(CollectionDetail.class, 4)).get();
        FittingRoomView view = room.findViewById(R.id.fittingRoomView);
        assertEquals(Arrays.asList(108, 102), Room.ids(room, R.id.TopScroll));
        assertEquals(Arrays.asList(109), Room.ids(room, R.id.BottomScroll));
        assertEquals(Arrays.asList(115), Room.ids(room, R.id.FootScroll));

        // In wild mode the shown item of each scroll, 108, 109 and 115, moves to the wild frame,
        // and the model is hidden but keeps its layout.
        room.findViewById(R.id.modelButton).performClick();
        assertEquals(Arrays.asList(108, 109, 115), Room.ids(room, R.id.WildFrame));
        assertEquals(View.INVISIBLE, room.findViewById(R.id.Model).getVisibility());

        ProductsWild wild = room.findViewById(R.id.WildFrame);
        ProductLayout coat = wild.getProducts().get(0);
        // Room.view waits for the image, because the placeholder takes no touch.
        ProductView coatView = Room.view(coat);
        float x = coatView.getX();
        // A down and an up 100 ms apart, 30 px inside the coat's corner, is a tap and selects the
        // coat.
        Room.tap(view, x + 30, coatView.getY() + 30);
        assertTrue(coat.isSelected());
        // Five moves of 20 px must shift the view by exactly 100 px.
        Room.drag(view, x + 30, coatView.getY() + 30, 100, 0);
        assertEquals(x + 100, coatView.getX(), 0.5);

        // Pinch: the fingers spread from 600 to 900 px (scaling starts) and on to 1080 px.
        Room.touch(view, MotionEvent.ACTION_DOWN, 300, 1200);
        // OR-ing in 1 << 8 puts pointer index 1 into the action, so this event brings the second
        // finger down.
        Room.touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 300, 1200, 900, 1200);
        Room.touch(view, MotionEvent.ACTION_MOVE, 150, 1200, 1050, 1200);
        Room.touch(view, MotionEvent.ACTION_MOVE, 60, 1200, 1140, 1200);
        Room.touch(view, MotionEvent.ACTION_POINTER_UP | 1 << 8, 60, 1200, 1140, 1200);
        Room.touch(view, MotionEvent.ACTION_UP, 60, 1200);
        assertEquals(120 + 20, coat.getScale(), 0.5);
        // Pinching must leave the position from the earlier drag unchanged.
        assertEquals(x + 100, coatView.getX(), 0.5);

        // Rotate: the second finger turns about the first from 170 to 190 degrees, across 180.
        Room.touch(view, MotionEvent.ACTION_DOWN, 600, 1200);
        // The second finger is 394 px left of the first and 69 px below it, about 170 degrees. The
        // next move puts it exactly at 180, and the one after at about 190.
        Room.touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 600, 1200, 206, 1269);
        Room.touch(view, MotionEvent.ACTION_MOVE, 600, 1200, 200, 1200);
        Room.touch(view, MotionEvent.ACTION_MOVE, 600, 1200, 206, 1131);
        Room.touch(view, MotionEvent.ACTION_POINTER_UP | 1 << 8, 600, 1200, 206, 1131);
        Room.touch(view, MotionEvent.ACTION_UP, 600, 1200);
        // The net turn of 20 degrees shows that crossing 180 does not wrap into a turn of about
        // 340.
        assertEquals(20, coat.getRotate(), 0.5);

        float y = coatView.getY() + 30;
        // The drag ends 40 px above the bottom of the view, where the trash is.
        Room.drag(view, coatView.getX() + 30, y, 0, view.getHeight() - 40 - y);
        assertEquals(Arrays.asList(109, 115), Room.ids(room, R.id.WildFrame));
        assertEquals(View.INVISIBLE, room.findViewById(R.id.Trash).getVisibility());
        // The three left are 102 in the top scroll and 109 and 115 in the wild frame.
        assertEquals(3, view.getProducts().size());
        // The next product drags at once, though the removed one was selected.
        ProductView trousers = Room.view(wild.getProducts().get(0));
        x = trousers.getX();
        Room.drag(view, x + 30, trousers.getY() + 30, 100, 0);
        assertEquals(x + 100, trousers.getX(), 0.5);

        room.findViewById(R.id.clearButton).performClick();
        assertEquals(0, view.getProducts().size());
        assertEquals(Arrays.asList(), Room.ids(room, R.id.WildFrame));
        assertEquals(Arrays.asList(), Room.ids(room, R.id.TopScroll));
        // Clearing also drops the background, which reads -1.
        assertEquals(-1, (int) view.getBackgroundId());
    }

    /** A collection's shown top follows an upward drag while held; its view takes the plain background. */
    @Test
    public void collectionScrollDragUpAndPlainBackground() throws Exception {
        Activity room = Room.open(Room.fit(CollectionDetail.class, 4)).get();
        FittingRoomView view = room.findViewById(R.id.fittingRoomView);
        // The collection's shown top is 108, the coat.
        ProductView coat = Room.view(((ProductsScroll) room.findViewById(R.id.TopScroll)).getSelected());
        float x = coat.getX() + 30;
        float y = coat.getY() + 30;
        Room.touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Five upward steps of 40 px add up to the -200 px that the drag factor must hold while
        // the finger is down.
        for (int i = 1; i <= 5; i++)
            Room.touch(view, MotionEvent.ACTION_MOVE, x, y - 40 * i);
        assertEquals(-200, coat.getmDragFactorY(), 0.5);
        Room.touch(view, MotionEvent.ACTION_UP, x, y - 200);
        // Lifting the finger resets the drag factor to zero.
        assertEquals(0, coat.getmDragFactorY(), 0.5);

        // Called directly with no assertion, so the test checks only that it completes.
        coat.setBackground();
    }

    /**
     * The fitting room from a product's fit button, then the shop's picks. Wild mode moves only the shown item
     * of each scroll and brings them back, wild items stay; a drop on the trash removes the shown
     * item, a drop above it does not.
     */
    @Test
    public void productShopWildAndTrash() throws Exception {
        // The controller is kept because Room.shop hands products back through newIntent.
        ActivityController<FittingRoomFragmentActivity> controller = Room.open(Room.fit(ProductDetail.class, 109));
        Activity room = controller.get();
        FittingRoomView view = room.findViewById(R.id.fittingRoomView);
        assertEquals(Arrays.asList(109), Room.ids(room, R.id.BottomScroll));
        assertEquals(Arrays.asList(), Room.ids(room, R.id.TopScroll));

        // Room.shop fetches each product, serializes them as the "products" extra with
        // clear_background false, and delivers it as a new intent.
        Room.shop(controller, 101, 103, 117, 127);
        // The tops show 103 before 101, the reverse of the order they were handed in, and 127
        // becomes the background instead of a scroll item.
        assertEquals(Arrays.asList(103, 101), Room.ids(room, R.id.TopScroll));
        assertEquals(Arrays.asList(117), Room.ids(room, R.id.FootScroll));
        assertEquals(127, (int) view.getBackgroundId());

        ProductsScroll top = room.findViewById(R.id.TopScroll);
        ProductView sweater = Room.view(top.getSelected());
        float y = sweater.getY() + 30;
        // A 200 px drag ends well above the trash, so nothing is removed.
        Room.drag(view, sweater.getX() + 30, y, 0, 200);
        assertEquals(Arrays.asList(103, 101), Room.ids(room, R.id.TopScroll));
        Room.drag(view, sweater.getX() + 30, y, 0, view.getHeight() - 40 - y);
        // The drop on the trash removes the shown 103, and 101 becomes the selected top.
        assertEquals(Arrays.asList(101), Room.ids(room, R.id.TopScroll));
        assertEquals(101, (int) top.getSelected().getProductId());
        // The three left are 101, 109 and 117.
        assertEquals(3, view.getProducts().size());

        Room.shop(controller, 103, 120);
        room.findViewById(R.id.modelButton).performClick();
        // 120 shows first in the wild frame; 103 came back as the shown top, so it moves to the
        // wild frame along with 109 and 117.
        assertEquals(Arrays.asList(120, 103, 109, 117), Room.ids(room, R.id.WildFrame));
        assertEquals(Arrays.asList(101), Room.ids(room, R.id.TopScroll));
        room.findViewById(R.id.modelButton).performClick();
        // Leaving wild mode returns only the items that came from scrolls, and 120 stays in the
        // frame.
        assertEquals(Arrays.asList(120), Room.ids(room, R.id.WildFrame));
        assertEquals(Arrays.asList(103, 101), Room.ids(room, R.id.TopScroll));
        assertEquals(Arrays.asList(109), Room.ids(room, R.id.BottomScroll));
        assertEquals(Arrays.asList(117), Room.ids(room, R.id.FootScroll));
    }
}
