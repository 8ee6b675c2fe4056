/*
 * These Robolectric tests drive the article screens as a user would, using waitUntil, prefs and
 * context inherited from BackendTestCase. A feed is started through FeedTest's signIn and start,
 * and a row is tapped. Each following screen is then built from the intent the previous one
 * started: open hands that intent to started, which checks the target class and sets the activity
 * up. partsOf and listed wait for asynchronous loads to fill a layout or list before any child is
 * read. Each test then checks views, toasts, dialogs, SharedPreferences or the local Database.
 */
package co.altaria.cocoalink.article;

import static co.altaria.cocoalink.hub.FeedTest.feedOf;
import static co.altaria.cocoalink.hub.FeedTest.signIn;
import static co.altaria.cocoalink.hub.FeedTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.AppIntroActivity;
import co.altaria.cocoalink.activity.ArticleActivity;
import co.altaria.cocoalink.activity.DeepLinkLandingActivity;
import co.altaria.cocoalink.activity.EditorActivity;
import co.altaria.cocoalink.activity.FacebookCommentsActivity;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.activity.TagPostsActivity;
import co.altaria.cocoalink.activity.VideoPlayerActivity;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.fragment.FragmentSavedArticles;
import co.altaria.cocoalink.fragment.FragmentSearch;
import co.altaria.cocoalink.model.Course;
import co.altaria.cocoalink.model.Part;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.model.Response;
import co.altaria.cocoalink.model.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** Articles (parts, tags, author, related posts, quiz), saved articles, search and shared links. */
public class ArticleTest extends BackendTestCase {

    /** Taps the feed's row (newest first: posts 5, 4, 3, 2, 1) and opens the article it starts. */
    private static ArticleActivity open(MainActivity main, int row) {
        // R.id.click is the whole-row target of plain text rows.
        return open(main, row, R.id.click);
    }

    /** Video and audio rows open the article from their side areas. */
    private static ArticleActivity open(MainActivity main, int row, int area) {
        // The 5 is the number of posts the feed lists, 5 down to 1, so every row from 0 to 4
        // exists.
        RecyclerView feed = feedOf(main, 5);
        // Scrolling first makes the RecyclerView bind the row. findViewHolderForAdapterPosition
        // returns null for a row that is not bound yet, so the click waits until the holder
        // exists.
        feed.scrollToPosition(row);
        waitUntil(() -> feed.findViewHolderForAdapterPosition(row) != null);
        feed.findViewHolderForAdapterPosition(row).itemView.findViewById(area).performClick();
        // The tap only records an intent on the shadow; the article runs only when started builds
        // it.
        return started(main, ArticleActivity.class);
    }

    private static <T extends Activity> T started(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each tap's intent can be taken
        // only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup drives create, start, post-create, resume and visible, so the views are laid out
        // and their listeners attached by the time the activity is returned.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static LinearLayout partsOf(ArticleActivity article, int count) {
        LinearLayout parts = article.findViewById(R.id.parts_layout);
        // Parts are added as they load. Waiting for the exact count makes the later getChildAt
        // calls index real parts: for example, 4 for the post on row 3.
        waitUntil(() -> parts.getChildCount() == count);
        return parts;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static RecyclerView listed(Activity screen, int rows) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // All three conditions are needed: an adapter is set, it holds the expected number of
        // rows, and at least one child is laid out. The last one makes
        // findViewHolderForAdapterPosition(0) non-null once the helper returns.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void tappingAPostOpensItsArticleWithItsPartsAuthorCommentsAndRelatedPosts() {
        signIn(true);
        MainActivity main = start();
        // Rows count newest first, so row 3 is post 2. The comments link checked below names that
        // same post.
        ArticleActivity article = open(main, 3);
        LinearLayout parts = partsOf(article, 4);
        assertEquals("Spotting black pod early", text(article.findViewById(R.id.title)));
        assertEquals("Look at every pod once a week in the rainy season.", text(parts.getChildAt(0)).trim());
        // The image part loads asynchronously, so the test waits for its drawable instead of
        // asserting at once.
        waitUntil(() -> ((ImageView) parts.getChildAt(1)).getDrawable() != null);
        assertEquals("A pod with black pod disease", text(parts.getChildAt(2)));
        RecyclerView related = article.findViewById(R.id.recycler_view_related);
        assertEquals(1, related.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, article.findViewById(R.id.related_title).getVisibility());

        article.findViewById(R.id.author).performClick();
        // The author tap's intent is read, not built, to check the id and name extras that
        // EditorActivity is given.
        Intent editor = shadowOf(article).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("editor_id", 0));
        assertEquals("Ama Mensah", editor.getStringExtra("editor_name"));
        article.findViewById(R.id.comments).performClick();
        // The comments screen gets the post as an append extra of type and id.
        assertEquals("post/2", shadowOf(article).getNextStartedActivity().getStringExtra("append"));

        // a video part plays in the player, an audio part in the feed's pop-up
        ArticleActivity videoArticle = open(main, 2, R.id.click_a);
        partsOf(videoArticle, 2).getChildAt(0).performClick();
        // The part reaches the player screen as a Serializable extra, and its external content is
        // the video's address.
        Part part = (Part) shadowOf(videoArticle).getNextStartedActivity().getSerializableExtra("part");
        assertEquals("https://media.cocoalink.example/videos/heap-fermentation.mp4", part.getExtContent());
        List<DataSource> sources = new ArrayList<>();
        // The provider is set before the audio article opens, so it sees the data source the
        // pop-up's MediaPlayer is given. MediaInfo(5000, 100) gives a duration of 5000 ms and a
        // preparation delay of 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 100);
        });
        // Row 1 is post 4, an audio row. Tapping its first part opens the pop-up instead of a new
        // screen.
        partsOf(open(main, 1, R.id.click_a), 2).getChildAt(0).performClick();
        assertEquals("What to write down", text(ShadowDialog.getLatestDialog().findViewById(R.id.title)));
        // sources.get(0) is the first source any player set after the provider was installed, so
        // the pop-up's player must be the first to ask.
        assertEquals(DataSource.toDataSource("https://cocoalink.altaria.co/api/media/posts/farm-records.wav"), sources.get(0));
    }

    @Test
    public void aTagListsItsPosts() {
        signIn(true);
        ArticleActivity article = open(start(), 3);
        RecyclerView tags = article.findViewById(R.id.recycler_view_tags);
        // Two tags are laid out; the second one, at child 1, is the one tapped.
        waitUntil(() -> tags.getAdapter() != null && tags.getChildCount() == 2);
        assertEquals("Spraying", text(tags.getChildAt(1).findViewById(R.id.title)));
        tags.getChildAt(1).performClick();
        TagPostsActivity tagPosts = started(article, TagPostsActivity.class);
        assertEquals("Spraying", text(tagPosts.findViewById(R.id.toolbar_title)));
        RecyclerView posts = listed(tagPosts, 2);
        assertEquals("Capsids: when to spray", text(posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)));
        // The tag's posts are also cached in SharedPreferences under a key made from tag id 2. The
        // check is a substring match on the cached text.
        assertTrue(prefs().getString("posts_cache-tag:2", "").contains("Spotting black pod early"));
    }

    @Test
    public void theAuthorsProfileShowsTheirPosts() {
        signIn(true);
        // Row 0 is post 5, the newest, whose author has several posts.
        ArticleActivity article = open(start(), 0);
        // The author name arrives with the article, so the tap waits until it is shown.
        waitUntil(() -> text(article.findViewById(R.id.author)).equals("Ama Mensah"));
        article.findViewById(R.id.author).performClick();
        EditorActivity editor = started(article, EditorActivity.class);
        assertEquals("Ama Mensah", text(editor.findViewById(R.id.toolbar_title)));
        // 4 rows: the profile header at position 0, then the author's posts from position 1.
        RecyclerView posts = listed(editor, 4);
        View header = posts.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Extension officer, Ashanti", text(header.findViewById(R.id.organisation)));
        assertEquals("Capsids: when to spray", text(posts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)));
    }

    @Test
    public void aTagOrAuthorTheServerDoesNotKnowStopsTheSpinnerAndSaysSo() {
        signIn(true);
        Tag gone = new Tag();
        gone.setId(99);
        gone.setName("Gone");
        // The screen is built straight from an intent carrying tag id 99, which the backend is
        // expected not to know, so no tap is needed.
        TagPostsActivity tagPosts = Robolectric.buildActivity(TagPostsActivity.class, new Intent(context(), TagPostsActivity.class).putExtra("tag", gone)).setup().get();
        stopsSaying(tagPosts, "No such tag");
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent(context(), EditorActivity.class).putExtra("editor_id", 99)).setup().get();
        stopsSaying(editor, "No such editor");

        // offline, a pull says so and stops too
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // For each screen, the spinner is set by hand as a swipe would set it, and onRefresh is
        // called on the activity, which is its own listener. The spinner going off then shows that
        // the offline path reset it.
        for (Activity screen : new Activity[]{tagPosts, editor}) {
            ((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
            stopsSaying(screen, screen.getString(R.string.network_unavailable));
        }
    }

    private static void stopsSaying(Activity screen, String message) {
        // ShadowToast keeps the latest toast across the whole flow, so the wait matches on its
        // text and not on a new toast appearing.
        waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    /** Types a word in the search dialog and searches it. */
    private static void search(FragmentSearch search, String word) {
        ((EditText) search.getView().findViewById(R.id.search_txt)).setText(word);
        // The word goes straight into the EditText, and the search runs only when the search image
        // is clicked.
        search.getView().findViewById(R.id.search_img).performClick();
    }

    @Test
    public void searchFindsPostsByAWordAndKeepsItAsARecentSearch() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so the search's own player can be
        // picked out later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        // clickMenuItem fires the toolbar item. The search fragment is then added, asynchronously,
        // to the home fragment's child manager.
        shadowOf(main).clickMenuItem(R.id.action_search_grey);
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment is added under the empty tag, so that is the tag looked up.
        waitUntil(() -> home.getChildFragmentManager().findFragmentByTag("") instanceof FragmentSearch);
        FragmentSearch search = (FragmentSearch) home.getChildFragmentManager().findFragmentByTag("");
        RecyclerView recent = search.getView().findViewById(R.id.recycler_view_recent_items);
        RecyclerView results = search.getView().findViewById(R.id.recycler_view_search_items);

        // as a new user would: no recent searches yet, and nothing typed searches nothing
        assertEquals(View.GONE, recent.getVisibility());
        // Whitespace only: no recent search is stored and no results adapter is set.
        search(search, "  ");
        // The default [] lets both a missing key and an empty stored list pass.
        assertEquals("[]", prefs().getString("recent_searches", "[]"));
        assertNull(results.getAdapter());

        search(search, "SPRAY");
        waitUntil(() -> results.getAdapter() != null && results.getChildCount() > 0);
        assertEquals(2, results.getAdapter().getItemCount());
        // Recent searches are stored as a JSON array of the words as typed, case kept; SPRAY still
        // matches two posts.
        assertEquals("[\"SPRAY\"]", prefs().getString("recent_searches", ""));
        search(search, "pod");
        // pod matches one post. The wait is on the count, since the same adapter reference is
        // already non-null.
        waitUntil(() -> results.getAdapter().getItemCount() == 1);

        // the recent searches come back, newest first, and one runs again when tapped
        search.getView().findViewById(R.id.search_txt).requestFocus();
        waitUntil(() -> recent.getChildCount() == 2);
        assertEquals("pod", text(recent.getChildAt(0).findViewById(R.id.text)));
        // Child 1 is SPRAY, the older entry.
        recent.getChildAt(1).performClick();
        waitUntil(() -> results.getAdapter().getItemCount() == 2);
        // Running a recent search again adds no duplicate and leaves the stored order as it was.
        assertEquals("[\"pod\",\"SPRAY\"]", prefs().getString("recent_searches", ""));

        // closed, the search lets its audio player go
        MediaPlayer player = players.get(players.size() - 1);
        search.getView().findViewById(R.id.close_img).performClick();
        waitUntil(() -> !search.isAdded());
        // END is the ShadowMediaPlayer state after release, so closing released the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void anArticleSavedOfflineOpensFromTheSavedListAndCanBeDeleted() {
        // the welcome notice still up: the feed asks for no location while the hub changes screens
        signIn(false);
        MainActivity main = start();
        // Row 3 is post 2, the article with an image part to store.
        ArticleActivity article = open(main, 3);
        partsOf(article, 4);
        View save = article.findViewById(R.id.save);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The save button hides at once, before the files are written.
        assertEquals(View.GONE, save.getVisibility());
        File image = new File(Environment.getExternalStorageDirectory(), "Cocoalink 2.0/Images/black-pod.png");
        // The image is written to external storage in the app's Images folder; a size above zero
        // shows the write finished.
        waitUntil(() -> image.length() > 0);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_saved_articles, 0);
        // Choosing the drawer item swaps the container's fragment, so the wait is on the
        // fragment's type.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentSavedArticles);
        // listed finds the activity's recycler_view, which here is the saved list, holding the
        // single saved post.
        RecyclerView saved = listed(main, 1);
        View row = saved.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.click).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The saved row's intent carries is_saved_content, which sends the article to local
        // storage.
        assertTrue(intent.getBooleanExtra("is_saved_content", false));
        // the parts are there at once, from the database and the Images folder: nothing is fetched
        ArticleActivity offline = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        LinearLayout parts = offline.findViewById(R.id.parts_layout);
        assertEquals(4, parts.getChildCount());
        assertEquals("Spotting black pod early", text(offline.findViewById(R.id.title)));
        waitUntil(() -> ((ImageView) parts.getChildAt(1)).getDrawable() != null);

        // row was captured before the article opened, so its unsave button is still the saved
        // list's own.
        row.findViewById(R.id.unsave_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete happens only after the confirm dialog's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> saved.getAdapter().getItemCount() == 0);
        Database db = new Database(context()).open();
        // Deleting removes post 2 and all its parts from the database, and its image file too.
        assertNull(db.getPost(2));
        assertTrue(db.getParts(2).isEmpty());
        db.close();
        assertFalse(image.exists());
    }

    @Test
    public void aSharedLinkOpensItsArticle() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cocoalink.altaria.co/share/post/5"));
        DeepLinkLandingActivity signedOut = Robolectric.buildActivity(DeepLinkLandingActivity.class, link).setup().get();
        // Signed out, the landing screen sends the link to the intro instead of the article.
        assertEquals(AppIntroActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        signIn(true);
        // Signed in, the same link starts the article straight away; post 5 has a single part.
        ArticleActivity article = started(Robolectric.buildActivity(DeepLinkLandingActivity.class, link).setup().get(), ArticleActivity.class);
        partsOf(article, 1);
        assertEquals("Capsids: when to spray", text(article.findViewById(R.id.title)));

        Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cocoalink.altaria.co/share/post/99"));
        // An id the backend does not know still opens the article screen, which then reports it
        // with a toast.
        started(Robolectric.buildActivity(DeepLinkLandingActivity.class, unknown).setup().get(), ArticleActivity.class);
        waitUntil(() -> "No such post".equals(ShadowToast.getTextOfLatestToast()));

        // a link cut short names no post: the article screen says so
        ShadowToast.reset();
        Intent cut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cocoalink.altaria.co/share/post"));
        started(Robolectric.buildActivity(DeepLinkLandingActivity.class, cut).setup().get(), ArticleActivity.class);
        waitUntil(() -> "No such post".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Answers the quiz's question with the option of that id. */
    private static void answer(ArticleActivity article, int option) {
        ((RadioGroup) article.findViewById(R.id.options)).check(option);
        // check selects the option by its view id; submitting then sends that selection.
        article.findViewById(R.id.submit_answer).performClick();
    }

    @Test
    public void aQuizAnsweredIsStoredAndNotAskedAgain() {
        signIn(true);
        MainActivity main = start();
        ArticleActivity article = open(main, 0);
        View quiz = article.findViewById(R.id.quiz_layout);
        waitUntil(() -> quiz.getVisibility() == View.VISIBLE);
        assertEquals("When should you spray against capsids?", text(article.findViewById(R.id.question)));
        // Submitting with nothing chosen does not move on: the first question is still the one
        // answered next.
        article.findViewById(R.id.submit_answer).performClick();
        // Option 2 is right for the first question and moves the quiz to the second.
        answer(article, 2);
        assertEquals("Right!", ShadowToast.getTextOfLatestToast());
        assertEquals("At what time of day?", text(article.findViewById(R.id.question)));
        // Option 4 on the second question earns nothing, so the total stays at 10 and the quiz
        // closes.
        answer(article, 4);
        assertEquals("Quiz done: 10 points", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, quiz.getVisibility());

        Database db = new Database(context()).open();
        // Responses are read back by post 5 and two further ids, with the last one differing
        // between the two answers.
        Response first = db.getResponse(5, 1, 1);
        assertEquals(2, first.getSelected());
        assertEquals(10, first.getPoints());
        assertEquals(0, db.getResponse(5, 1, 2).getPoints());
        assertEquals(2, db.getResponsesCount());
        // The post's main response counts both answers.
        assertEquals(2, db.getResponseMain(5, 1).getCount());
        db.close();

        // Reopening the same post after finishing shows no quiz.
        ArticleActivity again = open(main, 0);
        partsOf(again, 1);
        assertEquals(View.GONE, again.findViewById(R.id.quiz_layout).getVisibility());
    }

    @Test
    public void aLessonsQuizAddsItsPointsToTheCourse() {
        signIn(true);
        Database db = new Database(context()).open();
        // Course 7 is stored first, so the lesson's points have a course row to add to.
        db.insertCourse(7, 100, 20, "0");
        db.close();
        Course course = new Course();
        course.setId(7);
        Post lesson = new Post();
        lesson.setId(5);
        lesson.setTitle("Capsids: when to spray");
        // The post and course extras together open post 5 as a lesson of course 7, without the
        // feed.
        Intent intent = new Intent(context(), ArticleActivity.class).putExtra("post", lesson).putExtra("course", course);
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        waitUntil(() -> article.findViewById(R.id.quiz_layout).getVisibility() == View.VISIBLE);
        answer(article, 2);
        answer(article, 3);
        db.open();
        // 35 is the course's earned points after options 2 and 3, read back from a freshly opened
        // database.
        assertEquals(35, db.getCourse(7).getEarnedPoints());
        // The stored main response carries the course id, linking the answers to the course.
        assertEquals(7, db.getResponsesMain().get(0).getCourseID());
        db.close();
    }
}
