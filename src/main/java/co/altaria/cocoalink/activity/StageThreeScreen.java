/*
 * Last tutorial page: shows the stored competition dates, marks the tutorial as viewed, and ends
 * the tutorial with a competition opt-in offer unless the user has already opted in. A right swipe
 * or the previous button go back to StageTwoScreen. A left swipe or the finish button go straight
 * to MainActivity when "opted_in_competition" is true, and otherwise open the opt-in dialog.
 * Accepting calls optIn, which sends the user id to the server and, on status "1000", stores the
 * opt-in flag and shows a success dialog that leads to MainActivity; declining records the refusal
 * and goes to MainActivity. All state is shared through the default shared preferences.
 */
package co.altaria.cocoalink.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.utility.StaticUtils;
import co.altaria.cocoalink.utility.SwipeTouchLister;
import co.altaria.cocoalink.views.FancyButton;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

import org.json.JSONObject;

public class StageThreeScreen extends AppCompatActivity {

    RelativeLayout swipeLayout;
    TextView competitionEndDate,competitionStartDate;
    /**
     * Default shared preferences, holding the user id, the competition dates and the opt-in and
     * tutorial flags that this page reads and writes.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_three_screen);

        // The launching intent must carry a "direction" extra, or equals throws on the null value;
        // "forward" picks the left slide pair.
        if (getIntent().getStringExtra("direction").equals("forward")) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        competitionStartDate = (TextView)findViewById(R.id.comp_start_date);
        competitionEndDate = (TextView)findViewById(R.id.comp_end_date);

        swipeLayout = (RelativeLayout) findViewById(R.id.swipe_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(StageThreeScreen.this);
        editor = preferences.edit();
        swipeLayout.setOnTouchListener(new SwipeTouchLister(StageThreeScreen.this) {
            @Override
            public void onSwipeRight() {
                startActivity(new Intent(StageThreeScreen.this, StageTwoScreen.class).putExtra("direction", "back"));
                finish();
            }

            @Override
            public void onSwipeLeft() {

                // Already opted in: skip the dialog and leave the tutorial.
                if (preferences.getBoolean("opted_in_competition",false))
                {
                    startActivity(new Intent(StageThreeScreen.this,MainActivity.class));
                    finish();
                }
                else {
                    showFinishDialog();
                }

            }

            @Override
            public void onSwipeTop() {

            }

            @Override
            public void onSwipeBottom() {
            }
        });

        // Set each time this page is created, whatever the user then chooses.
        editor.putBoolean("viewed_competition_details_complete",true);
        editor.apply();

        // A start value of "na", which is also the default when the key is absent, means no dates
        // are stored, so both fields show notices. Otherwise each field shows "label: value", and
        // the end date falls back to its notice text if only the start key is stored.
        if (!preferences.getString("competition_start","na").equals("na"))
        {
            competitionStartDate.setText(String.format("%s: %s",getString(R.string.competition_start),
                    preferences.getString("competition_start",getString(R.string.competiton_start_date_notice))));

            competitionEndDate.setText(String.format("%s: %s",getString(R.string.competition_end),
                    preferences.getString("competition_end",getString(R.string.competition_end_date_notice))));

        }
        else
        {
            competitionStartDate.setText(getString(R.string.competiton_start_date_notice));
            competitionEndDate.setText(getString(R.string.competition_end_date_notice));
        }
    }


    /**
     * Handler for the layout's finish button, with the same choice as a left swipe.
     */
    public void moveToFinish(View view)
    {
        if (preferences.getBoolean("opted_in_competition",false))
        {
            startActivity(new Intent(StageThreeScreen.this,MainActivity.class));
            finish();
        }
        else {
            showFinishDialog();
        }

    }

    public void moveToPrevScreen(View view)
    {
        startActivity(new Intent(StageThreeScreen.this, StageTwoScreen.class).putExtra("direction", "back"));
        finish();
    }

    /**
     * Called only after the server accepts the opt-in; the flag is stored first, so any later
     * finish goes straight to MainActivity.
     */
    public void showOptInSuccess()
    {
        editor.putBoolean("opted_in_competition",true);
        editor.apply();

        Typeface tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        int userGenderId = Integer.parseInt(preferences.getString("user_gender_id","1"));
        View dialogLayout =getLayoutInflater()
                .inflate(R.layout.dialog_optin_success,null);

        final FancyButton dismissButton = (FancyButton) dialogLayout.findViewById(R.id.continue_);

         // Full-screen and non-cancelable, so the continue button, which leads to MainActivity, is
         // the only way out.
         final Dialog dialog = new Dialog(StageThreeScreen.this,R.style.MaterialSearch);

         dialog.setContentView(dialogLayout);

         dialog.setCancelable(false);
         dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
         dialog.show();

         dismissButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 dialog.dismiss();
                 startActivity(new Intent(StageThreeScreen.this, MainActivity.class));
                 finish();

             }
         });

    }

    /**
     * Asks whether to opt in; the dialog is non-cancelable, so the user must pick one of the two
     * buttons.
     */
    public void showFinishDialog()
    {
        View dialogLayout =getLayoutInflater()
                .inflate(R.layout.dialog_ready_optin,null);

        final FancyButton okayButton = (FancyButton) dialogLayout.findViewById(R.id.continue_);
        final FancyButton cancelButton = (FancyButton) dialogLayout.findViewById(R.id.not_now);

        final Dialog dialog = new Dialog(StageThreeScreen.this,R.style.MaterialSearch);

        dialog.setContentView(dialogLayout);

        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.show();

        okayButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
            // optIn runs asynchronously, so these preference writes happen at once, before the
            // server replies, and "allowed" is stored even if the request then fails; on failure
            // this page stays open.
            optIn();
            editor.putString("refused_opt_in", "allowed");
            editor.putBoolean("from_tutorial",true);
            editor.apply();
        }

         });

        cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            dialog.dismiss();
            // The refusal is stored as "refused" and the tutorial ends without contacting the
            // server.
            editor.putString("refused_opt_in","refused");
            editor.putBoolean("from_tutorial",true);
            editor.apply();

            startActivity(new Intent(StageThreeScreen.this, MainActivity.class));
            finish();
            }
        });

    }

    /**
     * Shows a progress dialog, then requests the opt-in address for the stored user id ("0" if
     * none is stored) and reads the reply as JSON. Only a "status_code" of "1000" counts as
     * success and leads to showOptInSuccess; a different code, an unparsable reply or a failed
     * request only closes the progress dialog.
     */
    public void optIn()
    {

        final ProgressDialog progressDialog =  new ProgressDialog(StageThreeScreen.this);
        progressDialog.setTitle(getString(R.string.opting_in_msg));
        progressDialog.setMessage(getString(R.string.processing_please_wait));
        progressDialog.show();


        Ion.with(StageThreeScreen.this)
                .load("https://app.example/api/opt-in/" + preferences.getString("user_id","0"))
                .setLogging("My Ion Logs", Log.DEBUG)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Ion gives a null result together with the exception when the request
                        // fails.
                        if (result != null) {
                            try {
                                String response = result.toString();
                                Log.d("Cocoalink 2.0","Response Json: " + response);
                                // The Gson object is turned back into text and parsed with
                                // org.json; a missing "status_code" makes getString throw, which
                                // the catch below handles.
                                JSONObject responseObject = new JSONObject(response);
                                String statusCode = responseObject.getString("status_code");
                                Log.d("status_code",responseObject.getString("status_code"));
                                if (statusCode.contentEquals("1000"))
                                {

                                    if(progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    showOptInSuccess();
                                }else
                                {
                                    if(progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }
                            }
                            catch(Exception e1) {
                                // Parse errors are saved through StaticUtils before the progress
                                // dialog is closed.
                                StaticUtils.saveErrorLogs(StageThreeScreen.this,e1);

                                if(progressDialog.isShowing())
                                    progressDialog.dismiss();

                            }
                        }
                        else
                        {
                            // Both branches only close the dialog, and the exception is logged in
                            // either case.
                            if (e instanceof IOException) {

                                if(progressDialog.isShowing())
                                    progressDialog.dismiss();

                            } else {

                                if(progressDialog.isShowing())
                                    progressDialog.dismiss();

                            }

                            Log.e("Ion Exception","wtf",e);
                        }
                    }
                });
    }

    /**
     * Button handler named in the layout; it opens the competition terms page in WebViewActivity,
     * passing the address as the "uri" extra.
     */
    public void loadWebPage(View view)
    {
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("uri", "https://app.example/competition/term-conditions");
        startActivity(webViewIntent);
    }

}
