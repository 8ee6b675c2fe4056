/*
 * Binds a mixed list of posts to a RecyclerView and picks each row's layout from the post's cover
 * media type id: 0 is the weather row, 1 to 4 are text, image, video and audio cards, and any
 * other id is the editor profile header. The weather row draws on forecast lists and a mode id
 * that the adapter holds. updateWeather replaces them and puts a placeholder post at index 0; the
 * row's spinner changes the mode id and rebinds. Taps on cards first send a broadcast, and most of
 * them record category tracking in Database before they open ArticleActivity, VideoPlayerActivity
 * or an audio popup. In saved-content mode an unsave button opens deletePost. On confirmation it
 * deletes local media files, the database row and the list entry, then reports through Listener.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.ArticleActivity;
import co.altaria.cocoalink.activity.VideoPlayerActivity;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Editor;
import co.altaria.cocoalink.model.ForecastType;
import co.altaria.cocoalink.model.Part;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.model.Weather.Forecast;
import co.altaria.cocoalink.model.Weather.ShortTermForecast;
import co.altaria.cocoalink.utility.StaticUtils;

import com.astuetz.PagerSlidingTabStrip;
import com.cloudinary.android.MediaManager;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds no copies: itemArrayList is the caller's own list and is changed in place by updateWeather
 * and deletePost. The forecast fields and forecastTypeId are replaced by updateWeather, and
 * forecastTypeId is also changed by the weather spinner.
 */
public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onBindViewHolder casts this to AppCompatActivity to send broadcasts and start activities, so
     * it must be an activity of that kind and not an application context.
     */
    private Context context;
    /**
     * One Database instance built in the constructor and used for both tracking and deletes; each
     * use opens it and closes it again within the same click handler.
     */
    Database db;
    /**
     * View type constants. Values 0 to 4 mirror the cover media type ids tested in
     * getItemViewType, and TYPE_AGENT_HEADER, -1, is what every other id maps to.
     */
    private static final int TYPE_WEATHER = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_IMAGE = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_AUDIO = 4;
    private static final int TYPE_AGENT_HEADER = -1;

    private ApplicationController application;
    private Typeface tf;
    /**
     * Media folders are assigned in deletePost's confirm handler just before deleteMediaFiles
     * reads them. They stay null until a delete is first confirmed.
     */
    private File cocoalinkImages;
    private File cocoalinkAudios;
    private File cocoalinkVideos;
    /**
     * The caller's list, not a copy. After updateWeather, index 0 holds a placeholder post for the
     * weather row.
     */
    private ArrayList<Post> itemArrayList;
    /**
     * Passed on unchanged to StaticUtils.showAudioPlayerPopUp when an audio card is tapped; this
     * class does not start or release it itself.
     */
    MediaPlayer player;
    /**
     * Feeds the header row, which is bound for any post whose cover media type id is outside 0 to
     * 4, so it must be set when such a post is in the list.
     */
    Editor editor;

    private ArrayList<ShortTermForecast> shortTermForecasts;
    private ArrayList<Forecast> forecasts;
    /**
     * Mode of the weather row: 1 shows today's three part-of-day tabs and any other value shows
     * daily forecasts. It also sets the spinner position as forecastTypeId-1, so it should be 1 or
     * 2.
     */
    int forecastTypeId;
    private String weatherStation;
    private Listener listener;
    /**
     * When true, each card shows its unsave button, and the flag is forwarded to every opened
     * screen under "is_saved_content".
     */
    boolean isSavedContent;

    public PostAdapter(Context context, ApplicationController application, ArrayList<Post> itemArrayList,
     ArrayList<ShortTermForecast> shortTermForecasts, ArrayList<Forecast> forecasts, int forecastTypeId, String weatherStation,
    Editor editor, MediaPlayer player, boolean isSavedContent) {
        this.context = context;
        this.itemArrayList = itemArrayList;
        this.shortTermForecasts=shortTermForecasts;
        this.forecasts=forecasts;
        this.weatherStation = weatherStation;
        this.editor = editor;
        this.application = application;
        this.forecastTypeId = forecastTypeId;
        this.player = player;
        this.isSavedContent = isSavedContent;
        // The font is loaded once from assets and reused for every bound row; the file name must
        // match an asset in the app.
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
        // The database is only constructed here; callers open it and close it around each use.
        db = new Database(context);
    }

    /**
     * Optional; deletePost checks for null before it reports a deletion, so a missing listener
     * only skips the callback.
     */
    public void setListener(Listener listener){
        this.listener = listener;
    }
    /**
     * Maps the post's cover media type id to a row type, for example id 3 gives TYPE_VIDEO and id
     * 9 or -1 gives TYPE_AGENT_HEADER. The getter is called up to five times, so the id must not
     * change between calls.
     */
    @Override
    public int getItemViewType(int position) {
        if(itemArrayList.get(position).getCoverMediaTypeId() == 0) {
            return TYPE_WEATHER;
        }
        else if(itemArrayList.get(position).getCoverMediaTypeId() == 1) {
            return TYPE_TEXT;
        }
        else if(itemArrayList.get(position).getCoverMediaTypeId() == 2) {
            return TYPE_IMAGE;
        }
        else if(itemArrayList.get(position).getCoverMediaTypeId() == 3) {
            return TYPE_VIDEO;
        }
        else if(itemArrayList.get(position).getCoverMediaTypeId() == 4) {
            return TYPE_AUDIO;
        }
        else {
            return TYPE_AGENT_HEADER;
        }
    }

    /**
     * Views of the editor profile row. aboutAgent only gets a font at bind time; its text comes
     * from the layout.
     */
    private class AgentHeaderViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainLayout;
        CircularImageView imageView;
        TextView name;
        TextView organisation;
        TextView phone;
        TextView rating;
        TextView aboutAgent;
        TextView description;
        TextView contentsPublished;
        RatingBar ratingBar;

        private AgentHeaderViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.main_layout);
            imageView = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            organisation = view.findViewById(R.id.organisation);
            phone = view.findViewById(R.id.phone);
            rating = view.findViewById(R.id.rating);
            aboutAgent = view.findViewById(R.id.about_agent);
            description = view.findViewById(R.id.description);
            contentsPublished = view.findViewById(R.id.contents_published);
            ratingBar = view.findViewById(R.id.rating_bar);
        }
    }
    /**
     * One pager shared by two tab strips; setWeatherViewPager shows the strip for the current
     * mode, hides the other and attaches the pager to it.
     */
    private class WeatherViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainLayout;
        PagerSlidingTabStrip tabsToday;
        PagerSlidingTabStrip tabsDaily;
        ViewPager pager;
        Spinner spinner;

        private WeatherViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.main_layout);
            tabsToday = view.findViewById(R.id.tabs_today);
            tabsDaily = view.findViewById(R.id.tabs_daily);
            pager = view.findViewById(R.id.viewpager);
            spinner = view.findViewById(R.id.spinner);
        }
    }
    /**
     * Keeps the title's layout params as inflated, so that binding can restore them after an ads
     * row has swapped in its own params on this recycled holder.
     */
    private class TextViewHolder extends RecyclerView.ViewHolder {
        CardView mainLayout;
        View clickView;
        TextView author;
        TextView stream;
        TextView time;
        TextView title;
        TextView gist;
        TextView likes;
        ImageView likesImg;
        LinearLayout postTypeContainer;
        TextView postType;
        RelativeLayout top;
        RelativeLayout adButton;
        RelativeLayout unsaveButton;
        RelativeLayout.LayoutParams titleParams;

        private TextViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.card_view);
            clickView = view.findViewById(R.id.click);
            author = view.findViewById(R.id.author);
            stream = view.findViewById(R.id.stream);
            time = view.findViewById(R.id.time);
            title = view.findViewById(R.id.title);
            gist = view.findViewById(R.id.gist);
            likes = view.findViewById(R.id.likes);
            likesImg = view.findViewById(R.id.likes_img);
            postTypeContainer = view.findViewById(R.id.post_type_container);
            postType = view.findViewById(R.id.post_type);
            top = view.findViewById(R.id.top);
            adButton = view.findViewById(R.id.ad_button);
            unsaveButton = view.findViewById(R.id.unsave_button);
            // The cast holds only while the title sits in a RelativeLayout; any other parent would
            // make this a ClassCastException at inflate time.
            titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
        }
    }
    /**
     * Image card views; imageLayout gets a fresh height and position rule on every bind rather
     * than relying on the layout file.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {
        CardView mainLayout;
        View clickView;
        RelativeLayout imageLayout;
        ImageView imageView;
        TextView author;
        TextView stream;
        TextView time;
        TextView title;
        TextView gist;
        TextView likes;
        ImageView likesImg;
        LinearLayout postTypeContainer;
        TextView postType;
        RelativeLayout top;
        RelativeLayout adButton;
        RelativeLayout unsaveButton;

        private ImageViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.card_view);
            clickView = view.findViewById(R.id.click);
            imageLayout = view.findViewById(R.id.image_layout);
            imageView = view.findViewById(R.id.image);
            author = view.findViewById(R.id.author);
            stream = view.findViewById(R.id.stream);
            time = view.findViewById(R.id.time);
            title = view.findViewById(R.id.title);
            gist = view.findViewById(R.id.gist);
            likes = view.findViewById(R.id.likes);
            likesImg = view.findViewById(R.id.likes_img);
            postTypeContainer = view.findViewById(R.id.post_type_container);
            postType = view.findViewById(R.id.post_type);
            top = view.findViewById(R.id.top);
            adButton = view.findViewById(R.id.ad_button);
            unsaveButton = view.findViewById(R.id.unsave_button);
        }
    }
    /**
     * Video card views: a tap on videoLayout opens the player, while clickViewA and clickViewB
     * open the article screen.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        CardView mainLayout;
        View clickViewA;
        View clickViewB;
        RelativeLayout videoLayout;
        ImageView imageView;
        TextView author;
        TextView stream;
        TextView time;
        TextView title;
        TextView gist;
        TextView likes;
        ImageView likesImg;
        LinearLayout postTypeContainer;
        TextView postType;
        RelativeLayout top;
        RelativeLayout adButton;
        RelativeLayout unsaveButton;

        private VideoViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.card_view);
            clickViewA = view.findViewById(R.id.click_a);
            clickViewB = view.findViewById(R.id.click_b);
            videoLayout = view.findViewById(R.id.video_layout);
            imageView = view.findViewById(R.id.image);
            author = view.findViewById(R.id.author);
            stream = view.findViewById(R.id.stream);
            time = view.findViewById(R.id.time);
            title = view.findViewById(R.id.title);
            gist = view.findViewById(R.id.gist);
            likes = view.findViewById(R.id.likes);
            likesImg = view.findViewById(R.id.likes_img);
            postTypeContainer = view.findViewById(R.id.post_type_container);
            postType = view.findViewById(R.id.post_type);
            top = view.findViewById(R.id.top);
            adButton = view.findViewById(R.id.ad_button);
            unsaveButton = view.findViewById(R.id.unsave_button);
        }
    }
    /**
     * Audio card views: a tap on audioLayout opens the popup player, and clickViewA and clickViewB
     * open the article screen. There is no thumbnail view.
     */
    private class AudioViewHolder extends RecyclerView.ViewHolder {
        CardView mainLayout;
        View clickViewA;
        View clickViewB;
        RelativeLayout audioLayout;
        TextView author;
        TextView stream;
        TextView time;
        TextView title;
        TextView gist;
        TextView likes;
        ImageView likesImg;
        LinearLayout postTypeContainer;
        TextView postType;
        RelativeLayout top;
        RelativeLayout adButton;
        RelativeLayout unsaveButton;


        private AudioViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.card_view);
            clickViewA = view.findViewById(R.id.click_a);
            clickViewB = view.findViewById(R.id.click_b);
            audioLayout = view.findViewById(R.id.audio_layout);
            author = view.findViewById(R.id.author);
            stream = view.findViewById(R.id.stream);
            time = view.findViewById(R.id.time);
            title = view.findViewById(R.id.title);
            gist = view.findViewById(R.id.gist);
            likes = view.findViewById(R.id.likes);
            likesImg = view.findViewById(R.id.likes_img);
            postTypeContainer = view.findViewById(R.id.post_type_container);
            postType = view.findViewById(R.id.post_type);
            top = view.findViewById(R.id.top);
            adButton = view.findViewById(R.id.ad_button);
            unsaveButton = view.findViewById(R.id.unsave_button);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // A view type outside the TYPE_ constants returned by getItemViewType yields no holder.
        if (viewType == TYPE_AGENT_HEADER) {
           // Each layout is inflated with attachToRoot false because RecyclerView adds the row to
           // its parent itself; parent is still passed so the root's layout params are read.
           View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_agent_header, parent, false);
           return new AgentHeaderViewHolder(view);
        }
        else if (viewType == TYPE_WEATHER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_weather, parent, false);
            return new WeatherViewHolder(view);
        }
        else if (viewType == TYPE_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_text, parent, false);
            return new TextViewHolder(view);
        }
        else if (viewType == TYPE_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_image, parent, false);
            return new ImageViewHolder(view);
        }
        else if (viewType == TYPE_VIDEO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_video, parent, false);
            return new VideoViewHolder(view);
        }
        else if (viewType == TYPE_AUDIO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_post_audio, parent, false);
            return new AudioViewHolder(view);
        }
        return null;
    }
    /**
     * Reads straight from the shared list with no bounds check, so position must be a current
     * index.
     */
    private Post getItem(int position){
        return itemArrayList.get(position);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The activity is kept final so the click listeners made below can capture it.
        final AppCompatActivity activity = (AppCompatActivity)context;

        if(holder.getItemViewType() == TYPE_AGENT_HEADER) {
            AgentHeaderViewHolder holder1 = (AgentHeaderViewHolder) holder;
            PreferenceManager.getDefaultSharedPreferences(context).edit();

            // The header takes its data from the editor field, not from the post at this position.
            application.setImageWithGlide(context, editor.getProfileImage(), holder1.imageView, null);
            holder1.name.setText(editor.getName());
            holder1.organisation.setText(editor.getWorkTitle());
            holder1.phone.setText(editor.getPhone());
            // The same rating string is shown as text and parsed for the bar. A non-numeric value
            // makes Float.parseFloat throw NumberFormatException, and null makes it throw
            // NullPointerException.
            holder1.rating.setText(editor.getRating());
            holder1.description.setText(editor.getBio());
            holder1.ratingBar.setRating(Float.parseFloat(editor.getRating()));
            // Makes the bar read-only so users cannot change the shown rating.
            holder1.ratingBar.setIsIndicator(true);

            // A size of 1 means the header is the only item, so the published-contents label is
            // hidden; with 3 items it shows above the two posts.
            if(itemArrayList.size() == 1) {
                holder1.contentsPublished.setVisibility(View.GONE);
            }
            else {
                holder1.contentsPublished.setVisibility(View.VISIBLE);
            }

            holder1.name.setTypeface(tf, Typeface.BOLD);
            holder1.organisation.setTypeface(tf);
            holder1.phone.setTypeface(tf);
            holder1.rating.setTypeface(tf, Typeface.BOLD);
            holder1.aboutAgent.setTypeface(tf, Typeface.BOLD);
            holder1.description.setTypeface(tf);
            holder1.contentsPublished.setTypeface(tf, Typeface.BOLD);

        }
        else if(holder.getItemViewType() == TYPE_WEATHER) {
            WeatherViewHolder holder1 = (WeatherViewHolder) holder;
            // The editor is made up front and kept final because the spinner callback below writes
            // through it.
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

            // Starts empty; setWeatherViewPager fills it with tab titles in today mode.
            ArrayList<String> array = new ArrayList<>();

            ArrayList<ForecastType> list = new ArrayList<>();
            // Ids 1 and 2 are added in that order, so spinner position p stands for id p+1;
            // setSelection and setWeatherViewPager rely on that order.
            list.add(new ForecastType(1, context.getResources().getString(R.string.today)));
            list.add(new ForecastType(2, context.getResources().getString(R.string.week)));

            holder1.spinner.setAdapter(new ForecastTypeAdapter(context, list));
            // For example, forecastTypeId 2 selects position 1, the week entry, and the daily
            // pager.
            holder1.spinner.setSelection(forecastTypeId-1);
            setWeatherViewPager(array,forecastTypeId, holder1);

            // The id check below stops a loop: the spinner can report its current selection when
            // it is laid out, and notifyDataSetChanged rebinds this row. Without the check it
            // would save and rebind again each time.
            holder1.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ForecastType forecastType = (ForecastType) parent.getAdapter().getItem(position);
                    Log.d("Cocoalink 2.0", "Forecast Type Old: "+forecastTypeId);
                    Log.d("Cocoalink 2.0", "Forecast Type Selected: "+forecastType.getId());
                    if (forecastType.getId() != forecastTypeId){

                        // commit writes the choice synchronously under "forecast_type", so it is
                        // stored before the rebind happens.
                        edit.putInt("forecast_type", forecastType.getId());
                        edit.commit();
                        Log.d("Cocoalink 2.0", "Forecast Type Saved: " + forecastType.getId());

                        // The field must change before notifyDataSetChanged, because the rebind
                        // reads forecastTypeId to pick the mode and spinner position.
                        forecastTypeId = forecastType.getId();

                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
        else if(holder.getItemViewType() == TYPE_TEXT) {
            // The post is read once and kept final, so each click listener acts on the post bound
            // here and not on whatever later fills the position.
            final Post post = getItem(holder.getAdapterPosition());
            final TextViewHolder holder1 = (TextViewHolder)holder;

            // Holders are recycled, so visibility is reset to the plain-post state first;
            // otherwise a row reused after an ad would keep its header hidden and its ad button
            // shown.
            holder1.postTypeContainer.setVisibility(View.GONE);
            holder1.adButton.setVisibility(View.GONE);
            holder1.top.setVisibility(View.VISIBLE);


            holder1.author.setText(post.getUserName());
            holder1.stream.setText(post.getCategoryName());
            holder1.time.setText(StaticUtils.getTimeAgo(post.getUpdatedAt()));
            // The title is parsed as HTML while the gist is shown as plain text.
            holder1.title.setText(Html.fromHtml(post.getTitle()));
            holder1.gist.setText(post.getGist());
            holder1.likes.setText(String.valueOf(post.getLikeCount()));
            // Like state swaps the icon: ic_liked when the user has liked the post, ic_like
            // otherwise.
            holder1.likesImg.setImageResource(post.isUserLiked() ? R.drawable.ic_liked: R.drawable.ic_like);

            holder1.author.setTypeface(tf);
            holder1.stream.setTypeface(tf);
            holder1.time.setTypeface(tf);
            holder1.title.setTypeface(tf, Typeface.BOLD);
            holder1.gist.setTypeface(tf);
            holder1.likes.setTypeface(tf);
            // An ad replaces the title's params, so a row an ad had before gets the layout's back
            RelativeLayout.LayoutParams params = holder1.titleParams;
            holder1.title.setLayoutParams(params);


            String postType = post.getPostType();
            if(postType != null && !postType.isEmpty()) {
                // The match ignores case, so "Ads" and "ADS" count. The title gets new
                // wrap-content params with a 60 pixel top margin and the layout's left, right and
                // bottom margins; the new params carry none of the layout's position rules.
                if(postType.equalsIgnoreCase("ads")) {
                    holder1.top.setVisibility(View.GONE);
                    holder1.adButton.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adParams.setMargins(params.leftMargin, 60, params.rightMargin, params.bottomMargin);
                    holder1.title.setLayoutParams(adParams);
                }
                else {
                    holder1.postTypeContainer.setVisibility(View.GONE);
                }
            }

            if (isSavedContent){
                holder1.unsaveButton.setVisibility(View.VISIBLE);
            }
            // The position is read when the button is tapped, not when the row is bound, so it
            // reflects removals that happened since binding.
            holder1.unsaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePost(post, holder.getAdapterPosition());
                }
            });
            holder1.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The broadcast goes out before tracking and navigation, so anything listening
                    // can hide its category panel first.
                    activity.sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    preferences.edit();

                    //Track article category
                    db.open();
                    if (preferences.getBoolean("allow_tracking", false)) {
                        if (db.isCategoryTracked(post.getCategoryId())) {
                            db.updateTrackedCategoryCount(post.getCategoryId());
                        } else {
                            db.trackCategory(post.getCategoryId(),post.getCategoryName(), post.getCountryID(), post.getRegionID(),
                                    post.getDistrictID(), post.getZoneID());
                        }
                    }
                    else {
                        db.clearTrackingData();
                    }
                    db.close();
                    //End Tracking Category

                    if(post.getPostType() == null || !post.getPostType().equalsIgnoreCase("ads")) {

                        final Intent intent = new Intent(context, ArticleActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("post", post);
                        bundle.putBoolean("is_saved_content", isSavedContent);
                        // The "course" extra is put in as null so the article screen gets the key
                        // with no course.
                        bundle.putSerializable("course", null);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                }
            });
        }
        else if(holder.getItemViewType() == TYPE_IMAGE) {
                final Post post = getItem(holder.getAdapterPosition());
                final ImageViewHolder holder1 = (ImageViewHolder)holder;
                // The image area spans the width at one third of the screen height, placed below
                // the title; a 1920 pixel tall screen gives a 640 pixel area.
                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        StaticUtils.getDisplayMetrics(context).heightPixels/3);
                imageLayoutParams.addRule(RelativeLayout.BELOW, R.id.title);
                holder1.imageLayout.setLayoutParams(imageLayoutParams);


                // The request size is built as width x third-height followed by a slash; a 1080 by
                // 1920 screen gives "1080x640/", which goes before the cover media content name.
                String size = StaticUtils.getDisplayMetrics(context).widthPixels + "x" + StaticUtils.getDisplayMetrics(context).heightPixels/3 +"/";
                String url = "https://cocoalink.altaria.co/api/media/posts/" + size + post.getCoverMediaContent();
                Log.d("Cocoalink 2.0", "Image Url: " + url);
                application.setImageWithGlide(context, url, holder1.imageView, null);

                holder1.postTypeContainer.setVisibility(View.GONE);
                holder1.adButton.setVisibility(View.GONE);
                holder1.top.setVisibility(View.VISIBLE);

                holder1.author.setText(post.getUserName());
                holder1.stream.setText(post.getCategoryName());
                holder1.time.setText(StaticUtils.getTimeAgo(post.getUpdatedAt()));
                holder1.title.setText(Html.fromHtml(post.getTitle()));
                holder1.gist.setText(post.getGist());
                holder1.likes.setText(String.valueOf(post.getLikeCount()));
                holder1.likesImg.setImageResource(post.isUserLiked() ? R.drawable.ic_liked:R.drawable.ic_like);

                holder1.author.setTypeface(tf);
                holder1.stream.setTypeface(tf);
                holder1.time.setTypeface(tf);
                holder1.title.setTypeface(tf, Typeface.BOLD);
                holder1.gist.setTypeface(tf);
                holder1.likes.setTypeface(tf);

            // Ad handling here only toggles visibility; unlike text rows, the title keeps its
            // layout params.
            String postType = post.getPostType();
            if(postType != null && !postType.isEmpty()) {
                if(postType.equalsIgnoreCase("ads")) {
                    holder1.top.setVisibility(View.GONE);
                    holder1.adButton.setVisibility(View.VISIBLE);
                }
                else {
                    holder1.postTypeContainer.setVisibility(View.GONE);
                }
            }

            if (isSavedContent){
                holder1.unsaveButton.setVisibility(View.VISIBLE);
            }
            holder1.unsaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePost(post, holder.getAdapterPosition());
                }
            });

                // Image cards open the article screen after tracking whatever their post type, so
                // ads image cards are also opened, unlike ads text cards.
                holder1.clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    activity.sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));

                    activity.sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        preferences.edit();

                        //Track article category
                        db.open();
                        if (preferences.getBoolean("allow_tracking", false)) {
                            if (db.isCategoryTracked(post.getCategoryId())) {
                                db.updateTrackedCategoryCount(post.getCategoryId());
                            } else {
                                db.trackCategory(post.getCategoryId(),post.getCategoryName(), post.getCountryID(), post.getRegionID(),
                                        post.getDistrictID(), post.getZoneID());
                            }
                        }
                        else {
                            db.clearTrackingData();
                        }
                        db.close();
                        //End Tracking Category

                        final Intent intent = new Intent(context, ArticleActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("post", post);
                        bundle.putBoolean("is_saved_content", isSavedContent);
                        bundle.putSerializable("course", null);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                });
        }
        else if(holder.getItemViewType() == TYPE_VIDEO) {
                final Post post = getItem(holder.getAdapterPosition());
                final VideoViewHolder holder1 = (VideoViewHolder)holder;
                // The video area uses the same full-width, one-third-height sizing as image cards,
                // below the title.
                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        StaticUtils.getDisplayMetrics(context).heightPixels/3);
                imageLayoutParams.addRule(RelativeLayout.BELOW, R.id.title);
                holder1.videoLayout.setLayoutParams(imageLayoutParams);


                // The thumbnail comes from MediaManager as a png of the video resource under
                // "cocoalink/" plus the base name of the cover's external source; a source ending
                // in "clip.mp4" gives the public id "cocoalink/clip".
                String videoUrl = MediaManager.get().url().resourceType("video").publicId("cocoalink/" + FilenameUtils.getBaseName(post.getCoverMediaExtSource())).format("png").generate();
                application.setImageWithGlide(context, videoUrl, holder1.imageView, null);

                holder1.postTypeContainer.setVisibility(View.GONE);
                holder1.adButton.setVisibility(View.GONE);
                holder1.top.setVisibility(View.VISIBLE);

                holder1.author.setText(post.getUserName());
                holder1.stream.setText(post.getCategoryName());
                holder1.time.setText(StaticUtils.getTimeAgo(post.getUpdatedAt()));
                holder1.title.setText(Html.fromHtml(post.getTitle()));
                holder1.gist.setText(post.getGist());

            String postType = post.getPostType();
            if(postType != null && !postType.isEmpty()) {
                if(postType.equalsIgnoreCase("ads")) {
                    holder1.top.setVisibility(View.GONE);
                    holder1.adButton.setVisibility(View.VISIBLE);
                }
                else {
                    holder1.postTypeContainer.setVisibility(View.GONE);
                }
            }

                holder1.likes.setText(String.valueOf(post.getLikeCount()));
                holder1.likesImg.setImageResource(post.isUserLiked() ? R.drawable.ic_liked:R.drawable.ic_like);

                holder1.author.setTypeface(tf);
                holder1.stream.setTypeface(tf);
                holder1.time.setTypeface(tf);
                holder1.title.setTypeface(tf, Typeface.BOLD);
                holder1.gist.setTypeface(tf);
                holder1.likes.setTypeface(tf);

            if (isSavedContent){
                holder1.unsaveButton.setVisibility(View.VISIBLE);
            }
            holder1.unsaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePost(post, holder.getAdapterPosition());
                }
            });
                // Only a tap on the video area records tracking and opens VideoPlayerActivity; the
                // two other tap areas below open the article screen without tracking.
                holder1.videoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    activity.sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        preferences.edit();

                        //Track article category
                        db.open();
                        if (preferences.getBoolean("allow_tracking", false)) {
                            if (db.isCategoryTracked(post.getCategoryId())) {
                                db.updateTrackedCategoryCount(post.getCategoryId());
                            } else {
                                db.trackCategory(post.getCategoryId(),post.getCategoryName(), post.getCountryID(), post.getRegionID(),
                                        post.getDistrictID(), post.getZoneID());
                            }
                        }
                        else {
                            db.clearTrackingData();
                        }
                        db.close();
                        //End Tracking Category

                        final Intent intent = new Intent(context, VideoPlayerActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("post", post);
                        bundle.putBoolean("is_saved_content", isSavedContent);
                        bundle.putSerializable("course", null);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                });

                // Text-area tap: broadcasts and opens the article screen for the same post, with
                // no category tracking.
                holder1.clickViewA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    activity.sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));

                        final Intent intent = new Intent(context, ArticleActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("post", post);
                        bundle.putBoolean("is_saved_content", isSavedContent);
                        bundle.putSerializable("course", null);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                });

                holder1.clickViewB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    activity.sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));

                        final Intent intent = new Intent(context, ArticleActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("post", post);
                        bundle.putBoolean("is_saved_content", isSavedContent);
                        bundle.putSerializable("course", null);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                });
        }
        else if(holder.getItemViewType() == TYPE_AUDIO) {
                // Audio cards have no media area to size, so binding starts with the plain-post
                // visibility reset.
                final Post post = getItem(holder.getAdapterPosition());
                final AudioViewHolder holder1 = (AudioViewHolder)holder;
                holder1.postTypeContainer.setVisibility(View.GONE);
                holder1.adButton.setVisibility(View.GONE);
                holder1.top.setVisibility(View.VISIBLE);

                holder1.author.setText(post.getUserName());
                holder1.stream.setText(post.getCategoryName());
                holder1.time.setText(StaticUtils.getTimeAgo(post.getUpdatedAt()));
                holder1.title.setText(Html.fromHtml(post.getTitle()));
                holder1.gist.setText(post.getGist());
                holder1.likes.setText(String.valueOf(post.getAverageRating()));

            String postType = post.getPostType();
            if(postType != null && !postType.isEmpty()) {
                if(postType.equalsIgnoreCase("ads")) {
                    holder1.top.setVisibility(View.GONE);
                    holder1.adButton.setVisibility(View.VISIBLE);
                }
                else {
                    holder1.postTypeContainer.setVisibility(View.GONE);
                }
            }

                holder1.likes.setText(String.valueOf(post.getLikeCount()));
                holder1.likesImg.setImageResource(post.isUserLiked() ? R.drawable.ic_liked:R.drawable.ic_like);

                holder1.author.setTypeface(tf);
                holder1.stream.setTypeface(tf);
                holder1.time.setTypeface(tf);
                holder1.title.setTypeface(tf, Typeface.BOLD);
                holder1.gist.setTypeface(tf);
                holder1.likes.setTypeface(tf);

            if (isSavedContent){
                holder1.unsaveButton.setVisibility(View.VISIBLE);
            }
            holder1.unsaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   deletePost(post, holder.getAdapterPosition());
                }
            });
                // The popup is shown with the adapter's shared player before the broadcast and
                // tracking steps, and no activity is started.
                holder1.audioLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StaticUtils.showAudioPlayerPopUp(context, activity.getLayoutInflater(), post, player);
                        activity.sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));

                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        preferences.edit();

                        //Track article category
                        db.open();
                        if (preferences.getBoolean("allow_tracking", false)) {
                            if (db.isCategoryTracked(post.getCategoryId())) {
                                db.updateTrackedCategoryCount(post.getCategoryId());
                            } else {
                                db.trackCategory(post.getCategoryId(),post.getCategoryName(), post.getCountryID(), post.getRegionID(),
                                        post.getDistrictID(), post.getZoneID());
                            }
                        }
                        else {
                            db.clearTrackingData();
                        }
                        db.close();
                        //End Tracking Category
                    }
                });

                // Like the video card, the text areas open the article screen and skip tracking.
                holder1.clickViewA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    activity.sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));

                        final Intent intent = new Intent(context, ArticleActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("post", post);
                        bundle.putBoolean("is_saved_content", isSavedContent);
                        bundle.putSerializable("course", null);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                });

                holder1.clickViewB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    activity.sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));

                        final Intent intent = new Intent(context, ArticleActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("post", post);
                        bundle.putBoolean("is_saved_content", isSavedContent);
                        bundle.putSerializable("course", null);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                });
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, including the placeholder weather post and any header post.
        return itemArrayList.size();
    }

    /**
     * Mode 1 shows the today strip with Morning, Afternoon and Evening tabs over
     * ShortTermForecastAdapter and picks the tab from the device's local hour. Hours 0 to 11 give
     * tab 0, 12 to 16 give tab 1 and 17 onwards give tab 2, so 14:30 opens Afternoon. Any other
     * mode shows the daily strip over ForecastAdapter at its first page.
     */
    public void setWeatherViewPager(ArrayList<String> array, int forecastTypeId, WeatherViewHolder holder1) {
        if (forecastTypeId == 1){
            holder1.tabsToday.setVisibility(View.VISIBLE);
            holder1.tabsDaily.setVisibility(View.GONE);

            // Clearing first keeps the titles at exactly three even when the caller passes a list
            // that already holds entries.
            array.clear();
            array.add(context.getResources().getString(R.string.morning));
            array.add(context.getResources().getString(R.string.afternoon));
            array.add(context.getResources().getString(R.string.evening));

            holder1.pager.setAdapter(new ShortTermForecastAdapter(context, array, shortTermForecasts, weatherStation));
            // The pager gets its adapter before the strip is attached, because the tab strip
            // builds its tabs from the pager's adapter when it is attached.
            holder1.tabsToday.setViewPager(holder1.pager);
            holder1.tabsToday.setTypeface(tf, Typeface.NORMAL);

            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour >= 0 && hour <= 11){
                holder1.pager.setCurrentItem(0);
            }
            else if (hour >= 12 && hour <= 16){
                holder1.pager.setCurrentItem(1);
            }
            else if (hour >= 17 && hour <= 24){
                holder1.pager.setCurrentItem(2);
            }


        }
        else{
            holder1.tabsToday.setVisibility(View.GONE);
            holder1.tabsDaily.setVisibility(View.VISIBLE);

            // The daily pager is reset to its first page before the strip is attached, so the
            // shown tab matches the page.
            holder1.pager.setAdapter(new ForecastAdapter(context, forecasts, weatherStation));
            holder1.pager.setCurrentItem(0);
            holder1.tabsDaily.setViewPager(holder1.pager);
            holder1.tabsDaily.setTypeface(tf, Typeface.NORMAL);

        }
    }

    /**
     * Keeps one weather row at the top: an entry at index 0 with id 0 is taken as the old
     * placeholder and removed, then a new zero-filled post goes in at index 0. Each call therefore
     * swaps the row rather than adding another, as long as the new post reads back id 0.
     */
    public void updateWeather(ArrayList<ShortTermForecast> shortTermForecasts, ArrayList<Forecast> forecasts, int forecastTypeId, String weatherStation){
        if(!this.itemArrayList.isEmpty()) {
            if(this.itemArrayList.get(0).getId() == 0)
                this.itemArrayList.remove(0);
        }
        this.itemArrayList.add(0, new Post (0, "", "", 0,
                "", "", 0, "", 0,"", "", "", "",
                "", "", 0, "","","", "", 0, 0,  0, 0, ""));
        this.shortTermForecasts = shortTermForecasts;
        this.forecasts = forecasts;
        this.forecastTypeId = forecastTypeId;
        this.weatherStation = weatherStation;
        // A full refresh is used because a row may have been removed and another inserted at index
        // 0, and the forecast data behind the weather row has changed.
        notifyDataSetChanged();
    }
    /**
     * Shows a confirmation dialog; Cancel only dismisses it, and Yes does all the work. position
     * is the row's adapter index, read when the unsave button was tapped.
     */
    private void deletePost(final Post post, final int position){
        final AlertDialog popup = new AlertDialog.Builder(context)
                .setTitle(R.string.delete_article)
                .setMessage(R.string.confirm_delete_article)
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                    }})
                .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The folders are rebuilt on each confirm under external storage, in
                        // "Cocoalink 2.0" with Images, Audios and Videos inside, before
                        // deleteMediaFiles needs them.
                        cocoalinkImages = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Images");
                        cocoalinkAudios = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Audios");
                        cocoalinkVideos = new File(Environment.getExternalStorageDirectory() + "/Cocoalink 2.0/Videos");
                        // The database must be open before deleteMediaFiles, which reads the
                        // post's parts from it.
                        db.open();
                        // Media files are removed before the row, so they are gone even when
                        // db.deletePost returns false and the list entry stays.
                        boolean isSuccess = deleteMediaFiles(post);
                        if (db.deletePost(post.getId())){
                            // The post is removed from the list by object, while the notifications
                            // use the tapped index. In a list of 5, deleting index 2 calls
                            // notifyItemRemoved(2) and then rebinds indexes 2 and 3.
                            itemArrayList.remove(post);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, getItemCount()-position);
                            if (listener != null)
                            listener.onPostDeleted(post);
                            // isSuccess chooses the message: false gives article_deleted, and true
                            // gives article_deleted_media, which means media parts or a video
                            // cover were found.
                            if (!isSuccess)
                            Toast.makeText(context, context.getString(R.string.article_deleted), Toast.LENGTH_SHORT).show();
                            else
                            Toast.makeText(context, context.getString(R.string.article_deleted_media), Toast.LENGTH_SHORT).show();
                        }

                        db.close();

                    }}).create();

        popup.show();
    }
    /**
     * Deletes the stored file for each part of the post: type 2 from Images and type 4 from Audios
     * by content name, type 3 from Videos by the base name of its external content. Other part
     * types are skipped. The result is true when any such part or a video cover was found;
     * File.delete's own result is not checked.
     */
    private boolean deleteMediaFiles(Post post){
        boolean mediaFilesDeleted = false;
        ArrayList<Part> parts = db.getParts(post.getId());
        for (Part part : parts) {
            File mediaFile;
            switch (part.getPostPartTypeId()){
                case 2:
                    mediaFile = new File(cocoalinkImages, part.getContent());
                    mediaFile.delete();
                    mediaFilesDeleted = true;
                    break;
                case 3:
                    // Video files are looked up by base name, so external content ending in
                    // "clip.mp4" maps to the file "clip" in the Videos folder.
                    mediaFile = new File(cocoalinkVideos,  FilenameUtils.getBaseName(part.getExtContent()));
                    mediaFile.delete();
                    mediaFilesDeleted = true;
                    break;
                case 4:
                    mediaFile = new File(cocoalinkAudios, part.getContent());
                    mediaFile.delete();
                    mediaFilesDeleted = true;
                    break;
            }
        }

        // A video cover (type id 3) is removed the same way: its file name is taken with the
        // extension dropped, so "clip.mp4" again gives "clip".
        if(post.getCoverMediaTypeId() == 3) {
            String fileBase = FilenameUtils.removeExtension(FilenameUtils.getName(post.getCoverMediaExtSource()));
            File video = new File(cocoalinkVideos, fileBase);
            video.delete();
            mediaFilesDeleted = true;
        }
        return mediaFilesDeleted;
    }
    /**
     * Tells the host that a post was removed from the database and from this list, after both
     * steps have run.
     */
    public interface Listener{
        void onPostDeleted(Post post);
    }
}
