// Replacement for PhoneField (not served): only the members this app calls; numbers via libphonenumber.
package com.lamudi.phonefield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A country Spinner and a number EditText, built in code. Subclasses may inflate their own layout
 * and return their own text box from getEditText(); this field's text box is then hidden, and its
 * spinner (dialog mode, so it opens while hidden) stays reachable through getSpinner().
 */
public abstract class PhoneField extends LinearLayout {
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final Spinner spinner;
    private final EditText editText;

    public PhoneField(Context context) {
        this(context, null);
    }

    public PhoneField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        spinner = new Spinner(context, Spinner.MODE_DIALOG);
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, countries());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(spinner);
        addView(editText);
        updateLayoutAttributes();
    }

    /** 0: this field's views are built in code. A subclass returning a layout inflates it itself. */
    public int getLayoutResId() {
        // A fixed 0 in this stub, unlike PhoneField, where getLayoutResId is abstract and each
        // subclass returns the layout it inflates.
        return 0;
    }

    /** Lays out the built-in spinner and text box. */
    protected void updateLayoutAttributes() {
        spinner.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getEditText() != editText) {
            spinner.setVisibility(GONE);
            editText.setVisibility(GONE);
        }
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public EditText getEditText() {
        return editText;
    }

    /** Selects the country with this ISO code (any case), unless it is selected; null or unknown codes are ignored. */
    public void setDefaultCountry(String iso) {
        if (iso == null) {
            return;
        }
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Country country = (Country) spinner.getAdapter().getItem(i);
            if (country.getCode().equalsIgnoreCase(iso)) {
                if (spinner.getSelectedItemPosition() != i) {
                    spinner.setSelection(i);
                }
                return;
            }
        }
    }

    public void setError(String error) {
        getEditText().setError(error);
    }

    /** E.164 (e.g. +233…) when the text parses for the spinner's country, else the raw text. */
    public String getPhoneNumber() {
        String raw = getEditText().getText().toString();
        Phonenumber.PhoneNumber number = parse(raw);
        return number == null ? raw : util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber number = parse(getEditText().getText().toString());
        return number != null && util.isValidNumber(number);
    }

    private Phonenumber.PhoneNumber parse(String raw) {
        Country country = (Country) spinner.getSelectedItem();
        try {
            return util.parse(raw, country == null ? null : country.getCode().toUpperCase(Locale.ROOT));
        } catch (NumberParseException e) {
            return null;
        }
    }

    private List<Country> countries() {
        List<Country> countries = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            countries.add(new Country(region.toLowerCase(Locale.ROOT),
                    new Locale("", region).getDisplayCountry(), util.getCountryCodeForRegion(region)));
        }
        Collections.sort(countries, (a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        return countries;
    }
}
