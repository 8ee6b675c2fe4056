/*
 * Tests the feed's weather card, which sits in the feed's first row. Helpers fake a GPS fix
 * through Robolectric's shadow LocationManager and grant fine-location permission. They also run
 * LocationService by hand, because Robolectric only records started services and never runs them.
 * Each test starts MainActivity, gets past the permission or location-settings prompt, and then
 * runs the service. Only then does it read the forecast pages from the ViewPager in the card. The
 * fix must be simulated before the service runs, because the service reports where the device is.
 */
package co.altaria.cocoalink.hub;

import static co.altaria.cocoalink.hub.FeedTest.feedOf;
import static co.altaria.cocoalink.hub.FeedTest.signIn;
import static co.altaria.cocoalink.hub.FeedTest.start;
import static co.altaria.cocoalink.hub.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.service.LocationService;
import co.altaria.cocoalink.utility.StaticUtils;

import com.gun0912.tedpermission.TedPermissionActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The feed's weather card: the forecast of the place the device is at, for today and the week. */
public class WeatherTest extends BackendTestCase {

    /**
     * Every helper goes through the one system LocationManager, so fixes and provider switches set
     * here are what the app sees.
     */
    static ShadowLocationManager device() {
        return shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The device's GPS has a fix there. */
    static void locate(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Stamps the fix with the current time instead of leaving its time at zero.
        here.setTime(System.currentTimeMillis());
        device().simulateLocation(here);
    }

    static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the LocationService the app has started, as the system would. */
    static void runLocationService() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so polling moves past other
        // services until a LocationService intent turns up.
        waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(LocationService.class.getName())) {
                started.add(next);
            }
            return !started.isEmpty();
        });
        // Creates the service from the captured intent and delivers one start command with flags 0
        // and start id 1.
        Robolectric.buildService(LocationService.class, started.get(0)).create().startCommand(0, 1);
    }

    /** The description and temperature of each page the pager holds, with its station. */
    private static TreeSet<String> pages(ViewPager pager) {
        TreeSet<String> pages = new TreeSet<>();
        // Only pages the pager has laid out as children are read, and children without a
        // description view are skipped. The TreeSet sorts and drops duplicates, so the order in
        // assertions is alphabetical, not pager order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.description) != null) {
                pages.add(text(page, R.id.title).getText() + ": " + text(page, R.id.description).getText() + " " + text(page, R.id.temp).getText()
                        + " " + text(page, R.id.location).getText());
            }
        }
        return pages;
    }

    private static View weatherRow(MainActivity main) {
        // The weather card is the row at adapter position 0; the wait gives the RecyclerView time
        // to bind it.
        RecyclerView feed = feedOf(main, 6);
        waitUntil(() -> feed.findViewHolderForAdapterPosition(0) != null);
        return feed.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void aNewUserAllowingTheLocationSeesTodaysAndTheWeeksWeatherThere() throws Exception {
        signIn(false);
        locate(6.70, -1.60);
        MainActivity main = start();
        feedOf(main, 5);
        // A new user, signed in with false, first sees a dialog with a continue button before
        // location is asked for.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.continue_) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.continue_).performClick();
        List<Intent> asked = new ArrayList<>();
        waitUntil(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(TedPermissionActivity.class.getName())) {
                asked.add(next);
            }
            return !asked.isEmpty();
        });
        TedPermissionActivity ask = Robolectric.buildActivity(TedPermissionActivity.class, asked.get(0)).setup().get();
        // TedPermission shows its own prompt first, and its positive button goes on to the system
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        allowLocation();
        // The permission is granted on the application before the result is delivered, so the
        // granted result agrees with what a later permission check returns.
        ask.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        runLocationService();

        // no fix was known when the feed first showed: it waited for one, and logged no error
        assertTrue(new Database(context()).open().getErrorLogs().isEmpty());

        // today: morning, afternoon and evening at the nearest station
        View row = weatherRow(main);
        ViewPager pager = row.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tabs_today).getVisibility());
        assertEquals("Morning Afternoon Evening", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        // Making the middle page current keeps its neighbours laid out too, so all three pages
        // become children and pages() can read them.
        pager.setCurrentItem(1);
        waitUntil(() -> pages(pager).size() == 3);
        assertEquals("[Today: Cloudy , Humid 28 ° Kumasi, Today: Mist , Cool 25 ° Kumasi, Today: Sunny , Dry 31 ° Kumasi]", pages(pager).toString());

        // the week: one page a day from today, with the day's weather and mean temperature
        ((Spinner) row.findViewById(R.id.spinner)).setSelection(1);
        // Spinner position 1 is stored as forecast_type 2; 1 is the default read while nothing is
        // stored.
        waitUntil(() -> prefs().getInt("forecast_type", 1) == 2);
        View week = weatherRow(main);
        ViewPager days = week.findViewById(R.id.viewpager);
        waitUntil(() -> days.getAdapter().getCount() == 7 && week.findViewById(R.id.tabs_daily).getVisibility() == View.VISIBLE);
        Calendar day = Calendar.getInstance();
        // Day names are computed from the app's own current timestamp, so the expected titles
        // start on the day the app treats as today.
        day.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(StaticUtils.getCurrentTimeStamp()));
        StringBuilder titles = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            titles.append(days.getAdapter().getPageTitle(i)).append(' ');
            expected.append(new SimpleDateFormat("EEE", Locale.getDefault()).format(day.getTime())).append(' ');
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertEquals(expected.toString(), titles.toString());
        // Steps back the seven days added in the loop, to today.
        day.add(Calendar.DAY_OF_MONTH, -7);
        String today = new SimpleDateFormat("EEEE", Locale.getDefault()).format(day.getTime());
        // Waits until the alphabetically first page read is today's, since pages are laid out only
        // after the adapter changes.
        waitUntil(() -> pages(days).first().startsWith(today));
        assertEquals(today + ": Sunny , Dry 26 ° Kumasi", pages(days).first());

        // the next start shows the kept forecast before any new fix, in the chosen form
        assertEquals(7, weatherRow(start()).<ViewPager>findViewById(R.id.viewpager).getAdapter().getCount());
    }

    @Test
    public void withLocationOffTheFeedAsksToTurnItOnThenShowsTheWeather() {
        signIn(true);
        allowLocation();
        locate(7.30, -2.30);
        // With GPS switched off, the app asks the system to turn location on through an
        // IntentSender request, which the shadow records.
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = start();
        feedOf(main, 5);
        ShadowActivity.IntentSenderRequest turnOn = shadowOf(main).getLastIntentSenderRequest();
        assertNotNull(turnOn);
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is enabled before RESULT_OK is delivered, so the app finds location on when
        // it handles the result and starts LocationService.
        shadowOf(main).callOnActivityResult(turnOn.requestCode, Activity.RESULT_OK, null);
        runLocationService();
        ViewPager pager = weatherRow(main).findViewById(R.id.viewpager);
        waitUntil(() -> !pages(pager).isEmpty());
        // A fix at different coordinates gives a different station name from the other test.
        assertEquals("Sunyani", text(pager.getChildAt(0), R.id.location).getText().toString());
    }
}
