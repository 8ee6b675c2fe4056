/*
 * Covers the climate impact zone map opened from the drawer, and the separate my-location map,
 * using shadowed location, map and place lookups. started() drains an activity's started intents
 * until one for the wanted screen turns up, since the hub starts other screens alongside, such as
 * the feed's own permission request. openTheMap() pairs the drawer tap with started() and builds
 * the map screen from that intent. mapOf() fetches the map from its fragment, and zone() picks a
 * drawn polygon by its fill colour. The tests cover a farm inside a zone, a first-time user
 * outside every zone who takes the guide, refusing the permission or the location setting, and a
 * marker titled with its locality.
 */
package co.altaria.cocoalink.hub;

import static co.altaria.cocoalink.hub.FeedTest.signIn;
import static co.altaria.cocoalink.hub.FeedTest.start;
import static co.altaria.cocoalink.hub.WeatherTest.allowLocation;
import static co.altaria.cocoalink.hub.WeatherTest.device;
import static co.altaria.cocoalink.hub.WeatherTest.locate;
import static co.altaria.cocoalink.hub.WeatherTest.runLocationService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.ShadowPlaces;
import co.altaria.cocoalink.activity.ClimateMapActivity;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.activity.MapsActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.gun0912.tedpermission.TedPermissionActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/** The climate impact zone map, opened from the drawer, and the my-location map. */
public class ClimateMapTest extends BackendTestCase {

    /** The next screen (class name or action) the app starts of that kind, passing over the others. */
    private static Intent started(Activity activity, String screen) {
        // A list holds the match because the lambda cannot assign to a local variable declared
        // outside it.
        List<Intent> found = new ArrayList<>();
        waitUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Implicit intents such as a settings action have no component, so the action is
            // compared first and the component is checked for null before its class name is read.
            if (next != null && (screen.equals(next.getAction()) || next.getComponent() != null && next.getComponent().getClassName().equals(screen))) {
                found.add(next);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static ClimateMapActivity openTheMap(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_climate_map, 0);
        return Robolectric.buildActivity(ClimateMapActivity.class, started(main, ClimateMapActivity.class.getName())).setup().get();
    }

    private static GoogleMap mapOf(android.support.v4.app.FragmentActivity activity) {
        // The one-element array lets the callback store the map. It is read right after
        // getMapAsync, so this relies on the callback having run by then; otherwise null comes
        // back.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    /** The polygon drawn for the zone of that grid_code in res/raw/geo (its fill colour). */
    private static Polygon zone(GoogleMap map, int fill) {
        for (Polygon polygon : map.getPolygons()) {
            // Masking with 0xFFFFFF drops the alpha byte, so a zone is found by colour whether it
            // is drawn full or faded. If none matches, the assertion names the colour in hex.
            if ((polygon.getFillColor() & 0xFFFFFF) == fill) {
                return polygon;
            }
        }
        throw new AssertionError(Integer.toHexString(fill));
    }

    private static String dialogText(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static GuideView guide(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Walks the decor's children from last to first so the newest guide overlay is found; null
        // means no guide is showing.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof GuideView) {
                return (GuideView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static String tapGuide(Activity activity) {
        waitUntil(() -> guide(activity) != null);
        GuideView guide = guide(activity);
        // The guide's first child holds the title and message views; their texts are joined as
        // "title: message" for comparison.
        String title = ((TextView) ((ViewGroup) guide.getChildAt(0)).getChildAt(0)).getText() + ": "
                + ((TextView) ((ViewGroup) guide.getChildAt(0)).getChildAt(1)).getText();
        // A single ACTION_UP at (5,5) dismisses the current guide step so the next one can appear.
        guide.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        return title;
    }

    @Test
    public void theMapFindsAndStoresTheZoneOfTheFarmAndExplainsEachZone() {
        signIn(true);
        // Storing new_to_maps as false skips the first-use intro and guide; the test's last
        // assertion checks that no guide shows.
        prefs().edit().putBoolean("new_to_maps", false).commit();
        allowLocation();
        // The fix is set before the map opens and the location service runs afterwards, so the map
        // centres on it at zoom 7.
        locate(6.69, -1.62);
        ClimateMapActivity climate = openTheMap(start());
        runLocationService();
        GoogleMap map = mapOf(climate);
        waitUntil(() -> map.getOnPolygonClickListener() != null);

        assertEquals(new LatLng(6.69, -1.62), map.getCameraTarget());
        assertEquals(7f, map.getCameraZoom(), 0f);
        assertTrue(map.isMyLocationEnabled());
        assertEquals(5, map.getPolygons().size());
        // Being inside a zone stores is_zone_set and that zone's number, 1 here.
        assertTrue(prefs().getBoolean("is_zone_set", false));
        assertEquals(1, prefs().getInt("climate_impact_zone", 0));
        // The zone that holds the farm is drawn with alpha 0xFF; another zone is drawn at 0x80.
        assertEquals(0xFFA6D96A, zone(map, 0xA6D96A).getFillColor());
        assertEquals(0x80E31A1C, zone(map, 0xE31A1C).getFillColor());

        // Tapping the farm's own zone opens a message that begins by telling the user their farm
        // is there; another zone shows only its own text.
        map.getOnPolygonClickListener().onPolygonClick(zone(map, 0xA6D96A));
        AlertDialog mine = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(mine.isShowing());
        assertTrue(dialogText(mine, android.R.id.message).startsWith("Your farm is in this zone.\n\nCocoa stays suitable"));
        map.getOnPolygonClickListener().onPolygonClick(zone(map, 0xFD8D3C));
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogText(other, android.R.id.message).startsWith("Cocoa stays possible here"));
        assertNull(guide(climate));
    }

    @Test
    public void aNewUserOutsideAllZonesTakesTheTourAndNoZoneIsStored() {
        signIn(true);
        allowLocation();
        locate(5.60, -0.19);
        ClimateMapActivity climate = openTheMap(start());
        runLocationService();
        GoogleMap map = mapOf(climate);
        waitUntil(() -> map.getOnPolygonClickListener() != null);
        // This fix lies outside every zone: all five polygons are drawn at alpha 0x80, and neither
        // zone preference is written.
        for (Polygon polygon : map.getPolygons()) {
            assertEquals(0x80, polygon.getFillColor() >>> 24);
        }
        assertFalse(prefs().contains("is_zone_set"));
        assertFalse(prefs().contains("climate_impact_zone"));

        // With no new_to_maps stored, the intro dialog shows, and the flag is already written as
        // false while it is open.
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(prefs().getBoolean("new_to_maps", true));
        // Accepting the intro starts the guide. Each tapGuide call dismisses one step and returns
        // its text; after three steps the closing message shows in a dialog.
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Map legend: Each colour is a zone: red for transformation, yellow and orange for adjustment, light and dark green for coping and opportunity.", tapGuide(climate));
        assertTrue(tapGuide(climate).startsWith("You are here: The map is centred on your location. The zone you are in is drawn in full colour; when every zone is faded, you are outside all the mapped zones."));
        assertTrue(tapGuide(climate).startsWith("One more thing"));
        assertEquals(climate.getString(R.string.thats_all_msg), dialogText(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.message));
    }

    @Test
    public void refusingTheLocationOrItsSettingClosesTheMapAndLaterLeadsToTheAppsSettings() {
        signIn(true);
        MainActivity main = start();
        ClimateMapActivity climate = openTheMap(main);
        // The feed asks for location too; its permission screen is drained first, so the next one
        // found is the map's.
        started(main, TedPermissionActivity.class.getName()); // the feed asks first, for its weather
        TedPermissionActivity ask = Robolectric.buildActivity(TedPermissionActivity.class, started(climate, TedPermissionActivity.class.getName())).setup().get();
        // The positive button of the dialog shown before the request is pressed, then the request
        // is answered as denied, and the map closes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ask.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        waitUntil(climate::isFinishing);

        // asked once already: the app's page in the system settings is the way left
        ClimateMapActivity again = openTheMap(main);
        // On the second attempt, after one refusal, a rationale dialog shows. Its positive button
        // starts the app's details page in the system settings, addressed by a package URI.
        android.support.v7.app.AlertDialog settings = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.permission_location_cocoa_zones_rationale), dialogText(settings, android.R.id.message));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent appSettings = started(again, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:co.altaria.cocoalink", appSettings.getDataString());

        // allowed there: back on the map, the location is looked up
        allowLocation();
        // Coming back from settings, even with RESULT_CANCELED, the permission is checked again;
        // it is now granted, so the location service runs.
        shadowOf(again).receiveResult(appSettings, Activity.RESULT_CANCELED, null);
        runLocationService();

        // allowed, but with the location off and left off
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ClimateMapActivity off = openTheMap(main);
        waitUntil(() -> shadowOf(off).getLastIntentSenderRequest() != null);
        assertEquals(201, shadowOf(off).getLastIntentSenderRequest().requestCode);
        shadowOf(off).callOnActivityResult(201, Activity.RESULT_CANCELED, null);
        waitUntil(off::isFinishing);
    }

    @Test
    public void myLocationMapAsksForTheLocationAndMarksTheLastFixWithItsLocality() {
        locate(6.69, -1.62);
        // The place shadow maps these coordinates to a locality name, which becomes the marker
        // title.
        ShadowPlaces.add(6.69, -1.62, "Kumasi");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // The screen asks for fine location itself when it starts; the grant is fed back with the
        // same request code and permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(maps).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        allowLocation();
        maps.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        GoogleMap map = mapOf(maps);
        waitUntil(() -> !map.getMarkers().isEmpty());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Kumasi", marker.getTitle());
        assertEquals(new LatLng(6.69, -1.62), marker.getPosition());
        assertEquals(new LatLng(6.69, -1.62), map.getCameraTarget());

        // A fix with no locality registered gets the title "My Location" on its marker.
        locate(5.60, -0.19);
        GoogleMap elsewhere = mapOf(Robolectric.buildActivity(MapsActivity.class).setup().get());
        waitUntil(() -> !elsewhere.getMarkers().isEmpty());
        assertEquals("My Location", elsewhere.getMarkers().get(0).getTitle());
    }
}
