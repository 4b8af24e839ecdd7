// Stand-in for the Facebook SDK 3.x share dialog.
package com.facebook.widget;

import android.app.Activity;

public class FacebookDialog {

    public static class PhotoShareDialogBuilder {

        public PhotoShareDialogBuilder(Activity activity) {
        }
    }
}
