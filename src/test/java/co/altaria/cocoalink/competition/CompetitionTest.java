/*
 * Robolectric tests that walk the competition screens end to end: each test signs a user in,
 * builds a screen, clicks or swipes on it, and uses follow to check which screen was started next
 * and to build that screen from the same intent. Dialogs are reached through
 * ShadowDialog.getLatestDialog, so a click on a dialog button must come after the action that
 * opened that dialog. The assertions read two pieces of shared state: the preferences, and the
 * user object held in the backend state. Results the screens produce later are awaited with
 * waitUntil before anything is asserted about them.
 */
package co.altaria.cocoalink.competition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.CompetitionInfoActivityA;
import co.altaria.cocoalink.activity.CompetitionInfoActivityB;
import co.altaria.cocoalink.activity.CompetitionLeaderboard;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.activity.StageOneScreen;
import co.altaria.cocoalink.activity.StageThreeScreen;
import co.altaria.cocoalink.activity.StageTwoScreen;
import co.altaria.cocoalink.activity.WebViewActivity;

import backend.State;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** H1-H3: the competition info pages, the tutorial, opting in and the leaderboard. */
public class CompetitionTest extends BackendTestCase {

    /** A signed-in user, as sign-in leaves the preferences. */
    static State.User signIn() {
        // Creates the user in the backend state first, so the id written to the preferences below
        // is one the backend knows; commit writes synchronously, so the next activity built
        // already sees a signed-in user.
        State.User user = backend.state.newUser();
        user.name = "Adwoa Sarpong";
        prefs().edit().putBoolean("is_signed_up", true).putBoolean("is_signed_in", true).putBoolean("has_user_details", true)
                .putString("user_id", String.valueOf(user.id)).putString("user_name", user.name).putString("user_gender_id", "2").commit();
        return user;
    }

    /**
     * Takes the next intent the given activity started from its shadow, fails unless that intent
     * targets the expected class, and then builds that screen from the same intent, so extras such
     * as direction carry across; if nothing was started, next is null and the call throws.
     */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** A quick horizontal fling across the view, leftwards or rightwards. */
    static void swipe(View view, boolean left) {
        // Every event shares this down time and is stamped 20 ms after the previous one, so a
        // whole swipe covers 300 px in 60 ms at y = 20; a left swipe runs x through 400, 300, 200
        // and 100.
        long down = SystemClock.uptimeMillis();
        float[] xs = left ? new float[]{400, 300, 200, 100} : new float[]{100, 200, 300, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Each event is recycled right after dispatch, because the view handles it before
            // dispatchTouchEvent returns.
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, actions[i], xs[i], 20, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static void click(Dialog dialog, int id) {
        // Throws NullPointerException if the dialog has no view with this id.
        dialog.findViewById(id).performClick();
    }

    static String text(View parent, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void tutorialLeadsToOptingInAndTheLeaderboardShowsBothWeeks() {
        State.User user = signIn();
        // The board later shows 100 on its first page and 190 after a left swipe with last_week
        // visible, so index 0 backs this week and index 1 the week before.
        user.weekPoints[0] = 100;
        user.weekPoints[1] = 190;
        CompetitionInfoActivityA info = Robolectric.buildActivity(CompetitionInfoActivityA.class).setup().get();
        assertEquals(getString(R.string.competiton_start_date_notice), text(info.getWindow().getDecorView(), R.id.comp_start_date));
        info.findViewById(R.id.read_more).performClick();

        StageOneScreen one = follow(info, StageOneScreen.class);
        // A left swipe on stage one starts stage two and finishes stage one; the same holds for
        // each later stage.
        swipe(one.findViewById(R.id.swipe_layout), true);
        StageTwoScreen two = follow(one, StageTwoScreen.class);
        assertTrue(one.isFinishing());
        swipe(two.findViewById(R.id.swipe_layout), true);
        StageThreeScreen three = follow(two, StageThreeScreen.class);
        // This flag is set once stage three is reached, before the user confirms anything there.
        assertTrue(prefs().getBoolean("viewed_competition_details_complete", false));

        swipe(three.findViewById(R.id.swipe_layout), true);
        // Swiping left on the last stage opens a dialog whose continue_ opts the user in; a
        // success dialog follows, and its continue_ leads to MainActivity.
        click(ShadowDialog.getLatestDialog(), R.id.continue_);
        waitUntil(() -> prefs().getBoolean("opted_in_competition", false));
        assertTrue(user.optedInCompetition);
        // After a successful opt-in the choice is recorded as the string "allowed"; the not-now
        // test expects "refused" in the same key.
        assertEquals("allowed", prefs().getString("refused_opt_in", ""));
        click(ShadowDialog.getLatestDialog(), R.id.continue_);
        follow(three, MainActivity.class);

        // Opted in, the info page hands over to the leaderboard: this week first.
        CompetitionInfoActivityA again = Robolectric.buildActivity(CompetitionInfoActivityA.class).setup().get();
        // An opted-in user's info page finishes itself at once and starts the leaderboard instead.
        assertTrue(again.isFinishing());
        CompetitionLeaderboard board = follow(again, CompetitionLeaderboard.class);
        RecyclerView list = board.findViewById(R.id.recycler_view);
        // The points arrive later, so the test waits for the text instead of asserting straight
        // after setup.
        waitUntil(() -> "100".equals(text(board.getWindow().getDecorView(), R.id.points)));
        assertEquals("2nd", text(board.getWindow().getDecorView(), R.id.rank));
        // The signed-in user is expected at index 1, the second row, with the ordinal "2nd".
        assertRows(list, "Ama Owusu", "Adwoa Sarpong", 1);

        // Swiping left on the list switches to last week's ranking and a right swipe switches
        // back, each time reloading the points.
        swipe(list, true);
        waitUntil(() -> "190".equals(text(board.getWindow().getDecorView(), R.id.points)));
        assertEquals(View.VISIBLE, board.findViewById(R.id.last_week).getVisibility());
        assertRows(list, "Kofi Boateng", "Adwoa Sarpong", 1);

        swipe(list, false);
        waitUntil(() -> "100".equals(text(board.getWindow().getDecorView(), R.id.points)));
        assertRows(list, "Ama Owusu", "Adwoa Sarpong", 1);
    }

    /** The list's first row and the user's row, the only one tinted. */
    static void assertRows(RecyclerView list, String first, String user, int userRow) {
        // A fixed 480 by 800 measure and layout makes the RecyclerView create its child rows;
        // without it getChildAt returns null, and only rows that fit in this area are checked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(first, text(list.getChildAt(0), R.id.name));
        assertEquals("1", text(list.getChildAt(0), R.id.rank));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The cast assumes each row's main_layout has a plain colour background; the tint is
            // judged by its alpha alone.
            int alpha = ((ColorDrawable) row.findViewById(R.id.main_layout).getBackground()).getAlpha();
            // Passing -1 as userRow means no row may be tinted, and the user argument is then
            // never read.
            if (i == userRow) {
                assertEquals(user, text(row, R.id.name));
                assertEquals("2nd", text(row, R.id.ordinal));
                assertNotEquals(0, alpha);
            } else {
                assertEquals(0, alpha);
            }
        }
    }

    @Test
    public void newUserWhoOptsInBeforeReadingIsSentToTheTutorialAndCanOptInAfter() {
        State.User user = signIn();
        CompetitionInfoActivityA info = Robolectric.buildActivity(CompetitionInfoActivityA.class).setup().get();
        // Tapping opt-in before the tutorial has been read leaves the user out and opens a dialog
        // that offers read_now.
        info.findViewById(R.id.opt_in_button).performClick();
        assertFalse(user.optedInCompetition);
        assertFalse(prefs().getBoolean("opted_in_competition", false));
        click(ShadowDialog.getLatestDialog(), R.id.read_now);

        StageOneScreen one = follow(info, StageOneScreen.class);
        // The next buttons move forward like left swipes; the right swipes below step back one
        // stage at a time, and from stage one they return to the info page.
        one.findViewById(R.id.next).performClick();
        StageTwoScreen two = follow(one, StageTwoScreen.class);
        two.findViewById(R.id.next).performClick();
        StageThreeScreen three = follow(two, StageThreeScreen.class);
        swipe(three.findViewById(R.id.swipe_layout), false);
        StageTwoScreen twoAgain = follow(three, StageTwoScreen.class);
        swipe(twoAgain.findViewById(R.id.swipe_layout), false);
        StageOneScreen oneAgain = follow(twoAgain, StageOneScreen.class);
        swipe(oneAgain.findViewById(R.id.swipe_layout), false);
        CompetitionInfoActivityA back = follow(oneAgain, CompetitionInfoActivityA.class);

        back.findViewById(R.id.opt_in_button).performClick();
        waitUntil(() -> user.optedInCompetition && prefs().getBoolean("opted_in_competition", false));
        // An opt-in from the info page reached back through the tutorial also sets from_tutorial.
        assertTrue(prefs().getBoolean("from_tutorial", false));
        assertEquals(View.VISIBLE, back.findViewById(R.id.already_opted).getVisibility());
        assertEquals(View.GONE, back.findViewById(R.id.opt_in_button).getVisibility());
        Dialog success = ShadowDialog.getLatestDialog();
        // getRootView climbs from the dialog's button to its window root, so msg is found in the
        // success dialog and not in the activity.
        assertEquals(getString(R.string.competiton_opt_in_success), text(success.findViewById(R.id.continue_).getRootView(), R.id.msg));
    }

    @Test
    public void notNowLeavesTheOptInOpenAndTheTermsOpenInTheWebView() {
        State.User user = signIn();
        // Stage three is built directly, with the direction extra the stages pass to each other.
        StageThreeScreen three = Robolectric.buildActivity(StageThreeScreen.class, new Intent().putExtra("direction", "forward")).setup().get();
        three.findViewById(R.id.terms).performClick();
        Intent terms = shadowOf(three).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        assertEquals("https://app.example/competition/term-conditions", shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        three.findViewById(R.id.finish).performClick();
        // not_now records the choice as "refused" and goes to MainActivity without opting in.
        click(ShadowDialog.getLatestDialog(), R.id.not_now);
        follow(three, MainActivity.class);
        assertEquals("refused", prefs().getString("refused_opt_in", ""));
        assertFalse(user.optedInCompetition);

        // As the feed's "you did not opt in" notice promises, the competition page still offers the opt-in.
        CompetitionInfoActivityA info = Robolectric.buildActivity(CompetitionInfoActivityA.class).setup().get();
        assertFalse(info.isFinishing());
        assertEquals(View.VISIBLE, info.findViewById(R.id.opt_in_button).getVisibility());

        // Once opted in, finishing the tutorial goes straight back to the hub.
        prefs().edit().putBoolean("opted_in_competition", true).commit();
        StageThreeScreen later = Robolectric.buildActivity(StageThreeScreen.class, new Intent().putExtra("direction", "forward")).setup().get();
        later.findViewById(R.id.finish).performClick();
        follow(later, MainActivity.class);
    }

    @Test
    public void rulesPageOptsInAndOpensTheFullRules() {
        State.User user = signIn();
        CompetitionInfoActivityA info = Robolectric.buildActivity(CompetitionInfoActivityA.class).setup().get();
        info.findViewById(R.id.read_rules).performClick();
        CompetitionInfoActivityB rules = follow(info, CompetitionInfoActivityB.class);
        assertTrue(prefs().getBoolean("viewed_competition_details", false));
        assertTrue(text(rules.getWindow().getDecorView(), R.id.comp_info_text).startsWith("How the competition works"));

        rules.findViewById(R.id.opt_in).performClick();
        waitUntil(() -> user.optedInCompetition && prefs().getBoolean("opted_in_competition", false));
        click(ShadowDialog.getLatestDialog(), R.id.continue_);

        rules.findViewById(R.id.full_rules).performClick();
        WebViewActivity page = follow(rules, WebViewActivity.class);
        assertEquals("https://portal.example/competition/rules", shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void optInRefusedByTheServerLeavesTheUserOut() {
        signIn();
        // Replacing the user id with one the backend never issued makes the server refuse; marking
        // the tutorial complete makes the opt-in button call the server instead of opening the
        // read-first dialog.
        prefs().edit().putString("user_id", "99999").putBoolean("viewed_competition_details_complete", true).commit();
        CompetitionInfoActivityA info = Robolectric.buildActivity(CompetitionInfoActivityA.class).setup().get();
        info.findViewById(R.id.opt_in_button).performClick();
        // Taken straight after the click, so this is the progress dialog; the wait ends once it is
        // dismissed, and then nothing may have been recorded.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertFalse(prefs().getBoolean("opted_in_competition", false));
        assertNull(prefs().getString("refused_opt_in", null));
        assertEquals(View.VISIBLE, info.findViewById(R.id.opt_in_button).getVisibility());
    }

    @Test
    public void leaderboardRefusedByTheServerStopsItsSpinnerAndSaysWhyForBothWeeks() {
        signIn();
        prefs().edit().putString("user_id", "99999").commit();
        CompetitionLeaderboard board = Robolectric.buildActivity(CompetitionLeaderboard.class).setup().get();
        SwipeRefreshLayout refresh = board.findViewById(R.id.swipe_refresh_layout);
        // The server's refusal message reaches the user as a toast, and the refresh spinner must
        // stop as well.
        waitUntil(() -> "Unknown user".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refresh.isRefreshing());
        // Clearing the recorded toasts makes the next wait see a new toast for last week, rather
        // than the one already shown.
        ShadowToast.reset();
        swipe(board.findViewById(R.id.recycler_view), true);
        waitUntil(() -> "Unknown user".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refresh.isRefreshing());

        // offline, a pull says so and stops
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        refresh.setRefreshing(true);
        board.onRefresh();
        assertEquals(getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void leaderboardShowsItsHintOnceAndTheLastRankingWhenOffline() {
        signIn();
        // A cached ranking of two rows, with the user at rank 3 on 40 points; offline, the board
        // has to show these values, and rank 3 is formatted as "3rd".
        prefs().edit().putString("competition_ranking_cache", "[{\"id\":9002,\"rank\":1,\"name\":\"Kofi Boateng\",\"total_points\":210},"
                + "{\"id\":9005,\"rank\":2,\"name\":\"Efua Mensah\",\"total_points\":180}]")
                .putInt("competition_user_rank", 3).putInt("competition_user_total_points", 40).commit();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        CompetitionLeaderboard first = Robolectric.buildActivity(CompetitionLeaderboard.class).setup().get();
        // The hint is shown on the first visit only: one ShowcaseView in the window now, none on
        // the next visit.
        assertEquals(1, showcases(first.getWindow().getDecorView()));
        assertEquals("3rd", text(first.getWindow().getDecorView(), R.id.rank));
        assertEquals("40", text(first.getWindow().getDecorView(), R.id.points));
        RecyclerView list = first.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // The cached list does not include the user, so no row may be tinted.
        assertRows(list, "Kofi Boateng", null, -1);

        CompetitionLeaderboard second = Robolectric.buildActivity(CompetitionLeaderboard.class).setup().get();
        assertEquals(0, showcases(second.getWindow().getDecorView()));
    }

    static int showcases(View view) {
        // Counts ShowcaseView instances in the view tree by depth-first recursion, including the
        // given view itself.
        int count = view instanceof ShowcaseView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += showcases(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    static String getString(int id) {
        // Resolves a string resource through the test context, so the expected text follows the
        // app's resources.
        return context().getString(id);
    }
}
