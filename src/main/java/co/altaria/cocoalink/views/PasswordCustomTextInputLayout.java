/*
 * Wraps a password field with a show/hide toggle, a focus-sensitive underline and an error line.
 * The text starts masked by asteriskPasswordTransformationMethod. Each tap on the toggle icon
 * flips isPasswordToggled, swaps between that method and no transformation, and changes the eye
 * icon to match. Focus requests on the layout are passed to the inner field, and setError relies
 * on that to focus the field before updating the message and underline colour.
 */
package co.altaria.cocoalink.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;

public class PasswordCustomTextInputLayout extends LinearLayout implements CustomTextInputLayout {

  private TextInputEditText passwordTextInputEditText;
  private ImageView passwordToggleImageBtn;

  /**
   * False while the text is masked; the click listener flips it after every tap.
   */
  private boolean isPasswordToggled = false;

  private TextView passwordErrorTextView;
  private View underlineView;

  private AsteriskPasswordTransformationMethod asteriskPasswordTransformationMethod;

  public PasswordCustomTextInputLayout(Context context) {
    super(context);
    init();
  }

  public PasswordCustomTextInputLayout(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PasswordCustomTextInputLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    inflate(getContext(), R.layout.layout_password_custom_text_input, this);
    // One instance is kept so the toggle can put back the same masking each time it hides the text
    // again.
    asteriskPasswordTransformationMethod = new AsteriskPasswordTransformationMethod();
    passwordTextInputEditText = findViewById(R.id.edit_text_password);
    passwordErrorTextView = findViewById(R.id.text_view_error);
    underlineView = findViewById(R.id.view_underline);
    passwordToggleImageBtn = findViewById(R.id.image_button_toggle);

    passwordToggleImageBtn.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_eye));
    passwordErrorTextView.setVisibility(View.INVISIBLE);
    passwordTextInputEditText.setTransformationMethod(asteriskPasswordTransformationMethod);

    // The underline is 6 pixels tall while the field has focus and 3 otherwise; raw numbers in
    // LayoutParams are pixels, not dp.
    passwordTextInputEditText.setOnFocusChangeListener(((view, hasFocus) -> {
      if (hasFocus){
        underlineView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, 6));
      }
      else {
        underlineView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, 3));
      }
    }));

    passwordToggleImageBtn.setOnClickListener((view -> {
      // From masked to plain: the slashed eye is shown and the transformation is removed, so the
      // real characters appear.
      if (!isPasswordToggled) {
        passwordToggleImageBtn.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_eye_slash));

        passwordTextInputEditText.setTransformationMethod(null);
      }
      else {
        passwordToggleImageBtn.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_eye));

        passwordTextInputEditText.setTransformationMethod(asteriskPasswordTransformationMethod);
      }

      // Puts the cursor back at the end of the text after the switch, so typing carries on after
      // the last character.
      passwordTextInputEditText.setSelection(passwordTextInputEditText.getText().length());

      isPasswordToggled = !isPasswordToggled;
    }));

  }

  /**
   * Sends any focus request on the layout to the inner field and reports success whatever the
   * field's own result.
   */
  @Override public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    getEditText().requestFocus(direction, previouslyFocusedRect);
    return true;
  }

  @Override public EditText getEditText() {
    return passwordTextInputEditText;
  }

  public ImageView getPasswordToggleImageBtn() {
    return passwordToggleImageBtn;
  }

  @Override public void setError(String errorMessage) {
    // View.requestFocus() leads to the overridden requestFocus(int, Rect), so the password field
    // gains focus both when an error is set and when it is cleared.
    requestFocus();
    if (errorMessage == null) {
      passwordErrorTextView.setVisibility(View.INVISIBLE);

      underlineView.setBackgroundColor(getResources().getColor(R.color.grey));
    }
    else {
      passwordErrorTextView.setVisibility(View.VISIBLE);
      passwordErrorTextView.setText(errorMessage);
      passwordErrorTextView.setTextColor(getResources().getColor(R.color.error_text));

      underlineView.setBackgroundColor(getResources().getColor(R.color.error_text));
    }
  }
}
