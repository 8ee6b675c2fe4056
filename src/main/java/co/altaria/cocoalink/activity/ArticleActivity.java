/*
 * Shows one post in full and runs its quiz. onCreate reads the intent extras and shows the header
 * at once when a post was passed. A saved article then builds its parts from the local database.
 * Any other post is fetched, and the answer fills the header, parts, tags, related posts, save
 * button and quiz. Between onResume and onPause each visit is written to a post log row with
 * start, end and duration. The single MediaPlayer is shared by the audio parts, the related posts
 * list and the audio pop-up, and lives until onDestroy.
 */
package co.altaria.cocoalink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.PostAdapter;
import co.altaria.cocoalink.adapter.TagAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.cache.ArticlesCache;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Article;
import co.altaria.cocoalink.model.Course;
import co.altaria.cocoalink.model.Option;
import co.altaria.cocoalink.model.Part;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.model.PostLog;
import co.altaria.cocoalink.model.Question;
import co.altaria.cocoalink.model.Quiz;
import co.altaria.cocoalink.utility.StaticUtils;

import com.cloudinary.android.MediaManager;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * A post read in full: its parts (text, image, video, audio), tags, author, comments, related posts
 * and quiz, from the server; a saved article (is_saved_content) from the database and the media
 * folders alone. Opened with the post, or with its post_id (and unique_code) from a shared link;
 * a course's lesson carries its course, whose points its quiz adds to.
 */
public class ArticleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Base for media files. Online images insert a "width x height/3" size segment before the file
     * name. Saved downloads use the bare base plus the file name.
     */
    static final String MEDIA_URL = "https://cocoalink.altaria.co/api/media/posts/";

    SharedPreferences prefs;
    Database db;
    ApplicationController application;
    Typeface tf;
    /**
     * Created in onCreate and released in onDestroy, so no part, adapter or receiver may use it
     * after that.
     */
    MediaPlayer player;
    /**
     * Both receivers are registered in onResume and unregistered in onPause. The calls must stay
     * paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    StopMediaPlayerBroadCastReceiver stopMediaPlayerBroadCastReceiver;
    AppAliveBroadcast appAliveBroadcast;

    /**
     * Null when the screen is opened from a link, until getArticle succeeds and replaces it with
     * the server's post.
     */
    Post post;
    /**
     * 0 when neither the post nor a post_id extra was given.
     */
    int postId;
    String uniqueCode;
    boolean isSavedContent;
    Course course;
    /**
     * Stays null for saved content and until the server answers. showArticle and saveArticle read
     * it, and the save button that calls saveArticle only becomes visible in showArticle.
     */
    Article article;
    Quiz quiz;
    /**
     * questionIndex points into quiz.getQuestions() and earnedPoints sums this visit's points.
     * Both start at 0 and only grow.
     */
    int questionIndex, earnedPoints;
    /**
     * Set on every resume and read in onPause to compute the visit's duration.
     */
    String startTime;

    TextView toolbarTitle, title, author, relatedTitle, quizTitle, quizDescription, question;
    LinearLayout partsLayout, quizLayout;
    RadioGroup options;
    Button save, comments;
    ProgressBar progressBar;
    RecyclerView tagsView, relatedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        db = new Database(this);
        application = (ApplicationController) getApplication();
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        // One player for all audio on this screen, routed to the music stream.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        stopMediaPlayerBroadCastReceiver = new StopMediaPlayerBroadCastReceiver();
        appAliveBroadcast = new AppAliveBroadcast();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(tf, Typeface.BOLD);
        title = findViewById(R.id.title);
        title.setTypeface(tf, Typeface.BOLD);
        author = findViewById(R.id.author);
        author.setTypeface(tf);
        progressBar = findViewById(R.id.progress_bar);
        partsLayout = findViewById(R.id.parts_layout);
        tagsView = findViewById(R.id.recycler_view_tags);
        relatedTitle = findViewById(R.id.related_title);
        relatedView = findViewById(R.id.recycler_view_related);
        quizLayout = findViewById(R.id.quiz_layout);
        quizTitle = findViewById(R.id.quiz_title);
        quizDescription = findViewById(R.id.quiz_description);
        question = findViewById(R.id.question);
        options = findViewById(R.id.options);
        save = findViewById(R.id.save);
        comments = findViewById(R.id.comments);
        author.setOnClickListener(this);
        save.setOnClickListener(this);
        comments.setOnClickListener(this);
        findViewById(R.id.submit_answer).setOnClickListener(this);

        // Every starter but the shared link gives the post; the link gives its id
        post = (Post) getIntent().getSerializableExtra("post");
        // The passed post wins over the post_id extra.
        postId = post != null ? post.getId() : getIntent().getIntExtra("post_id", 0);
        uniqueCode = getIntent().getStringExtra("unique_code");
        isSavedContent = getIntent().getBooleanExtra("is_saved_content", false);
        course = (Course) getIntent().getSerializableExtra("course");

        // The header can be drawn before any network call only when the starter passed the post.
        if (post != null) {
            showPost();
        }
        // A saved article never reaches getArticle, so its tags, related posts, quiz and comments
        // button are never filled.
        if (isSavedContent) {
            showParts(db.open().getParts(postId));
            db.close();
        } else {
            getArticle();
        }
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
        // Opens an app session row only when getAppLog("") finds none and a user is signed in.
        // Integer.parseInt requires user_id to hold digits.
        if (db.open().getAppLog("") == null && !(prefs.getString("user_id", "").isEmpty())) {
            db.insertAppLog(Integer.parseInt(prefs.getString("user_id", "")), StaticUtils.getCurrentTimeStamp(), "", "", 0);
        }
        // Placed outside the if, so the database opened by the check is always closed.
        db.close();
        // The reading is logged from here to onPause, for the daily log sync
        startTime = StaticUtils.getCurrentTimeStamp();
        if (!prefs.getString("user_id", "").isEmpty()) {
            // Inserts a new row on every resume, with empty end time and duration that onPause
            // fills in. The log id falls back to 0 when the post is not known yet.
            db.insertPostLog(Integer.parseInt(prefs.getString("user_id", "")), postId, startTime, "", "", post != null ? post.getLogId() : 0, 0);
            db.close();
        }
        registerReceiver(stopMediaPlayerBroadCastReceiver, new IntentFilter("co.altaria.cocoalink.STOP_MEDIA_PLAYER_BROADCAST"));
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(stopMediaPlayerBroadCastReceiver);
        unregisterReceiver(appAliveBroadcast);
        // stop is only called while playing; a paused player is left as is.
        if (player.isPlaying()) {
            player.stop();
        }
        // Completes the latest row for this post with the end time and the seconds since
        // startTime. For example, two and a half minutes between resume and pause stores 150.
        PostLog postLog = db.open().getPostLogLastEntry(postId);
        if (postLog != null) {
            String endTime = StaticUtils.getCurrentTimeStamp();
            db.updatePostLogEndTime(postLog, endTime);
            db.updatePostLogDuration(postLog, StaticUtils.getSecondsBetweenDates(startTime, endTime));
        }
        db.close();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs after onPause has stopped playback. After release the player can no longer be used.
        player.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.author:
                // Opens the author's profile with the author's id and name taken from the post.
                startActivity(new Intent(this, EditorActivity.class)
                        .putExtra("editor_id", post.getUserId()).putExtra("editor_name", post.getUserName()));
                break;
            case R.id.comments:
                // The comment thread is keyed by the post, for example "post/42".
                startActivity(new Intent(this, FacebookCommentsActivity.class).putExtra("append", "post/" + postId));
                break;
            case R.id.save:
                saveArticle();
                break;
            case R.id.submit_answer:
                answerQuestion();
                break;
        }
    }

    /** POST https://app.example/api/post (post_id, user_id, [unique_code]) -> data: the article. */
    public void getArticle() {
        // The spinner is hidden in the callback whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);
        // Sent as multipart form fields. user_id is an empty string when nobody is signed in.
        Builders.Any.M request = Ion.with(this)
                .load("https://app.example/api/post")
                .setMultipartParameter("post_id", String.valueOf(postId))
                .setMultipartParameter("user_id", prefs.getString("user_id", ""));
        // unique_code is sent only when the link carried one.
        if (uniqueCode != null) {
            request.setMultipartParameter("unique_code", uniqueCode);
        }
        request.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                progressBar.setVisibility(View.GONE);
                // A null result means the request itself failed. An IOException shows the network
                // message, anything else the generic one.
                if (result == null) {
                    Toast.makeText(ArticleActivity.this, getString(e instanceof IOException ? R.string.network_unavailable : R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                    Log.e("Ion Exception", "wtf", e);
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result.toString());
                    // Any status other than "1000" shows the server's error_text and leaves the
                    // screen unchanged.
                    if (!object.getString("status_code").equals("1000")) {
                        Toast.makeText(ArticleActivity.this, object.getString("error_text"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Parse errors and missing keys in this block end in the catch below. post is
                    // set before showPost because showPost reads it.
                    article = new ArticlesCache().getArticle(ArticleActivity.this, object.getJSONObject("data"));
                    post = article.getPost();
                    showPost();
                    showParts(article.getParts());
                    showArticle();
                } catch (Exception e1) {
                    StaticUtils.saveErrorLogs(ArticleActivity.this, e1);
                    Toast.makeText(ArticleActivity.this, R.string.oops_sth_happened, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showPost() {
        // Titles may carry HTML markup, so they are rendered rather than shown raw.
        toolbarTitle.setText(post.getCategoryName());
        title.setText(Html.fromHtml(post.getTitle()));
        author.setText(post.getUserName());
    }

    /** Each part in order: 1 text, 2 image, 3 video (to the player), 4 audio. */
    public void showParts(ArrayList<Part> parts) {
        // Cleared first, so a second call replaces the parts instead of appending to them.
        partsLayout.removeAllViews();
        for (final Part part : parts) {
            // Only ids 2, 3 and 4 get media. Every other id, 1 included, falls to default and is
            // rendered as HTML text.
            switch (part.getPostPartTypeId()) {
                case 2:
                    ImageView image = new ImageView(this);
                    image.setAdjustViewBounds(true);
                    partsLayout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // A saved image hands the part's content to the application's Picasso loader.
                    // Online, Glide loads a screen-sized copy from the media URL.
                    if (isSavedContent) {
                        application.setImageWithPicasso(part.getContent(), image);
                    } else {
                        // Integer division: a 1080x1920 screen gives "1080x640/", so the URL
                        // becomes the base, then "1080x640/", then the file name.
                        String size = StaticUtils.getDisplayMetrics(this).widthPixels + "x" + StaticUtils.getDisplayMetrics(this).heightPixels / 3 + "/";
                        application.setImageWithGlide(this, MEDIA_URL + size + part.getContent(), image, null);
                    }
                    break;
                case 3:
                    addButton(R.string.play_video).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The whole part is handed to the video player screen.
                            startActivity(new Intent(ArticleActivity.this, VideoPlayerActivity.class).putExtra("part", part));
                        }
                    });
                    break;
                case 4:
                    addButton(R.string.play_audio).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playAudio(part);
                        }
                    });
                    break;
                default:
                    addText(part.getContent());
            }
            // A non-text part gets its caption below it whenever the caption is non-empty.
            // Captions on text parts are never shown.
            if (part.getPostPartTypeId() != 1 && !part.getCaption().isEmpty()) {
                addText(part.getCaption());
            }
        }
    }

    private void addText(String html) {
        TextView text = new TextView(this);
        text.setText(Html.fromHtml(html));
        text.setTypeface(tf);
        partsLayout.addView(text);
    }

    private Button addButton(int text) {
        Button button = new Button(this);
        button.setText(text);
        partsLayout.addView(button);
        return button;
    }

    /** Online as the feed's audio posts play; a saved article's audio from its file. */
    private void playAudio(Part part) {
        // The file name is the part's content, the same name saveArticle writes under the Audios
        // folder.
        File audio = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Audios", part.getContent());
        // When online, or when the saved file is not there, a temporary Post carries the title
        // (the caption, else the post's title) and the audio name to the shared pop-up player.
        if (!isSavedContent || !audio.exists()) {
            Post audioPost = new Post();
            audioPost.setTitle(part.getCaption().isEmpty() ? post.getTitle() : part.getCaption());
            audioPost.setCoverMediaContent(part.getContent());
            StaticUtils.showAudioPlayerPopUp(this, getLayoutInflater(), audioPost, player);
            return;
        }
        try {
            // For a saved file, a tap while playing pauses. The next tap resets and starts again
            // from the beginning, because reset drops the position.
            if (player.isPlaying()) {
                player.pause();
                return;
            }
            // reset returns the player to the idle state, which setDataSource requires. Otherwise
            // it throws IllegalStateException.
            player.reset();
            player.setDataSource(audio.getPath());
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException e) {
            StaticUtils.saveErrorLogs(this, e);
        }
    }

    /** Tags, related posts, the quiz, and saving when the article is not saved yet. */
    public void showArticle() {
        tagsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tagsView.setAdapter(new TagAdapter(this, article.getTags()));
        // The related heading is hidden when the server sends no related posts.
        relatedTitle.setVisibility(article.getPosts().isEmpty() ? View.GONE : View.VISIBLE);
        relatedView.setLayoutManager(new LinearLayoutManager(this));
        // The related list plays audio through the same player, so the stop receiver and onPause
        // cover it too.
        relatedView.setAdapter(new PostAdapter(this, application, article.getPosts(), null, null, 0, "", null, player, false));
        // The save button shows only while the post is not yet in the local posts table.
        save.setVisibility(db.open().getPost(postId) == null ? View.VISIBLE : View.GONE);
        db.close();
        comments.setVisibility(View.VISIBLE);

        quiz = article.getQuiz();
        // The quiz shows only when it exists, is not taken yet (getTaken() == 0) and has
        // questions. questionIndex is still 0 here, so the first question appears.
        if (quiz != null && quiz.getTaken() == 0 && !quiz.getQuestions().isEmpty()) {
            quizTitle.setText(quiz.getTitle());
            quizDescription.setText(quiz.getDescription());
            quizLayout.setVisibility(View.VISIBLE);
            showQuestion();
        }
    }

    private void showQuestion() {
        // Callers only call this while questionIndex is below the number of questions.
        Question current = quiz.getQuestions().get(questionIndex);
        question.setText(current.getTitle());
        // The previous question's buttons and selection are dropped.
        options.removeAllViews();
        options.clearCheck();
        for (Option option : current.getOptions()) {
            RadioButton button = new RadioButton(this);
            // Each radio button's id is the option id, so getCheckedRadioButtonId returns the
            // option id that is compared to getAnswer.
            button.setId(option.getId());
            button.setText(option.getTitle());
            options.addView(button);
        }
    }

    /**
     * Keeps the answer with its points (those of the question when right), then asks the next
     * question; after the last, keeps the quiz as taken and adds its points to the course, if any.
     */
    private void answerQuestion() {
        int selected = options.getCheckedRadioButtonId();
        // -1 means no option is checked, so the tap is ignored.
        if (selected == -1) {
            return;
        }
        Question current = quiz.getQuestions().get(questionIndex);
        // For example, a question worth 5 with answer option 12: checking 12 earns 5, any other
        // option 0.
        int points = selected == current.getAnswer() ? current.getPoints() : 0;
        int courseId = course != null ? course.getId() : 0;
        earnedPoints += points;
        // One response row per question, with course id 0 outside a course.
        db.open().insertResponse(postId, quiz.getId(), current.getId(), selected, points, courseId);
        Toast.makeText(this, points > 0 ? R.string.answer_right : R.string.answer_wrong, Toast.LENGTH_SHORT).show();
        // Pre-increment: with 3 questions, answering index 2 makes it 3, equal to the size, so the
        // quiz finishes. The database is closed on both paths.
        if (++questionIndex < quiz.getQuestions().size()) {
            db.close();
            showQuestion();
            return;
        }
        // questionIndex now equals the number of questions and is stored as the count answered.
        db.insertResponseMain(postId, quiz.getId(), questionIndex, courseId);
        // Points reach the course only when a course was passed and its row exists. For example,
        // 10 kept plus 5 earned stores 15.
        Course saved = course != null ? db.getCourse(courseId) : null;
        if (saved != null) {
            db.updateCourseEarnedPoints(courseId, saved.getEarnedPoints() + earnedPoints);
        }
        db.close();
        // Hiding the quiz stops it from being answered again during this visit.
        quizLayout.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.quiz_done, earnedPoints), Toast.LENGTH_LONG).show();
    }

    /** Keeps the post and its parts in the database and fetches the parts' media into the folders. */
    private void saveArticle() {
        // When the insert fails, nothing is downloaded and the button stays.
        boolean saved = db.open().insertPost(post, article.getParts());
        db.close();
        if (!saved) {
            Toast.makeText(this, R.string.oops_sth_happened, Toast.LENGTH_SHORT).show();
            return;
        }
        String folder = Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/";
        // Images and audio download from the media base without a size segment. Videos download
        // from their built video URL and are stored under the source's base name with no
        // extension.
        for (Part part : article.getParts()) {
            if (part.getPostPartTypeId() == 2) {
                download(MEDIA_URL + part.getContent(), new File(folder + "Images", part.getContent()));
            } else if (part.getPostPartTypeId() == 3) {
                download(videoUrl(part.getExtContent()), new File(folder + "Videos", FilenameUtils.getBaseName(part.getExtContent())));
            } else if (part.getPostPartTypeId() == 4) {
                download(MEDIA_URL + part.getContent(), new File(folder + "Audios", part.getContent()));
            }
        }
        // A video cover is downloaded too, in the same way as video parts.
        if (post.getCoverMediaTypeId() == 3) {
            download(videoUrl(post.getCoverMediaExtSource()), new File(folder + "Videos", FilenameUtils.getBaseName(post.getCoverMediaExtSource())));
        }
        // Downloads run in the background, so this toast appears before they finish.
        save.setVisibility(View.GONE);
        Toast.makeText(this, R.string.article_saved, Toast.LENGTH_SHORT).show();
    }

    private String videoUrl(String source) {
        // Builds an mp4 video URL with the public id "cocoalink/" plus the base name. For example,
        // "clips/harvest.mov" gives "cocoalink/harvest".
        return MediaManager.get().url().resourceType("video").format("mp4").publicId("cocoalink/" + FilenameUtils.getBaseName(source)).generate();
    }

    private void download(String url, File file) {
        // Uses the application context, so the download is not tied to this screen. Success and
        // failure are only logged.
        Ion.with(getApplicationContext()).load(url).write(file).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                Log.d("Cocoalink 2.0", "Saved media: " + result, e);
            }
        });
    }

    /**
     * On the stop broadcast, stops playback if it is running and resets the player, so the next
     * play starts fresh.
     */
    private class StopMediaPlayerBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
        }
    }

    /**
     * Answers an alive ping with a main broadcast naming this screen. It only answers while
     * resumed, since it is registered in onResume.
     */
    private class AppAliveBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent aliveIntent = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            aliveIntent.putExtra("action", "alive");
            aliveIntent.putExtra("from", "ArticleActivity");
            sendBroadcast(aliveIntent);
        }
    }
}
