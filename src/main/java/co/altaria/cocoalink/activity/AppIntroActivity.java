/*
 * Runs the entry screen. After a short splash it schedules background alarms once, then sends an
 * already signed-in user on to the main or details screen, or reveals the account buttons with an
 * animation. Facebook login runs through facebookSignIn, which fetches the profile, then
 * registerFCM, which reuses or fetches a push token, then facebookSignUp, which posts everything
 * to the server and stores the account it returns. The default shared preferences and their single
 * editor are the shared state, and the flags written here decide routing on later launches. A
 * receiver answers app-alive pings only while the activity is resumed.
 */
package co.altaria.cocoalink.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.utility.StaticUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.ServerProtocol;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implements OnClickListener so the Facebook, sign-in and sign-up views all share one onClick,
 * which dispatches on the view id.
 */
public class AppIntroActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = AppIntroActivity.class.getSimpleName();

    Database db;

    /**
     * Receives the Facebook login result. onActivityResult must forward to it, or the callback
     * registered in facebookSignIn never runs.
     */
    CallbackManager mCallBackManager;
    TextView facebookTxt, signInBtn, signUpBtn;
    LinearLayout facebookLayout;
    Typeface tf;

    /**
     * splashLayout is what shows first. accountsLayout is hidden in onCreate and revealed only by
     * proceedToNextView when nobody is signed in.
     */
    RelativeLayout splashLayout, accountsLayout;
    /**
     * The logo, the buttons and the GIF inside accountsLayout are animated in a fixed order: logo,
     * then buttons, then the GIF starts.
     */
    private RelativeLayout logoImageViewLayout;
    private RelativeLayout buttonsLayout;
    private GifImageView gifImageView;

    // Shared Preferences
    SharedPreferences prefs;
    /**
     * One editor is shared by every write in this class, so any commit or apply also flushes
     * whatever other puts are still pending on it.
     */
    SharedPreferences.Editor edit;

    // App Alive Broadcast
    AppAliveBroadcast appAliveBroadcast;

    // Progress Dialog
    ProgressDialog progressDialog;

    // Facebook
    String facebookUserId, userEmailId, userFullName, userImage;
    /**
     * Holds the push token, either read from preferences in registerFCM or set on a background
     * thread by FCMRegistrationTask.
     */
    String firebaseInstanceIdToken;

    // Animation
    private boolean hasPlayedAnimation;

    /**
     * Builds the layout and helpers, captures any pending deep link, sends the one-time device
     * report if needed, and schedules the routing decision 500 ms later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets the content draw behind the status bar. On Lollipop and later the bar is then
        // tinted with a translucent colour, since setStatusBarColor needs API 21.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(getResources().getColor(R.color.trans_black_10));
        }
        setContentView(R.layout.activity_app_intro);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        // The default preferences file is the same store read by proceedToNextView and written by
        // both sign-up paths.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        // Initialise App Alive Broadcast
        appAliveBroadcast = new AppAliveBroadcast();

        // Progress Dialog
        progressDialog = new ProgressDialog(this);

        // Facebook
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Created before any login starts, because facebookSignIn registers its callback on this
        // manager.
        mCallBackManager = CallbackManager.Factory.create();

        db = new Database(this);

        facebookTxt = (TextView) findViewById(R.id.facebook_txt);
        facebookLayout = (LinearLayout) findViewById(R.id.facebook_layout);
        signInBtn = (TextView) findViewById(R.id.sign_in);
        signUpBtn = (TextView) findViewById(R.id.sign_up);

        splashLayout = (RelativeLayout) findViewById(R.id.layout_splash);
        accountsLayout = (RelativeLayout) findViewById(R.id.layout_accounts);
        gifImageView = (GifImageView) accountsLayout.findViewById(R.id.gif_image_view);
        // The GIF is stopped at once so that it starts only after the intro animation ends, in
        // animateButtonsAndLogoText.
        GifDrawable gifFromResource = (GifDrawable) gifImageView.getDrawable();
        gifFromResource.stop();
        logoImageViewLayout = (RelativeLayout) accountsLayout.findViewById(R.id.relative_layout_image_view_logo);
        buttonsLayout = (RelativeLayout) accountsLayout.findViewById(R.id.relative_layout_buttons);

        // Kept hidden so that only the splash is visible until proceedToNextView decides what to
        // show.
        accountsLayout.setVisibility(View.GONE);

        facebookTxt.setTypeface(tf, Typeface.BOLD);
        signInBtn.setTypeface(tf, Typeface.BOLD);
        signUpBtn.setTypeface(tf, Typeface.BOLD);

        facebookLayout.setOnClickListener(this);
        signInBtn.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);

        StaticUtils.getFacebookDeveloperKeyHash(this);

        // Reads a pending dynamic link from the launching intent. A null result means there is no
        // link, and failures are ignored, so no preference is written in either case.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(getIntent())
            .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                @Override
                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                    if (pendingDynamicLinkData != null) {
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        // The test is a substring match on the whole link, and the whole link
                        // string is stored under "frid", not just a parameter value. For example,
                        // a link ending in "?frid=42" is saved in full.
                        if (deepLink.toString().trim().contains("frid")) {
                            edit.putString("frid", deepLink.toString());
                            edit.apply();
                        }
                    }
                }
            })
            .addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                }
            });

        // The device report is only attempted while the user has not completed sign-up.
        // registerUserNotSigned also checks its own sent flag.
        if (!prefs.getBoolean("is_signed_up", false)) {
            registerUserNotSigned();
        }

        Log.d(TAG, "onCreate: " + ServerProtocol.getDefaultAPIVersion());

        // Routing is delayed by 500 ms so that the splash stays visible briefly before the account
        // screen or the next activity replaces it.
        new Handler().postDelayed(() -> proceedToNextView(), 500);
    }

    /**
     * Registering here and unregistering in onPause keeps the receiver active only while the
     * screen is in the foreground. Unregistering a receiver that was never registered throws, so
     * the two calls must stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Register App Alive Broadcast
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister App Alive Broadcast
        unregisterReceiver(appAliveBroadcast);
    }

    /**
     * Only the Facebook path checks connectivity first. The other two open their own activities
     * and leave this one on the back stack.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.facebook_layout:
                // Without a connection a toast is shown and no login is attempted.
                if(ConnectivityReceiver.isConnected())
                {
                    facebookSignIn();
                }
                else
                {
                    Toast.makeText(this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.sign_up:
                startActivity(new Intent(this, SignUpActivityA.class));
                break;
            case R.id.sign_in:
                startActivity(new Intent(this, SignInActivity.class));
                break;
        }
    }

    /**
     * Passes every activity result to the Facebook callback manager, which picks out its own
     * request codes and triggers the registered login callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallBackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each alarm is scheduled only while its flag is still at its default of true. The flag is
     * then set to false and committed synchronously, so each alarm is set once per install until
     * preferences are cleared. After that, signed-in users are routed on, and everyone else sees
     * the account layout.
     */
    public void proceedToNextView()
    {
        // Check if alarm has been set
        // If not,
        // Set it.
        if(prefs.getBoolean("is_first_alarm",true))
        {
            Log.d("Cocoalink 2.0", "Proceed to next view: Is first alarm triggered");
            // Set repeating alarm
            StaticUtils.setRepeatingAlarm(this);
            edit.putBoolean("is_first_alarm",false);
            edit.commit();
        }
        // Check if app alive alarm has been set
        // If not,
        // Set it.
        if(prefs.getBoolean("is_first_app_alive_alarm",true))
        {
            Log.d("Cocoalink 2.0", "Proceed to next view: Is first app alive alarm triggered");
            // Set app alive alarm
            StaticUtils.setAppAliveAlarm(this);
            edit.putBoolean("is_first_app_alive_alarm",false);
            edit.commit();
        }
        // Check if daily logs sync alarm has been set
        // If not,
        // Set it.
        if(prefs.getBoolean("is_first_daily_logs_sync_alarm",true))
        {
            Log.d("Cocoalink 2.0", "Proceed to next view: Is first daily logs sync alarm triggered");
            // Set daily logs sync alarm
            StaticUtils.setDailyLogsSyncAlarm(this);
            edit.putBoolean("is_first_daily_logs_sync_alarm",false);
            edit.commit();
        }
        // Check if reminder alarm has been set
        // If not,
        // Set it.
        if(prefs.getBoolean("is_first_reminder_alarm",true))
        {
            Log.d("Cocoalink 2.0", "Proceed to next view: Is first reminder alarm triggered");
            // Set reminder alarm
            StaticUtils.setReminderAlarm(this);
            edit.putBoolean("is_first_reminder_alarm",false);
            edit.commit();
        }
        // is_signed_in and has_user_details are written by facebookSignUp on success. A signed-in
        // user without details goes to SignUpActivityB flagged as a details update.
        if(prefs.getBoolean("is_signed_in",false))
        {
            Log.e("Cocoalink 2.0", "Proceed to next view: Is signed in true");
            if(prefs.getBoolean("has_user_details", false))
            {
                startActivity(new Intent(this, MainActivity.class));
            }
            else
            {
                startActivity(new Intent(this, SignUpActivityB.class).putExtra("is_user_details_update",true));
            }
            // Finishing removes the intro from the back stack, so pressing back from the next
            // screen does not return here.
            finish();
        }
        else
        {
            // The splash is swapped for the account screen. The animation starts 300 ms later and
            // only if it has not yet finished playing, because hasPlayedAnimation is set only once
            // the GIF starts.
            splashLayout.setVisibility(View.GONE);
            accountsLayout.setVisibility(View.VISIBLE);
            if (!hasPlayedAnimation) new Handler().postDelayed(() -> startSplashScreenAnimation(), 300);
            Log.e("Cocoalink 2.0", "Proceed to next view: Is signed in false");
        }
    }

    private void startSplashScreenAnimation()
    {
        animateLogoImage();
    }

    /**
     * The logo starts offset downward by its height divided by 1.5: a 300 px tall layout starts
     * 200 px low. After a 700 ms delay it slides to 0 and fades to full alpha over 600 ms, then
     * chains to the buttons. If the view has no measured height yet, the offset is 0 and the logo
     * only fades.
     */
    private void animateLogoImage()
    {
        logoImageViewLayout.setVisibility(View.VISIBLE);
        logoImageViewLayout.setTranslationY(logoImageViewLayout.getHeight() / 1.5f);
        logoImageViewLayout.animate()
                .translationY(0)
                .alpha(1f)
                .withEndAction(() -> animateButtonsAndLogoText())
                .setStartDelay(700)
                .setDuration(600)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * The buttons start a full content-view height below their place, fully transparent. They rise
     * and fade in over 1200 ms with no delay.
     */
    private void animateButtonsAndLogoText()
    {
        buttonsLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setTranslationY(findViewById(android.R.id.content).getHeight());
        buttonsLayout.setAlpha(0f);
        buttonsLayout.animate()
                .translationY(0)
                .alpha(1f)
                .withEndAction(() -> {
                    // 200 ms after the buttons settle, the GIF starts and the animation is marked
                    // as played, which stops proceedToNextView from replaying it.
                    new Handler().postDelayed(() -> {
                        GifDrawable gifFromResource = (GifDrawable) gifImageView.getDrawable();
                        gifFromResource.start();
                        hasPlayedAnimation = true;
                    }, 200);
                })
                .setStartDelay(0)
                .setDuration(1200)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Runs only when Play Services is available. Otherwise isGooglePlayServicesAvailable has
     * already dismissed the progress dialog and the sign-up stops here. A blank or whitespace
     * token triggers a background fetch, which calls facebookSignUp itself; a stored token goes
     * straight to sign-up.
     */
    public void registerFCM()
    {
        // Fetch FCM registration ID
        if(isGooglePlayServicesAvailable())
        {
            // Get FCM registration ID
            firebaseInstanceIdToken = prefs.getString("firebase_instance_id_token", "");
            if(firebaseInstanceIdToken.trim().isEmpty())
            {
                // Register FCM registration ID
                new FCMRegistrationTask().execute();
            }
            else
            {
                facebookSignUp();
            }
        }
    }

    // Check if Google Play Services is available
    public boolean isGooglePlayServicesAvailable()
    {
        // Any result other than SUCCESS returns false. A user-resolvable problem shows the
        // library's dialog with request code 1000, whose result arrives in onActivityResult; any
        // other problem asks the library to make the services available.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS)
        {
            if(googleAPI.isUserResolvableError(result))
            {
                googleAPI.getErrorDialog(this, result, 1000).show();
            }
            else
            {
                googleAPI.makeGooglePlayServicesAvailable(this);
            }
            // This method is reached while the Facebook step's progress dialog is showing, so the
            // dialog is closed before the flow stops.
            progressDialog.dismiss();
            return false;
        }
        return true;
    }

    // Facebook Sign In
    public void facebookSignIn()
    {
        // Logging out first means each tap starts a fresh login, not one that reuses a previous
        // session.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email","user_photos","public_profile"));
        // The callback is registered on every attempt. It only fires later, when onActivityResult
        // forwards the login screen's result through mCallBackManager.
        LoginManager.getInstance().registerCallback(mCallBackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(final LoginResult loginResult)
            {
                // The dialog cannot be cancelled and stays up through the Graph request, the token
                // fetch and the server call. Each of those paths dismisses it on its own outcome.
                progressDialog.setMessage(getResources().getString(R.string.initializing_please_wait));
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                System.out.println("Success");

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, final GraphResponse response)
                    {
                        // A Graph error shows a failure toast and closes the dialog, and nothing
                        // is stored.
                        if (response.getError() != null)
                        {
                            System.out.println("ERROR");
                            Toast.makeText(AppIntroActivity.this, getResources().getString(R.string.fb_login_failed), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                        else
                        {
                            System.out.println("Success");
                            String jsonresult = String.valueOf(object);
                            System.out.println("JSON Result" + jsonresult);
                            String rawjsonresult = String.valueOf(response.getJSONObject());
                            System.out.println("GraphResponse JSON Result" + rawjsonresult);

                            try {
                                JSONObject json = response.getJSONObject();
                                Log.d("user_json", String.valueOf(json));
                                if(json!=null)
                                {

                                    // id, name and picture.data.url are required, and a missing
                                    // key throws into the catch below. email is optional and
                                    // becomes an empty string when the profile has none.
                                    facebookUserId = json.getString("id");
                                    userEmailId = json.has("email")? json.getString("email") : "";
                                    userFullName = json.getString("name");
                                    userImage = json.getJSONObject("picture").getJSONObject("data").getString("url");

                                    Log.d("facebook_user_id", facebookUserId);

                                    Log.d("user_email", userEmailId);

                                    Log.d("user_name", userFullName);

                                    Log.d("user_image", userImage);

                                    // The profile is committed synchronously before registerFCM
                                    // because facebookSignUp reads these values back from
                                    // preferences, not from the fields.
                                    edit.putInt("user_account_type",1);
                                    edit.putString("facebook_user_id", facebookUserId);
                                    edit.putString("user_email", userEmailId);
                                    edit.putString("user_name", userFullName);
                                    edit.putString("user_image", userImage);
                                    edit.commit();

                                    registerFCM();

                                }
                            } catch (JSONException e)
                            {
                                // Any missing profile key ends the flow here with a toast, a
                                // dismissed dialog and a saved error log.
                                e.printStackTrace();
                                Toast.makeText(AppIntroActivity.this,
                                        getResources().getString(R.string.fb_login_failed),
                                        Toast.LENGTH_SHORT)
                                        .show();
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                StaticUtils.saveErrorLogs(AppIntroActivity.this,e);
                            }

                        }
                    }
                });
                // The fields list asks for the large picture, whose nested picture.data.url is
                // what the callback reads. link is requested but never read.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email,name,link,picture.type(large)");
                request.setParameters(parameters);
                request.executeAsync();


            }


            // Cancelling the login screen only shows a toast. The dialog is not yet shown at that
            // point, hence the isShowing check.
            @Override
            public void onCancel()
            {
                Toast.makeText(AppIntroActivity.this,
                        getResources().getString(R.string.fb_login_cancelled),
                        Toast.LENGTH_SHORT)
                        .show();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // Login errors are printed, shown as a toast and saved to the error log.
            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
                Toast.makeText(AppIntroActivity.this,
                        getResources().getString(R.string.fb_login_failed),
                        Toast.LENGTH_SHORT)
                        .show();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                StaticUtils.saveErrorLogs(AppIntroActivity.this,exception);
            }
        });
    }

    /**
     * Register user to server
     */
    @SuppressLint("HardwareIds")
    public void facebookSignUp()
    {
        // Values are reread from preferences so this works the same whether it is called directly
        // from registerFCM or from FCMRegistrationTask after the token fetch.
        facebookUserId = prefs.getString("facebook_user_id", "");
        userEmailId = prefs.getString("user_email", "");
        userFullName = prefs.getString("user_name", "");
        userImage = prefs.getString("user_image", "");
        Log.d("facebook_user_id", facebookUserId);

        Log.d("user_email", userEmailId);

        Log.d("user_name", userFullName);

        Log.d("user_image", userImage);

        // Progress dialog
        progressDialog.setMessage(getResources().getString(R.string.processing_please_wait));
        String url = "https://app-server.example/api/login";

        // Get Device Code
        String deviceCode = prefs.getString("firebase_instance_id_token","");

        // Get Android Id
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.d("Cocoalink 2.0", "Sync Url: "+url);
        Log.d("Cocoalink 2.0", "Sync Device Code: "+deviceCode);
        Log.d("Cocoalink 2.0", "Sync Device Id: "+deviceId);
        Log.d("Cocoalink 2.0", "Sync Email: "+userEmailId);
        Log.d("Cocoalink 2.0", "Sync Profile Image: "+userImage);
        Log.d("Cocoalink 2.0", "Sync Name: "+userFullName);
        Log.d("Cocoalink 2.0", "Sync Facebook User Id: "+facebookUserId);

        // Sends a multipart POST and parses the reply as a JSON object. A null result, for example
        // after a network failure, goes to the final else branch with the exception in e.
        Ion.with(this)
                .load(url)
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("device_code", deviceCode)
                .setMultipartParameter("device_id", deviceId)
                .setMultipartParameter("email", userEmailId)
                .setMultipartParameter("profile_image", userImage)
                .setMultipartParameter("name", userFullName)
                .setMultipartParameter("facebook_user_id", facebookUserId)
                .asJsonObject()
                .setCallback((e, result) -> {
                    if (result != null)
                    {
                        try
                        {
                            String json = result.toString();
                            Log.d("Cocoalink 2.0", "Facebook Sign Up JSON: "+json);
                            JSONObject jsonObject  = new JSONObject(json);
                            // Basic response items
                            String status = jsonObject.getString("status");
                            String statusCode = jsonObject.getString("status_code");
                            Log.d("Cocoalink 2.0", "status: "+status);
                            Log.d("Cocoalink 2.0", "status_code: "+statusCode);
                            // Only status_code "1000" stores the account. Keys read with getString
                            // or getJSONObject must be present, or the catch below shows a generic
                            // error.
                            if(statusCode.equals("1000"))
                            {
                                JSONObject data = jsonObject.getJSONObject("data");
                                JSONObject details = data.getJSONObject("details");

                                String id = details.getString("id");
                                String facebookUserId = details.getString("facebook_user_id");
                                String name = details.getString("name");
                                String email = details.getString("email");
                                // Nullable server fields become empty strings instead of the text
                                // "null" that getString would return for a JSON null.
                                String phone = details.isNull("phone")?"":details.getString("phone");
                                String image = details.getString("profile_image");
                                String genderId = details.isNull("gender_id")?"":details.getString("gender_id");
                                String ageGroupId = details.isNull("age_group_id")?"":details.getString("age_group_id");
                                String apiUserId = details.isNull("api_user_id")?"":details.getString("api_user_id");
                                String letiartUserId = details.isNull("letiart_user_id")?"":details.getString("letiart_user_id");

                                JSONObject points = data.getJSONObject("points");
                                // Defaults for null points: total 0, achievement "", achievement
                                // id 1, rank 0. For example, "rank": null gives rank 0.
                                int totalPoints = points.isNull("total_points")?0:points.getInt("total_points");
                                String achievement = points.isNull("achievement")?"":points.getString("achievement");
                                int achievementId = points.isNull("achievement_id")?1:points.getInt("achievement_id");
                                int rank = points.isNull("rank")?0:points.getInt("rank");

                                Log.d("Cocoalink 2.0", "User id: "+id);
                                Log.d("Cocoalink 2.0", "Facebook User id: "+facebookUserId);
                                Log.d("Cocoalink 2.0", "User name: "+name);
                                Log.d("Cocoalink 2.0", "User email: "+email);
                                Log.d("Cocoalink 2.0", "User phone: "+phone);
                                Log.d("Cocoalink 2.0", "User image: "+image);
                                Log.d("Cocoalink 2.0", "User gender id: "+genderId);
                                Log.d("Cocoalink 2.0", "User age group id: "+ageGroupId);
                                Log.d("Cocoalink 2.0", "Total Points: "+totalPoints);
                                Log.d("Cocoalink 2.0", "Achievement: "+achievement);
                                Log.d("Cocoalink 2.0", "Achievement Id: "+achievementId);
                                Log.d("Cocoalink 2.0", "Rank: "+rank);

                                Log.d("Cocoalink 2.0", "User account type: "+1);

                                edit.putInt("user_account_type",1);
                                edit.putString("user_id",id);
                                edit.putString("facebook_user_id", facebookUserId);
                                edit.putString("user_name",name);
                                edit.putString("user_email", email);
                                edit.putString("user_phone", phone);
                                edit.putString("api_user_id", apiUserId);
                                edit.putString("letiart_user_id", letiartUserId);
                                edit.putString("user_image", image);
                                edit.putString("user_gender_id", genderId);
                                edit.putString("user_age_group_id", ageGroupId);
                                edit.putInt("user_total_points", totalPoints);
                                edit.putString("user_achievement", achievement);
                                edit.putInt("user_achievement_id", achievementId);
                                edit.putInt("user_rank", rank);
                                // Both flags are set on success, so on the next launch
                                // proceedToNextView routes straight on and onCreate skips the
                                // device report.
                                edit.putBoolean("is_signed_up", true);
                                edit.putBoolean("is_signed_in", true);

                                // This tells us
                                // if the user has
                                // filled in details
                                if(genderId.trim().isEmpty())
                                {
                                    edit.putBoolean("has_user_details", false);
                                }
                                else
                                {
                                    edit.putBoolean("has_user_details", true);
                                }

                                // Milestones and rankings are stored as raw JSON array strings,
                                // and the ranking array under the key users_cache.
                                edit.putString("milestones",data.getJSONArray("milestones").toString());
                                Log.d("Cocoalink 2.0", "Milestone data: "+data.getJSONArray("milestones").toString());
                                edit.commit();

                                JSONArray rankingJson = data.getJSONArray("ranking");
                                Log.d("Cocoalink 2.0", "Ranking data: "+rankingJson.toString());
                                edit.putString("users_cache", rankingJson.toString());
                                edit.commit();

                                // Stop Progress Dialog
                                progressDialog.dismiss();

                                // Reads back the flag just committed to choose the next screen,
                                // using the same rule as proceedToNextView.
                                if(prefs.getBoolean("has_user_details",false))
                                {
                                    startActivity(new Intent(this, MainActivity.class));
                                }
                                else
                                {
                                    startActivity(new Intent(this, SignUpActivityB.class).putExtra("is_user_details_update",true));
                                }
                                finish();
                            }
                            else if(statusCode.equals("1009"))
                            {
                                // For beta testing stage only
                                progressDialog.dismiss();
                                // error_text must be present here, or a JSONException lands in the
                                // catch and the generic error toast is shown.
                                String errorText = jsonObject.getString("error_text");
                                StaticUtils.showBetaTestingErrorPopUp(this, getLayoutInflater(), userFullName, errorText);
                            }
                            else if(status.equals("error"))
                            {
                                // Any other reply with status "error" is handled here. If the
                                // server reports the email as already registered while this device
                                // is already marked signed in, the user is routed on as if sign-up
                                // had succeeded. Any other error text is shown to the user as
                                // returned.
                                progressDialog.dismiss();
                                String errorText = jsonObject.getString("error_text");
                                if(errorText.equalsIgnoreCase("Email Already Registered") && prefs.getBoolean("is_signed_in", false))
                                {
                                    if(prefs.getBoolean("has_user_details", false))
                                    {
                                        startActivity(new Intent(this, MainActivity.class));
                                    }
                                    else
                                    {
                                        startActivity(new Intent(this, SignUpActivityB.class).putExtra("is_user_details_update",true));
                                    }
                                    finish();
                                }
                                else
                                {
                                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // Catches parse failures anywhere in the reply, including a missing
                            // milestones or ranking array after the flags were put.
                            ex.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // Stop Progress Dialog
                        progressDialog.dismiss();
                        // IOException is reported as no network, and any other failure as a
                        // generic error.
                        if(e instanceof IOException)
                        {
                            Toast.makeText(this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                        }
                        Log.e("Ion Exception", "wtf", e);
                    }
                });
    }

    // FCM Registration
    private class FCMRegistrationTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fetches the token off the main thread. getToken can return null when no token has been
         * generated yet.
         */
        @Override
        protected String doInBackground(Void... params) {

            // Get data
            firebaseInstanceIdToken = FirebaseInstanceId.getInstance().getToken();
            // Also writes the shared field from the background thread, and the same value is
            // returned to onPostExecute.
            return firebaseInstanceIdToken;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Save FCM registration ID
            if(result!=null)
            {
                // A null token is not saved. Sign-up still runs below, sending an empty
                // device_code.
                Log.d("Cocoalink 2.0", "Firebase Instance Id Token: "+result);
                edit.putString("firebase_instance_id_token", result);
                edit.putString("new_device_token",result);
                edit.commit();
            }
            // This call is what continues the sign-up chain after the token fetch.
            facebookSignUp();
        }
    }

    // Register User that are not signed up
    public void registerUserNotSigned()
    {
        // The flag is set only after a "1000" reply, so any other outcome, including network
        // failure, retries the report on every launch until it succeeds.
        if (!prefs.getBoolean("is_unregistered_details_already_sent", false)) {
            // get device id
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // get device android version
            String deviceAndroidVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);

            // The token is read on the main thread and may be null.
            String fcmCode = FirebaseInstanceId.getInstance().getToken();

            // formatted device details
            String device_details = "Android ID: " + androidId + "\n" + "Android Version: " + deviceAndroidVersion + "\n" + "Version Code: 123" + "\n" + "Version Name: 3.0.2" + "\n" + "Device Name: " + getDeviceName() + "\n" + "FCM Code: " + fcmCode + "\n";

            // device_details is only logged. The request below sends the same values as separate
            // parameters.
            Log.d(TAG, device_details);

            String url = "https://app-server.example/api/app-initialize";

            // A multipart POST of the device id, OS level, build identifiers, device model and
            // push token. The reply is used only to set the sent flag.
            Ion.with(this)
                .load(url)
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("device_id", androidId)
                .setMultipartParameter("android_version", deviceAndroidVersion)
                .setMultipartParameter("version_name", "3.0.2")
                .setMultipartParameter("device_model", getDeviceName())
                .setMultipartParameter("version_code", "123")
                .setMultipartParameter("device_code", fcmCode)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                String json = result.toString();
                                Log.d("Cocoalink 2.0", "Unregistered user JSON " + json);
                                JSONObject jsonObject = new JSONObject(json);
                                // Basic response items
                                String status = jsonObject.getString("status");
                                String statusCode = jsonObject.getString("status_code");
                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);
                                // apply is enough here because the flag is only read again on a
                                // later launch.
                                if (statusCode.equals("1000")) {
                                    edit.putBoolean("is_unregistered_details_already_sent", true);
                                    edit.apply();

                                    Log.d(TAG, "onCompleted: SUCCESS!");
                                }
                            } catch (Exception ex) {
                                // Parse failures and null replies are only logged, and the flag
                                // stays false.
                                ex.printStackTrace();
                            }
                        } else {
                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                }  );
        }
    }


    // Get device name
    public String getDeviceName() {
        // A model that already begins with the manufacturer is used alone, otherwise the two are
        // joined. For example, manufacturer "acme" with model "X1" gives "Acme X1", while model
        // "acme X1" gives "Acme X1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is uppercased, and the rest is left as is. Null or empty input
     * gives "", and a string that already starts uppercase is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // App Alive Broadcast
    private class AppAliveBroadcast extends BroadcastReceiver
    {
        /**
         * Answers every APP_ALIVE_BROADCAST with an APP_MAIN_BROADCAST whose extras are action
         * "alive" and from "AppIntroActivity". The reply is sent only while the receiver is
         * registered between onResume and onPause.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reply with an app alive broadcast
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [AppIntroActivity]");
            Intent appAlive = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            appAlive.putExtra("action","alive");
            appAlive.putExtra("from","AppIntroActivity");
            sendBroadcast(appAlive);
        }
    }

}
