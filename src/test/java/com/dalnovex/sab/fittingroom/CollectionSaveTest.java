/*
 * Robolectric tests of the fitting room's save, share and bucket flows, each run against a fresh
 * backend replacement. Each test opens the room on a collection or product and clicks its buttons.
 * It then answers dialogs through Room and checks the results through SabApiClient calls and
 * server.records(). Replies arrive asynchronously, so checks on backend state poll the main looper
 * through AppHarness.waitUntil. Expected ids, names and products are those of the backend
 * replacement's data.
 */
package com.dalnovex.sab.fittingroom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalnovex.Settings;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.dalnovex.sab.profile.ProfileFragmentActivity;
import com.dalnovex.sab.shop.BucketActivity;
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.ProductDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CollectionSaveTest {

    /**
     * Kept so tests can inspect server.records() for what the app reported.
     */
    private BackendServer server;

    /** Each test saves collections from id 5 on, so each gets a fresh backend. */
    @Before
    public void signedOut() throws Exception {
        // startBackend stops any earlier server first. USER is cleared so each test begins signed
        // out, whatever ran before it in the same JVM.
        server = AppHarness.startBackend();
        Settings.USER = null;
    }

    private static Activity fit(int collection) throws Exception {
        // Opens the room with CollectionDetail as the source and the given collection id.
        return Room.open(Room.fit(CollectionDetail.class, collection)).get();
    }

    private static boolean exists(int id) throws Exception {
        // call returns the reply on failure too, so an unknown id gives a reply without a
        // "collection" key and this yields false.
        return AppHarness.call(h -> SabApiClient.get_collection(id, h)).has("collection");
    }

    private static boolean saved(int id) throws Exception {
        // Polls for up to ten seconds, because the save request completes asynchronously; a
        // timeout returns false and the assertTrue around it fails.
        return AppHarness.waitUntil(() -> exists(id));
    }

    /** Signed out, sign-in; empty, an error; own unchanged, a copy; own changed, update or new. */
    @Test
    public void save() throws Exception {
        // Signed out, the save button only starts ProfileFragmentActivity.
        Activity room = fit(4);
        room.findViewById(R.id.saveButton).performClick();
        assertEquals(ProfileFragmentActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());

        AppHarness.signIn("alice", "alice123");
        // With every item cleared, the save shows the empty-collection error dialog instead of a
        // list of choices.
        room.findViewById(R.id.clearButton).performClick();
        room.findViewById(R.id.saveButton).performClick();
        assertEquals(room.getString(R.string.collection_empty_error), shadowOf(Room.dialog()).getMessage().toString());

        // Reopened unchanged, collection 4 offers a single choice. Picking it and naming the copy
        // creates id 5, the first free id on a fresh backend, owned by alice.
        room = fit(4);
        room.findViewById(R.id.saveButton).performClick();
        assertEquals(Arrays.asList("Save a copy"), Room.items());
        Room.pick(0);
        assertEquals("Office Layers", Room.name("Office Copy"));
        assertTrue(saved(5));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("alice", Room.collection(5).getString("username"));

        room = fit(5);
        ((RadioGroup) room.findViewById(R.id.modelSelector)).getChildAt(5).performClick();
        room.findViewById(R.id.saveButton).performClick();
        assertEquals(Arrays.asList("Update \"Office Copy\"", "Save as a new collection"), Room.items());
        // A device set to Persian still sends the collection's id in ASCII digits.
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            Room.pick(0);
        } finally {
            Locale.setDefault(device);
        }
        // Updating keeps id 5 and raises its revision to 2; model_type becomes the sixth model's
        // file name.
        assertTrue(AppHarness.waitUntil(() -> Room.collection(5).getInt("revision") == 2));
        assertEquals("model_06_dark-skin-brunette.png", Room.collection(5).getString("model_type"));

        room = fit(5);
        room.findViewById(R.id.modelButton).performClick();
        room.findViewById(R.id.saveButton).performClick();
        // Position 1 saves a new collection, id 6, and leaves 5 as it was. The model button tapped
        // before it leads to is_wild being true.
        Room.pick(1);
        assertEquals("Office Copy", Room.name("Office Wild"));
        assertTrue(saved(6));
        assertTrue(Room.collection(6).getBoolean("is_wild"));
        assertEquals("Office Wild", Room.collection(6).getString("collection_name"));
    }

    /** Share saves the arrangement, fetches it back and shares its image with the templates' text. */
    @Test
    public void share() throws Exception {
        AppHarness.signIn("bob", "bob123");
        Activity room = fit(1);
        ShadowContentResolver media = shadowOf(room.getContentResolver());
        // Fixing the next insert id makes the shared image's URI known in advance, and the
        // registered stream captures the bytes written to it.
        media.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        media.registerOutputStream(Uri.parse("content://media/external/images/media/1"), image);
        room.findViewById(R.id.shareButton).performClick();
        assertEquals("Weekend Look", Room.name("Bob's Weekend"));
        assertTrue(AppHarness.waitUntil(() -> shadowOf(room).peekNextStartedActivity() != null));

        // The started intent carries the actual SEND intent under EXTRA_INTENT.
        Intent send = shadowOf(room).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse("content://media/external/images/media/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(image.size() > 0);
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("My collection Bob's Weekend by bob:"));
        assertTrue(text, text.contains("Canvas Sneakers") && text.contains("Dark Skinny Jeans") && text.contains("Striped Cotton Tee"));
        // Three product names are expected in the text, and "Studio Backdrop" must be absent.
        assertFalse(text, text.contains("Studio Backdrop"));
        assertEquals("bob", Room.collection(5).getString("username"));
        // The share is also reported to the backend as a record with id 5 and type_id 12; it is
        // polled for because it arrives asynchronously.
        assertTrue(AppHarness.waitUntil(() -> server.records().toString().contains("{\"id\":5,\"type_id\":12}")));

        // The fetched-back collection is own and unchanged: it is shared at once, without saving.
        media.registerOutputStream(Uri.parse("content://media/external/images/media/2"), new ByteArrayOutputStream());
        room.findViewById(R.id.shareButton).performClick();
        assertTrue(AppHarness.waitUntil(() -> shadowOf(room).peekNextStartedActivity() != null));
        send = shadowOf(room).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("My collection Bob's Weekend by bob:"));
        // No collection 6 confirms that the second share saved nothing.
        assertFalse(exists(6));
    }

    /** The bucket lists the arrangement's products; a tap opens one; the bag opens its link and records it. */
    @Test
    public void bucket() throws Exception {
        ActivityController<FittingRoomFragmentActivity> controller = Room.open(Room.fit(CollectionDetail.class, 2));
        // Room.shop is given product 130 before the bucket button is clicked.
        Room.shop(controller, 130);
        controller.get().findViewById(R.id.bucketButton).performClick();
        Activity bucket = Robolectric.buildActivity(BucketActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        ListView list = bucket.findViewById(android.R.id.list);
        assertEquals(3, list.getChildCount());
        String[][] rows = {{"Pointed Heels", "Atelier Vale", "USD", "110.0"}, {"Velvet Evening Gown", "Atelier Vale", "USD", "249.0"},
                {"Beaded Clutch", "Atelier Vale", "USD", "70.0"}};
        // ids lines up with the columns of rows: name, label, currency, price.
        int[] ids = {R.id.name, R.id.productLabel, R.id.productCurrency, R.id.productPrice};
        for (int row = 0; row < 3; row++)
            for (int i = 0; i < 4; i++)
                assertEquals(rows[row][i], ((TextView) list.getChildAt(row).findViewById(ids[i])).getText().toString());

        // Row 1 is the Velvet Evening Gown, which opens ProductDetail with item_id 106.
        shadowOf(list).performItemClick(1);
        Intent detail = shadowOf(bucket).getNextStartedActivity();
        assertEquals(ProductDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(106, detail.getIntExtra("item_id", -1));
        // The bag button on row 0 opens products/115 as ACTION_VIEW, and the backend gets a record
        // with id 115 and type_id 9.
        list.getChildAt(0).findViewById(R.id.bagButton).performClick();
        Intent link = shadowOf(bucket).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/products/115", link.getDataString());
        assertTrue(AppHarness.waitUntil(() -> server.records().toString().contains("{\"id\":115,\"type_id\":9}")));
    }

    /**
     * What a save sends: in normal mode the shown foot, bottom and top items, then the wild ones,
     * then the background; in wild mode the frame's items in order.
     */
    @Test
    public void savedOrder() throws Exception {
        AppHarness.signIn("carol", "carol123");
        ActivityController<FittingRoomFragmentActivity> controller = Room.open(Room.fit(ProductDetail.class, 109));
        Room.shop(controller, 101, 103, 117, 120, 127);
        controller.get().findViewById(R.id.saveButton).performClick();
        Room.name("Layers");
        assertTrue(saved(5));
        // Six products are handled here (109 plus the five shopped), but only five ids are
        // expected, in this order; 101 is not among them.
        assertEquals(Arrays.asList(117, 109, 103, 120, 127), Room.savedIds(Room.collection(5)));

        Activity room = fit(3);
        room.findViewById(R.id.saveButton).performClick();
        Room.pick(0);
        Room.name("Beach Copy");
        assertTrue(saved(6));
        // Saving a copy of collection 3 gives id 6; the copy keeps these four ids in this order
        // and is flagged wild.
        assertEquals(Arrays.asList(125, 123, 111, 127), Room.savedIds(Room.collection(6)));
        assertTrue(Room.collection(6).getBoolean("is_wild"));
    }
}
