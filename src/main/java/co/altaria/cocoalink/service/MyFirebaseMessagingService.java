/*
 * Handles incoming Firebase messages with the same data-key chain as FirebaseNotificationService:
 * referralCount, payload, general, then enable_feature, where the first usable key wins. It has no
 * token handling and no "notification" key. The notification and data maps are logged as JSON
 * through Gson. sendNotification builds without a channel id and posts under the notificationId
 * field.
 */
package co.altaria.cocoalink.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.utility.Notify;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * This field is never assigned in this class, so it stays 0. Every notification from
     * sendNotification is therefore posted under id 0 and replaces the one shown before.
     */
    private int notificationId = 0;

    @Override
    public void onCreate(){
        super.onCreate();
        Log.d("IN APP NOTIF", "ON CREATE");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Random notificationGenerator = new Random();
        // Local id from 0 to 9999 that shadows the field; only the referral notification uses it.
        int notificationId = notificationGenerator.nextInt(10000);

        Log.d("Cocoalink 2.0", "From: " + remoteMessage.getFrom());
        Log.d("IN APP NOTIF", "Received Notification!");

        String title = "";
        String body = "";
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("IN APP NOTIF", (new Gson()).toJson(remoteMessage.getNotification()));
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            Log.d("Cocoalink 2.0", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData().size() > 0) {
            Log.d("NOTIFICATION: DATA", (new Gson()).toJson(remoteMessage.getData()));

            // Each block fails (missing key or a "null" value) and falls through to the next payload type
            try {
                String payload = remoteMessage.getData().get("referralCount");
                // A missing key makes toString throw NullPointerException, and a literal "null"
                // value throws by hand. The exception type is only a jump to the catch.
                if (payload.toString().equals("null")) {
                    throw new ArithmeticException();
                }

                Intent intent = new Intent();
                intent.setAction("co.altaria.cocoalink.TOTAL_REFERRAL_DOWNLOAD_RECEIVER");
                // Receivers registered for this action get the count as a string extra before the
                // notification is posted.
                intent.putExtra("download_count", payload);
                sendBroadcast(intent);

                Notify.showNotification(body, title, this, notificationId, payload);
            }
            catch (Exception e){
                try {
                    // This means there is a payload
                    String payload = remoteMessage.getData().get("payload");
                    if (payload.toString().equals("null")) {
                        throw new ArithmeticException();
                    }

                    SharedPreferences sp = PreferenceManager.
                            getDefaultSharedPreferences(this);

                    SharedPreferences.Editor editor = sp.edit();
                    // Value, dash, then title: payload "abc" with title "Quiz" stores "abc-Quiz".
                    // A null notification title gives "abc-null", and a data-only message gives
                    // "abc-".
                    editor.putString("fcm_message_payload",
                            payload + "-" + title);
                    editor.apply();

                    boolean optedInCompetitionPreference = sp.getBoolean(
                            "opted_in_competition", false);

                    // The value is stored either way but shown only if opted_in_competition is
                    // true; the preference is false when unset.
                    if (optedInCompetitionPreference) {
                        sendNotification(body, title);
                    }
                }
                catch (Exception e2){
                    try {

                        // This means there is a general payload that should be shown
                        String payload = remoteMessage.getData().get("general");
                        if (payload.toString().equals("null")) {
                            throw new ArithmeticException();
                        }

                        SharedPreferences sp = PreferenceManager.
                                getDefaultSharedPreferences(this);

                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("general_message_payload",
                                payload + "-" + title);
                        editor.apply();


                        // Unlike the payload branch, a general message always posts a
                        // notification.
                        sendNotification(body, title);

                    }
                    catch(Exception e3){
                        try {
                            // This means there is an enabling key in the FCM
                            String enable_feature = remoteMessage.getData().get("enable_feature");
                            if (enable_feature.toString().equals("null")) {
                                throw new ArithmeticException();
                            }

                            SharedPreferences sp = PreferenceManager.
                                    getDefaultSharedPreferences(this);

                            SharedPreferences.Editor editor = sp.edit();
                            // Stored raw with no title; nothing is shown.
                            editor.putString("enable_feature",
                                    enable_feature);
                            editor.apply();

                        }
                        catch(Exception e4) {
                            // This means ignore because no payload is sent
                        }
                    }

                }

            }

        }
    }

    private void sendNotification(String message, String title) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // The tap intent carries no extras, so MainActivity gets no sign of which message it came
        // from. FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_logo)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());

    }


}
