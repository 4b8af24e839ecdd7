/*
 * Full-screen image viewer that shows either one image URL from the "image" extra or a list of
 * Image objects from "images", starting at "position" (default 0). When both extras are present
 * only "image" is used.
 */
package com.dalnovex.sab.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnovex.models.Image;
import com.dalnovex.sab.R;

import java.util.ArrayList;

public class ImageDetail extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images);

        ImagesScrollView imagesScrollView = (ImagesScrollView) findViewById(R.id.imagesScrollView);

        Intent intent = getIntent();
        if (intent.hasExtra("image")) {
            String image = intent.getStringExtra("image");
            imagesScrollView.setImage(image);
        } else if (intent.hasExtra("images")) {
            // The list arrives as an Object array and each element is cast to Image.
            Object[] serializableImages = (Object[]) intent.getSerializableExtra("images");
            ArrayList<Image> images = new ArrayList<Image>();

            for (Object objectImage : serializableImages) {
                Image image = (Image)objectImage;
                images.add(image);
            }

            Integer position = intent.getIntExtra("position", 0);
            imagesScrollView.setImages(images, position);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it just closes the screen.
     */
    public void onDone(View view) {
        finish();
    }
}
