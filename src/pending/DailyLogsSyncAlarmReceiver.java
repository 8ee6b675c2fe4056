// Placeholder until the background issue brings the real receiver/DailyLogsSyncAlarmReceiver.java
// (and StaticUtils.syncLogs) into the build.
package co.altaria.cocoalink.receiver;

public class DailyLogsSyncAlarmReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
    }
}
