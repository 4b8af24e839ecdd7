// Stand-in for the Facebook SDK 3.x login button.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.LoginActivity;
import com.facebook.model.GraphUser;

import java.util.List;

/**
 * A tap starts the sign-in stand-in for a result with request code 64206.
 */
public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = (Activity) getContext();
                activity.startActivityForResult(new Intent(activity, LoginActivity.class), 64206);
            }
        });
    }

    // The sign-in stand-in always grants the email.
    public void setReadPermissions(List<String> permissions) {
    }

    // The stand-in fetches no user info on its own, so the callback is not called.
    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
    }
}
