/*
 * Shows recent search strings in a RecyclerView and reports a tapped one by broadcasting it rather
 * than through a callback. Each row sets its text in Lato. On click it sends an Intent with the
 * SELECTED_RECENT_SEARCH_BROADCAST action and the string under the "text" extra, so any receiver
 * registered for that action can react.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;

import java.util.ArrayList;

public class RecentSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> itemArrayList;
    private Context context;
    private ApplicationController application;
    private Typeface tf;


    public RecentSearchAdapter(Context context, ApplicationController application, ArrayList<String> itemArrayList) {
        this.context = context;
        this.application = application;
        this.itemArrayList = itemArrayList;
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_search_item_recents, viewGroup, false);
        return new ItemViewHolder(view);
    }

    private String getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Held in a final local so the click handler sends the string this row was bound with.
        final String text = getItem(position);

        itemHolder.text.setText(getItem(position));
        itemHolder.text.setTypeface(tf);

        itemHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sendBroadcast is asynchronous and the Intent names no component, so delivery
                // depends entirely on which receivers are registered for the action when the tap
                // happens.
                context.sendBroadcast(new Intent("co.altaria.cocoalink.SELECTED_RECENT_SEARCH_BROADCAST").putExtra("text",text));
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemArrayList.size();
    }

    /**
     * Only one view type is inflated, so the cast in onBindViewHolder always succeeds.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLayout;
        TextView text;

        private ItemViewHolder(View view) {
            super(view);
            mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
            text = (TextView) view.findViewById(R.id.text);
        }
    }
}
