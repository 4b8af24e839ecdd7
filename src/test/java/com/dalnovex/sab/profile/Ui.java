package com.dalnovex.sab.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.dalnovex.sab.AppHarness;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowDialog;

/** What the profile tests share: finding views by their text and reading the latest dialog. */
class Ui {

    /** The shown clickable view whose text is the given one. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && root.isClickable() && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void click(View root, String text) {
        text(root, text).performClick();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Runs the action and waits for the dialog (not a progress one) that it shows, or null. */
    static AlertDialog dialogAfter(Runnable action) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        AppHarness.waitUntil(() -> shown() != null && shown() != before);
        return shown() != before ? shown() : null;
    }

    private static AlertDialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static View find(View root, Class<?> type) {
        if (type.isInstance(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The backend's latest record of the path for the user, or null. */
    static JsonObject record(BackendServer server, String path, String username) {
        JsonObject found = null;
        for (JsonObject r : server.records())
            if (r.get("path").getAsString().equals(path) && !r.get("username").isJsonNull()
                    && username.equals(r.get("username").getAsString()))
                found = r;
        return found;
    }
}
