// Replacement for LovelyDialog (not served): only the members this app calls, on android.app.AlertDialog.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

/** Title, message and up to two buttons; a button click runs its listener and closes the dialog. */
public class LovelyStandardDialog extends LovelyDialogBase<LovelyStandardDialog> {
    private Integer buttonsColor;
    private CharSequence positiveText;
    private View.OnClickListener positiveListener;
    private CharSequence negativeText;
    private View.OnClickListener negativeListener;

    public LovelyStandardDialog(Context context) {
        super(context);
    }

    public LovelyStandardDialog setTopColor(int color) {
        return setTopColorInternal(color);
    }

    public LovelyStandardDialog setButtonsColor(int color) {
        buttonsColor = color;
        return this;
    }

    public LovelyStandardDialog setTitle(String title) {
        return setTitleInternal(title);
    }

    public LovelyStandardDialog setMessage(int messageRes) {
        message = context.getText(messageRes);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        positiveText = context.getText(textRes);
        positiveListener = listener;
        return this;
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        negativeText = context.getText(textRes);
        negativeListener = listener;
        return this;
    }

    @Override
    void configure(AlertDialog.Builder builder) {
        builder.setMessage(message);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (d, which) -> click(positiveListener, which));
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (d, which) -> click(negativeListener, which));
        }
    }

    private void click(View.OnClickListener listener, int which) {
        if (listener != null) {
            listener.onClick(dialog().getButton(which));
        }
    }

    /**
     * The stub builds a platform AlertDialog with the system layout, unlike LovelyDialog, which
     * shows its own layout with a colored top band. Button colors are applied only after show()
     * because an AlertDialog creates its buttons at that point.
     */
    public AlertDialog show() {
        AlertDialog dialog = createDialog();
        dialog.show();
        if (buttonsColor != null) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null) {
                    button.setTextColor(buttonsColor);
                }
            }
        }
        return dialog;
    }
}
