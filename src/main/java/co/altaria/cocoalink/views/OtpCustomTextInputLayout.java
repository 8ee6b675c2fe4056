/*
 * Collects a four-digit one-time code through four single-character boxes and moves focus between
 * them as the user types. A shared focus listener records which box is focused and puts its cursor
 * at the end. A shared text watcher then reads that recorded box to step focus right after input
 * or left after deletion, or to hide the soft keyboard once the last box is filled. getOtpText
 * joins the boxes in order, the enable and disable methods switch whether the boxes can take
 * focus, and setError swaps all four backgrounds between the default and error selectors while
 * showing or hiding the message.
 */
package co.altaria.cocoalink.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;

public class OtpCustomTextInputLayout extends LinearLayout implements CustomTextInputLayout {

  private TextInputEditText textInputEditTextOne;
  private TextInputEditText textInputEditTextTwo;
  private TextInputEditText textInputEditTextThree;
  private TextInputEditText textInputEditTextFour;
  /**
   * Box that most recently got a focus event, set only by focusChangeListener; the text watcher
   * acts on this box rather than on the Editable it receives, and the field stays null until some
   * box has had a focus change.
   */
  private TextInputEditText textInputEditTextFocused;

  private TextView otpErrorTextView;

  public OtpCustomTextInputLayout(Context context) {
    super(context);
    init();
  }

  public OtpCustomTextInputLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public OtpCustomTextInputLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Inflates the four digit boxes and the error text, and wires all four boxes to one shared focus
   * listener and one shared text watcher. Every constructor calls this.
   */
  private void init() {
    inflate(getContext(), R.layout.layout_otp_custom_text_input, this);

    otpErrorTextView = findViewById(R.id.text_view_error);

    // These four lookups fix the order in which getOtpText reads the digits, one to four.
    textInputEditTextOne = findViewById(R.id.text_input_one);
    textInputEditTextTwo = findViewById(R.id.text_input_two);
    textInputEditTextThree = findViewById(R.id.text_input_three);
    textInputEditTextFour = findViewById(R.id.text_input_four);

    textInputEditTextOne.setOnFocusChangeListener(focusChangeListener);
    textInputEditTextTwo.setOnFocusChangeListener(focusChangeListener);
    textInputEditTextThree.setOnFocusChangeListener(focusChangeListener);
    textInputEditTextFour.setOnFocusChangeListener(focusChangeListener);

    textInputEditTextOne.addTextChangedListener(textWatcher);
    textInputEditTextTwo.addTextChangedListener(textWatcher);
    textInputEditTextThree.addTextChangedListener(textWatcher);
    textInputEditTextFour.addTextChangedListener(textWatcher);

    textInputEditTextOne.requestFocus();
  }

  /**
   * Runs when a box gains focus and also when it loses focus, recording v either way without
   * checking hasFocus.
   */
  private View.OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

      textInputEditTextFocused = (TextInputEditText)v;

      // Putting the cursor after any existing digit means a typed character appends and a
      // backspace removes that digit.
      textInputEditTextFocused.setSelection(textInputEditTextFocused.getText().length());
    }
  };

  private TextWatcher textWatcher = new TextWatcher() {
    @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    // All four boxes share this watcher, so the branches test the recorded focused box and the
    // Editable argument is not read.
    @Override public void afterTextChanged(Editable editable) {
      // A digit in the fourth box ends entry, so the keyboard is hidden instead of moving focus
      // on.
      if (textInputEditTextFocused == textInputEditTextFour && textInputEditTextFocused.getText().length() >= 1){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
      }
      else if (textInputEditTextFocused.getText().length() >= 1){
        // Any other box holding text passes focus to its right neighbour, e.g. typing 7 into box
        // two moves the cursor to box three.
        textInputEditTextFocused.focusSearch(View.FOCUS_RIGHT).requestFocus();
      }
      else if (textInputEditTextFocused.getText().length() <= 1 && textInputEditTextFocused != textInputEditTextOne){
        // Reached only when the focused box is empty (length 0), as after deleting its digit;
        // focus steps left, except from the first box, which has no left neighbour.
        textInputEditTextFocused.focusSearch(View.FOCUS_LEFT).requestFocus();
      }
    }
  };

  /**
   * Empty boxes add nothing, so boxes holding 1, nothing, 3 and 4 give "134" and the result can be
   * shorter than four characters.
   */
  public String getOtpText() {
    return textInputEditTextOne.getText().toString()
        + textInputEditTextTwo.getText().toString()
        + textInputEditTextThree.getText().toString()
        + textInputEditTextFour.getText().toString();
  }

  /**
   * Only clickability and focusability change; digits already typed stay in place and getOtpText
   * still returns them.
   */
  public void disableFields() {
    textInputEditTextOne.setClickable(false);
    textInputEditTextOne.setFocusable(false);

    textInputEditTextTwo.setClickable(false);
    textInputEditTextTwo.setFocusable(false);

    textInputEditTextThree.setClickable(false);
    textInputEditTextThree.setFocusable(false);

    textInputEditTextFour.setClickable(false);
    textInputEditTextFour.setFocusable(false);
  }

  /**
   * setFocusable(false) in disableFields also clears touch-mode focusability, so each box gets
   * setFocusableInTouchMode(true) back as well.
   */
  public void enableFields() {
    textInputEditTextOne.setClickable(true);
    textInputEditTextOne.setFocusable(true);
    textInputEditTextOne.setFocusableInTouchMode(true);

    textInputEditTextTwo.setClickable(true);
    textInputEditTextTwo.setFocusable(true);
    textInputEditTextTwo.setFocusableInTouchMode(true);

    textInputEditTextThree.setClickable(true);
    textInputEditTextThree.setFocusable(true);
    textInputEditTextThree.setFocusableInTouchMode(true);

    textInputEditTextFour.setClickable(true);
    textInputEditTextFour.setFocusable(true);
    textInputEditTextFour.setFocusableInTouchMode(true);
  }

  @Override public void setError(String errorMessage) {
    if (errorMessage == null) {
      // INVISIBLE rather than GONE keeps the error line's space, so the boxes do not shift when a
      // message appears or is cleared.
      otpErrorTextView.setVisibility(View.INVISIBLE);

      textInputEditTextOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_otp_input_default));
      textInputEditTextTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_otp_input_default));
      textInputEditTextThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_otp_input_default));
      textInputEditTextFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_otp_input_default));
    }
    else {
      otpErrorTextView.setVisibility(View.VISIBLE);
      otpErrorTextView.setText(errorMessage);
      otpErrorTextView.setTextColor(getResources().getColor(R.color.error_text));

      textInputEditTextOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_otp_input_error));
      textInputEditTextTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_otp_input_error));
      textInputEditTextThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_otp_input_error));
      textInputEditTextFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_otp_input_error));
    }
  }

  @Override public EditText getEditText() {
    return null;
  }
}
