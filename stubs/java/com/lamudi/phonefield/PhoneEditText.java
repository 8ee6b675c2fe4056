// Replacement for PhoneField (not served): only the members this app calls.
package com.lamudi.phonefield;

import android.content.Context;
import android.util.AttributeSet;

/** The plain phone field: spinner and text box as PhoneField builds them. */
public class PhoneEditText extends PhoneField {

    public PhoneEditText(Context context) {
        super(context);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
