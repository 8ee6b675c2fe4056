/*
 * Checks a password-reset code typed by the user against the phone number handed in by the
 * previous screen, and offers to send a new code once a two-minute countdown ends. onCreate reads
 * the "phone" extra, wires the back, proceed and resend views to onClick, and starts the countdown
 * that reveals the resend link. Proceed posts phone and code with Ion and, on status_code "1000",
 * opens ResetPasswordActivity with both values. Resend posts the phone again and reloads this
 * screen with the same intent. While resumed, the screen answers app-alive broadcasts.
 */
package co.altaria.cocoalink.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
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
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.utility.StaticUtils;
import co.altaria.cocoalink.views.OtpCustomTextInputLayout;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

import org.json.JSONObject;

public class VerifyResetTokenActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Shared by both requests: each one resets its message and non-cancelable flag before showing
     * it, and the callbacks dismiss it.
     */
    ProgressDialog progressDialog;
    private TextView titleTextView, subtitleTextView,ctaTextView, ctaActionTextView;
    private ImageView backBtnImageView;
    private Button proceedBtn;
    private Typeface tf;

    private LinearLayout resendCodeLinearLayout;

    SharedPreferences.Editor edit;
    /**
     * Set once in onCreate from the intent extras, then sent with both requests and forwarded to
     * ResetPasswordActivity; it is null if the extras lack a "phone" key.
     */
    String phone;

    ApplicationController application;

    /**
     * Registered in onResume and unregistered in onPause, so it only answers while this screen is
     * in the foreground.
     */
    AppAliveBroadcast appAliveBroadcast;
    private OtpCustomTextInputLayout customOtpLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor(R.color.trans_black_30));
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_verify_reset_token);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        application = (ApplicationController) getApplication();

        appAliveBroadcast = new AppAliveBroadcast();

        progressDialog = new ProgressDialog(VerifyResetTokenActivity.this);

        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        progressDialog.setCancelable(false);

        // With no extras at all there is no phone to verify, so the user is sent back to
        // ForgotPasswordActivity and the rest of setup is skipped by the return.
        Bundle extrasBundle = getIntent().getExtras();
        if (extrasBundle == null) {

            Intent intent = new Intent(this, ForgotPasswordActivity.class);
            startActivity(intent);
            finish();
            return;
        } else {
            phone = extrasBundle.getString("phone");
            Log.d("Cocoalink 2.0", "Phone Number: " + phone);
        }

        backBtnImageView = findViewById(R.id.image_view_back_btn);

        titleTextView = findViewById(R.id.text_view_title);
        subtitleTextView = findViewById(R.id.text_view_subtitle);
        customOtpLayout = findViewById(R.id.custom_text_input_layout_otp);

        proceedBtn = findViewById(R.id.btn_proceed);
        resendCodeLinearLayout = findViewById(R.id.linear_layout_resend_recovery_code);
        // Stays hidden until the countdown started below runs out.
        resendCodeLinearLayout.setVisibility(View.INVISIBLE);
        ctaTextView = findViewById(R.id.text_view_auth_cta_text);
        ctaActionTextView = findViewById(R.id.text_view_auth_cta_action_text);

        titleTextView.setTypeface(tf, Typeface.NORMAL);
        subtitleTextView.setTypeface(tf, Typeface.NORMAL);
        proceedBtn.setTypeface(tf, Typeface.BOLD);
        ctaTextView.setTypeface(tf, Typeface.NORMAL);
        ctaActionTextView.setTypeface(tf, Typeface.NORMAL);

        backBtnImageView.setOnClickListener(VerifyResetTokenActivity.this);
        proceedBtn.setOnClickListener(VerifyResetTokenActivity.this);
        resendCodeLinearLayout.setOnClickListener(VerifyResetTokenActivity.this);

        // The flag is set just before it is read, so the check always passes and every onCreate
        // starts a fresh countdown, including the reload done by the resend action.
        StaticUtils.setShouldShowTimer(true);

        if (StaticUtils.isShouldShowTimer()){
            restartTimer();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The shared main menu is reused here with its refresh and both search items hidden.
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen in the same way as the back image.
        if (id == android.R.id.home){

            finish();

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {

        // Unregistering before super keeps each onResume registration paired with exactly one
        // removal.
        unregisterReceiver(appAliveBroadcast);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter appAliveFilter = new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST");
        registerReceiver(appAliveBroadcast, appAliveFilter);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.image_view_back_btn:
                finish();
                break;

            case R.id.btn_proceed:

                // An empty code shows the error on the input layout and sends nothing; a non-empty
                // one clears any earlier error before the request.
                if (!customOtpLayout.getOtpText().isEmpty()){
                    customOtpLayout.setError(null);
                    verifyResetToken();
                } else {
                    customOtpLayout.setError(getResources().getString(R.string.enter_verification_code));
                }

                break;

            case R.id.linear_layout_resend_recovery_code:

                // Starts the asynchronous resend request; its result arrives in the callback, not
                // through the returned boolean.
                resendResetToken();

                StaticUtils.setShouldShowTimer(true);

                if (progressDialog != null){
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // Finishing and relaunching the same intent keeps the "phone" extra, and the zero
                // transitions make the reload appear in place; the new instance's onCreate hides
                // the resend link and starts its own countdown.
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);

                restartTimer();

                break;

            default:
                break;

        }

    }

    /**
     * Shows the progress dialog, then posts phone and reset_token as multipart fields and handles
     * the JSON reply in the callback. Only status_code "1000" leads to ResetPasswordActivity; any
     * other code shows the server's error_text.
     */
    public void verifyResetToken(){

        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        String syncUrl = "https://cocoalink.altaria.co/api/verify-reset-code";
        // Captured as a final local so the callback forwards exactly the code that was submitted,
        // even if the field changes while the request is in flight.
        final String resetToken = customOtpLayout.getOtpText();

        Ion.with(VerifyResetTokenActivity.this)
                .load(syncUrl)
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("phone", phone)
                .setMultipartParameter("reset_token", resetToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        String status, statusCode;

                        // A non-null result means Ion parsed a JSON object. It is re-parsed with
                        // org.json so that getString throws on a missing key, and the catch below
                        // then shows the generic error.
                        if (result != null) {
                            try {

                                String jsonString = result.toString();

                                Log.d("Cocoalink 2.0", "Verify Phone Number JSON: " + jsonString);

                                JSONObject json = new JSONObject(jsonString);
                                status = json.getString("status");
                                statusCode = json.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                // The status code is compared as a string; for example, a reply
                                // with status_code "1000" opens the reset screen, while "1005"
                                // falls to the error_text toast.
                                if (statusCode.equals("1000")) {

                                    progressDialog.dismiss();

                                    Intent intent = new Intent(VerifyResetTokenActivity.this, ResetPasswordActivity.class);
                                    // The code handed on is the one the server accepted.
                                    intent.putExtra("token", resetToken);
                                    intent.putExtra("phone", phone);
                                    startActivity(intent);
                                    finish();

                                } else {

                                    String errorText = json.getString("error_text");
                                    Toast.makeText(VerifyResetTokenActivity.this, errorText, Toast.LENGTH_LONG).show();

                                }

                            } catch (Exception exception) {

                                exception.printStackTrace();

                                progressDialog.dismiss();

                                Toast.makeText(VerifyResetTokenActivity.this, VerifyResetTokenActivity.this.getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();

                            }

                        } else {

                            // A null result means the request or parsing failed: an IOException is
                            // reported as no network, and anything else gets the generic message.
                            progressDialog.dismiss();

                            if (e instanceof IOException) {

                                Toast.makeText(VerifyResetTokenActivity.this, VerifyResetTokenActivity.this.getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();

                            } else {

                                Toast.makeText(VerifyResetTokenActivity.this, VerifyResetTokenActivity.this.getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();

                            }

                            Log.e("Ion Exception", "wtf", e);

                        }
                    }
                });

        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }

    }

    /**
     * Posts only the phone to the forgot-password endpoint and handles four outcomes in the
     * callback: "1000" hides the resend link again, "1008" shows the error and goes to
     * SignInActivity, "1009" opens the beta-testing popup, and any other code shows error_text.
     */
    public boolean resendResetToken() {

        // A one-element array lets the anonymous callback write the flag, because captured locals
        // must be effectively final.
        final boolean[] success = new boolean[1];

        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        String androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String syncUrl = "https://cocoalink.altaria.co/api/forgot-password";

        Log.d("Cocoalink 2.0", "Sync Url: " + syncUrl);
        Log.d("Cocoalink 2.0", "Sync Phone: " +phone);

        Ion.with(VerifyResetTokenActivity.this)
                .load(syncUrl)
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("phone", phone)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        String status, statusCode;

                        if (result != null) {
                            try {

                                String jsonString = result.toString();

                                Log.d("Cocoalink 2.0", "Email Resend JSON: " + jsonString);

                                JSONObject json = new JSONObject(jsonString);
                                status = json.getString("status");
                                statusCode = json.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                if (statusCode.equals("1000")) {

                                    // A success reply without a user object, or a user without a
                                    // phone, throws here and ends up in the catch with the generic
                                    // message.
                                    JSONObject userJsonObject = json.getJSONObject("user");

                                    String userPhone = userJsonObject.getString("phone");

                                    progressDialog.dismiss();

                                    resendCodeLinearLayout.setVisibility(View.INVISIBLE);

                                } else if (statusCode.equals("1008")) {

                                    progressDialog.dismiss();
                                    String errorText = json.getString("error_text");
                                    Toast.makeText(VerifyResetTokenActivity.this,errorText, Toast.LENGTH_SHORT).show();

                                    Intent intent = new Intent(VerifyResetTokenActivity.this, SignInActivity.class);
                                    startActivity(intent);

                                    finish();

                                } else if (statusCode.equals("1009")) {

                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");

                                    /*
                                    * Beta testing popup window
                                    * */

                                    StaticUtils.showBetaTestingErrorPopUp(VerifyResetTokenActivity.this, getLayoutInflater(), phone, errorText);

                                } else {

                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");
                                    Toast.makeText(VerifyResetTokenActivity.this, errorText, Toast.LENGTH_LONG).show();

                                }

                                // Reached for every status code that parsed without throwing,
                                // including error codes, so true here means the response was well
                                // formed, not that a code was sent.
                                success[0] = true;

                            } catch (Exception exception) {

                                exception.printStackTrace();

                                progressDialog.dismiss();

                                Toast.makeText(VerifyResetTokenActivity.this, VerifyResetTokenActivity.this.getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();

                                success[0] = false;

                            }

                        } else {

                            progressDialog.dismiss();

                            if (e instanceof IOException) {

                                Toast.makeText(VerifyResetTokenActivity.this, VerifyResetTokenActivity.this.getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();

                            } else {

                                Toast.makeText(VerifyResetTokenActivity.this, VerifyResetTokenActivity.this.getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();

                            }

                            Log.e("Ion Exception", "IE", e);

                            success[0] = false;

                        }

                    }
                });

        return success[0];

    }

    /**
     * Counts down 120000 ms with 1000 ms ticks; onTick does nothing, and onFinish shows the resend
     * link after two minutes.
     */
    public void restartTimer(){


        // The timer is not stored, so each call starts an independent countdown.
        new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {


            }

            public void onFinish() {

                resendCodeLinearLayout.setVisibility(View.VISIBLE);

            }
        }.start();


    }

    /**
     * Answers the app-alive broadcast with APP_MAIN_BROADCAST carrying action "alive" and from
     * "VerifyResetTokenActivity".
     */
    private class AppAliveBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [VerifyResetTokenActivity]");

            Intent broadcastIntent = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            broadcastIntent.putExtra("action", "alive");
            broadcastIntent.putExtra("from", "VerifyResetTokenActivity");
            // sendBroadcast belongs to the enclosing activity, which the inner receiver can reach.
            sendBroadcast(broadcastIntent);
        }
    }

}
