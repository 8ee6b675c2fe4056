package co.altaria.cocoalink.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.MainActivity;

public class Notify {

    /**
     * Posts a notification that opens MainActivity with total under the "target" extra.
     */
    public static void showNotification(String message, String title, Context context, int notificationId, String total) {
        Intent intent = new Intent(context, MainActivity.class);

        intent.putExtra("target", total);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras do not distinguish PendingIntents: the notification id as request code gives each
        // notification its own, FLAG_UPDATE_CURRENT puts this total on one still pending under that id,
        // and FLAG_ONE_SHOT lets a tap fire it once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_logo)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A repeated notificationId replaces the notification already shown under it.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
