// Placeholder until the sign-in issue brings the real activity/SignUpActivityA.java into the build.
package co.altaria.cocoalink.activity;

public class SignUpActivityA extends android.support.v7.app.AppCompatActivity {
}
