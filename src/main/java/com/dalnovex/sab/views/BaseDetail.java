/*
 * A base activity for the detail screens. onCreate inflates the detail layout, styles the name
 * with FONT_CAVIAR_DREAMS and binds the name, image, like, comment and wish-list views and both
 * counters into protected fields. It also serves as the unauthorized listener.
 */
package com.dalnovex.sab.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.Settings;
import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;
import com.dalnovex.sab.profile.ProfileFragmentActivity;
import com.dalnovex.sab.runway.OnUnauthorizedListener;

/**
 * Base of the collection and product detail screens: sets the shared detail layout and looks up
 * the views both of them fill.
 */
public class BaseDetail extends BaseActivity implements OnUnauthorizedListener {

    protected TextView nameTextView;
    protected ImageView itemImage;
    protected LinearLayout btnLike;
    protected LinearLayout btnComment;
    protected LinearLayout btnWishList;
    protected TextView favoriteCount;
    protected TextView commentCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);

        // These lookups only work after setContentView, so subclasses must call super.onCreate
        // before touching any of the fields.
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setTypeface(FONT_CAVIAR_DREAMS);
        itemImage = (ImageView) findViewById(R.id.itemImage);
        btnLike = (LinearLayout) findViewById(R.id.btnLike);
        btnComment = (LinearLayout) findViewById(R.id.btnComment);
        btnWishList = (LinearLayout) findViewById(R.id.btnWishList);
        favoriteCount = (TextView) findViewById(R.id.favoriteCount);
        commentCount = (TextView) findViewById(R.id.commentCount);
    }

    @Override
    public void OnUnauthorizedError() {
        // The signed-in user is cleared before the profile screen opens, so that screen starts
        // signed out. The detail activity is not finished, so Back returns to it.
        // overridePendingTransition(0, 0) suppresses the switch animation.
        Settings.USER = null;
        Intent ui_intent = new Intent(this, ProfileFragmentActivity.class);
        startActivity(ui_intent);
        overridePendingTransition(0, 0);
    }
}
