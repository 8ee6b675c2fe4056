/*
 * Collects a new user's name, phone number and pass code, checks them in a fixed order and, once
 * all three pass, sends them to SignUpActivityB as intent extras to continue sign-up. onCreate
 * binds the views, applies the Lato font and makes this activity the one click handler for back,
 * sign-up and log-in taps, which onClick tells apart by view id. isValidated does the field checks
 * and sets or clears each input's error text. While the screen is resumed, an inner receiver
 * answers an app-alive broadcast with a reply naming this screen; it is registered in onResume and
 * removed in onPause, so those two calls must stay paired.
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
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.views.PasswordCustomTextInputLayout;
import co.altaria.cocoalink.views.PhoneNumberCustomTextInputLayout;

import java.util.regex.Pattern;

public class SignUpActivityA extends AppCompatActivity implements View.OnClickListener{

    boolean isPassCodeShowing = false;

    Typeface tf;
    AppAliveBroadcast appAliveBroadcast;
    ImageView backBtnImageView;
    TextView titleTextView;
    TextView nameLabel, phoneNumberLabel, passwordLabel;
    TextInputLayout nameTextInputLayout;
    PhoneNumberCustomTextInputLayout customPhoneLayout;
    PasswordCustomTextInputLayout customPasswordLayout;
    Button signUpBtn;
    LinearLayout loginLinearLayout;
    TextView ctaTextView, ctaActionTextView;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ProgressDialog progressDialog;

    ApplicationController application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lays the window out behind the system bars; from Lollipop on the status bar colour is
        // set, and on older releases the status bar is hidden with the fullscreen flag instead.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent Status Bar
            getWindow().setStatusBarColor(getResources().getColor(R.color.trans_black_30));
            // Solid Status Bar
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_sign_up_a);

        // Loaded once and reused for every label, input and button below; createFromAsset throws
        // if the font file is not in the assets folder.
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        prefs = PreferenceManager.getDefaultSharedPreferences(SignUpActivityA.this);
        edit = prefs.edit();
        application = (ApplicationController) getApplication();
        appAliveBroadcast = new AppAliveBroadcast();

        // Built non-cancelable so a back press cannot dismiss it; it is only prepared here and is
        // not shown by this class.
        progressDialog = new ProgressDialog(SignUpActivityA.this);
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        progressDialog.setCancelable(false);

        backBtnImageView = (ImageView) findViewById(R.id.image_view_back_btn);
        titleTextView = (TextView) findViewById(R.id.text_view_title);
        nameLabel = (TextView) findViewById(R.id.text_view_name_label);
        phoneNumberLabel = (TextView) findViewById(R.id.text_view_phone_label);
        passwordLabel = (TextView) findViewById(R.id.text_view_password_label);

        nameTextInputLayout = (TextInputLayout) findViewById(R.id.text_input_layout_name);

        customPhoneLayout = (PhoneNumberCustomTextInputLayout) findViewById(R.id.custom_text_input_layout_phone);
        // The phone input's default country is set to "GH" before the user types anything.
        customPhoneLayout.setDefaultCountry("GH");

        customPasswordLayout = (PasswordCustomTextInputLayout) findViewById(R.id.custom_text_input_layout_password);

        signUpBtn = (Button) findViewById(R.id.btn_sign_up);
        loginLinearLayout = (LinearLayout) findViewById(R.id.linear_layout_log_in);
        ctaTextView = (TextView) findViewById(R.id.text_view_auth_cta_text);
        ctaActionTextView = (TextView) findViewById(R.id.text_view_auth_cta_action_text);

        titleTextView.setTypeface(tf, Typeface.NORMAL);
        nameLabel.setTypeface(tf, Typeface.BOLD);
        phoneNumberLabel.setTypeface(tf, Typeface.BOLD);
        passwordLabel.setTypeface(tf, Typeface.BOLD);

        // getEditText returns null if a TextInputLayout has no nested EditText, so each of these
        // layouts must wrap one.
        nameTextInputLayout.getEditText().setTypeface(tf);
        customPhoneLayout.getEditText().setTypeface(tf);
        customPasswordLayout.getEditText().setTypeface(tf);

        signUpBtn.setTypeface(tf, Typeface.BOLD);
        ctaTextView.setTypeface(tf, Typeface.NORMAL);
        ctaActionTextView.setTypeface(tf, Typeface.BOLD);

        backBtnImageView.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);
        loginLinearLayout.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The shared main menu is reused, so its refresh and search actions are hidden on this
        // screen; returning true lets the menu show.
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow closes the screen, and the event still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pairs with the register call in onResume; unregistering a receiver that is not
        // registered throws, so neither call can be moved alone.
        unregisterReceiver(appAliveBroadcast);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Keep application alive
        super.onResume();
        // Registered only while the screen is resumed, so alive replies are sent only then.
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.image_view_back_btn:
                finish();
                break;
            case R.id.btn_sign_up:
                // Nothing is sent unless every field passes; isValidated has already shown the
                // error on the first field that failed.
                if(isValidated())
                {
                    Intent intent = new Intent(SignUpActivityA.this, SignUpActivityB.class);
                    // The update flag is always false from this screen, and all three values are
                    // trimmed before they are sent.
                    intent.putExtra("is_user_details_update", false);
                    intent.putExtra("name",  nameTextInputLayout.getEditText().getText().toString().trim());
                    intent.putExtra("phone", customPhoneLayout.getPhoneNumber().trim());
                    intent.putExtra("pass_code",  customPasswordLayout.getEditText().getText().toString().trim());

                    startActivity(intent);
                }
                break;
            case R.id.linear_layout_log_in:
                startActivity(new Intent(SignUpActivityA.this, SignInActivity.class));
                // Finishing swaps sign-up for sign-in, so pressing back in sign-in does not return
                // here.
                finish();
                break;
        }
    }

    /**
     * Checks name, then phone, then pass code, and stops at the first failure: later fields are
     * not checked and keep whatever error they last showed. Each field that passes has its error
     * cleared. Returns true only when all three pass.
     */
    public boolean isValidated() {
        boolean isValidated = false;

        if(nameTextInputLayout.getEditText().getText().toString().trim().isEmpty())
        {
            nameTextInputLayout.setError(getResources().getString(R.string.enter_name));
        }
        else
        {
            isValidated = true;
            nameTextInputLayout.setError(null);
        }

        if(isValidated) {
            // Reset so that the phone check alone decides whether the pass code is checked.
            isValidated = false;

            if (customPhoneLayout.isValid()) {
                customPhoneLayout.setError(null);
                Log.d("Cocoalink 2.0", "Phone Number: " + customPhoneLayout.getPhoneNumber());

                isValidated = true;
            } else {
                customPhoneLayout.setError(getResources().getString(R.string.invalid_phone_number));
            }
        }

        if(isValidated)
        {
            isValidated = false;

            // The emptiness test trims but the length test does not: "1234" passes, "12345" fails
            // as too long, and " 123" (four characters with the space) passes and is later sent as
            // "123".
            if(customPasswordLayout.getEditText().getText().toString().trim().isEmpty())
            {
                customPasswordLayout.setError(getResources().getString(R.string.enter_pass_code));
            }
            else if(customPasswordLayout.getEditText().getText().toString().length() > 4)
            {
                customPasswordLayout.setError(getResources().getString(R.string.pass_code_too_long));
            }
            else
            {
                isValidated = true;
                customPasswordLayout.setError(null);
            }
        }

        return isValidated;
    }

    public boolean isValidEmailAddress(String email) {
        String emailRegex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(emailRegex);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Replies to each APP_ALIVE_BROADCAST with an APP_MAIN_BROADCAST whose extras are action
     * "alive" and from "SignUpActivityA".
     */
    private class AppAliveBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [SignUpActivityA]");

            Intent intentApp = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            intentApp.putExtra("action", "alive");
            intentApp.putExtra("from", "SignUpActivityA");
            sendBroadcast(intentApp);
        }
    }
}
