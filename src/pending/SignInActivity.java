// Placeholder until the sign-in issue brings the real activity/SignInActivity.java into the build.
package co.altaria.cocoalink.activity;

public class SignInActivity extends android.support.v7.app.AppCompatActivity {
}
