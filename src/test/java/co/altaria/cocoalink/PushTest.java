/*
 * Push tests. Messages built by push go straight to FirebaseNotificationService or
 * MyFirebaseMessagingService. The tests then check prefs, broadcasts, posted notifications and the
 * intents those notifications start. Other tests cover the token upload to the backend and a GCM
 * receive broadcast that starts GCMIntentService.
 */
package co.altaria.cocoalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import co.altaria.cocoalink.activity.AppIntroActivity;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.gcm.GCMIntentService;
import co.altaria.cocoalink.hub.FeedTest;
import co.altaria.cocoalink.service.FirebaseNotificationService;
import co.altaria.cocoalink.service.MyFirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Pushes: each data key of an FCM message, the inbox notification, a new token, and GCM. */
public class PushTest extends BackendTestCase {

    private static RemoteMessage push(String title, String body, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value: ("a", "1", "b", "2") gives {a=1, b=2}. An odd count
        // makes keysAndValues[i + 1] throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage("sender", data, title, body);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the first notification with this EXTRA_TITLE, or null. Tests use null to show that
     * nothing was posted.
     */
    private static Notification titled(String title) {
        for (Notification notification : notifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    /** Taps the notification: the activity it starts. */
    private static Intent tap(Notification notification) throws Exception {
        // Every notification here must open MainActivity; the returned intent carries its extras.
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void eachDataKeyOfAPushHasItsEffect() throws Exception {
        Robolectric.buildActivity(AppIntroActivity.class).setup();
        FirebaseNotificationService service = Robolectric.setupService(FirebaseNotificationService.class);

        // referralCount broadcasts the total as download_count, and the notification's tap carries
        // it as target. The general key sent alongside is ignored, so no general payload is
        // stored.
        service.onMessageReceived(push("Referrals", "7 people joined", "referralCount", "7", "general", "unused"));
        Intent total = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("co.altaria.cocoalink.TOTAL_REFERRAL_DOWNLOAD_RECEIVER", total.getAction());
        assertEquals("7", total.getStringExtra("download_count"));
        assertEquals("7", tap(titled("Referrals")).getStringExtra("target"));
        assertNull(prefs().getString("general_message_payload", null));

        // The payload is always stored as payload-title. A notification is posted only once
        // opted_in_competition is true: none for q7, one for q8.
        service.onMessageReceived(push("Quiz", "A question for you", "payload", "q7"));
        assertEquals("q7-Quiz", prefs().getString("fcm_message_payload", null));
        assertNull(titled("Quiz"));
        prefs().edit().putBoolean("opted_in_competition", true).commit();
        service.onMessageReceived(push("Quiz", "A question for you", "payload", "q8"));
        assertEquals("q8-Quiz", prefs().getString("fcm_message_payload", null));
        tap(titled("Quiz"));

        // A referralCount of the string "null" counts as absent, so no second broadcast follows.
        // The general text is stored as text-title.
        service.onMessageReceived(push("News", "Rain is coming", "referralCount", "null", "general", "Plant now"));
        assertEquals("Plant now-News", prefs().getString("general_message_payload", null));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        tap(titled("News"));

        int shown = notifications().size();
        // enable_feature is stored in prefs, and no notification is added.
        service.onMessageReceived(push(null, null, "enable_feature", "messages"));
        assertEquals("messages", prefs().getString("enable_feature", null));
        assertEquals(shown, notifications().size());
    }

    @Test
    public void aTapOnTheLatestOfTwoReferralNotificationsShowsItsOwnTotalInTheHub() throws Exception {
        FeedTest.signIn(true);
        FirebaseNotificationService service = Robolectric.setupService(FirebaseNotificationService.class);
        // Two referral notifications are posted. Tapping the later one must show 17 in the hub, so
        // each notification's intent keeps its own count.
        service.onMessageReceived(push("15 referrals", "15 people joined", "referralCount", "15"));
        service.onMessageReceived(push("17 referrals", "17 people joined", "referralCount", "17"));
        MainActivity hub = Robolectric.buildActivity(MainActivity.class, tap(titled("17 referrals"))).setup().get();
        assertEquals(hub.getString(R.string.total_referrals) + ": 17", ((TextView) hub.findViewById(R.id.ref_total)).getText().toString());
    }

    @Test
    public void aPushWithoutANotificationIdStillNotifiesAndAnInboxPushCarriesItsId() throws Exception {
        Robolectric.buildActivity(AppIntroActivity.class).setup();
        FirebaseNotificationService service = Robolectric.setupService(FirebaseNotificationService.class);

        // notification "null" still posts, using the data's title and body. Its tap has no
        // received_notification_id.
        service.onMessageReceived(push(null, null, "notification", "null", "title", "Notice", "body", "No id"));
        assertFalse(tap(titled("Notice")).hasExtra("received_notification_id"));

        // With an id, the data's title and body are used rather than the message's own ones. The
        // tap carries the id as an int.
        service.onMessageReceived(push("Ignored", "Ignored", "notification", "42", "title", "Inbox", "body", "A new message"));
        assertEquals(42, tap(titled("Inbox")).getIntExtra("received_notification_id", 0));

        int shown = notifications().size();
        // A data title without a data body, or a data body without a data title, posts nothing,
        // even when the message has its own body.
        service.onMessageReceived(push(null, null, "notification", "43", "title", "Untitled"));
        assertEquals(shown, notifications().size());
        service.onMessageReceived(push(null, "No title", "notification", "44", "body", "No title either"));
        assertEquals(shown, notifications().size());
    }

    @Test
    public void aNewTokenIsSentWithTheDeviceFields() {
        State.User user;
        synchronized (backend.state) {
            // The user is created under backend.state's lock. Its id becomes user_id, so the token
            // upload is tied to this user.
            user = backend.state.newUser();
        }
        prefs().edit().putString("user_id", String.valueOf(user.id)).commit();

        Robolectric.setupService(FirebaseNotificationService.class).onNewToken("token-" + user.id);
        // Polls until the upload reaches the backend. Then the user's first device is this
        // ANDROID_ID, installs holds version_name, and the token is saved in prefs.
        waitUntil(() -> user.deviceCode.equals("token-" + user.id));
        String deviceId = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(deviceId, user.devices.get(0));
        assertEquals("3.0.2", backend.state.installs.get(deviceId).get("version_name"));
        assertEquals("token-" + user.id, prefs().getString("firebase_instance_id_token", null));
    }

    @Test
    public void theOlderMessagingServiceHandlesTheSameKeys() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Nothing is posted before the message arrives.
        assertTrue(notifications().isEmpty());

        service.onMessageReceived(push("News", "Rain is coming", "general", "Plant now"));
        assertEquals("Plant now-News", prefs().getString("general_message_payload", null));
        assertEquals(1, notifications().size());
        assertEquals("News", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aGcmMessageIsHandedToTheIntentService() {
        // The receive action carries the package as its category and is sent ordered. The receiver
        // must hand it on by starting GCMIntentService.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName());
        context().sendOrderedBroadcast(message, null);
        ShadowLooper.idleMainLooper();
        assertEquals(GCMIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
