/*
 * Shows a searchable, pull-to-refresh list of courses, with a random banner image and an optional
 * one-time tutorial dialog. When the view is created, it first draws any course JSON array cached
 * in the default shared preferences under "courses_cache". If the device is connected, it then
 * posts the stored user id to the courses endpoint. A reply whose status_code is "1000" replaces
 * the in-memory list, rewrites the cache and rebuilds the adapter. Searches show the server's
 * results through a separate adapter without touching that list, and clearing the search text puts
 * the full list back.
 */
package co.altaria.cocoalink.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.activity.MainActivity;
import co.altaria.cocoalink.adapter.CourseAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.cache.CoursesCache;
import co.altaria.cocoalink.model.Course;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.utility.StaticUtils;
import co.altaria.cocoalink.views.FancyButton;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for the search and close icons, and acts as the refresh listener for its own
 * swipe layout.
 */
public class FragmentCourses extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    LinearLayoutManager linearLayoutManager;
    CourseAdapter adapter;
    Toolbar toolbar;
    RecyclerView recyclerView;
    /**
     * Holds the full, unsearched course list. Each parse assigns it the new list returned by
     * CoursesCache, so an adapter built earlier keeps pointing at the old list until setData runs
     * again.
     */
    ArrayList<Course> arrayList;
    Typeface tf;
    ImageView searchImg;
    EditText searchTxt;
    ImageView closeImg;
    InputMethodManager inputMethodManager;
    ApplicationController application;
    TextView toolbarTitle;

    /**
     * Raw JSON array text read from "courses_cache" in loadCourses. It is empty when nothing has
     * been cached yet.
     */
    String coursesCache;
    SwipeRefreshLayout swipeRefreshLayout;
    ActionBar actionBar;
    SharedPreferences prefs;
    /**
     * One editor is created in onCreate and shared by the tutorial-flag removal and by the cache
     * writes in getCourses.
     */
    SharedPreferences.Editor edit;
    View rootView;

    ImageView bannerAd;
    LinearLayout adLayout;

    public FragmentCourses()
    {
        //do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance and its fields across configuration changes, so onCreate runs once
        // while onCreateView runs again for each new view.
        setRetainInstance(true);

        // onCreateView and every network method read prefs, so it must be set here before any view
        // exists.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_with_search_bar, container, false);

        setHasOptionsMenu(true);
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        linearLayoutManager = new LinearLayoutManager(getActivity());
        application = (ApplicationController)getActivity().getApplication();

        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Starts empty on each new view; loadCourses fills it right after the views are wired.
        arrayList = new ArrayList<>();


        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setHomeButtonEnabled(true);
        }
        toolbarTitle = (TextView)rootView.findViewById(R.id.toolbar_title);
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);

        searchTxt = (EditText)rootView.findViewById(R.id.search_txt);
        searchTxt.setHint(getActivity().getResources().getString(R.string.search_for_course));
        searchImg = (ImageView)rootView.findViewById(R.id.search_img);
        closeImg = (ImageView)rootView.findViewById(R.id.close_img);
        // Hidden until text is typed; onTextChanged toggles it from then on.
        closeImg.setVisibility(View.GONE);

        bannerAd = (ImageView)rootView.findViewById(R.id.banner_ad);
        adLayout = (LinearLayout)rootView.findViewById(R.id.ad_layout);

        toolbarTitle.setText(getResources().getString(R.string.courses));

        // On the keyboard's done action, a search runs only for non-empty text. The action is
        // still reported as handled when the box is empty, so the done key does nothing else.
        searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if(!searchTxt.getText().toString().isEmpty()){
                        inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
                        getSearchCourses(searchTxt.getText().toString());
                    }

                    handled = true;
                }
                return handled;
            }
        });

        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text shows the close icon. Once the text becomes empty, whether deleted by
                // hand or cleared by the close icon, the full list is redrawn. Search results
                // therefore vanish as soon as the box is emptied.
                if(s.length()>0){
                    closeImg.setVisibility(View.VISIBLE);
                }else{
                    closeImg.setVisibility(View.GONE);
                    setData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        toolbarTitle.setTypeface(tf, Typeface.BOLD);
        searchTxt.setTypeface(tf);
        // onClick has no case for the text field itself, so taps on it only reach the default
        // editing behaviour.
        searchTxt.setOnClickListener(this);
        searchImg.setOnClickListener(this);
        closeImg.setOnClickListener(this);


        // Must come after the views above are found, because loading uses swipeRefreshLayout and
        // recyclerView.
        loadCourses();

        // Posted to the current thread's handler so it runs after this view is returned;
        // downloadBannerAdImages then posts its work to the main looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                downloadBannerAdImages();
            }
        });

        // The "clicked_continue" flag shows the tutorial once. The key is removed straight away,
        // so later view creations skip the dialog.
        if(prefs.getBoolean("clicked_continue", false)) {
            courseTutorial();
            edit.remove("clicked_continue");
            edit.apply();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so only menu_main's items remain. Refresh and both search items are hidden
        // because this screen uses the swipe gesture and its own search bar.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home icon, set to the menu drawable above, asks the host to open its drawer.
                // The result still comes from super, so the item is not marked consumed here.
                getActivity().sendBroadcast(new Intent("co.altaria.cocoalink.OPEN_DRAWER_BROADCAST"));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.search_img:
                // Same rule as the keyboard's done action: an empty box starts no request.
                if(!searchTxt.getText().toString().isEmpty()){
                    inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
                    getSearchCourses(searchTxt.getText().toString());
                }

                break;

            case R.id.close_img:
                // Setting empty text fires onTextChanged, which hides this icon and redraws the
                // full list before the explicit setData below.
                searchTxt.setText("");
                inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
                setData();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A pull while offline only shows a message; cached data is left as it is.
        if(ConnectivityReceiver.isConnected()) {
            getCourses();
        }else{
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_unavailable),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Picks one of four paths from connectivity and the cache. Online with a cache, it draws the
     * cache and then fetches fresh data. Online without a cache, it only fetches. Offline with a
     * cache, it only draws the cache. Offline with no cache, it shows a message. If the cached
     * text fails to parse, the error is only printed, and in the online case the fetch is skipped
     * too, since getCourses sits inside the same try.
     */
    public void loadCourses(){

        coursesCache = prefs.getString("courses_cache", "");
        if(ConnectivityReceiver.isConnected()) {

            if (coursesCache.isEmpty()) {
                getCourses();
            } else {

                try {
                    // The spinner is switched on and off around a synchronous parse, then
                    // getCourses below turns it on again for the network call.
                    swipeRefreshLayout.setRefreshing(true);
                    JSONArray jsonArray = new JSONArray(coursesCache);
                    Log.d("Cocoalink 2.0", "Courses data: " + jsonArray.toString());
                    Log.d("Cocoalink 2.0", "Courses data size: " + jsonArray.length());

                    // Clearing the old list before reassigning also empties it for any adapter
                    // still holding that list.
                    arrayList.clear();
                    arrayList = new CoursesCache().getCourses(jsonArray);
                    setData();
                    swipeRefreshLayout.setRefreshing(false);
                    getCourses();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }else if(!ConnectivityReceiver.isConnected()&&!coursesCache.isEmpty()){
            // Offline with a cache, the stored array is shown as is and no request is made.
            try {
                swipeRefreshLayout.setRefreshing(true);
                JSONArray jsonArray = new JSONArray(coursesCache);
                Log.d("Cocoalink 2.0", "Courses data: "+jsonArray.toString());
                Log.d("Cocoalink 2.0","Courses data size: "+jsonArray.length());

                arrayList.clear();
                arrayList = new CoursesCache().getCourses(jsonArray);
                setData();
                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_unavailable),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends user_id as a multipart field, or an empty string if none is stored. On success it
     * replaces arrayList, stores the returned array as the new cache and redraws. Every failure
     * path stops the spinner and shows a message.
     */
    public void getCourses(){
        swipeRefreshLayout.setRefreshing(true);

        String userId = prefs.getString("user_id", "");
        Log.d("Cocoalink 2.0", "Sync Url: "+"https://api.example/api/courses");
        Log.d("Cocoalink 2.0", "Sync User Id: "+userId);
        Ion.with(this)
                .load("https://api.example/api/courses")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("user_id", userId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A null result means the request or its JSON parsing failed; e then says
                        // why.
                        if (result != null) {

                            try {

                                String jsonString = result.toString();
                                Log.d("Cocoalink 2.0", "Courses JSON: " + jsonString);

                                // The Gson object is reparsed into an org.json object. getString
                                // throws if "status" or "status_code" is missing, which leads to
                                // the generic message in the catch below.
                                JSONObject jsonObject = new JSONObject(jsonString);
                                String returnedStatus = jsonObject.getString("status");
                                String returnedStatusCode = jsonObject.getString("status_code");
                                Log.d("Cocoalink 2.0", "status: " + returnedStatus);
                                Log.d("Cocoalink 2.0", "status_code: " + returnedStatusCode);

                                // Only status_code "1000" counts as success. Any other code shows
                                // the server's "error_text"; if that field is missing too, the
                                // catch shows the generic message instead.
                                if (returnedStatusCode.equals("1000")) {

                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    Log.d("Cocoalink 2.0", "Courses data: " + jsonArray.toString());
                                    Log.d("Cocoalink 2.0", "Courses data size: " + jsonArray.length());

                                    arrayList.clear();
                                    arrayList = new CoursesCache().getCourses(jsonArray);
                                    // commit writes synchronously, so the cache already holds this
                                    // array by the time the list redraws. The next loadCourses
                                    // starts from it.
                                    edit.putString("courses_cache", jsonArray.toString());
                                    edit.commit();
                                    setData();
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(getActivity(), jsonObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e2) {
                                e2.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            swipeRefreshLayout.setRefreshing(false);

                            // An IOException gets the network-unavailable message; any other
                            // failure gets the generic one.
                            if (e instanceof IOException) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.network_unavailable),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened),
                                        Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }

    /**
     * Same request and response handling as getCourses, plus the search_term field. Results go
     * into a local list shown through setSearchData, so neither arrayList nor the cache changes,
     * and clearing the search brings back the earlier list.
     */
    public void getSearchCourses(String query){
        swipeRefreshLayout.setRefreshing(true);
        Log.d("Cocoalink 2.0", "Sync Search Url: "+"https://api.example/api/courses/search");
        Log.d("Cocoalink 2.0", "Sync Search Term: "+query);
        Log.d("Cocoalink 2.0", "Sync User Id: "+prefs.getString("user_id", ""));
        Ion.with(this)
                .load("https://api.example/api/courses/search")
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("search_term", query)
                .setMultipartParameter("user_id", prefs.getString("user_id", ""))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {

                                String jsonString = result.toString();
                                Log.d("Cocoalink 2.0", "Courses JSON: " + jsonString);

                                JSONObject jsonObject = new JSONObject(jsonString);
                                String returnedStatus = jsonObject.getString("status");
                                String returnedStatusCode = jsonObject.getString("status_code");
                                Log.d("Cocoalink 2.0", "status: " + returnedStatus);
                                Log.d("Cocoalink 2.0", "status_code: " + returnedStatusCode);

                                if (returnedStatusCode.equals("1000")) {

                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    Log.d("Cocoalink 2.0", "Courses data: " + jsonArray.toString());
                                    Log.d("Cocoalink 2.0", "Courses data size: " + jsonArray.length());

                                    ArrayList<Course> searchList = new CoursesCache().getCourses(jsonArray);
                                    setSearchData(searchList);
                                    swipeRefreshLayout.setRefreshing(false);

                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(getActivity(), jsonObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e2) {
                                e2.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            swipeRefreshLayout.setRefreshing(false);

                            if (e instanceof IOException) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.network_unavailable),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened),
                                        Toast.LENGTH_SHORT).show();
                            }
                            Log.e("Ion Exception", "wtf", e);
                        }

                    }
                });
    }

    public void setData(){
        // Builds a new adapter over the current arrayList on every call instead of notifying the
        // old one. This is why reassigning arrayList only shows up after this runs.
        adapter = new CourseAdapter(getActivity(), application, arrayList, linearLayoutManager, recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    public void setSearchData(ArrayList<Course> searchArray){
        // Shows the given list without storing it in any field, so the next setData call replaces
        // it.
        adapter = new CourseAdapter(getActivity(), application, searchArray, linearLayoutManager, recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    public void downloadBannerAdImages(){

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //This is where you do your work in the UI thread.

                try{

                    // "ad_json" holds comma-separated image names. For "a.png,b.png" the split
                    // gives two entries, Random picks index 0 or 1, and that name is appended to
                    // the banner base path. The isEmpty check, not the length check, catches a
                    // missing value, because splitting an empty string still yields one element.
                    String imageUrlOrig = prefs.getString("ad_json", "");
                    String[] imageArray = imageUrlOrig.split(",");

                    if(!imageUrlOrig.isEmpty() && imageArray.length > 0) {
                        String imageUrl = "https://api.example/api/media/adbanner/" + imageArray[new Random().nextInt(imageArray.length)];

                        Log.d("Image link", imageUrl);
                        // Picasso loads the image in the background, but the ad row is made
                        // visible immediately.
                        Picasso.with(getActivity()).load(Uri.parse(imageUrl)).into(bannerAd);
                        adLayout.setVisibility(View.VISIBLE);
                    }else{
                        adLayout.setVisibility(View.GONE);
                    }

                }catch (Exception e){
                    // Any exception hides the ad row and is saved through StaticUtils rather than
                    // rethrown.
                    adLayout.setVisibility(View.GONE);
                    StaticUtils.saveErrorLogs(getActivity(), e);
                }
            }
        });



    }

    /**
     * Casts the host to MainActivity to close its drawer first, so this must only run inside that
     * activity. It then shows a custom dialog over a transparent window background.
     */
    public void courseTutorial(){
        ((MainActivity)getActivity()).closeDrawerLayout();
        final View remView = getLayoutInflater().inflate(R.layout.dialog_point_to_course, null);

        TextView msg =(TextView)remView.findViewById(R.id.msg);
        FancyButton contineBtn = (FancyButton)remView.findViewById(R.id.continue_);
        FancyButton skipBtn = (FancyButton)remView.findViewById(R.id.skip);

        msg.setTypeface(tf);

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(remView);
        // Not cancelable, so back presses and outside taps are ignored; only the two buttons below
        // close it.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        // Continue and skip both only dismiss the dialog; neither writes any preference.
        contineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
