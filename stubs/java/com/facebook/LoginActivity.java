// Stand-in for the Facebook SDK 3.x sign-in screen.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * Approves the sign-in at once; the caller's Session.onActivityResult opens the session.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
