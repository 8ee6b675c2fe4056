/*
 * Robolectric tests of the alarm receivers. boot, fire and leave send broadcasts or scheduled
 * alarms and then run the main looper so the receivers finish. The assertions read prefs, the app
 * Database, the shadow NotificationManager, backend.state and BackgroundApi.logUploads. Alarms
 * must be scheduled, by a boot or by starting AppIntroActivity, before fire can find one.
 */
package co.altaria.cocoalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import co.altaria.cocoalink.activity.AppIntroActivity;
import co.altaria.cocoalink.activity.ArticleActivity;
import co.altaria.cocoalink.activity.CourseActivity;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.courses.CoursesTest;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.hub.FeedTest;
import co.altaria.cocoalink.receiver.AppAliveAlarmReceiver;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.receiver.DailyLogsSyncAlarmReceiver;
import co.altaria.cocoalink.receiver.ReminderAlarmReceiver;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackgroundApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background jobs: heartbeat, reminder, daily log sync, boot and connectivity. */
public class AlarmsTest extends BackendTestCase {

    /**
     * This shadow's scheduled-alarm list is what boot and launch fill.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The device boots: BOOT_COMPLETED reaches the app. */
    private static void boot() {
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the receiver queued by the broadcast. Without it, no alarms would be set
        // when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheduled alarm aimed at this receiver goes off. */
    private static void fire(Class<?> receiver) throws Exception {
        // Finds the first alarm whose PendingIntent targets the receiver class by its full name,
        // sends it as if it went off, and runs the looper so onReceive finishes. The alarm stays
        // in the list, so the same receiver can fire again, as the reminder and sync tests do.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarm.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached, for example, when fire is called before anything scheduled the alarms.
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void bootReSetsTheAlarmsAndPreRegistersTheDevice() {
        boot();
        List<String> receivers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        // Exactly four, one per receiver. A duplicate or missing schedule changes the count.
        assertEquals(4, receivers.size());
        assertTrue(receivers.containsAll(Arrays.asList(".receiver.AlarmReceiver", ".receiver.AppAliveAlarmReceiver",
                ".receiver.DailyLogsSyncAlarmReceiver", ".receiver.ReminderAlarmReceiver")));

        // Pre-registration finishes asynchronously, and this flag marks it as sent. After that the
        // backend's installs map holds an entry keyed by ANDROID_ID.
        waitUntil(() -> prefs().getBoolean("is_unregistered_details_already_sent", false));
        String deviceId = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals("123", backend.state.installs.get(deviceId).get("version_code"));
    }

    @Test
    public void theHeartbeatClosesTheAppLogOnlyWhenTheAppDoesNotAnswer() throws Exception {
        // The running intro activity is what answers the heartbeat. Its setup also schedules the
        // alarms that the wait confirms.
        ActivityController<AppIntroActivity> app = Robolectric.buildActivity(AppIntroActivity.class).setup();
        waitUntil(() -> alarms().getScheduledAlarms().size() == 4);
        Database db = new Database(context()).open();
        // One open session row whose end time is empty. It gets id 1 because each test starts with
        // empty app data.
        db.insertAppLog(0, StaticUtils.getCurrentTimeStamp(), "", "", 0);

        fire(AppAliveAlarmReceiver.class);
        // Moves the looper clock three seconds, so work the receiver posted with a delay also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(prefs().getBoolean("alive", false));
        assertEquals("", db.open().getAppLog(1).getEndTime());

        // Once the activity is destroyed nothing answers, so alive turns false. The open session
        // is then closed in place: there is still one row, now with an end time.
        app.pause().stop().destroy();
        fire(AppAliveAlarmReceiver.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(prefs().getBoolean("alive", true));
        assertEquals(1, db.open().getAppLogs().size());
        assertFalse(db.getAppLog(1).getEndTime().isEmpty());
    }

    @Test
    public void theReminderNotifiesOnlyASignedInUserWhoseAppIsNotAlive() throws Exception {
        // Three firings from a single boot. The first has alive false but no is_signed_in. The
        // second is signed in but alive. Only the third, signed in and not alive, posts
        // notification 900.
        boot();
        prefs().edit().putBoolean("alive", false).commit();
        fire(ReminderAlarmReceiver.class);
        assertTrue(notifications().isEmpty());

        prefs().edit().putBoolean("is_signed_in", true).putBoolean("alive", true).commit();
        fire(ReminderAlarmReceiver.class);
        assertTrue(notifications().isEmpty());

        prefs().edit().putBoolean("alive", false).commit();
        fire(ReminderAlarmReceiver.class);
        Notification reminder = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(900);
        assertEquals("New content", reminder.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent shows where a tap leads: MainActivity with target "posts".
        reminder.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("posts", started.getStringExtra("target"));
    }

    @Test
    public void theDailySyncSendsTheStoredLogsAndMarksThemSynced() throws Exception {
        boot();
        // user_id matches the user id of the inserted rows. These are a closed app log, an open
        // one, a post log, a response pair, a course, and an error log from saveErrorLogs.
        prefs().edit().putString("user_id", "5").commit();
        Database db = new Database(context()).open();
        db.insertAppLog(5, "2024-01-01 10:00:00", "2024-01-01 10:05:00", "300", 0);
        db.insertAppLog(5, StaticUtils.getCurrentTimeStamp(), "", "", 0);
        db.insertPostLog(5, 11, "2024-01-01 10:01:00", "2024-01-01 10:02:00", "60", 1, 0);
        db.insertResponseMain(11, 3, 2, 12);
        db.insertResponse(11, 3, 31, 2, 5, 12);
        db.insertCourse(12, 40, 5, "1");
        db.close();
        StaticUtils.saveErrorLogs(context(), new IllegalStateException("broken"));

        int before = BackgroundApi.logUploads.size();
        fire(DailyLogsSyncAlarmReceiver.class);
        // The course list becoming empty marks the sync as done.
        waitUntil(() -> new Database(context()).open().getCoursesUnsyncedList().isEmpty());
        JsonObject logs = BackgroundApi.logUploads.get(before);
        assertEquals("5", logs.get("user_id").getAsString());
        // Of the two app logs only the closed one, with duration 300, is uploaded.
        assertEquals(1, logs.getAsJsonArray("app_logs").size());
        assertEquals("300", logs.getAsJsonArray("app_logs").get(0).getAsJsonObject().get("duration").getAsString());
        assertEquals(11, logs.getAsJsonArray("post_logs").get(0).getAsJsonObject().get("postId").getAsInt());
        assertEquals(3, logs.getAsJsonArray("responses_main").get(0).getAsJsonObject().get("quizId").getAsInt());
        assertEquals(31, logs.getAsJsonArray("responses").get(0).getAsJsonObject().get("questionId").getAsInt());
        assertEquals(5, logs.getAsJsonArray("courses").get(0).getAsJsonObject().get("earnedPoints").getAsInt());
        assertTrue(logs.getAsJsonArray("error_logs").get(0).getAsJsonObject().get("exception").getAsString().contains("broken"));

        // After the sync the app, post and error logs are gone, while the response row stays with
        // status 1.
        db.open();
        assertTrue(db.getAppLogs().isEmpty());
        assertTrue(db.getPostLogs().isEmpty());
        assertTrue(db.getErrorLogs().isEmpty());
        assertEquals(1, db.getResponse(11, 3, 31).getStatus());
        db.close();

        // The second sync has no database change to wait on, so the test waits for a second
        // upload. Every table in that upload must be empty, which shows nothing is sent twice.
        fire(DailyLogsSyncAlarmReceiver.class);
        waitUntil(() -> BackgroundApi.logUploads.size() > before + 1);
        JsonObject again = BackgroundApi.logUploads.get(before + 1);
        for (String table : new String[]{"app_logs", "post_logs", "responses_main", "responses", "courses", "error_logs"}) {
            // The table name is the assertion message, so a failure names the array that was not
            // empty.
            assertEquals(table, 0, again.getAsJsonArray(table).size());
        }
    }

    /** The user leaves the screen; the heartbeat then finds the app gone and closes the session it opened. */
    private static void leave(ActivityController<?> screen) throws Exception {
        // getAppLog("") finds an open session before the heartbeat and none after it. The screen
        // is paused and stopped but not destroyed.
        assertNotNull(new Database(context()).open().getAppLog(""));
        screen.pause().stop();
        fire(AppAliveAlarmReceiver.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(new Database(context()).open().getAppLog(""));
    }

    @Test
    public void theHubAnArticleAndACourseEachOpenASessionThatTheDailySyncSends() throws Exception {
        // A signed-in launch goes from intro to hub. Clicking the first feed item and the first
        // course row captures the intents for an article and a course. Each of the three screens
        // then opens its own session, and leave closes it.
        FeedTest.signIn(true);
        ActivityController<AppIntroActivity> intro = Robolectric.buildActivity(AppIntroActivity.class).setup();
        waitUntil(intro.get()::isFinishing);
        Intent toHub = shadowOf(intro.get()).getNextStartedActivity();
        intro.pause().stop().destroy();
        ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class, toHub).setup();
        FeedTest.feedOf(hub.get(), 5).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.click).performClick();
        Intent toArticle = shadowOf(hub.get()).getNextStartedActivity();
        CoursesTest.row(CoursesTest.courses(hub.get(), 3), 0).performClick();
        Intent toCourse = shadowOf(hub.get()).getNextStartedActivity();

        leave(hub);
        leave(Robolectric.buildActivity(ArticleActivity.class, toArticle).setup());
        leave(Robolectric.buildActivity(CourseActivity.class, toCourse).setup());
        int before = BackgroundApi.logUploads.size();
        fire(DailyLogsSyncAlarmReceiver.class);
        waitUntil(() -> BackgroundApi.logUploads.size() > before);
        JsonArray sessions = BackgroundApi.logUploads.get(before).getAsJsonArray("app_logs");
        // One session per screen, each with both start and end times, all in a single upload.
        assertEquals(3, sessions.size());
        for (JsonElement session : sessions) {
            assertFalse(session.getAsJsonObject().get("startTime").getAsString().isEmpty());
            assertFalse(session.getAsJsonObject().get("endTime").getAsString().isEmpty());
        }
    }

    @Test
    public void connectivityChangesReachTheListener() {
        List<Boolean> changes = new ArrayList<>();
        // The static listener is swapped for a collecting list. It is reset before the asserts, so
        // a failed assert does not leave it set for later tests.
        ConnectivityReceiver.connectivityReceiverListener = changes::add;
        // No active network means disconnected, so the broadcast delivers false exactly once.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityReceiver.connectivityReceiverListener = null;
        assertEquals(Collections.singletonList(false), changes);
        assertFalse(ConnectivityReceiver.isConnected());
    }
}
