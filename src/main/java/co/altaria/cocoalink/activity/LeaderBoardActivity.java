/*
 * Sets up the leaderboard screen: it loads the layout, reads preferences and the application
 * object, makes the title bold in the Lato font, and leaves the container empty.
 */
package co.altaria.cocoalink.activity;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.application.ApplicationController;

public class LeaderBoardActivity extends AppCompatActivity {

    Typeface tf;
    ApplicationController application;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        tf = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        application = (ApplicationController) getApplication();

        TextView title = findViewById(R.id.course_ranking);
        LinearLayout layout = findViewById(R.id.container);

        title.setTypeface(tf, Typeface.BOLD);

        // Children are removed only when present, leaving the container empty; nothing adds rows
        // to it afterwards in onCreate.
        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }
    }
}
