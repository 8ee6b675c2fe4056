/*
 * Tests of the app start. launch resolves the launcher intent, checks that the manifest has
 * exactly one launcher activity and that it is AppIntroActivity, and starts it with that intent.
 * One test follows a new user through account buttons, pre-registration and the four scheduled
 * alarms. The other checks how signed-in prefs route to the hub or to the details form.
 */
package co.altaria.cocoalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import co.altaria.cocoalink.activity.AppIntroActivity;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.activity.SignInActivity;
import co.altaria.cocoalink.activity.SignUpActivityA;
import co.altaria.cocoalink.activity.SignUpActivityB;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** The start: the launcher activity, its alarms, device pre-registration and first routes. */
public class LaunchTest extends BackendTestCase {

    private static AppIntroActivity launch() {
        // setPackage limits the query to this app's activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        List<ResolveInfo> launchers = context().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals(AppIntroActivity.class.getName(), launchers.get(0).activityInfo.name);
        // Making the launcher intent explicit lets the activity receive the same intent a real
        // launch delivers.
        main.setClassName(context(), launchers.get(0).activityInfo.name);
        return Robolectric.buildActivity(AppIntroActivity.class, main).setup().get();
    }

    @Test
    public void newUserSeesTheAccountButtonsAndTheDeviceIsRegistered() {
        AppIntroActivity activity = launch();
        // The account buttons appear only after the splash, so the test polls and then checks that
        // the splash is gone.
        waitUntil(() -> activity.findViewById(R.id.layout_accounts).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_splash).getVisibility());

        waitUntil(() -> prefs().getBoolean("is_unregistered_details_already_sent", false));
        String deviceId = android.provider.Settings.Secure.getString(context().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Pre-registration reports version_name, keyed by this device's ANDROID_ID.
        assertEquals("3.0.2", backend.state.installs.get(deviceId).get("version_name"));

        Set<String> receivers = new HashSet<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        // Set equality: exactly these four receivers, in any order. Duplicates collapse here,
        // unlike the count in AlarmsTest.
        assertEquals(new HashSet<>(java.util.Arrays.asList(".receiver.AlarmReceiver", ".receiver.AppAliveAlarmReceiver",
                ".receiver.DailyLogsSyncAlarmReceiver", ".receiver.ReminderAlarmReceiver")), receivers);
        // The first launch sets is_first_reminder_alarm to false.
        assertFalse(prefs().getBoolean("is_first_reminder_alarm", true));

        // Each click queues one started activity. getNextStartedActivity takes them in order, so
        // each check sees only its own click.
        activity.findViewById(R.id.sign_in).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.sign_up).performClick();
        assertEquals(SignUpActivityA.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserGoesToTheHubOrToTheDetailsForm() {
        // With all three flags the intro routes to the hub. In the same test, a second launch with
        // has_user_details false routes to the details form in update mode.
        prefs().edit().putBoolean("is_signed_up", true).putBoolean("is_signed_in", true).putBoolean("has_user_details", true).commit();
        AppIntroActivity withDetails = launch();
        // The intro finishes itself after it routes, so the test waits for that before reading the
        // started intent.
        waitUntil(withDetails::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(withDetails).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putBoolean("has_user_details", false).commit();
        AppIntroActivity withoutDetails = launch();
        waitUntil(withoutDetails::isFinishing);
        Intent next = shadowOf(withoutDetails).getNextStartedActivity();
        assertEquals(SignUpActivityB.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_user_details_update", false));
    }
}
