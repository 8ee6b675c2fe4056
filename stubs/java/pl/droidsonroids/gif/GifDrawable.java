// Stand-in for android-gif-drawable (its native decoder cannot load on the JVM): only the members this app calls.
package pl.droidsonroids.gif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Wraps the drawable the framework decoded for the image (for a .gif, its first frame or, where
 * the platform decodes animated images, an Animatable which start/stop then drive).
 */
public class GifDrawable extends Drawable implements Animatable, Drawable.Callback {
    private final Drawable frame;
    private boolean running = true;

    GifDrawable(Drawable frame) {
        this.frame = frame;
        frame.setCallback(this);
    }

    @Override
    public void start() {
        running = true;
        if (frame instanceof Animatable) {
            ((Animatable) frame).start();
        }
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        if (frame instanceof Animatable) {
            ((Animatable) frame).stop();
        }
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        frame.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        frame.setBounds(bounds);
    }

    @Override
    public boolean isStateful() {
        return frame.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return frame.setState(state);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        frame.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        frame.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return frame.getOpacity();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
