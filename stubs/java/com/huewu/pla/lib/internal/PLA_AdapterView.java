// Stand-in for the multi-column list library's adapter view type.
package com.huewu.pla.lib.internal;

import android.view.View;
import android.widget.Adapter;

/**
 * The type a multi-column list hands to its item click listener.
 */
public interface PLA_AdapterView<T extends Adapter> {

    interface OnItemClickListener {
        void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
    }
}
