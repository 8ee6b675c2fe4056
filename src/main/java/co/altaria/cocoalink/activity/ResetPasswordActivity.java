/*
 * Final step of a password reset: the user sets a new 4-character pass code using the phone number
 * and reset token passed in the intent. Input is validated locally, connectivity is checked, and
 * then phone, token and both codes are posted as multipart fields to the reset endpoint. Server
 * status code 1000 leads to SignInActivity; other replies and network failures are shown as
 * toasts. While the activity is resumed, an inner receiver answers each app-alive broadcast with
 * an alive reply. System back returns to ForgotPasswordActivity instead of the previous screen.
 */
package co.altaria.cocoalink.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.views.PasswordCustomTextInputLayout;

import com.koushikdutta.ion.Ion;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

	TextView titleTextView, subtitleTextView, newPasswordLabel, confirmPasswordLabel;
	PasswordCustomTextInputLayout customNewPasswordLayout, customConfirmPasswordLayout;
	ProgressDialog progressDialog;
	Button resetBtn;
	Typeface tf;
	ImageView backBtnImageView;
	/**
	 * Filled from the intent's token and phone extras and sent unchanged with the reset request.
	 */
	String resetToken, phoneNumber;
	AppAliveBroadcast appAliveBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets content lay out under the status bar while keeping the layout stable when system
		// bars change.
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		// On Lollipop and later the status bar is recolored. Older versions have no status bar
		// color API, so the bar is hidden with the full-screen flag instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			getWindow().setStatusBarColor(getResources().getColor(R.color.trans_black_30));
			getWindow().setStatusBarColor(getResources().getColor(R.color.white));
		} else {
			getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

		}
		setContentView(R.layout.activity_reset_password);
		// Cannot be cancelled, so the user cannot dismiss it while the reset request is in flight.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
		progressDialog.setCancelable(false);
		tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
		appAliveBroadcast = new AppAliveBroadcast();
		backBtnImageView = (ImageView) findViewById(R.id.image_view_back_btn);
		newPasswordLabel = (TextView) findViewById(R.id.text_view_new_password_label);
		confirmPasswordLabel = (TextView) findViewById(R.id.text_view_confirm_password_label);
		titleTextView = (TextView) findViewById(R.id.text_view_title);
		subtitleTextView = (TextView) findViewById(R.id.text_view_subtitle);
		customNewPasswordLayout = (PasswordCustomTextInputLayout) findViewById(R.id.custom_text_input_layout_password);
		customConfirmPasswordLayout = (PasswordCustomTextInputLayout) findViewById(R.id.custom_text_input_layout_confirm_password);
		resetBtn = (Button) findViewById(R.id.btn_reset_password);
		titleTextView.setTypeface(tf, Typeface.NORMAL);
		subtitleTextView.setTypeface(tf, Typeface.NORMAL);
		newPasswordLabel.setTypeface(tf, Typeface.BOLD);
		confirmPasswordLabel.setTypeface(tf, Typeface.BOLD);
		resetBtn.setTypeface(tf, Typeface.BOLD);
		backBtnImageView.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
		// Missing extras default to ""; if the intent carries no extras at all, both fields stay
		// null.
		if (getIntent().getExtras() != null) {
			resetToken = getIntent().getExtras().getString("token", "");
			phoneNumber = getIntent().getExtras().getString("phone", "");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu and hide the items this screen does not use.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		menu.findItem(R.id.action_refresh)
			.setVisible(false);
		menu.findItem(R.id.action_search)
			.setVisible(false);
		menu.findItem(R.id.action_search_grey)
			.setVisible(false);
		// Returning true makes the menu appear, with only the items not hidden above.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so the receiver is registered only while this
		// screen is in the foreground, and each unregister follows a register.
		unregisterReceiver(appAliveBroadcast);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back restarts ForgotPasswordActivity and finishes this one, so the user re-enters the
		// reset flow instead of popping the stack.
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
	}

	@Override
	public void onClick(View view) {
		// The reset button runs local validation first, then the connectivity check, and sends the
		// request only if both pass.
		switch (view.getId()) {
			case R.id.btn_reset_password:
				if (isValidated()) {
					if (ConnectivityReceiver.isConnected()) {
						resetPassword();
					} else {
						Toast.makeText(this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.image_view_back_btn:
				// The on-screen back image only finishes, unlike system back, which opens
				// ForgotPasswordActivity.
				finish();
				break;
		}
	}

	/**
	 * Receives the alive broadcast and answers with an alive broadcast of its own.
	 */

	private class AppAliveBroadcast extends BroadcastReceiver {

		/**
		 * Each alive broadcast gets a reply on APP_MAIN_BROADCAST with action "alive" and from
		 * "ResetPasswordActivity".
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [ResetPasswordActivity]");

			Intent broadcastIntent = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
			broadcastIntent.putExtra("action", "alive");
			broadcastIntent.putExtra("from", "ResetPasswordActivity");
			// sendBroadcast here is the enclosing activity's method, reachable because the
			// receiver is a non-static inner class.
			sendBroadcast(broadcastIntent);

		}

	}

	/**
	 * Shows the blocking dialog, then posts phone, reset token and both trimmed pass codes. The
	 * reply arrives in the lambda, where this refers to the activity used for toasts and intents.
	 */
	private void resetPassword() {

		progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		Ion.with(this)
		   .load("https://app.example/api/reset-password")
		   .setLogging("My Ion Logs", Log.DEBUG)
		   .setMultipartParameter("phone", phoneNumber)
		   .setMultipartParameter("reset_token", resetToken)
		   .setMultipartParameter("new_password", customNewPasswordLayout.getEditText().getText().toString().trim())
		   .setMultipartParameter("confirm_password", customConfirmPasswordLayout.getEditText().getText().toString().trim())
		   .asJsonObject()
		   .setCallback(
				   (exception, result) -> {
					   // A non-null result means the server answered, so the dialog is dismissed
					   // before the JSON is read.
					   if (result != null) {
						   progressDialog.dismiss();
						   String json = result.toString();
						   Log.d("Cocoalink 2.0", "Login JSON: " + json);
						   try {
							   JSONObject jObject = new JSONObject(json);
							   String status = jObject.getString("status");
							   String status_code = jObject.getString("status_code");
							   Log.d("Cocoalink 2.0", "status: " + status);
							   Log.d("Cocoalink 2.0", "status_code: " + status_code);
							   // On "1000" the user is sent to SignInActivity with the new code,
							   // and this screen finishes so back cannot return to it.
							   if (status_code.equals("1000")) {

								   Toast.makeText(this, getString(R.string.reset_password_success), Toast.LENGTH_LONG).show();
								   Intent intent = new Intent(this, SignInActivity.class);
								   startActivity(intent);
								   finish();
							   } else {
								   // Shows the server's error_text. If the key is missing, the
								   // JSONException is caught below and only printed, so no message
								   // appears.
								   Toast.makeText(this, jObject.getString("error_text"), Toast.LENGTH_LONG).show();
								   progressDialog.dismiss();
							   }
						   } catch (JSONException e1) {
							   e1.printStackTrace();
						   }
					   } else {

						   // Called in case of errors [failure Path]
						   progressDialog.dismiss();

						   // A null result means no reply: an IOException covers no network, slow
						   // network or timeout, and anything else gets the generic message.
						   if (exception instanceof IOException) {
							   // no Network | Slow Network  | timeout
							   Toast.makeText(this,
									   getResources().getString(R.string.network_unavailable),
									   Toast.LENGTH_SHORT).show();
						   } else {
							   // Server Side Error
							   Toast.makeText(this,
									   getResources().getString(R.string.oops_sth_happened),
									   Toast.LENGTH_SHORT).show();
						   }
						   Log.e("Ion Exception", "wtf", exception);
					   }
				   });

	}

	/**
	 * Function to check if there any issues with Field entries
	 */
	private boolean isValidated() {

		// Both checks share this flag, and the confirmation check runs only if the new code
		// passed.
		boolean valid = true;

		/************************** Password **************************/

		if (customNewPasswordLayout.getEditText().getText().toString().isEmpty() || customNewPasswordLayout.getEditText().getText().length() != 4) {

			// The new code must be exactly 4 characters. "123" fails, and so does empty input,
			// since its length is 0; "1234" passes and clears the error.
			customNewPasswordLayout.setError(getResources().getString(R.string.enter_pass_code));
			valid = false;
		} else {

			customNewPasswordLayout.setError(null);
		}

		/************************** Confirm Password **************************/

		if (valid) {

			// The confirmation must be non-empty and match the new code exactly: "1234" against
			// "1243" sets the mismatch error.
			if (customConfirmPasswordLayout.getEditText().getText().toString().isEmpty() || !customConfirmPasswordLayout.getEditText().getText()
																														.toString()
																														.contentEquals(customNewPasswordLayout.getEditText().getText().toString())) {
				customConfirmPasswordLayout.setError(getResources().getString(R.string.pass_code_dont_match));
				valid = false;
			} else {

				customConfirmPasswordLayout.setError(null);
			}
		}

		return valid;
	}
}
