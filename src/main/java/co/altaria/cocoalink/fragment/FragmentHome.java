/*
 * Runs the home feed screen: a list of posts that may start with a weather row, a panel for
 * picking categories, a rotating banner ad, and one-off message and tutorial dialogs. Posts load
 * from a per-selection JSON cache in SharedPreferences and then from the server, and each server
 * load rewrites that cache. Weather comes from cached forecast JSON, or is fetched once a location
 * broadcast has supplied coordinates. Broadcast receivers carry location, weather reloads, panel
 * hiding and player stops; they are registered in onResume and unregistered in onPause, so those
 * two calls must stay paired. The preference keys selected_categories, posts_cache-<selection>,
 * categories_cache, last_post_id, weather_xml and ad_json are the state shared between the load
 * paths.
 */
package co.altaria.cocoalink.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.CompetitionInfoActivityA;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.adapter.CategoryAdapter;
import co.altaria.cocoalink.adapter.PostAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.cache.CategoriesCache;
import co.altaria.cocoalink.cache.PostsCache;
import co.altaria.cocoalink.callbacks.SelectedCategoryListener;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.BannerAd;
import co.altaria.cocoalink.model.Category;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.model.Weather.Forecast;
import co.altaria.cocoalink.model.Weather.ShortTermForecast;
import co.altaria.cocoalink.model.Weather.Weather;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.service.LocationService;
import co.altaria.cocoalink.utility.StaticUtils;
import co.altaria.cocoalink.utility.WeatherUtils;
import co.altaria.cocoalink.views.FancyButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Serves as the click listener for its own selector, filter and backdrop views, and as the
 * swipe-to-refresh listener, so onClick and onRefresh are the entry points for user-driven
 * reloads.
 */
public class FragmentHome extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * True only when setWeatherData kept at least one short-term and one longer forecast; setPosts
     * then puts a placeholder post at index 0 for the weather row, so every real post moves down
     * one position.
     */
    boolean addWeatherItem;
    /**
     * The filtered forecast slots handed to PostAdapter and updateWeather; setWeatherData clears
     * and refills these same list objects rather than replacing them.
     */
    ArrayList<ShortTermForecast> shortTermForecasts;
    /**
     * Longer-range slots chosen by setWeatherData: every second entry of the parsed list, seven
     * entries in all.
     */
    ArrayList<Forecast> forecasts;
    /**
     * Last parsed weather, null until cached JSON parses; its station name goes to the adapter, or
     * an empty string while it is null.
     */
    Weather weather = null;

    ActionBar actionBar;
    RecyclerView recyclerView, recyclerViewCategories;
    ArrayList<Post> posts;
    ArrayList<Category> categories;
    /**
     * Read from the forecast_type preference (default 1) when the view is built and again on every
     * load-weather broadcast, then passed through to the adapter.
     */
    int forecastType;
    /**
     * requestLocationPermission returns early while the gamification notice is still pending, so
     * this receiver gives it a second try once the notice is dismissed.
     */
    BroadcastReceiver gamificationNoticeDismissedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestLocationPermission();
        }
    };
    LinearLayoutManager linearLayoutManager, linearLayoutManagerCategories;
    /**
     * One shared editor serves every write in this class; some paths call commit and others apply
     * on it.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    SwipeRefreshLayout swipeRefreshLayout;
    PostAdapter adapter;
    CategoryAdapter categoryAdapter;
    final String TAG = FragmentHome.class.getSimpleName();
    /**
     * Set only by UserLocationBroadcastReceiver; setWeatherData falls back to fetching weather for
     * these coordinates when no cached weather JSON exists.
     */
    Location location;
    TextView filterContent;
    RelativeLayout filterLayout, categoriesLayout;
    Database db;
    ImageView bannerAd;
    LinearLayout adLayout;
    /**
     * The four inner receivers are created in onCreateView and registered only between onResume
     * and onPause.
     */
    UserLocationBroadcastReceiver userLocationBroadcastReceiver;
    LoadWeatherDataBroadcastReceiver loadWeatherDataBroadcastReceiver;
    HideCategoriesIfVisibleBroadcastReceiver hideCategoriesIfVisibleBroadcastReceiver;
    StopMediaPlayerBroadCastReceiver stopMediaPlayerBroadCastReceiver;
    View vacuumLayout;
    Toolbar toolbar;
    TextView toolbarTitle;
    LinearLayout categoriesSelector;
    Typeface tf;
    ApplicationController application;
    /**
     * One player shared with every PostAdapter built by setPosts; it is stopped on pause, detach
     * and destroy, and reset by the stop-media broadcast.
     */
    MediaPlayer player;
    View rootView;
    /**
     * Looked up in the host activity's layout rather than in rootView, and updated from onRefresh
     * and from the referral-count callback.
     */
    TextView refTotal;
    /**
     * Raw JSON strings last read from preferences by loadPosts and setCategories.
     */
    String postsCache, categoriesCache;

    /**
     * Retains the instance, so fields such as posts, weather and player survive a configuration
     * change while onCreateView still rebuilds the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // prefs must be set before requestLocationPermission, which reads the gamification flag
        // from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
        // On a first run this call returns at once because the notice flag is still true; the
        // dismissed broadcast repeats it later.
        requestLocationPermission();
    }

    /**
     * Builds and wires the views, then schedules weather, post and banner loading; the calls that
     * read views must stay after the findViewById block.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        setHasOptionsMenu(true);

        // A new Database wrapper is made for each view creation; displayAds and the banner
        // callbacks open and close it around each use.
        db = new Database(getActivity());
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        application = ((ApplicationController) getActivity().getApplication());

        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManagerCategories = new LinearLayoutManager(getActivity());
        posts = new ArrayList<>();
        categories = new ArrayList<>();
        shortTermForecasts = new ArrayList<>();
        forecasts = new ArrayList<>();

        userLocationBroadcastReceiver = new UserLocationBroadcastReceiver();
        loadWeatherDataBroadcastReceiver = new LoadWeatherDataBroadcastReceiver();

        hideCategoriesIfVisibleBroadcastReceiver = new HideCategoriesIfVisibleBroadcastReceiver();
        stopMediaPlayerBroadCastReceiver = new StopMediaPlayerBroadCastReceiver();
        // A fresh player is created with each view and uses the music stream; it is passed into
        // every adapter so post rows share one playback instance.
        player = new android.media.MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Default 1 applies until some other screen stores a forecast type.
        forecastType = prefs.getInt("forecast_type", 1);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setHomeButtonEnabled(true);
        }
        toolbarTitle = rootView.findViewById(R.id.toolbar_title);

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerViewCategories = rootView.findViewById(R.id.recycler_view_streams);
        categoriesSelector = rootView.findViewById(R.id.categories_selector);
        filterContent = rootView.findViewById(R.id.filter_content);
        filterLayout = rootView.findViewById(R.id.filter_layout);
        vacuumLayout = rootView.findViewById(R.id.vacuum);
        categoriesLayout = rootView.findViewById(R.id.categories_layout);

        refTotal = getActivity().findViewById(R.id.ref_total);

        // The categories panel and the vacuum backdrop are always shown and hidden together; both
        // start hidden.
        categoriesLayout.setVisibility(View.GONE);
        vacuumLayout.setVisibility(View.GONE);

        bannerAd = rootView.findViewById(R.id.banner_ad);
        adLayout = rootView.findViewById(R.id.ad_layout);

        toolbarTitle.setText("");
        toolbarTitle.setTypeface(tf, Typeface.BOLD);
        filterContent.setTypeface(tf, Typeface.BOLD);

        // The vacuum view covers the rest of the screen while the panel is open, so a tap outside
        // the panel closes it through onClick.
        vacuumLayout.setOnClickListener(this);
        //setting click listeners
        categoriesSelector.setOnClickListener(this);
        filterLayout.setOnClickListener(this);

        // Asks MainActivity to check its enabled features; any failure, including a host that is
        // not MainActivity, is only logged.
        activateDeactivateFeatures();

        // Shows the gamification notice once, one second after the view is built; the flag is
        // cleared only if the activity is still attached then, so a detached fragment shows it
        // again next time.
        if (prefs.getBoolean("show_gamification_notice", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        StaticUtils.showGamificationNoticePopUp(getActivity(), getActivity().getLayoutInflater(), application);
                        edit.putBoolean("show_gamification_notice", false);
                        edit.apply();
                    }
                }
            }, 1000);

        }
        // Runs before loadPosts is queued, so addWeatherItem is already known when the first post
        // list is laid out.
        setWeatherData();

        // Posted rather than called directly, so post loading runs after onCreateView has returned
        // its view; the two posts run in the order they were queued.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadPosts();
            }
        });

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getAllBannerAds();
            }
        });

        // A pending general message stored in preferences is shown once;
        // displayGeneralMessagePayload removes the key before showing the dialog.
        if (!prefs.getString("general_message_payload", "").equals("")) {
            displayGeneralMessagePayload(prefs.getString("general_message_payload", ""));
        }

        Log.d("Cocoalink 2.0", "MyFirebaseIIDService Refreshed token: " + FirebaseInstanceId.getInstance().getToken());

        return rootView;
    }

    /**
     * Clears the menu first so items inflated by another fragment don't pile up; of the search
     * items only the grey one stays visible and refresh is hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(true);
    }

    /**
     * Home sends the open-drawer broadcast; the grey search item first closes the categories panel
     * through its own broadcast, then opens FragmentSearch as a child dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                getActivity().sendBroadcast(new Intent("co.altaria.cocoalink.OPEN_DRAWER_BROADCAST"));
                break;
            case R.id.action_search_grey:
                getActivity().sendBroadcast(new Intent("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));
                new FragmentSearch().show(getChildFragmentManager(), "");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the same five receivers onResume registered; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so the two lists must match
     * exactly.
     */
    @Override
    public void onPause() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(gamificationNoticeDismissedReceiver);
            getActivity().unregisterReceiver(userLocationBroadcastReceiver);
            getActivity().unregisterReceiver(loadWeatherDataBroadcastReceiver);
            getActivity().unregisterReceiver(hideCategoriesIfVisibleBroadcastReceiver);
            getActivity().unregisterReceiver(stopMediaPlayerBroadCastReceiver);
            // Playback stops whenever the screen leaves the foreground, not only when it is
            // destroyed.
            if (player.isPlaying()) {
                player.stop();
            }
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Detach and destroy stop playback again on their own, for the cases where they happen
        // while the player is still running.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
        }
        super.onDestroy();
    }

    /**
     * Registers the receivers only while visible, so location, weather and hide broadcasts sent
     * while paused never reach this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().registerReceiver(gamificationNoticeDismissedReceiver, new IntentFilter("co.altaria.cocoalink.WELCOME_GAMIFICATION_NOTICE_DISMISSED_BROADCAST"));
            getActivity().registerReceiver(userLocationBroadcastReceiver, new IntentFilter("co.altaria.cocoalink.USER_LOCATION_BROADCAST"));
            getActivity().registerReceiver(loadWeatherDataBroadcastReceiver, new IntentFilter("co.altaria.cocoalink.LOAD_WEATHER_DATA_BROADCAST"));
            getActivity().registerReceiver(hideCategoriesIfVisibleBroadcastReceiver, new IntentFilter("co.altaria.cocoalink.HIDE_CATEGORIES_IF_VISIBLE_BROADCAST"));
            getActivity().registerReceiver(stopMediaPlayerBroadCastReceiver, new IntentFilter("co.altaria.cocoalink.STOP_MEDIA_PLAYER_BROADCAST"));
        }
        // Redraws the existing rows on every resume without reloading data.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * 201 is the request code startLocationService passes to startIntentSenderForResult; on
     * RESULT_OK the settings check runs again and, if it now passes, the location service starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                startLocationService();
            }
        }
    }

    /**
     * Swipe-to-refresh always does a full reload (forLoad true), ignoring the cache; the referral
     * label first shows the stored count, and getUserInstallValue's callback overwrites it when
     * the server answers.
     */
    @Override
    public void onRefresh() {
        if (ConnectivityReceiver.isConnected()) {
            getPostsAndCategories(true);
            getUserInstallValue();
            refTotal.setText(String.format("%s: %s", getString(R.string.total_referrals), String.valueOf(prefs.getInt("download_count", 0))));
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opening the panel calls setCategories, which builds a fresh CategoryAdapter from the saved
     * selection, so ticks that were not applied with the filter button are discarded when the
     * panel is closed and reopened.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.categories_selector:
                if (categoriesLayout.getVisibility() == View.VISIBLE) {
                    categoriesLayout.setVisibility(View.GONE);
                    vacuumLayout.setVisibility(View.GONE);
                } else {
                    setCategories();
                    categoriesLayout.setVisibility(View.VISIBLE);
                    vacuumLayout.setVisibility(View.VISIBLE);
                }
                break;
            // filterCategories saves the new selection before loadPosts runs, so loadPosts picks
            // the cache key and endpoint for that selection.
            case R.id.filter_layout:
                filterCategories();
                loadPosts();
                break;
            case R.id.vacuum:
                categoriesLayout.setVisibility(View.GONE);
                vacuumLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Does nothing while the gamification notice is pending; with the permission already granted
     * it goes straight to the settings check, otherwise TedPermission shows a rationale and a
     * settings shortcut after a 2.5 second delay.
     */
    private void requestLocationPermission() {
        if (prefs.getBoolean("show_gamification_notice", true)) {
            return;
        }
        if (getActivity() != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLocationService();
            } else {
                if (TedPermission.canRequestPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The user may have left the feed (another drawer screen) meanwhile
                    new Handler().postDelayed(() -> { if (getActivity() != null) TedPermission.with(getActivity())
                            .setPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
                            .setRationaleTitle(R.string.permission_required_title)
                            .setRationaleMessage(R.string.permission_location_weather_rationale)
                            .setRationaleConfirmText(R.string.permission_continue_txt)
                            .setDeniedTitle(R.string.permission_denied_title)
                            .setDeniedMessage(R.string.permission_location_weather_denied_msg)
                            .setGotoSettingButton(true)
                            .setGotoSettingButtonText(R.string.settings)
                            .setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    // Granting from the TedPermission prompt leads into the same
                                    // settings check and service start as an already granted
                                    // permission.
                                    startLocationService();
                                }

                                // A denial does nothing, so no location service starts and weather
                                // relies only on whatever cached weather JSON already exists.
                                @Override
                                public void onPermissionDenied(List<String> deniedPermissions) {

                                }
                            }).check(); }, 2500);
                }
            }
        }
    }

    /**
     * Checks the location settings and starts the location service
     */
    final void startLocationService() {
        // The settings request uses the location request configuration from StaticUtils with
        // setAlwaysShow(true), and the check runs asynchronously through the Play services
        // settings client.
        if (getActivity() != null) {
            com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder()
                    .addLocationRequest(StaticUtils.getLocationRequestConfiguration())
                    .setAlwaysShow(true);

            com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> result = com.google.android.gms.location.LocationServices.getSettingsClient(getActivity())
                    .checkLocationSettings(builder.build());

            result.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.location.LocationSettingsResponse>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> task) {
                    try {
                        // getResult with ApiException.class rethrows a failed check as
                        // ApiException, so the service starts only when the device settings
                        // already satisfy the request.
                        task.getResult(com.google.android.gms.common.api.ApiException.class);
                        getActivity().startService(new Intent(getActivity(), LocationService.class));
                    } catch (com.google.android.gms.common.api.ApiException e) {
                        e.printStackTrace();
                        // Only RESOLUTION_REQUIRED is acted on; any other status code is just
                        // logged and the service does not start.
                        switch (e.getStatusCode()) {
                            case com.google.android.gms.common.api.CommonStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Cast to a resolvable exception.
                                    com.google.android.gms.common.api.ResolvableApiException resolvable = (com.google.android.gms.common.api.ResolvableApiException) e;
                                    // Show the dialog and check the result in onActivityResult().
                                    startIntentSenderForResult(resolvable.getResolution().getIntentSender(), 201, null, 0, 0, 0, null);

                                } catch (IntentSender.SendIntentException sendEx) {
                                    sendEx.printStackTrace();
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Takes one of two paths: parse the forecast JSON cached under weather_xml and keep a fixed
     * subset of slots, or, with no cache and a known location, fetch weather on a background
     * thread and call itself again once the cache is filled. With neither, addWeatherItem keeps
     * its previous value.
     */
    public void setWeatherData() {
        // The lists are emptied first, so a failed parse leaves them empty and the catch below
        // sets addWeatherItem to false.
        shortTermForecasts.clear();
        forecasts.clear();

        String weatherXML = prefs.getString("weather_xml", "");
        if (weatherXML != null && !weatherXML.isEmpty()) {
            try {
                weather = WeatherUtils.getWeather(new JSONObject(weatherXML));

                if (weather != null) {
                    List<ShortTermForecast> shortTermForecastList = weather.getShortTermForecasts();
                    List<Forecast> forecastList = weather.getForecasts();

                    if (shortTermForecastList != null && shortTermForecastList.size() > 0) {
                        java.util.Calendar c = java.util.Calendar.getInstance();

                        // The timestamp is split on a space and its second piece parsed as
                        // HH:mm:ss; a parse failure ends up in the catch below, which clears
                        // addWeatherItem.
                        String date = StaticUtils.getCurrentTimeStamp();

                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                        Date inputTime = dateFormat.parse(date.split(" ")[1]);
                        c.setTime(inputTime);

                        SimpleDateFormat dateFormat12Hr = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                        Date refTime = dateFormat12Hr.parse("11:59:00");
                        java.util.Calendar refTimeObj = java.util.Calendar.getInstance();
                        refTimeObj.setTime(refTime);

                        // The third space-separated token of the first slot's time is read as its
                        // AM/PM marker; the check below compares it without regard to case.
                        Log.d("Cocoalink 2.0", " Checker: " + shortTermForecastList.get(0).getTime().split(" ")[2]);

                        // the slots kept depend on whether the first slot is in the afternoon
                        if (shortTermForecastList.get(0).getTime().split(" ")[2].equalsIgnoreCase("PM")) {
                            // Afternoon case keeps indexes 0, 2, 3 and 5, four slots, so the
                            // source list needs at least six entries; a shorter list throws inside
                            // the try and the catch clears addWeatherItem.
                            shortTermForecasts.add(shortTermForecastList.get(0));
                            shortTermForecasts.add(shortTermForecastList.get(2));
                            shortTermForecasts.add(shortTermForecastList.get(3));
                            shortTermForecasts.add(shortTermForecastList.get(5));
                        } else {
                            // Morning case keeps indexes 0, 1, 2, 4, 5, 7, 8 and 10, eight slots,
                            // so at least eleven entries are needed; fewer throws into the same
                            // catch.
                            shortTermForecasts.add(shortTermForecastList.get(0));
                            shortTermForecasts.add(shortTermForecastList.get(1));
                            shortTermForecasts.add(shortTermForecastList.get(2));

                            shortTermForecasts.add(shortTermForecastList.get(4));

                            shortTermForecasts.add(shortTermForecastList.get(5));
                            shortTermForecasts.add(shortTermForecastList.get(7));
                            shortTermForecasts.add(shortTermForecastList.get(8));
                            shortTermForecasts.add(shortTermForecastList.get(10));
                        }
                    }
                    if (forecastList != null && forecastList.size() > 0) {

                        // Takes every second entry from index 0 to 12, seven in all; the list must
                        // hold at least thirteen entries or the catch below runs.
                        forecasts.add(forecastList.get(0));
                        forecasts.add(forecastList.get(2));
                        forecasts.add(forecastList.get(4));
                        forecasts.add(forecastList.get(6));
                        forecasts.add(forecastList.get(8));
                        forecasts.add(forecastList.get(10));
                        forecasts.add(forecastList.get(12));

                    }
                    // The weather row needs both lists, so one non-empty list on its own still
                    // gives no placeholder in setPosts.
                    addWeatherItem = shortTermForecasts.size() > 0 && forecasts.size() > 0;
                } else {
                    addWeatherItem = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                addWeatherItem = false;
            }
        } else if (location != null) {
            try {
                // The fetch runs off the main thread; failures are written to the error log and
                // the list is left as it was.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WeatherUtils.getWeatherData(getActivity(), new LatLng(location.getLatitude(), location.getLongitude()));
                        } catch (Exception e) {
                            StaticUtils.saveErrorLogs(ApplicationController.getInstance().getApplicationContext(), e);
                        }
                        // Re-enters only when the cache key is now non-empty, so the second call
                        // takes the parse branch instead of fetching again; the isAdded check
                        // stops a view update after the fragment has gone.
                        if (!prefs.getString("weather_xml", "").isEmpty()) {
                            if (getActivity() != null && isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setWeatherData();
                                    }
                                });
                            }
                        }
                    }
                }).start();
            } catch (Exception e) {
                StaticUtils.saveErrorLogs(ApplicationController.getInstance().getApplicationContext(), e);
            }
        }
    }

    /**
     * The cache key ends with the raw saved selection, for example posts_cache-[0] for all
     * categories or posts_cache-[4,7] for two. Online with a cache, the cache is shown at once and
     * then a light check for new posts runs; online without one, a full load runs; offline with
     * one, only the cache is shown; offline without one, a toast appears.
     */
    public void loadPosts() {
        postsCache = prefs.getString("posts_cache-" + prefs.getString("selected_categories", "[0]"), "");

        if (ConnectivityReceiver.isConnected()) {
            if (postsCache.isEmpty()) {
                getPostsAndCategories(true);
            } else {
                try {
                    // The spinner is turned on and off around the synchronous parse and the
                    // adapter rebuild.
                    swipeRefreshLayout.setRefreshing(true);
                    org.json.JSONArray jsonArray = new org.json.JSONArray(postsCache);
                    // Cached renders pass false for setLastPostId, so last_post_id moves only
                    // after an all-categories network load.
                    setPosts(addWeatherItem, jsonArray, true, false);
                    setCategories();
                    swipeRefreshLayout.setRefreshing(false);
                    // forLoad false only asks the server whether newer posts exist; checkNewPosts
                    // starts a full reload if they do.
                    getPostsAndCategories(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (!ConnectivityReceiver.isConnected() && !postsCache.isEmpty()) {
            try {
                swipeRefreshLayout.setRefreshing(true);
                org.json.JSONArray jsonArray = new org.json.JSONArray(postsCache);
                setPosts(addWeatherItem, jsonArray, true, false);
                setCategories();
                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the category list with a synthetic All Categories entry with id 0 at index 0,
     * followed by the cached categories, and also fills StaticUtils.PREFFERED_CATEGORIES with a
     * name to id mapping. An empty or broken categories cache makes the JSONArray constructor
     * throw before the list is cleared, so the previous list and adapter stay in place.
     */
    public void setCategories() {
        categoriesCache = prefs.getString("categories_cache", "");
        try {
            org.json.JSONArray categoriesData = new org.json.JSONArray(categoriesCache);

            Log.d("Cocoalink 2.0", "Categories data: " + categoriesData.toString());
            Log.d("Cocoalink 2.0", "Categories data size: " + categoriesData.length());

            categories.clear();
            categories.add(new Category(0, "All Categories", true));
            ArrayList<Category> categoryArrayList = new CategoriesCache().getCategories(categoriesData);
            for (Category category : categoryArrayList) {
                categories.add(category);
                StaticUtils.PREFFERED_CATEGORIES.put(category.getName(), category.getId());
            }

            // A saved selection starting with 0 means all: every id including 0 is marked
            // selected, so with categories 4 and 7, [0] becomes [0, 4, 7]; any other saved array,
            // such as [4], is used as stored.
            org.json.JSONArray selectedCategoryIds = new org.json.JSONArray(prefs.getString("selected_categories", "[0]"));
            ArrayList<Object> selectedCategories = new ArrayList<>();
            if (selectedCategoryIds.length() > 0) {
                // JSONArray yields an Integer for a stored small number, so equals(0) compares it
                // against the boxed integer 0.
                if (selectedCategoryIds.get(0).equals(0)) {
                    for (Category category : categories) {
                        selectedCategories.add(category.getId());
                    }
                } else {
                    for (int i = 0; i < selectedCategoryIds.length(); i++) {
                        // Each entry is cast to Integer; a non-integer entry throws and lands in
                        // the catch below, so no new adapter is set.
                        selectedCategories.add((Integer) selectedCategoryIds.get(i));
                    }
                }
            }

            Log.d("Cocoalink 2.0", "Selected Categories: " + categories.toString());
            recyclerViewCategories.setLayoutManager(linearLayoutManagerCategories);
            // Checkbox changes in the panel go to handleCategoryCheckedChanged, which edits the
            // adapter's selected-id list.
            categoryAdapter = new CategoryAdapter(getActivity(), categories, selectedCategories, new SelectedCategoryListener() {
                @Override
                public void onCategoryCheckedChange(Category category) {
                    handleCategoryCheckedChanged(category);
                }
            });
            recyclerViewCategories.setAdapter(categoryAdapter);
            // Sets the toolbar title from the selection used to build this adapter, not from the
            // adapter's later edits.
            updateToolbarTitleText(selectedCategories);

            StaticUtils.getPrefeerenceData(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses category.isSelected() as the new state of the ticked row. For All (id 0) it adds every
     * missing id or removes every id. For any other row it only maintains the 0 entry: if the list
     * starts with 0 it drops it; otherwise, when the list holds one id per real category (item
     * count minus the All row) and lacks 0, 0 is put in front. With three real categories, [4, 7,
     * 9] becomes [0, 4, 7, 9].
     */
    private void handleCategoryCheckedChanged(Category category) {
        ArrayList<Integer> selectedStreams = categoryAdapter.getSelectedStreams();
        if (category.getId() == 0) {
            for (Category tempCategory : categories) {
                if (category.isSelected()) {
                    if (!selectedStreams.contains(tempCategory.getId())) {
                        selectedStreams.add(tempCategory.getId());
                    }
                } else {
                    int indexOfTempCategory = selectedStreams.indexOf(tempCategory.getId());
                    if (indexOfTempCategory > -1) {
                        // An int index from indexOf is passed, so the index overload of remove is
                        // used, removing by position rather than by Integer value.
                        selectedStreams.remove(indexOfTempCategory);
                    }
                }
            }
        } else {
            if (!selectedStreams.isEmpty() && selectedStreams.get(0).equals(0)) {
                // The literal 0 picks the index overload, removing the first element, which the
                // condition has just shown to be the All id.
                selectedStreams.remove(0);
            } else {
                if (selectedStreams.size() == (categoryAdapter.getItemCount() - 1) && !selectedStreams.contains(0)) {
                    selectedStreams.add(0, 0);
                }
            }
        }
        Log.d("Cocoalink 2.0", "Updated Categories " + new Gson().toJson(selectedStreams));

        // Posted rather than called directly, so the adapter refresh runs after this listener
        // callback has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                categoryAdapter.updateSelectedStreams(selectedStreams);
            }
        });
    }

    /**
     * When 0 is selected, its position in selectedCategories is used as an index into categories;
     * this works because setCategories puts All first in both lists, giving the title All
     * Categories. Otherwise the names are joined with commas in the order of the categories list,
     * not the order of the selection, and the final comma is removed: names A for 4 and B for 7
     * with selection [7, 4] give A,B.
     */
    private void updateToolbarTitleText(ArrayList<Object> selectedCategories) {
        StringBuilder categoriesSb = new StringBuilder();
        int indexOfAllCategories = selectedCategories.indexOf(0);
        if (indexOfAllCategories > -1) {
            categoriesSb.append(categories.get(indexOfAllCategories).getName());
        } else {
            for (Category category : categories) {
                for (Object object : selectedCategories) {
                    if (object.equals(category.getId())) {
                        categoriesSb.append(category.getName()).append(",");
                    }
                }
            }
            categoriesSb.deleteCharAt(categoriesSb.length() - 1);
        }
        toolbarTitle.setText(categoriesSb.toString());
        Log.d("Cocoalink 2.0", "Categories Display: " + categoriesSb.toString());
    }

    /**
     * An empty selection only shows a toast and saves nothing. A selection starting with 0, or one
     * holding as many ids as there are real categories, is collapsed to [0], so it takes the
     * all-posts endpoint and the posts_cache-[0] key.
     */
    public void filterCategories() {
        ArrayList<Integer> selectedCategories = categoryAdapter.getSelectedStreams();
        try {
            if (selectedCategories.size() == 0) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.select_at_least_one_stream), Toast.LENGTH_LONG).show();
            } else {
                if (selectedCategories.get(0) == 0 || selectedCategories.size() == (categoryAdapter.getItemCount() - 1)) {
                    selectedCategories.clear();
                    selectedCategories.add(0);
                }

                Log.d("Cocoalink 2.0", "Saved Categories: " + new org.json.JSONArray(selectedCategories.toString()).toString());
                // The list's toString gives [4, 7], and the JSONArray round trip stores it as
                // [4,7]; getPostsAndCategories relies on this form when it compares the saved
                // value with [0].
                edit.putString("selected_categories", new org.json.JSONArray(selectedCategories.toString()).toString());
                edit.commit();

                String categoriesDisplay = "";
                // Builds the title the same way as updateToolbarTitleText, in the order of the
                // categories list, with the final comma removed; a collapsed selection gives All
                // Categories.
                for (Category category : categories) {
                    for (Object categoryId : selectedCategories) {
                        if (categoryId.equals(category.getId())) {
                            categoriesDisplay += category.getName() + ",";
                        }
                    }
                }
                toolbarTitle.setText(categoriesDisplay.substring(0, categoriesDisplay.length() - 1));

                Log.d("Cocoalink 2.0", "Categories Display: " + categoriesDisplay.substring(0, categoriesDisplay.length() - 1));

                // Closes the panel only after a non-empty selection has been saved; an empty
                // selection leaves it open.
                categoriesLayout.setVisibility(View.GONE);
                vacuumLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * forLoad false reads last_post_id and only checks for newer posts; forLoad true starts the
     * spinner and picks the endpoint by whether the saved selection is exactly [0].
     */
    public void getPostsAndCategories(boolean forLoad) {
        if (!forLoad) {
            int lastPostId = prefs.getInt("last_post_id", 0);
            Log.d("Cocoalink 2.0", "Sync Last Post Id: " + lastPostId);
            checkNewPosts(lastPostId);
        } else {
            swipeRefreshLayout.setRefreshing(true);
            if (prefs.getString("selected_categories", "[0]").contentEquals("[0]")) {
                loadAllPosts();
            } else {
                loadFilteredPosts();
            }
        }
    }

    /**
     * Sends last_id and user_id as multipart parameters; only a status_code of 1000 together with
     * a status of 1 starts a full reload, and any other reply or error leaves the shown cache as
     * it is.
     */
    public void checkNewPosts(final int lastId) {
        String userId = prefs.getString("user_id", "");

        String url = "https://app.example/api/posts/new";

        Log.d("Cocoalink 2.0", "Sync Url: " + url);
        Log.d("Cocoalink 2.0", "Sync User Id: " + userId);
        Log.d("Cocoalink 2.0", "Sync Last Post Id: " + lastId);

        Ion.with(this)
                .load(url)
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("last_id", "" + lastId)
                .setMultipartParameter("user_id", "" + userId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                String jsonString = result.toString();

                                Log.d("Cocoalink 2.0", "Check New Posts JSON: " + jsonString);

                                JSONObject jsonObject = new JSONObject(jsonString);
                                String statusCode = jsonObject.getString("status_code");

                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                if (statusCode.equals("1000")) {
                                    int status = jsonObject.getInt("status");
                                    Log.d("Cocoalink 2.0", "New Posts Status: " + status);
                                    if (status == 1) {
                                        getPostsAndCategories(true);
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            Log.e("Ion Exception", "new post", e);
                        }
                    }
                });
    }

    /**
     * On status_code 1000 it rewrites the posts cache for the current selection and the categories
     * cache, then rebuilds the list with setLastPostId true, which gives checkNewPosts its
     * baseline. Other status codes show the server's error_text; a null result shows the network
     * message for an IOException and a generic one otherwise. The spinner is stopped on every
     * path.
     */
    public void loadAllPosts() {
        String url = "https://app.example/api/posts?user_id=" + prefs.getString("user_id", "");

        Log.d("Cocoalink 2.0", "Sync Url: " + url);

        Ion.with(this)
                .load(url)
                .setLogging("My Ion Logs", Log.DEBUG)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                String jsonString = result.toString();

                                Log.d("Cocoalink 2.0", "Posts JSON: " + jsonString);

                                JSONObject jsonObject = new JSONObject(jsonString);

                                String status = jsonObject.getString("status");
                                String statusCode = jsonObject.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                if (statusCode.equals("1000")) {
                                    org.json.JSONArray postsData = jsonObject.getJSONArray("posts");
                                    org.json.JSONArray categoryData = jsonObject.getJSONArray("categories");

                                    Log.d("Cocoalink 2.0", "Posts data: " + postsData.toString());
                                    Log.d("Cocoalink 2.0", "Posts data size: " + postsData.length());

                                    Log.d("Cocoalink 2.0", "Categories data: " + categoryData.toString());
                                    Log.d("Cocoalink 2.0", "Categories data size: " + categoryData.length());

                                    // The cache key reads the selection when the response arrives,
                                    // not when the request was sent.
                                    edit.putString("posts_cache-" + prefs.getString("selected_categories", "[0]"), postsData.toString());
                                    edit.putString("categories_cache", categoryData.toString());
                                    edit.commit();

                                    // Categories are rebuilt after the posts, so the panel
                                    // reflects the category list from the same response.
                                    setPosts(addWeatherItem, postsData, true, true);
                                    setCategories();
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(getActivity(), jsonObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            if (e instanceof IOException) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Ion Exception", "load posts", e);
                        }
                    }
                });
    }

    /**
     * Reached only when a saved selection exists and differs from [0], since getPostsAndCategories
     * falls back to [0]; the body is a JSON object with user_id and the selection parsed back into
     * an array, for example {"user_id":"12","categories":[4,7]}.
     */
    public void loadFilteredPosts() {
        String userId = prefs.getString("user_id", "");
        String selectedCategories = prefs.getString("selected_categories", "");

        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("user_id", userId);
        json.add("categories", new com.google.gson.JsonParser().parse(selectedCategories).getAsJsonArray());

        String url = "https://app.example/api/posts/filter";

        Log.d("Cocoalink 2.0", "Sync Url: " + url);
        Log.d("Cocoalink 2.0", "Sync User Id: " + userId);
        Log.d("Cocoalink 2.0", "Sync Categories: " + selectedCategories);
        Log.d("Cocoalink 2.0", "Sync Json: " + json);

        Ion.with(this)
                .load(url)
                .setLogging("My Ion Logs", Log.DEBUG)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                String jsonString = result.toString();

                                Log.d("Cocoalink 2.0", "Posts JSON: " + jsonString);

                                JSONObject jsonObject = new JSONObject(jsonString);

                                String status = jsonObject.getString("status");
                                String statusCode = jsonObject.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                                if (statusCode.equals("1000")) {
                                    org.json.JSONArray postsData = jsonObject.getJSONArray("posts");
                                    org.json.JSONArray categoryData = jsonObject.getJSONArray("categories");

                                    Log.d("Cocoalink 2.0", "Posts data: " + postsData.toString());
                                    Log.d("Cocoalink 2.0", "Posts data size: " + postsData.length());

                                    Log.d("Cocoalink 2.0", "Categories data: " + categoryData.toString());
                                    Log.d("Cocoalink 2.0", "Categories data size: " + categoryData.length());

                                    // The key uses the selection string captured before the
                                    // request, so a selection changed while waiting doesn't
                                    // receive these posts.
                                    edit.putString("posts_cache-" + selectedCategories, postsData.toString());
                                    edit.putString("categories_cache", categoryData.toString());
                                    edit.commit();

                                    // setLastPostId is false here, so last_post_id keeps the value
                                    // from the last all-categories load.
                                    setPosts(addWeatherItem, postsData, false, false);
                                    setCategories();
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(getActivity(), jsonObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            if (e instanceof IOException) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Ion Exception", "filtered posts", e);
                        }
                    }
                });
    }

    /**
     * Parses the array through PostsCache. With weather, a placeholder post of zeros and empty
     * strings goes first and the real posts follow, so the newest id is read from index 1: posts
     * 58 and 57 give [placeholder, 58, 57] and last_post_id 58. Without weather the field is
     * pointed at the parsed list and index 0 is used. Every call builds a new PostAdapter.
     */
    public void setPosts(boolean addWeatherItem, org.json.JSONArray jsonArray, boolean loadForOther, boolean setLastPostId) {
        posts.clear();

        ArrayList<Post> postsResult = new PostsCache().getPosts(jsonArray);

        if (addWeatherItem) {
            posts.add(new Post(0, "", "", 0, "", "", 0, "", 0, "", "", "", "", "", "", 0, "", "", "", "", 0, 0, 0, 0, ""));
            posts.addAll(postsResult);

            if (setLastPostId && posts.size() > 1) {
                edit.putInt("last_post_id", posts.get(1).getId());
                edit.commit();
            }
        } else {
            posts = postsResult;

            if (setLastPostId && posts.size() > 0) {
                edit.putInt("last_post_id", posts.get(0).getId());
                edit.commit();
            }
        }

        if (weather == null) {
            Log.d(TAG, "setPosts: WEATHERR IS NULL");
        }

        // The adapter receives the shared player and the current forecast lists; the station name
        // falls back to an empty string while weather is null.
        adapter = new PostAdapter(getActivity(), application, posts, shortTermForecasts, forecasts, forecastType, (weather != null) ? weather.getStation() : "", null, player, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reverse-geocodes a single address and returns its locality, which can itself be null; the
     * Geocoder call blocks while it looks up. An IOException retries recursively, so a count of 2
     * allows up to three attempts, and every failure or an empty result returns the fixed Could
     * not get location text.
     */
    public String getDistrict(double lat, double lngt, int tryGetLocationCount) {
        String district = "Could not get location";
        Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(lat,
                    lngt, 1);
            if (addresses != null && !addresses.isEmpty()) {
                district = addresses.get(0).getLocality();
            }
            Log.d("ReportLocation", " " + district);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("reportLocationException", e.getMessage());

            if (tryGetLocationCount > 0) {
                district = getDistrict(lat, lngt, tryGetLocationCount - 1);
            }
        }
        return district;
    }

    /**
     * Same lookup and retry scheme as getDistrict, returning the address's admin area.
     */
    public String getRegion(double lat, double lngt, int tryGetLocationCount) {
        String region = "Could not get location";
        Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(lat,
                    lngt, 1);
            if (addresses != null && !addresses.isEmpty()) {
                region = addresses.get(0).getAdminArea();
            }
            Log.d("ReportLocation", " " + region);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("reportLocationException", e.getMessage());

            if (tryGetLocationCount > 0) {
                region = getRegion(lat, lngt, tryGetLocationCount - 1);
            }
        }
        return region;
    }

    /**
     * Same lookup and retry scheme as getDistrict, returning the address's country name.
     */
    public String getCountry(double lat, double lngt, int tryGetLocationCount) {
        String country = "Could not get location";
        Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(lat,
                    lngt, 1);
            if (addresses != null && !addresses.isEmpty()) {
                country = addresses.get(0).getCountryName();
            }
            Log.d("ReportLocation", " " + country);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("reportLocationException", e.getMessage());

            if (tryGetLocationCount > 0) {
                country = getCountry(lat, lngt, tryGetLocationCount - 1);
            }
        }
        return country;
    }

    /**
     * Loads the stored banner from the database and chooses the image by screen size: large uses
     * size five, normal uses size four, and small or any other size uses size one, with a toast
     * naming the size.
     */
    public void displayAds() {

        db.open();
        BannerAd bannerAdObj = db.getBannerAd();
        if (bannerAdObj != null) {
            // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size bucket from the
            // other layout bits it holds.
            int size = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                Toast.makeText(getActivity(), "Large screen", Toast.LENGTH_LONG).show();
                application.setImageWithPicasso(bannerAdObj.getSizeFive(), bannerAd);
            } else if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                Toast.makeText(getActivity(), "Normal sized screen", Toast.LENGTH_LONG).show();
                application.setImageWithPicasso(bannerAdObj.getSizeFour(), bannerAd);
            } else if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                Toast.makeText(getActivity(), "Small sized screen", Toast.LENGTH_LONG).show();
                application.setImageWithPicasso(bannerAdObj.getSizeOne(), bannerAd);
            } else {
                Toast.makeText(getActivity(), "Screen size is neither large, normal or small", Toast.LENGTH_LONG).show();
                application.setImageWithPicasso(bannerAdObj.getSizeOne(), bannerAd);
            }

        }

        db.close();
    }

    /**
     * Builds a Picasso Target that saves a loaded bitmap as a JPEG at quality 80 under a fixed
     * folder on external storage, named by imgName. It is static, so the target holds no reference
     * to the fragment, and failure and prepare callbacks do nothing.
     */
    private static Target getTarget(final String imgName) {

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // loading of the bitmap was a success, save it to storage

                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        File file = new File(Environment.getExternalStorageDirectory() + "/CdPAS/Images/" + imgName);
                        try {
                            file.createNewFile();
                            FileOutputStream ostream = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, ostream);
                            ostream.flush();
                            ostream.close();
                        } catch (IOException e) {
                            Log.e("IOException", e.getLocalizedMessage());
                        }
                    }
                }).start();

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };


        return target;
    }

    /**
     * Fetches the banner list with OkHttp; the callbacks arrive on a background thread. On
     * status_code 1000 each banner object is saved through the database between open and close,
     * and network or parse failures go to the error log.
     */
    public void loadAllBannerAds() {
        Log.d("CLEAR", "Load Banner ads");

        String url = "https://app.example/api/adbanners";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                Log.e("HttpService", "onError() Request was: " + e);
                StaticUtils.saveErrorLogs(getActivity(), e);
            }

            @Override
            public void onResponse(Response responses) throws IOException {

                // body().string() reads the whole response into memory; the body is consumed once
                // here and only the string is used afterwards.
                String jsonData = responses.body().string();
                Log.e("response ", "onResponse(): " + jsonData);
                try {

                    Log.d("Cocoalink 2.0", "Banner JSON: " + jsonData);

                    JSONObject jsonObject = new JSONObject(jsonData);

                    String status = jsonObject.getString("status");
                    String statusCode = jsonObject.getString("status_code");

                    Log.d("Cocoalink 2.0", "status: " + status);
                    Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                    if (statusCode.equals("1000")) {
                        org.json.JSONArray adData = jsonObject.getJSONArray("adbanners");

                        Log.d("Cocoalink 2.0", "Ads data: " + adData.toString());
                        Log.d("Cocoalink 2.0", "Ads data size: " + adData.length());

                        db.open();

                        for (int i = 0; i < adData.length(); i++) {
                            JSONObject singleAdData = adData.getJSONObject(i);
                            db.saveBannerAds(singleAdData);
                        }

                        db.close();

                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    StaticUtils.saveErrorLogs(getActivity(), e1);
                    Log.e("Banner err", "Oops something happned here");
                }
            }
        });
    }

    /**
     * Same request and handling as loadAllBannerAds: on status_code 1000 each banner object is
     * stored in the database, and failures go to the error log.
     */
    public void downloadBannerAdLinks() {

        Log.d("CLEAR", "Load Banner ads");

        String url = "https://app.example/api/adbanners";


        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                Log.e("HttpService", "onError() Request was: " + e);
                StaticUtils.saveErrorLogs(getActivity(), e);
            }

            @Override
            public void onResponse(Response responses) throws IOException {

                String jsonData = responses.body().string();
                Log.e("response ", "onResponse(): " + jsonData);
                try {

                    Log.d("Cocoalink 2.0", "Banner JSON: " + jsonData);

                    JSONObject jsonObject = new JSONObject(jsonData);

                    String status = jsonObject.getString("status");
                    String statusCode = jsonObject.getString("status_code");

                    Log.d("Cocoalink 2.0", "status: " + status);
                    Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                    if (statusCode.equals("1000")) {
                        org.json.JSONArray adData = jsonObject.getJSONArray("adbanners");

                        Log.d("Cocoalink 2.0", "Ads data: " + adData.toString());
                        Log.d("Cocoalink 2.0", "Ads data size: " + adData.length());

                        db.open();

                        for (int i = 0; i < adData.length(); i++) {
                            JSONObject singleAdData = adData.getJSONObject(i);
                            db.saveBannerAds(singleAdData);
                        }

                        db.close();

                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    StaticUtils.saveErrorLogs(getActivity(), e1);
                    Log.e("Banner err", "Oops something happned here");
                }
            }
        });
    }

    /**
     * Fetches the referral total for the saved user id. On status_code 1000 the aggregate inside
     * status_msg is stored as download_count and shown; on 1005 the label shows 0 without changing
     * the stored count; anything else only logs.
     */
    public void getUserInstallValue() {

        String userId = prefs.getString("user_id", "0");

        String url = "https://app.example/api/get-user-dynamic-link/" + userId;

        Log.d("Cocoalink 2.0", "Sync Url: " + url);

        Ion.with(this)
                .load(url)
                .setLogging("My Ion Logs", Log.DEBUG)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                String jsonString = result.toString();
                                Log.d("Cocoalink 2.0", "Response Json: " + jsonString);

                                JSONObject jsonObject = new JSONObject(jsonString);

                                String statusCode = jsonObject.getString("status_code");

                                Log.d("status", jsonObject.getString("status"));
                                Log.d("status_code", jsonObject.getString("status_code"));

                                if (statusCode.contentEquals("1000")) {
                                    int aggregate = jsonObject.getJSONObject("status_msg").getInt("aggregate");
                                    edit.putInt("download_count", aggregate);
                                    edit.apply();
                                    refTotal.setText(String.format("%s: %s", getString(R.string.total_referrals), String.valueOf(prefs.getInt("download_count", 0))));
                                } else if (statusCode.contentEquals("1005")) {
                                    refTotal.setText(String.format("%s: %s", getString(R.string.total_referrals), "0"));
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            Log.e("Ion Exception", "install value", e);
                        }

                    }
                });
    }

    /**
     * Reads the comma-joined names in ad_json, picks one at random and loads it into the banner
     * view with Picasso, showing the ad layout. String.split drops trailing empty pieces, so
     * a.jpg,b.jpg, gives two names and nextInt(2). It is posted to the main looper because it
     * changes views, and any exception hides the ad layout.
     */
    public void downloadBannerAdImages() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String imageLinks = prefs.getString("ad_json", "");

                    String[] links = imageLinks.split(",");

                    if (links.length > 0) {
                        Random r = new Random();
                        int randomNumber = r.nextInt(links.length);

                        String imageLink = "https://app.example/api/media/adbanner/" + (links[randomNumber]);

                        Log.d("Image link", imageLink);

                        Picasso.with(getActivity()).load(Uri.parse(imageLink)).into(bannerAd);
                        adLayout.setVisibility(View.VISIBLE);
                    } else {
                        adLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    adLayout.setVisibility(View.GONE);
                    StaticUtils.saveErrorLogs(getActivity(), e);
                }
            }
        });
    }

    /**
     * Called from onCreateView. On status_code 1000 the banner array goes to processAdParts on the
     * main looper, since that path shows toasts and changes views. If an exception occurs after
     * the array has been read, the catch passes it to processAdPartsLargeScreen.
     */
    public void getAllBannerAds() {
        Log.d("CLEAR", "Load Banner ads");

        String url = "https://app.example/api/adbanners";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                Log.e("HttpService", "onError() Request was: " + e);
                StaticUtils.saveErrorLogs(getActivity(), e);
            }

            @Override
            public void onResponse(Response responses) throws IOException {

                String jsonData = responses.body().string();
                Log.e("response ", "onResponse(): " + jsonData);
                org.json.JSONArray receivedAdData = null;
                try {
                    Log.d("Cocoalink 2.0", "Banner JSON: " + jsonData);

                    JSONObject jsonObject = new JSONObject(jsonData);

                    String status = jsonObject.getString("status");
                    String statusCode = jsonObject.getString("status_code");

                    Log.d("Cocoalink 2.0", "status: " + status);
                    Log.d("Cocoalink 2.0", "status_code: " + statusCode);

                    if (statusCode.equals("1000")) {
                        final org.json.JSONArray adData = jsonObject.getJSONArray("adbanners");
                        receivedAdData = adData;

                        Log.d("Cocoalink 2.0", "Ads data: " + adData.toString());
                        Log.d("Cocoalink 2.0", "Ads data size: " + adData.length());

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                processAdParts(adData);
                            }
                        });
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    StaticUtils.saveErrorLogs(getActivity(), e1);
                    if (receivedAdData != null) {
                        processAdPartsLargeScreen(receivedAdData);
                    }
                    Log.e("Banner err", "Oops something happned here");

                }
            }
        });
    }

    /**
     * Clears ad_json, then for each banner takes the content of its first part sized 320x50 and
     * appends it with a trailing comma: two matching parts a.jpg and b.jpg give a.jpg,b.jpg,.
     * Banners without such a part add nothing. Because the key is cleared first, names from an
     * earlier response don't survive a failed parse, and a banner is picked in either case.
     */
    public void processAdPartsNormalScreen(org.json.JSONArray json) {
        edit.putString("ad_json", "");
        edit.apply();
        StringBuilder links = new StringBuilder();
        try {
            for (int i = 0; i < json.length(); i++) {
                org.json.JSONArray parts = json.getJSONObject(i).getJSONArray("parts");
                for (int j = 0; j < parts.length(); j++) {
                    //check if dimension 320 x 50
                    if (parts.getJSONObject(j).getString("dimension").equals("320x50")) {
                        links.append(parts.getJSONObject(j).getString("content"));
                        links.append(",");
                        break;
                    }
                }
            }
            //save these links to shared prefs
            edit.putString("ad_json", links.toString());
            edit.apply();

            //show one of the banners
            downloadBannerAdImages();

        } catch (org.json.JSONException e) {
            StaticUtils.saveErrorLogs(getActivity(), e);
            downloadBannerAdImages();
        }
    }

    /**
     * Same scheme as processAdPartsNormalScreen, choosing the 460x60 part of each banner.
     */
    public void processAdPartsLargeScreen(org.json.JSONArray json) {
        edit.putString("ad_json", "");
        edit.apply();
        StringBuilder links = new StringBuilder();
        try {
            for (int i = 0; i < json.length(); i++) {
                org.json.JSONArray parts = json.getJSONObject(i).getJSONArray("parts");
                for (int j = 0; j < parts.length(); j++) {
                    //check if dimension 460 x 60
                    if (parts.getJSONObject(j).getString("dimension").equals("460x60")) {
                        links.append(parts.getJSONObject(j).getString("content"));
                        links.append(",");
                        break;
                    }
                }
            }
            //save these links to shared prefs
            edit.putString("ad_json", links.toString());
            edit.apply();

            //show one of the banners
            downloadBannerAdImages();

        } catch (org.json.JSONException e) {
            StaticUtils.saveErrorLogs(getActivity(), e);
            downloadBannerAdImages();
        }
    }

    /**
     * Same scheme as processAdPartsNormalScreen, choosing the 728x90 part of each banner.
     */
    public void processAdPartsXLargeScreen(org.json.JSONArray json) {
        edit.putString("ad_json", "");
        edit.apply();
        StringBuilder links = new StringBuilder();
        try {
            for (int i = 0; i < json.length(); i++) {
                org.json.JSONArray parts = json.getJSONObject(i).getJSONArray("parts");
                for (int j = 0; j < parts.length(); j++) {
                    //check if dimension 728 x 90
                    if (parts.getJSONObject(j).getString("dimension").equals("728x90")) {
                        links.append(parts.getJSONObject(j).getString("content"));
                        links.append(",");
                        break;
                    }
                }
            }
            //save these links to shared prefs
            edit.putString("ad_json", links.toString());
            edit.apply();

            //show one of the banners
            downloadBannerAdImages();

        } catch (org.json.JSONException e) {
            StaticUtils.saveErrorLogs(getActivity(), e);
            downloadBannerAdImages();
        }
    }

    /**
     * Maps the screen size bucket to a banner size: extra large to 728x90, large to 460x60, normal
     * and small to 320x50, and any other bucket to 460x60. Any exception is swallowed, including
     * the IllegalStateException getResources throws once the fragment is detached.
     */
    public void processAdParts(org.json.JSONArray json) {
        try {
            int size = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                Toast.makeText(getActivity(), "super Large screen", Toast.LENGTH_LONG).show();
                processAdPartsXLargeScreen(json);
            } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                Toast.makeText(getActivity(), "Large screen", Toast.LENGTH_LONG).show();
                processAdPartsLargeScreen(json);
            } else if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                Toast.makeText(getActivity(), "Normal sized screen", Toast.LENGTH_LONG).show();
                processAdPartsNormalScreen(json);
            } else if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                Toast.makeText(getActivity(), "Small sized screen", Toast.LENGTH_LONG).show();
                processAdPartsNormalScreen(json);
            } else {
                processAdPartsLargeScreen(json);
                Toast.makeText(getActivity(), "Screen size is neither large, normal or small", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the drawer and shows a dialog that cannot be cancelled, so only its buttons close it.
     * Continue stores clicked_continue, closes the drawer and replaces fragment_container with
     * FragmentCourses; skip only dismisses and leaves the drawer open.
     */
    public void tutHappy() {
        ((MainActivity) getActivity()).opeDrawerLayout();
        View view = getLayoutInflater().inflate(R.layout.dialog_tutorial_left_sec, null);
        TextView msg = view.findViewById(R.id.msg);
        FancyButton continue_ = view.findViewById(R.id.continue_);
        FancyButton skip = view.findViewById(R.id.skip);
        msg.setTypeface(tf);
        msg.setTextSize(14);
        msg.setText("Thanks for opting in!\nTo begin, click on 'Courses' to take your first course");
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(view);
        dialog.setCancelable(false);
        // A transparent window background lets the layout's own background show as the dialog's
        // outline.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        continue_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                edit.putBoolean("clicked_continue", true);
                edit.apply();
                //need to open courses
                ((MainActivity) getActivity()).closeDrawerLayout();
                FragmentCourses fragmentCourses = new FragmentCourses();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragmentCourses).commit();
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same dialog setup as tutHappy with the other tutorial layout; continue is relabelled and
     * opens CompetitionInfoActivityA, while skip only dismisses.
     */
    public void tutSad() {
        ((MainActivity) getActivity()).opeDrawerLayout();
        View view = getLayoutInflater().inflate(R.layout.dialog_tutorial_left, null);
        TextView msg = view.findViewById(R.id.msg);
        FancyButton continue_ = view.findViewById(R.id.continue_);
        FancyButton skip = view.findViewById(R.id.skip);
        msg.setTypeface(tf);
        msg.setTextSize(14);
        msg.setText("You did not opt in. Ouch!\nYou can always opt in or see the tutorial again by clicking on 'Competition'");
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        continue_.setText("View Competition");
        continue_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //need to open competition
                Intent intent = new Intent(getActivity(), CompetitionInfoActivityA.class);
                startActivity(intent);
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Removes fcm_message_payload before anything else, so each payload is offered at most once
     * even if the dialog fails. Nothing is shown once opted_in_competition is true. The payload is
     * split on hyphens: Ready?-Competition gives the question Ready? and the header Competition,
     * and in a-b-c the c is dropped. A payload with no hyphen throws, and the error is logged.
     */
    public void displayFCMMessagePayload(String messagePayload) {
        //remove message to avoid duplicates
        edit.remove("fcm_message_payload");
        edit.apply();

        if (prefs.getBoolean("opted_in_competition", false)) {
            return;
        } else {
            try {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_ready_optin, null);
                FancyButton continueButton = dialogView.findViewById(R.id.continue_);
                FancyButton notNow = dialogView.findViewById(R.id.not_now);
                TextView headerText = dialogView.findViewById(R.id.header);
                TextView questionText = dialogView.findViewById(R.id.question);

                questionText.setTypeface(tf);
                headerText.setTypeface(tf);

                questionText.setText(messagePayload.split("-")[0]);
                headerText.setText(messagePayload.split("-")[1]);

                // The dialog uses the MaterialSearch style and fills the whole window.
                Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
                dialog.setContentView(dialogView);
                dialog.setCancelable(false);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.show();

                notNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), CompetitionInfoActivityA.class));
                    }
                });

            } catch (Exception e) {
                StaticUtils.saveErrorLogs(getActivity(), e);
            }
        }

    }

    /**
     * Shows the same full-screen layout with only one button, relabelled Dismiss. The key is
     * removed first so the message is shown once, and the payload splits on hyphens as in
     * displayFCMMessagePayload, question first and header second.
     */
    public void displayGeneralMessagePayload(String messagePayload) {
        try {
            //remove message to avoid duplicates
            edit.remove("general_message_payload");
            edit.apply();
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_ready_optin, null);
            FancyButton continueButton = dialogView.findViewById(R.id.continue_);
            FancyButton notNow = dialogView.findViewById(R.id.not_now);
            TextView headerText = dialogView.findViewById(R.id.header);
            TextView questionText = dialogView.findViewById(R.id.question);

            questionText.setTypeface(tf);
            headerText.setTypeface(tf);

            questionText.setText(messagePayload.split("-")[0]);
            headerText.setText(messagePayload.split("-")[1]);
            continueButton.setText("Dismiss");

            final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
            dialog.setContentView(dialogView);
            dialog.setCancelable(false);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.show();

            notNow.setVisibility(View.GONE);

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        } catch (Exception e) {
            StaticUtils.saveErrorLogs(getActivity(), e);
        }
    }

    /**
     * The cast assumes MainActivity hosts this fragment; any other host throws ClassCastException,
     * which is caught and written to the error log.
     */
    public void activateDeactivateFeatures() {
        try {
            ((MainActivity) getActivity()).checkEnabledFeatures();
        } catch (Exception e) {
            StaticUtils.saveErrorLogs(getActivity(), e);
        }
    }

    /**
     * Stores the location from the user_location extra for setWeatherData's fetch path, and asks
     * WeatherUtils for weather at those coordinates straight away.
     */
    private class UserLocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            location = intent.getParcelableExtra("user_location");
            WeatherUtils.getWeatherData(getActivity(), new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Rereads the forecast type and the cached weather, then pushes the new lists into the
     * existing adapter without rebuilding it. The posts list is left unchanged, so the weather
     * placeholder row appears or disappears only on the next setPosts.
     */
    private class LoadWeatherDataBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update adapter
            forecastType = prefs.getInt("forecast_type", 1);
            setWeatherData();
            if (adapter != null) {
                adapter.updateWeather(shortTermForecasts, forecasts, forecastType, (weather == null) ? "" : weather.getStation());
            }
        }
    }

    /**
     * Sent by the search menu action before the search dialog opens, and closes the panel and
     * backdrop together if they are open.
     */
    private class HideCategoriesIfVisibleBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (categoriesLayout.getVisibility() == View.VISIBLE) {
                categoriesLayout.setVisibility(View.GONE);
                vacuumLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops playback if it is running, then reset returns the shared player to its idle state so a
     * row can set a new data source.
     */
    private class StopMediaPlayerBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
        }
    }

}
