/*
 * Shows a competition leaderboard: a header with the signed-in user's picture, name, points and
 * ordinal rank, and a RecyclerView of rankings that UsersCache builds from a JSON array. At start,
 * loadUsers draws any ranking array cached in the "competition_ranking_cache" preference and, when
 * online, fetches a fresh one. getUsers fetches the current week (last_week=0) and
 * getLastWeekUsers fetches last week (last_week=1). Each stores points, rank and the array back
 * into preferences and then calls setUser and setRanking, so the header and the list reflect what
 * was just stored. Horizontal swipes on the list switch weeks, tracked by isOnLeftTab, and
 * pull-to-refresh reloads the current week.
 */
package co.altaria.cocoalink.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.RankingAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.cache.UsersCache;
import co.altaria.cocoalink.model.Ranking;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.utility.StaticUtils;
import co.altaria.cocoalink.utility.SwipeTouchLister;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompetitionLeaderboard extends AppCompatActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    SharedPreferences prefs;
    /**
     * One editor shared by getUsers, getLastWeekUsers and showTutorial; the fetches persist with
     * commit, the tutorial flag with apply.
     */
    SharedPreferences.Editor edit;
    Typeface tf;

    ImageView achievementImg;
    TextView nameTxt, achievementTxt, pointsLabel, pointsTxt, rankLabel, rankTxt;
    CircularImageView imageView;
    RecyclerView recyclerView;
    RankingAdapter adapter;
    /**
     * Each load replaces this with a new list rather than filling it in place; setRanking builds
     * its adapter from whatever list the field holds when it is called, so it has to run after
     * each reassignment.
     */
    ArrayList<Ranking> rankings;
    LinearLayoutManager linearLayoutManager;
    ApplicationController application;
    LinearLayout currentScores, lastWeekWinners;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Raw JSON array text read in loadUsers; empty when nothing has been cached yet.
     */
    String rankingCache;
    /**
     * True while the current week is shown, false for last week; the swipe handlers check it so a
     * second swipe in the same direction does not fetch again.
     */
    boolean isOnLeftTab = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_leaderboard);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        application = (ApplicationController) this.getApplication();
        linearLayoutManager = new LinearLayoutManager(this);
        rankings = new ArrayList<>();

        // Must run before the typeface calls, setUser and loadUsers, all of which use the view
        // fields it assigns.
        initViews();

        // set typefaces
        // Normal
        pointsLabel.setTypeface(tf);
        rankLabel.setTypeface(tf);
        // Bold
        pointsTxt.setTypeface(tf, Typeface.BOLD);
        rankTxt.setTypeface(tf, Typeface.BOLD);
        nameTxt.setTypeface(tf, Typeface.BOLD);
        achievementTxt.setTypeface(tf, Typeface.BOLD);

        // Draws the header from stored values before any network reply, so the last known points
        // and rank appear at once; the fetch calls setUser again with fresh values.
        setUser();
        loadUsers();

        // Right swipe returns to the current week and left swipe moves to last week; vertical
        // swipes do nothing.
        recyclerView.setOnTouchListener(new SwipeTouchLister(CompetitionLeaderboard.this) {
            @Override
            public void onSwipeRight() {
                Log.d("swipe", "right");
                // Acts only when leaving the last-week tab: it fetches the current week and swaps
                // the highlight, with colorPrimary on the selected tab and white on the other.
                if (!isOnLeftTab) {
                    getUsers();
                    isOnLeftTab = true;
                    lastWeekWinners.setBackgroundColor(getResources().getColor(R.color.white));
                    currentScores.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            }

            @Override
            public void onSwipeLeft() {
                Log.d("swipe", "left");
                // Acts only when leaving the current-week tab; it also makes the last-week tab
                // visible, and nothing in this class hides it again.
                if (isOnLeftTab) {
                    getLastWeekUsers();
                    isOnLeftTab = false;
                    currentScores.setBackgroundColor(getResources().getColor(R.color.white));
                    lastWeekWinners.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    lastWeekWinners.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSwipeTop() {
            }

            @Override
            public void onSwipeBottom() {
            }

        });
        // Runs after the list is set up because the showcase targets the recycler view.
        showTutorial();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the view fields and wires pull-to-refresh to this activity's onRefresh.
     */
    void initViews() {
        pointsLabel = (TextView) findViewById(R.id.points_label);
        pointsTxt = (TextView) findViewById(R.id.points);
        rankLabel = (TextView) findViewById(R.id.rank_label);
        rankTxt = (TextView) findViewById(R.id.rank);
        imageView = (CircularImageView) findViewById(R.id.image);
        nameTxt = (TextView) findViewById(R.id.name);
        achievementTxt = (TextView) findViewById(R.id.achievement_txt);
        achievementImg = (ImageView) findViewById(R.id.achievement_img);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        currentScores = (LinearLayout) findViewById(R.id.current_scores);
        lastWeekWinners = (LinearLayout) findViewById(R.id.last_week);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Reloads the current week whichever tab is showing and leaves isOnLeftTab unchanged. Offline,
     * it turns the spinner off straight away, since no request will end it.
     */
    @Override
    public void onRefresh() {
        if (ConnectivityReceiver.isConnected()) {
            getUsers();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the header only from preferences. Missing values show as empty text and 0 points, and
     * rank 0, which the fetches store when the server's rank is null, is passed to
     * StaticUtils.getOrdinal like any other number. The achievement line is always the fixed
     * read_competition_details string.
     */
    public void setUser() {
        application.setCircleImageWithGlide(CompetitionLeaderboard.this, prefs.getString("user_image", ""), imageView);
        nameTxt.setText(prefs.getString("user_name", ""));
        pointsTxt.setText(String.valueOf(prefs.getInt("competition_user_total_points", 0)));
        achievementTxt.setText(getString(R.string.read_competition_details));
        rankTxt.setText(StaticUtils.getOrdinal(prefs.getInt("competition_user_rank", 0)));
    }

    /**
     * Four cases: online with no cache fetches; online with a cache draws it, then fetches;
     * offline with a cache draws it only; offline with nothing cached shows a toast. A cache that
     * fails to parse is only logged, and in the online case the fetch inside the same try is then
     * skipped.
     */
    public void loadUsers(){
        rankingCache = prefs.getString("competition_ranking_cache", "");

        if(ConnectivityReceiver.isConnected()) {
            if (rankingCache.isEmpty()) {
                getUsers();
            } else {
                try {
                    // The spinner covers the parse of the cached array.
                    swipeRefreshLayout.setRefreshing(true);

                    JSONArray rankingData = new JSONArray(rankingCache);
                    Log.d("Cocoalink 2.0", "Ranking data: " + rankingData.toString());
                    rankings.clear();
                    rankings = new UsersCache().getUsers(rankingData);

                    setUser();
                    setRanking();

                    // Turned off before getUsers, which turns it on again for the network request.
                    swipeRefreshLayout.setRefreshing(false);
                    // get new list
                    getUsers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(!ConnectivityReceiver.isConnected() && !rankingCache.isEmpty()) {
            // Offline, the cached array is the only source and no request is made.
            try {
                swipeRefreshLayout.setRefreshing(true);

                JSONArray rankingData = new JSONArray(rankingCache);
                Log.d("Cocoalink 2.0", "Ranking data: " + rankingData.toString());
                rankings.clear();
                rankings = new UsersCache().getUsers(rankingData);

                setUser();
                setRanking();

                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The request is asynchronous; everything after the response happens in the callback,
     * including turning the spinner off on every path.
     */
    public void getUsers(){
        Log.e("fetching this week", "lastweek");
        swipeRefreshLayout.setRefreshing(true);

        // The stored user_id is appended to the path; if none is stored, that segment is empty.
        String syncUrl = "https://app.example/api/competition/user/" + prefs.getString("user_id", "");
        syncUrl = syncUrl + "?last_week=" + 0;

        Log.d("Cocoalink 2.0", "Sync Url: " + syncUrl);
        Ion.with(this).load(syncUrl).setLogging("My Ion Logs", Log.DEBUG).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A null result means the request itself failed: an IOException gets the
                // network-unavailable message and any other error the generic one.
                if (result != null) {
                    try {
                        String rankingJson = result.toString();
                        Log.d("Cocoalink 2.0", "Ranking JSON: " + rankingJson);
                        // Converts Gson's JsonObject to org.json so the ranking array can be
                        // stored as text and passed to UsersCache as a JSONArray.
                        JSONObject rankingObject = new JSONObject(rankingJson);

                        // getString throws when status or status_code is absent, which lands in
                        // the catch below with the generic error toast.
                        String status = rankingObject.getString("status");
                        String statusCode = rankingObject.getString("status_code");
                        Log.d("Cocoalink 2.0", "status: " + status);
                        Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                        // Only "1000" is handled. For any other code nothing is stored, the
                        // list is not redrawn and the server's error_text is shown.
                        if (statusCode.equals("1000")) {
                            // get the signed in user details
                            JSONObject data = rankingObject.getJSONObject("data");
                            // details and points are required; if either is absent, the catch
                            // handles it.
                            JSONObject details = data.getJSONObject("details");
                            JSONObject points = data.getJSONObject("points");

                            // id, name and phone are required, while a null or absent email or
                            // profile_image becomes "".
                            String id = details.getString("id");
                            String name = details.getString("name");
                            String phone = details.getString("phone");
                            String email = (details.isNull("email")) ? "" : details.getString("email");
                            String image = (details.isNull("profile_image")) ? "" : details.getString("profile_image");

                            // A null or absent value falls back: total_points to 0, achievement to
                            // "", achievement_id to 1 and rank to 0. Of these, only totalPoints
                            // and rank are stored; the rest are only logged.
                            int totalPoints = (points.isNull("total_points")) ? 0 : points.getInt("total_points");
                            String achievement = (points.isNull("achievement")) ? "" : points.getString("achievement");
                            int achievementId = (points.isNull("achievement_id")) ? 1 : points.getInt("achievement_id");
                            int rank = (points.isNull("rank")) ? 0 : points.getInt("rank");

                            Log.d("Cocoalink 2.0", "Ranking id: " + id);
                            Log.d("Cocoalink 2.0", "Ranking name: " + name);
                            Log.d("Cocoalink 2.0", "Ranking email: " + email);
                            Log.d("Cocoalink 2.0", "Ranking phone: " + phone);
                            Log.d("Cocoalink 2.0", "Ranking image: " + image);
                            Log.d("Cocoalink 2.0", "Ranking account type: " + 2);
                            Log.d("Cocoalink 2.0", "Total Points: " + totalPoints);
                            Log.d("Cocoalink 2.0", "Achievement: " + achievement);
                            Log.d("Cocoalink 2.0", "Achievement Id: " + achievementId);
                            Log.d("Cocoalink 2.0", "Rank: " + rank);
                            JSONArray rankingData = rankingObject.getJSONObject("data").getJSONArray("ranking");
                            Log.d("Cocoalink 2.0", "Ranking data: " + rankingData.toString());

                            // Saved before redrawing because setUser reads the header from
                            // preferences, and loadUsers draws this array on the next start.
                            // commit writes synchronously.
                            edit.putInt("competition_user_total_points", totalPoints);
                            edit.putInt("competition_user_rank", rank);
                            edit.putString("competition_ranking_cache", rankingData.toString());
                            edit.commit();

                            // Swaps in the newly parsed list, then rebuilds header and adapter
                            // from it.
                            rankings.clear();
                            rankings = new UsersCache().getUsers(rankingData);

                            setUser();
                            setRanking();

                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            // error_text is required here; if it is absent, the catch shows the
                            // generic message instead.
                            Toast.makeText(CompetitionLeaderboard.this, rankingObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        // Reached by any missing key or type mismatch in the parsing above.
                        ex.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(CompetitionLeaderboard.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();

                    }

                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    if (e instanceof IOException){
                        Toast.makeText(CompetitionLeaderboard.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(CompetitionLeaderboard.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                    }
                    Log.e("Ion Exception", "wtf", e);
                }

            }
        });


    }

    /**
     * Builds a fresh adapter over the current rankings on each call instead of notifying the old
     * one, and reattaches the same layout manager.
     */
    public void setRanking(){
        adapter = new RankingAdapter(this, rankings);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    public void readMore(View view){
        Intent intent = new Intent(CompetitionLeaderboard.this, StageOneScreen.class);
        intent.putExtra("direction", "forward");
        startActivity(intent);
    }

    public void finishActivity(View v){
        finish();
    }



    /**
     * Mirrors getUsers with last_week=1 and writes the same preference keys. After it succeeds,
     * the header and the cached array hold last week's values, and the next start draws those from
     * cache before getUsers replaces them.
     */
    public void getLastWeekUsers(){
        Log.e("fetching last week", "lastweek");
        swipeRefreshLayout.setRefreshing(true);

        String syncUrl = "https://app.example/api/competition/user/" + prefs.getString("user_id", "");
        syncUrl = syncUrl + "?last_week=" + 1;

        Log.d("Cocoalink 2.0", "Sync Url: " + syncUrl);
        Ion.with(this).load(syncUrl).setLogging("My Ion Logs", Log.DEBUG).asJsonObject().setCallback((e, result) -> {
            if (result != null) {
                try {
                    String rankingJson = result.toString();
                    Log.d("Cocoalink 2.0", "Ranking JSON: " + rankingJson);
                    JSONObject rankingObject = new JSONObject(rankingJson);

                    String status = rankingObject.getString("status");
                    String statusCode = rankingObject.getString("status_code");
                    Log.d("Cocoalink 2.0", "status: " + status);
                    Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                    // Same handling as in getUsers: only status_code "1000" stores data and
                    // redraws, and any other code shows the server's error_text.
                    if (statusCode.equals("1000")) {
                        // get the signed in user details
                        JSONObject data = rankingObject.getJSONObject("data");
                        JSONObject details = data.getJSONObject("details");
                        JSONObject points = data.getJSONObject("points");

                        String id = details.getString("id");
                        String name = details.getString("name");
                        String phone = details.getString("phone");
                        String email = (details.isNull("email")) ? "" : details.getString("email");
                        String image = (details.isNull("profile_image")) ? "" : details.getString("profile_image");

                        // Same fallbacks as in getUsers: 0 points, empty achievement, achievement
                        // id 1, rank 0.
                        int totalPoints = (points.isNull("total_points")) ? 0 : points.getInt("total_points");
                        String achievement = (points.isNull("achievement")) ? "" : points.getString("achievement");
                        int achievementId = (points.isNull("achievement_id")) ? 1 : points.getInt("achievement_id");
                        int rank = (points.isNull("rank")) ? 0 : points.getInt("rank");

                        Log.d("Cocoalink 2.0", "Ranking id: " + id);
                        Log.d("Cocoalink 2.0", "Ranking name: " + name);
                        Log.d("Cocoalink 2.0", "Ranking email: " + email);
                        Log.d("Cocoalink 2.0", "Ranking phone: " + phone);
                        Log.d("Cocoalink 2.0", "Ranking image: " + image);
                        Log.d("Cocoalink 2.0", "Ranking account type: " + 2);
                        Log.d("Cocoalink 2.0", "Total Points: " + totalPoints);
                        Log.d("Cocoalink 2.0", "Achievement: " + achievement);
                        Log.d("Cocoalink 2.0", "Achievement Id: " + achievementId);
                        Log.d("Cocoalink 2.0", "Rank: " + rank);
                        JSONArray rankingData = rankingObject.getJSONObject("data").getJSONArray("ranking");
                        Log.d("Cocoalink 2.0", "Ranking data: " + rankingData.toString());

                        // Overwrites the current-week values stored by getUsers, because both
                        // methods use the same keys.
                        edit.putInt("competition_user_total_points", totalPoints);
                        edit.putInt("competition_user_rank", rank);
                        edit.putString("competition_ranking_cache", rankingData.toString());
                        edit.commit();

                        rankings.clear();
                        rankings = new UsersCache().getUsers(rankingData);

                        setUser();
                        setRanking();

                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(CompetitionLeaderboard.this, rankingObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(CompetitionLeaderboard.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();

                }

            } else {
                swipeRefreshLayout.setRefreshing(false);
                if (e instanceof IOException){
                    Toast.makeText(CompetitionLeaderboard.this, getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CompetitionLeaderboard.this, getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                }
                Log.e("Ion Exception", "wtf", e);
            }

        });


    }

    /**
     * "tutorial_shown" defaults to true and is set to false on the first display, so true here
     * means the showcase has not been seen yet. The flag is written before the builder runs, so an
     * exception while building still counts as shown and is only logged.
     */
    public void showTutorial(){
        boolean isTutorialShown = prefs.getBoolean("tutorial_shown", true);
        if (!isTutorialShown) return;
        edit.putBoolean("tutorial_shown", false);
        edit.apply();

        try{
            ViewTarget target = new ViewTarget(R.id.recycler_view, this);
            new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setContentTitle(R.string.new_txt)
                    .hideOnTouchOutside()
                    .setStyle(R.style.CustomShowcaseTheme4)
                    .setContentText(R.string.view_leader_board)
                    .setShowcaseEventListener(new SimpleShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        }
                    })
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
