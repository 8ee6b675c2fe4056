/*
 * Shows a full-screen search dialog over the current screen with a text box, a list of recent
 * searches and a list of post results that can play media through one shared MediaPlayer. Typing a
 * term and confirming, or picking a recent entry, goes through doSearch, which saves the term,
 * hides the recent list and calls getSearchPosts; that sends a multipart request and passes the
 * parsed posts to setSearchData, which shows them in a new PostAdapter. Three broadcast receivers
 * let other components start a search, close the dialog or stop playback; they are registered only
 * between onResume and onPause. The player is created in onCreateView and released in onDetach, so
 * any use must fall between those two calls.
 */
package co.altaria.cocoalink.fragment;

import android.app.Dialog;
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
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.PostAdapter;
import co.altaria.cocoalink.adapter.RecentSearchAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.cache.PostsCache;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A DialogFragment that acts as its own click listener for the search and close icons; its refresh
 * listener method has an empty body.
 */
public class FragmentSearch extends DialogFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    ApplicationController application;

    RecyclerView recyclerViewRecentItems, recyclerViewSearchItems;
    View divider, rootView;
    RelativeLayout rootLayout;
    ImageView searchImg, closeImg;
    EditText searchTxt;
    Typeface tf;
    LinearLayoutManager linearLayoutManagerRecentItems;
    LinearLayoutManager linearLayoutManagerSearchItems;
    InputMethodManager inputMethodManager;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Each receiver is created in onCreateView and must exist before onResume registers it,
     * because onPause unregisters all three unconditionally.
     */
    SelectedRecentSearchBroadCastReceiver selectedRecentSearchBroadCastReceiver;
    DismissFragmentSearchBroadCastReceiver dismissFragmentSearchBroadCastReceiver;
    StopMediaPlayerBroadCastReceiver stopMediaPlayerBroadCastReceiver;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    /**
     * One player serves every result row, because setSearchData hands it to PostAdapter; the
     * fragment stops it on pause, detach, destroy and on the stop broadcast.
     */
    MediaPlayer player;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps this object across activity recreation, so this method and the
        // preferences set up here run once, while onCreateView runs again for each new view.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, R.style.MaterialSearch);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is subclassed only so the back key can be handled in two stages.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // The first back press only drops focus, the keyboard and the recent list; once
                // that list is hidden, the next press runs the conceal animation, which is given
                // the dialog.
                if (recyclerViewRecentItems.getVisibility() == View.VISIBLE) {
                    searchTxt.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
                    divider.setVisibility(View.GONE);
                    recyclerViewRecentItems.setVisibility(View.GONE);
                } else {
                    StaticUtils.circularConcealView(rootLayout, 3, null, getDialog());
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        linearLayoutManagerRecentItems = new LinearLayoutManager(getActivity());
        linearLayoutManagerSearchItems = new LinearLayoutManager(getActivity());
        application = (ApplicationController) getActivity().getApplication();
        selectedRecentSearchBroadCastReceiver = new SelectedRecentSearchBroadCastReceiver();
        dismissFragmentSearchBroadCastReceiver = new DismissFragmentSearchBroadCastReceiver();
        stopMediaPlayerBroadCastReceiver = new StopMediaPlayerBroadCastReceiver();
        inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A fresh player is made for every new view, matching the release in onDetach.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        divider = rootView.findViewById(R.id.divider);
        recyclerViewSearchItems = (RecyclerView) rootView.findViewById(R.id.recycler_view_search_items);
        recyclerViewRecentItems = (RecyclerView) rootView.findViewById(R.id.recycler_view_recent_items);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setEnabled(false);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);
        searchImg = (ImageView) rootView.findViewById(R.id.search_img);
        closeImg = (ImageView) rootView.findViewById(R.id.close_img);
        searchTxt = (EditText) rootView.findViewById(R.id.search_txt);
        searchTxt.setTypeface(tf);

        // The keyboard is forced open and the text box focused so typing can start at once, and
        // showRecentSearch fills the recent list before any search has run.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        searchTxt.requestFocus();
        showRecentSearch();

        // Reveal the search layout once it has been laid out
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        // The listener removes itself after its first call, so the reveal animation runs once,
        // after the layout has real sizes to animate from.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            StaticUtils.circularRevealView(rootLayout, 3);
                            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
            );
        }

        searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action starts a search; returning true consumes it, and any
                // other action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        searchTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus decides whether the recent list is shown: gaining it rebuilds and shows
                // the list, losing it hides the list and its divider.
                if (hasFocus) {
                    showRecentSearch();
                } else {
                    divider.setVisibility(View.GONE);
                    recyclerViewRecentItems.setVisibility(View.GONE);
                }
            }
        });

        searchImg.setOnClickListener(this);
        closeImg.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Receivers go on the activity, so they must be unregistered from that same activity
            // in onPause; the same null check on both sides keeps the register and unregister
            // calls paired.
            getActivity().registerReceiver(selectedRecentSearchBroadCastReceiver,
                    new IntentFilter("co.altaria.cocoalink.SELECTED_RECENT_SEARCH_BROADCAST"));
            getActivity().registerReceiver(dismissFragmentSearchBroadCastReceiver,
                    new IntentFilter("co.altaria.cocoalink.DISMISS_FRAGMENT_SEARCH_BROADCAST"));
            getActivity().registerReceiver(stopMediaPlayerBroadCastReceiver,
                    new IntentFilter("co.altaria.cocoalink.STOP_MEDIA_PLAYER_BROADCAST"));
        }
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(selectedRecentSearchBroadCastReceiver);
            getActivity().unregisterReceiver(dismissFragmentSearchBroadCastReceiver);
            getActivity().unregisterReceiver(stopMediaPlayerBroadCastReceiver);
        }
        // Playback stops whenever the fragment leaves the foreground, which also covers the dialog
        // being concealed.
        if (player.isPlaying()) {
            player.stop();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        if (player.isPlaying()) {
            player.stop();
        }
        // The next view (onCreateView) makes its own player
        player.release();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (player.isPlaying()) {
            player.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Tapping the search icon behaves exactly like the keyboard Done action; the close icon
        // hides the keyboard before the conceal animation runs.
        switch (v.getId()) {
            case R.id.search_img:
                doSearch();
                break;
            case R.id.close_img:
                inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
                StaticUtils.circularConcealView(rootLayout, 3, null, getDialog());
                break;
        }
    }

    @Override
    public void onRefresh() {

    }

    // Shows recent search list based on user's last searches
    public void showRecentSearch() {

        // Earlier results stay visible under the recent list only if the results list has rows;
        // before any search, or after one with no posts, the results area stays hidden.
        if (recyclerViewSearchItems.getChildCount() > 0) {
            recyclerViewSearchItems.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerViewSearchItems.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
        }

        // Get Recent Searches
        ArrayList<String> recent_searches_array = StaticUtils.getRecentSearches(getActivity());

        // Reverse Array
        Collections.reverse(recent_searches_array);

        Log.d("Cocoalink 2.0", "Recent Search Items Size: " + recent_searches_array.size());

        // A new RecentSearchAdapter is built on every call, so the list always matches what is
        // stored; with no stored searches the list and its divider are hidden instead of shown
        // empty.
        if (recent_searches_array.size() > 0) {
            RecentSearchAdapter searchAdapter = new RecentSearchAdapter(getActivity(),
                    application, recent_searches_array);
            recyclerViewRecentItems.setLayoutManager(linearLayoutManagerRecentItems);
            recyclerViewRecentItems.setAdapter(searchAdapter);
            divider.setVisibility(View.VISIBLE);
            recyclerViewRecentItems.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
            recyclerViewRecentItems.setVisibility(View.GONE);
        }
    }

    // Performs the search action using search text
    public void doSearch() {
        // Blank or whitespace-only input does nothing, for example "   " trims to "" and returns
        // here, so empty terms are neither saved nor sent.
        if (searchTxt.getText().toString().trim().isEmpty())
            return;
        // Save search to recent searches
        StaticUtils.addRecentSearch(getActivity(), searchTxt.getText().toString().trim());
        // Clearing focus makes the focus listener hide the recent list too; the explicit hides
        // below still apply if the box was not focused.
        searchTxt.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
        divider.setVisibility(View.GONE);
        recyclerViewRecentItems.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        // The trimmed text is read again here, so the saved term and the term sent to the server
        // are the same string.
        getSearchPosts(searchTxt.getText().toString().trim());
    }

    // Fetches post to show in the UI using search term
    public void getSearchPosts(final String searchTerm) {
        // The spinner is turned on before the request, and every branch of the callback turns it
        // off again: success, server error, parse failure and request failure.
        swipeRefreshLayout.setRefreshing(true);
        // Build the request URL
        final String _URL = "https://cocoalink.example/api/posts/search";

        Log.d("Cocoalink 2.0", "Sync Search Url: " + _URL);
        Log.d("Cocoalink 2.0", "Sync Search Term: " + searchTerm);
        Log.d("Cocoalink 2.0", "Sync User Id: " + prefs.getString("user_id", ""));

        // Ion.with(this) ties the request to this fragment; the term and the stored user id go as
        // multipart form fields, and the id is sent empty if none was ever saved.
        Ion.with(this)
                .load(_URL).setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("search_term", searchTerm)
                .setMultipartParameter("user_id", prefs.getString("user_id", ""))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A null result means the request failed, so only then is the exception
                        // examined: an IOException shows the network message and anything else the
                        // generic one.
                        if (result != null) {
                            try {
                                String JSON = result.toString();
                                Log.d("Cocoalink 2.0", "Posts JSON: " + JSON);
                                // The Gson object is turned back into text and parsed with
                                // org.json, so a missing "status", "status_code" or "posts" key
                                // throws and ends in the catch block's generic message.
                                JSONObject jsonObject = new JSONObject(JSON);


                                // Get data
                                String status = jsonObject.getString("status");
                                String status_code = jsonObject.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + status_code);

                                // Only the string "1000" counts as success; any other code shows
                                // the server's "error_text" value as the toast.
                                if (status_code.equals("1000")) {

                                    JSONArray posts_json_array = jsonObject.getJSONArray("posts");

                                    Log.d("Cocoalink 2.0", "Posts data: " + posts_json_array.toString());
                                    Log.d("Cocoalink 2.0", "Posts data size: " + posts_json_array.length());

                                    // Parse posts from the JSON array
                                    PostsCache postsCache = new PostsCache();
                                    // PostsCache turns the JSON array into Post objects, and the
                                    // spinner is turned off only after they are handed to the
                                    // adapter.
                                    ArrayList<Post> postsArrayList = postsCache.getPosts(posts_json_array);

                                    // Set search data
                                    setSearchData(postsArrayList);
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(getActivity(), jsonObject.getString("error_text"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            if (e instanceof IOException) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.network_unavailable),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened),
                                        Toast.LENGTH_SHORT).show();
                            }

                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }

    public void setSearchData(ArrayList<Post> postsArrayList) {

        // Each search gets a new adapter, so new results replace the old ones instead of adding to
        // them; the shared player is passed in so playback in rows follows this fragment's stop
        // and release calls.
        PostAdapter postAdapter = new PostAdapter(getActivity(),
                application, postsArrayList, null,
                null, 0,
                "", null, player, false);
        recyclerViewSearchItems.setLayoutManager(linearLayoutManagerSearchItems);
        recyclerViewSearchItems.setAdapter(postAdapter);
        Log.d("Cocoalink 2.0", "Posts adapter count: " + postAdapter.getItemCount());
        // Results and the recent list are never shown together after a search, so the recent list
        // and divider are hidden as the results appear.
        divider.setVisibility(View.GONE);
        recyclerViewRecentItems.setVisibility(View.GONE);
        recyclerViewSearchItems.setVisibility(View.VISIBLE);
    }

    private class SelectedRecentSearchBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The chosen recent term is written into the box and searched as if typed; a missing
            // "text" extra leaves the box empty, so doSearch returns at once.
            searchTxt.setText(intent.getStringExtra("text"));
            doSearch();
        }
    }

    private class DismissFragmentSearchBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closing goes through performClick so the keyboard is hidden and the conceal
            // animation runs exactly as when the close icon is tapped.
            closeImg.performClick();
        }
    }

    private class StopMediaPlayerBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // stop is called only while playing, but reset always runs, putting the player back to
            // its idle state so a row can give it a new source.
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
        }
    }
}
