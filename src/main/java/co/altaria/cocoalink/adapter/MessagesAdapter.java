/*
 * Feeds an AdapterView from a list of Message objects held by reference. Each row shows title,
 * body and date in the Lato font loaded once in the constructor, plus an unread marker. getView
 * reuses the recycled row it is handed and inflates messages_item only when none is given.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.model.Message;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {

    LayoutInflater inflater;
    ArrayList<Message> messages;
    Context mContext;
    Typeface tf;


    public MessagesAdapter(ArrayList<Message> messages, Context c) {
        this.messages = messages;
        this.mContext = c;
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(mContext.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from each message's own id, not from its position.
        return messages.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = inflater.inflate(R.layout.messages_item, null);
        }

        TextView title = view.findViewById(R.id.title);
        TextView message = view.findViewById(R.id.message);
        TextView time_lapse = view.findViewById(R.id.time_lapse);
        ImageView unread = view.findViewById(R.id.unread);
        Message msg = (Message) getItem(i);

        title.setTypeface(tf);
        message.setTypeface(tf);
        time_lapse.setTypeface(tf);
        title.setText(msg.getTitle());
        message.setText(msg.getMessage());
        time_lapse.setText(msg.getDate());

        // Only a read value of exactly 1 hides the marker, and any other value shows it. Setting
        // visibility in both branches keeps a recycled row from carrying over the previous
        // message's state.
        if (msg.getRead() == 1) {
            unread.setVisibility(View.GONE);
        } else {
            unread.setVisibility(View.VISIBLE);
        }

        return view;
    }

}
