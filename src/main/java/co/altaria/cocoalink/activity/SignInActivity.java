/*
 * Signs a user in with phone number and password, then saves the returned profile and opens the
 * next screen. A tap on the log-in button validates both fields and checks the network. It then
 * shows a blocking progress dialog and calls registerFCM, which either runs FCMRegistrationTask to
 * fetch and store a push token or goes straight to signInUser. signInUser posts the credentials
 * and device details with Ion, writes the reply into the default SharedPreferences through one
 * shared Editor, and chooses MainActivity or SignUpActivityB. While the screen is in the
 * foreground, a receiver answers app-alive broadcasts so other parts of the app can see that this
 * screen is running.
 */
package co.altaria.cocoalink.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.views.PasswordCustomTextInputLayout;
import co.altaria.cocoalink.views.PhoneNumberCustomTextInputLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the back button, log-in button, forgot-password link and
 * create-account row, all routed through onClick by view id.
 */
public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    ApplicationController application;
    /**
     * One Editor is taken in onCreate and reused by the Ion callback and the background token
     * task. Values put on it are written only when commit is called, so every put must be followed
     * by a commit before the value is read back from prefs.
     */
    SharedPreferences.Editor edit;
    SharedPreferences prefs;
    /**
     * Registered in onResume and unregistered in onPause, so it only answers while this screen is
     * in the foreground.
     */
    AppAliveBroadcast appAliveBroadcast;
    Typeface tf;
    ImageView backBtnImageView;
    TextView titleTextView, subtitleTextView, phoneNumberLabel, passwordLabel, forgotPassword;
    TextView ctaTextView, ctaActionTextView;
    PhoneNumberCustomTextInputLayout customPhoneLayout;
    PasswordCustomTextInputLayout customPasswordLayout;
    Button loginBtn;
    LinearLayout createAccountLayout;
    /**
     * Non-cancelable, so once shown it blocks the screen until one of the dismiss calls in the
     * sign-in, Play Services or error paths runs.
     */
    ProgressDialog progressDialog;
    Database db;
    /**
     * Read from prefs in onCreate, re-read in registerFCM and overwritten by FCMRegistrationTask;
     * an empty value means no token has been stored yet.
     */
    String firebaseInstanceIdToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Lets the layout draw behind the status bar while keeping insets stable, before the
        // content view is set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // On older releases, which have no status bar colour API, the status bar is hidden
        // entirely instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.trans_black_30));
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        //set content view to login activity
        setContentView(R.layout.activity_sign_in);

        /*################### Set Variables ###################*/

        //set custom fonts
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        //get shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //get editor for shared preference
        edit = prefs.edit();

        //create application variable
        application = (ApplicationController) getApplication();

        //create broadcast receiver
        appAliveBroadcast = new AppAliveBroadcast();

        //create progress dialog
        progressDialog = new ProgressDialog(SignInActivity.this);
        // The same message is set again before each show in onClick and in signInUser, so this
        // only sets the initial text.
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        progressDialog.setCancelable(false);

        //start database
        db = new Database(SignInActivity.this);

        /*################### Set Views from XML layout ###################*/

        //get back button
        backBtnImageView = (ImageView) findViewById(R.id.image_view_back_btn);

        //get main title
        titleTextView = (TextView) findViewById(R.id.text_view_title);

        //get sub title
        subtitleTextView = (TextView) findViewById(R.id.text_view_subtitle);

        //get phone number label
        phoneNumberLabel = (TextView) findViewById(R.id.text_view_phone_label);

        //get password label
        passwordLabel = (TextView) findViewById(R.id.text_view_password_label);

        //get custom text input layout for phone number
        customPhoneLayout = (PhoneNumberCustomTextInputLayout) findViewById(R.id.custom_text_input_layout_phone);
        // Sets the region the phone field uses when the user types a number without an
        // international prefix.
        customPhoneLayout.setDefaultCountry("GH");

        //get custom text layout for password
        customPasswordLayout = (PasswordCustomTextInputLayout) findViewById(R.id.custom_text_input_layout_password);

        //get log in button
        loginBtn = (Button) findViewById(R.id.btn_log_in);

        //get create account section
        createAccountLayout = (LinearLayout) findViewById(R.id.linear_layout_create_account);

        //get forgot password text view
        forgotPassword = (TextView) findViewById(R.id.text_view_forgot_password);

        //get cta text view
        ctaTextView = (TextView) findViewById(R.id.text_view_auth_cta_text);

        //get cta action text view
        ctaActionTextView = (TextView) findViewById(R.id.text_view_auth_cta_action_text);


        /*################### Set Font Type and Styles ###################*/

        //set font for title text view
        titleTextView.setTypeface(tf);

        //set font for sub title text view
        subtitleTextView.setTypeface(tf);

        //set font for phone number label
        phoneNumberLabel.setTypeface(tf, Typeface.BOLD);

        //set font for password label
        passwordLabel.setTypeface(tf, Typeface.BOLD);

        //set font for phone number input
        customPhoneLayout.getEditText().setTypeface(tf);

        //set font for password input
        customPasswordLayout.getEditText().setTypeface(tf);

        //set font for log in button
        loginBtn.setTypeface(tf, Typeface.BOLD);

        //set font for forgot password
        forgotPassword.setTypeface(tf, Typeface.BOLD);

        //set font for cta
        ctaTextView.setTypeface(tf, Typeface.NORMAL);

        //set font for cta action
        ctaActionTextView.setTypeface(tf, Typeface.BOLD);

        /*################### Set Click Listeners ###################*/

        //register back button
        backBtnImageView.setOnClickListener(this);

        //register log in button
        loginBtn.setOnClickListener(this);

        //register forgot password button
        forgotPassword.setOnClickListener(this);

        //register create an account button
        createAccountLayout.setOnClickListener(this);

        //get firebase instance id token from preferences
        firebaseInstanceIdToken = prefs.getString("firebase_instance_id_token", "");


    }

    /**
     * Inflates the shared main menu but hides refresh and both search actions, since none of them
     * apply on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);

        return true;
    }

    /**
     * Home/Up only closes the screen; every other item, and Home itself, is still passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // close the screen on the Home/Up button
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters before calling super; this must stay paired with the registration in onResume,
     * or unregistering would fail on a receiver that was never registered.
     */
    @Override
    protected void onPause() {
        /*unregister receiver*/
        unregisterReceiver(appAliveBroadcast);
        super.onPause();
    }

    /**
     * Closes the screen without calling super, so back always ends this activity the same way the
     * back button view does.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /*********** APP ALIVE BROADCAST ******************************************/
        // Register APP_ALIVE_BROADCAST
        IntentFilter appAliveActionFilter = new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST");
        // The filter matches the custom app-alive action, which is answered by AppAliveBroadcast
        // below.
        registerReceiver(appAliveBroadcast, appAliveActionFilter);


    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; only the log-in case starts network work, while the others open
        // another screen or close this one.
        switch (view.getId()) {
            case R.id.image_view_back_btn:
                finish();
                break;
            case R.id.btn_log_in:
                // Validation runs first, so invalid input shows field errors and no dialog or
                // network work starts.
                if (isValidated()) {
                    // Checked before showing the dialog so that, when offline, only a toast
                    // appears and the screen stays usable.
                    if (ConnectivityReceiver.isConnected()) {
                        //set progress dialog message for login
                        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        //start fcm push registration
                        registerFCM();
                    } else {
                        // Offline path: nothing else is started and the dialog is never shown.
                        Toast.makeText(SignInActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                    }

                }
                break;
            case R.id.linear_layout_create_account:
                // Opens sign-up without finishing, so back returns here.
                startActivity(new Intent(SignInActivity.this, SignUpActivityA.class));
                break;
            case R.id.text_view_forgot_password:
                startActivity(new Intent(SignInActivity.this, ForgotPasswordActivity.class));
                break;
            default:

                break;
        }
    }

    /**
     * Returns false for an invalid phone number or an empty password; the password is tested
     * trimmed, as it is sent.
     */
    public boolean isValidated() {

        // Both checks always run before returning, so an invalid phone and an empty password show
        // their errors together rather than stopping at the first.
        boolean ok = true;

        // first check phone
        if (!customPhoneLayout.isValid()) {
            customPhoneLayout.setError(getResources().getString(R.string.invalid_phone_number));
            ok = false;
            Log.d("Cocoalink 2.0", "Phone Number: " + customPhoneLayout.getPhoneNumber());
        } else {
            customPhoneLayout.setError(null);
            Log.d("Cocoalink 2.0", "Phone Number: " + customPhoneLayout.getPhoneNumber());
        }

        // validate password
        if (customPasswordLayout.getEditText().getText().toString().trim().isEmpty()) {
            // A password of only spaces counts as empty, since the test is on the trimmed text.
            customPasswordLayout.setError(getResources().getString(R.string.enter_pass_code));
            ok = false;
        } else {
            customPasswordLayout.setError(null);
        }

        return ok;
    }

    /**
     * Registers with FCM server
     */
    public void registerFCM() {
        // If Play Services are missing, nothing is sent; the check dismisses the progress dialog
        // itself and shows the Play Services prompt instead.
        if (isGooglePlayServicesAvailable()) {
            // Re-read here rather than trusting the field, because a previous FCMRegistrationTask
            // may have stored a token since onCreate.
            firebaseInstanceIdToken = prefs.getString("firebase_instance_id_token", "");
            // With no stored token, the background task fetches one and then calls signInUser
            // itself; with a stored token, sign-in starts at once on the calling thread.
            if (firebaseInstanceIdToken.trim().isEmpty()) {
                FCMRegistrationTask fcmRegistrationTask = new FCMRegistrationTask();
                fcmRegistrationTask.execute();

            } else {

                // Token already known, so no background fetch is needed before signing in.
                signInUser();
            }

        }
    }

    /**
     * Checks if Google Play Services is available on this device
     */
    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Returns a ConnectionResult code; only SUCCESS lets sign-in continue.
        int statusCode = googleApiAvailability.isGooglePlayServicesAvailable(SignInActivity.this);
        switch (statusCode) {
            case ConnectionResult.SUCCESS:
                return true;
            default:
                // Errors the user can fix get Google's error dialog with request code 1000; other
                // errors go to makeGooglePlayServicesAvailable. In both cases the method then
                // falls through and returns false.
                if (googleApiAvailability.isUserResolvableError(statusCode)) {
                    googleApiAvailability.getErrorDialog(SignInActivity.this, statusCode, 1000).show();
                } else {
                    googleApiAvailability.makeGooglePlayServicesAvailable(SignInActivity.this);
                }
        }
        // Reached only on failure; it closes the dialog shown by onClick, since registerFCM will
        // not start a request.
        progressDialog.dismiss();
        return false;
    }

    /**
     * Builds the readable device name sent as device_model and logged before the request.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. For example, manufacturer "abc" with model "abc Z5"
        // gives "Abc Z5", but with model "ABC Z5" it gives "Abc ABC Z5".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases only the first character and leaves the rest untouched; for example, "abc" gives
     * "Abc".
     */
    private String capitalize(String s) {
        // Null or empty input yields an empty string rather than throwing on charAt.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Strings that already start uppercase are returned as they are, without building a new
        // string.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Sign in user
     */
    public void signInUser() {

        // The message update is posted to the UI thread because this method can be called from
        // FCMRegistrationTask's doInBackground, off the main thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
            }
        });//runOnUiThread

        // gather data for sync
        String phone = customPhoneLayout.getPhoneNumber().trim();
        String password = customPasswordLayout.getEditText().getText().toString().trim();
        // May be empty when the token task found no token; the request is still sent with an empty
        // device_code.
        String deviceCode = prefs.getString("firebase_instance_id_token", "");
        //get device unique id
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        //get android version code, respectively
        String androidSdkVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);

        // These log lines echo the values that the Ion request below sends, using the same
        // device-name helper and fixed version strings.
        Log.d("Cocoalink 2.0", "Sync Url: " + "https://app-server.example/api/login");
        Log.d("Cocoalink 2.0", "Sync Phone: " + phone);
        Log.d("Cocoalink 2.0", "Sync Device Code: " + deviceCode);
        Log.d("Cocoalink 2.0", "Sync Device Id: " + deviceId);
        Log.d("Cocoalink 2.0", "Device Model: " + getDeviceName());
        Log.d("Cocoalink 2.0", "Android Version: " + androidSdkVersion);
        Log.d("Cocoalink 2.0", "Version Code: " + "123");
        Log.d("Cocoalink 2.0 ", "Version Name: " + "3.0.2");

        // Sends a multipart POST with the phone number, password, device details and push token,
        // and parses the reply as a Gson JsonObject. The callback receives either a result or an
        // exception.
        Ion.with(SignInActivity.this)
                .load("https://app-server.example/api/login")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("phone", phone)
                .setMultipartParameter("password", password)
                .setMultipartParameter("device_model", getDeviceName())
                .setMultipartParameter("android_version", androidSdkVersion)
                .setMultipartParameter("version_code", "123")
                .setMultipartParameter("version_name", "3.0.2")
                .setMultipartParameter("device_code", deviceCode)
                .setMultipartParameter("device_id", deviceId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        //if result is not null
                        if (result != null) {
                            try {

                                // The Gson object is converted to text and re-parsed with org.json
                                // so the rest of the handling can use the org.json getters.
                                String strResult = result.toString();
                                Log.d("Cocoalink 2.0", "Login JSON: " + strResult);

                                // Any missing required key from here on throws JSONException,
                                // which the catch at the end turns into a generic error toast and
                                // a dismissed dialog.
                                JSONObject jsonResult = new JSONObject(strResult);
                                // Both keys are required; only status_code decides the branch, and
                                // status is only logged.
                                String status = jsonResult.getString("status");
                                String statusCode = jsonResult.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                //get status code and process
                                if (statusCode.equals("1000")) {
                                    //SUCCESS
                                    //get json data
                                    JSONObject data = jsonResult.getJSONObject("data");

                                    //get details of json object
                                    JSONObject details = data.getJSONObject("details");

                                    //get user's details
                                    String userId = details.getString("id");
                                    // name, phone and profile_image are required, while the isNull
                                    // checks below turn JSON null or absent optional fields into
                                    // empty strings.
                                    String userName = details.getString("name");
                                    String userPhone = details.getString("phone");
                                    String userEmail = (details.isNull("email")) ? "" : details.getString("email");
                                    String userImage = details.getString("profile_image");
                                    String userGenderId = (details.isNull("gender_id")) ? "" : details.getString("gender_id");
                                    String userAgeGroupId = (details.isNull("age_group_id")) ? "" : details.getString("age_group_id");
                                    String apiUserId = (details.isNull("api_user_id")) ? "" : details.getString("api_user_id");
                                    String letiartUserId = (details.isNull("letiart_user_id")) ? "" : details.getString("letiart_user_id");

                                    //get user points
                                    JSONObject points = data.getJSONObject("points");
                                    // Points fields default when null or absent: total points and
                                    // rank default to 0, and the achievement id defaults to 1.
                                    int userTotalPoints = (points.isNull("total_points")) ? 0 : points.getInt("total_points");
                                    String achievement = (points.isNull("achievement")) ? "" : points.getString("achievement");
                                    int achievementId = (points.isNull("achievement_id")) ? 1 : points.getInt("achievement_id");
                                    int userRank = (points.isNull("rank")) ? 0 : points.getInt("rank");

                                    Log.d("Cocoalink 2.0", "User id: " + userId);
                                    Log.d("Cocoalink 2.0", "User name: " + userName);
                                    Log.d("Cocoalink 2.0", "User email: " + userEmail);
                                    Log.d("Cocoalink 2.0", "User phone: " + userPhone);
                                    Log.d("Cocoalink 2.0", "User image: " + userImage);
                                    Log.d("Cocoalink 2.0", "User gender id: " + userGenderId);
                                    Log.d("Cocoalink 2.0", "User age group id: " + userAgeGroupId);
                                    Log.d("Cocoalink 2.0", "User account type: 2");

                                    Log.d("Cocoalink 2.0", "Total Points: " + userTotalPoints);
                                    Log.d("Cocoalink 2.0", "Achievement: " + achievement);
                                    Log.d("Cocoalink 2.0", "Achievement Id: " + achievementId);
                                    Log.d("Cocoalink 2.0", "Rank: " + userRank);

                                    // store user data in shared preferences
                                    edit.putInt("user_account_type", 2);
                                    // Overwrites any previously stored profile with this login's
                                    // values; account type 2 is stored unconditionally on this
                                    // path.
                                    edit.putString("user_id", userId);
                                    edit.putString("user_name", userName);
                                    edit.putString("user_email", userEmail);
                                    edit.putString("user_phone", userPhone);
                                    edit.putString("user_image", userImage);
                                    edit.putString("api_user_id", apiUserId);
                                    edit.putString("letiart_user_id", letiartUserId);
                                    edit.putString("user_gender_id", userGenderId);
                                    edit.putString("user_age_group_id", userAgeGroupId);

                                    edit.putInt("user_total_points", userTotalPoints);
                                    edit.putString("user_achievement", achievement);
                                    edit.putInt("user_achievement_id", achievementId);
                                    edit.putInt("user_rank", userRank);

                                    // Only the success path marks the user as both signed up and
                                    // signed in.
                                    edit.putBoolean("is_signed_up", true);
                                    edit.putBoolean("is_signed_in", true);

                                    //set user's phone and email in Crashlytics
                                    try {
                                        // Crashlytics tagging is wrapped so that a failure there
                                        // cannot abort the login handling.
                                        Crashlytics.setUserName(userPhone);
                                        Crashlytics.setUserEmail(userEmail);
                                    } catch (Exception e1) {
                                    }


                                    // A missing gender id marks the profile as incomplete. For
                                    // example, gender_id null gives "", so has_user_details is
                                    // false and the user is sent to SignUpActivityB.
                                    if (userGenderId.trim().isEmpty()) {
                                        edit.putBoolean("has_user_details", false);
                                    } else {
                                        edit.putBoolean("has_user_details", true);
                                    }

                                    // save shared preferences
                                    edit.commit();

                                    // get user cache
                                    JSONArray usersCacheJSONArray = data.getJSONArray("ranking");
                                    // The ranking and milestones arrays are stored as JSON text
                                    // after the first commit and are persisted by the second
                                    // commit below. If either array is absent, the profile is
                                    // already saved but the catch path runs.
                                    Log.d("Cocoalink 2.0", "Ranking data: " + usersCacheJSONArray.toString());
                                    edit.putString("users_cache", usersCacheJSONArray.toString());

                                    // get milestones data
                                    edit.putString("milestones", data.getJSONArray("milestones").toString());
                                    Log.d("Cocoalink 2.0", "Milestone data: " + data.getJSONArray("milestones").toString());

                                    // save shared preferences
                                    edit.commit();

                                    // Read back from prefs, which is why the commit above must
                                    // happen first.
                                    if (prefs.getBoolean("has_user_details", false)) {
                                        progressDialog.dismiss();
                                        //launch main activity
                                        startActivity(new Intent(SignInActivity.this, MainActivity.class));
                                        finish();
                                    } else {
                                        // The incomplete-profile path does not finish this screen,
                                        // so back from SignUpActivityB returns here; it passes
                                        // is_user_details_update as true.
                                        progressDialog.dismiss();
                                        //launch sign up B
                                        startActivity(new Intent(SignInActivity.this, SignUpActivityB.class).putExtra("is_user_details_update", true));
                                    }


                                } else {
                                    // Every non-1000 reply must carry error_text; it is shown to
                                    // the user and the dialog closed before any further checks.
                                    String errorText = jsonResult.getString("error_text");
                                    Toast.makeText(SignInActivity.this, errorText, Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();

                                    // Only status code 1002 does more work: it saves the user
                                    // object from the reply and moves on to MainActivity.
                                    if (statusCode.contentEquals("1002")) {
                                        //get user data
                                        JSONObject user = jsonResult.getJSONObject("user");

                                        //get user's details
                                        String userId = user.getString("id");
                                        String userName = user.getString("name");
                                        String userPhone = user.getString("phone");
                                        String userEmail = (user.isNull("email")) ? "" : user.getString("email");
                                        String userImage = (user.isNull("profile_image")) ? "" : user.getString("profile_image");
                                        // Unlike the success path, gender_id and age_group_id are
                                        // read with getString and no null check, and no points,
                                        // ranking or api ids are stored here.
                                        String userGenderId = user.getString("gender_id");
                                        String userAgeGroupId = user.getString("age_group_id");

                                        Log.d("Cocoalink 2.0", "User id: " + userId);
                                        Log.d("Cocoalink 2.0", "User name: " + userName);
                                        Log.d("Cocoalink 2.0", "User email: " + userEmail);
                                        Log.d("Cocoalink 2.0", "User phone: " + userPhone);
                                        Log.d("Cocoalink 2.0", "User image: " + userImage);
                                        Log.d("Cocoalink 2.0", "User gender id: " + userGenderId);
                                        Log.d("Cocoalink 2.0", "User age group id: " + userAgeGroupId);
                                        Log.d("Cocoalink 2.0", "User account type: 2");

                                        // store user data in shared preferences
                                        edit.putInt("user_account_type", 2);
                                        edit.putString("user_id", userId);
                                        edit.putString("user_name", userName);
                                        edit.putString("user_email", userEmail);
                                        edit.putString("user_phone", userPhone);
                                        edit.putString("user_image", userImage);
                                        edit.putString("user_gender_id", userGenderId);
                                        edit.putString("user_age_group_id", userAgeGroupId);

                                        // On this path is_signed_up is set but is_signed_in is not
                                        // written.
                                        edit.putBoolean("is_signed_up", true);

                                        if (userGenderId.trim().isEmpty()) {
                                            edit.putBoolean("has_user_details", false);
                                        } else {
                                            edit.putBoolean("has_user_details", true);
                                        }

                                        // save shared preferences
                                        edit.commit();

                                        // Passes the phone number from the reply as an extra and
                                        // finishes this screen, so back does not return to
                                        // sign-in.
                                        Intent verifyIntent = new Intent(SignInActivity.this, MainActivity.class);
                                        verifyIntent.putExtra("phone", user.getString("phone"));
                                        startActivity(verifyIntent);
                                        finish();
                                    }

                                }


                            } catch (Exception ex) {
                                // Covers JSON parse errors and missing keys in either branch; the
                                // dialog is closed so the screen becomes usable again.
                                ex.printStackTrace();


                                progressDialog.dismiss();
                                Toast.makeText(SignInActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            // No result means the request failed; the exception type picks the
                            // message.
                            progressDialog.dismiss();

                            // An IOException gets the network message; any other error gets the
                            // generic one.
                            if (e instanceof IOException) {
                                Toast.makeText(SignInActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SignInActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }


    //##### BROADCAST RECEIVER AND ASYNC TASKS #######################################

    private class AppAliveBroadcast extends BroadcastReceiver {

        /**
         * Replies on the app-main action with action alive and from SignInActivity, so the sender
         * can tell which screen answered.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // ON APP ALIVE
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [SignInActivity]");

            // answer that this screen is alive
            Intent localIntent = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            // These two extras are the whole reply payload; there is no other data in the answer
            // intent.
            localIntent.putExtra("action", "alive");
            localIntent.putExtra("from", "SignInActivity");
            sendBroadcast(localIntent);

        }
    }

    /**
     * Registers FCM in AsyncTask
     */
    private class FCMRegistrationTask extends AsyncTask<Void, Void, String> {

        /**
         * Adds nothing to the default behaviour; the progress dialog is already shown by onClick
         * before this task runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a background thread, so signInUser is called from here off the main thread; that
         * method posts its dialog update with runOnUiThread for this reason.
         */
        @Override
        protected String doInBackground(Void... params) {
            // getToken() can return null when no token exists yet; only a non-null token is stored,
            // and sign-in goes on without one (the token is registered once it comes).
            firebaseInstanceIdToken = FirebaseInstanceId.getInstance().getToken();

            if (firebaseInstanceIdToken != null) {
                Log.d("Cocoalink 2.0", "Firebase Instance Id Token: " + firebaseInstanceIdToken);
                edit.putString("firebase_instance_id_token", firebaseInstanceIdToken);
                edit.commit();
            }
            // Sign-in proceeds whether or not a token was obtained; the returned token is not used
            // by any onPostExecute.
            signInUser();

            return firebaseInstanceIdToken;
        }

    }
}
