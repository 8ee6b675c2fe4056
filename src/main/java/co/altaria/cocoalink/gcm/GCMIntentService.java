/*
 * Handles intents delivered through GCMBroadcastReceiver: onHandleIntent loads the default shared
 * preferences into the prefs field and then releases the receiver's wake lock. sendNotification
 * builds a big-text notification that opens MainActivity when tapped. It reads the "vibrate"
 * preference from that same prefs field, so it depends on onHandleIntent having run first in this
 * instance.
 */
package co.altaria.cocoalink.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.MainActivity;

public class GCMIntentService extends IntentService {

    /**
     * Fixed id passed to notify, so each new notification replaces the one still shown instead of
     * stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1000;
    NotificationManager mNotificationManager;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    public GCMIntentService() {
        super(GCMIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        intent.getExtras();
        // Loaded here because sendNotification reads prefs but never loads it itself.
        prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edit=prefs.edit();

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Post a notification with the given title and message.
    private void sendNotification(String title, String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and no flags; tapping the notification launches MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);
        // The second set leaves out vibration.
        if (prefs.getBoolean("vibrate", true)) {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.FLAG_AUTO_CANCEL);
        } else {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.FLAG_AUTO_CANCEL);
        }
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
