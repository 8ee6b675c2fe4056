/*
 * Runs the screen that confirms a sign-up by sending a four-digit code to the backend and storing
 * the returned account. The code comes from the last four characters of an http link that opened
 * the activity, which is submitted at once, or from what the user types and confirms with the
 * verify button. verifyPhoneNumber posts user_id and code through Ion, and on success copies
 * profile, points and milestones into the default SharedPreferences before opening the main or the
 * details screen. A two-minute countdown reveals the resend layout, whose request runs through
 * resendVerificationCode. While the screen is resumed, a receiver answers app-alive broadcasts.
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
import android.preference.PreferenceManager;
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
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.utility.StaticUtils;
import co.altaria.cocoalink.views.OtpCustomTextInputLayout;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own clicks, so onClick must dispatch on the view id for both the back image and the
 * verify button.
 */
public class VerifyPhoneNoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the full link text at first and is then cut to its last four characters.
     */
    String verificationCode;

    //Custom ImageViews
    ImageView backBtnImageView;

    //Custom TextViews
    TextView titleTexView, subtitleTextView, phoneNumberTextView, enterCodeTextView;

    //Custom Button
    Button verifyBtn;

    //Custom TextInputLayout
    OtpCustomTextInputLayout customOtpLayout;

    //Custom LinearLayouts
    LinearLayout resendCodeLayout;

    //Typeface
    Typeface tf;

    //String
    String phone, email_id;

    //ProgressDialog
    ProgressDialog progressDialog;

    //int
    int hash;

    //SharedPreferences
    SharedPreferences prefs;
    /**
     * One editor is shared by onCreate and both network callbacks, so puts stay pending until a
     * commit; the verif_hash put in onCreate is only written when a later callback commits.
     */
    SharedPreferences.Editor edit;

    //Application
    ApplicationController application;

    //Db
    Database db;

    //AppAliveBroadcast
    AppAliveBroadcast appAliveBroadcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Remove Top overlap bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        //Setting up StatusBar Colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The second call runs last, so the white colour is the one that stays.
            getWindow().setStatusBarColor(getResources().getColor(R.color.trans_black_30));
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        } else {
            // Before Lollipop the status bar colour cannot be set, so the bar is hidden instead.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_verify_phone_number);

        //Typeface
        tf = Typeface.createFromAsset(getAssets(),"Lato-Regular.ttf");

        // Both prefs and edit must be set before any callback runs, since both callbacks write
        // through edit and verifyPhoneNumber reads user_id from prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        application = (ApplicationController) getApplication();

        // Created once here but only registered between onResume and onPause.
        appAliveBroadcast = new AppAliveBroadcast();

        //ProgressDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        // The link path and the verify path change this flag again before showing the dialog.
        progressDialog.setCancelable(false);

        //Db
        db = new Database(this);

        phone = getIntent().getStringExtra("phone");
        // Defaults to 0 when the intent has no "hash" extra, and is replaced by the entered or
        // linked code before any request is sent.
        hash = getIntent().getIntExtra("hash", 0);
        // Pending only: nothing in onCreate commits the editor.
        edit.putString("verif_hash", String.valueOf(hash));

        Log.d("Cocoalink 2.0", "Verification Phone: " + phone);
        Log.d("Cocoalink 2.0", "Verification Hash received");


        //Email Id
        email_id = PreferenceManager.getDefaultSharedPreferences(this).getString("email_id", "");

        //Back btn
        backBtnImageView = (ImageView) findViewById(R.id.image_view_back_btn);

        //TextViews
        titleTexView = (TextView) findViewById(R.id.text_view_title);
        subtitleTextView = (TextView) findViewById(R.id.text_view_subtitle);
        enterCodeTextView = (TextView) findViewById(R.id.text_view_enter_code);
        phoneNumberTextView = (TextView) findViewById(R.id.text_view_phone_number);
        // Shows the stored email when one is saved, otherwise the phone number passed in the
        // intent.
        phoneNumberTextView.setText(email_id.equals("") ? phone : email_id);

        //TextInputLayout
        customOtpLayout = (OtpCustomTextInputLayout) findViewById(R.id.custom_text_input_layout_otp);

        //Button
        verifyBtn = (Button) findViewById(R.id.btn_verify);
        //Linear Layouts
        resendCodeLayout = (LinearLayout) findViewById(R.id.linear_layout_resend_recovery_code);
        // Kept hidden until a countdown started by restartTimer finishes.
        resendCodeLayout.setVisibility(View.INVISIBLE);

        //Setting Typefaces
        titleTexView.setTypeface(tf, Typeface.NORMAL);
        subtitleTextView.setTypeface(tf, Typeface.NORMAL);
        phoneNumberTextView.setTypeface(tf, Typeface.NORMAL);
        verifyBtn.setTypeface(tf, Typeface.BOLD);


        //Listeners
        backBtnImageView.setOnClickListener(this);
        verifyBtn.setOnClickListener(this);


        //Reads the verification code from the last 4 characters of the link that opened this activity, if any
        verificationCode = String.valueOf(getIntent().getData());
        // With no intent data, String.valueOf yields the text "null", which fails the "http" test
        // and leads to the else branch; a link containing "http" is at least four characters long,
        // so the substring below cannot go out of range.
        if (verificationCode != null && (!verificationCode.equals(""))
                && (String.valueOf(getIntent().getData()).contains("http"))) {
            // On the link path the countdown starts only when this returns true, while the manual
            // path below always starts it.
            if(StaticUtils.isShouldShowTimer()) {
                restartTimer();
            }
            Log.d("verificationCode", "Verification link received");
            // For a link ending in "/1234" this leaves "1234"; for one ending in "ab12" it leaves
            // "ab12", which fails the digit test and shows the invalid-code toast.
            verificationCode = verificationCode.substring(verificationCode.length() - 4);

            Log.d("verificationCode_short", "Verification code extracted");
            if (!verificationCode.isEmpty()) {
                // Exactly four digits means parseInt cannot fail or overflow; leading zeros are
                // dropped, so "0042" is sent as "42".
                if (verificationCode.matches("\\d{4}")) {
                    hash = Integer.parseInt(verificationCode);
                    progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
                    progressDialog.setIndeterminate(false);
                    // verifyPhoneNumber sets the dialog back to non-cancelable straight after
                    // this.
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    verifyPhoneNumber();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(this, getResources().getString(R.string.invalid_activation_code), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.enter_verification_code), Toast.LENGTH_SHORT).show();
            }
        } else {
            // No usable link means the user must type the code, so the resend countdown starts
            // straight away.
            restartTimer();

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem refreshMenuItem = menu.findItem(R.id.action_refresh);
        // refresh, search and grey search are all hidden, so the shared main menu shows none of
        // them on this screen.
        refreshMenuItem.setVisible(false);
        //Hide Action Bar Search on Login and Signup Activities
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(false);
        MenuItem searchMenuItem2 = menu.findItem(R.id.action_search_grey);
        searchMenuItem2.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow closes the screen, and the item is still passed on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so the receiver is only registered while the
        // activity is in the foreground.
        unregisterReceiver(appAliveBroadcast);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_view_back_btn: {
                finish();
            }
            break;
            case R.id.btn_verify: {
                // Empty text and text that is not four digits get different error messages on the
                // input layout.
                if (!customOtpLayout.getOtpText().isEmpty()) {
                    if (customOtpLayout.getOtpText().matches("\\d{4}")) {
                        hash = Integer.parseInt(customOtpLayout.getOtpText());
                        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Clears an earlier error once a valid code is about to be sent.
                        customOtpLayout.setError(null);
                        verifyPhoneNumber();
                    } else {
                        customOtpLayout.setError(getResources().getString(R.string.invalid_activation_code));
                    }
                } else {
                    customOtpLayout.setError(getResources().getString(R.string.enter_verification_code));
                }
            }
            break;
        }
    }

    /**
     * Sends the current hash as the code, along with the stored user_id; user_id is "" when none
     * has been saved.
     */
    public void verifyPhoneNumber() {
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        String user_id = prefs.getString("user_id", "");

        String api_activation_url = "https://app-backend.example/api/activate";
        Log.d("Cocoalink 2.0", "Sync Url: " + api_activation_url);
        Log.d("Cocoalink 2.0", "Sync user id: " + user_id);
        Log.d("Cocoalink 2.0", "Sync hash submitted");

        // The request runs in the background; onCompleted gets either a parsed JSON object or a
        // null result together with the exception.
        Ion.with(this)
                .load(api_activation_url)
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("user_id", user_id)
                .setMultipartParameter("code", hash + "")
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A null result means the request or parsing failed, which is handled in the else
                // branch below.
                if (result != null) {
                    try {
                        String response_data = result.toString();
                        Log.d("Cocoalink 2.0", "Verify Phone Number JSON: " + response_data);
                        JSONObject jObj_response = new JSONObject(response_data);
                        String status = jObj_response.getString("status");
                        // Both keys are required; getString throws when one is missing, which ends
                        // in the generic error toast.
                        String status_code = jObj_response.getString("status_code");

                        Log.d("Cocoalink 2.0", "status: " + status);
                        Log.d("Cocoalink 2.0", "status_code: " + status_code);

                        // Only status_code "1000" stores the account; any other value shows the
                        // server's error_text.
                        if (status_code.equals("1000")) {
                            JSONObject jObj_data = jObj_response.getJSONObject("data");
                            JSONObject jObj_details = jObj_data.getJSONObject("details");

                            String id = jObj_details.getString("id");
                            String name = jObj_details.getString("name");
                            String phone = jObj_details.getString("phone");
                            // isNull is true for both a JSON null and a missing key, so these
                            // optional fields fall back to "" instead of throwing.
                            String email = jObj_details.isNull("email") ? "" : jObj_details.getString("email");
                            String image = jObj_details.isNull("profile_image") ? "" : jObj_details.getString("profile_image");
                            String gender_id = jObj_details.isNull("gender_id") ? "" : jObj_details.getString("gender_id");
                            String age_group_id = jObj_details.isNull("age_group_id") ? "" : jObj_details.getString("age_group_id");
                            // Always stored as 2, whatever the response holds.
                            int account_type = 2;

                            JSONObject jObj_points = jObj_data.getJSONObject("points");
                            // Missing or null values default to 0 points, "" achievement,
                            // achievement id 1 and rank 0.
                            int total_points = jObj_points.isNull("total_points") ? 0 : jObj_points.getInt("total_points");
                            String achievement = jObj_points.isNull("achievement") ? "" : jObj_points.getString("achievement");
                            int achievement_id = jObj_points.isNull("achievement_id") ? 1 : jObj_points.getInt("achievement_id");
                            int rank = jObj_points.isNull("rank") ? 0 : jObj_points.getInt("rank");

                            Log.d("Cocoalink 2.0", "User id: " + id);
                            Log.d("Cocoalink 2.0", "User name: " + name);
                            Log.d("Cocoalink 2.0", "User email: " + email);
                            Log.d("Cocoalink 2.0", "User phone: " + phone);
                            Log.d("Cocoalink 2.0", "User image: " + image);
                            Log.d("Cocoalink 2.0", "User gender id: " + gender_id);
                            Log.d("Cocoalink 2.0", "User age group id: " + age_group_id);
                            Log.d("Cocoalink 2.0", "User account type: " + account_type);
                            Log.d("Cocoalink 2.0", "Total Points: " + total_points);
                            Log.d("Cocoalink 2.0", "Achievement: " + achievement);
                            Log.d("Cocoalink 2.0", "Achievement Id: " + achievement_id);
                            Log.d("Cocoalink 2.0", "Rank: " + rank);

                            edit.putInt("user_account_type", account_type);
                            edit.putString("user_id", id);
                            edit.putString("user_name", name);
                            edit.putString("user_email", email);
                            edit.putString("user_phone", phone);
                            edit.putString("user_image", image);
                            edit.putString("user_gender_id", gender_id);
                            edit.putString("user_age_group_id", age_group_id);
                            edit.putInt("user_total_points", total_points);
                            edit.putString("user_achievement", achievement);
                            edit.putInt("user_achievement_id", achievement_id);
                            edit.putInt("user_rank", rank);

                            // Marks the user both signed up and signed in once the code is
                            // accepted.
                            edit.putBoolean("is_signed_up", true);
                            edit.putBoolean("is_signed_in", true);

                            // A blank or whitespace-only gender_id counts as missing details,
                            // which sends the user to the details screen below.
                            if (gender_id.trim().isEmpty()) {
                                edit.putBoolean("has_user_details", false);
                            } else {
                                edit.putBoolean("has_user_details", true);
                            }

                            // getJSONArray throws when milestones is absent; the commit then never
                            // runs, though the values put so far stay pending in the shared
                            // editor.
                            JSONArray jArray_milestones = jObj_data.getJSONArray("milestones");
                            edit.putString("milestones", jArray_milestones.toString());
                            Log.d("Cocoalink 2.0", "Milestone data: " + jArray_milestones.toString());

                            // commit writes synchronously, so the has_user_details read just below
                            // sees the value put above.
                            edit.commit();
                            progressDialog.dismiss();

                            // Reads back the flag just stored: a gender id present opens
                            // MainActivity, otherwise SignUpActivityB with is_user_details_update
                            // set.
                            if (prefs.getBoolean("has_user_details", false)) {
                                startActivity(new Intent(VerifyPhoneNoActivity.this, MainActivity.class));
                            } else {
                                startActivity(new Intent(VerifyPhoneNoActivity.this, SignUpActivityB.class).putExtra("is_user_details_update", true));
                            }

                            // Closes this screen so the user cannot go back to code entry.
                            finish();
                        } else {
                            String error_text = jObj_response.getString("error_text");
                            Toast.makeText(VerifyPhoneNoActivity.this, error_text, Toast.LENGTH_LONG).show();
                        }


                    } catch (Exception ex) {
                        // Catches JSON errors from missing keys or wrong types in either branch
                        // and shows the generic error.
                        ex.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(VerifyPhoneNoActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    progressDialog.dismiss();
                    // An IOException is reported as no network; any other failure gets the generic
                    // message.
                    if (e instanceof IOException) {
                        Toast.makeText(VerifyPhoneNoActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(VerifyPhoneNoActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                    }
                    Log.e("Ion Exception", "wtf", e);
                }
            }
        });

        // This runs as soon as the request has been handed to Ion, not inside the callback, so it
        // closes any dialog still showing when the method returns.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Posts the stored phone number and the device id; the callback then reacts to the status
     * code. The one-element array lets the anonymous callback write the flag, since a captured
     * local must be effectively final.
     */
    public boolean resendVerificationCode() {
        final boolean[] finished = new boolean[1];
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // ANDROID_ID is sent as device_code next to the phone number.
        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        String api_activation_url = "https://app-backend.example/api/signup/verify-code";
        Log.d("Cocoalink 2.0", "Sync Url: " + api_activation_url);
        Log.d("Cocoalink 2.0", "Sync Phone: " + phone);
        Log.d("Cocoalink 2.0", email_id == null ? "" : "Sync Device Id: " + email_id);

        Ion.with(this)
                .load(api_activation_url)
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("phone", phone)
                .setMultipartParameter("device_code", deviceId)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null) {
                    try {
                        String response_data = result.toString();
                        Log.d("Cocoalink 2.0", "Email Resend JSON: " + response_data);
                        JSONObject jObj_response = new JSONObject(response_data);
                        String status = jObj_response.getString("status");
                        String status_code = jObj_response.getString("status_code");

                        Log.d("Cocoalink 2.0", "status: " + status);
                        Log.d("Cocoalink 2.0", "status_code: " + status_code);

                        // "1000" stores the returned account, "1008" goes to sign-in, "1009" shows
                        // the StaticUtils popup, and anything else shows error_text.
                        if (status_code.equals("1000")) {
                            JSONObject jObj_user = jObj_response.getJSONObject("user");
                            String id = jObj_user.getString("id");
                            String phone = jObj_user.getString("phone");
                            String email = jObj_user.isNull("email") ? "" : jObj_user.getString("email");
                            int account_type = 2;
                            // getInt throws when "hash" is missing or not a number, which ends in
                            // the generic error toast.
                            int user_hash = jObj_user.getInt("hash");

                            Log.d("Cocoalink 2.0", "User id: " + id);
                            Log.d("Cocoalink 2.0", "User email: " + email);
                            Log.d("Cocoalink 2.0", "User phone: " + phone);
                            Log.d("Cocoalink 2.0", "User hash received");
                            Log.d("Cocoalink 2.0", "User account type: " + account_type);

                            edit.putInt("user_account_type", account_type);
                            edit.putString("user_id", id);
                            edit.putString("user_email", email);
                            // The email is stored under both keys, so the next onCreate shows it
                            // in place of the phone number.
                            edit.putString("email_id", email);
                            edit.putString("user_phone", phone);
                            edit.putBoolean("is_signed_up", true);
                            edit.commit();
                            progressDialog.dismiss();
                            finished[0] = true;
                            // Hides the resend link again; it reappears only when a countdown from
                            // restartTimer finishes.
                            resendCodeLayout.setVisibility(View.INVISIBLE);

                        } else if (status_code.equals("1008")) {
                            progressDialog.dismiss();
                            String error_text = jObj_response.getString("error_text");
                            Toast.makeText(VerifyPhoneNoActivity.this, error_text, Toast.LENGTH_SHORT).show();
                            // Opens SignInActivity and closes this screen.
                            startActivity(new Intent(VerifyPhoneNoActivity.this, SignInActivity.class));
                            finish();
                        } else if (status_code.equals("1009")) {
                            progressDialog.dismiss();
                            String error_text = jObj_response.getString("error_text");
                            // Passes the phone number and the server's error_text to the
                            // StaticUtils popup.
                            StaticUtils.showBetaTestingErrorPopUp(VerifyPhoneNoActivity.this, getLayoutInflater(), phone, error_text);
                        } else {
                            progressDialog.dismiss();
                            String error_text = jObj_response.getString("error_text");
                            Toast.makeText(VerifyPhoneNoActivity.this, error_text, Toast.LENGTH_LONG).show();
                        }

                        // Every handled status code leaves the flag true; only the catch and the
                        // null-result branch set it false.
                        finished[0] = true;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(VerifyPhoneNoActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                        // A parse failure clears the flag after any earlier true.
                        finished[0] = false;
                    }
                } else {
                    progressDialog.dismiss();
                    if (e instanceof IOException) {
                        Toast.makeText(VerifyPhoneNoActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(VerifyPhoneNoActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                    }
                    Log.e("Ion Exception", "IE", e);
                    // Network and other request failures also leave the flag false.
                    finished[0] = false;
                }
            }
        });

        return finished[0];
    }

    /**
     * Counts 120000 ms in 1000 ms ticks, which is two minutes; onTick does nothing, so only
     * onFinish has an effect. Each call starts a new timer, and none is cancelled here.
     */
    public void restartTimer() {
        new CountDownTimer(120000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Shows the resend layout when the two minutes are up.
                resendCodeLayout.setVisibility(View.VISIBLE);

            }

        }.start();

    }

    /**
     * Answers each APP_ALIVE broadcast with an APP_MAIN broadcast whose extras are action "alive"
     * and from "VerifyPhoneNoActivity".
     */
    private class AppAliveBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [VerifyPhoneNoActivity]");
            Intent intent1 = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            intent1.putExtra("action", "alive");
            intent1.putExtra("from", "VerifyPhoneNoActivity");
            // Sent through the activity's sendBroadcast, so the reply goes out only while the
            // receiver is registered between onResume and onPause.
            sendBroadcast(intent1);
        }
    }
}
