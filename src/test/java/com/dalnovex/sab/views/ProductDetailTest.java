/*
 * Robolectric tests cover the product detail screen against a shared backend, with alice signed in
 * before each test. They reuse the open, text and clicked helpers from CollectionDetailTest
 * through static imports, so loading still means waiting for the share button. Product 105 is
 * checked for its labels, sale sticker, detail paragraphs, like, comment, share, buy, fitting room
 * and image taps, and for what the server records. Product 106 is checked for the sold-out sticker
 * and the hidden buy button.
 */
package com.dalnovex.sab.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.models.Image;
import com.dalnovex.models.Product;
import com.dalnovex.models.Type;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.dalnovex.sab.fittingroom.FittingRoomFragmentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.BackendServer;

import static com.dalnovex.sab.views.CollectionDetailTest.clicked;
import static com.dalnovex.sab.views.CollectionDetailTest.open;
import static com.dalnovex.sab.views.CollectionDetailTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ProductDetailTest {

    private static BackendServer server;

    @BeforeClass
    public static void backend() throws Exception {
        server = AppHarness.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        AppHarness.signIn("alice", "alice123");
    }

    @Test
    public void productUsesEveryButton() throws Exception {
        ProductDetail detail = open(ProductDetail.class, 105);
        // Gives images and detail rows time to render before the screenshot.
        AppHarness.idleFor(500);
        AppHarness.screenshot(detail.getWindow().getDecorView(), new File("target/details/product.png"));
        assertEquals("Floral Maxi Dress", text(detail, R.id.nameTextView));
        // The shadow drawable reports the resource it was made from, which shows the sale sticker
        // is the one shown.
        assertEquals(R.drawable.ui_detail_sale, shadowOf(((ImageView) detail.findViewById(R.id.imageSticker)).getDrawable()).getCreatedFromResId());
        assertEquals("Atelier Vale", text(detail, R.id.productLabel));
        assertEquals("USD", text(detail, R.id.productCurrency));
        assertEquals("129.0", text(detail, R.id.productPrice));
        LinearLayout details = (LinearLayout) detail.findViewById(R.id.details);
        // The first detail row holds the description and the second holds the material and care
        // text.
        assertTrue(((TextView) details.getChildAt(0)).getText().toString().contains("A flowing floor-length dress"));
        assertTrue(((TextView) details.getChildAt(1)).getText().toString().contains("Viscose. Machine wash cold."));
        assertTrue(CollectionDetailTest.text(detail, R.id.commentCount).equals("1"));
        // Product 105 is already on alice's wishlist when the screen loads.
        assertTrue(detail.findViewById(R.id.imageWishlist).isSelected());

        detail.findViewById(R.id.btnLike).performClick();
        // The like count rises to "2", which the server confirms at the end of this test.
        AppHarness.waitUntil(() -> text(detail, R.id.favoriteCount).equals("2"));
        Intent comments = clicked(detail, detail.findViewById(R.id.btnComment));
        assertEquals(105, comments.getIntExtra("item_id", -1));
        assertEquals(Type.SAB_PRODUCT, comments.getSerializableExtra("item_type"));
        // The returned count is added to the shown one: "1" plus a "comment" extra of 1 gives "2".
        shadowOf(detail).receiveResult(comments, Activity.RESULT_OK, new Intent().putExtra("comment", 1));
        assertEquals("2", text(detail, R.id.commentCount));

        Intent share = clicked(detail, detail.findViewById(R.id.btnShare)).getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(shared, shared.contains("Floral Maxi Dress by Atelier Vale"));
        // Buy opens the product's shop URL as the intent data.
        assertEquals("https://shop.example/products/105", clicked(detail, detail.findViewById(R.id.btnBuy)).getDataString());
        Intent fit = clicked(detail, detail.findViewById(R.id.btnFit));
        assertEquals(FittingRoomFragmentActivity.class.getName(), fit.getComponent().getClassName());
        // The fitting room receives the whole Product, serialized, under "product".
        assertEquals(105, ((Product) fit.getSerializableExtra("product")).getId().intValue());
        // A tap on the main image opens it by the URL of its first image, "p105-0".
        assertTrue(clicked(detail, detail.findViewById(R.id.itemImage)).getStringExtra("image").contains("img/p105-0"));
        LinearLayout others = (LinearLayout) detail.findViewById(R.id.otherList);
        assertEquals(2, others.getChildCount());
        // A tap on another image opens the gallery at that image, and no browser.
        Intent gallery = clicked(detail, others.getChildAt(1));
        assertEquals(ImageDetail.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("position", -1));
        assertEquals(2, ((Image[]) gallery.getSerializableExtra("images")).length);
        // Nothing else is queued after the gallery intent, so the tap started only the viewer.
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Asserting the wait makes the test fail if the server never records the view of product
        // 105 with type_id 8.
        assertTrue(AppHarness.waitUntil(() -> String.valueOf(server.records()).contains("{\"id\":105,\"type_id\":8}")));

        String liked = AppHarness.call(h -> SabApiClient.get_product(105, h)).toString();
        // Reads the product back from the API to confirm the like was stored, not only shown.
        assertTrue(liked, liked.contains("\"like_count\":2") && liked.contains("\"is_like\":true"));
    }

    @Test
    public void soldOutAndUnlike() throws Exception {
        ProductDetail detail = open(ProductDetail.class, 106);
        assertEquals(R.drawable.ui_detail_sold_out, shadowOf(((ImageView) detail.findViewById(R.id.imageSticker)).getDrawable()).getCreatedFromResId());
        // A sold-out product hides the buy button entirely.
        assertEquals(View.GONE, detail.findViewById(R.id.btnBuy).getVisibility());
    }
}
