/*
 * After boot it re-arms the app's four alarms through StaticUtils and then reports the device to a
 * backend once. registerUserNotSigned posts the device ID, API level, version name and code, model
 * name and Firebase token as multipart fields. A status_code of "1000" sets a preference flag that
 * makes later boots skip the request.
 */
package co.altaria.cocoalink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import co.altaria.cocoalink.utility.StaticUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Cocoalink 2.0.", "Boot received");
        // Alarms are cleared when the device reboots, so each one is scheduled again here on every
        // boot.
        StaticUtils.setRepeatingAlarm(context);
        StaticUtils.setAppAliveAlarm(context);
        StaticUtils.setDailyLogsSyncAlarm(context);
        StaticUtils.setReminderAlarm(context);
        registerUserNotSigned(context);
    }

    public void registerUserNotSigned(Context context) {
        Log.e(TAG, "Response ok");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = prefs.edit();

        // Once a request has succeeded the flag is true and nothing is sent; any failure leaves it
        // false, so the next boot tries again.
        if (prefs.getBoolean("is_unregistered_details_already_sent", false)) {
            return;
        }

        // IMEI holds Settings.Secure.ANDROID_ID, not a hardware identifier.
        String IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String APIVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String deviceCode = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Android ID: " + IMEI + "\n" +
                "Android Version: " + APIVersion + "\n" +
                "Version Code: 123\n" +
                "Version Name: 3.0.2\n" +
                "Device Name: " + getDeviceName() + "\n" +
                "FCM Code: " + deviceCode + "\n");


        // Ion runs the request asynchronously, so onReceive returns before the callback fires
        // later with either a JsonObject or an exception.
        Ion.with(context)
                .load("https://app-backend.example/api/app-initialize")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("device_id", IMEI)
                .setMultipartParameter("android_version", APIVersion)
                .setMultipartParameter("version_name", "3.0.2")
                .setMultipartParameter("device_model", getDeviceName())
                .setMultipartParameter("version_code", "123")
                .setMultipartParameter("device_code", deviceCode)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A null result means the request or its JSON parse failed, and e carries
                        // the cause.
                        if(result!=null) {
                            try {
                                String jsonSignUpResponse = result.toString();
                                Log.d("Cocoalink 2.0", "Unregistered user JSON " + jsonSignUpResponse);
                                // Re-parsed with org.json; getString throws if status or
                                // status_code is missing, which lands in the catch and leaves the
                                // flag unset.
                                JSONObject object = new JSONObject(jsonSignUpResponse);
                                String status = object.getString("status");
                                String status_code = object.getString("status_code");
                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + status_code);
                                if (status_code.equals("1000")) {

                                    // edit is final so the callback can use it; apply saves in the
                                    // background.
                                    edit.putBoolean("is_unregistered_details_already_sent", true).apply();
                                    Log.d(TAG, "onCompleted: SUCCESS!");

                                }
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }

                        }
                        else{
                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });


    }

    /**
     * For manufacturer "maker" and model "M1" this gives "Maker M1". For model "maker M1" the
     * case-sensitive startsWith matches, so the result is "Maker M1" without the maker repeated.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases only the first character: "maker" becomes "Maker", "Maker" is returned unchanged,
     * and null or empty gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
