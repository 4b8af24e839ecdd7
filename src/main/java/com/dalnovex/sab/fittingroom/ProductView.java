/*
 * Draws one product bitmap clipped to a fitted model area and keeps the geometry used to place,
 * drag, scale and rotate it. Construction records the view size and derives deviceScale and
 * modelRect. setProduct then shows a placeholder and starts an asynchronous load through
 * Settings.IMAGE_LOADER, with this view as the listener. When the load completes,
 * setProductTransformation turns the stored position, scale and angle into product_rect,
 * mScaleFactor and mRotateFactor, or hands background products to setBackground. onDraw composes
 * drag, scale and rotation into one matrix and records the drawn bounds that isTouch tests, and
 * getRelativeX and getRelativeY invert the placement back into stored units.
 */
package com.dalnovex.sab.fittingroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dalnovex.Settings;
import com.dalnovex.models.CollectionProduct;
import com.dalnovex.models.Image;
import com.dalnovex.models.Product;
import com.dalnovex.sab.R;

import java.util.Arrays;
import java.util.List;

public class ProductView extends View implements ImageLoadingListener {
    private Context context;
    private int width;
    private int height;
    /**
     * Model area size in unscaled units; multiplied by deviceScale wherever the model origin on
     * screen is computed.
     */
    private static final int MODEL_WIDTH = 468;
    private static final int MODEL_HEIHGT = 700;
    /**
     * Reference size that initializeItems fits inside the view to derive deviceScale and
     * modelRect.
     */
    private static final int magicX = 640;
    private static final int magicY = 934;

    private CollectionProduct collectionProduct;

    private boolean is_wild = false;

    private Matrix matrixTranslate = new Matrix();
    private int magicOffsetX = 112;
    private int magicOffsetY = 73;

    private float fixedScale = 1f;
    private RectF modelRect;
    /**
     * Evaluated once at construction from fixedScale, so it is 1 unless fixedScale's initial value
     * changes.
     */
    private float modelScale = 1f * fixedScale;
    /**
     * Screen pixels per unscaled unit, set only by initializeItems; it stays 0 for a view built
     * through the AttributeSet constructor.
     */
    private float deviceScale;
    private float productScale = 1.92f;

    /**
     * Bitmap actually drawn, already resized to product_rect's width and height.
     */
    private Bitmap productImage = null;
    /**
     * Raw downloaded bitmap, kept so reset can rerun setProductTransformation without reloading.
     */
    private Bitmap loadedImage = null;
    /**
     * Untransformed screen rectangle of the product, before drag, scale and rotation are applied.
     */
    private RectF product_rect = new RectF();
    /**
     * Axis-aligned bounds of the product as last drawn, refreshed in onDraw and used for hit
     * testing.
     */
    private RectF drawRect = new RectF();
    private Product product = null;

    private float mScaleFactor = 1.f;
    private float mRotateFactor = 0f;
    private RectF initialRect = new RectF();

    public float getmScaleFactor() {
        return mScaleFactor;
    }

    public void setmScaleFactor(float mScaleFactor) {
        this.mScaleFactor = mScaleFactor;
    }

    public float getmRotateFactor() {
        return mRotateFactor;
    }

    public void setmRotateFactor(float mRotateFactor) {
        this.mRotateFactor = mRotateFactor;
    }

    public float getmDragFactorX() {
        return mDragFactorX;
    }

    public void setmDragFactorX(float mDragFactorX) {
        this.mDragFactorX = mDragFactorX;
    }

    public float getmDragFactorY() {
        return mDragFactorY;
    }

    public void setmDragFactorY(float mDragFactorY) {
        this.mDragFactorY = mDragFactorY;
    }

    /**
     * Returns the untransformed rectangle's left edge, not the View's own position.
     */
    public float getX(){
        return product_rect.left;
    }

    public float getY(){
        return product_rect.top;
    }

    /**
     * Scales and rotates a rect of product_rect's size about its centre to find where the visible
     * left edge sits, which undoes the bounds.left subtraction in setProductTransformation. It
     * then removes the model origin and divides by deviceScale and by 2, the inverse of the
     * doubled stored x. For example, deviceScale 1 and width 1080 give OFFSET_X = 540 - 234 - 24 =
     * 282, so an unscaled left of 482 maps to 100. The drag offset is not included until setOffset
     * folds it into product_rect.
     */
    public float getRelativeX() {
        RectF bounds = new RectF(0f, 0f, product_rect.width(), product_rect.height());
        Matrix matrixOffset = new Matrix();
        matrixOffset.preScale(mScaleFactor, mScaleFactor, bounds.centerX(), bounds.centerY());
        matrixOffset.preRotate(mRotateFactor, bounds.centerX(), bounds.centerY());
        matrixOffset.mapRect(bounds);
        float x = product_rect.left + bounds.left;
        final float OFFSET_X = width / 2 - MODEL_WIDTH * deviceScale / 2 - 24 * deviceScale;
        x -= OFFSET_X;
        x /= deviceScale;
        x /= 2;
        return x;
    }

    /**
     * Same inversion for the top edge; the vertical model origin has no 24-unit shift.
     */
    public float getRelativeY() {
        RectF bounds = new RectF(0f, 0f, product_rect.width(), product_rect.height());
        Matrix matrixOffset = new Matrix();
        matrixOffset.preScale(mScaleFactor, mScaleFactor, bounds.centerX(), bounds.centerY());
        matrixOffset.preRotate(mRotateFactor, bounds.centerX(), bounds.centerY());
        matrixOffset.mapRect(bounds);
        float y = product_rect.top + bounds.top;
        final float OFFSET_Y = height / 2 - MODEL_HEIHGT * deviceScale / 2;
        y -= OFFSET_Y;
        y /= deviceScale;
        y /= 2;
        return y;
    }

    private float mDragFactorX = 0f;
    private float mDragFactorY = 0f;
    private float mScaleInitial = 1.f;
    private int mRotateInitial = 0;

    private float scale_offset_x = 0f;
    private float scale_offset_y = 0f;

    public ProductView(Context context, int width, int height) {
        super(context);
        this.context = context;
        initializeItems(width, height);
    }

    public ProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * collectionProduct is stored before the load starts so the completion callback uses its saved
     * position, scale and angle.
     */
    public ProductView(Context context, CollectionProduct collectionProduct, int width, int height) {
        super(context);
        this.context = context;
        initializeItems(width, height);
        is_wild = false;
        setProduct(collectionProduct);
    }

    public ProductView(Context context, Product product, int width, int height) {
        this(context, width, height);
        initializeItems(width, height);
        setProduct(product);
    }

    /**
     * deviceScale is the largest factor at which magicX by magicY fits in the view. For example,
     * 1080x1920 gives min(2.056, 1.6875) = 1.6875, so modelRect is 1080 wide, about 1576 tall, and
     * centred with its top near y 172.
     */
    private void initializeItems(int width, int height) {
        this.width = width;
        this.height = height;

        deviceScale = Math.min(height * 1f / magicY, width * 1f / magicX);
        float w = magicX * deviceScale * modelScale;
        float h = magicY * deviceScale * modelScale;
        float x = width / 2 - w / 2;
        float y = height / 2 - h / 2;
        modelRect = new RectF(x, y, x + w, y + h);
    }

    public Product getProduct() {
        return product;
    }

    private void setProduct(CollectionProduct collectionProduct) {
        this.collectionProduct = collectionProduct;
        setProduct(collectionProduct.getProduct());
    }

    /**
     * Stretches the bitmap to the model size and places it at the same origin as OFFSET_X in
     * setProductTransformation: centred, then shifted left by 24 scaled units.
     */
    public void setModel(Bitmap bitmap) {
        productImage = bitmap;
        float w = MODEL_WIDTH * deviceScale;
        float h = MODEL_HEIHGT * deviceScale;
        float x = width / 2 - w / 2 - (24 * deviceScale);
        float y = height / 2 - h / 2;
        productImage = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
        product_rect = new RectF(x, y, x + w, y + h);
        invalidate();
    }

    public void setBackground() {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), android.R.color.white);
        productImage = bitmap;
        invalidate();
    }

    /**
     * Keeps the bitmap's own aspect, scaled by deviceScale, and centres it on the model area; x
     * and y are truncated to int before the offset is added.
     */
    public void setBackground(Bitmap bitmap) {
        productImage = bitmap;
        int x;
        int y;

        final float OFFSET_X = width / 2 - MODEL_WIDTH * deviceScale / 2;
        final float OFFSET_Y = height / 2 - MODEL_HEIHGT * deviceScale / 2;
        x = (int) (MODEL_WIDTH * deviceScale / 2 - (productImage.getWidth() * deviceScale) / 2);
        y = (int) (MODEL_HEIHGT * deviceScale / 2 - (productImage.getHeight() * deviceScale) / 2);
        int w = (int)(productImage.getWidth() * deviceScale);
        int h = (int)(productImage.getHeight() * deviceScale);
        x += OFFSET_X;
        y += OFFSET_Y;

        productImage = Bitmap.createScaledBitmap(bitmap, w, h, true);
        product_rect = new RectF(x, y, x + w, y + h);
        invalidate();
    }

    public void setProduct(Product product) {
        this.product = product;

        // Background products keep the current image until the full-size URL loads. Others show a
        // placeholder centred horizontally with its bottom at mid-height, while the 300 variant
        // loads.
        if (Settings.getProductType(product) == Settings.ProductType.BACKGROUND) {
            Settings.IMAGE_LOADER.loadImage(product.getImage().getUrl(), this);
        } else {
            productImage = BitmapFactory.decodeResource(getResources(), R.drawable.ui_base_placeholder_collection);
            int w = productImage.getWidth();
            int h = productImage.getHeight();
            float x = width / 2 - w / 2;
            float y = height / 2 - h;

            product_rect = new RectF(x, y, x + w, y + h);
            // Seeding initialRect and drawRect lets isTouch hit the placeholder before the first
            // draw.
            initialRect.set(product_rect);
            drawRect.set(product_rect);

            Settings.IMAGE_LOADER.loadImage(product.getImage().getUrl_300(), this);
            invalidate();
        }
    }

    /**
     * Tests against drawRect from the last onDraw, so it follows the drag, scale and rotation as
     * drawn.
     */
    public boolean isTouch(float x, float y) {
        return drawRect.contains(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Anything outside the fitted model area is hidden.
        canvas.clipRect(modelRect);
        if (productImage != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            RectF position = new RectF();
            position.set(product_rect);
            // The drag is applied only for drawing; product_rect itself moves only in setOffset.
            position.offset(mDragFactorX, mDragFactorY);
            matrixTranslate.reset();
            // With pre-concatenation, the bitmap's own coordinates are first translated to the
            // dragged position, then rotated, then scaled, both about the dragged rect's centre.
            matrixTranslate.preScale(mScaleFactor, mScaleFactor, position.centerX(), position.centerY());
            matrixTranslate.preRotate(mRotateFactor, position.centerX(), position.centerY());
            matrixTranslate.preTranslate(position.left, position.top);
            RectF pos = new RectF(0f, 0f, product_rect.width(), product_rect.height());
            // Maps the bitmap's unpositioned bounds through the same matrix, so drawRect is the
            // bounding box of what is drawn.
            matrixTranslate.mapRect(drawRect, pos);
             canvas.drawBitmap(productImage, matrixTranslate, paint);
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) { }


    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Stored before placement so reset can recompute from it.
        this.loadedImage = loadedImage;
        setProductTransformation();
    }

    /**
     * Chooses the position source, scale and angle case by case. It converts them to screen pixels
     * and then shifts the untransformed rect so that the transformed image's bounding box starts
     * at the computed point.
     */
    private void setProductTransformation() {
        float x;
        float y;
        float w;
        float h;
        final float OFFSET_X = width / 2 - MODEL_WIDTH * deviceScale / 2 - 24 * deviceScale;
        final float OFFSET_Y = height / 2 - MODEL_HEIHGT * deviceScale / 2;
        if (Settings.getProductType(product) == Settings.ProductType.BACKGROUND) {
            setBackground(loadedImage);
        } else {
            Image image = product.getImage();
            // Products in these categories never take the aligned branches, even when the image
            // has coordinates.
            List<String> productCategoryWithCustomPosition = Arrays.asList("Accessories","Jewellery","Bags");
            boolean is_accessory = productCategoryWithCustomPosition.contains(product.getCategory_name());
            // An image counts as aligned when either coordinate is non-zero.
            boolean is_image_aligned = (image.getX() != 0 || image.getY() != 0) ? true : false;
            float p_x = image.getX();
            float p_y = image.getY();
            float p_w = image.getW();
            float p_h = image.getH();

            if (collectionProduct != null) {
                p_x = collectionProduct.getX();
                p_y = collectionProduct.getY();

                boolean alignedNotWild = !collectionProduct.isWild() && is_image_aligned && !is_accessory;
                boolean alignedWild = collectionProduct.isWild() && is_image_aligned && !is_accessory;

                // Aligned and not wild: the image coordinates are stretched by 1.2 and shifted,
                // e.g. x 100 becomes 78. The scale is fixed at 1.2 and the size comes from the
                // image metadata.
                if (alignedNotWild) {
                    p_x = image.getX() * 1.2f - 42;
                    p_y = image.getY() * 1.2f - 45;
                    mScaleFactor = 1.2f;
                } else if (alignedWild) {
                    p_x *= 2;
                    p_y *= 2;
                    mScaleFactor = collectionProduct.getScale() / 100f;
                    mRotateFactor = collectionProduct.getAngle();
                } else {
                    p_x *= 2;
                    p_y *= 2;
                    p_w = loadedImage.getWidth();
                    p_h = loadedImage.getHeight();
                    mScaleFactor = collectionProduct.getScale() / 100f;
                    mRotateFactor = collectionProduct.getAngle();
                }
            } else {
                p_x = image.getX() * 1.2f - 42;
                p_y = image.getY() * 1.2f - 45;
                if (is_image_aligned && !is_accessory) {
                    mScaleFactor = 1.2f;
                } else {
                    p_w = loadedImage.getWidth();
                    p_h = loadedImage.getHeight();
                }
            }

            x = deviceScale * p_x + OFFSET_X;
            y = deviceScale * p_y + OFFSET_Y;
            w = deviceScale * p_w;
            h = deviceScale * p_h;
            // The transformed box's left and top are subtracted from x and y. For example, w 200
            // at scale 1.2 with no rotation gives bounds.left -20, so x moves right by 20 and the
            // scaled image's left edge lands on the computed x.
            RectF bounds = new RectF(0f, 0f, w, h);
            Matrix matrixOffset = new Matrix();
            matrixOffset.preScale(mScaleFactor, mScaleFactor, bounds.centerX(), bounds.centerY());
            matrixOffset.preRotate(mRotateFactor, bounds.centerX(), bounds.centerY());
            matrixOffset.mapRect(bounds);
            x -= bounds.left;
            y -= bounds.top;
            productImage = Bitmap.createScaledBitmap(loadedImage, (int)w, (int)h, true);
            product_rect = new RectF(x, y, x + w, y + h);
            initialRect.set(product_rect);
            // Remembered so reset can restore the placement-time scale.
            mScaleInitial = mScaleFactor;
            drawRect.set(product_rect);
            invalidate();
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) { Log.v(imageUri, "cancel"); }

    /**
     * Moves product_rect by the current drag offset, which getRelativeX and getRelativeY otherwise
     * ignore; the drag factors themselves are left as they are.
     */
    public void setOffset() {
        product_rect.offset(mDragFactorX, mDragFactorY);
    }

    /**
     * Clearing the wild flag makes the recomputation take the non-wild branches, and rotation
     * returns to 0. Placement is redone only when a bitmap has already loaded.
     */
    public void reset() {
        if (collectionProduct != null) {
            collectionProduct.setWild(false);
        }
        mDragFactorY = 0f;
        mDragFactorX = 0f;
        mScaleFactor = mScaleInitial;
        mRotateFactor = 0f;

        if (loadedImage != null) {
            setProductTransformation();
        }
        invalidate();
    }
}
