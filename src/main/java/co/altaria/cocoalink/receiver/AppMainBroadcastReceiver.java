/*
 * Records the app's reply to the alive check. An APP_MAIN_BROADCAST whose "action" extra is
 * "alive" sets the shared "alive" flag to true, which AppAliveAlarmReceiver reads after its delay.
 */
package co.altaria.cocoalink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class AppMainBroadcastReceiver extends BroadcastReceiver {

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        edit=prefs.edit();
        Log.d("Cocoalink 2.0", "Intent Action: " +intent.getAction());
        if(intent.getAction().contentEquals("co.altaria.cocoalink.APP_MAIN_BROADCAST")){
            if(intent.getStringExtra("action").contentEquals("alive")){
                Log.d("Cococalink 2.0","App Alive Broadcast From: " +intent.getStringExtra("from"));
                // commit stores the true value at once, before the three-second check reads it;
                // any other action leaves the flag untouched.
                edit.putBoolean("alive", true).commit();
            }
        }
    }
}
