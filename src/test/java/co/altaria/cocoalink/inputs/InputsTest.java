/*
 * Drives the approved-inputs screens end to end through Robolectric, against the backend that
 * BackendTestCase provides. Each test signs in, starts MainActivity, waits for the feed, then
 * opens the inputs list from the navigation drawer. The helpers form a chain: inputs waits for the
 * fragment and a filled list, row scrolls a position into a bound view holder, and open taps that
 * row and builds the InputActivity from the intent the tap started. Results are checked in the
 * views, in the user record held by backend state and in the local Database.
 */
package co.altaria.cocoalink.inputs;

import static co.altaria.cocoalink.hub.FeedTest.feedOf;
import static co.altaria.cocoalink.hub.FeedTest.signIn;
import static co.altaria.cocoalink.hub.FeedTest.start;
import static co.altaria.cocoalink.hub.FeedTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.ArticleActivity;
import co.altaria.cocoalink.activity.InputActivity;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.fragment.FragmentInputs;
import co.altaria.cocoalink.model.Post;

import com.google.gson.JsonParser;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import backend.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Approved inputs: the list and its search, an input's details, rating it, its comments page. */
public class InputsTest extends BackendTestCase {

    /** Opens the inputs from the drawer; the screen's list once it has the given number of rows. */
    private static RecyclerView inputs(MainActivity main, int rows) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_inputs, 0);
        // The drawer action commits a fragment transaction that does not run at once, so the
        // container may still hold the feed, or a FragmentInputs without its view. Both conditions
        // must hold before the list can be looked up.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentInputs
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView() != null);
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.recycler_view);
        // With rows 0 the wait passes at once, which the offline test needs because its adapter
        // stays null. Otherwise it waits for the adapter count to match and for at least one child
        // to be laid out, so row() has something to scroll.
        waitUntil(() -> rows == 0 || list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    /**
     * scrollToPosition only requests the position, and the holder exists only after a layout pass.
     * So this polls until findViewHolderForAdapterPosition stops returning null.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on the row, and the input screen it starts. */
    private static InputActivity open(MainActivity main, RecyclerView list, int position) {
        row(list, position).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // can be read only once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records startActivity without launching anything, so the recorded intent is
        // replayed into a new controller to get a running InputActivity.
        return Robolectric.buildActivity(InputActivity.class, intent).setup().get();
    }

    private static int iconOf(FloatingActionButton fab) {
        // Returns the resource id the FAB's drawable was created from, which is how the tests tell
        // ic_like from ic_liked.
        return shadowOf(fab.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theListShowsTheInputsWithImagesAndASearchNarrowsIt() {
        // The feed has five items and the list has four inputs. The fourth is not recommended,
        // hides its status image and shows a rating of 2.0.
        signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        RecyclerView list = inputs(main, 4);
        View first = row(list, 0);
        assertEquals("Copper fungicide", text(first, R.id.name).getText().toString());
        assertEquals("Recommended", text(first, R.id.recommended).getText().toString());
        assertEquals("Protects the pods against black pod. Spray every three weeks in the rainy season.",
                text(first, R.id.description).getText().toString().trim());
        ImageView image = first.findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() != null);
        View last = row(list, 3);
        assertEquals("Not recommended", text(last, R.id.recommended).getText().toString());
        assertEquals(View.INVISIBLE, last.findViewById(R.id.status_img).getVisibility());
        assertEquals("2.0", text(last, R.id.likes).getText().toString());
        // The fetched list is also written to preferences as a JSON array under inputs_cache. The
        // offline test later reads that cache back.
        assertEquals(4, new JsonParser().parse(prefs().getString("inputs_cache", "")).getAsJsonArray().size());

        // an empty search sends nothing
        EditText search = main.findViewById(R.id.search_txt);
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
        // Beyond sending no request, the adapter keeps all four rows.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(refresh.isRefreshing());
        assertEquals(4, list.getAdapter().getItemCount());
        // a blank term the server refuses: the spinner stops and the reason shows
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> "Enter something to search for".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refresh.isRefreshing());

        // Matching ignores case: "CAPSID" finds "Capsid insecticide", narrowing four rows to one.
        search.setText("CAPSID");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Capsid insecticide", text(row(list, 0), R.id.name).getText().toString());
        search.setText("banana");
        // The search icon runs the same search as the keyboard action. A term with no match leaves
        // an empty adapter rather than the previous results.
        main.findViewById(R.id.search_img).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(refresh.isRefreshing());

        // Closing the search brings back all four rows at once, with no wait, and hides the close
        // icon again.
        main.findViewById(R.id.close_img).performClick();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.close_img).getVisibility());
    }

    @Test
    public void offlineTheListComesFromTheCacheOnceItWasLoaded() {
        signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        // the feed's banner list is in (its screen-size toast shown) before the network goes
        waitUntil(() -> !prefs().getString("ad_json", "").isEmpty());
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        // The online NetworkInfo is kept so it can be restored. Setting null makes
        // getActiveNetworkInfo report no connection.
        NetworkInfo online = manager.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // Offline with nothing cached yet, the fragment shows the network toast and never sets an
        // adapter.
        RecyclerView empty = inputs(main, 0);
        assertEquals(context().getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(empty.getAdapter());

        // Back online, a manual onRefresh fills the same list with four rows, and the load fills
        // the cache.
        network.setActiveNetworkInfo(online);
        ((FragmentInputs) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        waitUntil(() -> empty.getAdapter() != null && empty.getAdapter().getItemCount() == 4);

        // Offline again, reopening the inputs shows the four cached rows, in their original order.
        network.setActiveNetworkInfo(null);
        RecyclerView cached = inputs(main, 4);
        assertEquals("Copper fungicide", text(row(cached, 0), R.id.name).getText().toString());
    }

    @Test
    public void anInputShowsItsDetailsRelatedPostsAndCommentsPage() {
        signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        // Position 1 in the list is the capsid input.
        InputActivity input = open(main, inputs(main, 4), 1);
        assertEquals("Capsid insecticide", text(input.getWindow().getDecorView(), R.id.name).getText().toString());
        assertEquals("Current price: GHs 28.5", text(input.getWindow().getDecorView(), R.id.price).getText().toString());
        assertEquals("Kills capsids and mirids. Spray from August to January, in the morning.",
                text(input.getWindow().getDecorView(), R.id.content).getText().toString().trim());
        assertEquals("4.0", text(input.getWindow().getDecorView(), R.id.likes_label).getText().toString());
        // The status image is compared by the resource it was created from, because drawables do
        // not compare usefully with equals.
        assertEquals(R.drawable.recommended, shadowOf(((ImageView) input.findViewById(R.id.status_img)).getDrawable()).getCreatedFromResId());
        ImageView image = input.findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() != null);

        LinearLayout related = input.findViewById(R.id.related_content_layout);
        // There are three children, but only children 1 and 2 are checked as the related posts.
        assertEquals(3, related.getChildCount());
        assertEquals("Capsids: when to spray", text(related.getChildAt(1), R.id.title).getText().toString());
        assertEquals("Mulch young cocoa before the dry season", text(related.getChildAt(2), R.id.title).getText().toString());
        related.getChildAt(1).findViewById(R.id.click).performClick();
        Intent article = shadowOf(input).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The related row passes the whole Post as a serializable extra, and id 5 identifies which
        // post ArticleActivity receives.
        assertEquals(5, ((Post) article.getSerializableExtra("post")).getId());

        // The comments entry starts a VIEW intent for the input's comments page. The custom-tabs
        // session extra is what marks it as a custom tab.
        input.findViewById(R.id.comments_layout).performClick();
        Intent tab = shadowOf(input).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://app.example/input/2/comments", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void aRatingIsKeptAndTheButtonShowsItRated() {
        State.User user = signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        // Position 2 is the input later looked up with id 3, both in the user's ratings and in the
        // database.
        InputActivity input = open(main, inputs(main, 4), 2);
        FloatingActionButton fab = input.findViewById(R.id.fab);
        assertEquals(R.mipmap.ic_like, iconOf(fab));
        fab.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no stars and an empty review, the submit is refused in the app with a toast, and
        // nothing reaches the user's ratings.
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("Choose a rating or write a review", ShadowToast.getTextOfLatestToast());
        assertTrue(user.inputRatings.isEmpty());

        ((SimpleRatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.review)).setText("Good yield ");
        dialog.findViewById(R.id.submit).performClick();
        // The icon becomes ic_liked only after the server accepts, so the test waits on it before
        // reading the stored data.
        waitUntil(() -> iconOf(fab) == R.mipmap.ic_liked);
        assertFalse(dialog.isShowing());
        // The review is sent trimmed ("Good yield " becomes "Good yield"), and the rating of 4 is
        // sent as the string "4.0".
        assertArrayEquals(new String[]{"4.0", "Good yield"}, user.inputRatings.get(3));
        // The rating and the review are also recorded in the local database under the input's id.
        Database db = new Database(context()).open();
        assertTrue(db.isInputRated(3));
        assertTrue(db.isInputReviewed(3));

        // asked again, the pop-up starts from the rating kept; a new one replaces it
        fab.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        SimpleRatingBar stars = again.findViewById(R.id.rating_bar);
        assertEquals(4f, stars.getRating(), 0f);
        assertEquals("Good yield", ((EditText) again.findViewById(R.id.review)).getText().toString());
        stars.setRating(2);
        again.findViewById(R.id.submit).performClick();
        waitUntil(() -> !again.isShowing());
        // The new rating of 2 replaces the old one both locally and on the server, and the review,
        // unchanged, is kept.
        assertEquals("2.0", db.getInputRating(3).getRating());
        assertArrayEquals(new String[]{"2.0", "Good yield"}, user.inputRatings.get(3));
        db.close();
    }

    @Test
    public void aRatingFromTheServerShowsAndARefusedOneIsNotKept() {
        State.User user = signIn(true);
        // A rating seeded on the server before the app starts shows that the app takes ratings
        // from the server, not only from its own database.
        user.inputRatings.put(1, new String[]{"5.0", "Saved my pods"});
        MainActivity main = start();
        feedOf(main, 5);
        InputActivity input = open(main, inputs(main, 4), 0);
        FloatingActionButton fab = input.findViewById(R.id.fab);
        // The first row's FAB starts as ic_liked because of that server rating alone.
        assertEquals(R.mipmap.ic_liked, iconOf(fab));
        fab.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(5f, ((SimpleRatingBar) dialog.findViewById(R.id.rating_bar)).getRating(), 0f);
        assertEquals("Saved my pods", ((EditText) dialog.findViewById(R.id.review)).getText().toString());

        // Changing user_id after sign-in makes the next request come from a user the server does
        // not know, so it is refused.
        prefs().edit().putString("user_id", "999").commit();
        ((SimpleRatingBar) dialog.findViewById(R.id.rating_bar)).setRating(3);
        dialog.findViewById(R.id.submit).performClick();
        waitUntil(() -> "Unknown user".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the dialog stays open, and nothing for input 1 is written to the local
        // database.
        assertTrue(dialog.isShowing());
        Database db = new Database(context()).open();
        assertNull(db.getInputRating(1));
        db.close();
    }
}
