// Stand-in for the Facebook SDK 3.x graph request.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /**
     * Answers on the main thread with a user made from the session's token, or null without one.
     */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        String token = session.getAccessToken();
        final GraphUser user = token == null ? null : new GraphUser(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(user, new Response());
            }
        });
    }
}
