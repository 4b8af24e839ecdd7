/*
 * Turns touch events into a one-finger drag with a running offset and velocity, and reports it to
 * listeners. onTouchEvent is the only entry point: a down event records the start point, zeroes
 * the offset and asks the listeners whether to begin. While a drag is in progress, move events add
 * the pointer's change to the offset, sample velocity and notify every listener. Up, cancel and a
 * secondary pointer lifting end the drag for all listeners and release the velocity tracker, and
 * listeners read the shared state back through the getters during their callbacks.
 */
package com.dalnovex.sab.fittingroom;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.ArrayList;
import java.util.List;

public class DragGestureDetector {

    private static final String TAG = "DragGestureDetector";

    private final List <OnDragGestureListener> mListeners = new ArrayList<>();
    private final Context mContext;

    // touch event
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Offset accumulated since the last down event; for example, a down at (100, 50) followed by
     * moves to (110, 55) and (130, 60) leaves it at (30, 10).
     */
    private float mPosX;
    private float mPosY;

    /**
     * True only while the drag was accepted at down and has not yet ended or been broken off; move
     * events are ignored while it is false.
     */
    private boolean inProgress = false;

    private float velocityX;
    private float velocityY;

    /**
     * Obtained lazily at the top of onTouchEvent, then recycled and set to null when a gesture
     * ends, so each gesture starts with a fresh tracker and never touches a recycled one.
     */
    private VelocityTracker mVelocityTracker = null;

    // The ‘active pointer’ is the one currently moving our object.
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;


    public float getVelocityY() {
        return velocityY;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getmLastTouchY() {
        return mLastTouchY;
    }

    public float getmLastTouchX() {
        return mLastTouchX;
    }

    public int getPosX() {
        return (int)mPosX;
    }

    public int getPosY() {
        return (int)mPosY;
    }

    public void addDragGestureListener(OnDragGestureListener listener) {
        mListeners.add(listener);
    }

    /**
     * onDragBegin decides whether the drag starts; the value returned by onDrag is not read by
     * onTouchEvent.
     */
    public interface OnDragGestureListener {
        boolean onDragBegin(DragGestureDetector detector);
        boolean onDrag(DragGestureDetector detector);
        void onDragEnd(DragGestureDetector detector);
    }

    public DragGestureDetector(Context context, OnDragGestureListener listener) {
        mContext = context;
        mListeners.add(listener);
    }


    /**
     * Always returns true, so the view forwarding events keeps receiving the whole gesture;
     * whether a drag is running is read through isInProgress instead.
     */
    public boolean onTouchEvent(MotionEvent ev) {

        if(mVelocityTracker == null) {
            // Retrieve a new VelocityTracker object to watch the velocity of a motion.
            mVelocityTracker = VelocityTracker.obtain();
        }

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Reset the drag offset and save the ID of this pointer (for dragging)
                mPosX = 0;
                mPosY = 0;
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);


                // The drag begins only if every listener agrees: the flag ends up false at the
                // first refusal, and later listeners are not asked.
                for(int i=0; i<mListeners.size(); i++) {
                    OnDragGestureListener listener = mListeners.get(i);
                    inProgress = listener.onDragBegin(this);
                    if(!inProgress) break;
                }

                // Reset the velocity tracker back to its initial state.
                mVelocityTracker.clear();
                // Add a user's movement to the tracker.
                mVelocityTracker.addMovement(ev);


                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if(inProgress) {
                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex =
                            MotionEventCompat.findPointerIndex(ev, mActivePointerId);


                    mVelocityTracker.addMovement(ev);

                    // When you want to determine the velocity, call
                    // computeCurrentVelocity(). Then call getXVelocity()
                    // and getYVelocity() to retrieve the velocity for each pointer ID.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // Velocity in pixels per second
                    this.velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, mActivePointerId);
                    this.velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, mActivePointerId);

                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);

                    // Only the change since the previous event is added, not the absolute
                    // position, so mPosX stays the offset from the down point.
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    mPosX += dx;
                    mPosY += dy;

                    // Listeners see the updated offset and velocity while mLastTouchX and
                    // mLastTouchY still hold the previous position, because those are updated only
                    // after the loop.
                    for(int i=0; i<mListeners.size(); i++) {
                        OnDragGestureListener listener = mListeners.get(i);
                        listener.onDrag(this);
                    }

                    // Remember this touch position for the next move event
                    mLastTouchX = x;
                    mLastTouchY = y;
                }

                break;
            }

            // Listeners get onDragEnd even if the drag was refused at down; the offset and
            // velocity still hold their final values during the callback.
            case MotionEvent.ACTION_UP: {
                Log.v(TAG, "ACTION UP");

                mActivePointerId = MotionEvent.INVALID_POINTER_ID;

                for(int i=0; i<mListeners.size(); i++) {
                    OnDragGestureListener listener = mListeners.get(i);
                    listener.onDragEnd(this);
                }

                inProgress = false;

                mVelocityTracker.recycle();
                mVelocityTracker = null;

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                Log.v(TAG, "ACTION CANCEL");

                for(int i=0; i<mListeners.size(); i++) {
                    OnDragGestureListener listener = mListeners.get(i);
                    listener.onDragEnd(this);
                }

                inProgress = false;


                mActivePointerId = MotionEvent.INVALID_POINTER_ID;

                mVelocityTracker.recycle();
                mVelocityTracker = null;

                break;
            }

            // Any secondary pointer going up ends the drag for all listeners, and later move
            // events in the same gesture are ignored because the flag is cleared.
            case MotionEvent.ACTION_POINTER_UP: {

                for(int i=0; i<mListeners.size(); i++) {
                    OnDragGestureListener listener = mListeners.get(i);
                    listener.onDragEnd(this);
                }

                mVelocityTracker.recycle();
                mVelocityTracker = null;

                inProgress = false;
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;

                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                    mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                break;
            }
        }

        return true;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Stops later move events from updating the offset or calling onDrag, without calling
     * onDragEnd; the drag stays stopped until the next down event.
     */
    public void breakProgress() {
        inProgress = false;
    }

    public static class SimpleOnDragGestureListener implements OnDragGestureListener {

        @Override
        public boolean onDragBegin(DragGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onDrag(DragGestureDetector detector) {
            return false;
        }

        @Override
        public void onDragEnd(DragGestureDetector detector) {
        }
    }
}
