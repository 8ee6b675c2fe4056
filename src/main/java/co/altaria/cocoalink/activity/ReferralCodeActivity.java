/*
 * Lets the user enter a referral code or skip straight to MainActivity. A submitted code is
 * trimmed and checked for emptiness, then posted as a multipart field to a save-referral endpoint
 * keyed by the user_id stored in default preferences. The asynchronous reply decides between a
 * success dialog and a failure dialog. Success leads on to MainActivity; failure lets the user
 * dismiss and retry, or skip.
 */
package co.altaria.cocoalink.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class ReferralCodeActivity extends AppCompatActivity {

    private static final String TAG = "ReferralCodeActivity";
    /**
     * Editor opened in onCreate alongside prefs.
     */
    SharedPreferences.Editor edit;
    SharedPreferences prefs ;
    ProgressDialog progressDialog;
    EditText referralCodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.edit = this.prefs.edit();
        referralCodeEdit = (EditText) findViewById(R.id.referral_code);
        progressDialog = new ProgressDialog(this);
    }

    /**
     * The progress dialog is shown before validation, so the empty-input branch must dismiss it
     * again. Input of "  " trims to "", for example, and only produces the toast.
     */
    public void doSubmit(final View view) {
        progressDialog.setMessage(getResources().getString(R.string.submiting));
        progressDialog.show();
        String referralCode = referralCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(referralCode)) {
            progressDialog.dismiss();
            Toast.makeText(this, getResources().getString(R.string.please_enter_code), Toast.LENGTH_SHORT).show();
        } else {
            // Calls the private String overload, which sends the request and leaves the dialog up
            // until the callback runs.
            doSubmit(referralCode);
        }
    }

    /**
     * Button handler that leaves this screen for MainActivity and finishes, so back does not
     * return here.
     */
    public void skip(final View view){
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * View-less version of skip, for dialog click listeners that have no View to pass.
     */
    public void skip(){
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);
        finish();
    }

    private void doSubmit(final String referralCode) {
        // The user id comes from default preferences and falls back to "0" when none is stored.
        // The code is sent as the multipart field referrer-code with a 60000 ms timeout.
        Ion.with(this).load("https://app.example/api/save-referral/"+prefs.getString ("user_id", "0"))
                .setLogging("Survey IOn Exception", Log.ERROR).setTimeout(60000).setMultipartParameter("referrer-code", referralCode)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception exception, JsonObject result) {
                // Dismissed only if still showing, since the callback runs after an unknown delay.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                try {
                    if (result != null) {
                        JSONObject jObject = new JSONObject(result.toString());
                        String status_code = jObject.getString("status_code");
                        Log.d("Cocoalink 2.0", "status_code: " + status_code);
                        // "1000" is the only status code treated as success; any other code reads
                        // error_text for the failure dialog.
                        if (status_code.equals("1000")) {
                            showStatusDialog(true,"");
                        } else {
                            // If error_text is missing, getString throws, and the catch below
                            // shows the failure dialog with an empty message instead.
                            String error  = jObject.getString("error_text");
                            showStatusDialog(false,error);
                        }
                    } else {
                        // A null result means the request itself failed, for example by timing
                        // out, so the generic failure dialog is shown.
                        showStatusDialog(false,"");
                    }
                }catch (Exception e){
                    showStatusDialog(false,"");
                    e.printStackTrace();
                    // Parse and other errors are also written through StaticUtils.saveErrorLogs so
                    // they outlive the stack trace.
                    StaticUtils.saveErrorLogs(ReferralCodeActivity.this, e);
                }
            }
        });
    }

    /**
     * On success, builds a dialog that cannot be cancelled and whose one button moves on to
     * MainActivity. On failure, the dialog can be cancelled and offers Dismiss, which stays here
     * to retry, or Skip.
     */
    private void showStatusDialog(boolean success, String error){
        final AlertDialog.Builder alert = new AlertDialog.Builder(ReferralCodeActivity.this);
        alert.setMessage(getResources().getString(R.string.referrer_submit_success));

        if(success) {
            alert.setTitle(getResources().getString(R.string.success));
            alert.setMessage(getResources().getString(R.string.referrer_submit_success));
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.continue_), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                skip();
                }
            });
        }else{
            alert.setTitle(getResources().getString(R.string.failure));
            // The server's error text, or "" when there is none, is formatted into the failure
            // string resource.
            alert.setMessage(getResources().getString(R.string.referrer_submit_failure, error));
            alert.setCancelable(true);
            alert.setPositiveButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.skip), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    skip();
                }
            });
        }
        alert.show();
    }
}
