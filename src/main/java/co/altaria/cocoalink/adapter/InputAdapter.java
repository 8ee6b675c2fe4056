/*
 * Feeds an input list that grows as the user nears its end. A scroll listener installed in the
 * constructor asks OnLoadMoreDataListener for more once the last visible row is within three of
 * the end. It then makes no further request until the caller calls setOldDataLoaded. A null entry
 * is drawn as a spinner row. Other entries show a remote image, name, HTML description, rating and
 * recommendation status, and tapping one opens InputActivity with that input.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.InputActivity;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.model.Input;
import co.altaria.cocoalink.utility.OnLoadMoreDataListener;
import co.altaria.cocoalink.utility.StaticUtils;

import java.util.ArrayList;

public class InputAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    LinearLayoutManager linearLayoutManager;
    RecyclerView recyclerView;
    private ApplicationController application;
    private Context context;
    private Typeface tf;
    private ArrayList<Input> itemArrayList;
    /**
     * getItemViewType returns the loading type exactly for null list entries.
     */
    private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING_OLD = 1;
    /**
     * Set when a load is requested and cleared only by setOldDataLoaded, so at most one request is
     * outstanding.
     */
    private boolean isOldDataLoading;
    private OnLoadMoreDataListener onLoadMoreDataListener;
    private int lastVisibleItem, totalItemCount, visibleThreshold;

    /**
     * Setter for the load-more callback despite its type-like name; until it is called, reaching
     * the end still sets the loading flag without requesting anything.
     */
    public void OnLoadMoreDataListener(OnLoadMoreDataListener onLoadMoreDataListener) {
        this.onLoadMoreDataListener = onLoadMoreDataListener;
    }

    public InputAdapter(Context context, ApplicationController application, ArrayList<Input> itemArrayList,
                        LinearLayoutManager linearLayoutManager, RecyclerView recyclerView) {
        // Number of rows from the end at which loading starts.
        visibleThreshold = 3;
        this.context = context;
        this.application = application;
        this.itemArrayList = itemArrayList;
        this.linearLayoutManager = linearLayoutManager;
        this.recyclerView = recyclerView;
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and row 17 last visible, 20 <= 17 + 3, so a load is
                // requested; with row 16 last visible, 20 > 19 and nothing happens.
                if (!isOldDataLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreDataListener != null) {
                        onLoadMoreDataListener.onLoadData();
                    }
                    isOldDataLoading = true;
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        Input input = itemArrayList.get(position);
        if (input == null) {
            return VIEW_TYPE_LOADING_OLD;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_inputs_item, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING_OLD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_loading_progress, parent, false);
            return new LoadingOldItemViewHolder(view);
        }
        // Reached only for a view type other than these two, which getItemViewType never returns.
        return null;
    }

    private Input getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Input input = getItem(position);
        // The context must be an activity or this cast throws on every bind, spinner rows
        // included.
        final AppCompatActivity activity = (AppCompatActivity) context;
        if (holder instanceof ItemViewHolder) {

            final ItemViewHolder inputHolder = (ItemViewHolder) holder;
            String url;
            // The size code is read from the text of the row's screen view as the layout sets it;
            // text that is not an integer throws NumberFormatException.
            int screen = Integer.parseInt(inputHolder.screen.getText().toString());
            // Codes 1 to 4 build the same path, ending in the pixel size StaticUtils.dpToPx gives
            // for 100 dp as both width and height, then a slash. Any other code uses the base path
            // with no size segment. The image name is appended after either.
            switch (screen) {
                case 1:
                    url = "https://app-api.example/api/media/inputs/" + StaticUtils.dpToPx(context, 100) + "x" + StaticUtils.dpToPx(context, 100) + "/";
                    break;
                case 2:
                    url = "https://app-api.example/api/media/inputs/" + StaticUtils.dpToPx(context, 100) + "x" + StaticUtils.dpToPx(context, 100) + "/";
                    break;
                case 3:
                    url = "https://app-api.example/api/media/inputs/" + StaticUtils.dpToPx(context, 100) + "x" + StaticUtils.dpToPx(context, 100) + "/";
                    break;
                case 4:
                    url = "https://app-api.example/api/media/inputs/" + StaticUtils.dpToPx(context, 100) + "x" + StaticUtils.dpToPx(context, 100) + "/";
                    break;
                default:
                    url = "https://app-api.example/api/media/inputs/";
            }
            Log.d("Cocoalink 2.0", "Image Url: " + url + input.getImage());
            // The image is loaded through the application's Glide helper with no extra option
            // passed.
            application.setImageWithGlide(context, url + input.getImage(), inputHolder.imageView, null);
            inputHolder.name.setText(input.getName());
            // The description is parsed as HTML, so its markup is rendered rather than shown as
            // text.
            inputHolder.description.setText(Html.fromHtml(input.getDescription()));
            // The likes view shows the average rating, turned to text so it is not taken as a
            // resource id.
            inputHolder.favourites.setText(String.valueOf(input.getAverageRating()));
            // Only a value of exactly 1 counts as recommended; any other value shows the
            // not-recommended string.
            inputHolder.recommended.setText(input.getRecommended() == 1 ? context.getResources().getString(R.string.recommended) : context.getResources().getString(R.string.not_recommended));
            if (input.getRecommended() == 1) {
                inputHolder.statusImg.setVisibility(View.VISIBLE);
                inputHolder.statusImg.setImageDrawable(context.getResources().getDrawable(R.drawable.recommended));
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                inputHolder.statusImg.setVisibility(View.INVISIBLE);
            }
            inputHolder.name.setTypeface(tf , Typeface.BOLD);
            inputHolder.description.setTypeface(tf);
            inputHolder.favourites.setTypeface(tf);
            inputHolder.recommended.setTypeface(tf , Typeface.BOLD);



            inputHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, InputActivity.class);
                    Bundle bundle = new Bundle();
                    // Unlike the course list, no position extra is sent.
                    bundle.putSerializable("input", input);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);

                }
            });

        } else if (holder instanceof LoadingOldItemViewHolder) {
            LoadingOldItemViewHolder oldInputHolder = (LoadingOldItemViewHolder) holder;
            oldInputHolder.progressLayout.setVisibility(View.VISIBLE);
            oldInputHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return itemArrayList == null ? 0 : itemArrayList.size();
    }

    /**
     * The caller calls this after adding the requested data, so the scroll trigger can fire again.
     */
    public void setOldDataLoaded() {
        isOldDataLoading = false;
    }

    private class LoadingOldItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout progressLayout;
        ProgressBar progressBar;

        public LoadingOldItemViewHolder(View view) {
            super(view);
            progressLayout = view.findViewById(R.id.progress_layout);
            progressBar = view.findViewById(R.id.progress_bar);
        }
    }

    // item view holder class
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLayout;
        TextView screen;
        ImageView imageView, statusImg;
        TextView name, description, recommended, favourites;

        private ItemViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.main_layout);
            screen = view.findViewById(R.id.screen);
            imageView = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            description = view.findViewById(R.id.description);
            recommended = view.findViewById(R.id.recommended);
            favourites = view.findViewById(R.id.likes);
            statusImg = view.findViewById(R.id.status_img);
        }
    }


}
