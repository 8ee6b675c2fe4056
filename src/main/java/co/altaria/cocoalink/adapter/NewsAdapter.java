/*
 * Binds news items to a RecyclerView card list. The adapter owns a private list that update
 * replaces wholesale, and onBindViewHolder fills each card's title, relative time, summary and
 * featured image. Taps are passed back through the Listener given at construction. Title and
 * summary strings are parsed as HTML before display, and image loading is handed to the
 * ApplicationController.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.model.NewsItem;
import co.altaria.cocoalink.utility.StaticUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsItemViewHolder> {

    private List<NewsItem> newsItemList;
    private Context context;
    private ApplicationController application;
    private Listener listener;
    private Typeface tf;

    public NewsAdapter(Context context, ApplicationController application, Listener listener) {
        this.context = context;
        this.application = application;
        this.listener = listener;
        // Starts empty, so getItemCount is 0 until update is called.
        this.newsItemList = new ArrayList<>();
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");

    }

    public interface Listener {
        void onNewsItemSelected(NewsItem newsItem);
    }

    @Override
    public NewsItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_news_item, viewGroup, false);
        return new NewsItemViewHolder(view);
    }

    private NewsItem getItem(int position) {
        return newsItemList.get(position);
    }

    /**
     * Copies the given items into the adapter's own list instead of keeping the caller's
     * reference, so later changes to the caller's list don't show until update runs again.
     * notifyDataSetChanged then rebinds every visible card.
     */
    public void update(List<NewsItem> itemArrayList) {
        newsItemList.clear();
        newsItemList.addAll(itemArrayList);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(NewsItemViewHolder holder, int position) {
        final NewsItem item = getItem(position);

        holder.time.setTypeface(tf);
        holder.title.setTypeface(tf,Typeface.BOLD);
        holder.gist.setTypeface(tf);

        // Html.fromHtml turns markup and entities in the title and gist into styled text, so raw
        // tags are not displayed.
        holder.title.setText(Html.fromHtml(item.getTitle()));
        holder.time.setText(StaticUtils.getTimeAgo(item.getDateTime()));
        holder.gist.setText(Html.fromHtml(item.getGist()));

        application.setImageWithGlide(context, item.getFeaturedImageUrl(), holder.imageView, null);

        // The lambda captures this position's item, so a tap reports the item bound at bind time.
        // The listener must be non-null or the tap throws.
        holder.clickView.setOnClickListener(view -> listener.onNewsItemSelected(item));
    }

    @Override
    public int getItemCount() {
        return newsItemList.size();
    }

    /**
     * Looks up each child view once per inflated card, so onBindViewHolder only has to set
     * content.
     */
    static class NewsItemViewHolder extends RecyclerView.ViewHolder {
        private CardView mainLayout;
        private View clickView;
        private RelativeLayout imageLayout;
        private ImageView imageView;
        private TextView time;
        private TextView title;
        private TextView gist;
        private RelativeLayout top;

        private NewsItemViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.card_view);
            clickView = view.findViewById(R.id.click);
            imageLayout = view.findViewById(R.id.image_layout);
            imageView = view.findViewById(R.id.image);
            time = view.findViewById(R.id.time);
            title = view.findViewById(R.id.title);
            gist = view.findViewById(R.id.gist);
            top = view.findViewById(R.id.top);
        }
    }
}
