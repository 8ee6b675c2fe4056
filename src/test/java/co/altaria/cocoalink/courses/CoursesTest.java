/*
 * Exercises the course screens against the test backend: the list reached from the drawer and its
 * search, a course with its lessons, points and ranking, the rating dialog, and a course the
 * server does not hold. The helpers chain together. courses() opens the list from the drawer and
 * waits for a row count, and row() scrolls one row into existence. open() taps a row, checks the
 * intent it starts and builds the course screen from that intent. Each test signs in and waits for
 * the five-post feed first, so the hub is ready before the drawer is used. Preferences and the
 * local database are read directly to check what the screens stored.
 */
package co.altaria.cocoalink.courses;

import static co.altaria.cocoalink.hub.FeedTest.feedOf;
import static co.altaria.cocoalink.hub.FeedTest.signIn;
import static co.altaria.cocoalink.hub.FeedTest.start;
import static co.altaria.cocoalink.hub.FeedTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.ArticleActivity;
import co.altaria.cocoalink.activity.CourseActivity;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.fragment.FragmentCourses;
import co.altaria.cocoalink.model.Course;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import backend.BackgroundApi;
import backend.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Courses: the list and its search, a course with its lessons, points and ranking, rating it. */
public class CoursesTest extends BackendTestCase {

    /** Opens the courses from the drawer (anew); the screen's list once it has the given number of rows. */
    public static RecyclerView courses(MainActivity main, int rows) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_courses, 0);
        // Drawer navigation posts the fragment change to the main looper; idling it runs the
        // transaction before the waits begin.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's view exists only once its view is created, so both the fragment type and
        // a non-null view are waited for, not just the transaction.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentCourses
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView() != null);
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.recycler_view);
        // Waits for the exact row count and for at least one laid-out child; a count alone can be
        // reached before the list has drawn a row that row() can find.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    /**
     * Rows off screen have no view holder, so the list is scrolled to the position first and
     * polled until the holder appears. The row view it returns is the one on screen, usable for
     * clicks and text.
     */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on the row, and the course screen it starts, once its lessons are in. */
    private static ActivityController<CourseActivity> open(MainActivity main, int position, int lessons) {
        // Always waits for the full three-course list before tapping, so position indexes the
        // unfiltered list.
        row(courses(main, 3), position).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), intent.getComponent().getClassName());
        // The course screen learns which row was tapped through the "position" extra; -1 is only
        // the default, returned when the extra is absent.
        assertEquals(position, intent.getIntExtra("position", -1));
        ActivityController<CourseActivity> course = Robolectric.buildActivity(CourseActivity.class, intent).setup();
        // lessons is the number of lesson rows the screen adds to its linear layout once the
        // server answers: 2 for the first course and 1 for the second in these tests.
        waitUntil(() -> lessonsOf(course.get()).getChildCount() == lessons);
        return course;
    }

    private static LinearLayout lessonsOf(CourseActivity course) {
        return course.findViewById(R.id.lessons_layout);
    }

    private static String shown(View root, int id) {
        return text(root, id).getText().toString();
    }

    @Test
    public void theListShowsTheCoursesAndASearchNarrowsIt() {
        signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        RecyclerView list = courses(main, 3);
        View first = row(list, 0);
        assertEquals("Protecting your pods", shown(first, R.id.title));
        assertEquals("Black pod and capsids: how to spot them early and when to spray.", shown(first, R.id.description));
        // Zero tolerance, so the bar must show exactly the server's average of 4.5.
        assertEquals(4.5f, ((SimpleRatingBar) first.findViewById(R.id.rating_bar)).getRating(), 0f);
        assertEquals("14", shown(first, R.id.person_txt));
        assertEquals(View.GONE, first.findViewById(R.id.subscribed).getVisibility());
        assertEquals(R.drawable.course_brown, shadowOf(((ImageView) row(list, 1).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        // The list is also kept as a JSON array under courses_cache in preferences; its three
        // entries match the three rows.
        assertEquals(3, new JsonParser().parse(prefs().getString("courses_cache", "")).getAsJsonArray().size());

        // an empty search sends nothing
        EditText search = main.findViewById(R.id.search_txt);
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
        // With the field still empty, the editor action neither starts the refresh spinner nor
        // changes the three rows.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(refresh.isRefreshing());
        assertEquals(3, list.getAdapter().getItemCount());
        // a blank term the server refuses: the spinner stops and the reason shows
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> "Enter something to search for".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refresh.isRefreshing());

        // The upper-case term still returns two courses, the second of them "From pod to bean".
        search.setText("POD");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals("From pod to bean", shown(row(list, 1), R.id.title));
        search.setText("banana");
        // The search image sends the term just as the editor action does. A term with no matches
        // leaves the list empty and the spinner stopped.
        main.findViewById(R.id.search_img).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(refresh.isRefreshing());
        // Closing the search brings back all three rows without any wait, so the full list is
        // restored locally and not fetched again.
        main.findViewById(R.id.close_img).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aLessonTakesTheCourseAndItsQuizPointsRankTheUser() {
        State.User user = signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        ActivityController<CourseActivity> controller = open(main, 0, 2);
        CourseActivity course = controller.get();
        View screen = course.getWindow().getDecorView();
        assertEquals("By Ama Mensah", shown(screen, R.id.author));
        // Before any quiz is answered, the points read 0 of the course's 15.
        assertEquals("Points: 0 of 15", shown(screen, R.id.points));
        assertEquals("Capsids: when to spray", shown(lessonsOf(course).getChildAt(1), R.id.title));
        RecyclerView ranking = course.findViewById(R.id.recycler_view);
        // Before this user has points, the ranking holds two entries.
        assertEquals(2, ranking.getAdapter().getItemCount());

        // Tapping the second lesson opens its post (id 5) in the article screen with the course
        // attached. It also records the course as taken in the local database, with the post id
        // "5" as the taken value.
        lessonsOf(course).getChildAt(1).performClick();
        Intent intent = shadowOf(course).getNextStartedActivity();
        assertEquals(5, ((Post) intent.getSerializableExtra("post")).getId());
        assertEquals(1, ((Course) intent.getSerializableExtra("course")).getId());
        Database db = new Database(context()).open();
        assertEquals("5", db.getCourse(1).getTaken());
        db.close();

        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        waitUntil(() -> article.findViewById(R.id.quiz_layout).getVisibility() == View.VISIBLE);
        ((RadioGroup) article.findViewById(R.id.options)).check(2);
        article.findViewById(R.id.submit_answer).performClick();
        ((RadioGroup) article.findViewById(R.id.options)).check(3);
        article.findViewById(R.id.submit_answer).performClick();
        // Pausing and resuming makes the course screen redraw from stored data, so the points and
        // the lesson's "Taken" label change without reopening it.
        controller.pause().resume();
        assertEquals("Points: 15 of 15", shown(screen, R.id.points));
        assertEquals("Taken", shown(lessonsOf(course).getChildAt(1), R.id.comments).trim());
        // The lesson not yet opened keeps an empty label.
        assertEquals("", shown(lessonsOf(course).getChildAt(0), R.id.comments));
        // taken here, the list shows it before the server knows
        assertEquals(View.VISIBLE, row(courses(main, 3), 0).findViewById(R.id.subscribed).getVisibility());

        // the daily sync sends the points: the user leads the ranking, the course counts them in
        int uploads = BackgroundApi.logUploads.size();
        // The upload count taken before the call marks the index where this sync's payload will
        // appear.
        StaticUtils.syncLogs(context());
        waitUntil(() -> BackgroundApi.logUploads.size() > uploads);
        // the course's answers carry it
        JsonArray answers = BackgroundApi.logUploads.get(uploads).getAsJsonArray("responses");
        assertEquals(2, answers.size());
        for (JsonElement answer : answers) {
            // Every answer carries course id 1, which is how the server credits the points to this
            // course.
            assertEquals(1, answer.getAsJsonObject().get("courseID").getAsInt());
        }
        CourseActivity again = open(main, 0, 2).get();
        RecyclerView ranked = again.findViewById(R.id.recycler_view);
        // After the sync the ranking grows to three entries: the signed-in user first with 15
        // points, the others below.
        waitUntil(() -> ranked.getChildCount() == 3);
        assertEquals(user.name, shown(ranked.getChildAt(0), R.id.name));
        assertEquals("Akosua Owusu", shown(ranked.getChildAt(1), R.id.name));
        assertEquals("Points: 15 of 15", shown(again.getWindow().getDecorView(), R.id.points));
        RecyclerView list = courses(main, 3);
        // The first row's person count, 14 before, reaches 15 once the server counts this user in.
        waitUntil(() -> "15".equals(shown(row(list, 0), R.id.person_txt)));
    }

    @Test
    public void aRatingIsKeptAndCountsInTheAverage() {
        State.User user = signIn(true);
        MainActivity main = start();
        feedOf(main, 5);
        CourseActivity course = open(main, 1, 1).get();
        FloatingActionButton fab = course.findViewById(R.id.fab);
        // The button shows ic_like until the course is rated and switches to ic_liked once the
        // rating is saved.
        assertEquals(R.mipmap.ic_like, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rate From pod to bean", shown(dialog.getWindow().getDecorView(), R.id.title));
        ((SimpleRatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.review)).setText("Clear lessons");
        // Submitting stores rating 4 and the review in three places: the backend user's
        // courseRatings for course 2, the local rated flag and the local rating row. The dialog
        // then closes.
        dialog.findViewById(R.id.submit).performClick();
        waitUntil(() -> shadowOf(fab.getDrawable()).getCreatedFromResId() == R.mipmap.ic_liked);
        assertFalse(dialog.isShowing());
        // The backend keeps the rating as the string "4.0" next to the review text.
        assertArrayEquals(new String[]{"4.0", "Clear lessons"}, user.courseRatings.get(2));
        Database db = new Database(context()).open();
        assertTrue(db.isCourseRated(2));
        assertEquals("Clear lessons", db.getCourseRating(2).getReview());
        db.close();

        // Opening the dialog again fills it with the saved review.
        fab.performClick();
        assertEquals("Clear lessons", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.review)).getText().toString());
        RecyclerView list = courses(main, 3);
        // The list row for the second course shows 4 once the average includes this rating.
        waitUntil(() -> ((SimpleRatingBar) row(list, 1).findViewById(R.id.rating_bar)).getRating() == 4f);
    }

    @Test
    public void aCourseTheServerDoesNotKnowShowsItsError() {
        signIn(true);
        // A course built by hand with id 99, which the backend does not hold, is passed as the
        // "course" extra instead of a list position.
        Course gone = new Course();
        gone.setId(99);
        gone.setTitle("Old course");
        gone.setUserRating("0.0");
        gone.setAverageRating("0.0");
        CourseActivity course = Robolectric.buildActivity(CourseActivity.class, new Intent(context(), CourseActivity.class).putExtra("course", gone)).setup().get();
        // The server's error text arrives as a toast. The title from the extra still shows, and no
        // lesson rows are added.
        waitUntil(() -> "No such course".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Old course", shown(course.getWindow().getDecorView(), R.id.title));
        assertEquals(0, lessonsOf(course).getChildCount());
    }
}
