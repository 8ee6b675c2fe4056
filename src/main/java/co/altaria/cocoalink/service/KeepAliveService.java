/*
 * Runs as a foreground service on Android 8.0 and later. onCreate creates a "my_app" channel and
 * promotes the service with an ongoing status notification; older versions skip both steps.
 * Binding returns one shared, empty Binder.
 */
package co.altaria.cocoalink.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class KeepAliveService extends Service {

    /**
     * Static, so every client of every instance receives the same object, which defines no
     * methods.
     */
    private static final Binder sBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return sBinder;
    }

    @Override
    public void onCreate() {
        // Any failure while creating the channel or going foreground is swallowed, leaving the
        // service running without foreground state.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String NOTIFICATION_CHANNEL_ID = "my_app";
                String channelName = "Cocoalink";
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder.setContentTitle(channelName)
                        .setContentText("Cocoalink is running...").build();
                // Id 1 names the ongoing notification; startForeground requires a non-zero id.
                startForeground(1, notification);
            }
        } catch (Exception e) {
            // pass
        }
    }
}
