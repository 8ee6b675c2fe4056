/*
 * Receives Firebase Cloud Messaging traffic for the app. New registration tokens go to the server
 * through StaticUtils. Each incoming message is first read for its notification title and body,
 * and then its data map is tried against four keys in a fixed order: referralCount, payload,
 * general and enable_feature. The first key that is present with a value other than "null" decides
 * whether a count is broadcast, a string is stored in default SharedPreferences or a system
 * notification is posted. A separate "notification" key then sets receivedNotificationId, which
 * sendNotification reads to tag the tap intent, so that state carries across messages handled by
 * the same service instance.
 */
package co.altaria.cocoalink.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.utility.Notify;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class FirebaseNotificationService extends FirebaseMessagingService {

    /**
     * Menu entry id from the last message that had a "notification" data key. It keeps its value
     * for later messages until another such key resets it, and only values above 0 reach the tap
     * intent.
     */
    private int receivedNotificationId = 0;

    @Override
    public void onCreate(){

        super.onCreate();
    }

    /**
     * Called by the messaging library whenever a registration token is issued or rotated. The
     * token is forwarded with this context, and no copy of it is kept here.
     */
    @Override
    public void onNewToken(String s) {
        StaticUtils.sendRegistrationDetailsToServer(this, s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Random notificationGenerator = new Random();
        // Random id from 0 to 9999, used only by the referral notification below; sendNotification
        // draws its own id. Posting under an id that is already on screen replaces that
        // notification.
        int notificationId = notificationGenerator.nextInt(10000);

        Log.d("Cocoalink 2.0", "From: " + remoteMessage.getFrom());

        // These start as empty strings, so a data-only message still has values to concatenate.
        // getTitle or getBody can return null, which concatenates as the text "null".
        String title = "";
        String body = "";
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            Log.d("Cocoalink 2.0", "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }

        if (remoteMessage.getData().size() > 0) {
            // Each block fails (missing key or a "null" value) and falls through to the next payload type
            try {
                String payload = remoteMessage.getData().get("referralCount");
                // A missing key makes toString throw NullPointerException, and a literal "null"
                // value throws this exception by hand. The thrown type only serves as a jump to
                // the catch and carries no meaning.
                if (payload.toString().equals("null")) {
                    throw new ArithmeticException();
                }

                // Check the total of referral downloads of an individual
                Intent intent = new Intent();
                // Implicit broadcast carrying the count as a string extra. Any receiver registered
                // for this action gets it before the notification is posted.
                intent.setAction("co.altaria.cocoalink.TOTAL_REFERRAL_DOWNLOAD_RECEIVER");
                intent.putExtra("download_count", payload);
                sendBroadcast(intent);

                // Notify puts the count on the tap intent as "target". Body and title here come
                // only from the notification payload, so a data-only message posts empty title and
                // text.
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
                    // Stored as the value, a dash, then the title: payload "abc" with title "Quiz"
                    // gives "abc-Quiz", and a data-only message gives "abc-". A later message
                    // overwrites it.
                    editor.putString("fcm_message_payload",
                            payload + "-" + title);
                    editor.apply();

                    // The value is always stored, but a notification is shown only when
                    // opted_in_competition is true; the preference reads false if it was never
                    // set.
                    boolean optedInCompetitionPreference = sp.getBoolean(
                            "opted_in_competition", false);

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
                        // Same value-dash-title format under its own key. Unlike the payload
                        // branch, this one always posts a notification.
                        editor.putString("general_message_payload",
                                payload + "-" + title);
                        editor.apply();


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
                            // Stores the raw value with no title and shows nothing.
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

            // Check for notifications for the in-app notification menu
            if(remoteMessage.getData().containsKey("notification")){
                // Runs after the key chain, whichever branch handled the message, so one message
                // can post two notifications. Any sendNotification call earlier in this message
                // still used the previous id.
                // A missing id ("null" or not a number) leaves the notification without one.
                try {
                    receivedNotificationId = Integer.parseInt(remoteMessage.getData().get("notification"));
                } catch (NumberFormatException e) {
                    receivedNotificationId = 0;
                }

                // Data-map title and body override the notification payload's values, but only for
                // keys that exist; otherwise the earlier values stay, and these may be empty
                // strings.
                if(remoteMessage.getData().containsKey("title")){
                    title = remoteMessage.getData().get("title");
                }

                if(remoteMessage.getData().containsKey("body")){
                    body = remoteMessage.getData().get("body");
                }

                // Both must be non-empty, so a message without both posts nothing here. A
                // notification payload without a title or body leaves that one null.
                if(title != null && !title.isEmpty() && body != null && !body.isEmpty()) {
                    sendNotification(body, title);
                }
            }
        }
    }

    /**
     * CLEAR_TOP makes a tap bring back MainActivity and close any activities stacked above it in
     * its task. The notification goes on the "Default" channel with the default notification
     * sound.
     */
    private void sendNotification(String message, String title) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(receivedNotificationId > 0) {
            intent.putExtra("received_notification_id", receivedNotificationId);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this method shares
        // one PendingIntent. Its extras are therefore replaced by the newest call's extras, even
        // none, for all notifications still showing.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelID = "Default";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelID)
                        .setSmallIcon(R.mipmap.ic_logo)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android 8.0, a notification whose channel does not exist is not shown, so the
        // channel is created before notify. Creating it again with the same id keeps the user's
        // existing settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        Random notificationGenerator = new Random();
        int notificationId = notificationGenerator.nextInt(10000);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
