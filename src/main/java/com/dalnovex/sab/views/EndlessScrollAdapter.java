/*
 * Abstract list adapter for paged loading, with an optional progress row after the items.
 * Subclasses draw rows in getAmazingView, fetch pages in requestNextPage and store results with
 * add. The base class changes currentPage, pageCount and request only in reset, so advancing them
 * falls to the subclass.
 */
package com.dalnovex.sab.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class EndlessScrollAdapter extends BaseAdapter {
    private final ArrayList<Object> items = new ArrayList<Object>();
    private View progress = null;
    private boolean showProgress = true;
    protected Integer pageSize = 10;
    protected Integer pageCount = 1;
    protected Integer currentPage = 0;
    protected Integer initCurrentPage = 0;
    protected boolean request = false;
    protected final Context context;
    protected LayoutInflater inflater;

    public EndlessScrollAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflated with no parent, so layout params on the resource's root are not applied.
     */
    public void setProgressView(int progressView) {
        View progress = inflater.inflate(progressView, null);
        setProgressView(progress);
    }

    public void setProgressView(View progress) {
        this.progress = progress;
    }

    public boolean isLoadMore() {
        return currentPage < pageCount && !request;
    }

    /**
     * Both progress methods dereference progress, so setProgressView must be called first.
     */
    protected void showProgress() {
        showProgress = true;
        progress.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
    }

    protected void closeProgress() {
        showProgress = false;
        progress.setVisibility(View.GONE);
        notifyDataSetChanged();
    }

    public void loadNextPage() {
        if (currentPage < pageCount && !request) {
            requestNextPage();
        }
    }

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    protected abstract void requestNextPage();

    @Override
    public int getCount() {
        // The progress row is counted whenever a progress view is set, even after closeProgress
        // hides it.
        int size =  items.size();
        if (progress != null)
            size++;
        return size;
    }

    public void add(Object item) {
        items.add(item);
    }

    @Override
    public Object getItem(int position) {
        // Positions past the loaded items belong to the progress row and yield null.
        if (progress != null && showProgress && (position >= items.size())) {
            return null;
        } else {
            return items.size() > position ? items.get(position) : null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The progress row, the last one, has its own view type, so it is never handed to
     * getAmazingView as a recycled convertView.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row gets type 1, and only when a progress view exists.
        return (progress != null && position >= getCount() - 1) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (progress != null && position >= items.size()) {
            return progress;
        } else {
            return getAmazingView(position, convertView, parent);
        }
    }

    /**
     * Setting pageCount to 1 makes the check in loadNextPage pass: with initCurrentPage 0, 0 < 1
     * and request is false, so the first page is requested at once.
     */
    public void reset() {
        request = false;
        items.clear();
        pageCount = 1;
        currentPage = initCurrentPage;
        loadNextPage();
    }
}
