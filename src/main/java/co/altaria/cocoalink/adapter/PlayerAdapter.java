/*
 * Shows a list of Player entries in a RecyclerView. Each row gets the player's image loaded
 * through the ApplicationController, plus name, completed level, points and a badge icon picked
 * from the row's position. The list passed to the constructor is stored by reference, so callers
 * that change it must notify the adapter themselves.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.model.Player;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;

public class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Player> itemArrayList;
    private Context context;
    private ApplicationController application;
    private Typeface tf;


    public PlayerAdapter(Context context, ApplicationController application, ArrayList<Player> itemArrayList) {
        this.context = context;
        this.application = application;
        this.itemArrayList = itemArrayList;
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_player_item, viewGroup, false);
        // Only one view type is ever created, so every holder is an ItemViewHolder and the cast in
        // onBindViewHolder holds.
        return new ItemViewHolder(view);
    }

    private Player getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        Player item = getItem(position);

        application.setImageWithGlide(context, item.getImage(), itemHolder.imageView, null);


        itemHolder.name.setText(item.getName());
        // For example, level 4 shows "Completed Level: 4".
        itemHolder.level.setText("Completed Level: "+item.getLevel());
        // Appending "" turns the points value into a String, so setText treats it as text rather
        // than as a resource id if getPoints returns an int.
        itemHolder.points.setText(item.getPoints()+"");

        //add trophy image
        switch (position) {
            // The badge depends on list position, not on points: position 0 gets the trophy, 1
            // gets stars_3, 2 gets stars_2 and 3 onward get stars_1, so the icons follow whatever
            // order the list has. Every branch sets an image, so a recycled holder never keeps an
            // old badge.
            case 0:
                itemHolder.pointsImg.setImageResource(R.drawable.trophy);
                break;
            case 1:
                itemHolder.pointsImg.setImageResource(R.drawable.stars_3);
                break;
            case 2:
                itemHolder.pointsImg.setImageResource(R.drawable.stars_2);
                break;
            default:
                itemHolder.pointsImg.setImageResource(R.drawable.stars_1);
        }

        itemHolder.name.setTypeface(tf,Typeface.BOLD);
        itemHolder.level.setTypeface(tf);
        itemHolder.points.setTypeface(tf);

        itemHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemArrayList.size();
    }

    /**
     * Caches the row's views with explicit casts. The ids in layout_player_item must match these
     * widget types, or the constructor throws ClassCastException.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainLayout;
        CircularImageView imageView;
        TextView name;
        TextView level;
        TextView points;
        ImageView pointsImg;

        private ItemViewHolder(View view) {
            super(view);
            mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
            imageView = (CircularImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
            level = (TextView) view.findViewById(R.id.level);
            points = (TextView) view.findViewById(R.id.points);
            pointsImg = (ImageView) view.findViewById(R.id.points_img);
        }
    }
}
