/*
 * First of three tutorial pages, moved through by swipe or button. A left swipe or the next button
 * opens StageTwoScreen and a right swipe opens CompetitionInfoActivityA; each move finishes this
 * page and passes a "direction" extra that the next page reads to choose its slide animation.
 */
package co.altaria.cocoalink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.utility.SwipeTouchLister;

public class StageOneScreen extends AppCompatActivity {

    RelativeLayout swipeLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_one_screen);

        // The launching intent must carry a "direction" extra: if it is missing, getStringExtra
        // returns null and equals throws. "forward" picks one slide pair and any other value picks
        // the other.
        if (getIntent().getStringExtra("direction").equals("forward")) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }


        swipeLayout = (RelativeLayout) findViewById(R.id.swipe_layout);


        swipeLayout.setOnTouchListener(new SwipeTouchLister(StageOneScreen.this) {
            @Override
            public void onSwipeRight() {
                startActivity(new Intent(StageOneScreen.this, CompetitionInfoActivityA.class).putExtra("direction", "forward"));
                finish();
            }

            @Override
            public void onSwipeLeft() {
                startActivity(new Intent(StageOneScreen.this, StageTwoScreen.class).putExtra("direction", "forward"));
                finish();
            }

            // Vertical swipes do nothing.
            @Override
            public void onSwipeTop() {

            }

            @Override
            public void onSwipeBottom() {

            }
        });

    }

    /**
     * Button handler named in the layout; it does the same as a left swipe.
     */
    public void moveToNextScreen(View view)
    {
        startActivity(new Intent(StageOneScreen.this, StageTwoScreen.class).putExtra("direction", "forward"));
        finish();
    }
}
