/*
 * A compound view that shows a label and four single-character edit boxes, and reads their
 * combined text as a four-character code. init inflates the layout, binds the boxes and sets their
 * font, then passes the styled attributes to styleEditTexts, which calls setEditTextInputStyle;
 * that method installs the focus and text listeners. The focus listener records the box in
 * mCurrentlyFocusedField. The text watcher reads that field to move focus right after typing, move
 * it left after clearing, or hide the keyboard at the last box. getOTP and hasValidOTP concatenate
 * the boxes, and setOTP fills them.
 */
package co.altaria.cocoalink.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;

public class CodeInput extends LinearLayout {

    private TextView mLabel;
    private EditText mFieldA;
    private EditText mFieldB;
    private EditText mFieldC;
    private EditText mFieldD;
    /**
     * Set only by the focus listener, on both gaining and losing focus. It is null until some
     * box's focus changes, and is read by the text watcher, getCurrentFoucusedEditText and
     * simulateDeletePress.
     */
    private EditText mCurrentlyFocusedField;

    public CodeInput(Context context) {
        super(context);
        init(null);
    }

    public CodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CodeInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Typeface plain = Typeface.createFromAsset(getContext().getAssets(), "Lato-Regular.ttf");
        // attrs is null when the one-argument constructor is used, and each lookup below then
        // falls back to its default value.
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.CodeInput);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout, and the
        // findViewById calls below can find them.
        layoutInflater.inflate(R.layout.layout_code_input, this, true);

        mLabel = (TextView) findViewById(R.id.pincode_label);
        mFieldA = (EditText) findViewById(R.id.otp_one_edit_text);
        mFieldB = (EditText) findViewById(R.id.otp_two_edit_text);
        mFieldC = (EditText) findViewById(R.id.otp_three_edit_text);
        mFieldD = (EditText) findViewById(R.id.otp_four_edit_text);

        mLabel.setTypeface(plain);
        mFieldA.setTypeface(plain);
        mFieldB.setTypeface(plain);
        mFieldC.setTypeface(plain);
        mFieldD.setTypeface(plain);

        styleEditTexts(styledAttrs);
        // Recycled only after styleEditTexts and setEditTextInputStyle have finished reading from
        // it, because a recycled TypedArray must not be read.
        styledAttrs.recycle();
    }

    /**
     * Will make an OTP using all text boxes.
     */
    private String makeOTP() {
        // Empty boxes add nothing, so the later characters shift left. For example, "1", "2", ""
        // and "4" give "124", which has length 3.
        return mFieldA.getText().toString() + mFieldB.getText().toString() +
                mFieldC.getText().toString() + mFieldD.getText().toString();
    }

    /**
     * Will validate OTP
     * @return true if valid, false if not valid.
     */
    public boolean hasValidOTP() {
        String otp = makeOTP();
        // Only the length is checked, not which characters the code holds.
        return otp.length() == 4;
    }

    /**
     * Will get OTP
     * @return the assembled otp
     */
    public String getOTP() {
        return makeOTP();
    }

    /**
     * Will fill the otp view according to the otp parameter
     * @param otp four characters, else it is ignored
     */
    public void setOTP(String otp) {
        // otp must be non-null, because its length is read directly.
        if (otp.length() != 4) {
            Log.e("OTPView", "Invalid otp param");
            return;
        }
        // The digit check runs only when the first box's input type equals exactly
        // TYPE_CLASS_NUMBER. All four boxes share that type, so checking one box covers all of
        // them.
        if (mFieldA.getInputType() == InputType.TYPE_CLASS_NUMBER && !otp.matches("[0-9]+")) {
            Log.e("OTPView", "OTP doesn't match INPUT TYPE");
            return;
        }
        // Each setText fires the shared text watcher, which may move focus based on whichever box
        // last had focus.
        mFieldA.setText(String.valueOf(otp.charAt(0)));
        mFieldB.setText(String.valueOf(otp.charAt(1)));
        mFieldC.setText(String.valueOf(otp.charAt(2)));
        mFieldD.setText(String.valueOf(otp.charAt(3)));
    }

    private void styleEditTexts(TypedArray styledAttrs) {
        String labelText = styledAttrs.getString(R.styleable.CodeInput_code_label_text);
        int labelTextColor = styledAttrs.getColor(R.styleable.CodeInput_code_text_color, Color.BLACK);
        // The default 0 means "not set", so a fully transparent fill also takes the tint branch.
        int inputBoxFillColor = styledAttrs.getColor(R.styleable.CodeInput_code_input_box_color, 0);
        if(inputBoxFillColor != 0) {
            mFieldA.setBackgroundColor(inputBoxFillColor);
            mFieldB.setBackgroundColor(inputBoxFillColor);
            mFieldC.setBackgroundColor(inputBoxFillColor);
            mFieldD.setBackgroundColor(inputBoxFillColor);

        } else{
            // With no fill color, the existing background is tinted with the text color. mutate
            // keeps the filter from spreading to other views that share the same drawable state.
            mFieldA.getBackground().mutate().setColorFilter(labelTextColor, PorterDuff.Mode.SRC_ATOP);
            mFieldB.getBackground().mutate().setColorFilter(labelTextColor, PorterDuff.Mode.SRC_ATOP);
            mFieldC.getBackground().mutate().setColorFilter(labelTextColor, PorterDuff.Mode.SRC_ATOP);
            mFieldD.getBackground().mutate().setColorFilter(labelTextColor, PorterDuff.Mode.SRC_ATOP);
        }

        mLabel.setText(labelText);
        mFieldA.setTextColor(labelTextColor);
        mFieldB.setTextColor(labelTextColor);
        mFieldC.setTextColor(labelTextColor);
        mFieldD.setTextColor(labelTextColor);
        setEditTextInputStyle(styledAttrs);
    }

    private void setEditTextInputStyle(TypedArray styledAttrs) {
        // When the attribute is absent, 0 (InputType.TYPE_NULL) is applied to all four boxes.
        int inputTextStyle = styledAttrs.getInt(R.styleable.CodeInput_code_input_type, 0);
        mFieldA.setInputType(inputTextStyle);
        mFieldB.setInputType(inputTextStyle);
        mFieldC.setInputType(inputTextStyle);
        mFieldD.setInputType(inputTextStyle);

        String inputDefaultText = styledAttrs.getString(R.styleable.CodeInput_code_input_default_text);
        // Default text is used only when it has exactly four characters, one per box. It is set
        // before the listeners are attached, so prefilling moves no focus.
        if (!TextUtils.isEmpty(inputDefaultText) &&
                inputDefaultText.length() == 4) {
            mFieldA.setText(String.valueOf(inputDefaultText.charAt(0)));
            mFieldB.setText(String.valueOf(inputDefaultText.charAt(1)));
            mFieldC.setText(String.valueOf(inputDefaultText.charAt(2)));
            mFieldD.setText(String.valueOf(inputDefaultText.charAt(3)));
        }

        setFocusListener();
        setOnTextChangeListener();
    }

    private void setFocusListener() {
        OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cast holds because the listener is attached only to the four EditTexts.
                mCurrentlyFocusedField = (EditText) v;
                // The caret goes to the end so new input appends. The watcher's move-left check
                // depends on the caret being at position 0 when the box is empty.
                mCurrentlyFocusedField.setSelection(mCurrentlyFocusedField.getText().length());
            }
        };

        mFieldA.setOnFocusChangeListener(focusChangeListener);
        mFieldB.setOnFocusChangeListener(focusChangeListener);
        mFieldC.setOnFocusChangeListener(focusChangeListener);
        mFieldD.setOnFocusChangeListener(focusChangeListener);
    }

    public void disableKeypad() {

        // The event is first passed to the box's own onTouchEvent so focus and caret still update,
        // and then the soft keyboard is hidden. Returning true consumes the event so default
        // handling does not run a second time.
        OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                InputMethodManager inputMethodManager =
                        (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
        };

        mFieldA.setOnTouchListener(touchListener);
        mFieldB.setOnTouchListener(touchListener);
        mFieldC.setOnTouchListener(touchListener);
        mFieldD.setOnTouchListener(touchListener);
    }

    /**
     * Will enable the virtual keyboard
     */
    public void enableKeypad() {

        // This replaces the listener installed by disableKeypad. Returning false lets normal touch
        // handling, including the keyboard, run again.
        OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        };

        mFieldA.setOnTouchListener(touchListener);
        mFieldB.setOnTouchListener(touchListener);
        mFieldC.setOnTouchListener(touchListener);
        mFieldD.setOnTouchListener(touchListener);
    }

    public EditText getCurrentFoucusedEditText() {
        // Returns null before any box's focus has changed.
        return mCurrentlyFocusedField;
    }

    private void setOnTextChangeListener() {
        // The watcher ignores which box changed and inspects mCurrentlyFocusedField instead, so a
        // programmatic setText on another box still acts on the focused one.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // No box has had focus yet, for example when text is set programmatically before
                // any tap: there is no focus to move.
                if (mCurrentlyFocusedField == null) {
                    return;
                } else if (mCurrentlyFocusedField.getText().length() >= 1 &&
                        mCurrentlyFocusedField != mFieldD) {
                    // A filled box that is not the last passes focus to the nearest focusable view
                    // to its right. For example, typing "7" into the second box moves focus
                    // onward.
                    mCurrentlyFocusedField.focusSearch(View.FOCUS_RIGHT).requestFocus();
                } else if (mCurrentlyFocusedField.getText().length() >= 1 &&
                        mCurrentlyFocusedField == mFieldD) {
                    // When the last box is filled, the keyboard is hidden instead of moving focus.
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
                    }
                } else if (mCurrentlyFocusedField.getText().toString().length() <= 0 &&
                        mCurrentlyFocusedField.getSelectionStart() <= 0) {
                    // An emptied box with the caret at its start passes focus to the left. For
                    // example, clearing the third box returns focus toward the second.
                    mCurrentlyFocusedField.focusSearch(View.FOCUS_LEFT).requestFocus();
                }
            }
        };

        // One watcher instance is shared by all four boxes.
        mFieldA.addTextChangedListener(textWatcher);
        mFieldB.addTextChangedListener(textWatcher);
        mFieldC.addTextChangedListener(textWatcher);
        mFieldD.addTextChangedListener(textWatcher);
    }

    public void simulateDeletePress() {
        // This needs a box to have had focus first. The emptied text triggers the watcher, which
        // then moves focus left.
        mCurrentlyFocusedField.setText("");
    }
}
