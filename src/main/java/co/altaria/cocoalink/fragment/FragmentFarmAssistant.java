/*
 * Shows the farm assistant screen, which is only a toolbar with a bold Lato title and a drawer
 * button. Pressing the home item broadcasts a request to the host to open its drawer. setData and
 * onClick have empty bodies, so the inflated recycler layout gets no content and no click
 * handling.
 */
package co.altaria.cocoalink.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;

public class FragmentFarmAssistant extends Fragment implements View.OnClickListener {

    Toolbar toolbar;
    Typeface tf;
    ActionBar actionBar;
    TextView toolbarTitle;

    ApplicationController application;

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    View rootView;

    public FragmentFarmAssistant()
    {
        //do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so onCreate runs once while the view
        // is rebuilt each time.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        setHasOptionsMenu(true);
        tf = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        application = (ApplicationController)getActivity().getApplication();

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
        toolbarTitle.setText(getResources().getString(R.string.farm_assistant));
        toolbarTitle.setTypeface(tf, Typeface.BOLD);

        // Runs after the toolbar is set up. Its body is empty, so nothing further is bound to the
        // view.
        setData();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so only menu_main's items remain, with refresh and both search entries
        // hidden.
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
                // The result still comes from super, so the home item is not marked consumed here.
                getActivity().sendBroadcast(new Intent("co.altaria.cocoalink.OPEN_DRAWER_BROADCAST"));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

    }

    public void setData(){

    }
}
