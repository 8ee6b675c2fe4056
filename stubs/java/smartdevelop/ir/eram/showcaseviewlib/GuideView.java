// Replacement for GuideView (not served): only the members this app calls.
package smartdevelop.ir.eram.showcaseviewlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * Overlay added to the activity's decor view: dims the screen except the target view, shows a
 * title and text next to it, and goes away on a touch allowed by its DismissType.
 */
@SuppressLint("ViewConstructor")
public class GuideView extends FrameLayout {
    private final View target;
    private final DismissType dismissType;
    private final GuideListener listener;
    private final LinearLayout messageBox;
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final RectF targetRect = new RectF();

    private GuideView(Context context, View target, String title, String contentText,
                      DismissType dismissType, GuideListener listener) {
        super(context);
        this.target = target;
        this.dismissType = dismissType == null ? DismissType.anywhere : dismissType;
        this.listener = listener;
        setWillNotDraw(false);
        setClickable(true);
        dim.setColor(Color.argb(0xB0, 0, 0, 0));

        messageBox = new LinearLayout(context);
        messageBox.setOrientation(LinearLayout.VERTICAL);
        messageBox.setBackgroundColor(Color.WHITE);
        messageBox.setPadding(dp(16), dp(12), dp(16), dp(12));
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            messageBox.addView(titleView);
        }
        if (contentText != null) {
            TextView contentView = new TextView(context);
            contentView.setText(contentText);
            contentView.setTextColor(Color.DKGRAY);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            messageBox.addView(contentView);
        }
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = dp(24);
        addView(messageBox, params);
    }

    public void show() {
        Activity activity = activity(getContext());
        if (activity == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onDismiss(target);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] own = new int[2];
        getLocationOnScreen(own);
        targetRect.setEmpty();
        if (target != null && target.isShown()) {
            int[] at = new int[2];
            target.getLocationOnScreen(at);
            targetRect.set(at[0] - own[0], at[1] - own[1],
                    at[0] - own[0] + target.getWidth(), at[1] - own[1] + target.getHeight());
        }
        // Below the target when it sits in the upper half, above it otherwise.
        float y = targetRect.centerY() < getHeight() / 2f
                ? targetRect.bottom + dp(16)
                : targetRect.top - dp(16) - messageBox.getHeight();
        messageBox.setY(Math.max(0, Math.min(y, getHeight() - messageBox.getHeight())));
        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!targetRect.isEmpty()) {
            dimPath.addRect(targetRect, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the dimmed layer, with a cut-out around the target, is drawn. The library's
        // GuideView also draws an indicator line and mark between the message and the target,
        // which this stub leaves out.
        canvas.drawPath(dimPath, dim);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        boolean inMessage = x >= messageBox.getX() && x <= messageBox.getX() + messageBox.getWidth()
                && y >= messageBox.getY() && y <= messageBox.getY() + messageBox.getHeight();
        switch (dismissType) {
            case anywhere:
                dismiss();
                break;
            case outside:
                if (!inMessage) {
                    dismiss();
                }
                break;
            case targetView:
                if (targetRect.contains(x, y)) {
                    dismiss();
                }
                break;
        }
        return true;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private View targetView;
        private String title;
        private String contentText;
        private DismissType dismissType;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            targetView = view;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, targetView, title, contentText, dismissType, guideListener);
        }
    }
}
