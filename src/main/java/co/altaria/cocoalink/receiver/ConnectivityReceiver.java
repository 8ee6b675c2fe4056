/*
 * Reports network connectivity. onReceive works out whether an active network is connected or
 * connecting, passes that to the one listener held in a static field if one is set, then logs it.
 * isConnected gives the same answer on demand through the ApplicationController instance's
 * context.
 */
package co.altaria.cocoalink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import co.altaria.cocoalink.application.ApplicationController;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * A single static slot: assigning a new listener replaces the previous one, and null turns
     * callbacks off.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent arg1) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as disconnected, while a connecting network already counts as
        // connected.
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();

        if (connectivityReceiverListener != null) {
            connectivityReceiverListener
                    .onNetworkConnectionChanged(isConnected);
        }

        if(isConnected){
            Log.d("Cocoalink 2.0","Internet available");
        }else{
            Log.d("Cocoalink 2.0","Internet unavailable");
        }
    }

    public static boolean isConnected() {
        ConnectivityManager
                cm = (ConnectivityManager) ApplicationController.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
