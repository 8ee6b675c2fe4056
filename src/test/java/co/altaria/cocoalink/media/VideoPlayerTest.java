/*
 * Covers VideoPlayerActivity, which chooses a media source from its intent and plays it in an
 * ExoPlayer PlayerView. openVideoPost builds the intent a tapped video post produces and returns
 * the set-up controller, so tests can drive lifecycle and configuration changes; player reads the
 * SimpleExoPlayer back from the view. The tests cover a streamed post, a downloaded lesson part,
 * full-screen orientation, and resuming at the saved position after the player is rebuilt.
 */
package co.altaria.cocoalink.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.ArticleActivity;
import co.altaria.cocoalink.activity.VideoPlayerActivity;
import co.altaria.cocoalink.model.Part;
import co.altaria.cocoalink.model.Post;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** I1: watching a video post or part, streamed or from the downloaded copy. */
public class VideoPlayerTest extends BackendTestCase {

    /** The intent PostAdapter builds when the video of a post is tapped. */
    static ActivityController<VideoPlayerActivity> openVideoPost(String extSource) {
        // Media type 3 sends the post to the video player here. The external source is the path
        // from which the stream address is built.
        Post post = new Post();
        post.setId(7);
        post.setCoverMediaTypeId(3);
        post.setCoverMediaExtSource(extSource);
        Bundle bundle = new Bundle();
        bundle.putSerializable("post", post);
        bundle.putBoolean("is_saved_content", false);
        // putSerializable with null still adds the "course" key, so the bundle has the same keys
        // as the adapter's.
        bundle.putSerializable("course", null);
        Intent intent = new Intent(context(), VideoPlayerActivity.class).putExtras(bundle);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    static SimpleExoPlayer player(VideoPlayerActivity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
    }

    @Test
    public void aVideoPostStreamsFromCloudinaryAndLeadsToItsArticle() {
        VideoPlayerActivity activity = openVideoPost("uploads/pruning-cocoa.mp4").get();

        SimpleExoPlayer player = player(activity);
        // A post streams as DASH. The path's folder is dropped and ".mp4" becomes ".mpd" under the
        // host's video folder, so "uploads/pruning-cocoa.mp4" ends in "pruning-cocoa.mpd".
        assertTrue(player.getMediaSource() instanceof DashMediaSource);
        assertEquals("https://res.cloudinary.com/cocoalink/video/upload/sp_hd/v1/cocoalink/pruning-cocoa.mpd",
                player.getMediaSource().getUri().toString());
        assertTrue(player.getPlayWhenReady());
        // Idling the main looper lets the player's state changes reach the activity, which then
        // hides the progress bar.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        View readArticle = activity.findViewById(R.id.read_article);
        assertEquals(View.VISIBLE, readArticle.getVisibility());
        readArticle.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, ((Post) next.getSerializableExtra("post")).getId());
        // Opening the article also finishes the player, so going back from the article does not
        // return to the video.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDownloadedPartPlaysFromItsFile() throws Exception {
        // A part plays from disk when a file named after its content, without folder or extension,
        // exists under the app's Videos folder on external storage. So "lessons/drying-beans.mp4"
        // maps to ".../Videos/drying-beans".
        File video = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Videos/drying-beans");
        video.getParentFile().mkdirs();
        assertTrue(video.createNewFile());
        Part part = new Part();
        part.setExtContent("lessons/drying-beans.mp4");
        Intent intent = new Intent(context(), VideoPlayerActivity.class).putExtra("part", part);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

        SimpleExoPlayer player = player(activity);
        // A local file gets an extractor source with the file's URI instead of a stream, and a
        // part shows no article link.
        assertTrue(player.getMediaSource() instanceof ExtractorMediaSource);
        assertEquals(Uri.fromFile(video), player.getMediaSource().getUri());
        assertEquals(View.GONE, activity.findViewById(R.id.read_article).getVisibility());
    }

    @Test
    public void fullScreenTurnsToLandscapeAndBackReturnsToPortrait() {
        ActivityController<VideoPlayerActivity> controller = openVideoPost("pruning-cocoa.mp4");
        VideoPlayerActivity activity = controller.get();

        // The full-screen button requests landscape, and the configuration change then delivers
        // landscape to the activity.
        activity.findViewById(R.id.exo_fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance after the change shows the activity handles the rotation itself
        // instead of being recreated. Its icon then shows the shrink drawable.
        assertEquals(activity, controller.get());
        ImageView icon = activity.findViewById(R.id.exo_fullscreen_icon);
        assertEquals(R.drawable.ic_fullscreen_skrink, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // In full screen, Back returns to portrait rather than finishing the activity.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingAndComingBackCarriesOnWhereTheVideoStopped() {
        ActivityController<VideoPlayerActivity> controller = openVideoPost("pruning-cocoa.mp4");
        SimpleExoPlayer first = player(controller.get());
        // A position of 42000 ms and a paused state are set so the test can check that both
        // survive.
        first.seekTo(42000);
        first.setPlayWhenReady(false);

        // Stopping drops the player and starting builds a new one, seeded with the saved position
        // and the play-when-ready flag.
        controller.pause().stop().start().resume();

        SimpleExoPlayer second = player(controller.get());
        assertNotSame(first, second);
        assertEquals(42000, second.getCurrentPosition());
        assertFalse(second.getPlayWhenReady());
    }
}
