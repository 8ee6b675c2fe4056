// Placeholder until the sign-in issue brings the real activity/VerifyPhoneNoActivity.java into the build.
package co.altaria.cocoalink.activity;

public class VerifyPhoneNoActivity extends android.support.v7.app.AppCompatActivity {
}
