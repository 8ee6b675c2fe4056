/*
 * A contract for views that expose their inner EditText and accept an error message.
 */
package co.altaria.cocoalink.views;

import android.widget.EditText;

public interface CustomTextInputLayout {
    EditText getEditText();
    void setError(String errorMessage);

}
