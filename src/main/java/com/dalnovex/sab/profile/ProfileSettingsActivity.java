/*
 * Settings screen that shows the user's email, hides the verification prompt when the caller says
 * the email is verified, and handles logout, feedback, password change and resending verification.
 * onCreate reads "email" and "email_verified" from the launching intent. Logout does not end a
 * session itself; it returns RESULT_OK with a "logout" flag so the launching screen acts on it.
 * Password change and verification calls go through SabApiClient, and their results are shown with
 * UIUtils.showError using the stored context.
 */
package com.dalnovex.sab.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dalnovex.UIUtils;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.R;
import com.dalnovex.sab.SabApplication;

import org.apache.http.Header;
import org.json.JSONObject;

public class ProfileSettingsActivity extends Activity {
	EditText old_password;
	EditText new_password;
	EditText confirm_password;
	TextView verification_email;
	/**
	 * Kept so the anonymous response handlers can show messages on this activity.
	 */
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.settings);
		setTitle("Settings");
		verification_email = (TextView)findViewById(R.id.verification_email);
		old_password = (EditText) findViewById(R.id.old_password);
		new_password = (EditText) findViewById(R.id.new_password);
		confirm_password= (EditText) findViewById(R.id.confirm_password);
		LinearLayout verification_layout = (LinearLayout)findViewById(R.id.verification_layout);
		String email = (String) getIntent().getSerializableExtra("email");
		// Defaults to false, so the verification section stays visible unless the caller passes
		// true.
		Boolean email_verified =  getIntent().getBooleanExtra("email_verified",false);
		if (email_verified){
			verification_layout.setVisibility(View.GONE);
		}
		verification_email.setText(email);
	}
	
	/**
	 * Sends back logout=true through setResult and closes; the caller must check the extra and do
	 * the actual logout.
	 */
	public void Logout(View view) {
		Bundle extras = new Bundle();

		extras.putSerializable("logout", true);
		
		InputMethodManager imm = (InputMethodManager) SabApplication.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view's window token in this window works for hiding the keyboard; old_password is
		// used here.
		imm.hideSoftInputFromWindow(old_password.getWindowToken(), 0);
		
		Intent intent = new Intent();
		intent.putExtras(extras);
		setResult(Activity.RESULT_OK, intent);
	    finish();
	}
	
	public void Feedback(View view) {
    	Intent Email = new Intent(Intent.ACTION_SEND);
    	   Email.setType("text/email");
    	   // EXTRA_EMAIL takes an array of recipient addresses, so the single feedback address is
    	   // wrapped in one.
    	   Email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email)});
    	   Email.putExtra(Intent.EXTRA_SUBJECT, "Style-A-Belle feedback...");
    	   
    	   startActivity(Intent.createChooser(Email, "Send Feedback:"));
	   }
	
	public void changePassword(View view){
		
		String old = old_password.getText().toString();
		String newpassword = new_password.getText().toString();
		String confirm = confirm_password.getText().toString();
		
		// Sends a request only when old and new are non-empty and new equals confirm; for example
		// new "abc" with confirm "abd" sends nothing and shows nothing.
		if (old.length() > 0  && newpassword.length() > 0 && newpassword.equals(confirm)) {
		
			// The client takes the new password first and the old one second.
			SabApiClient.change_password(new_password.getText().toString(), old_password.getText().toString(), new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// A "result" of "OK" means success; any other body shows the server's
					// "message" text.
					if (response.optString("result").equals("OK")) {
						UIUtils.showError(context, "Password successfully changed");
					} else {
						UIUtils.showError(context, response.optString("message"));
					}
				}
			});
		
		} 
	}
	
	public void resendVerification(View view){
		SabApiClient.validate_email(new JsonHttpResponseHandler() {
           @Override
           public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
               super.onSuccess(statusCode, headers, response);
        	   // Only an "OK" result produces a message; other bodies show nothing.
        	   if (response.optString("result").equals("OK")) {
					UIUtils.showError(context, "Email successfully sent");
				} 
           }
		});
	}
}
