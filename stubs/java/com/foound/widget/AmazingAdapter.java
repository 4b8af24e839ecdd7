// Stand-in for the sectioned list library's adapter.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Each row comes from getAmazingView and is then passed to bindSectionHeader, told whether it is
 * the first row of its section.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        bindSectionHeader(view, position, getPositionForSection(section) == position);
        return view;
    }

    // This stand-in shows no loading row; the two calls only mark where loading starts and ends.
    protected void showProgress() {
    }

    protected void closeProgress() {
    }

    protected abstract void onNextPageRequested(int page);

    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * Sets the pinned header to the section of the row at position. alpha is 0-255.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);
}
