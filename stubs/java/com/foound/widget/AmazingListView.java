// Stand-in for the sectioned list library's list view.
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that draws a pinned header over its top, set through the adapter's
 * configurePinnedHeader to the section of the first row shown.
 */
public class AmazingListView extends ListView {
    private View header;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        header = view;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (header == null || getAdapter() == null || getAdapter().getCount() == 0) {
            return;
        }
        ((AmazingAdapter) getAdapter()).configurePinnedHeader(header, getFirstVisiblePosition(), 255);
        header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        header.layout(0, 0, getWidth(), header.getMeasuredHeight());
        header.draw(canvas);
    }
}
