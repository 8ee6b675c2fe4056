/*
 * Runs an alive check when its alarm fires: it stores "alive" as false, broadcasts
 * APP_ALIVE_BROADCAST, and reads the flag again three seconds later. A reply that sets the flag to
 * true, as AppMainBroadcastReceiver does, keeps the app log open. Otherwise the log's end time is
 * set to now. goAsync holds the broadcast open across the delay, and the delayed task finishes it.
 */
package co.altaria.cocoalink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.AppLog;
import co.altaria.cocoalink.utility.StaticUtils;

public class AppAliveAlarmReceiver extends BroadcastReceiver {

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Database db;
    Context context;
    PendingResult pendingResult;

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        edit=prefs.edit();
        db = new Database(context);
        Log.d("Cocoalink 2.0.", "App Alive Alarm received");
        // commit writes synchronously, so false is stored before the broadcast goes out and cannot
        // overwrite a quick true reply.
        edit.putBoolean("alive", false).commit();
        Log.d("Cocoalink 2.0","Is App Alive Initial: " +prefs.getBoolean("alive", false));

        Intent appAliveBroadcast = new Intent("co.altaria.cocoalink.APP_ALIVE_BROADCAST");
        context.sendBroadcast(appAliveBroadcast);

        // Keeps the broadcast, and so the process, alive until the delayed check has run.
        pendingResult = goAsync();
        checkAppAlivePreference();
    }

    public void checkAppAlivePreference(){
        // The Handler binds to the looper of the calling thread, which is the main thread for
        // onReceive; the 3000 ms delay is the window the app has to reply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isAppAlive = prefs.getBoolean("alive", false);
                Log.d("Cocoalink 2.0","Is App Alive Final: " +isAppAlive);
                if(!isAppAlive){
                    // No reply from the app: close the current app log entry
                    AppLog appLog = db.open().getAppLog("");
                    if (appLog != null) {
                        db.updateAppLogEndTime(appLog, StaticUtils.getCurrentTimeStamp());
                    }
                    db.close();
                }
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        }, 3000);
    }
}
