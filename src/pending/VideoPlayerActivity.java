// Placeholder until the video issue brings activity/VideoPlayerActivity.java into the build.
package co.altaria.cocoalink.activity;

public class VideoPlayerActivity extends android.support.v7.app.AppCompatActivity {
}
