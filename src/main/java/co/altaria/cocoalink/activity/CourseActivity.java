/*
 * Shows a course's details, its lessons with taken marks, its points and its ranking, and lets the
 * user rate it. The course from the intent is shown at once, then replaced by the server's
 * details, which also bring the lessons. Opening a lesson records it as taken in the local courses
 * row, creating the row the first time, and passes the course on to ArticleActivity. On return,
 * onResume redraws the points and lessons from that row. The rating FAB's icon comes from
 * setRatingFabState, and a broadcast can refresh it.
 */
package co.altaria.cocoalink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.RankingAdapter;
import co.altaria.cocoalink.cache.CourseCache;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Course;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.model.Rating;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.gson.JsonObject;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * A course from the list (with the picture of its row): its details, points, lessons and ranking
 * from the server, and a FAB to rate it. Opening a lesson takes the course: its row in the courses
 * table holds the lessons taken (their ids, comma separated) and the points their quizzes earn
 * (ArticleActivity adds them), until the daily log sync sends it.
 */
public class CourseActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences prefs;
    Database db;
    Typeface tf;
    /**
     * Both receivers are registered in onResume and unregistered in onPause, so they act only
     * while the screen is in front.
     */
    SetRatingFabStateBroadCastReceiver setRatingFabStateBroadCastReceiver;
    AppAliveBroadcast appAliveBroadcast;

    /**
     * Starts as the list's course, with getPosts null until getCourse replaces it with the
     * server's details.
     */
    Course course;
    TextView title, author, description, points, rankingTitle;
    SimpleRatingBar ratingBar;
    LinearLayout lessonsLayout;
    RecyclerView rankingView;
    ProgressBar progressBar;
    FloatingActionButton floatingActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        db = new Database(this);
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        setRatingFabStateBroadCastReceiver = new SetRatingFabStateBroadCastReceiver();
        appAliveBroadcast = new AppAliveBroadcast();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow));
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.courses);
        toolbarTitle.setTypeface(tf, Typeface.BOLD);

        title = findViewById(R.id.title);
        author = findViewById(R.id.author);
        description = findViewById(R.id.description);
        points = findViewById(R.id.points);
        rankingTitle = findViewById(R.id.course_ranking);
        ratingBar = findViewById(R.id.rating_bar);
        lessonsLayout = findViewById(R.id.lessons_layout);
        rankingView = findViewById(R.id.recycler_view);
        rankingView.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is off so the ranking scrolls with the page rather than on its own.
        rankingView.setNestedScrollingEnabled(false);
        progressBar = findViewById(R.id.progress_bar);
        floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(this);
        title.setTypeface(tf, Typeface.BOLD);
        author.setTypeface(tf);
        description.setTypeface(tf);
        points.setTypeface(tf, Typeface.BOLD);

        course = (Course) getIntent().getSerializableExtra("course");
        ((ImageView) findViewById(R.id.img)).setImageDrawable(StaticUtils.getCourseImage(this, getIntent().getIntExtra("position", 0)));
        // Shows the list's data at once, then refreshes it from the server.
        showCourse();
        getCourse();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (db.open().getAppLog("") == null && !(prefs.getString("user_id", "").isEmpty())) {
            db.insertAppLog(Integer.parseInt(prefs.getString("user_id", "")), StaticUtils.getCurrentTimeStamp(), "", "", 0);
        }
        db.close();
        // Back from a lesson, its quiz may have added points
        if (course.getPosts() != null) {
            showProgress();
        }
        // Lets other screens ask this one to refresh the rating icon while it is visible.
        registerReceiver(setRatingFabStateBroadCastReceiver, new IntentFilter("co.altaria.cocoalink.SET_RATING_FAB_STATE_BROADCAST"));
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(setRatingFabStateBroadCastReceiver);
        unregisterReceiver(appAliveBroadcast);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            // setRatingFabState also refreshes the icon before the pop-up receives the rated flag.
            StaticUtils.showCourseRatingPopUp(this, getLayoutInflater(), course, setRatingFabState(), isReviewed());
        }
    }

    /** POST https://api.example/api/course (course_id, user_id) -> data: details, lessons, ranking. */
    public void getCourse() {
        // The spinner is hidden in the callback whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load("https://api.example/api/course")
                .setMultipartParameter("course_id", String.valueOf(course.getId()))
                .setMultipartParameter("user_id", prefs.getString("user_id", ""))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressBar.setVisibility(View.GONE);
                        if (result == null) {
                            // A null result means the request failed. An IOException shows the
                            // network message, anything else the generic one.
                            Toast.makeText(CourseActivity.this, e instanceof IOException ? R.string.network_unavailable : R.string.oops_sth_happened, Toast.LENGTH_SHORT).show();
                            Log.e("Ion Exception", "wtf", e);
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(result.toString());
                            // Any status other than "1000" shows the server's error_text and keeps
                            // the current data.
                            if (!object.getString("status_code").equals("1000")) {
                                Toast.makeText(CourseActivity.this, object.getString("error_text"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // null when the details can't be read: the NPE below ends in the toast
                            Course details = new CourseCache().getCourse(object.getJSONObject("data"));
                            // The ranking heading is hidden when the ranking is empty.
                            rankingTitle.setVisibility(details.getRankings().isEmpty() ? View.GONE : View.VISIBLE);
                            rankingView.setAdapter(new RankingAdapter(CourseActivity.this, details.getRankings()));
                            // From here on, every method works on the server's details, lessons
                            // included.
                            course = details;
                            showCourse();
                            showProgress();
                        } catch (Exception e1) {
                            StaticUtils.saveErrorLogs(CourseActivity.this, e1);
                            Toast.makeText(CourseActivity.this, R.string.oops_sth_happened, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void showCourse() {
        title.setText(course.getTitle());
        author.setText(getString(R.string.course_by, course.getUserName()));
        description.setText(course.getDescription());
        // The average rating arrives as a string and must parse as a float, or the exception
        // leaves the rest of this method undone.
        ratingBar.setRating(Float.parseFloat(course.getAverageRating()));
        setRatingFabState();
    }

    /** The points and lessons taken: the course's row once taken here, else the server's. */
    public void showProgress() {
        // The local row is preferred once a lesson has been opened, because quizzes add points
        // there. For example, the server says 20 and the row says 35, so 35 of the total is shown.
        Course saved = db.open().getCourse(course.getId());
        db.close();
        points.setText(getString(R.string.course_points, saved != null ? saved.getEarnedPoints() : course.getEarnedPoints(), course.getTotalPoints()));
        String taken = saved != null ? saved.getTaken() : course.getTaken();
        lessonsLayout.removeAllViews();
        for (final Post lesson : course.getPosts()) {
            View view = getLayoutInflater().inflate(R.layout.layout_related_content_item, lessonsLayout, false);
            ((TextView) view.findViewById(R.id.title)).setText(lesson.getTitle());
            ((TextView) view.findViewById(R.id.gist)).setText(lesson.getGist());
            ((TextView) view.findViewById(R.id.comments)).setText(isTaken(taken, lesson) ? getString(R.string.lesson_taken) + "  " : "");
            ((TextView) view.findViewById(R.id.likes)).setText(String.valueOf(lesson.getAverageRating()));
            view.findViewById(R.id.click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLesson(lesson);
                }
            });
            lessonsLayout.addView(view);
        }
    }

    private boolean isTaken(String taken, Post lesson) {
        // Matches whole ids only. For example, "3,17" contains lesson 17 but not lesson 7. An
        // empty string splits to [""], so nothing matches.
        return Arrays.asList(taken.split(",")).contains(String.valueOf(lesson.getId()));
    }

    /** Keeps the lesson as taken (taking the course with the server's points, the first time) and opens it. */
    public void openLesson(Post lesson) {
        Course saved = db.open().getCourse(course.getId());
        // Like showProgress, the local row wins over the server's list.
        String taken = saved != null ? saved.getTaken() : course.getTaken();
        if (!isTaken(taken, lesson)) {
            // The id is appended only when new. For example, "" becomes "9", and "9" becomes
            // "9,14".
            taken = taken.isEmpty() ? String.valueOf(lesson.getId()) : taken + "," + lesson.getId();
        }
        // The first lesson creates the row with the server's total and earned points. Later
        // lessons only change the taken list.
        if (saved == null) {
            db.insertCourse(course.getId(), course.getTotalPoints(), course.getEarnedPoints(), taken);
        } else {
            db.updateCourseTaken(course.getId(), taken);
        }
        db.close();
        Intent intent = new Intent(this, ArticleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("post", lesson);
        // The course travels with the lesson so that the lesson's quiz can add its points to it.
        bundle.putSerializable("course", course);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /** Rated when the server has the user's stars or the ratings table does; sets the FAB icon. */
    public boolean setRatingFabState() {
        // A server rating of "0.0" means unrated, unless the local ratings table holds one. For
        // example, "4.0" counts as rated.
        boolean rated = !course.getUserRating().contentEquals("0.0") || db.open().isCourseRated(course.getId());
        db.close();
        floatingActionButton.setImageResource(rated ? R.mipmap.ic_liked : R.mipmap.ic_like);
        return rated;
    }

    public boolean isReviewed() {
        Rating kept = db.open().getCourseRating(course.getId());
        db.close();
        // && binds before ||, so the kept review counts only when a kept rating exists.
        return !course.getUserReview().trim().isEmpty() || kept != null && !kept.getReview().trim().isEmpty();
    }

    private class SetRatingFabStateBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the icon from the server value and the ratings table.
            setRatingFabState();
        }
    }

    private class AppAliveBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers an alive ping with a main broadcast naming this screen.
            Intent aliveIntent = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            aliveIntent.putExtra("action", "alive");
            aliveIntent.putExtra("from", "CourseActivity");
            sendBroadcast(aliveIntent);
        }
    }
}
