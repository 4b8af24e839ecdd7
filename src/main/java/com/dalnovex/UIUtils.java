/*
 * Builds the app's AlertDialogs: a one-button message, a text-input dialog, and several list
 * dialogs. The input dialog reads its field only when OK is pressed and hands the text to an
 * OnCollectionName listener. Each public list builder fills an array of labels and passes it to
 * one of the getListDialog overloads. getChoiceDialog also turns the tapped position into a
 * ClickItem taken from a parallel array. The last overload creates the dialog and then replaces
 * its list's item click handling, so every list dialog is built through that one step.
 * convertStreamToString, unrelated to dialogs, reads a whole stream as UTF-8 text.
 */
package com.dalnovex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.dalnovex.sab.R;
import com.dalnovex.sab.utils.DialogClickListener;
import com.dalnovex.sab.utils.DialogClickListener.ClickItem;
import com.dalnovex.sab.views.OnCollectionName;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shared dialogs. List dialogs close on an item click before passing it on.
 */
public class UIUtils {

    /**
     * Builds the same dialog as showMessage and shows it at once; showMessage returns it unshown,
     * so the caller decides when to show it.
     */
    public static void showError(Context context, String message) {
        showMessage(context, message).show();
    }

    /**
     * A null listener on the positive button means OK only closes the dialog.
     */
    public static AlertDialog showMessage(Context context, String message) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    public static AlertDialog getEmailInputDialog(Context context, OnCollectionName listener) {
        // Passing null text leaves the input field as the layout defines it, so this prompt starts
        // without a prefilled value.
        return getInputDialog(context, context.getString(R.string.dialog_email_title), null, listener);
    }

    public static AlertDialog getCollectionInputDialog(Context context, String name, OnCollectionName listener) {
        return getInputDialog(context, context.getString(R.string.dialog_collection_name_title), name, listener);
    }

    /**
     * The listener and the input view are final so the OK handler can capture them; Cancel has no
     * listener, so cancelling never reaches the OnCollectionName callback.
     */
    private static AlertDialog getInputDialog(Context context, String title, String text, final OnCollectionName listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        final EditText input = (EditText) view.findViewById(R.id.dialog_input);
        // A non-null name, as getCollectionInputDialog passes, prefills the field so an existing
        // name can be edited.
        if (text != null)
            input.setText(text);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, so the listener gets whatever was typed
                        // last, including an empty string.
                        listener.setCollectionName(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Item id 0 is the gallery, 1 the camera.
     */
    public static AlertDialog getAvatarDialog(Context context, AdapterView.OnItemClickListener listener) {
        // The order of this array fixes the positions the listener receives: 0 for the gallery
        // label, 1 for the camera label.
        String[] items = {context.getString(R.string.dialog_avatar_gallery), context.getString(R.string.dialog_avatar_camera)};
        return getListDialog(context, context.getString(R.string.dialog_avatar_title), items, listener);
    }

    public static AlertDialog getRateDialog(Context context, DialogClickListener listener) {
        // items and actions are parallel arrays: position i shows items[i] and reports actions[i].
        // For example, tapping the second row reports ClickItem.LATER. Both arrays must keep the
        // same length and order.
        int[] items = {R.string.dialog_rate_now, R.string.dialog_later, R.string.dialog_no_thanks};
        ClickItem[] actions = {ClickItem.RATE, ClickItem.LATER, ClickItem.CANCEL};
        return getChoiceDialog(context, R.string.dialog_rate_title, items, actions, listener);
    }

    public static AlertDialog getRecommendDialog(Context context, DialogClickListener listener) {
        int[] items = {R.string.dialog_recommend_email, R.string.dialog_recommend_sms, R.string.dialog_recommend_whatsapp,
                R.string.dialog_recommend_facebook, R.string.dialog_later, R.string.dialog_no_thanks};
        ClickItem[] actions = {ClickItem.RECOMMEND_BY_EMAIL, ClickItem.RECOMMEND_BY_SMS, ClickItem.RECOMMEND_BY_WHATSAPP,
                ClickItem.RECOMMEND_BY_FACEBOOK, ClickItem.LATER, ClickItem.CANCEL};
        return getChoiceDialog(context, R.string.dialog_recommend_title, items, actions, listener);
    }

    public static AlertDialog getDeleteCollectionDialog(Context context, String name, AdapterView.OnItemClickListener listener) {
        String[] items = {context.getString(R.string.dialog_delete_collection)};
        // The collection name fills the title string's format argument.
        return getListDialog(context, context.getString(R.string.dialog_delete_collection_title, name), items, listener);
    }

    /**
     * Position 0 updates the named collection, 1 saves a new one.
     */
    public static AlertDialog getUpdateCreateCollectionDialog(Context context, String name, AdapterView.OnItemClickListener listener) {
        String[] items = {context.getString(R.string.dialog_update_collection, name), context.getString(R.string.dialog_save_new_collection)};
        return getListDialog(context, context.getString(R.string.dialog_save_collection_title), items, listener);
    }

    public static AlertDialog getCopyCollectionDialog(Context context, AdapterView.OnItemClickListener listener) {
        String[] items = {context.getString(R.string.dialog_save_copy)};
        return getListDialog(context, context.getString(R.string.dialog_save_collection_title), items, listener);
    }

    /**
     * Each string resource is resolved to text first. Unlike the String-based overload, this path
     * adds no Cancel button. The null item listener given to setItems is replaced later in
     * getListDialog.
     */
    private static AlertDialog getChoiceDialog(Context context, int title, int[] items, final ClickItem[] actions, final DialogClickListener listener) {
        String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++)
            texts[i] = context.getString(items[i]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setItems(texts, null);
        return getListDialog(builder, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes actions directly, so an actions array shorter than the list
                // would throw ArrayIndexOutOfBoundsException for the extra rows.
                listener.onItemClick(actions[position]);
            }
        });
    }

    private static AlertDialog getListDialog(Context context, String title, String[] items, AdapterView.OnItemClickListener listener) {
        // Adds a Cancel button, which the ClickItem-based choice dialogs lack.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, null)
                .setNegativeButton(R.string.cancel, null);
        return getListDialog(builder, listener);
    }

    private static AlertDialog getListDialog(AlertDialog.Builder builder, final AdapterView.OnItemClickListener listener) {
        final AlertDialog dialog = builder.create();
        // create() has built the list; its item ids are the positions.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing before forwarding means the dialog is already closed when the
                // listener runs, even if the listener throws.
                dialog.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        return dialog;
    }

    public static String convertStreamToString(InputStream is) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the entire
        // stream as one token. An empty stream has no token and yields "". The scanner is not
        // closed here, so the stream stays open for the caller to close.
        Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
