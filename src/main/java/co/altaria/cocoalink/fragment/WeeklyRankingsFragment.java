/*
 * Builds a PlayerAdapter over the fragment's players list in onCreateView and starts the Ion
 * request straight away. The callback replaces the list's contents in place and notifies the
 * adapter, so the adapter keeps the same list object throughout. The page position given to
 * newInstance sets the last_week flag of the request.
 */
package co.altaria.cocoalink.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.PlayerAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.model.Player;
import co.altaria.cocoalink.utility.StaticUtils;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of RankingsPagerAdapter: the competition ranking of last week (position 0) or of the
 * current week (position 1), listed through PlayerAdapter.
 */
public class WeeklyRankingsFragment extends Fragment {

    /**
     * Shared with the adapter by reference; it must be cleared and refilled, never reassigned, or
     * the adapter would keep showing the old list.
     */
    ArrayList<Player> players = new ArrayList<>();
    PlayerAdapter adapter;

    /**
     * Use this instead of the constructor so that "position" is in the arguments getPlayers reads;
     * without setArguments, getArguments() returns null.
     */
    public static WeeklyRankingsFragment newInstance(int position) {
        WeeklyRankingsFragment fragment = new WeeklyRankingsFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weekly_rankings, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PlayerAdapter(getActivity(), (ApplicationController) getActivity().getApplication(), players);
        recyclerView.setAdapter(adapter);
        getPlayers();
        return rootView;
    }

    public void getPlayers() {
        // Position 0 gives last_week=1, and any other position gives 0.
        int lastWeek = getArguments().getInt("position") == 0 ? 1 : 0;
        // If user_id is unset it defaults to "", and the path then ends in "/user/".
        String url = "https://app.example/api/competition/user/"
                + PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("user_id", "") + "?last_week=" + lastWeek;
        Ion.with(getActivity()).load(url).asJsonObject().setCallback((e, result) -> {
            // A failed request leaves result null, and a detached fragment has no activity; in
            // either case the list keeps its current rows.
            if (result == null || getActivity() == null) {
                Log.e("Ion Exception", "wtf", e);
                return;
            }
            try {
                JSONObject response = new JSONObject(result.toString());
                // A status other than "1000" is dropped without a message, and the previous rows
                // stay.
                if (!response.getString("status_code").equals("1000")) {
                    return;
                }
                JSONArray ranking = response.getJSONObject("data").getJSONArray("ranking");
                // Cleared only after data.ranking has been found, so a response without it throws
                // before this point and the old rows stay in place.
                players.clear();
                for (int i = 0; i < ranking.length(); i++) {
                    JSONObject row = ranking.getJSONObject(i);
                    // A null name or image becomes "" and a null achievement_id becomes 1;
                    // total_points has no default, so a missing or null value throws and goes to
                    // the catch below.
                    players.add(new Player(row.isNull("name") ? "" : row.getString("name"), row.isNull("image") ? "" : row.getString("image"),
                            row.isNull("achievement_id") ? 1 : row.getInt("achievement_id"), row.getInt("total_points")));
                }
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                // Parse errors are written through StaticUtils.saveErrorLogs and are not shown to
                // the user.
                StaticUtils.saveErrorLogs(getActivity(), ex);
            }
        });
    }
}
