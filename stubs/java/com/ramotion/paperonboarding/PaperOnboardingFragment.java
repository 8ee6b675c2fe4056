// Replacement for Paper Onboarding (the served 1.1.3 is AndroidX): only the members this app calls.
package com.ramotion.paperonboarding;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

/**
 * Shows one page at a time. A tap or a right-to-left swipe goes to the next page, a left-to-right
 * swipe goes back; moving on from the last page calls onRightOut().
 */
public class PaperOnboardingFragment extends Fragment {
    private static final String ARG_PAGES = "paper_onboarding_pages";
    private static final String STATE_INDEX = "paper_onboarding_index";

    private ArrayList<PaperOnboardingPage> pages = new ArrayList<>();
    private int index;
    private PaperOnboardingOnRightOutListener onRightOutListener;

    private FrameLayout root;
    private ImageView contentIcon;
    private TextView title;
    private TextView description;
    private LinearLayout bottomBar;

    public static PaperOnboardingFragment newInstance(ArrayList<PaperOnboardingPage> pages) {
        PaperOnboardingFragment fragment = new PaperOnboardingFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGES, pages);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnRightOutListener(PaperOnboardingOnRightOutListener listener) {
        onRightOutListener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getSerializable(ARG_PAGES) != null) {
            pages = (ArrayList<PaperOnboardingPage>) getArguments().getSerializable(ARG_PAGES);
        }
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(STATE_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new FrameLayout(getContext());
        root.setClickable(true);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(32), dp(32), dp(32), dp(32));
        contentIcon = new ImageView(getContext());
        content.addView(contentIcon, new LinearLayout.LayoutParams(dp(160), dp(160)));
        title = text(26);
        title.setPadding(0, dp(24), 0, dp(12));
        content.addView(title);
        description = text(16);
        content.addView(description);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        bottomBar = new LinearLayout(getContext());
        bottomBar.setGravity(Gravity.CENTER);
        for (PaperOnboardingPage page : pages) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(page.bottomBarIconRes);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(24), dp(24));
            params.leftMargin = params.rightMargin = dp(8);
            bottomBar.addView(icon, params);
        }
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        barParams.bottomMargin = dp(24);
        root.addView(bottomBar, barParams);

        final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                next();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                if (dx < -dp(24)) {
                    next();
                } else if (dx > dp(24)) {
                    previous();
                }
                return true;
            }
        });
        root.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));

        showPage();
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_INDEX, index);
    }

    private void next() {
        if (index < pages.size() - 1) {
            index++;
            showPage();
        } else if (onRightOutListener != null) {
            onRightOutListener.onRightOut();
        }
    }

    private void previous() {
        if (index > 0) {
            index--;
            showPage();
        }
    }

    private void showPage() {
        if (pages.isEmpty()) {
            return;
        }
        PaperOnboardingPage page = pages.get(index);
        // The new colour is set at once here, unlike Paper Onboarding, which animates the new
        // page's background spreading over the old one.
        root.setBackgroundColor(page.bgColor);
        contentIcon.setImageResource(page.contentIconRes);
        title.setText(page.titleText);
        description.setText(page.descriptionText);
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            bottomBar.getChildAt(i).setAlpha(i == index ? 1f : 0.4f);
        }
    }

    private TextView text(int sp) {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
