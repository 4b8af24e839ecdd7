/*
 * Tests push registration and delivery under Robolectric against a backend started once per class,
 * with a signed-in user before each test. Registration runs the service that the application
 * started and checks the token the server recorded. `deliver` builds a push receive intent, checks
 * that the manifest routes it to `MyGcmListenerService`, runs that service, and returns the intent
 * inside the notification it posts. Tests then open that intent's screen and look in the backend's
 * records for `notification/action` reports: received is reported when a push arrives, opened only
 * when its screen is created.
 */
package com.dalnovex.sab.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.widget.TextView;

import com.dalnovex.Settings;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.dalnovex.sab.profile.ProfileActivity;
import com.dalnovex.sab.runway.RunwayFragmentActivity;
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.NotificationIntent;
import com.dalnovex.sab.views.ProductDetail;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen qualifiers match the profile tests so layouts resolve the same.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PushTest {

    private static BackendServer backend;
    /**
     * Set before each test because the application object is replaced for every test.
     */
    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = AppHarness.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The backend must know the user for token registration and notification reports.
        AppHarness.signIn("alice", "alice123");
    }

    /** The service SabApplication started sends the stand-in's token and reports back. */
    @Test
    public void registrationSendsToken() throws Exception {
        // The application started the registration service while being created, and that start is
        // read here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Runs the service's work on the test thread, so its effects can be checked right after.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();

        String token = app.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE).getString("token", null);
        // The token stored in preferences must match a `register_token` record on the server.
        assertTrue(token != null && record("register_token", "push_token", token) != null);
        assertTrue(app.getSharedPreferences("SabApplication", Context.MODE_PRIVATE)
                .getBoolean(Settings.SENT_TOKEN_TO_SERVER, false));
        // The service broadcasts completion, and it must be the first broadcast recorded.
        assertEquals(Settings.REGISTRATION_COMPLETE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    /** A comment push shows, opens the collection, and is reported received and opened. */
    @Test
    public void pushOpensItsScreen() throws Exception {
        Intent open = deliver("comment", "1", "n1", "Bob commented");
        // Notification id 0 holds the most recently delivered push.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Bob commented", shadowOf(shown).getContentText());
        assertEquals(CollectionDetail.class.getName(), open.getComponent().getClassName());
        // The item id arrives as a string extra but is read here as an int, under a key taken from
        // a string resource.
        assertEquals(1, open.getIntExtra(app.getString(R.string.item_id), -1));
        // The received report is sent asynchronously, but opened must not appear until the screen
        // exists.
        assertTrue(AppHarness.waitUntil(() -> reported("n1", "received")));
        assertFalse(reported("n1", "opened"));

        // Creating the collection screen from the notification's intent sends the opened report.
        Robolectric.buildActivity(CollectionDetail.class, open).setup();
        assertTrue(reported("n1", "opened"));
    }

    /** Each action picks its screen; a follow push shows that user's profile. */
    @Test
    public void actionsPickScreens() throws Exception {
        assertEquals(ProductDetail.class.getName(), deliver("sale", "105", "n2", "Sale").getComponent().getClassName());
        assertEquals(CollectionDetail.class.getName(), deliver("like", "2", "n3", "Like").getComponent().getClassName());
        // A push with no action falls back to the runway screen.
        Intent other = deliver(null, null, "n4", "News");
        assertEquals(RunwayFragmentActivity.class.getName(), other.getComponent().getClassName());
        Robolectric.buildActivity(RunwayFragmentActivity.class, other).setup();
        assertTrue(reported("n4", "opened"));

        Intent follow = deliver("follow", "2", "n5", "Bob follows you");
        assertEquals(ProfileActivity.class.getName(), follow.getComponent().getClassName());
        // The follow push opens the profile of the user whose id was in the push.
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, follow).setup().get();
        TextView collections = profile.findViewById(R.id.collection_count);
        // bob: one collection, followed by alice and carol
        assertTrue(AppHarness.waitUntil(() -> collections.getText().toString().equals("1")));
        assertEquals("2", ((TextView) profile.findViewById(R.id.follower_count)).getText().toString());
    }

    /** A push without a message shows nothing but is still reported received. */
    @Test
    public void silentPushIsOnlyReported() throws Exception {
        // Sent straight to the service with no message extra and no manifest check.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", Settings.SENDER_ID).putExtra("id", "n6");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        assertTrue(AppHarness.waitUntil(() -> reported("n6", "received")));
        // No notification is posted at all, though receipt was still reported.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /** The message screen shows the pushed message and its menu. */
    @Test
    public void messageScreen() throws Exception {
        Intent intent = new Intent(app, NotificationIntent.class).putExtra("message", "Hello from the shop");
        Activity activity = Robolectric.buildActivity(NotificationIntent.class, intent).setup().get();
        assertEquals("Hello from the shop", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(app.getString(R.string.action_settings), menu.findItem(R.id.action_settings).getTitle().toString());
        // The settings item must be handled, so clicking it returns true.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }

    /** Delivers a push as the platform does to the service the manifest declares; returns the notification's intent. */
    private Intent deliver(String action, String itemId, String id, String message) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Resolving through the package manager proves the manifest declares the receiving
        // service.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(push, 0);
        assertEquals(MyGcmListenerService.class.getName(), services.get(0).serviceInfo.name);
        // Null action or item id extras are put as-is, which tests a push without them.
        push.putExtra("from", Settings.SENDER_ID).putExtra("message", message).putExtra("action", action)
                .putExtra("item_id", itemId).putExtra("id", id);
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        // The shadow exposes the intent saved in the notification's pending intent, which carries
        // the push's id as `notification_id`.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(id, open.getStringExtra("notification_id"));
        return open;
    }

    /**
     * Returns the first record on the path whose field matches; records without the field are
     * skipped.
     */
    private static JsonObject record(String path, String key, String value) {
        for (JsonObject r : backend.records()) {
            if (r.get("path").getAsString().equals(path) && r.has(key) && value.equals(r.get(key).getAsString()))
                return r;
        }
        return null;
    }

    /**
     * True if any `notification/action` record pairs this notification id with this message, such
     * as received or opened.
     */
    private static boolean reported(String id, String message) {
        for (JsonObject r : backend.records()) {
            if (r.get("path").getAsString().equals("notification/action")
                    && id.equals(r.get("notification_id").getAsString()) && message.equals(r.get("message").getAsString()))
                return true;
        }
        return false;
    }
}
