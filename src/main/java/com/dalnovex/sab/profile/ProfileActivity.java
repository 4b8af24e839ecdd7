/*
 * Shows one user's profile. The "username" extra becomes the headline and is passed to the Profile
 * view, which loads the profile. The activity listens for that view's unauthorized errors, and on
 * one it clears Settings.USER and opens ProfileFragmentActivity with no transition animation.
 */
package com.dalnovex.sab.profile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalnovex.Settings;
import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;
import com.dalnovex.sab.runway.OnUnauthorizedListener;
import com.dalnovex.sab.views.Profile;

/**
 * Profile screen for a single user.
 */

public class ProfileActivity extends BaseActivity implements OnUnauthorizedListener {

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// Username
		String username = getIntent().getStringExtra("username");

		// Set a headline
		TextView nameTextView = (TextView) this.findViewById(R.id.name);
		nameTextView.setText(username);

		// Display profile
		Profile profileview = (Profile) this.findViewById(R.id.profile);
		// The listener is registered before showProfile, so an unauthorized reply during loading
		// already reaches OnUnauthorizedError.
		profileview.setOnUnauthorizedListener(this);
		profileview.showProfile(username);


	}
	
	
	@Override
	public void OnUnauthorizedError() {

		Settings.USER = null;

		// Jump to the ui
		Intent ui_intent = new Intent(this, ProfileFragmentActivity.class);
		startActivity(ui_intent);
		overridePendingTransition(0, 0);
	}

} // End class
