/*
 * Shows and edits the user's app settings and sends them to a remote preferences endpoint. The
 * view is bound in onCreateView, which then calls createListeners to attach per-row click handlers
 * and setData to fill the labels from the default SharedPreferences. The shared prefs object and
 * its single editor carry the state: the rows write keys such as allow_tracking,
 * on_temporary_location and my_topics, and setData and the save methods read them back. The save
 * button picks one of the upload methods by the allow_tracking flag. Each upload builds a request
 * body, posts it asynchronously and reports the outcome through dialogs posted to the main thread.
 */
package co.altaria.cocoalink.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.TopicsAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.cache.CategoriesCache;
import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Category;
import co.altaria.cocoalink.model.Forum;
import co.altaria.cocoalink.model.Settings;
import co.altaria.cocoalink.utility.CSCLevelWalkthrough;
import co.altaria.cocoalink.utility.StaticUtils;
import co.altaria.cocoalink.views.FancyButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks are handled by the anonymous listeners set in createListeners, not by this class's own
 * onClick.
 */
public class FragmentSettings extends Fragment implements View.OnClickListener{

    View rootView;

    ActionBar actionBar;

    LinearLayout primaryLocationLayout, myTopicsLayout, trackingLayout, temporaryLocationLayout, adaptationLevelLayout;

    Switch trackingSwitch;

    TextView primaryLocation, myTopics, temporaryLocation, climateAdaptation;

    ApplicationController application;

    ArrayList<Forum> arrayList;

    /**
     * Rebuilt every time the topics dialog opens, from the cached categories string.
     */
    TopicsAdapter topicsAdapter;

    FancyButton saveSettings;

    Database db;

    Typeface tf;
    Toolbar toolbar;
    TextView toolbarTitle, appVersion;

    /**
     * The default SharedPreferences, read by setData and the save methods and written by the row
     * click handlers.
     */
    SharedPreferences prefs;
    /**
     * One editor is created in onCreate and reused for every write, and each write is followed by
     * apply(), which commits asynchronously.
     */
    SharedPreferences.Editor edit;


    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps these fields, including prefs and edit, across configuration
        // changes; the views are still re-created and rebound in onCreateView.
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);


        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        // A new Database helper is made for each created view; the methods below open it before
        // use and close it only on some paths.
        db = new Database(getActivity());
        // createFromAsset fails with a runtime exception if this font is not present in the assets
        // folder.
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        application = (ApplicationController) getActivity().getApplication();
        arrayList = new ArrayList<>();
        primaryLocation  = (TextView) rootView.findViewById(R.id.primary_location);
        myTopics  = (TextView) rootView.findViewById(R.id.my_topics);

        primaryLocationLayout  = (LinearLayout) rootView.findViewById(R.id.primary_location_layout);
        myTopicsLayout = (LinearLayout) rootView.findViewById(R.id.my_topics_layout);
        trackingLayout = (LinearLayout) rootView.findViewById(R.id.tracking_layout);
        trackingSwitch = (Switch) rootView.findViewById(R.id.switch_tracking);
        saveSettings = (FancyButton) rootView.findViewById(R.id.save_settings);

        temporaryLocationLayout = (LinearLayout) rootView.findViewById(R.id.temporary_location_layout);
        temporaryLocation = (TextView) rootView.findViewById(R.id.temporary_location);
        adaptationLevelLayout = (LinearLayout) rootView.findViewById(R.id.adaptation_level_layout);
        climateAdaptation = (TextView) rootView.findViewById(R.id.climate_adaptation);

        // Must run after all the findViewById calls above, because the listeners are attached to
        // those fields and a null field would throw here.
        createListeners();


        //setup: Toolbar
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Can be null if the activity has no support action bar, hence the guard before
        // configuring it.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            // The up button shows a menu icon; pressing it reaches onOptionsItemSelected as
            // android.R.id.home, which asks for the drawer by broadcast.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setHomeButtonEnabled(true);
        }

        //get: Toolbar Title
        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        appVersion = (TextView) rootView.findViewById(R.id.app_version);
        toolbarTitle.setText(getResources().getString(R.string.settings));
        toolbarTitle.setTypeface(tf, Typeface.BOLD);

        // Shows the installed versionName; if the package lookup fails, the version label is
        // hidden instead of showing an empty value.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String appV = pInfo.versionName;
            appVersion.setText("Version: " + appV);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion.setVisibility(View.GONE);
        }



        // Runs last so every label and the switch already exist when it fills them from
        // preferences.
        setData();

        return rootView;
    }

    /**
     * Attaches a handler to each settings row and to the save button; the views must already be
     * bound, so it is only called from onCreateView.
     */
    private void createListeners() {
        primaryLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen replaces the container's content without addToBackStack, so Back
                // does not return to this fragment through the fragment stack.
                MapsFragment mapsFragment = new MapsFragment();
                getFragmentManager()
                        .beginTransaction()
                        .replace( R.id.fragment_container, mapsFragment )
                        .commit();
            }
        });

        // With the switch itself not clickable, its state changes only through the tracking row's
        // handler below, which also keeps the allow_tracking preference in step.
        trackingSwitch.setClickable(false);

        trackingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The database is closed again only on the paths that clear tracking data; the
                // enable path and the cancel button leave it as is.
                db.open();
                // A checked switch means tracking is on, so this tap turns it off; the else branch
                // turns it on.
                if (trackingSwitch.isChecked()) {
                    // If tracked data exists, the user must confirm first, because turning
                    // tracking off deletes it.
                    if (db.isAnyCategoryTracked()) {

                        Log.d("Tracker", "Enabled");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.confirmation));
                        builder.setMessage(getString(R.string.usage_tracking_rationale));
                        builder.setCancelable(true);
                        // On confirm the switch is unchecked, allow_tracking is set to false and
                        // the stored tracking data is cleared, the same three steps as the branch
                        // with no tracked data.
                        builder.setPositiveButton(R.string.continue_, (di, i) -> {
                            trackingSwitch.setChecked(false);
                            edit.putBoolean("allow_tracking", false);
                            edit.apply();
                            db.clearTrackingData();
                            db.close();
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        Log.d("Tracker", "Disabled");
                        // With no tracked data there is nothing to lose, so tracking is switched
                        // off at once without asking.
                        trackingSwitch.setChecked(false);
                        edit.putBoolean("allow_tracking", false);
                        edit.apply();
                        db.clearTrackingData();
                        db.close();

                    }
                } else {

                    // Turning tracking on changes only the switch and the preference; no database
                    // call is made on this path.
                    trackingSwitch.setChecked(true);
                    edit.putBoolean("allow_tracking", true);
                    edit.apply();

                }

            }
        });

        myTopicsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The dialog layout is inflated fresh for each tap, so its list, buttons and
                // adapter never carry over between openings.
                final View mTopicsDialogView = getLayoutInflater().inflate(R.layout.dialog_my_topics, null);

                ListView listView = (ListView) mTopicsDialogView.findViewById(R.id.my_topics_list);
                FancyButton ok = (FancyButton) mTopicsDialogView.findViewById(R.id.ok);
                FancyButton dismiss = (FancyButton) mTopicsDialogView.findViewById(R.id.dismiss);


                // The default is an empty string, which is not a valid JSON array.
                String categoriesCache = prefs.getString("categories_cache", "");

                JSONArray mCategoryList = null;
                try {

                    // An empty or malformed cache makes this constructor throw JSONException; the
                    // catch below only logs it, so the dialog still opens with no adapter and an
                    // empty list.
                    mCategoryList = new JSONArray(categoriesCache);

                    Log.d("Cocoalink 2.0", "Categories data: " + mCategoryList.toString());
                    Log.d("Cocoalink 2.0", "Categories data size: " + mCategoryList.length());

                    //Save Data in the array
                    ArrayList<String> arrayList = new ArrayList<>();
                    // Row 0 is always the all-topics entry, followed by one row per cached
                    // category name in cache order, e.g. a cache of two categories gives three
                    // rows.
                    arrayList.add(getString(R.string.all_topics));

                    for (Category category: new CategoriesCache().getCategories(mCategoryList)) {
                        arrayList.add(category.getName());
                    }

                    Log.e("Here", " " + arrayList.size());

                    // The adapter is handed the my_topics label view, so it can reach that label
                    // directly.
                    topicsAdapter = new TopicsAdapter(getActivity(), arrayList, myTopics);
                    listView.setAdapter(topicsAdapter);


                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Uses the MaterialSearch style and is stretched to full width and height, with
                // gravity set to the bottom of the window.
                final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
                dialog.setContentView(mTopicsDialogView);
                dialog.setCancelable(true);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setGravity(Gravity.BOTTOM);


                // Both buttons only close the dialog; neither one writes anything to preferences.
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                dismiss.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });

        saveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The stored flag, not the switch, decides which upload runs; the two normally
                // agree because the tracking row updates both together.
                if(prefs.getBoolean("allow_tracking", false)) {
                    saveSettingsToCloud();
                } else {
                    saveSettingsWithoutTrackingToCloud();
                }
            }
        });

        temporaryLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The temporary-location choice is only offered once a primary location is stored;
                // otherwise an explanatory alert with a single dismiss button is shown.
                if (prefs.getString("default_location", "").isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.set_primary_location_title));
                    builder.setMessage(getString(R.string.set_primary_location_txt));
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                } else {
                    final View mDialogView = getLayoutInflater().inflate(R.layout.dialog_location_change, null);

                    LinearLayout automaticLayout = (LinearLayout) mDialogView.findViewById(R.id.automatic);
                    LinearLayout alertLayout = (LinearLayout) mDialogView.findViewById(R.id.ask_first);
                    LinearLayout doNothingLayout = (LinearLayout) mDialogView.findViewById(R.id.do_nothing);

                    final Dialog dialog = new Dialog(getActivity(), R.style.MaterialSearch);
                    dialog.setContentView(mDialogView);
                    dialog.setCancelable(true);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setGravity(Gravity.BOTTOM);

                    automaticLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Choices 1, 2 and 3 pair with prompt_one, prompt_two and
                            // prompt_three, the same mapping setData uses to rebuild this label.
                            temporaryLocation.setText(getResources().getText(R.string.prompt_one));
                            edit.putInt("on_temporary_location", 1);
                            edit.apply();
                            dialog.dismiss();
                        }
                    });

                    alertLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            temporaryLocation.setText(getResources().getText(R.string.prompt_two));
                            edit.putInt("on_temporary_location", 2);
                            edit.apply();
                            dialog.dismiss();
                        }
                    });

                    doNothingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            temporaryLocation.setText(getResources().getText(R.string.prompt_three));
                            edit.putInt("on_temporary_location", 3);
                            edit.apply();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        adaptationLevelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // getActivity() returns null once the fragment is detached; the walkthrough needs
                // the activity for its container and fragment manager, so it is skipped then.
                if (getActivity() != null) {
                    // The returned dialog is kept in walkthroughDialog so onStop can dismiss it.
                    walkthroughDialog = CSCLevelWalkthrough.show(getActivity(), (FrameLayout) getActivity().findViewById(R.id.fragment_container), getActivity().getSupportFragmentManager(), new CSCLevelWalkthrough.Callback() {
                        @Override
                        public void onComplete() {
                            // When the walkthrough finishes, setData runs again so the
                            // adaptation-level label shows the newly stored level.
                            setData();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu before menu_main is inflated, then
        // refresh and both search actions are hidden.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home) {
            // The home button does not navigate; it only sends a broadcast with this action
            // string, and whatever receives it must open the drawer.
            getActivity().sendBroadcast(new Intent("co.altaria.cocoalink.OPEN_DRAWER_BROADCAST"));
        }

        // The item is still passed to the superclass, and its result is what this method returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only reads the clicked view's id and acts on nothing.
        v.getId();
    }

    /**
     * Copies the stored preferences into the labels and the switch; it is safe to call repeatedly
     * and is called on view creation and after the walkthrough.
     */
    public void setData() {
        // With no stored topics the label shows the all-topics string; with no stored location it
        // shows the prompt to set one.
        myTopics . setText(prefs.getString("my_topics", getString(R.string.all_topics)));
        primaryLocation.setText(prefs.getString("default_location", getString(R.string.click_to_set_location)));
        if (prefs.getBoolean("allow_tracking", false)) {
            trackingSwitch.setChecked(true);
        } else {
            trackingSwitch.setChecked(false);
        }
        // A missing value counts as 1, so a new user sees prompt_one; any stored value outside 1
        // to 3 leaves the label as it was.
        if(prefs.getInt("on_temporary_location", 1) == 1) {
            temporaryLocation.setText(getResources().getText(R.string.prompt_one));
        } else if(prefs.getInt("on_temporary_location", 1) == 2) {
            temporaryLocation.setText(getResources().getText(R.string.prompt_two));
        } else if(prefs.getInt("on_temporary_location", 1) == 3) {
            temporaryLocation.setText(getResources().getText(R.string.prompt_three));
        }
        // The default 0 shows the not-set text; levels 1 to 4 map to the minimum, bronze, silver
        // and gold titles, and any other value leaves the label unchanged.
        int userLevel = prefs.getInt("user_adaptation_level", 0);

        switch (userLevel) {
            case 0:
                climateAdaptation.setText(getString(R.string.adaptation_level_not_set));
                break;
            case 1:
                climateAdaptation.setText(getString(R.string.minimum_level_title));
                break;
            case 2:
                climateAdaptation.setText(getString(R.string.bronze_level_title));
                break;
            case 3:
                climateAdaptation.setText(getString(R.string.silver_level_title));
                break;
            case 4:
                climateAdaptation.setText(getString(R.string.gold_level_title));
                break;

        }

    }

    /**
     * Set by the adaptation-level row and only read in onStop; it stays null until the walkthrough
     * has been shown once.
     */
    private LovelyChoiceDialog walkthroughDialog;
    @Override
    public void onStop() {
        // Closes the walkthrough dialog when the fragment stops, so it is not left on screen after
        // the fragment is no longer visible.
        if (walkthroughDialog != null) {
            walkthroughDialog.dismiss();
        }
        super.onStop();
    }


    //Save settings to cloud
    public void saveSettingsToCloud() {
        // Builds a JSON body by string concatenation with allow_tracking set to "1" and one
        // tracking_data entry per settings row from the database, then posts it. The progress
        // dialog cannot be cancelled and stays until one of the callbacks dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setTitle(getString(R.string.saving_settings));
        pDialog.setMessage(getString(R.string.processing_please_wait));
        pDialog.show();

        OkHttpClient client;

        // The database must be open before getSettings is called just below.
        db.open();

        String categoriesJson;

        String myTopics = prefs.getString("my_topics", "");

        // Topic names are stored one per line; converting newlines to commas makes, for example,
        // "Soil\nPests" become "Soil,Pests" before the per-category match.
        myTopics = myTopics.replace("\n", ",");

        ArrayList<Settings> settingsList = db.getSettings();

        // The upload uses universal_default_location, not the default_location shown on screen; a
        // missing value is sent as "0.0,0.0".
        String defaultLocation = prefs.getString("universal_default_location", "0.0,0.0");

        // A missing impact zone is sent as 0 here; the tracking-off upload defaults it to 1
        // instead.
        int impactZone = prefs.getInt("climate_impact_zone", 0);

        // Every header value is quoted as a string except user_level, which is written as a bare
        // number, defaulting to 1 when unset.
        categoriesJson = "{"
                + "\"user_id\":\"" + prefs.getString("user_id", "0") + "\","
                + "\"allow_tracking\":" + "\"" + "1" + "\","
                + "\"climate_impact_zone\":" + "\"" + impactZone + "\","
                + "\"default_location\":" + "\"" + defaultLocation + "\","
                + "\"user_level\":" + prefs.getInt("user_adaptation_level", 1) + ","
                + "\"tracking_data\":[";

        // Each row adds its ids and read count as bare numbers plus an is_preffered flag. Two rows
        // give "[{...},{...}]", and an empty table leaves "tracking_data":[] after the closing
        // bracket is appended.
        for (int b = 0; b < settingsList.size(); b++) {
            categoriesJson = categoriesJson
                    + "{"
                    + "\"category_id\":" + settingsList.get(b).getCategoryID() + ","
                    + "\"total_reads\":" + settingsList.get(b).getTotalReads() + ","
                    + "\"country_id\":" + settingsList.get(b).getCountryID() + ","
                    + "\"region_id\":" + settingsList.get(b).getRegionID() + ","
                    + "\"zone_id\":" + settingsList.get(b).getZoneID() + ",";
            // Matching is by substring containment on the comma-joined topics, so category "Pests"
            // matches in "Soil,Pests" and is sent with flag "1".
            if (myTopics.contains(settingsList.get(b).getCategoryName())) {
                categoriesJson = categoriesJson
                        + "\"is_preffered\":\"1\"";
            } else {
                categoriesJson = categoriesJson
                        + "\"is_preffered\":\"0\"";

            }
            // A comma follows every entry except the one at the last index, so the array stays
            // valid JSON no matter how many rows there are.
            if (b == (settingsList.size() - 1)) {
                categoriesJson = categoriesJson + "}";
            } else {
                categoriesJson = categoriesJson + "}" + ",";
            }
        }
        categoriesJson = categoriesJson + "]" + "}";

        categoriesJson.replace("[]", "\" \"");

        Log.d("Array size","saveSettingsToCloud: "+settingsList.size());
        Log.d("user_id", prefs.getString("user_id", "0"));
        Log.d("allow_tracking", "1");
        Log.d("default_location", prefs.getString("default_location", ""));
        Log.d("tracking_data", categoriesJson);
        Log.d("Url", "https://cocoalink.example/api/sync-preferences");
        Log.d("Sync Settings", "-----------------------SYNC SETTINGS------------------------->");

        // The body is sent as UTF-8 JSON in a POST to the sync endpoint.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, categoriesJson);
        client = new OkHttpClient();

        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url("https://cocoalink.example/api/sync-preferences")
                .post(body)
                .build();

        // enqueue returns at once; OkHttp runs the callbacks on a background thread, which is why
        // each dialog is built inside a Handler post to the main looper.
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                Log.e("HttpService", "onError() Request was: " + request);
                e.printStackTrace();


                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                // Shows the generic save-failed dialog one second after dismissing the progress
                // dialog.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.save_failed_title));
                        builder.setMessage(getString(R.string.save_failed_txt));
                        builder.setPositiveButton(R.string.ok, (di, i2) -> di.dismiss());
                        builder.show();
                    }
                }, 1000);
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                // The response body can be read only once, so it is kept in res for the log and
                // for parsing.
                String res = response.body().string();
                try {
                    Log.d("Cocoalink 2.0", "Response Json: " + res);

                    final JSONObject responseJson = new JSONObject(res);
                    // getString throws JSONException if status_code is missing; a missing status
                    // key throws on the log line below. Either goes to the catch at the end, which
                    // shows the save-failed dialog.
                    String statusCode = responseJson.getString("status_code");

                    Log.d("status", responseJson.getString("status"));
                    Log.d("status_code", responseJson.getString("status_code"));

                    // Only the exact string "1000" leads to the upload-complete dialog; any other
                    // code shows the server's error_text.
                    if (statusCode.contentEquals("1000")) {

                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.upload_complete_title));
                                builder.setMessage(getString(R.string.upload_complete_txt));
                                builder.setPositiveButton("OK", (di, i) -> di.dismiss());
                                builder.show();
                            }
                        }, 200);


                    } else {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }

                        // error_text is read inside the posted runnable; if it is absent, the
                        // exception is only printed and no dialog appears, though the progress
                        // dialog is already gone.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.upload_error));
                                builder.setMessage(responseJson.getString("error_text"));
                                builder.setPositiveButton(R.string.ok, (di, i) -> di.dismiss());
                                builder.show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }, 200);
                    }

                } catch (Exception e) {
                    // Covers invalid JSON and missing keys in the response; the user sees the same
                    // save-failed dialog as for a network failure, after one second.
                    e.printStackTrace();

                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.save_failed_title));
                            builder.setMessage(getString(R.string.save_failed_txt));
                            builder.setPositiveButton("OK", (di, i2) -> di.dismiss());
                            builder.show();
                        }
                    }, 1000);
                }
            }
        });
    }

    //Save settings with tracking disabled, limit number of categories to be sent to cloud
    public void saveSettingsWithoutTrackingToCloud() {
        // Sends the settings with allow_tracking "0" and no database rows; instead it adds one
        // zero-filled entry for each known category that appears in the user's topics, marked
        // preferred.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setTitle(getString(R.string.saving_settings));
        pDialog.setMessage(getString(R.string.processing_please_wait));
        pDialog.show();

        OkHttpClient client;

        db.open();

        String categoriesJson;

        String myTopics = prefs.getString("my_topics", "");

        String defaultLocation = prefs.getString("universal_default_location", "0.0,0.0");

        // Unlike saveSettingsToCloud, a missing impact zone defaults to 1 here.
        int impactZone = prefs.getInt("climate_impact_zone", 1);

        // Category names come from the keys of PREFFERED_CATEGORIES in the map's key-set order;
        // the value for each key is sent as category_id.
        Object[] categoryList =  StaticUtils.PREFFERED_CATEGORIES.keySet().toArray();

        categoriesJson = "{"
                + "\"user_id\":\"" + prefs.getString("user_id", "0") + "\","
                + "\"allow_tracking\":" + "\"" + "0" + "\","
                + "\"climate_impact_zone\":" + "\"" + impactZone + "\","
                + "\"default_location\":" + "\"" + defaultLocation + "\","
                + "\"user_level\":" + prefs.getInt("user_adaptation_level", 1) + ","
                + "\"tracking_data\":[";

        // The loop has the same comma rule as saveSettingsToCloud, but non-matching keys are
        // skipped. With keys A, B, C and topics holding A and B, it emits "{A},{B}," and the comma
        // is trimmed below; with only C it emits "{C}" with no comma.
        for (int b = 0; b < categoryList.length; b++) {
            // Topics are matched by substring against the raw my_topics string, whose newlines are
            // left in place here.
            if (myTopics.contains((String) categoryList[b])) {

                categoriesJson = categoriesJson
                        + "{"
                        + "\"category_id\":" + StaticUtils.PREFFERED_CATEGORIES.get(categoryList[b]) + ","
                        + "\"total_reads\":" + 0 + ","
                        + "\"country_id\":" + 0 + ","
                        + "\"region_id\":" + 0 + ","
                        + "\"zone_id\":" + 0 + ","
                        + "\"is_preffered\":\"1\"";

                // The "last" test uses the index in categoryList, not the last matching key, so a
                // comma can be left after the final emitted entry.
                if (b == (categoryList.length - 1)) {
                    categoriesJson = categoriesJson + "}";
                } else {
                    categoriesJson = categoriesJson + "}" + ",";
                }

            }
        }

        // Skipped trailing categories may leave a dangling separator
        if (categoriesJson.endsWith(",")) {
            // Trimming that comma keeps the array valid; if nothing matched, the string ends in
            // "[" and the result is an empty array.
            categoriesJson = categoriesJson.substring(0, categoriesJson.length() - 1);
        }

        categoriesJson = categoriesJson + "]" + "}";

        categoriesJson.replace("[]", "\" \"");

        Log.d("user_id", prefs.getString("user_id", "0"));
        Log.d("allow_tracking", "0");
        Log.d("default_location", prefs.getString("default_location", ""));
        Log.d("tracking_data", categoriesJson);
        Log.d("Url", "https://cocoalink.example/api/sync-preferences");
        Log.d("Sync Settings", "-----------------------SYNC SETTINGS------------------------->");

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, categoriesJson);
        client = new OkHttpClient();

        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url("https://cocoalink.example/api/sync-preferences")
                .post(body)
                .build();

        // Handles the response the same way as saveSettingsToCloud: a network failure or an
        // unparseable response shows save-failed after one second, status "1000" shows
        // upload-complete after 200 ms, and anything else shows error_text.
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                Log.e("HttpService", "onError() Request was: " + request);
                e.printStackTrace();


                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.save_failed_title));
                        builder.setMessage(getString(R.string.save_failed_txt));
                        builder.setPositiveButton(R.string.ok, (di, i3) -> di.dismiss());
                        builder.show();
                    }
                }, 1000);
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                // Read once into a string, since the body stream cannot be consumed twice.
                String res = response.body().string();
                try {
                    Log.d("Cocoalink 2.0", "Response Json: " + res);

                    final JSONObject responseJson = new JSONObject(res);
                    String statusCode = responseJson.getString("status_code");

                    Log.d("status", responseJson.getString("status"));
                    Log.d("status_code", responseJson.getString("status_code"));

                    // The exact string "1000" is the only code that produces the upload-complete
                    // dialog.
                    if (statusCode.contentEquals("1000")) {

                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.upload_complete_title));
                                builder.setMessage(getString(R.string.upload_complete_txt));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }, 200);


                    } else {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }

                        // If error_text is missing, the JSONException is printed and no dialog is
                        // shown.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getString(R.string.upload_error));
                                    builder.setMessage(responseJson.getString("error_text"));
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 200);
                    }

                } catch (Exception e) {
                    // Parsing or key errors fall through to the generic save-failed dialog after
                    // one second.
                    e.printStackTrace();

                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.save_failed_title));
                            builder.setMessage(getString(R.string.save_failed_txt));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }, 1000);
                }
            }
        });
    }


    public void saveSettingsWithoutTrackingToCloud(String myTopics) {
        // Variant that posts multipart form fields through Ion; the categories field carries the
        // ids of tracked categories from the database, not the topic names.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setTitle(getString(R.string.saving_settings));
        pDialog.setMessage(getString(R.string.processing_please_wait));
        pDialog.show();

        db.open();

        // The database is opened first because getTrackedCategoriesIDs reads from it.
        ArrayList<Integer> categoriesIDs = db.getTrackedCategoriesIDs();

        Gson gson = new Gson();
        // Gson serialises the id list as a JSON array, e.g. ids 3 and 7 become "[3,7]", and an
        // empty list becomes "[]".
        String categoriesJson = gson.toJson(categoriesIDs);

        // As in the other uploads, the universal location is sent, with "0.0,0.0" when none is
        // stored.
        String universalDefaultLocation = prefs.getString("universal_default_location", "0.0,0.0");

        Log.d("catID Josn", categoriesJson);
        Log.d("user_id", prefs.getString("user_id", "0"));
        Log.d("allow_tracking", "0");
        Log.d("categories", categoriesJson);
        Log.d("default_location", prefs.getString("default_location", ""));
        Log.d("Url", "https://cocoalink.example/api/sync-preferences");
        Log.d("Sync Settings", "-----------------------SYNC SETTINGS------------------------->");

        // The request is asynchronous; its outcome arrives only through the FutureCallback below.
        Ion.with(getActivity())
                .load("https://cocoalink.example/api/sync-preferences")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("user_id", prefs.getString("user_id", "0"))
                .setMultipartParameter("allow_tracking", "0")
                .setMultipartParameter("categories", categoriesJson)
                .setMultipartParameter("default_location", universalDefaultLocation)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A null result means no JSON object came back, and that path shows the
                        // save-failed dialog after one second; e is not inspected.
                        if (result != null) {

                            try {
                                String res = result.toString();
                                Log.d("Cocoalink 2.0", "Response Json: " + res);

                                // The Gson object is turned back into text and parsed with
                                // org.json, so the same status_code and error_text lookups as in
                                // the OkHttp uploads can be used.
                                final JSONObject responseJson = new JSONObject(res);
                                String statusCode = responseJson.getString("status_code");

                                Log.d("status", responseJson.getString("status"));
                                Log.d("status_code", responseJson.getString("status_code"));

                                // A status_code of exactly "1000" shows upload-complete; any other
                                // value shows the server's error_text.
                                if (statusCode.contentEquals("1000")) {

                                    if (pDialog.isShowing()) {
                                        pDialog.dismiss();
                                    }

                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle(getString(R.string.upload_complete_title));
                                            builder.setMessage(getString(R.string.upload_complete_txt));
                                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.show();
                                        }
                                    }, 200);


                                } else {
                                    if (pDialog.isShowing()) {
                                        pDialog.dismiss();
                                    }

                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle(getString(R.string.upload_error));
                                                builder.setMessage(responseJson.getString("error_text"));
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                builder.show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 200);
                                }

                            } catch (Exception ex) {
                                // In this variant a parsing or key error only dismisses the
                                // progress dialog; no failure dialog is shown.
                                ex.printStackTrace();

                                if (pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }

                            }

                        } else {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getString(R.string.save_failed_title));
                                    builder.setMessage(getString(R.string.save_failed_txt));
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                }
                            }, 1000);
                        }

                    }
                });
    }

    //Enable/Disable Usage tracking
    public void trackingControl(boolean checked) {

        // Takes the desired switch state and applies the same rules as the tracking row's click
        // handler, but the database must be open for isAnyCategoryTracked.
        db.open();

        // When checked is true, the method turns tracking off: it asks for confirmation only if
        // tracked data exists, otherwise it clears at once.
        if (checked) {
            if (db.isAnyCategoryTracked()) {

                Log.d("Tracker", "Enabled");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.confirmation));
                builder.setMessage(getString(R.string.usage_tracking_rationale));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Confirming unchecks the switch, stores false and clears the tracking
                        // tables before closing the database.
                        trackingSwitch.setChecked(false);
                        edit.putBoolean("allow_tracking", false);
                        edit.apply();
                        db.clearTrackingData();
                        db.close();


                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                Log.d("Tracker", "Disabled");
                trackingSwitch.setChecked(false);
                edit.putBoolean("allow_tracking", false);
                edit.apply();
                db.clearTrackingData();
                db.close();

            }
        } else {
            // When checked is false, only the preference is set to true; the switch is left for
            // the caller to update.
            edit.putBoolean("allow_tracking", true);
            edit.apply();
        }

    }

}
