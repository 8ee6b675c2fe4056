/*
 * Shows one Input passed in the launching intent: its image, recommendation badge, name, price,
 * HTML description, average rating, and a list of related posts that open ArticleActivity. The
 * floating button opens a rating popup and shows a liked or unliked icon from either the input's
 * own user rating or the local Database. While resumed the screen records an app log entry if none
 * exists, refreshes the button icon on a rating broadcast, and answers app-alive pings. Both
 * receivers are registered in onResume and unregistered in onPause.
 */
package co.altaria.cocoalink.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Input;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.utility.StaticUtils;
import co.altaria.cocoalink.views.FancyButton;

public class InputActivity extends AppCompatActivity implements View.OnClickListener {

    Typeface tf;

    AppAliveBroadcast appAliveBroadcast;
    SetRatingFabStateBroadCastReceiver setRatingFabStateBroadCastReceiver;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    ApplicationController application;
    /**
     * Opened and closed around each use in onResume, setRatingFabState and isReviewed rather than
     * held open.
     */
    Database db;
    Input input;
    Toolbar toolbar;
    TextView toolbarTitle, screen, name, content, commentsLabel, likesLabel;
    FancyButton price;
    ImageView statusImg;
    ImageView imageView;
    LinearLayout relatedContentLayout;
    RelativeLayout commentsLayout, likesLayout;
    FloatingActionButton floatingActionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inputs);

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();

        application = (ApplicationController) getApplication();
        db = new Database(InputActivity.this);

        setRatingFabStateBroadCastReceiver = new SetRatingFabStateBroadCastReceiver();
        appAliveBroadcast = new AppAliveBroadcast();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The custom arrow is the home button; onOptionsItemSelected finishes on it.
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow));

        // Read from the extra named "input"; setData skips all binding when it is null.
        input = (Input) getIntent().getSerializableExtra("input");
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.approved_inputs));

        screen = findViewById(R.id.screen);
        statusImg = findViewById(R.id.status_img);
        imageView = findViewById(R.id.image);
        name = findViewById(R.id.name);
        price = findViewById(R.id.price);
        content = findViewById(R.id.content);
        relatedContentLayout = findViewById(R.id.related_content_layout);
        commentsLabel = findViewById(R.id.comments_label);
        likesLabel = findViewById(R.id.likes_label);
        commentsLayout = findViewById(R.id.comments_layout);
        likesLayout = findViewById(R.id.likes_layout);
        floatingActionButton = findViewById(R.id.fab);

        toolbarTitle.setTypeface(tf, Typeface.BOLD);
        name.setTypeface(tf, Typeface.BOLD);
        content.setTypeface(tf);
        commentsLabel.setTypeface(tf);
        likesLabel.setTypeface(tf);

        commentsLayout.setOnClickListener(this);
        likesLayout.setOnClickListener(this);
        floatingActionButton.setOnClickListener(this);

        // Runs after every view above is looked up, since it writes to them and to the floating
        // button.
        setData();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pairs with both registrations in onResume, so neither receiver fires while the screen is
        // paused.
        unregisterReceiver(setRatingFabStateBroadCastReceiver);
        unregisterReceiver(appAliveBroadcast);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // open() returns the database, so the lookup chains on it; a log row is inserted only when
        // none is found for "" and a user_id is stored, and that id must be an integer string or
        // parseInt throws.
        if (db.open().getAppLog("") == null && !(prefs.getString("user_id", "").isEmpty())) {
            db.insertAppLog(Integer.parseInt(prefs.getString("user_id", "")), StaticUtils.getCurrentTimeStamp(), "", "", 0);
        }
        // Closed whether or not a row was inserted.
        db.close();

        // Every rating-state broadcast received while resumed re-runs setRatingFabState, so the
        // icon follows a rating made elsewhere.
        registerReceiver(setRatingFabStateBroadCastReceiver,
                new IntentFilter("co.altaria.cocoalink.SET_RATING_FAB_STATE_BROADCAST"));

        registerReceiver(appAliveBroadcast,
                new IntentFilter("co.altaria.cocoalink.APP_ALIVE_BROADCAST"));

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.fab:
                // Passes the current rated and reviewed states; setRatingFabState also refreshes
                // the icon as a side effect.
                StaticUtils.showInputRatingPopUp(InputActivity.this, application, getLayoutInflater(), input, setRatingFabState(), isReviewed());
                break;

            case R.id.comments_layout:
                // Opens the comments page for this input's id in a custom tab.
                StaticUtils.openCustomTab(InputActivity.this, "http://app.example/input/" + input.getId() + "/comments");
                break;
        }
    }

    public void setData() {

        if(input != null) {
            String url = "";
            // The screen view's text must parse as an integer; cases 1 to 4 add a square size
            // segment, so if dpToPx returns 300 for 150dp the path ends in "300x300/", and any
            // other value uses the bare path.
            switch (Integer.parseInt(screen.getText().toString())) {
                case 1:
                    url = "https://app.example/api/media/inputs/" + StaticUtils.dpToPx(InputActivity.this, 150) + "x" + StaticUtils.dpToPx(InputActivity.this, 150) + "/";
                    break;
                case 2:
                    url = "https://app.example/api/media/inputs/" + StaticUtils.dpToPx(InputActivity.this, 150) + "x" + StaticUtils.dpToPx(InputActivity.this, 150) + "/";
                    break;
                case 3:
                    url = "https://app.example/api/media/inputs/" + StaticUtils.dpToPx(InputActivity.this, 150) + "x" + StaticUtils.dpToPx(InputActivity.this, 150) + "/";
                    break;
                case 4:
                    url = "https://app.example/api/media/inputs/" + StaticUtils.dpToPx(InputActivity.this, 150) + "x" + StaticUtils.dpToPx(InputActivity.this, 150) + "/";
                    break;
                default:
                    url = "https://app.example/api/media/inputs/";
                    break;
            }
            // The input's image name is appended last, after the optional size segment.
            url += input.getImage();
            // Loaded through the application's Glide helper with a null fourth argument.
            application.setImageWithGlide(InputActivity.this, url, imageView, null);

            // Only a value of exactly 1 shows the recommended badge; any other value shows
            // not_recommended.
            if (input.getRecommended() == 1) {
                statusImg.setImageResource(R.drawable.recommended);
            } else {
                statusImg.setImageResource(R.drawable.not_recommended);
            }

            setRatingFabState();
            setRelatedContent();

            name.setText(input.getName());
            // The price label is the localized prefix, then " GHs ", then the raw price, e.g.
            // "<prefix> GHs 25".
            price.setText(getResources().getString(R.string.current_price) + " GHs " + input.getPrice());
            // The description is parsed as HTML, so its markup renders instead of showing as text.
            content.setText(Html.fromHtml(input.getDescription()));
            likesLabel.setText(String.valueOf(input.getAverageRating()));
            // The comments count is left blank; only the likes label gets a number, the average
            // rating.
            commentsLabel.setText("");
        }
    }

    /**
     * Returns true and shows the liked icon when the user rating text is not exactly "0.0" or the
     * database marks the input rated; "4.0" is rated, and "0.0" with no database record gives the
     * unliked icon and false. The check is textual, so "0" counts as rated.
     */
    public boolean setRatingFabState() {

        db.open();

        if(!(input.getUserRating().contentEquals("0.0"))||db.isInputRated(input.getId())) {
            floatingActionButton.setImageResource(R.mipmap.ic_liked);
            db.close();
            return true;
        } else {
            floatingActionButton.setImageResource(R.mipmap.ic_like);
            db.close();
            return false;
        }

    }

    /**
     * True when the trimmed user review is non-empty or the database records a review; a review of
     * only spaces trims to empty and falls through to the database check.
     */
    public boolean isReviewed() {

        db.open();
        if(!(input.getUserReview().trim().isEmpty()) || db.isInputReviewed(input.getId())) {
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }

    public void setRelatedContent() {
        // With no related posts nothing changes, and any views already in the layout stay.
        if (input.getRelatedContent().size() > 0) {

            // Clears earlier rows so a repeated call does not stack duplicates.
            if (relatedContentLayout.getChildCount() > 0) {
                relatedContentLayout.removeAllViews();
            }

            View headerView = getLayoutInflater().inflate(R.layout.layout_related_content_header, null);
            TextView textView = headerView.findViewById(R.id.related_content);
            textView.setTypeface(tf, Typeface.BOLD);
            // The header always takes index 0, ahead of the posts.
            relatedContentLayout.addView(headerView, 0);

            // Posts are placed from index 1 in list order; three posts end up at indices 1, 2 and
            // 3 after the header.
            int ix = 1;
            for (final Post post : input.getRelatedContent()) {
                View view = getLayoutInflater().inflate(R.layout.layout_related_content_item, null);
                TextView title = view.findViewById(R.id.title);
                TextView gist = view.findViewById(R.id.gist);
                TextView comments = view.findViewById(R.id.comments);
                TextView likes = view.findViewById(R.id.likes);
                View clickView = view.findViewById(R.id.click);

                title.setText(post.getTitle());
                gist.setText(post.getGist());
                comments.setText("");
                likes.setText(String.valueOf(post.getAverageRating()));

                title.setTypeface(tf, Typeface.BOLD);
                gist.setTypeface(tf);
                comments.setTypeface(tf);
                likes.setTypeface(tf);

                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the hide-categories broadcast before opening the article, with the
                        // tapped post passed under "post".
                        sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));
                        Intent i = new Intent(InputActivity.this, ArticleActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("post", post);
                        i.putExtras(bundle);
                        startActivity(i);
                    }
                });

                relatedContentLayout.addView(view, ix);
                ix++;
            }
        }
    }

    private class AppAliveBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies to each app-alive ping with an APP_MAIN_BROADCAST carrying action "alive"
            // and this screen's name in "from".
            Log.d("Cocoalink 2.0", "App Alive App Broadcast Received [InputActivity]");
            Intent i = new Intent("co.altaria.cocoalink.APP_MAIN_BROADCAST");
            i.putExtra("action", "alive");
            i.putExtra("from", "InputActivity");
            sendBroadcast(i);
        }
    }

    private class SetRatingFabStateBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only refreshes the icon; the returned rated flag is ignored.
            setRatingFabState();
        }
    }

}
