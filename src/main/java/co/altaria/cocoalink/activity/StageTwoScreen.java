/*
 * Middle tutorial page, between StageOneScreen and StageThreeScreen. A left swipe or the next
 * button go forward to StageThreeScreen, and a right swipe or the previous button go back to
 * StageOneScreen; each move finishes this page and passes a "direction" extra ("forward" or
 * "back") that the target page uses to pick its slide animation.
 */
package co.altaria.cocoalink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.utility.SwipeTouchLister;

public class StageTwoScreen extends AppCompatActivity {
    RelativeLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_two_screen);

        // The launching intent must carry a "direction" extra, or equals throws on the null value;
        // "forward" picks the left slide pair and anything else the right.
        if (getIntent().getStringExtra("direction").equals("forward")) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        swipeLayout = (RelativeLayout) findViewById(R.id.swipe_layout);



        swipeLayout.setOnTouchListener(new SwipeTouchLister(StageTwoScreen.this) {
            @Override
            public void onSwipeRight() {
                startActivity(new Intent(StageTwoScreen.this, StageOneScreen.class).putExtra("direction", "back"));
                finish();
            }

            @Override
            public void onSwipeLeft() {
                startActivity(new Intent(StageTwoScreen.this, StageThreeScreen.class).putExtra("direction", "forward"));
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
        startActivity(new Intent(StageTwoScreen.this, StageThreeScreen.class).putExtra("direction", "forward"));
        finish();
    }

    /**
     * Button handler named in the layout; it does the same as a right swipe.
     */
    public void moveToPrevScreen(View view)
    {
        startActivity(new Intent(StageTwoScreen.this, StageOneScreen.class).putExtra("direction", "back"));
        finish();
    }
}
