/*
 * Shows the competition details from an HTML string resource and records in the default
 * SharedPreferences that they were viewed. optIn sends the same Ion opt-in request as
 * CompetitionInfoActivityA, but returns at once if the user has already opted in. On the success
 * status, showOptInSuccess stores the opt-in flag and shows a full-screen greeting dialog.
 * loadWebPage opens the rules page in WebViewActivity.
 */
package co.altaria.cocoalink.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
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

import com.koushikdutta.ion.Ion;

import java.io.IOException;

import org.json.JSONObject;

public class CompetitionInfoActivityB extends AppCompatActivity {

    TextView compInfoText;
    /**
     * Created in onCreate and reused by showOptInSuccess to store the opt-in flag.
     */
    SharedPreferences.Editor edit;
    SharedPreferences preferences;
    Button optInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_info_b);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        edit = preferences.edit();
        compInfoText = (TextView) findViewById(R.id.comp_info_text);
        optInButton = (Button) findViewById(R.id.opt_in);

        // The string resource is parsed as HTML into styled text, so its markup shows as
        // formatting rather than raw tags.
        Spanned competitionDetails = Html.fromHtml(getString(R.string.competiton_details_html));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            compInfoText.setText(competitionDetails);
        } else compInfoText.setText(competitionDetails);

        // This runs on every opening of the screen, so simply showing the details sets
        // "viewed_competition_details" to true.
        edit.putBoolean("viewed_competition_details", true);
        edit.apply();


        // Only the button text changes; the button remains clickable, and optIn's early return is
        // what blocks a second request.
        if (preferences.getBoolean("opted_in_competition", false)){

           optInButton.setText("Already Opted in");
            
        }
    }

    public void onBackPressed(View v) {

        finish();

    }

    public void optIn(View view){

        // An opted-in user gets no request, no dialog and no message.
        if (preferences.getBoolean("opted_in_competition", false)) return;

        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.opting_in_msg));
        mProgressDialog.setMessage(getString(R.string.processing_please_wait));
        mProgressDialog.show();

        // The lambda replaces FutureCallback<JsonObject> and follows the same branches as in
        // CompetitionInfoActivityA: a null result means failure, and a parsed status of "1000"
        // means success.
        Ion.with(this)
                .load("https://portal.example/api/opt-in/" + preferences.getString("user_id", "0"))
                .setLogging("My Ion Logs", Log.DEBUG)
                .asJsonObject()
                .setCallback((e, result) -> {

                    if (result != null) {

                        try {

                            String response = result.toString();

                            Log.d("Cocoalink 2.0", "Response Json: " + response);

                            // Parsing again with org.json means a missing status_code or
                            // error_text throws JSONException, which ends in the generic toast.
                            JSONObject response_object = new JSONObject(response);

                            String status_code = response_object.getString("status_code");
                            Log.d("status_code", response_object.getString("status_code"));

                            if (status_code.contentEquals("1000")) {

                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }

                                showOptInSuccess();


                            } else {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                Toast.makeText(CompetitionInfoActivityB.this, response_object.getString("error_text"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (final Exception exception) {
                            // Exceptions thrown by showOptInSuccess, such as a non-numeric gender
                            // id, are also caught here.
                            StaticUtils.saveErrorLogs(CompetitionInfoActivityB.this, exception);

                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            Toast.makeText(CompetitionInfoActivityB.this, getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();

                        }


                    } else {

                        // A network IOException gets its own message; any other exception, or a
                        // null e, gets the generic one. Both are then logged.
                        if (e instanceof IOException) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            Toast.makeText(CompetitionInfoActivityB.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                        } else {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            Toast.makeText(CompetitionInfoActivityB.this, getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                        }
                        Log.e("Ion Exception", "wtf", e);
                    }
                });
    }

    /**
     * Only "opted_in_competition" is written here, unlike CompetitionInfoActivityA, which also
     * sets "refused_opt_in" and "from_tutorial".
     */
    public void showOptInSuccess(){

        edit.putBoolean("opted_in_competition", true);
        edit.apply();

        Typeface CustomFont = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        // When no value is stored, the default "1" selects the male image below.
        int gender_id = Integer.parseInt(preferences.getString("user_gender_id", "1"));



        LayoutInflater inflater = getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_gamification_notice, null);
        ImageView dummy = (ImageView) content.findViewById(R.id.dummy);
        TextView name = (TextView) content.findViewById(R.id.name);
        TextView msg = (TextView) content.findViewById(R.id.msg);
        FancyButton cont = (FancyButton) content.findViewById(R.id.continue_);

        if (gender_id == 1){
            dummy.setImageResource(R.drawable.gamification_farmer_male);
        }else {
            dummy.setImageResource(R.drawable.gamification_farmer_female);
        }

        // Produces "<hi> <user_name>" with no comma, and an empty name when none is stored.
        name.setText(String.format("%s %s", getString(R.string.hi), preferences.getString("user_name", "")));
        name.setTypeface(CustomFont, Typeface.BOLD);

        msg.setTypeface(CustomFont);
        msg.setText(getResources().getString(R.string.opt_in_success));

        // The dialog cannot be cancelled, so it closes only through the continue button.
        final Dialog dialog = new Dialog(this, R.style.MaterialSearch);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        // The dialog covers the whole window.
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
     * The rules address is passed to WebViewActivity in the "uri" extra.
     */
    public void loadWebPage(View view) {

        Intent webView = new Intent(this, WebViewActivity.class);
        webView.putExtra("uri", "https://portal.example/competition/rules");
        startActivity(webView);

    }
}
