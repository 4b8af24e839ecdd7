/*
 * Profile screen that switches a ViewSwitcher between a login panel (child 0) and the signed-in
 * user's profile (child 1), picked at start by Settings.isLogin. Login, account creation, password
 * reset, Facebook login and registration, and logout each call SabApiClient. Most of these show a
 * progress indicator and reply through ProgressResponseHandler, so a failed call closes the
 * indicator and shows an error. A reply whose result is "OK" switches to the profile or login
 * panel; other replies show the server's message or a follow-up step. onActivityResult dispatches
 * results from settings, Facebook login, collection detail and the avatar picker, and first hands
 * every result to the active Facebook session.
 */
package com.dalnovex.sab.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.Settings;
import com.dalnovex.UIUtils;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseFragmentActivity;
import com.dalnovex.sab.R;
import com.dalnovex.sab.SabApplication;
import com.dalnovex.sab.views.OnCollectionName;
import com.dalnovex.sab.views.Profile;

import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONObject;

public class ProfileFragmentActivity extends BaseFragmentActivity {

	private static final int SETTINGS_REQUEST 	 = 120;
	private static final int AVATAR_REQUEST	 	 = 121;
	private static final int GALLERY_REQUEST 	 = 122;
	
	private ViewSwitcher 			profileFlipper;
	private ImageLoader				imageLoader;
	private DisplayImageOptions		displayImageUserOptions;
	private Activity				context;
	private View					loginView;
	private Profile 				userInfoView;
	private String					email;
	private UiLifecycleHelper 		uiHelper;
	private LoginButton 			facebookLoginButton;
	
	
    /**
     * Receives Facebook session changes through the UiLifecycleHelper built in onCreate.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (session.isOpened()) {
        	session.getAccessToken();
        }
    }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this; 
		setContentView(R.layout.switcher);
		setSelectedState(R.id.profile);
		imageLoader = ImageLoader.getInstance();
		// Uses the avatar placeholder while loading, for an empty URI and on failure. Images are
		// cached in memory and on disk, and their EXIF orientation is respected.
		displayImageUserOptions = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.ui_base_placeholder_avatar) // resource or drawable
	        .showImageForEmptyUri(R.drawable.ui_base_placeholder_avatar) // resource or drawable
	        .showImageOnFail(R.drawable.ui_base_placeholder_avatar) // resource or drawable
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .considerExifParams(true)
	        .build();
		loginView = findViewById(R.id.login);
		userInfoView = ((Profile) findViewById(R.id.user));
		userInfoView.setOnUnauthorizedListener(this);
		profileFlipper = (ViewSwitcher)findViewById(R.id.viewFlipper);
		// Picks the starting panel before the Facebook helper is set up; showLogin also clears
		// Settings.USER.
		if (Settings.isLogin()) {
			showProfile();
		} else {
			showLogin();
		}
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
	    facebookLoginButton = (LoginButton)loginView.findViewById(R.id.login_button);
	    facebookLoginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
	        @Override
	        public void onUserInfoFetched(GraphUser user) {
	        	Session.getActiveSession();
	        }
	    });
	    // Asks Facebook for the email permission; registerFacebookUser later reads the "email"
	    // property of the Graph user.
	    facebookLoginButton.setReadPermissions(Arrays.asList("email"));

	}

	
	@Override
	protected void onResume() {
	    super.onResume();
	    AppEventsLogger.activateApp(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    AppEventsLogger.deactivateApp(this);
	}
	
	/**
	 * Click handler for the login form. Result "OK" switches to the profile, which clears the
	 * fields and hides the keyboard; any other result shows the server's message. Network failures
	 * go through ProgressResponseHandler.
	 */
	public void Login(View view) {
		EditText username = (EditText)loginView.findViewById(R.id.loginUsername);
		EditText password = (EditText)loginView.findViewById(R.id.loginPassword);
		showProgress();
		SabApiClient.login(username.getText().toString(), password.getText().toString(), new ProgressResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.v("SABLOG", response.toString());
				if (response.optString("result").equals("OK")) {
					showProfile();
				} else {
					showError(response.optString("message"));
				}
				closeProgress();
			}
		});
	}
	
	/**
	 * Handles the replies of the calls that show the progress: onSuccess is the caller's, and a
	 * failed call (no connection or an error status) closes the progress and shows the error.
	 */
	private class ProgressResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			closeProgress();
			String error = getString(R.string.error);
			// Prefers the server's message when the error body is JSON: a body of
			// {"message":"Wrong password"} shows that text, while a failure with no body shows
			// R.string.error.
			showError(errorResponse != null ? errorResponse.optString("message", error) : error);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// Non-JSON failure bodies are routed into the JSON overload with a null body, so they
			// also close the progress and show the generic error.
			onFailure(statusCode, headers, throwable, (JSONObject) null);
		}
	}

	/**
	 * Both dialogs are built up front. The email dialog passes the address in through
	 * OnCollectionName.setCollectionName, and the success dialog shows only when the reset reply
	 * is "OK". This call uses a plain handler with no progress indicator.
	 */
	public void forgotPassword(View view) {
		final Dialog success = UIUtils.showMessage(this,getResources().getString(R.string.reset_password_instructions));
		Dialog email_dialog = UIUtils.getEmailInputDialog(this, new OnCollectionName() {
			@Override
			public void setCollectionName(String name) {
				SabApiClient.resetPassword(name, new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Log.v("SABLOG", response.toString());
						if (response.optString("result").equals("OK")) {
							success.show();
						} else {
							showError(response.optString("message"));
						}
					}
				});
			}
		});
		email_dialog.show();
	}
	
	/**
	 * Clears the typed credentials and hides the keyboard before showing the profile, so the login
	 * panel shows empty fields when it comes back.
	 */
	private void showProfile() {
		EditText username = (EditText)loginView.findViewById(R.id.loginUsername);
		EditText password = (EditText)loginView.findViewById(R.id.loginPassword);
		username.setText("");
		password.setText("");
		InputMethodManager imm = (InputMethodManager)
				SabApplication.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
		userInfoView.showProfile(null);
		profileFlipper.setDisplayedChild(1);
	}
	
	private void showLogin() {
		// Drops the stored user before the login panel is shown.
		Settings.USER = null;
		profileFlipper.setDisplayedChild(0);
	}

	@Override
	public void OnUnauthorizedError() {
		showLogin();
	}

	/**
	 * Reached from onActivityResult when settings returns "logout". On "OK" it also closes the
	 * Facebook session and clears its token before showing the login panel.
	 */
	public void logout() {
		showProgress();
		SabApiClient.logout(new ProgressResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (response.optString("result").equals("OK")) {
					Session.getActiveSession().closeAndClearTokenInformation();
					showLogin();
				}
				closeProgress();
			}
		});

	}
	
	public void actionCreateAccount(View view) {
		showProgress();
		TextView usernameView = (TextView)loginView.findViewById(R.id.create_username);
		TextView emailView = (TextView)loginView.findViewById(R.id.create_email);
		TextView passwordView = (TextView)loginView.findViewById(R.id.create_password);
		RadioGroup radioGroupSex = (RadioGroup)loginView.findViewById(R.id.create_sex);
		// The index of the checked button picks the sex: index 0 sends "F" and any later index
		// sends "M". With nothing checked the id is -1, findViewById returns null and indexOfChild
		// gives -1, which also sends "F".
		int radioButtonID = radioGroupSex.getCheckedRadioButtonId();
		View radioButton = radioGroupSex.findViewById(radioButtonID);
		int idx = radioGroupSex.indexOfChild(radioButton);
		
		String username = usernameView.getText().toString();
		String email = emailView.getText().toString();
		String password = passwordView.getText().toString();
		SabApiClient.register(username, email, idx > 0 ? "M" : "F", password, new ProgressResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String result = response.optString("result");
				if (result.equals("OK")) {
					trackEvent("User", "Create Account");
					showProfile();
				} else if (result.equals("ERROR")) {
					showError(response.optString("message"));
				}
				Log.d("SABLOG", response.toString());
				closeProgress();
			}
		});
	}
	
	public void cancelCreateAccount(View view) {
		findViewById(R.id.createAccountView).setVisibility(View.GONE);
	}
	
	public void showCreateAccountView(View view) {
		findViewById(R.id.createAccountView).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Passes the current email and its verification state; the reply is handled under
	 * SETTINGS_REQUEST.
	 */
	public void Settings(View view) {
		Intent settingsIntent = new Intent(this, ProfileSettingsActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable("email", userInfoView.getEmail());
		extras.putBoolean("email_verified", userInfoView.isEmailVerified());
		settingsIntent.putExtras(extras);
		startActivityForResult(settingsIntent, SETTINGS_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Every result reaches the active Facebook session before resultCode is checked; the
	    // Facebook login case below passes it once more.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SETTINGS_REQUEST:
				boolean logout = data.getBooleanExtra("logout", false);
				if (logout) {
					logout();
				}
				break;
			case 64206: // Facebook login request code

				showProgress();
				Session session = Session.getActiveSession();
				session.onActivityResult(this, requestCode, resultCode, data);
	        	// The token is read after the session has processed the login result. A reply
	        	// other than "OK" means no matching account, so the user is asked for a username
	        	// to register one.
	        	final String token = session.getAccessToken();
	        	
				SabApiClient.login_facebook(token, new ProgressResponseHandler() {
					@Override
	    			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
	    				if (response.optString("result").equals("OK")) {
	    					showProfile();
	    				} else {
	    					registerFacebookUser();
	    				}
	    				closeProgress();
	    			}
				});
				break;
			case Settings.COLLECTION_DETAIL_REQUEST:
				// The profile view is refreshed only when the collection screen reports a change.
				if (data.getBooleanExtra("update", false)) {
					userInfoView.update();
				}
				break;
			case AVATAR_REQUEST:
				// The avatar arrives as a serialized byte array. After a successful upload, the
				// same bytes are decoded for the profile view, so the avatar isn't fetched again.
				final byte[] avatar = (byte[]) data.getSerializableExtra("avatar");
				SabApiClient.add_avatar(avatar, new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
						userInfoView.updateAvatar(bitmap);
						Log.v("SABLOG",response.toString());
					}
				});
				break;
			}
		}
	}
	
	/**
	 * Asks the server to use the Facebook picture for this id as the avatar; the reply isn't
	 * examined.
	 */
	private void setFacebookAvatar(String facebook_id) {
		SabApiClient.facebook_avatar(facebook_id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	/**
	 * Asks for a username, then fetches the Facebook user for its email and id, and registers with
	 * the name, the token and the email. On "Username already registered", the error dialog's OK
	 * reopens this prompt so another name can be tried; other errors show the message.
	 */
	private void registerFacebookUser() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.enter_username));

		// Set up the input
		final EditText input = new EditText(this);
		// Specify the type of input expected
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
		    @Override
		    public void onClick(DialogInterface dialog, int which) {

		    	final Session session = Session.getActiveSession();
		    	final String name = input.getText().toString();
		    	final String token = session.getAccessToken();
		    	showProgress();
		    	Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					// callback after Graph API response with user
					// object
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							String email = user.getProperty("email").toString();
							final String facebook_id = user.getId();
							SabApiClient.register_facebook(name, token, email, new ProgressResponseHandler() {
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									super.onSuccess(statusCode, headers, response);
									if (response.optString("result").equals("OK")) {
										setFacebookAvatar(facebook_id);
										// The analytics tracker is created lazily, only if none
										// exists yet, before the event is sent.
										if (Settings.tracker == null) {
											Settings.tracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
										}
										Settings.tracker.send(new HitBuilders.EventBuilder().setCategory("User").setAction("Create Account").build());
										showProfile();
									} else {
										final String message = response.optString("message");
										if (message.equalsIgnoreCase("Username already registered")) {
											new AlertDialog.Builder(ProfileFragmentActivity.this)
										    .setTitle(getString(R.string.error))
										    .setMessage(message)
										    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										        public void onClick(DialogInterface dialog, int which) { 
										        	registerFacebookUser();
										        }
										     })
										    .setIcon(android.R.drawable.ic_dialog_alert).show();

										} else {
											showError(message);
										}
									}
									closeProgress();
								}
							});
						}
					}
				});
				
		        
		    }
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();

	}
	
	
	/**
	 * Dialog item id 0 starts AvatarActivity for the gallery and id 1 for a photo; any other id
	 * starts it with no type. The result comes back as AVATAR_REQUEST.
	 */
	public void changeAvatarClick(View view) {
		final Dialog avatarDialog = UIUtils.getAvatarDialog(context, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, AvatarActivity.class);
				if(id == 0) {
					intent.putExtra("type", "gallery");
				} else if(id == 1){
					intent.putExtra("type", "photo");
				}
				context.startActivityForResult(intent, AVATAR_REQUEST);
			}
		});
		avatarDialog.show();
		Log.v("SABLOG", "change Avatar");
	}
	

}
