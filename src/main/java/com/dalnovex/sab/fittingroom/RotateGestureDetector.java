package com.dalnovex.sab.fittingroom;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the line between the first two pointers. getRotation is how many degrees that line
 * has turned, clockwise on screen, since the second pointer went down.
 */
public class RotateGestureDetector {

    private final OnRotateGestureListener mListener;
    private float mStartAngle;
    private float mRotation;
    private boolean inProgress = false;

    public interface OnRotateGestureListener {
        boolean onRotateBegin(RotateGestureDetector detector);
        boolean onRotate(RotateGestureDetector detector);
        void onRotateEnd(RotateGestureDetector detector);
    }

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public float getRotation() {
        return mRotation;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third pointer does not restart the gesture.
                if (ev.getPointerCount() == 2) {
                    mStartAngle = angle(ev);
                    mRotation = 0f;
                    inProgress = mListener.onRotateBegin(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    // Not normalised: a turn across 180 degrees gives e.g. -340 for +20.
                    mRotation = angle(ev) - mStartAngle;
                    mListener.onRotate(this);
                }
                break;

            // Lifting any pointer ends the gesture.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    mListener.onRotateEnd(this);
                }
                break;
        }
        return true;
    }

    /**
     * Angle in degrees of the line from pointer 0 to pointer 1; y grows downwards, so a larger
     * angle is further clockwise.
     */
    private float angle(MotionEvent ev) {
        return (float) Math.toDegrees(Math.atan2(ev.getY(1) - ev.getY(0), ev.getX(1) - ev.getX(0)));
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }
}
