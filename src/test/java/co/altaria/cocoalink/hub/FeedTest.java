/*
 * Drives the hub feed against the test backend. It covers the posts and opening one, the category
 * filter, a cached feed and when it reloads, row layout after an ad, and the referral total on
 * pull-to-refresh. It also covers preferences restored from the server, the audio pop-up,
 * first-run notices with a refused location, banners and a database upgrade. signIn() writes the
 * preferences a login leaves and returns the backend's user, so a test can change what the server
 * sends before start() runs. start() runs the launcher and builds the hub from the intent the
 * launcher starts. feedOf() waits for a given row count. The other test classes reuse these
 * helpers. Unless a cache is seeded, the feed shows the backend's five posts.
 */
package co.altaria.cocoalink.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.AppIntroActivity;
import co.altaria.cocoalink.activity.ArticleActivity;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Post;

import com.google.gson.JsonParser;
import com.gun0912.tedpermission.TedPermissionActivity;

import java.util.ArrayList;
import java.util.List;

import backend.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The home feed: posts, opening one, the category filter, new posts, referral total, audio. */
public class FeedTest extends BackendTestCase {

    /** The signed-in state as the login writes it; the welcome notice already seen. */
    public static State.User signIn(boolean seenNotice) {
        // The backend creates the user, and its id and name go into the preference keys the app
        // reads for the session. With seenNotice false, show_gamification_notice stays true, so
        // the welcome notice appears.
        State.User user = backend.state.newUser();
        user.name = "Yaw Asante";
        prefs().edit().putString("user_id", String.valueOf(user.id)).putString("user_name", user.name)
                .putString("user_gender_id", "1").putBoolean("is_signed_up", true).putBoolean("is_signed_in", true)
                .putBoolean("has_user_details", true).putBoolean("show_gamification_notice", !seenNotice).commit();
        return user;
    }

    /** The start: the launcher routes the signed-in user to the hub. */
    public static MainActivity start() {
        // The launcher is allowed to finish, and the intent it starts is used to build the hub, so
        // the route taken is the app's own.
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        waitUntil(intro::isFinishing);
        Intent next = shadowOf(intro).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    public static RecyclerView feedOf(MainActivity main, int rows) {
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // Waits for both the row count and at least one child, since the adapter can hold its rows
        // before the list has laid any out.
        waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == rows && feed.getChildCount() > 0);
        return feed;
    }

    public static TextView text(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * Looks up a filter-panel checkbox by its label, failing with that label if none matches; the
     * panel's rows are the checkboxes themselves.
     */
    private static CheckBox category(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.recycler_view_streams);
        waitUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((CheckBox) list.getChildAt(i)).getText().toString().equals(name)) {
                return (CheckBox) list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void feedShowsThePostsNewestFirstAndOpensOneTrackingItsCategory() {
        // Liking post 5 on the backend before start makes the newest row show the filled like
        // icon.
        signIn(true).likedPosts.add(5);
        prefs().edit().putBoolean("allow_tracking", true).commit();
        MainActivity main = start();
        RecyclerView feed = feedOf(main, 5);
        View first = feed.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Capsids: when to spray", text(first, R.id.title).getText().toString());
        assertEquals("Ama Mensah", text(first, R.id.author).getText().toString());
        assertEquals("Pests and diseases", text(first, R.id.stream).getText().toString());
        assertEquals("5", text(first, R.id.likes).getText().toString());
        assertEquals(R.drawable.ic_liked, shadowOf(((ImageView) first.findViewById(R.id.likes_img)).getDrawable()).getCreatedFromResId());
        // Loading stores the newest post id, 5, in last_post_id; the cache test depends on this
        // value.
        assertEquals(5, prefs().getInt("last_post_id", 0));

        // Two opens with tracking allowed give one settings row for the category, with 2 reads and
        // region 2 taken from the post's location info.
        first.findViewById(R.id.click).performClick();
        first.findViewById(R.id.click).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(5, ((Post) article.getSerializableExtra("post")).getId());
        Database db = new Database(context()).open();
        assertEquals(1, db.getSettings().size());
        assertEquals(2, db.getSettings().get(0).getTotalReads());
        // the post's location_info region is tracked as its region
        assertEquals(2, db.getSettings().get(0).getRegionID());

        // With tracking turned off, a further open leaves the database reporting no tracked
        // category.
        prefs().edit().putBoolean("allow_tracking", false).commit();
        first.findViewById(R.id.click).performClick();
        assertFalse(db.isAnyCategoryTracked());
        db.close();

        // the image post's picture comes from the posts' media
        feed.scrollToPosition(4);
        waitUntil(() -> feed.findViewHolderForAdapterPosition(3) != null);
        assertEquals("Spotting black pod early", text(feed.findViewHolderForAdapterPosition(3).itemView, R.id.title).getText().toString());
        ImageView image = feed.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() != null);
    }

    @Test
    public void categoryFilterNarrowsTheFeedAndRefusesAnEmptyChoice() {
        signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        main.findViewById(R.id.categories_selector).performClick();
        // Unticking "All Categories" clears every box. Applying then shows a toast and leaves
        // selected_categories at "[0]".
        category(main, "All Categories").performClick();
        waitUntil(() -> !category(main, "Pests and diseases").isChecked());
        main.findViewById(R.id.filter_layout).performClick();
        assertEquals(main.getString(R.string.select_at_least_one_stream), ShadowToast.getTextOfLatestToast());
        assertEquals("[0]", prefs().getString("selected_categories", "[0]"));

        // the panel comes back with the saved choice
        waitUntil(() -> category(main, "Pests and diseases").isChecked());
        category(main, "All Categories").performClick();
        waitUntil(() -> !category(main, "Pests and diseases").isChecked());
        category(main, "Pests and diseases").performClick();
        category(main, "Farm business").performClick();
        // Applying two categories stores their ids as "[1,4]" and narrows the feed to 3 posts. It
        // also joins both names with a comma in the toolbar title and hides the panel.
        main.findViewById(R.id.filter_layout).performClick();
        assertEquals("[1,4]", prefs().getString("selected_categories", ""));
        RecyclerView feed = feedOf(main, 3);
        assertEquals("Pests and diseases,Farm business", text(main.getWindow().getDecorView(), R.id.toolbar_title).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.categories_layout).getVisibility());
        assertEquals("Farm business", text(feed.findViewHolderForAdapterPosition(1).itemView, R.id.stream).getText().toString());

        // every category ticked again is the whole feed
        main.findViewById(R.id.categories_selector).performClick();
        // Ticking the two categories left makes every box ticked, which turns "All Categories" on.
        // Applying then stores "[0]" again and restores five rows.
        for (String name : new String[]{"Soil and fertility", "Harvest and fermentation"}) {
            category(main, name).performClick();
        }
        waitUntil(() -> category(main, "All Categories").isChecked());
        main.findViewById(R.id.filter_layout).performClick();
        assertEquals("[0]", prefs().getString("selected_categories", ""));
        feedOf(main, 5);
    }

    @Test
    public void aCachedFeedReloadsOnlyWhenTheServerHasNewerPosts() {
        signIn(true);
        // A one-post cache under the key for the all-categories choice, with last_post_id already
        // 5, equal to the server's newest.
        String cached = "[{\"id\":1,\"title\":\"Cached post\",\"gist\":\"\",\"cover_media_type_id\":1,\"cover_media_content\":\"\","
                + "\"user_id\":2,\"category_id\":2,\"like_count\":0,\"created_at\":\"2019-01-07 08:30:00\",\"updated_at\":\"2019-01-07 08:30:00\"}]";
        prefs().edit().putString("posts_cache-[0]", cached).putString("categories_cache", "[]").putInt("last_post_id", 5).commit();
        MainActivity upToDate = start();
        feedOf(upToDate, 1);
        // Two seconds give any reload time to happen; the single cached row still showing proves
        // none did.
        long until = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > until);
        assertEquals(1, feedOf(upToDate, 1).getAdapter().getItemCount());

        // Setting last_post_id below the server's newest makes the next start fetch all five posts
        // and store 5 again.
        prefs().edit().putInt("last_post_id", 1).commit();
        feedOf(start(), 5);
        assertEquals(5, prefs().getInt("last_post_id", 0));
    }

    @Test
    public void aRowAnAdHadShowsTheNextPostsTopLineAndTitle() {
        signIn(true);
        StringBuilder cached = new StringBuilder("[");
        // Builds twelve cached posts from id 12 down to 1. Only id 12 has post_type "ads", and the
        // rest have null. A comma follows every entry but the last, which closes the array.
        for (int id = 12; id > 0; id--) {
            cached.append("{\"id\":").append(id).append(",\"title\":\"Post\",\"gist\":\"\",\"cover_media_type_id\":1,\"cover_media_content\":\"\",\"user_id\":2,")
                    .append("\"category_id\":2,\"like_count\":0,\"post_type\":").append(id == 12 ? "\"ads\"" : null)
                    .append(",\"created_at\":\"2019-01-07 08:30:00\",\"updated_at\":\"2019-01-07 08:30:00\"}").append(id > 1 ? "," : "]");
        }
        prefs().edit().putString("posts_cache-[0]", cached.toString()).putString("categories_cache", "[]").putInt("last_post_id", 5).commit();
        RecyclerView feed = feedOf(start(), 12);
        // The first row, the ad, hides its top line.
        assertEquals(View.GONE, feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.top).getVisibility());
        // Forty scrolls of 60 pixels move every row through the screen, so recycled views are
        // checked too. Every row after the first must show its top line, with the title laid out
        // below it.
        for (int step = 0; step < 40; step++) {
            feed.scrollBy(0, 60);
            for (int i = 0; i < feed.getChildCount(); i++) {
                View row = feed.getChildAt(i);
                if (feed.getChildAdapterPosition(row) > 0) {
                    assertEquals(View.VISIBLE, row.findViewById(R.id.top).getVisibility());
                    assertEquals(R.id.top, ((RelativeLayout.LayoutParams) row.findViewById(R.id.title).getLayoutParams()).getRule(RelativeLayout.BELOW));
                }
            }
        }
    }

    @Test
    public void pullToRefreshShowsTheReferralTotal() {
        State.User user = signIn(true);
        // The stored count of 7 shows first. The first refresh replaces it with the server's 0,
        // and once referralDownloads is 3 the next refresh shows 3 and stores it.
        prefs().edit().putInt("download_count", 7).commit();
        MainActivity main = start();
        feedOf(main, 5);
        // The hub fragment is itself the refresh listener, so onRefresh is called on it directly
        // instead of through a swipe.
        SwipeRefreshLayout.OnRefreshListener home = (SwipeRefreshLayout.OnRefreshListener)
                main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TextView total = main.findViewById(R.id.ref_total);
        assertEquals("Total referrals: 7", total.getText().toString());
        home.onRefresh();
        waitUntil(() -> total.getText().toString().equals("Total referrals: 0"));

        user.referralDownloads = 3;
        home.onRefresh();
        waitUntil(() -> total.getText().toString().equals("Total referrals: 3"));
        assertEquals(3, prefs().getInt("download_count", 0));
    }

    @Test
    public void theFeedRestoresThePreferencesTheUserSynced() {
        State.User user = signIn(true);
        user.allowTracking = true;
        user.climateImpactZone = 2;
        user.defaultLocation = "6.69,-1.62";
        user.userLevel = 3;
        // Categories 1 and 4 are marked preferred and 3 is not, so my_topics holds the names of 1
        // and 4, in that order, joined by a newline.
        for (String row : new String[]{"{\"category_id\":1,\"total_reads\":4,\"is_preffered\":\"1\"}",
                "{\"category_id\":3,\"total_reads\":1,\"is_preffered\":\"0\"}", "{\"category_id\":4,\"total_reads\":0,\"is_preffered\":\"1\"}"}) {
            user.trackingData.add(new JsonParser().parse(row).getAsJsonObject());
        }
        feedOf(start(), 5);
        // The synced preferences are restored after the feed loads, so the test waits for them.
        waitUntil(() -> prefs().contains("my_topics"));
        assertEquals("Pests and diseases\nFarm business", prefs().getString("my_topics", ""));
        assertTrue(prefs().getBoolean("allow_tracking", false));
        assertEquals(2, prefs().getInt("climate_impact_zone", 0));
        assertEquals("6.69,-1.62", prefs().getString("universal_default_location", ""));
        assertEquals(3, prefs().getInt("user_adaptation_level", 0));
    }

    @Test
    public void anAudioPostPlaysInItsPopUp() {
        List<DataSource> sources = new ArrayList<>();
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created is recorded, and each data source is answered with a 5000 ms
        // duration and a 100 ms preparation delay, so playback can start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 100);
        });
        signIn(true);
        MainActivity main = start();
        // Row 1 is the audio post. Tapping its audio area opens a pop-up that plays the post's
        // media file, checked here as the first data source requested.
        View audio = feedOf(main, 5).findViewHolderForAdapterPosition(1).itemView;
        audio.findViewById(R.id.audio_layout).performClick();

        Dialog popUp = ShadowDialog.getLatestDialog();
        assertEquals("Keeping farm records", text(popUp.getWindow().getDecorView(), R.id.title).getText().toString());
        assertEquals(DataSource.toDataSource("https://cocoalink.altaria.co/api/media/posts/farm-records.wav"), sources.get(0));
        // The player created last is the one the pop-up uses.
        MediaPlayer player = players.get(players.size() - 1);
        waitUntil(player::isPlaying);

        // The button toggles between pause and play and shows the play label while paused. Closing
        // the pop-up stops playback.
        popUp.findViewById(R.id.play_pause).performClick();
        assertFalse(player.isPlaying());
        assertEquals(main.getString(R.string.play), text(popUp.getWindow().getDecorView(), R.id.play_pause).getText().toString());
        popUp.findViewById(R.id.play_pause).performClick();
        assertTrue(player.isPlaying());
        popUp.findViewById(R.id.close).performClick();
        waitUntil(() -> !player.isPlaying());
    }

    @Test
    public void aNewUserGetsTheNoticesAndRefusingTheLocationKeepsTheFeed() {
        signIn(false);
        // The header shown is the text after the hyphen, "Cooperative news". The payload is
        // cleared once shown, so the message appears only once.
        prefs().edit().putString("general_message_payload", "Farm day on Friday at the depot-Cooperative news").commit();
        MainActivity main = start();
        Dialog general = ShadowDialog.getLatestDialog();
        assertEquals("Cooperative news", text(general.getWindow().getDecorView(), R.id.header).getText().toString());
        assertEquals("", prefs().getString("general_message_payload", ""));
        general.findViewById(R.id.continue_).performClick();

        // The welcome notice opens only after the general message is dismissed, and its flag is
        // then turned off.
        waitUntil(() -> ShadowDialog.getLatestDialog() != general);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Hi, Yaw Asante", text(notice.getWindow().getDecorView(), R.id.name).getText().toString());
        assertFalse(prefs().getBoolean("show_gamification_notice", true));
        notice.findViewById(R.id.continue_).performClick();

        // Intents are drained until the permission screen is found, since other screens may be
        // started first.
        List<Intent> asked = new ArrayList<>();
        waitUntil(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(TedPermissionActivity.class.getName())) {
                asked.add(next);
            }
            return !asked.isEmpty();
        });
        TedPermissionActivity ask = Robolectric.buildActivity(TedPermissionActivity.class, asked.get(0)).setup().get();
        // Accepts the dialog shown before the request, waits for the system request and denies it.
        // It then takes the negative button of the dialog that follows, and the permission screen
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(ask).getLastRequestedPermission() != null);
        ask.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(ask::isFinishing);

        // The feed keeps its five rows after the refusal.
        assertEquals(5, feedOf(main, 5).getAdapter().getItemCount());
    }

    /** Waits for the banner of the screen shown: its image, once the app has fetched it from the server. */
    private static void bannerOf(MainActivity main) {
        // The banner belongs to whichever fragment fills the container, so it is looked up again
        // on each screen.
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ImageView banner = screen.findViewById(R.id.banner_ad);
        waitUntil(() -> banner.getDrawable() != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void theFeedCoursesAndInputsShowABannerOfTheServersList() {
        signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        bannerOf(main);
        // a normal screen takes each banner's 320x50 image
        assertEquals("fertiliser-320x50.png,sprayer-320x50.png,cocoa-market-320x50.png,", prefs().getString("ad_json", ""));

        for (int item : new int[]{R.id.nav_courses, R.id.nav_inputs}) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
            // Idling the main looper runs the fragment switch before the banner of the new screen
            // is awaited.
            shadowOf(Looper.getMainLooper()).idle();
            bannerOf(main);
        }
    }

    @Test
    public void anInstallAtDatabaseVersion6GetsTheBannerTableWhenTheAppStarts() {
        // version 6 had every table of today but banner_ads
        String file = context().getDatabasePath("Cocoalink").getPath();
        new Database(context()).open().close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE banner_ads");
        old.setVersion(6);
        old.close();

        signIn(true);
        feedOf(start(), 5);
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
        // Starting the app opens the database, which moves it to version 7 and recreates
        // banner_ads empty.
        assertEquals(7, upgraded.getVersion());
        assertEquals(0, DatabaseUtils.queryNumEntries(upgraded, "banner_ads"));
        upgraded.close();
    }
}
