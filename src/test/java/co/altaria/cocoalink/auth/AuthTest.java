package co.altaria.cocoalink.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.AppIntroActivity;
import co.altaria.cocoalink.activity.ForgotPasswordActivity;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.activity.ReferralCodeActivity;
import co.altaria.cocoalink.activity.ResetPasswordActivity;
import co.altaria.cocoalink.activity.SignInActivity;
import co.altaria.cocoalink.activity.SignUpActivityA;
import co.altaria.cocoalink.activity.SignUpActivityB;
import co.altaria.cocoalink.activity.VerifyPhoneNoActivity;
import co.altaria.cocoalink.activity.VerifyResetTokenActivity;
import co.altaria.cocoalink.views.PasswordCustomTextInputLayout;
import co.altaria.cocoalink.views.PhoneNumberCustomTextInputLayout;

import java.util.List;

import backend.State;

import android.support.design.widget.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, sign-in, referral code, phone verification and PIN reset, as a user goes through them. */
public class AuthTest extends BackendTestCase {

    /** The next screen the app starts (waiting for it): its intent. */
    static Intent next(Activity from, Class<?> screen) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next screen the app starts, opened from the intent it started it with. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    static AppIntroActivity launch() {
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        waitUntil(() -> intro.findViewById(R.id.layout_accounts).getVisibility() == View.VISIBLE);
        return intro;
    }

    static void type(Activity screen, int layout, String text) {
        View field = screen.findViewById(layout);
        EditText box = field instanceof PhoneNumberCustomTextInputLayout ? ((PhoneNumberCustomTextInputLayout) field).getEditText()
                : field instanceof PasswordCustomTextInputLayout ? ((PasswordCustomTextInputLayout) field).getEditText() : (EditText) field;
        box.setText(text);
    }

    /** Types a 4-digit code into the code boxes, each box passing the focus on as the user types. */
    static void typeCode(Activity screen, String code) {
        int[] boxes = {R.id.text_input_one, R.id.text_input_two, R.id.text_input_three, R.id.text_input_four};
        screen.findViewById(boxes[0]).requestFocus();
        for (int i = 0; i < 4; i++) {
            assertTrue(screen.findViewById(boxes[i]).hasFocus());
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    static String lastSms(String phone) {
        List<String> messages = backend.state.sms.get(phone);
        String text = messages.get(messages.size() - 1);
        return text.substring(text.length() - 4);
    }

    static String error(Activity screen, int layout) {
        return ((TextView) screen.findViewById(layout).findViewById(R.id.text_view_error)).getText().toString();
    }

    static State.User user(String phone, String pin, boolean activated) {
        synchronized (backend.state) {
            State.User user = backend.state.newUser();
            user.name = "Kwame Mensah";
            user.phone = phone;
            user.password = pin;
            user.genderId = "1";
            user.ageGroupId = "3";
            user.activated = activated;
            return user;
        }
    }

    static SignInActivity signIn(Activity from, String phone, String pin) {
        SignInActivity signIn = follow(from, SignInActivity.class);
        type(signIn, R.id.custom_text_input_layout_phone, phone);
        type(signIn, R.id.custom_text_input_layout_password, pin);
        signIn.findViewById(R.id.btn_log_in).performClick();
        return signIn;
    }

    /** SignUpActivityB: picks a gender and an age range, then continues. */
    static void giveDetails(SignUpActivityB details, int gender, int ageGroup) {
        details.findViewById(gender).performClick();
        ((Spinner) details.findViewById(R.id.spinner)).setSelection(ageGroup);
        waitUntil(() -> !((TextView) details.findViewById(R.id.age_range_txt)).getText().toString().startsWith("Select"));
        details.findViewById(R.id.continue_).performClick();
    }

    @Test
    public void newUserSignsUpSkipsTheReferralCodeAndLaterSignsInWithPhoneAndPin() throws Exception {
        AppIntroActivity intro = launch();
        intro.findViewById(R.id.sign_up).performClick();
        SignUpActivityA signUp = follow(intro, SignUpActivityA.class);
        type(signUp, R.id.custom_text_input_layout_phone, "024 412 3001");
        type(signUp, R.id.custom_text_input_layout_password, "4321");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertNull(shadowOf(signUp).getNextStartedActivity());
        assertEquals("Enter your name", ((TextInputLayout) signUp.findViewById(R.id.text_input_layout_name)).getError().toString());

        ((TextInputLayout) signUp.findViewById(R.id.text_input_layout_name)).getEditText().setText("Akua Asante");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        SignUpActivityB details = follow(signUp, SignUpActivityB.class);
        giveDetails(details, R.id.female_layout, 2);
        Intent toReferral = next(details, ReferralCodeActivity.class);
        State.User user = backend.state.userByPhone("+233244123001");
        assertEquals("Akua Asante/4321/2/2", user.name + "/" + user.password + "/" + user.genderId + "/" + user.ageGroupId);
        assertEquals(String.valueOf(user.id), prefs().getString("user_id", ""));

        ReferralCodeActivity referral = Robolectric.buildActivity(ReferralCodeActivity.class, toReferral).setup().get();
        referral.findViewById(R.id.referral_skip).performClick();
        next(referral, MainActivity.class);
        assertTrue(prefs().getBoolean("is_signed_up", false));
        assertFalse(prefs().getBoolean("is_signed_in", false));

        AppIntroActivity later = launch();
        later.findViewById(R.id.sign_in).performClick();
        SignInActivity signIn = signIn(later, "0244123001", "4321");
        next(signIn, MainActivity.class);
        assertTrue(prefs().getBoolean("is_signed_in", false));
        assertTrue(prefs().getBoolean("has_user_details", false));
        assertEquals("Learner", new org.json.JSONArray(prefs().getString("milestones", "")).getJSONObject(1).getString("name"));
    }
}
