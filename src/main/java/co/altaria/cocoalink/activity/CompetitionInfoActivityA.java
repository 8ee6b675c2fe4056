/*
 * Shows the competition dates kept in the default SharedPreferences and sends users who already
 * opted in to CompetitionLeaderboard. Opting in is allowed only once the
 * "viewed_competition_details_complete" flag is set; otherwise a full-screen dialog offers to open
 * StageOneScreen. optIn() shows a progress dialog and sends an Ion request keyed by the stored
 * user id, and every branch of its callback closes that dialog. On the success status,
 * showOptInSuccess() writes the opt-in flags through the shared editor and shows a greeting
 * dialog. The methods that take a View serve as click handlers.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.utility.StaticUtils;
import co.altaria.cocoalink.views.FancyButton;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

import org.json.JSONObject;

public class CompetitionInfoActivityA extends AppCompatActivity {

    /**
     * alreadyOpted and optInButton are shown one at a time: the label once the user has opted in,
     * the button otherwise.
     */
    TextView competitionStartDate, competitionEndDate, alreadyOpted;
    SharedPreferences preferences;
    Button optInButton;

    /**
     * Created once in onCreate and reused by showOptInSuccess, so onCreate must run before any
     * opt-in call.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_info_activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        competitionStartDate = (TextView) findViewById(R.id.comp_start_date);
        competitionEndDate = (TextView) findViewById(R.id.comp_end_date);
        alreadyOpted = (TextView) findViewById(R.id.already_opted);
        optInButton = (Button) findViewById(R.id.opt_in_button);
        

        // "na" marks a missing start date, and in that case both labels show only their notices.
        // If a start date exists but competition_end does not, the end line reads "<end label>:
        // <end notice>".
        if (!preferences.getString("competition_start","na").equals("na")){
            competitionStartDate.setText(String.format("%s: %s", getString(R.string.competition_start), preferences.getString("competition_start", getString(R.string.competiton_start_date_notice))));
            competitionEndDate.setText(String.format("%s: %s", getString(R.string.competition_end), preferences.getString("competition_end", getString(R.string.competition_end_date_notice))));
        }else {
            competitionStartDate.setText(getString(R.string.competiton_start_date_notice));
            competitionEndDate.setText(getString(R.string.competition_end_date_notice));
        }

        // An opted-in user is sent straight to the leaderboard, and finish() removes this screen
        // from the back stack so Back does not return here.
        if (preferences.getBoolean("opted_in_competition", false)){
            alreadyOpted.setVisibility(View.VISIBLE);
            optInButton.setVisibility(View.GONE);
            startActivity(new Intent(this, CompetitionLeaderboard.class));
            finish();

        }
    }

    /**
     * Only the "viewed_competition_details_complete" flag is checked here; when it is missing or
     * false, the read-first dialog is shown and no request is sent.
     */
    public void optInToCompetition(View v){

        if (preferences.getBoolean("viewed_competition_details_complete", false)){

            optIn();

        }else showOptInError();
    }

    /**
     * This View overload opens StageOneScreen with direction "forward", the same intent that the
     * read-now button in showOptInError builds.
     */
    public void readMore(View v){

        Intent goToStageScreenOne = new Intent(this, StageOneScreen.class);
        goToStageScreenOne.putExtra("direction", "forward");
        startActivity(goToStageScreenOne);

    }

    /**
     * This no-argument overload opens CompetitionInfoActivityB instead, so the two readMore
     * methods lead to different screens.
     */
    public void readMore(){
        Intent info = new Intent(this, CompetitionInfoActivityB.class);
        startActivity(info);
    }

    /**
     * Click handler of the competition rules link: opens CompetitionInfoActivityB through readMore().
     */
    public void readRules(View v){
        readMore();
    }

    /**
     * This overload takes a View, so it does not replace the system back handling and acts only
     * when called as a click handler.
     */
    public void onBackPressed(View v) {

        finish();

    }

    /**
     * The progress dialog is shown before the asynchronous request starts. When no user_id is
     * stored, "0" is appended to the request path.
     */
    public void optIn(){

        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.opting_in_msg));
        mProgressDialog.setMessage(getString(R.string.processing_please_wait));
        mProgressDialog.show();

        Ion.with(this)
                .load("https://portal.example/api/opt-in/" + preferences.getString("user_id", "0"))
                .setLogging("My Ion Logs", Log.DEBUG)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        // A null result means the request failed, and the exception e decides
                        // which message is shown.
                        if (result != null) {

                            try {

                                String response = result.toString();

                                Log.d("Cocoalink 2.0", "Response Json: " + response);

                                // The Gson object is parsed again as an org.json JSONObject. If a
                                // key is missing, getString throws JSONException, which lands in
                                // the catch block below.
                                JSONObject response_object = new JSONObject(response);

                                String status_code = response_object.getString("status_code");
                                Log.d("status_code", response_object.getString("status_code"));

                                // The status is compared as text, so only the exact value "1000"
                                // counts as success. Any other status shows the server's
                                // error_text.
                                if (status_code.contentEquals("1000")) {

                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }

                                    showOptInSuccess();


                                } else {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    // If error_text is absent, getString throws and the generic
                                    // message is shown instead.
                                    Toast.makeText(CompetitionInfoActivityA.this, response_object.getString("error_text"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (final Exception exception) {
                                // Every exception raised while handling a result, including one
                                // thrown inside showOptInSuccess, is passed to
                                // StaticUtils.saveErrorLogs before the generic toast.
                                StaticUtils.saveErrorLogs(CompetitionInfoActivityA.this, exception);

                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                Toast.makeText(CompetitionInfoActivityA.this, getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();

                            }


                        } else {

                            // An IOException shows the network message. Any other exception, or a
                            // null e (instanceof is false for null), shows the generic message.
                            if (e instanceof IOException) {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                Toast.makeText(CompetitionInfoActivityA.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                Toast.makeText(CompetitionInfoActivityA.this, getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }

    /**
     * Marks the user as opted in, sets "refused_opt_in" to "allowed" and "from_tutorial" to true,
     * then shows a full-screen greeting dialog.
     */
    public void showOptInSuccess(){

        editor.putBoolean("opted_in_competition", true);
        editor.putString("refused_opt_in", "allowed");
        editor.putBoolean("from_tutorial", true);
        editor.apply();

        // apply() updates the in-memory preferences at once, so this read returns true and the
        // label replaces the button.
        if (preferences.getBoolean("opted_in_competition", false)){
            alreadyOpted.setVisibility(View.VISIBLE);
            optInButton.setVisibility(View.GONE);
        }else {
            alreadyOpted.setVisibility(View.GONE);
            optInButton.setVisibility(View.VISIBLE);
        }

        Typeface CustomFont = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        // parseInt throws NumberFormatException on a non-numeric value. When called from the Ion
        // callback, that exception is caught there and shows the generic toast.
        int gender_id = Integer.parseInt(preferences.getString("user_gender_id", "1"));

        LayoutInflater inflater = getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_gamification_notice, null);
        ImageView dummy = (ImageView) content.findViewById(R.id.dummy);
        TextView name = (TextView) content.findViewById(R.id.name);
        TextView msg = (TextView) content.findViewById(R.id.msg);
        FancyButton cont = (FancyButton) content.findViewById(R.id.continue_);

        // Only id 1 selects the male image; any other id, for example 2, selects the female image.
        if (gender_id == 1){
            dummy.setImageResource(R.drawable.gamification_farmer_male);
        }else {
            dummy.setImageResource(R.drawable.gamification_farmer_female);
        }

        // Produces "<hi>, <user_name>", with an empty name when none is stored.
        name.setText(String.format("%s, %s", getResources().getString(R.string.hi), preferences.getString("user_name","")));
        name.setTypeface(CustomFont, Typeface.BOLD);

        msg.setTypeface(CustomFont);
        msg.setText(getString(R.string.competiton_opt_in_success));

        // Because the dialog cannot be cancelled, the continue button is the only way to close it.
        final Dialog dialog = new Dialog(this, R.style.MaterialSearch);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        // The dialog fills the window in both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();

        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown when the details have not been fully viewed. The continue button only closes the
     * dialog, while read-now closes it and opens StageOneScreen.
     */
    public void showOptInError(){

        Typeface CustomFont = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        int gender_id = Integer.parseInt(preferences.getString("user_gender_id", "1"));

        LayoutInflater inflater = getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_read_competition_first, null);

        FancyButton cont = (FancyButton) content.findViewById(R.id.continue_);
        FancyButton readNow = (FancyButton) content.findViewById(R.id.read_now);


        final Dialog dialog = new Dialog(this, R.style.MaterialSearch);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();

        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        readNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the new screen starts, so it is not left open
                // behind it.
                dialog.dismiss();
                Intent goToStageScreenOne = new Intent(CompetitionInfoActivityA.this, StageOneScreen.class);
                goToStageScreenOne.putExtra("direction", "forward");
                startActivity(goToStageScreenOne);
            }
        });

    }
}
