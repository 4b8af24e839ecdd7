/*
 * Wraps one ProductView in a frame and, depending on the ProductType, turns touches into move,
 * scale and rotate changes on it. SetType creates the scale, drag and rotate detectors, so it must
 * run before any touch or appendDragGestureListener. onTouchEvent feeds the detectors by type, and
 * the inner listeners write the resulting factors into the ProductView and redraw it. The selected
 * flag both tints the frame and gates scaling, rotating and the start of a drag; isScrollDrag
 * tells outside code when a SCROLL drag has turned vertical.
 */
package com.dalnovex.sab.fittingroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnovex.Settings;
import com.dalnovex.models.CollectionProduct;
import com.dalnovex.models.Product;

public class ProductLayout extends FrameLayout {

    static final String TAG = "ProductLayout";
    private Context context;
    private int width;
    private int height;
    private Product product;
    private ProductView productView;
    private ScaleGestureDetector mScaleDetector;
    private DragGestureDetector mDragDetector;
    private RotateGestureDetector mRotateDetector;
    /**
     * Defaults to FREE; only FREE and SCROLL respond to touch, while MODEL and BACKGROUND return
     * false for every touch.
     */
    public ProductType productType = ProductType.FREE;
    public boolean isScrollDrag = false;

    public enum ProductType {
        MODEL, BACKGROUND, FREE, SCROLL
    }

    /**
     * An alpha of 150 out of 255 gives the selected frame a translucent white tint; the
     * transparent colour removes it.
     */
    private int whiteColor = Color.argb(150, 255, 255, 255);
    private int transparentColor = Color.argb(0, 255, 255, 255);

    /**
     * Set by clear and reset whenever a background is assigned again; while it is set,
     * getProductId reports -1 for a BACKGROUND layout.
     */
    private boolean clearBackground = false;
    private boolean selected = false;

    public ProductLayout(Context context) {
        super(context);
        this.context = context;
    }

    public ProductLayout(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        this.width = this.getWidth();
        this.height = this.getHeight();

    }

    public ProductLayout(Context context, CollectionProduct collectionProduct, int width, int height) {
        super(context);
        this.product = collectionProduct.getProduct();
        this.context = context;
        this.width = width;
        this.height = height;

        productView = new ProductView(context, collectionProduct, width, height);
        this.addView(productView);
    }

    public ProductLayout(Context context, Product product, int width, int height) {
        super(context);
        this.product = product;
        this.context = context;
        this.width = width;
        this.height = height;

        productView = new ProductView(context, product, width, height);
        this.addView(productView);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        Log.v(TAG, "setSelected: " + selected);
        if(selected) {
            this.setBackgroundColor(whiteColor);
        } else {
            this.setBackgroundColor(transparentColor);
        }
        this.selected = selected;
    }


    /**
     * Returning true takes every touch away from the child ProductView, so all gesture handling
     * happens in this layout's onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Precedence: a cleared background gives -1, a background without a product gives
     * Settings.FITTING_ROOM_BACKGROUND_ID, and every other case reads the product's id, so the
     * product must not be null there.
     */
    public Integer getProductId() {
        if(productType == ProductType.BACKGROUND && clearBackground) {
            return -1;
        } else if (productType == ProductType.BACKGROUND) {
            return (product == null) ? Settings.FITTING_ROOM_BACKGROUND_ID : product.getId();
        } else {
            return product.getId();
        }
    }

    /**
     * Reports the scale as a percentage: a factor of 1.5 gives 150, and the result is 100 when
     * there is no view yet.
     */
    public float getScale() {
        return (productView != null) ? productView.getmScaleFactor() * 100 : 100;
    }

    public float getRotate() {
        return (productView != null) ? productView.getmRotateFactor() : 0.0f;
    }


    /**
     * Adds a new ProductView on each call, while the Product overload reuses an existing one.
     */
    public void SetProduct(CollectionProduct collectionProduct, int width, int height) {
        this.product = collectionProduct.getProduct();
        this.width = width;
        this.height = height;
        productView = new ProductView(context, collectionProduct, width, height);
        this.addView(productView);

    }

    /**
     * The bitmap is used only for MODEL and BACKGROUND; for other types only the stored size
     * changes. Assigning a background resets the cleared flag, so getProductId reports a real id
     * again.
     */
    public void SetProduct(Bitmap product, int width, int height) {
        this.width = width;
        this.height = height;

        if(productView == null) {
            productView = new ProductView(context, width, height);
            this.addView(productView);
        }

        switch(productType) {
            case MODEL:
                productView.setModel(product);
                break;
            case BACKGROUND:
                clearBackground = false;
                productView.setBackground(product);
                break;
            default:
                break;
        }
    }

    public void SetProduct(Product product, int width, int height) {
        this.width = width;
        this.height = height;
        this.product = product;

        if(productType == ProductType.BACKGROUND) {
            clearBackground = false;
        }

        if(productView == null) {
            productView = new ProductView(context, product, width, height);
            this.addView(productView);
        } else {
            productView.setProduct(product);
        }


    }

    /**
     * Each call builds new detectors, so drag listeners appended before it are dropped and
     * appendDragGestureListener must follow it; switching to SCROLL also resets the view.
     */
    public void SetType(ProductType type) {
        this.productType = type;

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mDragDetector = new DragGestureDetector(context, new DragListener());
        mRotateDetector = new RotateGestureDetector(context, new RotateListener());

        if(productView != null && type == ProductType.SCROLL){
            productView.reset();
        }
    }

    public void appendDragGestureListener(DragGestureDetector.OnDragGestureListener listener) {
        mDragDetector.addDragGestureListener(listener);
    }

    @Override
    protected void onLayout(boolean changed, int leftPosition, int topPosition, int rightPosition, int bottomPosition) {
        layoutChildren(leftPosition, topPosition, rightPosition, bottomPosition, false /* no force left gravity */);
    }

    /**
     * Ignores the given bounds, the layout params and forceLeftGravity; movement does not come
     * from child layout but from the factors set on ProductView.
     */
    void layoutChildren(int left, int top, int right, int bottom,
                        boolean forceLeftGravity) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp =
                        (LayoutParams) child.getLayoutParams();

                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();

                // Every child is placed at the top-left corner
                child.layout(0,0,width,height);

            }
        }
    }

    public int getFrameWidth() {
        return width;
    }

    public Product getProduct() {
        return product;
    }

    public float getPositionX() {
        return productView.getRelativeX();
    }

    public float getPositionY() {
        return productView.getRelativeY();
    }

    /**
     * Requires a ProductView; calls its no-argument setBackground and makes getProductId return -1
     * for a background layout.
     */
    public void clear() {
        clearBackground = true;
        productView.setBackground();
    }

    /**
     * Returning false for a touch that misses the bitmap while no drag runs lets the event go to
     * views beneath; on ACTION_DOWN it also means this layout gets no further events of that
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        Log.v(TAG, "_______________onTouchEvent_______________");
        Log.v(TAG, "ACTION: " + event.getAction());
        Log.v(TAG, "X: " + x);
        Log.v(TAG, "Y: " + y);

        boolean result = false;
        if(productView != null) {

            boolean is_touch = productView.isTouch(x,y);

            Log.v(TAG, "Is Touch: " + is_touch);

            switch (productType) {
                case FREE:
                    // Scale and rotate always see the event, but drag is fed only while no pinch
                    // runs, so two fingers resize the product without also moving it.
                    mScaleDetector.onTouchEvent(event);
                    mRotateDetector.onTouchEvent(event);

                    if(!mScaleDetector.isInProgress()) {
                        mDragDetector.onTouchEvent(event);
                    }

                    Log.v(TAG, "ScaleDetector.isInProgress: " + mScaleDetector.isInProgress());
                    Log.v(TAG, "DragDetector.isInProgress: " + mDragDetector.isInProgress());

                    if(is_touch || mDragDetector.isInProgress()) {
                        result = true;
                    } else {
                        result = false;
                    }


                    break;
                case SCROLL:

                    mDragDetector.onTouchEvent(event);

                    if(is_touch || mDragDetector.isInProgress()) {
                        result = true;
                    } else {
                        result = false;
                    }


                    break;
            }


        }

        Log.v(TAG, "Result: " + result);
        Log.v(TAG, "______________________________");
        return result;
    }

    public boolean isScrollDrag() {
        return isScrollDrag;
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        float tempRotate = 0.0f;

        /**
         * Wraps an angle into the range above -180 up to 180: 200 becomes -160, and -180 becomes
         * 180.
         */
        float normalizeAngle(float deg) {
            float d = deg;
            while(d <= -180) {
                d += 360;
            }

            while(d > 180) {
                d -= 360;
            }

            return d;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            boolean result = false;
            if(selected) {

                // The detector's rotation is added to the angle captured at onRotateBegin; for
                // example, 170 plus 30 wraps to -160. Nothing changes unless this layout is
                // selected.
                float newRotate = normalizeAngle(tempRotate + detector.getRotation());
                productView.setmRotateFactor(newRotate);
                productView.invalidate();
                result = super.onRotate(detector);
            }

            return result;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            // Capturing the current angle here makes each gesture continue from where the last one
            // left it.
            tempRotate = productView.getmRotateFactor();
            return super.onRotateBegin(detector);
        }
    }

    /**
     * Created in SetType as the first drag listener of mDragDetector; its fields hold the previous
     * offset so each move can be compared with the last one.
     */
    private class DragListener extends DragGestureDetector.SimpleOnDragGestureListener {

        private float mLastTouchX;
        private float mLastTouchY;

        @Override
        public boolean onDrag(DragGestureDetector detector) {
            boolean result = false;

            // Previous offset minus current offset, so only the size of the change matters; for
            // example, going from (5, 10) to (8, 40) gives -3 and -30.
            float distanceX = mLastTouchX - detector.getPosX();
            float distanceY = mLastTouchY - detector.getPosY();

            switch(productType) {
                case FREE:
                    productView.setmDragFactorX(detector.getPosX());
                    productView.setmDragFactorY(detector.getPosY());
                    productView.invalidate();
                    break;
                case SCROLL:

                    // Counts as vertical only when the vertical change beats the horizontal one,
                    // the vertical speed exceeds the horizontal, and the change is over 20 px.
                    // Once set, it holds until the drag ends.
                    if(Math.abs(distanceY) > Math.abs(distanceX) &&
                            Math.abs(detector.getVelocityY()) > Math.abs(detector.getVelocityX()) &&
                            Math.abs(distanceY) > 20) {
                            isScrollDrag = true;

                    }

                    // In SCROLL the offset is applied to the view only after the drag has been
                    // judged vertical; before that it is tracked but not shown.
                    if(isScrollDrag) {
                        productView.setmDragFactorX(detector.getPosX());
                        productView.setmDragFactorY(detector.getPosY());
                        productView.invalidate();
                    }
                    break;
                default:
                    break;
            }

            mLastTouchX = detector.getPosX();
            mLastTouchY = detector.getPosY();
            Log.v(TAG, "onDrag: x(" + mLastTouchX + "), y(" + mLastTouchY + ")");
            result = super.onDrag(detector);
            return result;
        }

        @Override
        public boolean onDragBegin(DragGestureDetector detector) {
            boolean result = false;
            mLastTouchX = detector.getmLastTouchX();
            mLastTouchY = detector.getmLastTouchY();

            // TOUCH only bitmap area
            if(selected || productView.isTouch(mLastTouchX, mLastTouchY)) {
                Log.v(TAG, "onDragBegin: x(" + mLastTouchX + "), y(" + mLastTouchY + ")");
                result = super.onDragBegin(detector);
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public void onDragEnd(DragGestureDetector detector) {
            super.onDragEnd(detector);
            Log.v(TAG, "onDragEnd");
            // Cleared at the end of every drag, so each new drag has to prove itself vertical
            // again.
            isScrollDrag = false;
            // setOffset runs before the factors are zeroed, so it is called while they still hold
            // the final drag offset; in SCROLL the factors are zeroed without it.
            if(productType == ProductType.FREE) productView.setOffset();
            productView.setmDragFactorX(0f);
            productView.setmDragFactorY(0f);
            productView.invalidate();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float tempScale = 1.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.v(TAG, "onScale");
            boolean result = false;
            if(selected) {
                // Adds the change in the detector's factor to the scale captured at begin, kept
                // between 0.1 and 5.0: 1.2 with a factor of 1.1 gives 1.3, and 4.8 with 1.5 gives
                // 5.3, clamped to 5.0.
                float newScale = Math.max(0.1f, Math.min(tempScale + detector.getScaleFactor() - 1f, 5.0f));
                productView.setmScaleFactor(newScale);
                productView.invalidate();
                result = super.onScale(detector);
            }
            return result;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            tempScale = productView.getmScaleFactor();
            // Stops an ongoing drag, so the product does not shift for the rest of this gesture;
            // onDragEnd is not called here.
            mDragDetector.breakProgress();
            return super.onScaleBegin(detector);
        }
    }
}
