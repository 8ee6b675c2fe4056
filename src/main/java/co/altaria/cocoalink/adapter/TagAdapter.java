/*
 * Shows tags as tappable cards in a RecyclerView. Tapping a card opens TagPostsActivity with the
 * whole Tag object passed as a Serializable extra under the key "tag". The Context given to the
 * constructor is used both to load the Lato font and to start the activity.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.TagPostsActivity;
import co.altaria.cocoalink.model.Tag;

import java.util.ArrayList;

public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Tag> itemArrayList;
    private Context context;
    private Typeface tf;

    public TagAdapter(Context context, ArrayList<Tag> itemArrayList) {
        this.context = context;
        this.itemArrayList = itemArrayList;
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_related_tag_item, viewGroup, false);
        return new ItemViewHolder(view);
    }

    private Tag getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Final so the click handler opens the tag bound to this row.
        final Tag tag = getItem(position);

        itemHolder.title.setText(tag.getName());
        itemHolder.title.setTypeface(tf);

        itemHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The constructor's Context must be an AppCompatActivity; an application or
                // service context makes this cast throw ClassCastException at tap time.
                AppCompatActivity activity = (AppCompatActivity) context;
                Intent intent = new Intent(context, TagPostsActivity.class);
                Bundle bundle = new Bundle();
                // The Tag is serialized into the Bundle, so TagPostsActivity must read it back
                // under the same "tag" key.
                bundle.putSerializable("tag",tag);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemArrayList.size();
    }

    /**
     * Looks up the card and title once per inflated layout_related_tag_item view.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView title;

        private ItemViewHolder(View view) {
            super(view);

            cardView = (CardView) view.findViewById(R.id.card_view);
            title = (TextView) view.findViewById(R.id.title);
        }
    }
}
