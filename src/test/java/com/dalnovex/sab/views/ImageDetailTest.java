/*
 * Robolectric tests cover the image viewer, which shows one full-width page per image inside an
 * ImagesScrollView whose first child is a LinearLayout of pages. The helper open starts the viewer
 * from a single "image" URL, or from an "images" array with a starting "position", gives it window
 * focus, and lets scrolling settle. A gallery opened at position p rests at scrollX = p × width. A
 * quick swipe to the right, made of synthetic touch events, snaps back one page. One test builds
 * the view in code and hands it images only after it has a width.
 */
package com.dalnovex.sab.views;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dalnovex.models.Image;
import com.dalnovex.models.Product;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImageDetailTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Only the backend is needed, to fetch product 105; no one is signed in for these tests.
        AppHarness.startBackend();
    }

    static ImageDetail open(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), ImageDetail.class);
        // Window focus is given before settling, matching the order a real screen goes through.
        ImageDetail viewer = Robolectric.buildActivity(ImageDetail.class, intent).setup().windowFocusChanged(true).get();
        settle();
        return viewer;
    }

    /** Lets the smooth scroll run to its end. */
    private static void settle() {
        // Advances the main looper by one second of fake time, long enough for a smooth scroll to
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** One image fills the viewer; a gallery opens at the given image and a swipe snaps to the next one. */
    @Test
    public void oneImageAndAGallery() throws Exception {
        // Fetches product 105 through the API client and parses its JSON into the Product model
        // with Gson.
        String json = AppHarness.call(h -> SabApiClient.get_product(105, h)).getJSONObject("product").toString();
        Product product = new Gson().fromJson(json, Product.class);
        ImageDetail single = open(new Intent().putExtra("image", product.getImage().getUrl_300()));
        ImagesScrollView scroll = (ImagesScrollView) single.findViewById(R.id.imagesScrollView);
        LinearLayout pages = (LinearLayout) scroll.getChildAt(0);
        assertEquals(1, pages.getChildCount());
        // A single page is exactly as wide as the viewer.
        assertEquals(scroll.getWidth(), pages.getChildAt(0).getWidth());

        ImageDetail gallery = open(new Intent().putExtra("images", product.getImages()).putExtra("position", 1));
        AppHarness.screenshot(gallery.getWindow().getDecorView(), new File("target/details/gallery.png"));
        ImagesScrollView galleryScroll = (ImagesScrollView) gallery.findViewById(R.id.imagesScrollView);
        int width = galleryScroll.getWidth();
        assertTrue(width > 0);
        assertEquals(2, ((LinearLayout) galleryScroll.getChildAt(0)).getChildCount());
        // Position 1 with a width w gives scrollX = 1 × w, so the second of the two pages is
        // shown.
        assertEquals(width, galleryScroll.getScrollX());

        // A quick swipe to the right goes back one image.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Four events 10 ms apart at y 800: DOWN at x 300, MOVE at 450 and 600, UP at 750, a
            // 450 px drag to the right in 30 ms.
            galleryScroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, 300 + 150 * i, 800, 0));
        }
        settle();
        // The swipe snaps from page 1 back to page 0.
        assertEquals(0, galleryScroll.getScrollX());
    }

    /** A viewer built in code, handed a gallery once it has its width, opens at the given image and takes a swipe. */
    @Test
    public void viewBuiltInCodeTakesImagesLater() throws Exception {
        String json = AppHarness.call(h -> SabApiClient.get_product(105, h)).getJSONObject("product").toString();
        Product product = new Gson().fromJson(json, Product.class);
        ActivityController<ImageDetail> controller = Robolectric.buildActivity(ImageDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageDetail.class)).setup();
        // Built directly rather than inflated from a layout, so it starts with no images.
        ImagesScrollView scroll = new ImagesScrollView(controller.get());
        controller.get().setContentView(scroll);
        settle();
        // Focus and layout come first, so the view already has its width when the images arrive.
        controller.windowFocusChanged(true);
        // Start index 1, the same as the gallery intent in oneImageAndAGallery.
        scroll.setImages(new ArrayList<Image>(Arrays.asList(product.getImages())), 1);
        settle();
        AppHarness.screenshot(controller.get().getWindow().getDecorView(), new File("target/details/gallery_in_code.png"));
        int width = scroll.getWidth();
        assertTrue(width > 0);
        // Even when images arrive late, the viewer lands on page 1 at scrollX = width.
        assertEquals(width, scroll.getScrollX());

        long down = SystemClock.uptimeMillis();
        // The same 450 px, 30 ms swipe to the right as in oneImageAndAGallery.
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, 300 + 150 * i, 800, 0));
        }
        settle();
        assertEquals(0, scroll.getScrollX());
    }
}
