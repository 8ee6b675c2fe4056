/*
 * Plays one video from a Post or a Part passed in the intent, using a downloaded file when one
 * exists and a DASH stream otherwise. onCreate picks the video id and shows the read-article link
 * only for posts. initializePlayer builds the ExoPlayer and releasePlayer frees it. Above API 23
 * this happens in onStart and onStop, and at or below it in onResume and onPause; position, window
 * and play flag are saved on release and restored on rebuild. The full-screen button and back
 * press switch orientation, and onConfigurationChanged resizes the player view to match.
 */
package co.altaria.cocoalink.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Part;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.utility.StaticUtils;

import com.cloudinary.Transformation;
import com.cloudinary.android.MediaManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class VideoPlayerActivity extends AppCompatActivity implements Player.EventListener {
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    Database db;
    Typeface tf;
    Post post;
    Part part;
    /**
     * The cover media source of a Post or the external content of a Part; its base name selects
     * both the local file and the stream's public id.
     */
    String videoId;

    private SimpleExoPlayer player;
    private PlayerView playerView;
    private ProgressBar progressBar;
    private PlayerControlView playerControlView;
    private FrameLayout fullScreenLayout;
    private ImageView fullScreenIcon;
    /**
     * These three are restored by initializePlayer and saved by releasePlayer; they start at
     * window 0, position 0 and playing, so a first start plays from the beginning.
     */
    private int currentWindow;
    private long playbackPosition;
    private boolean playWhenReady = true;

    /**
     * One static meter is shared by track selection and the DASH chunk data source, so measured
     * segment throughput drives adaptive quality choice.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private File videoDirectory;

    TextView readArticle;

    AppAliveBroadcast appAliveBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_video_player);

        progressBar = findViewById(R.id.progress_bar);
        playerView = findViewById(R.id.video_view);

        // Downloaded copies are looked up in a fixed folder on external storage by base name,
        // without extension.
        videoDirectory = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Videos/");

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        appAliveBroadcast = new AppAliveBroadcast();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        db = new Database(this);

        readArticle = findViewById(R.id.read_article);
        readArticle.setTypeface(tf, Typeface.ITALIC);
        readArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoPlayerActivity.this, ArticleActivity.class);
                Bundle bundle = new Bundle();
                // The post is handed on to ArticleActivity, and this player finishes so back does
                // not return to it.
                bundle.putSerializable("post", post);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });

        if (getIntent().hasExtra("post")){
            post = (Post) getIntent().getSerializableExtra("post");
            videoId = post.getCoverMediaExtSource();
            readArticle.setVisibility(View.VISIBLE);
        }

        // Read after the post extra, so if both are present the part's video id wins and the
        // read-article link is hidden.
        if (getIntent().hasExtra("part")){
            part = (Part) getIntent().getSerializableExtra("part");
            videoId = part.getExtContent();
            readArticle.setVisibility(View.GONE);
        }

    }

    private void initializePlayer() {

        // getBaseName drops folders and extension, e.g. "media/clip01.mp4" gives "clip01", so the
        // local file checked is videoDirectory/clip01.
        String videoName = FilenameUtils.getBaseName(videoId);

        File localVideoFile = FileUtils.getFile(videoDirectory, videoName);

        AdaptiveTrackSelection.Factory factory =
                new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);

        player = ExoPlayerFactory.newSimpleInstance(VideoPlayerActivity.this, new DefaultRenderersFactory(VideoPlayerActivity.this),
                new DefaultTrackSelector(factory), new DefaultLoadControl());

        playerView.setPlayer(player);

        // The full-screen button and icon are looked up inside the player's control view.
        // fullScreenIcon is only set here, and onConfigurationChanged needs it.
        playerControlView = playerView.findViewById(R.id.exo_controller);

        fullScreenLayout = playerControlView.findViewById(R.id.exo_fullscreen_button);
        fullScreenIcon = playerControlView.findViewById(R.id.exo_fullscreen_icon);

        fullScreenLayout.setOnClickListener((view -> {
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }));

        MediaSource mediaSource;

        // Play the downloaded copy when present, otherwise stream it
        if (localVideoFile.exists()) {

            mediaSource = buildOfflineMediaSource(Uri.fromFile(localVideoFile));

        } else {

            // Asks Cloudinary's MediaManager for an MPD manifest URL of the video resource, with
            // the public id built from the base name under a fixed folder and the "hd" streaming
            // profile applied.
            mediaSource = buildAdaptativeStreamingMediaSource(Uri.parse(MediaManager
                    .get().url().resourceType("video").format("mpd").publicId("/cocoalink/"+videoName)
                    .transformation(new Transformation().streamingProfile("hd"))
                    .generate()));

        }

        // Play flag and seek are set before prepare, and prepare is told not to reset position or
        // state, so a rebuilt player resumes where releasePlayer left off.
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(currentWindow, playbackPosition);
        player.prepare(mediaSource, false, false);

        // The listener lets onPlayerStateChanged drive the progress bar.
        player.addListener(this);

    }

    private MediaSource buildOfflineMediaSource(Uri uri) {
        // Reads the local file through an extractor source, passing "ua" as the user agent.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(VideoPlayerActivity.this, "ua");

        return new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri);
    }

    private MediaSource buildAdaptativeStreamingMediaSource(Uri uri){

        DefaultHttpDataSourceFactory dataSourceFactory =
                new DefaultHttpDataSourceFactory("ua");

        // Media segments are fetched through a data source tied to the bandwidth meter, while the
        // manifest itself is loaded with the plain HTTP factory above.
        DefaultDashChunkSource.Factory dashChunkSourceFactory =
                new DefaultDashChunkSource.Factory(
                        new DefaultHttpDataSourceFactory("ua", BANDWIDTH_METER));

        return new DashMediaSource.Factory(dashChunkSourceFactory, dataSourceFactory)
                .createMediaSource(uri);

    }

    @Override
    public void onBackPressed() {

        // In landscape the first back press returns to portrait, and only a back press in portrait
        // leaves the screen.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {

            super.onBackPressed();

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape fills the parent with weight 0. Portrait uses height 0 with weight 2, so the
        // view's height comes from its weight share in the parent LinearLayout. The icon shows
        // shrink or expand to match.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            playerView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));

            fullScreenIcon.setImageResource(R.drawable.ic_fullscreen_skrink);

        } else {

            playerView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));

            fullScreenIcon.setImageResource(R.drawable.ic_fullscreen_expand);

        }

        playerView.requestLayout();

    }

    /**
     * The inlined flags are newer than some supported API levels, hence the lint suppression.
     * Immersive sticky hides the status and navigation bars until the user swipes.
     */
    @SuppressLint("InlinedApi")
    private void hideSystemUi() {

        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    @Override
    public void onStart(){
        super.onStart();

        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the database has no app log for this lookup and a user_id preference is stored, one
        // entry is inserted with the parsed id and the current timestamp. A non-numeric user_id
        // would make parseInt throw.
        if (db.open().getAppLog("") == null){
            if (!prefs.getString("user_id","").isEmpty()) {
                db.insertAppLog(Integer.parseInt(prefs.getString("user_id","")), StaticUtils.getCurrentTimeStamp(), "", "", 0);
            }
        }
        db.close();

        IntentFilter appAliveFilter = new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST");
        registerReceiver(appAliveBroadcast, appAliveFilter);

        hideSystemUi();

        // At or below API 23 the player is built here; above it, onStart has already built one,
        // and this only rebuilds it when none exists.
        if ((Util.SDK_INT <= Build.VERSION_CODES.M || player == null)) {
            initializePlayer();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }

        unregisterReceiver(appAliveBroadcast);

    }

    @Override
    public void onStop() {
        super.onStop();

        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }

    }

    private void releasePlayer() {

        if (player != null) {
            // Saving position, window and play flag before release lets the next initializePlayer
            // resume at the same spot. Nulling the player is what onResume and onDestroy test.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers a player still held at destroy, for example at or below API 23 if onPause did not
        // release it.
        if (player != null){
            player.stop();
            player.release();
            player = null;
        }

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_READY:
                progressBar.setVisibility(View.GONE);
                break;

            case Player.STATE_BUFFERING:
                progressBar.setVisibility(View.VISIBLE);
                break;

            // When playback ends the player is paused and seeks with TIME_UNSET, which moves to
            // the default start position, so pressing play replays from the beginning.
            case Player.STATE_ENDED:
                progressBar.setVisibility(View.GONE);
                player.setPlayWhenReady(false);
                player.seekTo(C.TIME_UNSET);
                break;

            default:
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Answers the app-alive broadcast with from set to "VideoPlayerActivity".
     */
    private class AppAliveBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [VideoPlayerActivity]");

            Intent broadcastIntent = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            broadcastIntent.putExtra("action", "alive");
            broadcastIntent.putExtra("from", "VideoPlayerActivity");
            sendBroadcast(broadcastIntent);
        }
    }

}
