/*
 * Play services' check is replaced by an answer taken from the Robolectric application's
 * LocationManager. If the GPS provider is enabled, the task succeeds at once with a success
 * status. Otherwise it fails with a ResolvableApiException whose status carries
 * RESOLUTION_REQUIRED and a PendingIntent, so code under test takes its resolution path and has an
 * intent to start as the dialog. The request passed in is never read, so every check answers the
 * same way for the same GPS state.
 */
package co.altaria.cocoalink;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part (robolectric.properties): Play services answer the location-settings check from
 * the device's settings, as on a phone. Met while GPS is on; otherwise Play services' "turn on
 * location" dialog is the resolution.
 */
@Implements(SettingsClient.class)
public class ShadowLocationSettings {

    @Implementation
    protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        Context context = RuntimeEnvironment.getApplication();
        // Only the GPS provider decides: with GPS off, the check fails even when other providers
        // are enabled.
        if (((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationSettingsResponse response = new LocationSettingsResponse();
            response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS));
            return Tasks.forResult(response);
        }
        // Request code 0 and FLAG_IMMUTABLE are used. Newer Android versions reject a
        // PendingIntent that has no mutability flag. The action and package are only there so the
        // intent can be told apart when the resolution is started.
        PendingIntent dialog = PendingIntent.getActivity(context, 0, new Intent("com.google.android.gms.location.settings.CHECK_SETTINGS")
                .setPackage("com.google.android.gms"), PendingIntent.FLAG_IMMUTABLE);
        // The task fails rather than succeeding with a bad status, because callers see the
        // resolution only through the exception.
        return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, dialog)));
    }
}
