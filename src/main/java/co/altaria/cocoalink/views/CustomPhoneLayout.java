/*
 * A phone-number input built on PhoneEditText that supplies its own layout resource and can preset
 * a default country. Only the three-argument constructor and the country-code constructor call
 * init, which inflates getLayoutResId() into this view and passes mCountryCode to
 * setDefaultCountry.
 */
package co.altaria.cocoalink.views;

import android.content.Context;
import android.util.AttributeSet;

import co.altaria.cocoalink.R;

import com.lamudi.phonefield.PhoneEditText;

public class CustomPhoneLayout extends PhoneEditText {

    /**
     * Assigned only by the country-code constructor, before init reads it. Otherwise it stays null
     * when init runs.
     */
    private String mCountryCode;

    public CustomPhoneLayout(Context context) {
        super(context);
    }

    public CustomPhoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPhoneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomPhoneLayout(Context context, String countryCode) {
        super(context);
        mCountryCode = countryCode;
        init();
    }

    private void init() {
        inflate(getContext(), getLayoutResId(), this);
        setDefaultCountry(mCountryCode);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_custom_phone_edit_text;
    }
}
