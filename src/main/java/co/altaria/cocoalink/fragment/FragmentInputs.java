/*
 * Shows a searchable list of inputs from a remote API, keeping a copy in shared preferences so it
 * can be shown offline, plus a randomly chosen banner image. onCreateView wires the views and
 * calls loadInputs. That method fills arrayList from the "inputs_cache" preference when it holds
 * data, and calls getInputs to refresh it when connected. getInputs saves the server's data array
 * back into that preference and rebuilds the list through setData. A search sends the term to a
 * separate endpoint and shows the results through setSearchData without touching arrayList or the
 * saved copy, so clearing the search text brings the full list back through setData. Each request
 * turns the swipe-refresh spinner on, and every branch of its callback turns it off again.
 */
package co.altaria.cocoalink.fragment;

import android.content.Context;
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
import co.altaria.cocoalink.adapter.InputAdapter;
import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.cache.InputsCache;
import co.altaria.cocoalink.model.Input;
import co.altaria.cocoalink.receiver.ConnectivityReceiver;
import co.altaria.cocoalink.utility.StaticUtils;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentInputs extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    ApplicationController application;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    LinearLayoutManager linearLayoutManager;
    ActionBar actionBar;
    Typeface tf;
    View rootView;
    Toolbar toolbar;
    /**
     * Holds the full list, taken from the saved JSON or the last sync. loadInputs and getInputs
     * clear it and then swap in a new list, so setData must run afterwards to hand the new list to
     * an adapter.
     */
    ArrayList<Input> arrayList;
    /**
     * The raw JSON array string last stored under "inputs_cache". It is the empty string when
     * nothing has been saved yet, and loadInputs branches on that.
     */
    String inputsCache;
    InputAdapter adapter;
    InputMethodManager inputMethodManager;
    TextView toolbarTitle;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    EditText searchTxt;
    ImageView searchImg, closeImg, bannerAd;
    LinearLayout adLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so onCreate is not run again and prefs
        // and edit stay as they were.
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // One editor is kept and reused for every write of the inputs cache in getInputs.
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_with_search_bar, container, false);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        linearLayoutManager = new LinearLayoutManager(getActivity());
        application = (ApplicationController) getActivity().getApplication();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Starts empty, so a setData triggered by the text watcher before any data loads shows an
        // empty list rather than failing on null.
        arrayList = new ArrayList<>();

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

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        searchTxt = (EditText) rootView.findViewById(R.id.search_txt);
        searchTxt.setHint(getActivity().getResources().getString(R.string.search_for_pesticides));
        searchImg = (ImageView) rootView.findViewById(R.id.search_img);
        closeImg = (ImageView) rootView.findViewById(R.id.close_img);
        closeImg.setVisibility(View.GONE);
        bannerAd = (ImageView) rootView.findViewById(R.id.banner_ad);
        adLayout = (LinearLayout) rootView.findViewById(R.id.ad_layout);

        toolbarTitle.setText(getResources().getString(R.string.approved_inputs));
        searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Done action searches only when the field is non-empty, so
                // whitespace alone still searches. It returns true for Done even when the field is
                // empty, so the action is always consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (!searchTxt.getText().toString().isEmpty()) {
                        inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
                        getSearchInputs(searchTxt.getText().toString());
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

                // The close icon is visible exactly while there is text. When the field becomes
                // empty, whether from typing or from setText(""), setData shows the full list
                // again in place of search results.
                if (s.length() > 0) {
                    closeImg.setVisibility(View.VISIBLE);
                } else {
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
        searchTxt.setOnClickListener(this);
        searchImg.setOnClickListener(this);
        closeImg.setOnClickListener(this);
        // loadInputs runs before the view is returned, so the cached list can appear on the first
        // frame when the saved JSON parses.
        loadInputs();

        // Handler() is bound to the current (main) thread's looper here, so the banner load runs
        // only after onCreateView returns. downloadBannerAdImages posts once more, which delays
        // the work by another pass of the message queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                downloadBannerAdImages();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu before menu_main is inflated, and
        // three of its actions are then hidden for this screen.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_search_grey).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the navigation drawer
        switch (item.getItemId()) {

            case android.R.id.home:
                // The drawer is not opened directly; a broadcast with this action string is sent
                // through the activity. The item is still passed to super afterwards.
                getActivity().sendBroadcast(new Intent("co.altaria.cocoalink.OPEN_DRAWER_BROADCAST"));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.search_img:
                // Same rule as the Done key: an empty field does nothing, otherwise the keyboard
                // is hidden and the term is sent to getSearchInputs.
                if (!searchTxt.getText().toString().isEmpty()) {
                    inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
                    getSearchInputs(searchTxt.getText().toString());
                }
                break;

            case R.id.close_img:

                // Setting empty text also fires onTextChanged, which hides the close icon and
                // restores the full list.
                searchTxt.setText("");
                inputMethodManager.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
                setData();
                break;
        }
    }

    @Override
    public void onRefresh() {

        // A pull to refresh only contacts the server when ConnectivityReceiver reports a
        // connection; otherwise it shows a network message.
        if (ConnectivityReceiver.isConnected()) {
            getInputs();
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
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
     * Four cases. Online with no cache: fetch only. Online with a cache: show the cached list at
     * once, then fetch to replace it. Offline with a cache: cached list only. Offline with no
     * cache: a network toast.
     */
    public void loadInputs() {

        inputsCache = prefs.getString("inputs_cache", "");

        if (ConnectivityReceiver.isConnected()) {

            if (inputsCache.isEmpty()) {

                getInputs();
            } else {

                // If the stored string fails to parse, the trace is printed and nothing is shown.
                // Because getInputs sits after the parse inside this try, no network refresh
                // happens either in that case.
                try {

                    // The spinner is switched on and off within the same synchronous block. The
                    // getInputs call at the end switches it on again for the network request.
                    swipeRefreshLayout.setRefreshing(true);
                    JSONArray dataJsonArray = new JSONArray(inputsCache);
                    Log.d("Cocoalink 2.0", "Inputs data: " + dataJsonArray.toString());
                    Log.d("Cocoalink 2.0", "Inputs data size: " + dataJsonArray.length());

                    // clear() empties the list object the current adapter still holds before the
                    // field points to a fresh list, so the setData below is what shows data again.
                    arrayList.clear();
                    arrayList = new InputsCache().getInputs(dataJsonArray);
                    setData();
                    swipeRefreshLayout.setRefreshing(false);
                    getInputs();
                } catch (Exception exception) {

                    exception.printStackTrace();
                }
            }

        } else if (!ConnectivityReceiver.isConnected() && !inputsCache.isEmpty()) {

            try {

                swipeRefreshLayout.setRefreshing(true);
                JSONArray dataJsonArray = new JSONArray(inputsCache);
                Log.d("Cocoalink 2.0", "Inputs data: " + dataJsonArray.toString());
                Log.d("Cocoalink 2.0", "Inputs data size: " + dataJsonArray.length());

                arrayList.clear();
                arrayList = new InputsCache().getInputs(dataJsonArray);
                setData();
                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception exception) {

                exception.printStackTrace();
            }
        } else {

            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the full list with a GET request whose user_id query value comes from preferences,
     * or is empty when none is stored. The callback only parses the body when result is non-null;
     * otherwise it reports the error in e.
     */
    public void getInputs() {

        swipeRefreshLayout.setRefreshing(true);
        String inputsSyncUrl = "https://api.example/api/inputs?user_id=" + prefs.getString("user_id", "");
        Log.d("Cocoalink 2.0", "Sync Url: " + inputsSyncUrl);
        Ion.with(this)
                .load(inputsSyncUrl)
                .setLogging("My Ion Logs", Log.DEBUG)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (result != null) {

                            try {

                                // Ion returns a Gson JsonObject, which is turned into a string and
                                // parsed again with org.json so the rest uses JSONObject and
                                // JSONArray.
                                String serverResponse = result.toString();

                                Log.d("Cocoalink 2.0", "Inputs JSON: " + serverResponse);

                                JSONObject rootResponseJsonObject = new JSONObject(serverResponse);

                                String status = rootResponseJsonObject.getString("status");
                                String status_code = rootResponseJsonObject.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + status_code);

                                // "1000" is treated as success. Any other code shows the server's
                                // "error_text". If that key is missing, getString throws and the
                                // catch below shows the generic message instead.
                                if (status_code.equals("1000")) {

                                    JSONArray dataJsonArray = rootResponseJsonObject.getJSONArray("data");

                                    Log.d("Cocoalink 2.0", "Inputs data: " + dataJsonArray.toString());
                                    Log.d("Cocoalink 2.0", "Inputs data size: " + dataJsonArray.length());

                                    arrayList.clear();
                                    arrayList = new InputsCache().getInputs(dataJsonArray);

                                    // The array is saved as text so a later loadInputs can show it
                                    // without a network. commit() writes synchronously before the
                                    // list is rebuilt.
                                    edit.putString("inputs_cache", dataJsonArray.toString());
                                    edit.commit();

                                    setData();
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {

                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(getActivity(), rootResponseJsonObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception exception) {

                                exception.printStackTrace();
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }

                        } else {

                            swipeRefreshLayout.setRefreshing(false);

                            // With no result, an IOException is reported as no network and any
                            // other failure as the generic message.
                            if (e instanceof IOException) {

                                Toast.makeText(getActivity(), getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {

                                Toast.makeText(getActivity(), getResources().getString(R.string.oops_sth_happened), Toast.LENGTH_SHORT).show();
                            }

                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }

    /**
     * Searches on the server. The term and user id go as multipart parameters rather than in the
     * URL. Results are passed straight to setSearchData and neither stored in arrayList nor
     * cached, so the full list stays intact for when the search is cleared.
     */
    public void getSearchInputs(String term) {

        swipeRefreshLayout.setRefreshing(true);
        String inputsSearchUrl = "https://api.example/api/inputs/search";
        Log.d("Cocoalink 2.0", "Sync Search Url: " + inputsSearchUrl);
        Log.d("Cocoalink 2.0", "Sync Search Term: " + term);
        Log.d("Cocoalink 2.0", "Sync User Id: " + prefs.getString("user_id", ""));
        Ion.with(this)
                .load(inputsSearchUrl)
                .setLogging("My Ion Logs", Log.DEBUG)
                .setMultipartParameter("search_term", term)
                .setMultipartParameter("user_id", prefs.getString("user_id", ""))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (result != null) {

                            try {

                                String serverResponse = result.toString();

                                Log.d("Cocoalink 2.0", "Inputs JSON: " + serverResponse);

                                JSONObject rootResponseJsonObject = new JSONObject(serverResponse);

                                String status = rootResponseJsonObject.getString("status");
                                String status_code = rootResponseJsonObject.getString("status_code");

                                Log.d("Cocoalink 2.0", "status: " + status);
                                Log.d("Cocoalink 2.0", "status_code: " + status_code);

                                if (status_code.equals("1000")) {

                                    JSONArray dataJsonArray = rootResponseJsonObject.getJSONArray("data");

                                    Log.d("Cocoalink 2.0", "Inputs data: " + dataJsonArray.toString());
                                    Log.d("Cocoalink 2.0", "Inputs data size: " + dataJsonArray.length());

                                    // A new local list is built here, unlike getInputs, so the
                                    // field arrayList and the saved JSON are left unchanged.
                                    ArrayList<Input> inputsArrayList = new InputsCache().getInputs(dataJsonArray);
                                    setSearchData(inputsArrayList);
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {

                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(getActivity(), rootResponseJsonObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception exception) {

                                exception.printStackTrace();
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

                            Log.e("Ion Exception", "wtf", e);
                        }
                    }
                });
    }

    /**
     * Builds a new InputAdapter over the current arrayList on every call instead of updating the
     * existing one. The same layout manager instance is reattached each time.
     */
    public void setData() {

        adapter = new InputAdapter(getActivity(), application, arrayList, linearLayoutManager, recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The parameter shadows the field, so the adapter gets the search results, not the full list
     * in the field arrayList.
     */
    public void setSearchData(ArrayList<Input> arrayList) {

        adapter = new InputAdapter(getActivity(), application, arrayList, linearLayoutManager, recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Picks one banner at random from the comma-separated names stored under "ad_json" and loads
     * it into bannerAd. The work is posted to the main looper because it changes views.
     */
    public void downloadBannerAdImages() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    String adJson = prefs.getString("ad_json", "");
                    // Splitting an empty string still yields one empty element, so the length
                    // check alone would pass. The isEmpty test is what hides the ad when nothing
                    // is stored. For "a.png,b.png" the array has 2 entries, and nextInt(2) returns
                    // 0 or 1 to pick one.
                    String[] adsArray = adJson.split(",");
                    if (!adJson.isEmpty() && adsArray.length > 0) {
                        Random random = new Random();
                        int index = random.nextInt(adsArray.length);
                        String randomAd = adsArray[index];
                        String imageLink = "https://api.example/api/media/adbanner/" + randomAd;
                        Log.d("Image link", imageLink);
                        // Picasso fetches the image in the background and sets it on bannerAd when
                        // ready. The ad layout is made visible straight away, before the image
                        // arrives.
                        Picasso.with(getActivity())
                                .load(Uri.parse(imageLink))
                                .into(bannerAd);
                        adLayout.setVisibility(View.VISIBLE);
                    } else {
                        //No ads available
                        adLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any failure while reading the preference or starting the load hides the ad
                    // area and passes the exception to StaticUtils.saveErrorLogs.
                    adLayout.setVisibility(View.GONE);
                    StaticUtils.saveErrorLogs(getActivity(), e);
                }
            }
        });
    }
}
