/*
 * An AppCompatButton that adds no behaviour. Its constructors pass straight to the superclass,
 * which is what layout inflation needs.
 */
package co.altaria.cocoalink.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The app's flat text button, declared in layouts.
 */
public class FancyButton extends AppCompatButton {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FancyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
