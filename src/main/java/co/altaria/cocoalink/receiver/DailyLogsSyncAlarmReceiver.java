/*
 * When the daily sync alarm fires, it hands log syncing to StaticUtils.syncLogs with the
 * receiver's context.
 */
package co.altaria.cocoalink.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.utility.StaticUtils;

public class DailyLogsSyncAlarmReceiver extends WakefulBroadcastReceiver {

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Database db;
    Context context;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        edit=prefs.edit();
        db = new Database(context);
        Log.d("Cocoalink 2.0.", "Daily Logs Sync Alarm received");
        // Any exception from the sync is caught and printed, so a failed sync does not crash the
        // receiver; the sync is simply skipped this time.
        try {
            StaticUtils.syncLogs(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
