// Replacement for LovelyDialog (not served): only the members this app calls, on android.app.AlertDialog.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/** Message above a list; tapping an item reports it and closes the dialog. */
public class LovelyChoiceDialog extends LovelyDialogBase<LovelyChoiceDialog> {
    private List<?> items;
    private OnItemSelectedListener<?> listener;

    public LovelyChoiceDialog(Context context) {
        super(context);
    }

    public <T> LovelyChoiceDialog setItems(List<T> items, OnItemSelectedListener<T> listener) {
        this.items = items;
        this.listener = listener;
        return this;
    }

    public Dialog create() {
        return createDialog();
    }

    public void dismiss() {
        if (dialog() != null) {
            dialog().dismiss();
        }
    }

    @Override
    void configure(AlertDialog.Builder builder) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setPadding(dp(24), dp(16), dp(24), dp(8));
            body.addView(messageView);
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener((parent, view, position, id) -> {
            select(listener, position);
            dismiss();
        });
        body.addView(list);
        builder.setView(body);
    }

    private <T> void select(OnItemSelectedListener<T> listener, int position) {
        if (listener != null) {
            @SuppressWarnings("unchecked")
            T item = (T) items.get(position);
            listener.onItemSelected(position, item);
        }
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }
}
