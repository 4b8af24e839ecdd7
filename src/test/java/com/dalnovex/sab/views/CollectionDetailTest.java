/*
 * Robolectric tests drive the collection detail screen against a backend that is started once for
 * the class, and alice is signed in again before each test. The helper open builds a detail
 * activity from an "item_id" extra and waits for the share button to become visible, which marks
 * the item as loaded. The helper text reads a TextView's text. The helper clicked taps a view and
 * returns the next intent the activity starts. Each test taps a control, waits for the screen or a
 * started intent to change, and then checks the result through the API client or the server's
 * records. ProductDetailTest reuses these package-level helpers.
 */
package com.dalnovex.sab.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.Settings;
import com.dalnovex.models.Collection;
import com.dalnovex.models.Type;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.dalnovex.sab.fittingroom.FittingRoomFragmentActivity;
import com.dalnovex.sab.profile.ProfileFragmentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CollectionDetailTest {

    /**
     * Static so the class-level setup can assign it; viewerUsesEveryButton reads its records to
     * confirm the screen reported a product view.
     */
    private static BackendServer server;

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test in this class, not once per test.
        server = AppHarness.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each test begins signed in even after likeUnlikeAndSignedOut
        // or ownerDeletes logs out.
        AppHarness.signIn("alice", "alice123");
    }

    /** A detail screen for the item, once it has loaded. */
    static <T extends BaseDetail> T open(Class<T> screen, int id) throws Exception {
        // The screen reads its item from the "item_id" extra; id 3, for example, opens the "Beach
        // Day" collection.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("item_id", id);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the wait begins.
        T detail = Robolectric.buildActivity(screen, intent).setup().get();
        // The share button's visibility is the load signal. The wait's result is not checked here,
        // so if loading stalls, the assertions that follow are what fail.
        AppHarness.waitUntil(() -> detail.findViewById(R.id.btnShare).getVisibility() == View.VISIBLE);
        return detail;
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent clicked(Activity activity, View view) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // The shadow records every activity this one starts, in order.
        view.performClick();
        // Peeking leaves the intent queued while waiting. An intent from an earlier tap that was
        // never taken would satisfy this wait at once, so each tap's intent must be consumed.
        AppHarness.waitUntil(() -> shadow.peekNextStartedActivity() != null);
        // Taking the intent removes it from the queue, so the next call to clicked waits for a new
        // one.
        return shadow.getNextStartedActivity();
    }

    @Test
    public void viewerUsesEveryButton() throws Exception {
        CollectionDetail detail = open(CollectionDetail.class, 3);
        // Renders the whole window to an image file under target/details.
        AppHarness.screenshot(detail.getWindow().getDecorView(), new File("target/details/collection.png"));
        LinearLayout rows = (LinearLayout) detail.findViewById(R.id.otherList);
        assertEquals("Beach Day", text(detail, R.id.nameTextView));
        assertEquals(3, rows.getChildCount());
        assertEquals("Classic Swimsuit", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Marlowe", ((TextView) rows.getChildAt(0).findViewById(R.id.productLabel)).getText().toString());
        // The price is shown as the plain double text, "55.0" rather than a formatted amount.
        assertEquals("55.0", ((TextView) rows.getChildAt(0).findViewById(R.id.productPrice)).getText().toString());
        // Delete stays hidden because alice only views this collection here.
        assertEquals(View.GONE, detail.findViewById(R.id.btnDelete).getVisibility());

        detail.findViewById(R.id.btnLike).performClick();
        AppHarness.waitUntil(() -> text(detail, R.id.favoriteCount).equals("1"));
        assertTrue(detail.findViewById(R.id.imageFavorite).isSelected());
        detail.findViewById(R.id.btnWishList).performClick();
        AppHarness.waitUntil(() -> detail.findViewById(R.id.imageWishlist).isSelected());
        detail.findViewById(R.id.btnFollow).performClick();
        // Following hides the follow button rather than toggling its state.
        AppHarness.waitUntil(() -> detail.findViewById(R.id.btnFollow).getVisibility() == View.GONE);

        Intent comments = clicked(detail, detail.findViewById(R.id.btnComment));
        assertEquals(Comments.class.getName(), comments.getComponent().getClassName());
        assertEquals(3, comments.getIntExtra("item_id", -1));
        assertEquals(Type.SAB_COLLECTION, comments.getSerializableExtra("item_type"));
        // Delivers the result as if the Comments screen had returned with a "comment" extra of 2.
        shadowOf(detail).receiveResult(comments, Activity.RESULT_OK, new Intent().putExtra("comment", 2));
        assertEquals("2", text(detail, R.id.commentCount));

        // The started intent wraps the real share intent in EXTRA_INTENT, as a chooser does, so
        // the checks look at the inner one.
        Intent share = clicked(detail, detail.findViewById(R.id.btnShare)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The whole shared text is passed as the failure message, so a mismatch prints what was
        // actually sent.
        assertTrue(text, text.contains("Beach Day by carol") && text.contains("Straw Sun Hat") && !text.contains("City Street"));

        Intent fit = clicked(detail, detail.findViewById(R.id.btnFit));
        assertEquals(FittingRoomFragmentActivity.class.getName(), fit.getComponent().getClassName());
        assertEquals(3, ((Collection) fit.getSerializableExtra("collection")).getId().intValue());
        // The second row's bag button opens product 123's shop URL as the intent data, and a tap
        // on the row itself opens that product's detail screen.
        assertEquals("https://shop.example/products/123", clicked(detail, rows.getChildAt(1).findViewById(R.id.bagButton)).getDataString());
        assertEquals(123, clicked(detail, rows.getChildAt(1)).getIntExtra("item_id", -1));
        assertTrue(clicked(detail, detail.findViewById(R.id.itemImage)).getStringExtra("image").contains("img/c3-"));
        // Asserting the wait makes the test fail if the server never records the view of product
        // 123 with type_id 2.
        assertTrue(AppHarness.waitUntil(() -> String.valueOf(server.records()).contains("{\"id\":123,\"type_id\":2}")));

        // A fresh activity reads state from the server again, showing that the like and the follow
        // were stored there.
        CollectionDetail again = open(CollectionDetail.class, 3);
        assertEquals("1", text(again, R.id.favoriteCount));
        assertTrue(again.findViewById(R.id.imageFavorite).isSelected());
        assertEquals(View.GONE, again.findViewById(R.id.btnFollow).getVisibility());
        // The wishlist fetched through the API client must list both ids 125 and 111.
        String wishlist = AppHarness.call(h -> SabApiClient.wishlist(0, 20, h)).toString();
        assertTrue(wishlist, wishlist.contains("\"id\":125") && wishlist.contains("\"id\":111"));
    }

    @Test
    public void ownerDeletes() throws Exception {
        // Collection 4 belongs to alice, so she has nothing to follow.
        CollectionDetail detail = open(CollectionDetail.class, 4);
        assertEquals(View.GONE, detail.findViewById(R.id.btnFollow).getVisibility());
        // A delete the server refuses (the session has ended) closes its progress and leaves the screen usable.
        AppHarness.call(h -> SabApiClient.logout(h));
        // Delete opens a list dialog, and the first item is chosen.
        detail.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // After that choice, the latest dialog is the progress dialog shown while the request
        // runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(AppHarness.waitUntil(() -> !progress.isShowing()));
        // After a refused delete, the screen stays open.
        assertFalse(detail.isFinishing());
        // Signs in again so the same delete now succeeds.
        AppHarness.signIn("alice", "alice123");
        detail.findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        AppHarness.waitUntil(detail::isFinishing);
        // The finished screen returns RESULT_OK with "update" set to true.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(true, shadowOf(detail).getResultIntent().getSerializableExtra("update"));
        // The server no longer knows collection 4.
        assertEquals("No such collection", AppHarness.call(h -> SabApiClient.get_collection(4, h)).optString("message"));
    }

    @Test
    public void likeUnlikeAndSignedOut() throws Exception {
        // Collection 1 starts with two likes.
        CollectionDetail detail = open(CollectionDetail.class, 1);
        assertEquals("2", text(detail, R.id.favoriteCount));
        detail.findViewById(R.id.btnLike).performClick();
        AppHarness.waitUntil(() -> text(detail, R.id.favoriteCount).equals("3"));
        detail.findViewById(R.id.btnLike).performClick();
        // Checked without waiting: the heart is cleared at once, while the count returns to "2"
        // only after the server replies.
        assertFalse(detail.findViewById(R.id.imageFavorite).isSelected());
        AppHarness.waitUntil(() -> text(detail, R.id.favoriteCount).equals("2"));
        // A result with no "comment" extra leaves the count at "1".
        shadowOf(detail).receiveResult(clicked(detail, detail.findViewById(R.id.btnComment)), Activity.RESULT_OK, new Intent());
        assertEquals("1", text(detail, R.id.commentCount));

        AppHarness.call(h -> SabApiClient.logout(h));
        // Clears both the server session and the app's stored user, so the next screen opens for a
        // signed-out visitor.
        Settings.USER = null;
        CollectionDetail signedOut = open(CollectionDetail.class, 2);
        assertEquals(View.GONE, signedOut.findViewById(R.id.btnFollow).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.btnDelete).getVisibility());
        // A signed-out like opens the profile screen instead of liking, and the count stays at
        // "1".
        Intent login = clicked(signedOut, signedOut.findViewById(R.id.btnLike));
        assertEquals(ProfileFragmentActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("1", text(signedOut, R.id.favoriteCount));
    }
}
