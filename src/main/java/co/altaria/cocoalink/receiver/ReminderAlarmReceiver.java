/*
 * When the reminder alarm fires, it shows a new-content notification through Notify. It does so
 * only for a signed-in user whose "alive" flag is false, the state AppAliveAlarmReceiver leaves
 * when the app gave no reply.
 */
package co.altaria.cocoalink.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.utility.Notify;

public class ReminderAlarmReceiver extends WakefulBroadcastReceiver {

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Database db;
    Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        edit=prefs.edit();
        db = new Database(context);
        Log.d("Cocoalink 2.0.", "Reminder Alarm received");
        try {

            boolean signedIn = prefs.getBoolean("is_signed_in", false);

            // Both flags default to false, so a device that never signed in gets nothing, while
            // one that never stored "alive" counts as not running.
            if(signedIn && (!prefs.getBoolean("alive", false))){
                Notify.showNotification("Don't forget to check out our new exciting content !!!!", "New content", context, 900, "posts");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
