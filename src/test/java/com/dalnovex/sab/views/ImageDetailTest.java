package com.dalnovex.sab.views;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImageDetailTest {

    @BeforeClass
    public static void backend() throws Exception {
        AppHarness.startBackend();
    }

    static ImageDetail open(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), ImageDetail.class);
        ImageDetail viewer = Robolectric.buildActivity(ImageDetail.class, intent).setup().windowFocusChanged(true).get();
        AppHarness.idleFor(500);
        return viewer;
    }

    @Test
    public void oneImageAndAGallery() throws Exception {
        String json = AppHarness.call(h -> SabApiClient.get_product(105, h)).getJSONObject("product").toString();
        Product product = new Gson().fromJson(json, Product.class);
        ImageDetail single = open(new Intent().putExtra("image", product.getImage().getUrl_300()));
        ImagesScrollView scroll = (ImagesScrollView) single.findViewById(R.id.imagesScrollView);
        LinearLayout pages = (LinearLayout) scroll.getChildAt(0);
        System.out.println("single pages=" + pages.getChildCount() + " w=" + scroll.getWidth());

        ImageDetail gallery = open(new Intent().putExtra("images", product.getImages()).putExtra("position", 1));
        ImagesScrollView galleryScroll = (ImagesScrollView) gallery.findViewById(R.id.imagesScrollView);
        LinearLayout galleryPages = (LinearLayout) galleryScroll.getChildAt(0);
        AppHarness.screenshot(gallery.getWindow().getDecorView(), new File("target/details/gallery.png"));
        AppHarness.idleFor(500);
        System.out.println("gallery pages=" + galleryPages.getChildCount() + " scrollX=" + galleryScroll.getScrollX() + " w=" + galleryScroll.getWidth()
            + " child0w=" + galleryPages.getChildAt(0).getWidth() + " drawable=" + ((ImageView) galleryPages.getChildAt(1)).getDrawable());
    }
}
