/*
 * Exercises FragmentSettings inside a minimal Host activity, with a user created in backend state
 * and written into preferences. Tests cover the tracking switch and the upload of tracked-category
 * rows, picking topics, saving and its refusal, the climate-level walkthrough and its choice
 * dialog, and the map location picker. open starts the host and idles so the fragment exists.
 * alertAfter waits for a newer alert with a given title, and row builds the tracking rows the
 * server is expected to hold. An @After step empties a static category map so tests do not leak
 * into each other.
 */
package co.altaria.cocoalink.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.WebViewActivity;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.fragment.FragmentSettings;
import co.altaria.cocoalink.fragment.MapsFragment;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.ramotion.paperonboarding.PaperOnboardingFragment;

import java.util.Collections;

import backend.State;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings (F1) and the climate-smart level walkthrough (F2), signed in, against the stand-in. */
public class SettingsTest extends BackendTestCase {

    /** Hosts settings the way MainActivity does, in its fragment_container (MainActivity has none yet). */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the AppCompat theme is in place when the
            // views are created.
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.fragment_container);
            setContentView(container);
            // The fragment sits in a container with the fragment_container id because settings
            // swaps the walkthrough and the map into that container and back again.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FragmentSettings()).commit();
        }
    }

    @After
    public void forgetTheFeedsCategories() {
        // PREFFERED_CATEGORIES is static, so entries put by one test would still be there in the
        // next.
        StaticUtils.PREFFERED_CATEGORIES.clear();
    }

    private static State.User signIn() {
        State.User user;
        // backend.state is shared with the code serving requests, so new users are created under
        // its lock.
        synchronized (backend.state) {
            user = backend.state.newUser();
        }
        // These flags make the app treat the device as signed up, signed in and with details, and
        // user_id ties every request to the new user.
        prefs().edit().putBoolean("is_signed_up", true).putBoolean("is_signed_in", true)
                .putBoolean("has_user_details", true).putString("user_id", String.valueOf(user.id)).commit();
        return user;
    }

    private static Host open() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Idling runs the fragment commit made in onCreate, so the settings views exist before the
        // tests look for them.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog alertAfter(AlertDialog previous, int titleRes) {
        // Checking against previous, not only the title, keeps an older alert with the same title
        // from being returned, such as an earlier upload-complete alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && context().getString(titleRes).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // This is a depth-first search that returns the first view of the type, the root included,
        // or null when there is none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void pickTopic(Host host, String name) {
        host.findViewById(R.id.my_topics_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.my_topics_list);
        // Under Robolectric the dialog's ListView has no children until it is measured and laid
        // out, here by hand at 480×800.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView box = list.getChildAt(i).findViewById(R.id.topic_check_box);
            if (box.getText().toString().equals(name)) {
                box.performClick();
            }
        }
        // The pick is stored in my_topics in preferences, and waiting for it makes sure the click
        // was handled before OK.
        waitUntil(() -> prefs().getString("my_topics", "").contains(name));
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * is_preffered is the string "1" or "0", and the keys keep their spelling as they must match
     * the stored rows.
     */
    private static JsonObject row(int categoryId, int reads, int country, int region, int zone, String preferred) {
        JsonObject row = new JsonObject();
        row.addProperty("category_id", categoryId);
        row.addProperty("total_reads", reads);
        row.addProperty("country_id", country);
        row.addProperty("region_id", region);
        row.addProperty("zone_id", zone);
        row.addProperty("is_preffered", preferred);
        return row;
    }

    @Test
    public void trackingOnAndOffWithPickedTopicsReachesTheStandIn() {
        State.User user = signIn();
        prefs().edit().putString("categories_cache", "[{\"id\":3,\"name\":\"Pests\"},{\"id\":7,\"name\":\"Soil\"}]").commit();
        // The feed's category panel fills this map from the same categories.
        StaticUtils.PREFFERED_CATEGORIES.put("Pests", 3);
        StaticUtils.PREFFERED_CATEGORIES.put("Soil", 7);
        // Reading posts with tracking on leaves these rows (PostAdapter).
        Database db = new Database(context()).open();
        // These calls give the uploaded rows 2 reads for category 3 and 1 for category 7, with
        // country 1, region 2 and zone 4.
        db.trackCategory(3, "Pests", 1, 2, 5, 4);
        db.updateTrackedCategoryCount(3);
        db.trackCategory(7, "Soil", 1, 2, 5, 4);

        Host host = open();
        Switch tracking = host.findViewById(R.id.switch_tracking);
        assertFalse(tracking.isChecked());
        host.findViewById(R.id.tracking_layout).performClick();
        assertTrue(tracking.isChecked());
        assertTrue(prefs().getBoolean("allow_tracking", false));

        pickTopic(host, "Pests");
        // Each picked topic is listed on its own line, so one topic gives "Pests\n".
        assertEquals("Pests\n", text(host.getWindow().getDecorView(), R.id.my_topics));
        host.findViewById(R.id.save_settings).performClick();
        AlertDialog saved = alertAfter(null, R.string.upload_complete_title);
        assertTrue(user.allowTracking);
        // Pests was picked, so its row has is_preffered "1"; Soil was not, so its row has "0".
        assertEquals(java.util.Arrays.asList(row(3, 2, 1, 2, 4, "1"), row(7, 1, 1, 2, 4, "0")), user.trackingData);

        // Turning tracking off asks first while rows are kept; cancelling keeps it on.
        host.findViewById(R.id.tracking_layout).performClick();
        AlertDialog confirm = alertAfter(saved, R.string.confirmation);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertTrue(tracking.isChecked());
        // Cancelling also leaves the tracked rows in the database.
        assertTrue(db.open().isAnyCategoryTracked());
        host.findViewById(R.id.tracking_layout).performClick();
        confirm = alertAfter(confirm, R.string.confirmation);
        // Confirming turns the preference off and deletes every tracked row.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tracking.isChecked());
        assertFalse(prefs().getBoolean("allow_tracking", true));
        assertFalse(db.open().isAnyCategoryTracked());

        host.findViewById(R.id.save_settings).performClick();
        alertAfter(confirm, R.string.upload_complete_title);
        assertFalse(user.allowTracking);
        // With tracking off, only the picked topic is uploaded, as a row with zero reads and zero
        // location ids.
        assertEquals(Collections.singletonList(row(3, 0, 0, 0, 0, "1")), user.trackingData);
    }

    @Test
    public void newUserSavesWithNoTopicPicked() {
        State.User user = signIn();
        Host host = open();
        assertEquals(context().getString(R.string.all_topics), text(host.getWindow().getDecorView(), R.id.my_topics));
        // With nothing tracked, tracking goes off again at once, with no question.
        host.findViewById(R.id.tracking_layout).performClick();
        host.findViewById(R.id.tracking_layout).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs().getBoolean("allow_tracking", true));

        host.findViewById(R.id.save_settings).performClick();
        alertAfter(null, R.string.upload_complete_title);
        assertFalse(user.allowTracking);
        assertTrue(user.trackingData.isEmpty());
        // A new user is saved with the location "0.0,0.0", climate zone 1 and level 1.
        assertEquals("0.0,0.0", user.defaultLocation);
        assertEquals(1, user.climateImpactZone);
        assertEquals(1, user.userLevel);
    }

    @Test
    public void refusedSaveShowsTheServersReason() {
        // The server has no user with this id, so the save fails and the error alert carries the
        // server's message.
        prefs().edit().putString("user_id", "9999").commit();
        Host host = open();
        host.findViewById(R.id.save_settings).performClick();
        AlertDialog refused = alertAfter(null, R.string.upload_error);
        assertEquals("Unknown user", shadowOf(refused).getMessage().toString());
    }

    /**
     * Opening the walkthrough replaces settings in the container. Each of the five slides is
     * checked for its title, then a tap (down, then up at the same point) moves to the next one.
     */
    private static void pageThroughTheLevels(Host host) {
        host.findViewById(R.id.adaptation_level_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment slides = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(slides instanceof PaperOnboardingFragment);
        int[] titles = {R.string.intro_title, R.string.minimum_level_title, R.string.bronze_level_title,
                R.string.silver_level_title, R.string.gold_level_title};
        for (int title : titles) {
            assertTrue(shadowOf(slides.getView()).innerText().contains(context().getString(title)));
            long now = SystemClock.uptimeMillis();
            slides.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            slides.getView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
    }

    private static void chooseInTheDialog(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The list has no id to look it up by, so it is found by walking the dialog's views.
        ListView levels = find(shadowOf(dialog).getView(), ListView.class);
        assertEquals(5, levels.getAdapter().getCount());
        // A null view is enough here, since the item listener uses the position.
        levels.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void walkthroughPagesThroughTheLevelsAndTheChosenLevelIsKeptAndSent() {
        State.User user = signIn();
        Host host = open();
        assertEquals(context().getString(R.string.adaptation_level_not_set), text(host.getWindow().getDecorView(), R.id.climate_adaptation));

        pageThroughTheLevels(host);
        // Choosing position 2 stores level 3, titled silver, returns to settings, and sends the
        // level to the server in the background, hence the wait.
        chooseInTheDialog(2);
        assertEquals(3, prefs().getInt("user_adaptation_level", 0));
        assertEquals(context().getString(R.string.silver_level_title), text(host.getWindow().getDecorView(), R.id.climate_adaptation));
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentSettings);
        waitUntil(() -> user.userLevel == 3);

        pageThroughTheLevels(host);
        // Position 4 sets no level. It opens a WebViewActivity with an outside page in its "uri"
        // extra, and the stored level stays 3.
        chooseInTheDialog(4);
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.worldcocoafoundation.org/initiative/climate-smart-cocoa/", page.getStringExtra("uri"));
        assertEquals(3, prefs().getInt("user_adaptation_level", 0));
    }

    @Test
    public void primaryLocationPickedOnTheMapIsStoredAndSent() {
        State.User user = signIn();
        Host host = open();
        // Without a primary location the temporary-location choice asks for one first.
        host.findViewById(R.id.temporary_location_layout).performClick();
        AlertDialog ask = alertAfter(null, R.string.set_primary_location_title);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.findViewById(R.id.primary_location_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapsFragment maps = (MapsFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // A map click stores the spot as "lat,lng" under both universal_default_location and
        // default_location, and puts settings back in the container.
        map[0].getOnMapClickListener().onMapClick(new LatLng(6.69, -1.62));
        waitUntil(() -> host.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentSettings);

        assertEquals("6.69,-1.62", prefs().getString("universal_default_location", ""));
        assertEquals("6.69,-1.62", prefs().getString("default_location", ""));
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentSettings);
        assertEquals("6.69,-1.62", text(host.getWindow().getDecorView(), R.id.primary_location));

        host.findViewById(R.id.temporary_location_layout).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // "Ask first" is stored as 2 in on_temporary_location, and the label then shows
        // prompt_two.
        choice.findViewById(R.id.ask_first).performClick();
        assertEquals(2, prefs().getInt("on_temporary_location", 0));
        assertEquals(context().getString(R.string.prompt_two), text(host.getWindow().getDecorView(), R.id.temporary_location));

        host.findViewById(R.id.save_settings).performClick();
        // Saving sends the picked location as the user's default location.
        alertAfter(ask, R.string.upload_complete_title);
        assertEquals("6.69,-1.62", user.defaultLocation);
    }
}
