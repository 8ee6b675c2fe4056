/*
 * Every GoogleApiAvailability availability check reports ConnectionResult.SUCCESS, whatever the
 * context, so the code under test never takes its Play-services-missing or update-needed path.
 */
package co.altaria.cocoalink;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's part (robolectric.properties): Google Play services are installed and up to date, as on a user's phone. */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
