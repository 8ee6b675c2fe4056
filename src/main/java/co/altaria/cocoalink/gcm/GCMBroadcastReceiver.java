/*
 * Readdresses each received intent to GCMIntentService in this package and starts that service
 * through the wakeful helper.
 */
package co.altaria.cocoalink.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each one to GCMIntentService, holding a wake lock until the
 * service releases it.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // This is the same intent object that was received, now addressed to the service, so its
        // message extras pass on as they arrived.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
