/*
 * Turns each incoming GCM data message into a system notification that opens a matching screen
 * when tapped, and reports the message back to the server as received. onMessageReceived reads the
 * message, id, item_id and action keys. When a message text is present it hands them to
 * sendNotification, and it then starts a thread that calls SabApiClient.notification_action with
 * the id. sendNotification chooses the target activity from the action, attaches the notification
 * id and item id as extras, and posts the notification under a fixed id.
 */
package com.dalnovex.sab.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.R;
import com.dalnovex.sab.profile.ProfileActivity;
import com.dalnovex.sab.runway.RunwayFragmentActivity;
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.NotificationIntent;
import com.dalnovex.sab.views.ProductDetail;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // notification_id may be null; it is still passed to the target screen and to the received
        // report below.
        final String notification_id = data.getString("id");
        String item_id = data.getString("item_id");


        // A missing item_id is parsed as -1. Any other value must be a decimal int, or
        // Integer.valueOf below throws NumberFormatException and the method ends before the report
        // thread starts.
        if (item_id == null) {
            item_id = "-1";
        }
        String action = data.getString("action");

        // Without message text no notification is posted, but the received report below still goes
        // out.
        if (message != null) {
            sendNotification(notification_id, action, message, Integer.valueOf(item_id));
        }

        // The report runs on its own thread; any exception is printed and dropped, so a failed
        // report has no effect on the notification.
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    SabApiClient.notification_action(notification_id, "received");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String notification_id, String action, String message, Integer item_id) {
        Intent intent = null;
        // A message without an action opens the runway screen
        switch (action != null ? action : "") {
            // For follow, the profile screen gets item_id as text under username, so 42 becomes
            // "42".
            case "follow":
                intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("username", String.valueOf(item_id));
                break;
            case "product":
            case "sale":
                // Product and sale messages share ProductDetail and pass item_id as an Integer
                // extra keyed by the R.string.item_id text.
                intent = new Intent(this, ProductDetail.class);
                intent.putExtra(getString(R.string.item_id), item_id);
                break;
            case "like":
            case "comment":
            case "collection":
                intent = new Intent(this, CollectionDetail.class);
                intent.putExtra(getString(R.string.item_id), item_id);
                break;
            default:
                intent = new Intent(this, RunwayFragmentActivity.class);
        }

        // Every target screen receives the notification id. FLAG_ACTIVITY_CLEAR_TOP reuses an
        // existing instance of the activity by clearing the activities above it rather than
        // stacking another copy.
        intent.putExtra("notification_id", notification_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so
        // a tap delivers this message's extras rather than stale ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent notificationIntent = new Intent(this, NotificationIntent.class);
        notificationIntent.putExtra("message", message);
        PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ui_base_notification)
                .setContentTitle("Style-A-Belle")
                .setTicker(message)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // setPriority needs API 16 (Jelly Bean); on older devices the builder keeps its default
        // priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        // The notification id is always 0, so each new message replaces the notification already
        // shown instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
