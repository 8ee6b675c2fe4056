/*
 * Lists ranking rows in a RecyclerView, showing the rank number, its ordinal from StaticUtils, the
 * name and locale-formatted total points, all in bold Lato. The row whose id equals the user_id
 * stored in default SharedPreferences is tinted. Every other row is reset to transparent.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.model.Ranking;
import co.altaria.cocoalink.utility.StaticUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Ranking> itemArrayList;
    private Context context;
    private Typeface tf;


    public RankingAdapter(Context context, ArrayList<Ranking> itemArrayList) {
        this.context = context;
        this.itemArrayList = itemArrayList;
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_user_item, viewGroup, false);
        return new ItemViewHolder(view);
    }

    private Ranking getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final Ranking item = getItem(position);

        itemHolder.rank.setText(String.valueOf(item.getRank()));
        itemHolder.ordinal.setText(StaticUtils.getOrdinal(item.getRank()));
        itemHolder.name.setText(item.getName());
        // Points are grouped per the default locale, so 12345 becomes "12,345" in an English
        // locale, and the result is inserted into the game_points format string.
        itemHolder.points.setText(String.format(context.getString(R.string.game_points), NumberFormat.getNumberInstance(Locale.getDefault()).format(item.getTotalPoints())));

        // The preference is read and parsed on every bind. It must hold an integer string,
        // otherwise Integer.parseInt throws NumberFormatException.
        if(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("user_id",""))== item.getId()){
            itemHolder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.f2));
            // Alpha 33 out of 255 leaves the highlight colour at roughly 13% opacity.
            itemHolder.mainLayout.getBackground().setAlpha(33);
        } else {
            // The reset is needed because holders are recycled; without it, a row reused from the
            // user's position would stay highlighted.
            itemHolder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }

        itemHolder.rank.setTypeface(tf,Typeface.BOLD);
        itemHolder.name.setTypeface(tf,Typeface.BOLD);
        itemHolder.points.setTypeface(tf,Typeface.BOLD);
    }

    @Override
    public int getItemCount() {
        return itemArrayList.size();
    }

    /**
     * Holds the row views, found once per inflated fragment_user_item layout.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout mainLayout;
        private TextView rank;
        private TextView ordinal;
        private TextView name;
        private TextView points;

        private ItemViewHolder(View view) {
            super(view);
            mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
            rank = (TextView) view.findViewById(R.id.rank);
            ordinal = (TextView) view.findViewById(R.id.ordinal);
            name = (TextView) view.findViewById(R.id.name);
            points = (TextView) view.findViewById(R.id.points);
        }
    }
}
