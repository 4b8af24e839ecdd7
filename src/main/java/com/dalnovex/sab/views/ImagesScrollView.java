/*
 * Horizontal pager that shows each image at the full view width and snaps to whole pages. Images
 * given before the view first gains window focus are held in fields and built in Initialize, once
 * getWidth is known; images given later are added at once. The shown page's index lives in
 * mActiveFeature, and scrollTo turns it into a scroll offset. Releasing a touch snaps to the
 * nearest page, while a fling handled by MyGestureDetector moves one page left or right.
 */
package com.dalnovex.sab.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnovex.Settings;
import com.dalnovex.models.Image;
import com.dalnovex.sab.fittingroom.ProductLayout;

import java.util.ArrayList;

public class ImagesScrollView extends HorizontalScrollView {

    private LinearLayout linearLayout;
    private ArrayList<ProductLayout> products = new ArrayList<ProductLayout>(10);
    private int width;
    /**
     * Index of the page currently shown; every scroll goes to this index times width.
     */
    private int mActiveFeature = 0;
    /**
     * True until the first window focus gain runs Initialize; setImage and setImages check it to
     * choose between storing their input and adding it directly.
     */
    private boolean startFlag = true;
    private int position;
    private ArrayList<Image> images = new ArrayList<Image>();
    private String imageUrl;
    private Context context;

    /**
     * Goes through the AttributeSet constructor, which creates the container, context and gesture
     * detector.
     */
    public ImagesScrollView(Context context) {
        this(context, null);
    }

    /**
     * Wraps one horizontal LinearLayout, the single child a HorizontalScrollView holds, which all
     * image views are added to.
     */
    public ImagesScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(linearLayout);

        mActiveFeature = 0;

        mGestureDetector = new GestureDetector(context, new MyGestureDetector());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus arrives after layout, so getWidth gives the real width here; startFlag is flipped
        // first so later focus changes don't add the images again.
        if (hasFocus && startFlag) {
            startFlag = !startFlag;
            Initialize(getWidth(), getHeight());
        }
    }

    private void Initialize(int sizeX, int sizeY) {
        width = sizeX;
        // Each image view is exactly width wide, so page n starts at n times width.
        if (images.size() > 0) {
            for (Image image : images) {
                ImageView imageView = new ImageView(context);
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(params);
                linearLayout.addView(imageView);
                Settings.IMAGE_LOADER.displayImage(image.getUrl(), imageView);
            }

            // Clamps the requested start page to the children that exist: position 7 with 5 images
            // gives 4, and -2 gives 0.
            mActiveFeature = Math.max(0, Math.min(position, linearLayout.getChildCount() - 1));

            // The listener stays registered, so every later layout of the container scrolls back
            // to the active page.
            linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    ImagesScrollView.this.scrollTo();
                }
            });
            invalidate();
        }
        // A single URL stored before start is appended after any list images.
        if (imageUrl != null) {
            ImageView imageView = new ImageView(context);
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
            linearLayout.addView(imageView);
            Settings.IMAGE_LOADER.displayImage(imageUrl, imageView);
            invalidate();

        }
    }

    private void scrollTo() {
        // Page 2 with width 1080 scrolls to x 2160.
        int scrollTo = mActiveFeature * width;
        this.smoothScrollTo(scrollTo, 0);
    }

    /**
     * Distance in pixels and velocity in pixels per second, both along x.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 150;
    private GestureDetector mGestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean scrollHandled = super.onTouchEvent(event);
        boolean gestureHandled = mGestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // Snapping runs only when the fling detector did not claim the event, so a fling's
        // one-page move is not overridden.
        if (scrollHandled && !gestureHandled) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Snap to the image nearest to the current scroll position
                int scrollX = getScrollX();
                int featureWidth = width;
                // Rounds to the nearest page: width 1080 and scrollX 1700 give (1700 + 540) / 1080
                // = 2, while scrollX 1500 gives 1. An index past the last child leaves the active
                // page as it was.
                int activeFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
                if (activeFeature < linearLayout.getChildCount()) {
                    mActiveFeature = activeFeature;
                }
                scrollTo();
            }
        }
        return scrollHandled;
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                Log.v("SABLOG", "Velocity: " + velocityX);
                // A finger moving left (start x greater than end x) shows the next image, capped
                // at the last; moving right shows the previous one, floored at 0.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mActiveFeature = (mActiveFeature < (linearLayout.getChildCount() - 1)) ? mActiveFeature + 1 : linearLayout.getChildCount() - 1;
                    scrollTo();
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
                    scrollTo();
                    return true;
                }
            } catch (Exception e) {
                // Any exception is logged and the fling is reported as not handled.
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Before start only the latest URL is kept for Initialize; after start the image is appended
     * at once as a page of the current width.
     */
    public void setImage(String imageUrl) {

        if (!startFlag) {
            ImageView imageView = new ImageView(context);
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
            linearLayout.addView(imageView);
            Settings.IMAGE_LOADER.displayImage(imageUrl, imageView);
            invalidate();
        } else {
            this.imageUrl = imageUrl;
        }
    }

    /**
     * After start the images are appended and position becomes the active page directly; before
     * start the list and position are stored and Initialize clamps the position. This path loads
     * getUrl_300, while Initialize loads getUrl.
     */
    public void setImages(ArrayList<Image> images, int position) {
        if (!startFlag) {
            for (Image image : images) {
                ImageView imageView = new ImageView(context);
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(params);
                linearLayout.addView(imageView);
                Settings.IMAGE_LOADER.displayImage(image.getUrl_300(), imageView);
            }
            invalidate();
            mActiveFeature = position;
            // The new images are not laid out yet, so the scroll waits for the container's layout.
            linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    ImagesScrollView.this.scrollTo();
                }
            });
        } else {
            this.images = images;
            this.position = position;
        }
    }
}
