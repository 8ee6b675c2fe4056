package co.altaria.cocoalink.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.receiver.AlarmReceiver;
import co.altaria.cocoalink.receiver.AppAliveAlarmReceiver;
import co.altaria.cocoalink.receiver.DailyLogsSyncAlarmReceiver;
import co.altaria.cocoalink.receiver.ReminderAlarmReceiver;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the screens, receivers and services: alarms, logs, dates and common pop-ups.
 */
public class StaticUtils {

    /** The format of every time stamp the app stores and sends. */
    private static final String TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final long APP_ALIVE_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    // Alarms. Each one repeats, inexactly, and aims at the receiver its name gives.

    public static void setRepeatingAlarm(Context context) {
        setAlarm(context, AlarmReceiver.class, AlarmManager.INTERVAL_HOUR);
    }

    public static void setAppAliveAlarm(Context context) {
        setAlarm(context, AppAliveAlarmReceiver.class, APP_ALIVE_INTERVAL);
    }

    public static void setDailyLogsSyncAlarm(Context context) {
        setAlarm(context, DailyLogsSyncAlarmReceiver.class, AlarmManager.INTERVAL_DAY);
    }

    public static void setReminderAlarm(Context context) {
        setAlarm(context, ReminderAlarmReceiver.class, AlarmManager.INTERVAL_DAY);
    }

    private static void setAlarm(Context context, Class<?> receiver, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    /** Logs the key hash that the Facebook developer console asks for. */
    public static void getFacebookDeveloperKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Cocoalink 2.0", "Facebook key hash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Keeps the exception in the error_logs table, for the daily log sync. context may be null. */
    public static void saveErrorLogs(Context context, Exception exception) {
        Context appContext = context != null ? context : ApplicationController.getInstance();
        if (appContext == null || exception == null) {
            return;
        }
        Database db = new Database(appContext);
        db.open().insertErrorLog(exception, getCurrentTimeStamp());
        db.close();
    }

    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat(TIME_STAMP_FORMAT, Locale.US).format(new Date());
    }

    /** Whole seconds from start to end, both in the time stamp format; "0" when either is unreadable. */
    public static String getSecondsBetweenDates(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_STAMP_FORMAT, Locale.US);
        try {
            long millis = format.parse(end).getTime() - format.parse(start).getTime();
            return String.valueOf(millis / 1000);
        } catch (ParseException | NullPointerException e) {
            return "0";
        }
    }

    /** The server refused the user during the beta: shows its reason. */
    public static void showBetaTestingErrorPopUp(Context context, LayoutInflater inflater, String name, String errorText) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.beta_testing_title, name))
                .setMessage(errorText)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    // Feed, posts, audio and messages
    public static Map<String, Integer> PREFFERED_CATEGORIES = new HashMap<>();

    // Sign-in and sign-up

    // Articles, search and tags

    // Courses

    // Inputs

    // Settings

    // Weather and location

    // Competition

    // Push registration and log sync
}
