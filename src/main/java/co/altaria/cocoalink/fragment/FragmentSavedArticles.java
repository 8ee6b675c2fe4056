/*
 * Lists posts read from the local Database in a RecyclerView through PostAdapter, sharing one
 * MediaPlayer with the adapter so a post's audio plays through this fragment. The list is rebuilt
 * in onResume, and the stop-media receiver is registered there and unregistered in onPause, so it
 * listens only while the fragment is resumed. The toolbar's home button sends an open-drawer
 * broadcast rather than going up, and the player is released in onDestroy.
 */
package co.altaria.cocoalink.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.PostAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.database.Database;

/**
 * The articles saved for offline reading, newest first (the drawer's saved articles): each opens
 * from the database and can be deleted with its media.
 */
public class FragmentSavedArticles extends Fragment {

    RecyclerView recyclerView;
    /**
     * One player for the fragment's whole life: it is handed to every PostAdapter built in
     * onResume and released only in onDestroy, so it must not be used after that.
     */
    MediaPlayer player = new MediaPlayer();

    /** Closing the audio pop-up stops its post. */
    BroadcastReceiver stopMediaPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (player.isPlaying()) {
                player.stop();
            }
            // reset() runs even when nothing is playing, returning the player to its idle state so
            // a new data source can be set on it next time.
            player.reset();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_recyclerview, container, false);
        setHasOptionsMenu(true);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        ((TextView) rootView.findViewById(R.id.toolbar_title)).setText(R.string.saved_articles);
        // Saved articles come only from the database, so pull-to-refresh is turned off.
        rootView.findViewById(R.id.swipe_refresh_layout).setEnabled(false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return rootView;
    }

    /** Read again on each return, so an article saved meanwhile shows. */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(stopMediaPlayerReceiver, new IntentFilter("co.altaria.cocoalink.STOP_MEDIA_PLAYER_BROADCAST"));
        // The database is open only while the posts are fetched; getPosts() runs before close().
        Database db = new Database(getActivity()).open();
        // Each resume builds a new adapter over a fresh query instead of updating the old one, so
        // articles deleted or added elsewhere show up.
        recyclerView.setAdapter(new PostAdapter(getActivity(), (ApplicationController) getActivity().getApplication(),
                db.getPosts(), null, null, 0, "", null, player, true));
        db.close();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(stopMediaPlayerReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home is shown with the menu icon, so a tap sends the open-drawer broadcast instead
            // of going up; the event still goes on to the superclass.
            getActivity().sendBroadcast(new Intent("co.altaria.cocoalink.OPEN_DRAWER_BROADCAST"));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Frees the player's native resources; by this point onPause has already unregistered the
        // receiver that uses it.
        player.release();
        super.onDestroy();
    }
}
