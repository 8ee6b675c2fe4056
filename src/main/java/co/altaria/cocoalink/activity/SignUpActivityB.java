/*
 * Collects the user's gender and age group on a sign-up form, checks that both were picked, and
 * sends them to the server. In sign-up mode it posts a new account that also carries the name,
 * phone, pass code and optional email passed in by the launching intent. In update mode it posts
 * only gender and age group for the user id already in preferences. A tap on continue runs
 * isValidated, a connectivity check and the progress dialog, then either userDetailsUpdate or
 * registerFCM; registerFCM may first fetch a push token on FCMRegistrationTask and then calls
 * emailSignUp or emailSignUpNoEmail. The click handlers and the spinner listener set genderId and
 * ageGroupId, which the validation and request methods read; preferences hold the cached token
 * read before a request and the profile saved after it.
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.AgeGroupAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.AgeGroup;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Handles its own clicks through onClick, so every view that calls setOnClickListener(this) must
 * have a case in that switch.
 */
public class SignUpActivityB extends AppCompatActivity implements View.OnClickListener {

    Typeface tf;
    SharedPreferences prefs;
    /**
     * One editor is created in onCreate and reused by every callback; values put on it reach
     * storage only at the next commit.
     */
    SharedPreferences.Editor edit;

    ApplicationController application;
    /**
     * Registered in onResume and unregistered in onPause, so it answers broadcasts only while this
     * screen is in the foreground.
     */
    AppAliveBroadcast appAliveBroadcast;

    Database db;
    /**
     * Shared by all request paths; every response branch dismisses it, and
     * isGooglePlayServicesAvailable dismisses it when it returns false.
     */
    ProgressDialog progressDialog;

    Toolbar toolbar;
    TextView title, genderLabel, maleTxt, femaleTxt;
    RelativeLayout maleLayout, femaleLayout;
    ImageView maleBg, femaleBg, maleImg, femaleImg;

    TextView ageRangeLabel, ageRangeTxt;
    RelativeLayout ageRangeLayout;
    Spinner spinner;

    Button continueBtn;

    /**
     * Chooses the mode; when true, name, phone, passCode and emailID are never read from the
     * intent and stay null.
     */
    boolean isUserDetailsUpdate;
    String name, phone, passCode, emailID;

    /**
     * 0 means no gender chosen yet; setMaleSelected sets 1 and setFemaleSelected sets 2, and
     * isValidated rejects 0.
     */
    int genderId = 0;
    /**
     * Holds the id of the chosen spinner entry; 0 is the prompt entry, and the real ranges are ids
     * 1 to 5.
     */
    int ageGroupId = 0;

    /**
     * Written by registerFCM from preferences and by FCMRegistrationTask on its background thread;
     * the two sign-up methods declare a local variable of the same name that they read from
     * preferences, so this field is not what they send.
     */
    String firebaseInstanceIdToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        // Lets the content lay out behind the status bar while keeping the insets stable as bars
        // show or hide.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both calls set the same property, so the second one wins and the bar ends up white.
            getWindow().setStatusBarColor(getResources().getColor(R.color.trans_black_30));
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        }else{
            // setSystemUiVisibility replaces the flags set just above rather than adding to them,
            // so before API 21 only FULLSCREEN remains.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_sign_up_b);

        tf  = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        application = (ApplicationController) getApplication();
        appAliveBroadcast = new AppAliveBroadcast();

        // The dialog is made non-cancelable so back or an outside tap cannot close it while a
        // request is in flight; only the callbacks dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        progressDialog.setCancelable(false);

        db = new Database(this);

        // Defaults to false when the extra is absent, so a plain launch is treated as a new
        // sign-up.
        isUserDetailsUpdate = getIntent().getBooleanExtra("is_user_details_update", false);

        if (!isUserDetailsUpdate) {
            name = getIntent().getStringExtra("name");
            phone = getIntent().getStringExtra("phone");
            passCode = getIntent().getStringExtra("pass_code");

            // A missing email becomes "" so registerFCM and FCMRegistrationTask can route to
            // emailSignUpNoEmail by comparing against "".
            if (getIntent().getStringExtra("email_id") != null) {
                emailID = getIntent().getStringExtra("email_id");
            } else {
                emailID = "";
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up button is shown with a close icon; onOptionsItemSelected finishes the screen when
        // it is tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_close));

        title = (TextView) findViewById(R.id.title);
        genderLabel = (TextView) findViewById(R.id.gender_label);
        maleTxt = (TextView) findViewById(R.id.male_txt);
        femaleTxt = (TextView) findViewById(R.id.female_txt);

        maleLayout = (RelativeLayout) findViewById(R.id.male_layout);
        femaleLayout = (RelativeLayout) findViewById(R.id.female_layout);
        maleBg = (ImageView) findViewById(R.id.male_background);
        femaleBg = (ImageView) findViewById(R.id.female_background);
        maleImg = (ImageView) findViewById(R.id.male_image);
        femaleImg = (ImageView) findViewById(R.id.female_image);

        ageRangeLayout = (RelativeLayout) findViewById(R.id.age_range_layout);
        ageRangeLabel = (TextView) findViewById(R.id.age_range_label);
        ageRangeTxt = (TextView) findViewById(R.id.age_range_txt);
        spinner = (Spinner) findViewById(R.id.spinner);

        // Must run after spinner and ageRangeTxt are looked up, because the adapter and the
        // selection listener use both.
        initializeSpinner();

        continueBtn = (Button) findViewById(R.id.continue_);

        title.setTypeface(tf);
        genderLabel.setTypeface(tf);
        maleTxt.setTypeface(tf);
        femaleTxt.setTypeface(tf);

        ageRangeLabel.setTypeface(tf);
        ageRangeTxt.setTypeface(tf);

        continueBtn.setTypeface(tf, Typeface.NORMAL);

        // All four listeners point at onClick, which switches on the view id.
        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);
        ageRangeLayout.setOnClickListener(this);
        continueBtn.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The menu resource is shared with other screens, so its three action items are hidden
        // here and only the up button stays usable.
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Closing leaves without sending anything; gender and age choices are discarded with the
        // activity.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregistering here balances the registration in onResume; unregistering a receiver that
        // is not registered throws IllegalArgumentException, so the two must stay paired.
        unregisterReceiver(appAliveBroadcast);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The action string must match what the sender of the app-alive broadcast uses, or
        // onReceive never runs.
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.male_layout :

                setMaleSelected();

                break;

            case R.id.female_layout :

                setFemaleSelected();

                break;

            case R.id.age_range_layout :

                // The whole row acts as the spinner's trigger; performClick opens the spinner's
                // picker as if the spinner itself were tapped.
                spinner.performClick();

                break;

            case R.id.continue_ :

                // isValidated shows its own toast when it fails, so nothing else happens here in
                // that case.
                if (isValidated()) {

                    // When offline, only the toast at the end is shown and the dialog is never
                    // opened.
                    if (ConnectivityReceiver.isConnected()) {
                        // The dialog is reset before each show so it always displays the same
                        // message, even if an earlier call changed it.
                        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // Update mode skips the Play services check and the token fetch, since it
                        // sends neither a token nor a device id.
                        if (isUserDetailsUpdate) {
                            userDetailsUpdate();
                        }else {
                            registerFCM();
                        }
                    } else {
                        Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                    }

                }

                break;
        }
    }

    /**
     * Builds six entries whose ids equal their list positions, so position and id agree; for
     * example, picking "30 - 39" at position 3 sets ageGroupId to 3.
     */
    public void initializeSpinner() {

        ArrayList<AgeGroup> ageGroups	= new ArrayList<>();

        // The prompt entry has id 0. The spinner starts on position 0, so the first selection
        // callback stores 0, and validation keeps failing until a real range is chosen.
        ageGroups.add(new AgeGroup(0, getResources().getString(R.string.select_your_age_range)));
        ageGroups.add(new AgeGroup(1, "18 - 20"));
        ageGroups.add(new AgeGroup(2, "20 - 29"));
        ageGroups.add(new AgeGroup(3, "30 - 39"));
        ageGroups.add(new AgeGroup(4, "40 - 49"));
        ageGroups.add(new AgeGroup(5, "50+"));

        // Centres the text of the closed spinner and vertically centres the drop-down rows; both
        // casts require AgeGroupAdapter to return TextViews for its rows.
        AgeGroupAdapter adapter = new AgeGroupAdapter(SignUpActivityB.this, ageGroups) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setGravity(Gravity.CENTER);

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setGravity(Gravity.CENTER_VERTICAL);

                return view;
            }
        };
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View view, int position, long id) {
                // The item is fetched from the adapter by position, so the id stored below comes
                // from the AgeGroup object and not from the position.
                AgeGroup ageGroup = (AgeGroup) parentAdapter.getAdapter().getItem(position);

                // The label row mirrors the spinner, so after the first callback it shows the
                // prompt text until a range is picked.
                ageRangeTxt.setText(ageGroup.getTitle());
                ageGroupId = ageGroup.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentAdapter) {
                // Skip
            }
        });
    }

    /**
     * Sets the id and swaps all four images, so the visuals always match the last tap; tapping the
     * same choice again just repeats this.
     */
    public void setMaleSelected() {
        // Male Selected
        genderId = 1;

        Log.d("FIBR", "Gender Id: " + genderId);

        maleBg.setImageResource(R.drawable.circle_blue);
        maleImg.setImageResource(R.drawable.male_white);
        femaleBg.setImageResource(R.drawable.circle_eee);
        femaleImg.setImageResource(R.drawable.female_grey);
    }

    /**
     * Mirror of setMaleSelected: it sets id 2 and highlights only the female images.
     */
    public void setFemaleSelected() {
        // Female Selected
        genderId = 2;

        Log.d("FIBR", "Gender Id: " + genderId);

        maleBg.setImageResource(R.drawable.circle_eee);
        maleImg.setImageResource(R.drawable.male_grey);
        femaleBg.setImageResource(R.drawable.circle_pink);
        femaleImg.setImageResource(R.drawable.female_white);
    }

    /**
     * Checks gender first and age only if gender passed, so at most one toast appears; for
     * example, with both unset only the gender message is shown and the method returns false.
     */
    public boolean isValidated() {
        // Validate user info

        boolean validated = true;

        if(genderId == 0) {
            Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.please_select_your_gender), Toast.LENGTH_SHORT).show();
            validated = false;
        }

        if(validated) {
            if (ageGroupId == 0) {
                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.please_select_your_age_range), Toast.LENGTH_SHORT).show();
                validated = false;
            }
        }

        // Return
        return validated;
    }

    /**
     * When Play services is unavailable this returns quietly, because
     * isGooglePlayServicesAvailable has already shown its own dialog and dismissed the progress
     * dialog. Otherwise a cached token sends the request at once, and a missing one fetches a
     * token in the background first.
     */
    public void registerFCM() {
        // Check for Google Play Service

        if (isGooglePlayServicesAvailable()) {

            firebaseInstanceIdToken = prefs.getString("firebase_instance_id_token", "");

            // trim() makes a whitespace-only cached value count as missing, so a token is fetched
            // again.
            if (firebaseInstanceIdToken.trim().isEmpty()) {
                new FCMRegistrationTask().execute();
            }else {
                // Mode is picked by email presence; "" leads to the variant that sends no email_id
                // field at all.
                if(emailID != null && !emailID.equals("")) {
                    emailSignUp();
                }else {
                    emailSignUpNoEmail();
                }
            }

        }
    }

    /**
     * Returns true only on SUCCESS. For a status the user can fix it shows the library's error
     * dialog with request code 1000; otherwise it calls makeGooglePlayServicesAvailable. Either
     * way it dismisses the progress dialog before returning false.
     */
    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(SignUpActivityB.this);
        if(status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(SignUpActivityB.this, status, 1000).show();
            }else {
                googleApiAvailability.makeGooglePlayServicesAvailable(SignUpActivityB.this);
            }
            progressDialog.dismiss();
            return false;
        }
        return true;
    }

    // Email Sign Up

    public void emailSignUp() {
        // Sends a multipart sign-up with the form fields, the cached token as device_code,
        // ANDROID_ID as device_id and the SDK level, then acts on status_code in the reply.
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));

        // Reads the token again from preferences, so a token just stored by FCMRegistrationTask is
        // used; if none was ever stored, device_code is sent as "".
        String firebaseInstanceIdToken = prefs.getString("firebase_instance_id_token", "");
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String os_version = String.valueOf(Build.VERSION.SDK_INT);

        Log.d("Cocoalink 2.0", "Sync Url: " + "https://app.example/api/signup");
        Log.d("Cocoalink 2.0", "Sync Name: " + name);
        Log.d("Cocoalink 2.0", "Sync Phone: " + phone);
        Log.d("Cocoalink 2.0", "Sync Gender Id: " + genderId);
        Log.d("Cocoalink 2.0", "Sync Age Group Id: " + ageGroupId);
        Log.d("Cocoalink 2.0", "Sync Device Code: " + firebaseInstanceIdToken);
        Log.d("Cocoalink 2.0", "Sync Device Id: " + android_id);
        Log.d("Cocoalink 2.0", (emailID == null ? "" : "Sync Device Id: " + emailID));

        // POST Parameters
        Ion.with(SignUpActivityB.this)
                .load("https://app.example/api/signup")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("name", name)
                .setMultipartParameter("phone", phone)
                .setMultipartParameter("password", passCode)
                .setMultipartParameter("gender_id", genderId + "")
                .setMultipartParameter("age_group_id", ageGroupId + "")
                .setMultipartParameter("device_code", firebaseInstanceIdToken)
                .setMultipartParameter("device_id", android_id)
                .setMultipartParameter("android_version", os_version)
                .setMultipartParameter("version_code", "123")
                .setMultipartParameter("version_name", "3.0.2")
                .setMultipartParameter("email_id", (emailID == null ? "" : emailID))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    // Ion passes a result on success and an exception otherwise; both cases are
                    // handled so the dialog is always dismissed.
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                // The Gson object is turned into text and parsed again with
                                // org.json, so the getString, isNull and getInt calls below throw
                                // JSONException on a missing key and reach the catch branch.
                                String response = result.toString();
                                Log.d("Cocoalink 2.0", "Email Sign Up JSON: " + response);

                                JSONObject json = new JSONObject(response);

                                // Both keys are required; if either is missing the reply is
                                // treated as a generic failure and nothing is saved.
                                String status = json.getString("status");
                                String statusCode = json.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                // Check the response

                                if(statusCode.equals("1000")){
                                    // Only status "1000" is handled as success: the nested user
                                    // object is read, its fields are saved to preferences, and the
                                    // flow moves on.
                                    JSONObject userJson = json.getJSONObject("user");

                                    String userId = userJson.getString("id");
                                    String userName = userJson.getString("name");
                                    // isNull is true both for a missing key and for a JSON null,
                                    // so either case is stored as "".
                                    String userEmail = userJson.isNull("email") ? "" : userJson.getString("email");
                                    String userPhone = userJson.getString("phone");
                                    String userGenderId = userJson.isNull("gender_id") ? "" : userJson.getString("gender_id");
                                    String userAgeGroupId = userJson.isNull("age_group_id") ? "" : userJson.getString("age_group_id");
                                    String userApiUserId = userJson.isNull("api_user_id") ? "" : userJson.getString("api_user_id");
                                    String userLetiartUserId = userJson.isNull("letiart_user_id") ? "" : userJson.getString("letiart_user_id");
                                    String userReferralLink = userJson.isNull("referral_link") ? "" : userJson.getString("referral_link");
                                    // getInt throws when hash is absent or not numeric, which
                                    // sends the whole reply to the catch branch before any
                                    // preference is written; emailSignUpNoEmail defaults it to 0
                                    // instead.
                                    int userHash = userJson.getInt("hash");

                                    Log.d("Cocoalink 2.0", "User id: " + userId);
                                    Log.d("Cocoalink 2.0", "User name: " + userName);
                                    Log.d("Cocoalink 2.0", "User email: " + userEmail);
                                    Log.d("Cocoalink 2.0", "User phone: " + userPhone);
                                    Log.d("Cocoalink 2.0", "User hash: " + userHash);
                                    Log.d("Cocoalink 2.0", "User gender id: " + userGenderId);
                                    Log.d("Cocoalink 2.0", "User age group id: " + userAgeGroupId);
                                    Log.d("Cocoalink 2.0", "User account type: " + 2);

                                    // Save to shared preference

                                    edit.putInt("user_account_type", 2);
                                    // These keys are overwritten on each successful sign-up; the
                                    // update path later rewrites only the gender, age and id keys.
                                    edit.putString("user_id", userId);
                                    edit.putString("user_name", userName);
                                    edit.putString("user_email", userEmail);
                                    edit.putString("user_phone", userPhone);
                                    edit.putString("user_gender_id", userGenderId);
                                    edit.putString("user_age_group_id", userAgeGroupId);
                                    edit.putString("api_user_id", userApiUserId);
                                    edit.putString("letiart_user_id", userLetiartUserId);
                                    edit.putString("referral_link", userReferralLink);
                                    edit.putBoolean("is_signed_up", true);

                                    // The flag depends on gender alone; for example, gender_id "1"
                                    // stores true, while a null or blank gender_id stores false
                                    // whatever the age group is.
                                    if (userGenderId.trim().isEmpty()) {
                                        edit.putBoolean("has_user_details", false);
                                    }else {
                                        edit.putBoolean("has_user_details", true);
                                    }

                                    // commit writes synchronously, so the next screen reads the
                                    // saved values even if it opens at once.
                                    edit.commit();
                                    progressDialog.dismiss();

                                    // The phone passed on comes from the server's user object
                                    // rather than the local field.
                                    Intent intent = new Intent(SignUpActivityB.this, ReferralCodeActivity.class);
                                    intent.putExtra("phone", userJson.getString("phone"));

                                    progressDialog.dismiss();
                                    startActivity(intent);
                                    // finish removes this screen, so back from the next screen
                                    // does not return to the form.
                                    finish();
                                }else if (statusCode.equals("1008")) {
                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");
                                    Toast.makeText(SignUpActivityB.this, errorText, Toast.LENGTH_SHORT).show();

                                    Intent intent = new Intent(SignUpActivityB.this, SignInActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    startActivity(intent);
                                    finish();

                                } else if(statusCode.equals("1009")){
                                    // On "1009" a popup from StaticUtils shows the name and error
                                    // text, and the user stays on this screen.
                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");

                                    StaticUtils.showBetaTestingErrorPopUp(SignUpActivityB.this, getLayoutInflater(), name, errorText);
                                }else {
                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");
                                    Toast.makeText(SignUpActivityB.this, errorText, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                // Catches parse errors, missing keys and a missing user object
                                // alike, and reports them all with one generic message.
                                ex.printStackTrace();

                                progressDialog.dismiss();
                                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A null result means the request failed, with the reason in e.
                            progressDialog.dismiss();

                            // instanceof is false for a null e, so an unknown failure falls
                            // through to the generic message.
                            if (e instanceof IOException) {
                                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });

    }

    /**
     * Same request and handling as emailSignUp except that no email_id field is sent, hash is
     * optional, and the "1008" branch clears the whole task.
     */
    public void emailSignUpNoEmail() {
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));

        // As in emailSignUp, the token is read from preferences, so it may be "" when
        // FCMRegistrationTask got no token.
        String firebaseInstanceIdToken = prefs.getString("firebase_instance_id_token", "");
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String os_version = String.valueOf(Build.VERSION.SDK_INT);

        Log.d("Cocoalink 2.0", "Sync Url: " + "https://app.example/api/signup");
        Log.d("Cocoalink 2.0", "Sync Name: " + name);
        Log.d("Cocoalink 2.0", "Sync Phone: " + phone);
        Log.d("Cocoalink 2.0", "Sync Gender Id: " + genderId);
        Log.d("Cocoalink 2.0", "Sync Age Group Id: " + ageGroupId);
        Log.d("Cocoalink 2.0", "Sync Device Code: " + "123");
        Log.d("Cocoalink 2.0", "Sync Device Name: " + "3.0.2");
        Log.d("Cocoalink 2.0", "Sync Device Code: " + firebaseInstanceIdToken);
        Log.d("Cocoalink 2.0", "Sync Device Id: " + android_id);
        Log.d("Cocoalink 2.0", (emailID == null ? "" : "Sync Device Id: " + emailID));

        // POST Parameters
        Ion.with(SignUpActivityB.this)
                .load("https://app.example/api/signup")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("name", name)
                .setMultipartParameter("phone", phone)
                .setMultipartParameter("password", passCode)
                .setMultipartParameter("gender_id", genderId + "")
                .setMultipartParameter("age_group_id", ageGroupId + "")
                .setMultipartParameter("device_code", firebaseInstanceIdToken)
                .setMultipartParameter("device_id", android_id)
                .setMultipartParameter("android_version", os_version)
                .setMultipartParameter("version_code", "123")
                .setMultipartParameter("version_name", "3.0.2")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                String response = result.toString();
                                Log.d("Cocoalink 2.0", "Email Sign Up JSON: " + response);

                                JSONObject json = new JSONObject(response);

                                String status = json.getString("status");
                                String statusCode = json.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                // Check the response

                                if(statusCode.equals("1000")){
                                    JSONObject userJson = json.getJSONObject("user");

                                    String userId = userJson.getString("id");
                                    String userName = userJson.getString("name");
                                    String userEmail = userJson.isNull("email") ? "" : userJson.getString("email");
                                    String userPhone = userJson.getString("phone");
                                    String userGenderId = userJson.isNull("gender_id") ? "" : userJson.getString("gender_id");
                                    String userAgeGroupId = userJson.isNull("age_group_id") ? "" : userJson.getString("age_group_id");
                                    String userApiUserId = userJson.isNull("api_user_id") ? "" : userJson.getString("api_user_id");
                                    String userLetiartUserId = userJson.isNull("letiart_user_id") ? "" : userJson.getString("letiart_user_id");
                                    String userReferralLink = userJson.isNull("referral_link") ? "" : userJson.getString("referral_link");
                                    // has() guards the key so a reply without hash still succeeds
                                    // with 0; a hash that is present but not numeric still throws.
                                    int userHash = userJson.has("hash") ? userJson.getInt("hash") : 0;

                                    Log.d("Cocoalink 2.0", "User id: " + userId);
                                    Log.d("Cocoalink 2.0", "User name: " + userName);
                                    Log.d("Cocoalink 2.0", "User email: " + userEmail);
                                    Log.d("Cocoalink 2.0", "User phone: " + userPhone);
                                    Log.d("Cocoalink 2.0", "User hash: " + userHash);
                                    Log.d("Cocoalink 2.0", "User gender id: " + userGenderId);
                                    Log.d("Cocoalink 2.0", "User age group id: " + userAgeGroupId);
                                    Log.d("Cocoalink 2.0", "User account type: " + 2);

                                    // Save to shared preference

                                    edit.putInt("user_account_type", 2);
                                    edit.putString("user_id", userId);
                                    edit.putString("user_name", userName);
                                    edit.putString("user_email", userEmail);
                                    edit.putString("user_phone", userPhone);
                                    edit.putString("user_gender_id", userGenderId);
                                    edit.putString("user_age_group_id", userAgeGroupId);
                                    edit.putString("api_user_id", userApiUserId);
                                    edit.putString("letiart_user_id", userLetiartUserId);
                                    edit.putString("referral_link", userReferralLink);
                                    edit.putBoolean("is_signed_up", true);

                                    // Same gender-only rule as in emailSignUp decides
                                    // has_user_details.
                                    if (userGenderId.trim().isEmpty()) {
                                        edit.putBoolean("has_user_details", false);
                                    }else {
                                        edit.putBoolean("has_user_details", true);
                                    }

                                    // The commit comes before the intent starts, so
                                    // ReferralCodeActivity reads the profile just saved.
                                    edit.commit();

                                    Intent intent = new Intent(SignUpActivityB.this, ReferralCodeActivity.class);
                                    intent.putExtra("phone", userJson.getString("phone"));

                                    progressDialog.dismiss();
                                    startActivity(intent);
                                    finish();
                                }else if (statusCode.equals("1008")) {
                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");
                                    Toast.makeText(SignUpActivityB.this, errorText, Toast.LENGTH_SHORT).show();

                                    Intent intent = new Intent(SignUpActivityB.this, SignInActivity.class);
                                    // NEW_TASK together with CLEAR_TASK empties the current task,
                                    // so SignInActivity becomes its only activity and back leaves
                                    // the app.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    startActivity(intent);
                                    finish();

                                } else if(statusCode.equals("1009")){
                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");

                                    StaticUtils.showBetaTestingErrorPopUp(SignUpActivityB.this, getLayoutInflater(), name, errorText);
                                }else {
                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");
                                    Toast.makeText(SignUpActivityB.this, errorText, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                progressDialog.dismiss();
                                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            progressDialog.dismiss();

                            if (e instanceof IOException) {
                                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });

    }

    // User Gender Age Group Update

    public void userDetailsUpdate() {
        // Sends only user_id, gender_id and age_group_id, and on success updates the matching
        // preferences and opens MainActivity.
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));

        // Falls back to "" when no user id was ever stored, and that empty value is sent as is.
        String userId = prefs.getString("user_id", "");

        Log.d("Cocoalink 2.0", "Sync Url: " + "https://app.example/api/user/details");
        Log.d("Cocoalink 2.0", "Sync User Id: " + userId);
        Log.d("Cocoalink 2.0", "Sync Gender Id: " + genderId);
        Log.d("Cocoalink 2.0", "Sync Age Group Id: " + ageGroupId);

        // POST Parameters
        Ion.with(SignUpActivityB.this)
                .load("https://app.example/api/user/details")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("user_id", userId + "")
                .setMultipartParameter("gender_id", genderId + "")
                .setMultipartParameter("age_group_id", ageGroupId + "")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                String response = result.toString();
                                Log.d("Cocoalink 2.0", "User Details JSON: " + response);

                                JSONObject json = new JSONObject(response);

                                String status = json.getString("status");
                                String statusCode = json.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                // Check the response

                                if (statusCode.equals("1000")) {
                                    // Only the detail and id fields are refreshed; name, phone,
                                    // email, account type and is_signed_up stay as they were
                                    // stored at sign-up.
                                    JSONObject userJson = json.getJSONObject("user");

                                    String userGenderId = userJson.isNull("gender_id") ? "" : userJson.getString("gender_id");
                                    String userAgeGroupId = userJson.isNull("age_group_id") ? "" : userJson.getString("age_group_id");
                                    String userApiUserId = userJson.isNull("api_user_id") ? "" : userJson.getString("api_user_id");
                                    String userLetiartUserId = userJson.isNull("letiart_user_id") ? "" : userJson.getString("letiart_user_id");
                                    String userReferralLink = userJson.isNull("referral_link") ? "" : userJson.getString("referral_link");

                                    Log.d("Cocoalink 2.0", "User gender id: " + userGenderId);
                                    Log.d("Cocoalink 2.0", "User age group id: " + userAgeGroupId);

                                    // Save to shared preference

                                    edit.putString("user_gender_id", userGenderId);
                                    edit.putString("user_age_group_id", userAgeGroupId);
                                    edit.putString("api_user_id", userApiUserId);
                                    edit.putString("letiart_user_id", userLetiartUserId);
                                    edit.putString("referral_link", userReferralLink);

                                    // Recomputed from the returned gender_id, so a reply with a
                                    // null gender sets the flag back to false.
                                    if (userGenderId.trim().isEmpty()) {
                                        edit.putBoolean("has_user_details", false);
                                    }else {
                                        edit.putBoolean("has_user_details", true);
                                    }

                                    edit.commit();
                                    progressDialog.dismiss();

                                    // On success MainActivity opens and this screen is closed.
                                    startActivity(new Intent(SignUpActivityB.this, MainActivity.class));
                                    finish();

                                }else if (statusCode.equals("1008")) {
                                    // Opens SignInActivity without task flags, so activities below
                                    // this one stay on the back stack.
                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");
                                    Toast.makeText(SignUpActivityB.this, errorText, Toast.LENGTH_SHORT).show();

                                    startActivity(new Intent(SignUpActivityB.this, SignInActivity.class));
                                    finish();

                                } else {
                                    // Other codes keep the user on the form with the server's
                                    // error text.
                                    progressDialog.dismiss();

                                    String errorText = json.getString("error_text");
                                    Toast.makeText(SignUpActivityB.this, errorText, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                // Any missing key or parse error ends here with the generic
                                // message and no preference change.
                                ex.printStackTrace();

                                progressDialog.dismiss();
                                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Same split as the sign-up paths: IOException gives the network
                            // message, and anything else gives the generic one.
                            progressDialog.dismiss();

                            if (e instanceof IOException) {
                                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SignUpActivityB.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }

    /**
     * Fetches the push token off the main thread and then starts one of the two sign-up requests
     * from onPostExecute.
     */
    private class FCMRegistrationTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Adds nothing to the default behaviour; the progress dialog is already showing when
            // the task starts.
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread. Only a non-null token is cached; the sign-up request goes
            // out either way, without a device code when getToken returns null.
            firebaseInstanceIdToken = FirebaseInstanceId.getInstance().getToken();

            // The token is stored in the field and also handed to onPostExecute as its argument.
            return firebaseInstanceIdToken;
        }

        @Override
        protected void onPostExecute(String token) {
            // The token is committed before the request starts, because the sign-up methods read
            // it from preferences and not from the field or the argument.
            if (token != null) {
                Log.d("Cocoalink 2.0", "Firebase Instance Id Token: " + token);

                edit.putString("firebase_instance_id_token", token);
                edit.commit();
            }

            // Same email rule as registerFCM, so both entry points reach the same request for the
            // same emailID.
            if(emailID != null && !emailID.equals("")) {
                emailSignUp();
            }else {
                emailSignUpNoEmail();
            }
        }
    }

    /**
     * Replies to each app-alive broadcast received while registered by sending a main broadcast
     * that names this screen.
     */
    private class AppAliveBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [SignUpActivityB]");

            // The reply carries action "alive" and this class's name under "from", so the receiver
            // can tell which screen answered.
            Intent appIntent = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            appIntent.putExtra("action", "alive");
            appIntent.putExtra("from", "SignUpActivityB");
            sendBroadcast(appIntent);
        }
    }
}
