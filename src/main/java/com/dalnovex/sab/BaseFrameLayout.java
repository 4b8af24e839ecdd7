/*
 * A FrameLayout base holding two things for its subclasses: an OnUnauthorizedListener they can
 * call on an authorization failure, and one lazily built spinner ProgressDialog shared by
 * showProgress and closeProgress.
 */
package com.dalnovex.sab;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dalnovex.sab.runway.OnUnauthorizedListener;

/**
 * Base for the runway pages and the profile view: keeps the unauthorized listener and a shared
 * progress dialog, as BaseActivity does.
 */
public class BaseFrameLayout extends FrameLayout {

    /**
     * Protected so subclasses can invoke it directly; it stays null until
     * setOnUnauthorizedListener is called.
     */
    protected OnUnauthorizedListener unauthorizedListener;
    private ProgressDialog progress;

    public BaseFrameLayout(Context context) {
        super(context);
    }

    public BaseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnUnauthorizedListener(OnUnauthorizedListener unauthorizedListener) {
        this.unauthorizedListener = unauthorizedListener;
    }

    public void showProgress() {
        // The dialog is built on the first call only and reused, so repeated calls show the same
        // instance again.
        if (progress == null) {
            progress = new ProgressDialog(getContext());
            progress.setMessage("Loading...");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
        }
        progress.show();
    }

    public void closeProgress() {
        // Before the first showProgress there is no dialog, so this does nothing; cancel also
        // dismisses the dialog.
        if (progress != null)
            progress.cancel();
    }
}
