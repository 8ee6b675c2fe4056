/*
 * Tests MainActivity under Robolectric against the backend that BackendTestCase fakes. Each test
 * signs in through the FeedTest helpers and seeds backend.state or shared preferences before
 * start(), because starting is what fetches and reads them. It then drives the drawer, dialogs,
 * intents and broadcasts. It checks shown text, the fragment in fragment_container, started
 * activities and the local Database. Anything that settles asynchronously is checked through
 * waitUntil, which polls its condition until it holds.
 */
package co.altaria.cocoalink.hub;

import static co.altaria.cocoalink.hub.FeedTest.feedOf;
import static co.altaria.cocoalink.hub.FeedTest.signIn;
import static co.altaria.cocoalink.hub.FeedTest.start;
import static co.altaria.cocoalink.hub.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.ListView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.ClimateMapActivity;
import co.altaria.cocoalink.activity.CompetitionInfoActivityA;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.activity.VerifyPhoneNoActivity;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.fragment.FragmentCourses;
import co.altaria.cocoalink.fragment.FragmentFarmAssistant;
import co.altaria.cocoalink.fragment.FragmentInputs;
import co.altaria.cocoalink.fragment.FragmentSavedArticles;
import co.altaria.cocoalink.fragment.FragmentSearch;
import co.altaria.cocoalink.fragment.FragmentSettings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The hub: its drawer, the in-app messages, the referral total from a push, the search dialog. */
public class HubTest extends BackendTestCase {

    /**
     * Opens and closes a fresh Database on every call, so waitUntil can poll it many times without
     * leaving a handle open; the result is the number of stored messages not yet read.
     */
    private static int unread() {
        Database db = new Database(context()).open();
        int unread = db.getMessagesUnread();
        db.close();
        return unread;
    }

    /**
     * Adds one type-2 message to the backend state so the app's next fetch delivers it. The id is
     * offset from the user's, so user 7 gets message 1007. The JSON is returned so a test can put
     * its id into a notification intent.
     */
    private static JsonObject messageFor(State.User user) {
        JsonObject message = new JsonParser().parse("{\"created_at\":\"2019-01-15 10:00:00\",\"title\":\"Your points\","
                + "\"message\":\"You earned 20 points this week.\",\"type\":2}").getAsJsonObject();
        message.addProperty("id", 1000 + user.id);
        message.addProperty("user_id", user.id);
        backend.state.messages.add(message);
        return message;
    }

    @Test
    public void messagesMenuListsTheMessagesAndMarksOneRead() {
        messageFor(signIn(true));
        MainActivity main = start();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The title carries the unread count, so waiting for two means the fetch that start()
        // began has stored the messages, including the seeded one.
        waitUntil(() -> drawer.getMenu().findItem(R.id.nav_messages).getTitle().toString().equals("Messages (2)"));

        // performIdentifierAction fires the item as a tap would; here it opens the dialog that
        // holds messages_list.
        drawer.getMenu().performIdentifierAction(R.id.nav_messages, 0);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.messages_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Your points", text(list.getAdapter().getView(0, null, list), R.id.title).getText().toString());
        // Opening a row marks that message read, so the unread count below falls from two to one
        // and the drawer title is refreshed to match.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Dialog opened = ShadowDialog.getLatestDialog();
        assertEquals("You earned 20 points this week.", text(opened.getWindow().getDecorView(), android.R.id.message).getText().toString());
        assertEquals(1, unread());
        assertEquals("Messages (1)", drawer.getMenu().findItem(R.id.nav_messages).getTitle().toString());

        // a second start fetches only what is new: no copies
        start();
        // The count stays at one after the refetch, so the message read above was not stored again
        // as unread.
        waitUntil(() -> unread() == 1);
        Database db = new Database(context()).open();
        assertEquals(2, db.getMessages().size());
        db.close();
    }

    @Test
    public void aMessageNotificationOpensItsMessage() {
        JsonObject message = messageFor(signIn(true));
        // Carries the seeded message's id the way a tapped notification would; MainActivity opens
        // that message in a dialog once it has been fetched, so the test waits on the stored count
        // first.
        Intent tap = new Intent(context(), MainActivity.class).putExtra("received_notification_id", message.get("id").getAsInt());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        waitUntil(() -> unread() == 1);
        Dialog opened = ShadowDialog.getLatestDialog();
        assertEquals("Your points", text(opened.getWindow().getDecorView(), R.id.alertTitle).getText().toString());
    }

    /** The drawer slides on draw frames, which the test host does not draw: draws one. */
    private static boolean drawFrame(DrawerLayout drawerLayout) {
        // computeScroll advances the drawer's slide by one step. Returning true lets this be
        // chained with && inside waitUntil, so each poll moves the drawer on before its state is
        // read.
        drawerLayout.computeScroll();
        return true;
    }

    @Test
    public void drawerOpensFromTheFeedAndShowsTheFeaturesTheServerEnabled() {
        signIn(true);
        MainActivity plain = start();
        NavigationView plainDrawer = plain.findViewById(R.id.nav_view);
        // Without the enable_feature preference the farm assistant item stays hidden.
        assertFalse(plainDrawer.getMenu().findItem(R.id.nav_farm_assistant).isVisible());

        // commit() writes synchronously, so the start() on the next line already reads the value.
        prefs().edit().putString("enable_feature", "farm_assistant").commit();
        MainActivity main = start();
        feedOf(main, 5);
        // android.R.id.home is the toolbar's navigation button, which opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        waitUntil(() -> drawFrame(drawerLayout) && drawerLayout.isDrawerOpen(GravityCompat.START));

        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_farm_assistant, 0);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentFarmAssistant);
        // Choosing an item also closes the drawer, which again moves only as frames are drawn.
        waitUntil(() -> drawFrame(drawerLayout) && !drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals("Farm assistant", text(main.getWindow().getDecorView(), R.id.toolbar_title).getText().toString());
    }

    @Test
    public void drawerOpensTheOtherScreens() {
        signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_settings, 0);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentSettings);
        menu.performIdentifierAction(R.id.nav_inputs, 0);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentInputs);
        menu.performIdentifierAction(R.id.nav_courses, 0);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentCourses);
        menu.performIdentifierAction(R.id.nav_saved_articles, 0);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentSavedArticles);
        menu.performIdentifierAction(R.id.nav_competition, 0);
        // These two items start activities instead of swapping fragments. getNextStartedActivity
        // removes the intent it returns, so the next call sees the climate map intent rather than
        // this one again.
        assertEquals(CompetitionInfoActivityA.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_climate_map, 0);
        assertEquals(ClimateMapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void competitionOutcomesAndPushesShowOnTheFeed() {
        signIn(true);
        // from_tutorial together with refused_opt_in decides which opt-in dialog start() shows;
        // "refused" gives the one checked below.
        prefs().edit().putBoolean("from_tutorial", true).putString("refused_opt_in", "refused").commit();
        MainActivity refused = start();
        Dialog sad = ShadowDialog.getLatestDialog();
        assertTrue(text(sad.getWindow().getDecorView(), R.id.msg).getText().toString().startsWith("You did not opt in"));
        sad.findViewById(R.id.continue_).performClick();
        assertEquals(CompetitionInfoActivityA.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        // getBoolean is given true as its default, so this passes only if the key was written as
        // false, not if it was merely removed.
        assertFalse(prefs().getBoolean("from_tutorial", true));

        // The payload's part after the hyphen is the push dialog's header, as the assertion below
        // checks.
        prefs().edit().putBoolean("from_tutorial", true).putString("refused_opt_in", "allowed")
                .putString("fcm_message_payload", "Ready for this week's quiz?-Competition").commit();
        MainActivity allowed = start();
        Dialog push = ShadowDialog.getLatestDialog();
        assertEquals("Competition", text(push.getWindow().getDecorView(), R.id.header).getText().toString());
        push.findViewById(R.id.not_now).performClick();
        // The push dialog was shown after the opt-in dialog. So once the push is dismissed, the
        // opt-in dialog is the second-to-last one shown.
        Dialog happy = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertTrue(text(happy.getWindow().getDecorView(), R.id.msg).getText().toString().startsWith("Thanks for opting in"));
        happy.findViewById(R.id.continue_).performClick();
        waitUntil(() -> allowed.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentCourses);
        // the courses screen shows its tutorial once
        assertEquals(context().getString(R.string.course_tutorial), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.msg).getText().toString());
        // After the flow, clicked_continue has never been written, and the pending push payload
        // has been emptied.
        assertFalse(prefs().contains("clicked_continue"));
        assertEquals("", prefs().getString("fcm_message_payload", ""));
    }

    @Test
    public void feedSearchOpensTheSearchDialog() {
        signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        shadowOf(main).clickMenuItem(R.id.action_search_grey);
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // FragmentSearch is added to the home fragment's child manager under the empty tag, not to
        // the activity's manager.
        waitUntil(() -> home.getChildFragmentManager().findFragmentByTag("") instanceof FragmentSearch);
    }

    @Test
    public void referralPushUpdatesTheTotal() {
        signIn(true);
        // A numeric target is shown as the referral total as soon as the activity is set up.
        Intent tap = new Intent(context(), MainActivity.class).putExtra("target", "4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("Total referrals: 4", text(main.getWindow().getDecorView(), R.id.ref_total).getText().toString());

        // The broadcast carries the new count as a string; the receiver stores it as an int in
        // download_count and refreshes the label, so waiting on the preference also covers the
        // label.
        main.sendBroadcast(new Intent("co.altaria.cocoalink.TOTAL_REFERRAL_DOWNLOAD_RECEIVER").putExtra("download_count", "6"));
        waitUntil(() -> prefs().getInt("download_count", 0) == 6);
        assertEquals("Total referrals: 6", text(main.getWindow().getDecorView(), R.id.ref_total).getText().toString());

        // A non-numeric target leaves the label on the stored count of six instead of changing it.
        Intent reminder = new Intent(context(), MainActivity.class).putExtra("target", "posts");
        MainActivity reminded = Robolectric.buildActivity(MainActivity.class, reminder).setup().get();
        assertEquals("Total referrals: 6", text(reminded.getWindow().getDecorView(), R.id.ref_total).getText().toString());
    }

    @Test
    public void anUnverifiedSignInGoesOnToVerifyThePhone() {
        signIn(true);
        // The phone extra sends the activity straight on to VerifyPhoneNoActivity, which is handed
        // the same number.
        Intent fromSignIn = new Intent(context(), MainActivity.class).putExtra("phone", "+233244123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromSignIn).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VerifyPhoneNoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+233244123456", next.getStringExtra("phone"));
    }
}
