/*
 * Compound button that inflates R.layout.toogle_button into itself and fills its icon and label
 * from the toogleIcon and toogleText XML attributes. Each constructor stores the context first
 * because initialize inflates the layout and reads styled attributes through it.
 */
package com.dalnovex.sab.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.sab.R;

public class ToogleImageButton extends FrameLayout {

    private Context context;
    /**
     * Kept as a field, while the label view is only needed during initialize.
     */
    private ImageView icon;

    public ToogleImageButton(Context context) {
        super(context);
        this.context = context;
        initialize(null);
    }

    public ToogleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize(attrs);
    }

    public ToogleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        inflate(context, R.layout.toogle_button, this);

        icon = (ImageView) findViewById(R.id.icon);
        TextView text = (TextView) findViewById(R.id.name);

        // The one-argument constructor passes null, which leaves the layout's default icon and
        // text.
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToogleImageButton);

            Drawable drawable = typedArray.getDrawable(R.styleable.ToogleImageButton_toogleIcon);
            String name = typedArray.getString(R.styleable.ToogleImageButton_toogleText);

            // A missing attribute yields null, so only values that are set override the layout.
            if(drawable != null) {
                icon.setImageDrawable(drawable);
            }

            if(name != null) {
                text.setText(name);
            }
            // The TypedArray must be recycled once its values are read.
            typedArray.recycle();
        }

        invalidate();
    }
}
