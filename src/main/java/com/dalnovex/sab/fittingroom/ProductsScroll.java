/*
 * Horizontal pager of ProductLayout pages, each one frame width wide, that tracks an active index
 * and snaps the scroll to it. addProduct queues items newest first, and they become child views
 * only when updateScrollView rebuilds the inner LinearLayout. Touches go first to the active page;
 * if the page declines an event other than a release, the scroll re-snaps, and otherwise the
 * scroll view handles it. There, a fling moves the index by one and a release snaps to the nearest
 * page. A Timer can advance the index every 2.5 seconds until a touch cancels it.
 */
package com.dalnovex.sab.fittingroom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ProductsScroll extends HorizontalScrollView {

	private LinearLayout linearLayout;
	private final Context context;
	/**
	 * Pending pages; linearLayout shows them only after updateScrollView.
	 */
	private ArrayList<ProductLayout> products = new ArrayList<ProductLayout>(10);
	private GestureDetector mGestureDetector;
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;
	/**
	 * Index of the shown page among linearLayout's children.
	 */
	private int mActiveFeature = 0;
	/**
	 * A java.util.Timer cannot be reused once cancelled, and scheduling on it then throws
	 * IllegalStateException, which startAutoScroll catches.
	 */
	private Timer timer = new Timer();
	/**
	 * Page width, taken from the most recently added item.
	 */
	private int width;
	
	public ProductsScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(linearLayout);
		mActiveFeature = 0;
		mGestureDetector = new GestureDetector(context, new MyGestureDetector());
		
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean retVal = false;
		if (linearLayout.getChildCount() > 0) {
			ProductLayout child = (ProductLayout) linearLayout.getChildAt(mActiveFeature);
			// A missing child counts as having handled the event.
			boolean childResult = true;
			if (child != null){
				childResult = child.onTouchEvent(ev);
			}
			
			if (!childResult && ev.getAction() != MotionEvent.ACTION_UP) {
				scrollTo();
				retVal = false;
				
		    } else {
		    	retVal = onTouchEvent(ev);
		    }
		
		}
       
		
        return retVal;
    }
	
	public void updateScrollView() {
		linearLayout.removeAllViews();
		for (ProductLayout product : products) {
			
			product.setLayoutParams(new ViewGroup.LayoutParams(
					getWidth(), getHeight()));
			linearLayout.addView(product);
		}
		
		scrollTo();
		invalidate();
		
	}
	
	private void scrollTo() {
		//scrolls to the active Product
        int scrollTo = mActiveFeature * width;
        smoothScrollTo(scrollTo, 0);
    }
	
	public void startAutoScroll() {
		try{
		// Runs the first step immediately, then every 2500 ms on the timer's thread.
		timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	           showNextPage();
	        }
	    }, 0, 2500);
		}catch(IllegalStateException e){
			Log.v("SABLOG", "Timer was already canceled");
		}
	}
	
	public void stopAutoScroll() {
	    timer.cancel();
	}
	
	private void showNextPage() {
        ((Activity) context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (linearLayout.getChildCount() > 0) {
		            // Wraps to the first page after the last one.
		            mActiveFeature = ((mActiveFeature + 1) < linearLayout.getChildCount()) ? mActiveFeature + 1
		                    : 0;
		            scrollTo();
				}
			}
        });
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retVal = super.onTouchEvent(ev);
        boolean gestureHandled = mGestureDetector.onTouchEvent(ev);
        final int action = ev.getAction();
        // Any touch that reaches here cancels auto-scrolling for good.
        stopAutoScroll();
        
        if (retVal && !gestureHandled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            int scrollX = getScrollX();
            int featureWidth = width;
            // Adding half a width rounds to the nearest page, e.g. width 720 and scrollX 1000 give
            // (360 + 1000) / 720 = 1.
            int features = (featureWidth / 2 + scrollX) / featureWidth;
            
            if (features < linearLayout.getChildCount()) {
            	mActiveFeature = features;
            }
            scrollTo();
        }
        return retVal;
    }
	
	public void addProduct(ProductLayout item) {
		width = item.getFrameWidth();
		// The newest item goes first and becomes the active page.
		products.add(0, item);
		mActiveFeature = 0;
		scrollTo();
	}
	
	public ProductLayout getSelected() {
		ProductLayout selectedItem = null;
		if (mActiveFeature < linearLayout.getChildCount()) {
			selectedItem = (ProductLayout) linearLayout.getChildAt(mActiveFeature);
		}
		
		return selectedItem;
	}
	
	public void remove(ProductLayout item) {
		removeView(item);
		products.remove(item);
		updateScrollView();
		// If the removed page was last, the index moves back one so it still points at a child.
		mActiveFeature = (mActiveFeature < linearLayout.getChildCount()) ? mActiveFeature : mActiveFeature - 1;
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            try {
            	stopAutoScroll();
            	Log.v("SABLOG", "Velocity: " + velocityX);
            	
                // A leftward swipe of over 5 px faster than 150 px/s advances one page, clamped at
                // the last; a rightward one goes back, clamped at 0.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) 
                {
                	mActiveFeature = ((mActiveFeature + 1) < linearLayout.getChildCount()) ? mActiveFeature + 1
	                        : linearLayout.getChildCount() -1;
                    scrollTo();
                    return true;
                }  
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) 
                {
                	mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1
	                        :0;
                    scrollTo();
                    return true;
                }
            } catch (Exception e) {
            Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }

}
