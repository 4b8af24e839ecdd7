// Stand-in for the multi-column list library's list view.
package com.huewu.pla.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AdapterView;

/**
 * A GridView: the layout gives the column count (android:numColumns). Scroll listeners are the
 * framework's AbsListView.OnScrollListener.
 */
public class MultiColumnListView extends GridView implements PLA_AdapterView<ListAdapter> {

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(final PLA_AdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(MultiColumnListView.this, view, position, id);
            }
        });
    }
}
