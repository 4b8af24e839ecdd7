package com.dalnovex.sab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import com.dalnovex.Settings;
import com.dalnovex.models.User;
import com.dalnovex.network.SabApiClient;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start share: the backend replacement on this machine, waiting for
 * replies on the main looper, and screenshots.
 */
public class AppHarness {

    private static BackendServer server;

    /**
     * Starts a fresh backend and points the app at it through sab.api.url. Called from
     * @BeforeClass, so the setting is in place before Robolectric creates SabApplication.
     */
    public static synchronized BackendServer startBackend() throws Exception {
        if (server != null)
            server.stop();
        server = BackendServer.start();
        System.setProperty("sab.api.url", server.url());
        return server;
    }

    /**
     * Signs in through the app's own client and fetches the profile into Settings.USER, as a
     * sign-in on the profile screen does. The users are those of stubs/resources/backend.
     */
    public static User signIn(String username, String password) throws Exception {
        Settings.USER = null;
        call(h -> SabApiClient.login(username, password, h));
        SabApiClient.profile(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Settings.USER = new Gson().fromJson(response.toString(), User.class);
            }
        });
        waitUntil(() -> Settings.USER != null);
        return Settings.USER;
    }

    /** One of the app's calls, given the handler for its answer. */
    public interface Call {
        void send(JsonHttpResponseHandler handler) throws Exception;
    }

    /** Makes one of the app's calls and waits for its JSON answer, success or failure. */
    public static JSONObject call(Call request) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        request.send(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reply[0] = response;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                reply[0] = response;
            }
        });
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the main looper for the given time so that replies come in. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static void screenshot(View root, File png) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
