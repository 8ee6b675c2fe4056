/*
 * Builds phone number entry on the PhoneField base class, with its own layout, a dial code label,
 * a focus-sensitive underline and an error line. Tapping the dial code label opens the base
 * class's country spinner. Choosing a country writes its dial code into the label and makes it the
 * default country. getCountry reads the spinner's current choice, focus requests are sent to the
 * number field, and setError focuses that field before updating the message and underline colour.
 */
package co.altaria.cocoalink.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import co.altaria.cocoalink.R;

import com.lamudi.phonefield.Country;
import com.lamudi.phonefield.PhoneField;

public class PhoneNumberCustomTextInputLayout extends PhoneField implements CustomTextInputLayout {

  private TextView phoneNumberDialCodeTextView;
  private TextInputEditText phoneNumberTextInputEditText;

  private View underlineView;
  private TextView phoneNumberErrorTextView;

  public PhoneNumberCustomTextInputLayout(Context context) {
    super(context);
    init();
  }

  public PhoneNumberCustomTextInputLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PhoneNumberCustomTextInputLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // The layout comes from getLayoutResId, so a subclass that overrides it still has to provide
    // the four view ids looked up below.
    inflate(getContext(), getLayoutResId(), this);
    // The region code is passed upper-case, the same form onItemSelected uses when the user picks
    // a country.
    setDefaultCountry("GH");

    phoneNumberDialCodeTextView = findViewById(R.id.text_view_dial_code);
    phoneNumberTextInputEditText = findViewById(R.id.edit_text_phone_number);
    phoneNumberErrorTextView = findViewById(R.id.text_view_error);
    underlineView = findViewById(R.id.view_underline);

    phoneNumberErrorTextView.setVisibility(View.INVISIBLE);

    phoneNumberDialCodeTextView.setOnClickListener((view) -> {
      // The label only forwards taps; the spinner's own dropdown does the choosing and then fires
      // onItemSelected below.
      getSpinner().performClick();
    });

    phoneNumberTextInputEditText.setOnFocusChangeListener(((view, hasFocus) -> {
      if (hasFocus){
        // The underline is 6 pixels tall while the number field has focus and 3 otherwise; these
        // LayoutParams sizes are pixels.
        underlineView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, 6));
      }
      else {
        underlineView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, 3));
      }
    }));

    getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Country country = (Country)getSpinner().getAdapter().getItem(position);

        // The label is a plus sign followed by the dial code, e.g. a dial code of 44 shows "+44".
        phoneNumberDialCodeTextView.setText(String.format("+%s", String.valueOf(country.getDialCode())));

        setDefaultCountry(country.getCode().toUpperCase());
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  public Country getCountry() {
    // Returns whatever the spinner has selected now, cast to Country; the cast assumes every
    // spinner item is a Country, as onItemSelected also does.
    return (Country) getSpinner().getSelectedItem();
  }

  /**
   * Sends focus requests on the whole field to the number input and always reports success.
   */
  @Override public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    getEditText().requestFocus(direction, previouslyFocusedRect);
    return true;
  }

  @Override public EditText getEditText() {
    return this.phoneNumberTextInputEditText;
  }

  @Override public void setError(String errorMessage) {
    // Through the override above, this focuses the number input whether the error is being set or
    // cleared.
    requestFocus();
    if (errorMessage == null) {
      phoneNumberErrorTextView.setVisibility(View.INVISIBLE);

      underlineView.setBackgroundColor(getResources().getColor(R.color.grey));
    }
    else {
      phoneNumberErrorTextView.setVisibility(View.VISIBLE);
      phoneNumberErrorTextView.setText(errorMessage);
      phoneNumberErrorTextView.setTextColor(getResources().getColor(R.color.error_text));

      underlineView.setBackgroundColor(getResources().getColor(R.color.error_text));
    }
  }

  @LayoutRes
  public int getLayoutResId() {
    return R.layout.layout_phone_number_custom_text_input;
  }

  /**
   * Overridden with an empty body, so calls to this base class hook do nothing in this view.
   */
  @Override protected void updateLayoutAttributes() {
  }
}
