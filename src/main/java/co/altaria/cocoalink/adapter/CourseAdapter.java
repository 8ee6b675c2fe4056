/*
 * Feeds a course list that grows as the user nears its end. A scroll listener installed in the
 * constructor asks OnLoadMoreDataListener for more once the last visible row is within three of
 * the end. It then makes no further request until the caller calls setOldDataLoaded. A null entry
 * in the list is drawn as a spinner row. Every other entry gets a card with image, rating,
 * subscriber count and subscribed badge, and tapping it opens CourseActivity.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.CourseActivity;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Course;
import co.altaria.cocoalink.utility.OnLoadMoreDataListener;
import co.altaria.cocoalink.utility.StaticUtils;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.ArrayList;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    LinearLayoutManager linearLayoutManager;
    RecyclerView recyclerView;
    private ApplicationController application;
    private Context context;
    private Typeface tf;
    private ArrayList<Course> itemArrayList;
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

    public CourseAdapter(Context context, ApplicationController application, ArrayList<Course> itemArrayList,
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
        Course course = itemArrayList.get(position);
        if (course == null) {
            return VIEW_TYPE_LOADING_OLD;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_courses_item, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING_OLD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_loading_progress, parent, false);
            return new LoadingOldItemViewHolder(view);
        }
        // Reached only for a view type other than these two, which getItemViewType never returns.
        return null;
    }

    private Course getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Course course = getItem(position);
        // The context must be an activity or this cast throws on every bind, spinner rows
        // included.
        final AppCompatActivity activity = (AppCompatActivity) context;
        if (holder instanceof ItemViewHolder) {

            final ItemViewHolder courseHolder = (ItemViewHolder) holder;
            // The picture is chosen by position, not by course, so it follows the row index.
            courseHolder.courseImg.setImageDrawable(StaticUtils.getCourseImage(context, position));
            courseHolder.title.setText(course.getTitle());
            courseHolder.description.setText(course.getDescription());
            // The average rating arrives as text; a non-numeric value throws NumberFormatException
            // here.
            courseHolder.rating.setRating(Float.parseFloat(course.getAverageRating()));
            // Concatenation makes the count text, so setText does not take it as a resource id.
            courseHolder.personTxt.setText(course.getSubscribers() + "");
            courseHolder.title.setTypeface(tf , Typeface.BOLD);
            courseHolder.description.setTypeface(tf);
            courseHolder.personTxt.setTypeface(tf);

            // A database is opened and closed on each card bind. The badge shows when the course
            // is flagged subscribed or a stored course with its id is found.
            Database database = new Database(context);
            database.open();
            if (!course.isSubscribed()) {

                if (database.getCourse(course.getId())==null){
                    courseHolder.subscribed.setVisibility(View.GONE);
                }
                else {
                    courseHolder.subscribed.setVisibility(View.VISIBLE);
                }

            } else {
                courseHolder.subscribed.setVisibility(View.VISIBLE);
            }
            database.close();


            courseHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CourseActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("course", course);
                    intent.putExtras(bundle);
                    // This is the position the row had when it was bound.
                    intent.putExtra("position", position);
                    activity.startActivity(intent);


                }
            });

        } else if (holder instanceof LoadingOldItemViewHolder) {
            LoadingOldItemViewHolder oldCourseHolder = (LoadingOldItemViewHolder) holder;
            oldCourseHolder.progressLayout.setVisibility(View.VISIBLE);
            oldCourseHolder.progressBar.setIndeterminate(true);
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
        ImageView courseImg;
        TextView title, description, personTxt;
        ImageView subscribed;
        SimpleRatingBar rating;

        private ItemViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.main_layout);
            courseImg = view.findViewById(R.id.img);
            title = view.findViewById(R.id.title);
            subscribed = view.findViewById(R.id.subscribed);
            description = view.findViewById(R.id.description);
            rating = view.findViewById(R.id.rating_bar);
            personTxt = view.findViewById(R.id.person_txt);


        }
    }


}
