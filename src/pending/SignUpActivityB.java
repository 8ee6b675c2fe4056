// Placeholder until the sign-in issue brings the real activity/SignUpActivityB.java into the build.
package co.altaria.cocoalink.activity;

public class SignUpActivityB extends android.support.v7.app.AppCompatActivity {
}
