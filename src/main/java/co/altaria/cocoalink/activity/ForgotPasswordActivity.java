/*
 * Lets a user request a password-reset code by phone number. A tap on the send button validates
 * the phone field, checks connectivity, then posts the number to the forgot-password endpoint
 * while a progress dialog blocks the screen. A reply whose status_code is "1000" opens
 * VerifyResetTokenActivity with the same number and closes this screen; any other reply or failure
 * ends in a toast. While resumed it also answers app-alive broadcasts, registering its receiver in
 * onResume and unregistering it in onPause.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.views.PhoneNumberCustomTextInputLayout;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Created once in onCreate and reused for every request; requestRecoveryCode shows it and the
     * response callback dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Registered only between onResume and onPause, so app-alive broadcasts are answered only
     * while this screen is in the foreground.
     */
    AppAliveBroadcast appAliveBroadcast;

    Typeface tf;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView phoneNumberLabel;
    private PhoneNumberCustomTextInputLayout customPhoneLayout;
    private Button sendCodeBtn;
    private LinearLayout loginLinearLayout;
    private TextView ctaTextView;
    private TextView ctaActionTextView;

    private ImageView backBtnImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw under the status bar while keeping insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // setStatusBarColor exists only from API 21; of the two calls the later one, white, is the
        // color the bar keeps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.trans_black_30));
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        } else {
            // setSystemUiVisibility replaces the whole flag set, so on older devices this drops
            // the two layout flags set above and hides the status bar instead.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_forgot_password);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        // Non-cancelable, so the user cannot dismiss the dialog while a request is in flight.
        progressDialog.setCancelable(false);

        // The asset font is loaded once and applied to each text view below, bold or normal per
        // view.
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        appAliveBroadcast = new AppAliveBroadcast();

        titleTextView = findViewById(R.id.text_view_title);
        subtitleTextView =  findViewById(R.id.text_view_subtitle);
        phoneNumberLabel =  findViewById(R.id.text_view_phone_label);
        customPhoneLayout = findViewById(R.id.custom_text_input_layout_phone);
        // Sets GH as the default region for the custom phone field.
        customPhoneLayout.setDefaultCountry("GH");
        sendCodeBtn = findViewById(R.id.btn_send_code);
        loginLinearLayout = findViewById(R.id.linear_layout_log_in);
        ctaTextView = findViewById(R.id.text_view_auth_cta_text);
        ctaActionTextView = findViewById(R.id.text_view_auth_cta_action_text);

        backBtnImageView = findViewById(R.id.image_view_back_btn);

        titleTextView.setTypeface(tf);
        subtitleTextView.setTypeface(tf);
        phoneNumberLabel.setTypeface(tf, Typeface.BOLD);
        sendCodeBtn.setTypeface(tf, Typeface.BOLD);
        ctaTextView.setTypeface(tf, Typeface.NORMAL);
        ctaActionTextView.setTypeface(tf, Typeface.BOLD);

        backBtnImageView.setOnClickListener(this);
        sendCodeBtn.setOnClickListener(this);
        // All three views go through onClick; the login link and the back image both end in
        // onBackPressed.
        loginLinearLayout.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Shares the main menu resource but hides its refresh and search items here.
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes on the toolbar home item, but still falls through to the superclass
            // handler.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered would throw, and onResume always runs before onPause.
        unregisterReceiver(appAliveBroadcast);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen rather than relying on default back handling; used by the back image
        // and the login link too.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(appAliveBroadcast,
                new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    private class AppAliveBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies to each app-alive ping with an APP_MAIN_BROADCAST carrying action "alive"
            // and this screen's name in "from".
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [ForgotPasswordActivity]");
            Intent i = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            i.putExtra("action", "alive");
            i.putExtra("from", "ForgotPasswordActivity");
            sendBroadcast(i);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_code:
                // Order matters: an invalid number stops here with a field error, before
                // connectivity is checked or any request is sent.
                if (isValidated()) {
                    if(ConnectivityReceiver.isConnected()) {
                    requestRecoveryCode();
                    } else {
                        Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.linear_layout_log_in:
                onBackPressed();
                break;

            case R.id.image_view_back_btn:
                onBackPressed();
                break;
        }
    }


    /**
     * Sends the phone number from the field as the multipart parameter "phone" and handles the
     * JSON reply asynchronously in the callback.
     */
    private void requestRecoveryCode() {

        // Message and flags are reset before each show, since the same dialog instance is reused
        // across requests.
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Ion.with(ForgotPasswordActivity.this)
                .load("https://app.example/api/forgot-password")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("phone", customPhoneLayout.getPhoneNumber())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A null result means the request or JSON parsing failed, and the error is
                        // in e; a non-null result is a parsed JSON object.
                        if (result != null) {

                            // Dismissed before parsing so the dialog does not stay up if the reply
                            // lacks an expected key.
                            progressDialog.dismiss();

                            // The Gson object is serialized back to text and reparsed with
                            // org.json, whose getString throws on missing keys.
                            String myResult = result.toString();
                            Log.d("Cocoalink 2.0", "Login JSON: " + myResult);

                            try {
                                JSONObject resultOB = new JSONObject(myResult);

                                // getString throws JSONException when a key is missing, which
                                // skips the navigation and the toast below; the catch shows the
                                // generic message instead.
                                String status = resultOB.getString("status");
                                String status_code = resultOB.getString("status_code");
                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + status_code);

                                // Compares the code as a string: "1000" navigates on, and any
                                // other value, such as "1001", shows the server's error_text.
                                if (status_code.equals("1000")) {

                                    Intent i = new Intent(ForgotPasswordActivity.this, VerifyResetTokenActivity.class);
                                    i.putExtra("phone", customPhoneLayout.getPhoneNumber());
                                    // Passes the number on so the next screen knows which phone
                                    // the code was sent to; finish keeps this screen out of the
                                    // back stack.
                                    startActivity(i);
                                    finish();

                                } else {

                                    // If error_text is missing, getString throws and the catch
                                    // shows the generic message instead.
                                    Toast.makeText(ForgotPasswordActivity.this, resultOB.getString("error_text"), Toast.LENGTH_LONG).show();

                                    progressDialog.dismiss();
                                }

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }

                        } else {

                            progressDialog.dismiss();

                            // An IOException, such as no network, gets the network message; any
                            // other failure gets the generic one.
                            if (e instanceof IOException) {
                                Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }

                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }

    /**
     * Sets the error on the phone field when it is invalid and clears it with null when valid, so
     * a corrected number loses the stale message.
     */
    private boolean isValidated() {

        boolean validationStatus;

        if (!customPhoneLayout.isValid()) {
            customPhoneLayout.setError(getResources().getString(R.string.invalid_phone_number));
            validationStatus = false;

            Log.d("Cocoalink 2.0", "Phone Number: " + customPhoneLayout.getPhoneNumber());

        } else {
            customPhoneLayout.setError(null);
            validationStatus = true;

            Log.d("Cocoalink 2.0", "Phone Number: " + customPhoneLayout.getPhoneNumber());
        }
        return validationStatus;
    }

}
