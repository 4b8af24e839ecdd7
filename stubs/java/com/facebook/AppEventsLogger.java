// Stand-in for the Facebook SDK 3.x app events logger.
package com.facebook;

import android.content.Context;

/**
 * Records nothing.
 */
public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
