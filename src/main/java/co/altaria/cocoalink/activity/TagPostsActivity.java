/*
 * Shows the posts for a single tag, which arrives as a Serializable in the launching intent.
 * Cached posts are read from shared preferences under a key built from the tag id. Depending on
 * connectivity, the screen shows those cached posts, fetches fresh ones from the server with Ion,
 * or does both in that order. A successful fetch writes the returned array back to the same key
 * and rebuilds the list adapter. One MediaPlayer is owned by the activity and handed to every
 * adapter, and it is released in onDestroy. Two broadcast receivers are registered in onResume and
 * unregistered in onPause, so they only react while the screen is in the foreground.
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
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.PostAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.cache.PostsCache;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.model.Tag;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own swipe-to-refresh listener, so a pull-down gesture ends up in onRefresh
 * and then in getPosts.
 */
public class TagPostsActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener  {

    Typeface tf;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    Tag tag;
    Database db;

    ApplicationController application;
    LinearLayoutManager linearLayoutManager;

    AppAliveBroadcast appAliveBroadcast;
    StopMediaPlayerBroadCastReceiver stopMediaPlayerBroadCastReceiver;

    /**
     * Raw JSON array text read from preferences for the current tag. An empty string means nothing
     * has been cached yet for that tag.
     */
    String postsCache;

    /**
     * Replaced with a new list on every load rather than updated in place. setPosts then builds a
     * fresh adapter around whichever list is current.
     */
    ArrayList<Post> posts;
    PostAdapter adapter;

    Toolbar toolbar;
    TextView toolbarTitle;

    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;

    /**
     * A single player is shared by every adapter that setPosts creates. The activity stops it,
     * resets it through the stop broadcast, and releases it in onDestroy.
     */
    MediaPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recyclerview);

        tf = Typeface.createFromAsset(getAssets(),"Lato-Regular.ttf");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        application = (ApplicationController) getApplication();

        appAliveBroadcast = new AppAliveBroadcast();
        linearLayoutManager = new LinearLayoutManager(this);

        stopMediaPlayerBroadCastReceiver = new StopMediaPlayerBroadCastReceiver();

        posts = new ArrayList<>();

        // The stream type is set once, before any data source is given to the player.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        db = new Database(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_close));

        // The launching intent must carry a Tag under the "tag" extra, because both the toolbar
        // title and the cache key dereference it.
        tag = (Tag) getIntent().getSerializableExtra("tag");

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        toolbarTitle.setText(tag.getName());
        toolbarTitle.setTypeface(tf, Typeface.BOLD);

        // loadPosts runs last because it uses the refresh layout and the recycler view bound
        // above.
        loadPosts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Refresh and search are hidden here, which leaves the swipe gesture as the only way to
        // reload the list.
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button shows the close icon set in onCreate and simply finishes the screen.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // These calls must mirror the registrations in onResume. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, so the two methods stay paired.
        unregisterReceiver(stopMediaPlayerBroadCastReceiver);
        unregisterReceiver(appAliveBroadcast);

        // Playback stops whenever the screen leaves the foreground. The player is kept so it can
        // be reused after onResume.
        if(player.isPlaying()){
            player.stop();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(player.isPlaying()){
            player.stop();
        }
        // After release the player cannot be used again. By this point onPause has already
        // unregistered the stop receiver, so that receiver no longer touches the player.
        player.release();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A log row is written only when getAppLog("") finds nothing and a user id is stored. The
        // isEmpty check keeps parseInt from being given an empty string.
        if(db.open().getAppLog("") == null && !prefs.getString("user_id", "").isEmpty()) {
            db.insertAppLog(Integer.parseInt(prefs.getString("user_id", "")), StaticUtils.getCurrentTimeStamp(), "", "", 0);
        }

        db.close();

        // Both receivers listen only between onResume and onPause.
        registerReceiver(stopMediaPlayerBroadCastReceiver, new IntentFilter("co.altaria.cocoalink.STOP_MEDIA_PLAYER_BROADCAST"));
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    @Override
    public void onRefresh() {
        if(ConnectivityReceiver.isConnected()) {
            getPosts();
        }
        else {
            // The gesture has already started the spinner, so it must be stopped here when there
            // is no network to fetch from.
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(TagPostsActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * There are four cases. Online with an empty cache, it only fetches. Online with a cache, it
     * shows the cache and then fetches. Offline with a cache, it shows the cache only. Offline
     * with no cache, it shows a toast. For example, a tag with id 7 reads the key
     * "posts_cache-tag:7".
     */
    public void loadPosts() {
        postsCache = prefs.getString("posts_cache-tag:"+tag.getId(), "");

        if (ConnectivityReceiver.isConnected()) {
            if(postsCache.isEmpty()) {
                getPosts();
            }
            else {
                try {
                    swipeRefreshLayout.setRefreshing(true);

                    JSONArray postsArray = new JSONArray(postsCache);
                    Log.d("Cocoalink 2.0", "Posts data: " + postsArray.toString());
                    Log.d("Cocoalink 2.0", "Posts data size: " + postsArray.length());

                    // clear() empties the list the previous adapter still holds. The new list then
                    // comes from PostsCache, built from the cached array.
                    posts.clear();
                    posts = new PostsCache().getPosts(postsArray);

                    setPosts();

                    // The spinner is turned off here and then turned back on straight away by
                    // getPosts.
                    swipeRefreshLayout.setRefreshing(false);

                    // This fetch runs after the cached posts are on screen, so the list shows
                    // something while the request is in flight.
                    getPosts();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if(!ConnectivityReceiver.isConnected() && !postsCache.isEmpty()) {
            try {
                swipeRefreshLayout.setRefreshing(true);

                JSONArray postsArray = new JSONArray(postsCache);
                Log.d("Cocoalink 2.0", "Posts data: " + postsArray.toString());
                Log.d("Cocoalink 2.0", "Posts data size: " + postsArray.length());

                posts.clear();
                posts = new PostsCache().getPosts(postsArray);

                setPosts();

                swipeRefreshLayout.setRefreshing(false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(TagPostsActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the stored user id and the tag id as multipart parameters and parses the JSON reply in
     * the callback. An empty user id is sent as an empty string.
     */
    public void getPosts() {
        swipeRefreshLayout.setRefreshing(true);

        String userId = prefs.getString("user_id", "");

        Log.d("Cocoalink 2.0", "Sync Url: " + "https://api.example/api/tag/posts");
        Log.d("Cocoalink 2.0", "Sync User Id: " + userId);
        Log.d("Cocoalink 2.0", "Sync Tag Id: " + tag.getId());

        Ion.with(this)
                .load("https://api.example/api/tag/posts")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("user_id", userId)
                .setMultipartParameter("tag_id", ""+tag.getId())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A null result means the request failed, and e holds the cause. Otherwise
                        // the body is re-parsed with org.json to read the status fields.
                        if(result != null) {
                            try {
                                String stringResult = result.toString();
                                Log.d("Cocoalink 2.0", "Posts JSON: " + stringResult);

                                JSONObject jsonObject = new JSONObject(stringResult);

                                String status = jsonObject.getString("status");
                                String statusCode = jsonObject.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                // Only status_code "1000" updates the cache and the list. Any
                                // other code leaves the current list as it is and shows the
                                // server's error_text.
                                if (statusCode.equals("1000")) {
                                    JSONArray postsArray = jsonObject.getJSONArray("posts");
                                    Log.d("Cocoalink 2.0", "Posts data: " + postsArray.toString());
                                    Log.d("Cocoalink 2.0", "Posts data size: " + postsArray.length());

                                    // The cache is overwritten only on success, so a failed call
                                    // keeps the last good array. commit writes synchronously
                                    // before the list is rebuilt.
                                    edit.putString("posts_cache-tag:"+tag.getId(), postsArray.toString());
                                    edit.commit();

                                    posts.clear();
                                    posts = new PostsCache().getPosts(postsArray);

                                    setPosts();

                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                else {
                                    swipeRefreshLayout.setRefreshing(false);
                                    // If error_text is missing, getString throws, and the catch
                                    // below shows the generic message instead.
                                    Toast.makeText(TagPostsActivity.this, jsonObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(TagPostsActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            swipeRefreshLayout.setRefreshing(false);

                            // An IOException is reported as a network problem. Any other failure
                            // gets the generic message.
                            if(e instanceof IOException) {
                                Toast.makeText(TagPostsActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(TagPostsActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }

                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }

    /**
     * A new adapter is created on every call instead of notifying the old one. The same layout
     * manager instance is attached each time.
     */
    public void setPosts() {
        // The activity's player is passed in, so any audio an item plays goes through the instance
        // this screen stops and releases.
        adapter = new PostAdapter(this, application, posts, null, null, 0, "", null, player, false);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Answers an alive ping by broadcasting action "alive" with this screen's name. It is
     * registered only while resumed, so a reply means this screen is in the foreground.
     */
    private class AppAliveBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [TagPostsActivity]");

            Intent i = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            i.putExtra("action", "alive");
            i.putExtra("from", "TagPostsActivity");
            sendBroadcast(i);
        }
    }

    /**
     * Stops any playback and then resets the player to its idle state, which works whether or not
     * it was playing. After the reset a new data source can be set.
     */
    private class StopMediaPlayerBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if(player.isPlaying()){
                player.stop();
            }

            player.reset();
        }
    }
}
