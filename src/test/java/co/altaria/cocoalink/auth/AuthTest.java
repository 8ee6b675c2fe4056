/*
 * These Robolectric tests walk the account screens end to end, reading and editing the backend's
 * data through backend.state. Each step taps a view. Then next waits for the intent the screen
 * started, takes it and checks its target, and follow builds the next activity from it, so flows
 * chain screen by screen. user seeds accounts under the state's lock. lastSms and typeCode read a
 * texted code and type it into the four code boxes. loginWithFacebook plays FacebookActivity's
 * part by handing back a token result. The assertions look at backend.state, SharedPreferences,
 * toasts and dialogs.
 */
package co.altaria.cocoalink.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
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

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import backend.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, sign-in, referral code, phone verification and PIN reset, as a user goes through them. */
public class AuthTest extends BackendTestCase {

    /** The next screen the app starts (waiting for it): its intent. */
    static Intent next(Activity from, Class<?> screen) {
        // peek leaves the intent in place, so waiting does not use it up. getNextStartedActivity
        // then takes it, and a later call sees the intent started after it.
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
        // Waiting for the accounts layout means the sign-in and sign-up buttons are showing before
        // a test taps them.
        waitUntil(() -> intro.findViewById(R.id.layout_accounts).getVisibility() == View.VISIBLE);
        return intro;
    }

    static void type(Activity screen, int layout, String text) {
        View field = screen.findViewById(layout);
        // The phone and PIN fields are custom layouts that wrap an EditText. Any other id is taken
        // to be an EditText itself, and any other view fails the cast.
        EditText box = field instanceof PhoneNumberCustomTextInputLayout ? ((PhoneNumberCustomTextInputLayout) field).getEditText()
                : field instanceof PasswordCustomTextInputLayout ? ((PasswordCustomTextInputLayout) field).getEditText() : (EditText) field;
        box.setText(text);
    }

    /** Types a 4-digit code into the code boxes, each box passing the focus on as the user types. */
    static void typeCode(Activity screen, String code) {
        int[] boxes = {R.id.text_input_one, R.id.text_input_two, R.id.text_input_three, R.id.text_input_four};
        // Only the first box is focused by hand. The assertion in the loop checks that each digit
        // typed moved focus on to the next box. A code shorter than 4 characters throws, and
        // characters past the fourth are ignored.
        screen.findViewById(boxes[0]).requestFocus();
        for (int i = 0; i < 4; i++) {
            assertTrue(screen.findViewById(boxes[i]).hasFocus());
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    static String lastSms(String phone) {
        List<String> messages = backend.state.sms.get(phone);
        String text = messages.get(messages.size() - 1);
        // The code is the last four characters of the newest message sent to that phone.
        return text.substring(text.length() - 4);
    }

    static String error(Activity screen, int layout) {
        // A field's error shows in the text_view_error inside that field's own layout.
        return ((TextView) screen.findViewById(layout).findViewById(R.id.text_view_error)).getText().toString();
    }

    static State.User user(String phone, String pin, boolean activated) {
        // Holding the state's lock while the user is filled in keeps code that takes the same lock
        // from seeing a half-made user.
        synchronized (backend.state) {
            State.User user = backend.state.newUser();
            user.name = "Kwame Mensah";
            user.phone = phone;
            user.password = pin;
            // Gender and age group are kept as string ids.
            user.genderId = "1";
            user.ageGroupId = "3";
            user.activated = activated;
            return user;
        }
    }

    static SignInActivity signIn(Activity from, String phone, String pin) {
        // SignInActivity is built from the intent the previous screen started, so that screen must
        // have just started sign-in; where the submit leads is left to the caller.
        SignInActivity signIn = follow(from, SignInActivity.class);
        type(signIn, R.id.custom_text_input_layout_phone, phone);
        type(signIn, R.id.custom_text_input_layout_password, pin);
        signIn.findViewById(R.id.btn_log_in).performClick();
        return signIn;
    }

    /** SignUpActivityB: picks a gender and an age range, then continues. */
    static void giveDetails(SignUpActivityB details, int gender, int ageGroup) {
        // The gender is a layout clicked by its id, and the age group is a spinner position.
        details.findViewById(gender).performClick();
        ((Spinner) details.findViewById(R.id.spinner)).setSelection(ageGroup);
        // The age label starts with Select until the spinner's choice is applied, so continue is
        // pressed only once an age range is chosen.
        waitUntil(() -> !((TextView) details.findViewById(R.id.age_range_txt)).getText().toString().startsWith("Select"));
        details.findViewById(R.id.continue_).performClick();
    }

    @Test
    public void newUserSignsUpSkipsTheReferralCodeAndLaterSignsInWithPhoneAndPin() throws Exception {
        AppIntroActivity intro = launch();
        intro.findViewById(R.id.sign_up).performClick();
        SignUpActivityA signUp = follow(intro, SignUpActivityA.class);
        ((TextInputLayout) signUp.findViewById(R.id.text_input_layout_name)).getEditText().setText("Akua Asante");
        type(signUp, R.id.custom_text_input_layout_password, "4321");
        // The phone is still empty, so sign-up stays on this screen and shows the phone error.
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertNull(shadowOf(signUp).getNextStartedActivity());
        assertEquals("Enter a valid phone number", error(signUp, R.id.custom_text_input_layout_phone));

        // Spaces in the typed number are accepted.
        type(signUp, R.id.custom_text_input_layout_phone, "024 412 3001");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        SignUpActivityB details = follow(signUp, SignUpActivityB.class);
        giveDetails(details, R.id.female_layout, 2);
        // The user exists on the backend by the time the referral screen is started.
        Intent toReferral = next(details, ReferralCodeActivity.class);
        // The number typed with a leading 0 is stored with +233 in place of the 0.
        State.User user = backend.state.userByPhone("+233244123001");
        // Female gives gender 2, and spinner position 2 gives age group 2.
        assertEquals("Akua Asante/4321/2/2", user.name + "/" + user.password + "/" + user.genderId + "/" + user.ageGroupId);
        // The new user's id is kept in SharedPreferences for the screens that follow.
        assertEquals(String.valueOf(user.id), prefs().getString("user_id", ""));

        ReferralCodeActivity referral = Robolectric.buildActivity(ReferralCodeActivity.class, toReferral).setup().get();
        // Skipping the code reaches the main screen signed up but not yet signed in.
        referral.findViewById(R.id.referral_skip).performClick();
        next(referral, MainActivity.class);
        assertTrue(prefs().getBoolean("is_signed_up", false));
        assertFalse(prefs().getBoolean("is_signed_in", false));

        AppIntroActivity later = launch();
        later.findViewById(R.id.sign_in).performClick();
        // Typed without spaces this time; the PIN chosen at sign-up signs in.
        SignInActivity signIn = signIn(later, "0244123001", "4321");
        next(signIn, MainActivity.class);
        assertTrue(prefs().getBoolean("is_signed_in", false));
        assertTrue(prefs().getBoolean("has_user_details", false));
        // Milestones are saved as a JSON array; entry 1 is checked by name.
        assertEquals("Learner", new org.json.JSONArray(prefs().getString("milestones", "")).getJSONObject(1).getString("name"));
    }

    @Test
    public void referralCodeOfAFriendIsSavedAndAnUnknownOneShowsTheServersReason() {
        State.User friend = user("+233244123010", "1111", true);
        friend.referralCode = "CLFRIEND";
        // An unactivated user whose id is put in prefs, as sign-up would leave it.
        State.User user = user("+233244123011", "2222", false);
        prefs().edit().putString("user_id", String.valueOf(user.id)).commit();
        ReferralCodeActivity referral = Robolectric.buildActivity(ReferralCodeActivity.class,
                new Intent(context(), ReferralCodeActivity.class).putExtra("phone", user.phone)).setup().get();

        type(referral, R.id.referral_code, "NOPE42");
        referral.findViewById(R.id.referral_submit).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The dialog joins the app's own sentence with the server's reason for refusing the code.
        assertEquals("Your referral code could not be saved. This referral code is not valid", message(ShadowDialog.getLatestDialog()));
        // The failure dialog is kept so the next wait can tell a new dialog apart from it.
        Dialog failure = ShadowDialog.getLatestDialog();
        failure.dismiss();

        // Padded, lower-case input still ends up as the friend's exact code on the user.
        type(referral, R.id.referral_code, " clfriend ");
        referral.findViewById(R.id.referral_submit).performClick();
        // The success dialog's positive button leads on to the main screen.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != failure);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(referral, MainActivity.class);
        assertEquals("CLFRIEND", user.referrerCode);
    }

    @Test
    public void wrongPinShowsTheServersErrorAndAnUnverifiedPhoneOnANewDeviceIsAskedToVerify() {
        user("+233244123020", "1357", true);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.custom_text_input_layout_phone, "0244123020");
        signIn.findViewById(R.id.btn_log_in).performClick();
        // An empty PIN is refused on screen, with no request sent.
        assertEquals("Enter a 4-digit PIN", error(signIn, R.id.custom_text_input_layout_password));

        type(signIn, R.id.custom_text_input_layout_password, "1358");
        signIn.findViewById(R.id.btn_log_in).performClick();
        // A PIN one digit off gets the server's error as a toast, and no screen starts.
        waitUntil(() -> "Wrong phone number or PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(prefs().getBoolean("is_signed_in", false));

        user("+233244123021", "2468", false);
        type(signIn, R.id.custom_text_input_layout_phone, "0244123021");
        type(signIn, R.id.custom_text_input_layout_password, "2468");
        signIn.findViewById(R.id.btn_log_in).performClick();
        // An unactivated user still gets in: main is started with the phone in the +233 form, the
        // user is told to verify, and is left signed up but not signed in.
        assertEquals("+233244123021", next(signIn, MainActivity.class).getStringExtra("phone"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Verify your phone number"));
        assertTrue(prefs().getBoolean("is_signed_up", false));
        assertFalse(prefs().getBoolean("is_signed_in", false));
    }

    @Test
    public void forgottenPinIsResetWithTheTextedCodeAndTheNewPinSignsIn() {
        user("+233244123030", "1234", true);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.text_view_forgot_password).performClick();
        ForgotPasswordActivity forgot = follow(signIn, ForgotPasswordActivity.class);
        type(forgot, R.id.custom_text_input_layout_phone, "0244123030");
        forgot.findViewById(R.id.btn_send_code).performClick();
        VerifyResetTokenActivity verify = follow(forgot, VerifyResetTokenActivity.class);
        // The reset code is taken from the last SMS, sent by the step above.
        String code = lastSms("+233244123030");

        // 1000 is used as a wrong code, or 1001 when the real code is 1000, so it never matches.
        typeCode(verify, code.equals("1000") ? "1001" : "1000");
        verify.findViewById(R.id.btn_proceed).performClick();
        waitUntil(() -> "This reset code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        // Typing again starts from the first box and overwrites each digit.
        typeCode(verify, code);
        verify.findViewById(R.id.btn_proceed).performClick();
        ResetPasswordActivity reset = follow(verify, ResetPasswordActivity.class);
        type(reset, R.id.custom_text_input_layout_password, "8642");
        type(reset, R.id.custom_text_input_layout_confirm_password, "8642");
        reset.findViewById(R.id.btn_reset_password).performClick();

        // The reset screen itself starts sign-in, where the new PIN works.
        signIn(reset, "0244123030", "8642");
        next(signIn, MainActivity.class);
        assertTrue(prefs().getBoolean("is_signed_in", false));
    }

    @Test
    public void signUpOfARegisteredPhoneGoesToSignInAndAClosedBetaShowsItsPopUp() {
        user("+233244123050", "1111", true);
        SignUpActivityB details = Robolectric.buildActivity(SignUpActivityB.class, signUpIntent("+233244123050")).setup().get();
        giveDetails(details, R.id.male_layout, 4);
        Intent signIn = next(details, SignInActivity.class);
        assertEquals("This phone number is already registered. Please sign in.", ShadowToast.getTextOfLatestToast());
        // Going to sign-in clears the task, so back does not return to sign-up.
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The finally block turns beta mode off again even if an assertion fails.
        backend.state.betaOnly = true;
        try {
            SignUpActivityB beta = Robolectric.buildActivity(SignUpActivityB.class, signUpIntent("+233244123051")).setup().get();
            giveDetails(beta, R.id.male_layout, 4);
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Cocoalink is in beta testing"));
            // The closed beta pop-up shows and no user is created.
            assertNull(backend.state.userByPhone("+233244123051"));
        } finally {
            backend.state.betaOnly = false;
        }

        // An id the backend does not know: the details update sends the user to sign-in.
        prefs().edit().putString("user_id", "99999").commit();
        SignUpActivityB update = Robolectric.buildActivity(SignUpActivityB.class,
                new Intent(context(), SignUpActivityB.class).putExtra("is_user_details_update", true)).setup().get();
        giveDetails(update, R.id.female_layout, 1);
        next(update, SignInActivity.class);
    }

    @Test
    public void aUserSignedUpElsewhereTypesTheTextedCodeOnANewDeviceAndIsSignedIn() {
        // signUpIntent gives PIN 2580, which is used to sign in below.
        SignUpActivityB details = Robolectric.buildActivity(SignUpActivityB.class, signUpIntent("+233244123060")).setup().get();
        giveDetails(details, R.id.female_layout, 1);
        next(details, ReferralCodeActivity.class);
        State.User user = backend.state.userByPhone("+233244123060");

        // another phone: its own device id, nothing stored
        prefs().edit().clear().commit();
        // A new ANDROID_ID makes the app see a different device.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "f0e1d2c3b4a59687");
        AppIntroActivity intro = launch();
        intro.findViewById(R.id.sign_in).performClick();
        // On this device the unverified phone signs in to main, which then starts phone
        // verification.
        MainActivity main = follow(signIn(intro, "0244123060", "2580"), MainActivity.class);
        VerifyPhoneNoActivity verify = follow(main, VerifyPhoneNoActivity.class);
        String code = lastSms(user.phone);
        // The same wrong-code rule as in the reset test.
        typeCode(verify, code.equals("1000") ? "1001" : "1000");
        verify.findViewById(R.id.btn_verify).performClick();
        waitUntil(() -> "This activation code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong activation code leaves the user unactivated on the backend.
        assertFalse(user.activated);

        typeCode(verify, code);
        verify.findViewById(R.id.btn_verify).performClick();
        next(verify, MainActivity.class);
        assertTrue(user.activated);
        assertTrue(prefs().getBoolean("is_signed_in", false));
    }

    @Test
    public void phoneIsVerifiedByTheTextedLinkAndALinkWithoutItsCodeSaysSo() {
        Robolectric.buildActivity(VerifyPhoneNoActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app-backend.example/activate/"), context(), VerifyPhoneNoActivity.class)).setup();
        // An activation link with nothing after its path opens the verify screen, which says the
        // code is wrong.
        assertEquals("That code is not right", ShadowToast.getTextOfLatestToast());

        SignUpActivityB details = Robolectric.buildActivity(SignUpActivityB.class, signUpIntent("+233244123040")).setup().get();
        giveDetails(details, R.id.female_layout, 1);
        next(details, ReferralCodeActivity.class);
        State.User user = backend.state.userByPhone("+233244123040");

        List<String> messages = backend.state.sms.get(user.phone);
        String text = messages.get(messages.size() - 1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(text.substring(text.indexOf("https://")))).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = context().getPackageManager().queryIntentActivities(link, 0);
        // The first handler has to be the verify screen, which shows the filter matches the texted
        // link.
        assertEquals(VerifyPhoneNoActivity.class.getName(), handlers.get(0).activityInfo.name);
        // The class is set from the resolved handler, and the activity is built from that same
        // intent.
        VerifyPhoneNoActivity verify = Robolectric.buildActivity(VerifyPhoneNoActivity.class,
                link.setClassName(context(), handlers.get(0).activityInfo.name)).setup().get();
        // The link alone activates the user and signs them in.
        next(verify, MainActivity.class);
        assertTrue(user.activated);
        assertTrue(prefs().getBoolean("is_signed_in", false));
    }

    @Test
    public void facebookSignInOfANewUserAsksForTheDetailsAndLaterGoesStraightToMainActivity() throws Exception {
        State.FacebookAccount account = facebookAccount("10215551234", "Abena Owusu", "abena@example.com", "EAAB-abena-token");
        // Only accounts listed in facebookAccounts are accepted; the next test leaves one out.
        backend.state.facebookAccounts.add(account);

        AppIntroActivity intro = launch();
        loginWithFacebook(intro, account);
        // A new Facebook user is sent to fill in details as an update, not as a new sign-up.
        Intent toDetails = next(intro, SignUpActivityB.class);
        assertTrue(toDetails.getBooleanExtra("is_user_details_update", false));
        State.User user = null;
        // The loop keeps the last user whose facebookUserId matches; with no match, user stays
        // null and the assert below fails.
        for (State.User each : backend.state.users) {
            user = account.id.equals(each.facebookUserId) ? each : user;
        }
        assertEquals("Abena Owusu/abena@example.com", user.name + "/" + user.email);
        // The profile image the backend stored is the one saved in prefs.
        assertEquals(user.profileImage, prefs().getString("user_image", ""));
        assertEquals(String.valueOf(user.id), prefs().getString("user_id", ""));

        giveDetails(Robolectric.buildActivity(SignUpActivityB.class, toDetails).setup().get(), R.id.female_layout, 3);
        // The main screen is looked for among the intro's started intents, not the details
        // screen's.
        next(intro, MainActivity.class);
        // Female gives gender 2, and spinner position 3 gives age group 3.
        assertEquals("2/3", user.genderId + "/" + user.ageGroupId);

        prefs().edit().clear().commit();
        AppIntroActivity again = launch();
        loginWithFacebook(again, account);
        // With prefs cleared, the same account goes straight to main, with details known and
        // account type 1.
        next(again, MainActivity.class);
        assertTrue(prefs().getBoolean("has_user_details", false));
        assertEquals(1, prefs().getInt("user_account_type", 0));
    }

    @Test
    public void facebookSignInThatTheServiceRefusesOrWhoseEmailHasAnAccountSaysWhy() throws Exception {
        State.FacebookAccount account = facebookAccount("10215559876", "Kofi Asare", "kofi@example.com", "EAAB-kofi-token");
        AppIntroActivity intro = launch();
        loginWithFacebook(intro, account);
        // The account is not in facebookAccounts, so its token is refused and a toast says so.
        waitUntil(() -> "Facebook login failed".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is no longer showing after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        backend.state.facebookAccounts.add(account);
        // this device signed the phone up but never verified it: it holds the user id, not a session
        SignUpActivityB details = Robolectric.buildActivity(SignUpActivityB.class, signUpIntent("+233244123080")).setup().get();
        giveDetails(details, R.id.male_layout, 2);
        next(details, ReferralCodeActivity.class);
        // The phone user gets the Facebook account's email, so the Facebook sign-in meets an email
        // that is already registered.
        backend.state.userByPhone("+233244123080").email = account.email;
        loginWithFacebook(intro, account);
        waitUntil(() -> "Email Already Registered".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is started after the email clash.
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void facebookSignInSignInAndSignUpGoOnBeforeThePushTokenIsMade() throws Exception {
        // a first launch: Firebase has not made this install's token yet
        context().getSharedPreferences("firebase_iid_stand_in", Context.MODE_PRIVATE).edit().putString("token", "").commit();
        // This account has an empty email.
        State.FacebookAccount account = facebookAccount("10215550001", "Esi Mensah", "", "EAAB-esi-token");
        backend.state.facebookAccounts.add(account);
        user("+233244123090", "1470", true);
        AppIntroActivity intro = launch();
        intro.findViewById(R.id.sign_in).performClick();
        // Phone sign-in, Facebook sign-in and sign-up below each reach their next screen with the
        // token still empty.
        next(signIn(intro, "0244123090", "1470"), MainActivity.class);
        loginWithFacebook(intro, account);
        next(intro, SignUpActivityB.class);

        SignUpActivityB details = Robolectric.buildActivity(SignUpActivityB.class, signUpIntent("+233244123091")).setup().get();
        giveDetails(details, R.id.male_layout, 2);
        next(details, ReferralCodeActivity.class);
    }

    /** A Facebook account as the login dialog knows it. */
    private static State.FacebookAccount facebookAccount(String id, String name, String email, String accessToken) {
        // The account is only built here; a test adds it to backend.state.facebookAccounts when
        // the backend should accept it.
        State.FacebookAccount account = new State.FacebookAccount();
        account.id = id;
        account.name = name;
        account.email = email;
        account.accessToken = accessToken;
        return account;
    }

    /**
     * Taps "Continue with Facebook" and plays the login dialog's part: the result FacebookActivity
     * returns once the user has logged in, carrying the account's access token.
     */
    static void loginWithFacebook(AppIntroActivity intro, State.FacebookAccount account) throws Exception {
        intro.findViewById(R.id.facebook_layout).performClick();
        Intent dialog = next(intro, FacebookActivity.class);
        // The login request is read back from the bundle FacebookActivity was started with, under
        // the key the SDK uses.
        Object request = dialog.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token lists the permissions asked for; the declined permissions and the three time
        // fields are null.
        AccessToken token = new AccessToken(account.accessToken, FacebookSdk.getApplicationId(), account.id,
                Arrays.asList("email", "user_photos", "public_profile"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public, so it is looked up by reflection on the request's
        // runtime class and made accessible. It is static, hence the null target below.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The result is placed under the key from which the login fragment reads it back.
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // receiveResult hands it to the intro as if FacebookActivity had finished with RESULT_OK.
        shadowOf(intro).receiveResult(dialog, Activity.RESULT_OK, result);
    }

    /** What SignUpActivityA hands on to SignUpActivityB for a new account. */
    static Intent signUpIntent(String phone) {
        // pass_code is the PIN, and is_user_details_update false marks a new account.
        return new Intent(context(), SignUpActivityB.class).putExtra("is_user_details_update", false)
                .putExtra("name", "Yaw Boateng").putExtra("phone", phone).putExtra("pass_code", "2580");
    }

    static String message(Dialog dialog) {
        // android.R.id.message is the AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
