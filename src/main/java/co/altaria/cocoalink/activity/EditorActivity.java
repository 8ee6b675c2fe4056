/*
 * Shows one editor's profile and posts in a RecyclerView, first from a JSON response cached in
 * SharedPreferences and then from a fresh server reply fetched with Ion. loadEditor chooses
 * between the cache and the network at start, and getEditor posts the request and rewrites the
 * cache on success. Both paths rebuild the shared posts list and hand it to setEditor, which
 * installs a new PostAdapter. A single MediaPlayer is created here, passed to the adapter, stopped
 * by a broadcast or on pause, and released in onDestroy. Two receivers are registered in onResume
 * and unregistered in onPause, so those calls must stay paired.
 */
package co.altaria.cocoalink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import co.altaria.cocoalink.cache.EditorCache;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Editor;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditorActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    ApplicationController application;
    SharedPreferences prefs;
    /**
     * Shared preferences editor that getEditor uses to write the cached response.
     */
    SharedPreferences.Editor edit;
    LinearLayoutManager linearLayoutManager;
    /**
     * Read from the "editor_id" extra, defaulting to 0, and used both in the cache key and as the
     * request parameter.
     */
    int editorId;
    /**
     * Raw JSON last cached for this editor, or an empty string when nothing has been stored under
     * its key.
     */
    String editorCache;
    String editorName;
    Editor editor;
    /**
     * Backing list for the adapter, cleared and refilled in place, with a placeholder Post at
     * index 0 ahead of the editor's posts.
     */
    ArrayList<Post> posts;
    Toolbar toolbar;
    TextView toolbarTitle;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    PostAdapter adapter;
    StopMediaPlayerBroadCastReceiver stopMediaPlayerBroadCastReceiver;
    /**
     * One player shared with the adapter; it lives from onCreate until release in onDestroy, and
     * nothing may touch it after that.
     */
    MediaPlayer player;
    AppAliveBroadcast appAliveBroadcast;
    Database db;
    Typeface tf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);


        // The typeface is loaded from an app asset and is used only for the bold toolbar title.
        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        application = (ApplicationController) getApplication();
        linearLayoutManager = new LinearLayoutManager(this);
        stopMediaPlayerBroadCastReceiver = new StopMediaPlayerBroadCastReceiver();
        posts = new ArrayList<Post>();
        player = new MediaPlayer();
        // The stream type is set before any data source is given, since MediaPlayer accepts it
        // only before prepare.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        appAliveBroadcast = new AppAliveBroadcast();
        db = new Database(this);

        // get extras
        editorId = getIntent().getIntExtra("editor_id", 0);
        // May be null when the extra is absent; it is used only as the toolbar title.
        editorName = getIntent().getStringExtra("editor_name");

        // init widgets
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_close);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // init values
        toolbarTitle.setText(editorName);
        toolbarTitle.setTypeface(tf, Typeface.BOLD);
        // Must run after the swipe layout and recycler view are found above, because every loading
        // path drives both of them.
        loadEditor();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The shared main menu is reused with its refresh and both search actions hidden, so only
        // the home arrow, shown as a close icon, acts.
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the activity instead of navigating to a parent screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the shared player if it is playing and then resets it to idle, so the adapter must set
     * a new data source before the next playback.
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

    @Override
    protected void onPause() {
        // unregisterReceiver throws for a receiver that is not registered, so this relies on
        // onResume having registered both receivers first.
        unregisterReceiver(stopMediaPlayerBroadCastReceiver);

        // Playback is stopped but the player is not released, so the same instance can be used
        // again after the activity resumes.
        if (player.isPlaying()) {
            player.stop();
        }
        unregisterReceiver(appAliveBroadcast);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (player.isPlaying()) {
            player.stop();
        }
        // After release the player cannot be used again; both receivers are already gone, because
        // onPause runs before onDestroy.
        player.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check if the app log is still in existence
        if (db.open().getAppLog("") == null) {

            // re-insert the app log if missing
            if (!prefs.getString("user_id", "").isEmpty()) {
                db.insertAppLog(
                        Integer.parseInt(prefs.getString("user_id", "")),
                        StaticUtils.getCurrentTimeStamp(),
                        "",
                        "",
                        0);
            }

        }

        // close the database
        db.close();

        // Registered on every resume to pair with the two unregister calls in onPause.
        registerReceiver(stopMediaPlayerBroadCastReceiver, new IntentFilter("co.altaria.cocoalink.STOP_MEDIA_PLAYER_BROADCAST"));
        registerReceiver(appAliveBroadcast, new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));
    }

    @Override
    public void onClick(View v) {
        // Only reads the view id; no click is acted on.
        v.getId();
    }

    @Override
    public void onRefresh() {
        // re-sync
        if (ConnectivityReceiver.isConnected()) {
            getEditor();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chooses the source from connectivity and the cache. Online with no cache, it fetches. Online
     * with a cache, it shows the cache and then fetches. Offline with a cache, it shows only the
     * cache. Offline with no cache, it shows a toast and leaves the list empty.
     */
    public void loadEditor() {

        // get the cached editor data
        editorCache = prefs.getString("editor_cache-" + editorId, "");

        if (ConnectivityReceiver.isConnected()) {

            // check if the cached editor data is present
            if (editorCache.isEmpty()) {
                getEditor();

            } else {
                try {

                    // show swipe refresh layout
                    swipeRefreshLayout.setRefreshing(true);

                    // The cached text is the whole server response, so details and posts sit under
                    // "data". A parse error goes to the catch, which prints the trace; there the
                    // spinner is not dismissed and getEditor is not called.
                    JSONObject object = new JSONObject(editorCache);

                    // editor details
                    JSONObject editorDetailsObject = object.getJSONObject("data").getJSONObject("details");

                    // editor posts
                    JSONArray postsArray = object.getJSONObject("data").getJSONArray("posts");

                    // log the data
                    Log.d("Cocoalink 2.0", "Details data: " + editorDetailsObject.toString());
                    Log.d("Cocoalink 2.0", "Posts data: " + postsArray.toString());
                    Log.d("Cocoalink 2.0", "Posts data size: " + postsArray.length());

                    // construct the editor object
                    editor = new EditorCache().getEditor(editorDetailsObject, postsArray);

                    posts.clear();
                    // dummy item
                    posts.add(new Post(0, "", "", -1, "", "", 0, "", 0, "", "", "", "", "", "", 0, "", "", "", "", 0, 0, 0, 0, ""));

                    // editor posts iteration
                    for (Post p : editor.getPosts()) {
                        posts.add(p);
                    }

                    // set the editor
                    setEditor();

                    // dismiss swipe refresh layout
                    swipeRefreshLayout.setRefreshing(false);

                    // sync
                    getEditor();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (!ConnectivityReceiver.isConnected() && !editorCache.isEmpty()) {
            try {

                // show swipe refresh layout
                swipeRefreshLayout.setRefreshing(true);

                JSONObject object = new JSONObject(editorCache);

                // editor details
                JSONObject editorDetailsObject = object.getJSONObject("data").getJSONObject("details");

                // editor posts
                JSONArray postsArray = object.getJSONObject("data").getJSONArray("posts");

                // log the data
                Log.d("Cocoalink 2.0", "Details data: " + editorDetailsObject.toString());
                Log.d("Cocoalink 2.0", "Posts data: " + postsArray.toString());
                Log.d("Cocoalink 2.0", "Posts data size: " + postsArray.length());

                // construct the editor object
                editor = new EditorCache().getEditor(editorDetailsObject, postsArray);

                posts.clear();
                // dummy item
                posts.add(new Post(0, "", "", -1, "", "", 0, "", 0, "", "", "", "", "", "", 0, "", "", "", "", 0, 0, 0, 0, ""));

                // editor posts iteration
                for (Post p : editor.getPosts()) {
                    posts.add(p);
                }

                // set the editor
                setEditor();

                // dismiss swipe refresh layout
                swipeRefreshLayout.setRefreshing(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Posts user_id and editor_id as multipart parameters and parses the JSON reply
     * asynchronously. The spinner is shown before the request and cleared on every branch of the
     * callback.
     */
    public void getEditor() {

        // show swipe refresh layout
        swipeRefreshLayout.setRefreshing(true);

        String syncUrl = "https://app.example/api/editor";
        String userId = prefs.getString("user_id", "");

        // log the url and the params
        Log.d("Cocoalink 2.0", "Sync Url: " + syncUrl);
        Log.d("Cocoalink 2.0", "Sync User Id: "+ userId);
        Log.d("Cocoalink 2.0", "Sync Editor Id: "+ editorId);

        Ion.with(EditorActivity.this)
                .load(syncUrl)
                .setLogging("My Ion Logs",  Log.DEBUG)
                .setMultipartParameter("user_id", userId)
                .setMultipartParameter("editor_id", ""+editorId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // do stuff with the result or error

                        if (result != null) {
                            try {

                                // full result
                                String response = result.toString();

                                // log the result
                                Log.d("Cocoalink 2.0", "Posts JSON: " + response);
                                JSONObject object = new JSONObject(response);

                                // getString throws if "status" or "status_code" is absent, which
                                // lands in the catch below with the generic error toast. Any
                                // status_code other than "1000" leaves both the cache and the list
                                // unchanged and shows the server's error_text.
                                String status = object.getString("status");
                                String statusCode = object.getString("status_code");

                                // log the status:
                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                // check if the status code is successful
                                if (statusCode.equals("1000")) {

                                    // editor details
                                    JSONObject editorDetailsObject = object.getJSONObject("data").getJSONObject("details");

                                    // editor posts
                                    JSONArray postsArray = object.getJSONObject("data").getJSONArray("posts");

                                    // log the data
                                    Log.d("Cocoalink 2.0", "Details data: " + editorDetailsObject.toString());
                                    Log.d("Cocoalink 2.0", "Posts data: " + postsArray.toString());
                                    Log.d("Cocoalink 2.0", "Posts data size: " + postsArray.length());

                                    // cache the data
                                    edit.putString("editor_cache-" + editorId, object.toString());
                                    edit.commit();

                                    // construct the editor object
                                    editor = new EditorCache().getEditor(editorDetailsObject, postsArray);

                                    posts.clear();
                                    // dummy item
                                    posts.add(new Post(0, "", "", -1, "", "", 0, "", 0, "", "", "", "", "", "", 0, "", "", "", "", 0, 0, 0, 0, ""));

                                    // editor posts iteration
                                    for (Post p : editor.getPosts()) {
                                        posts.add(p);
                                    }

                                    // set the editor
                                    setEditor();

                                    // dismiss swipe refresh layout
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(EditorActivity.this, object.getString("error_text"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(EditorActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }

                        } else {

                            swipeRefreshLayout.setRefreshing(false);

                            if (e instanceof IOException) {
                                Toast.makeText(EditorActivity.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(EditorActivity.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                            // failed
                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });

    }

    /**
     * Builds a new PostAdapter on each call instead of updating the old one, so the list rebinds
     * from scratch. The adapter gets the posts list, the editor and the shared player.
     */
    public void setEditor() {

        adapter = new PostAdapter(this, application, posts, null, null, 0, "", editor, player, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Answers each app-alive broadcast with an "alive" broadcast naming this activity, and only
     * while it is registered between onResume and onPause.
     */
    private class AppAliveBroadcast extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [EditorActivity]");

            // respond to the app-alive call
            Intent aliveIntent = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            aliveIntent.putExtra("action", "alive");
            aliveIntent.putExtra("from", "EditorActivity");
            sendBroadcast(aliveIntent);
        }

    }
}
