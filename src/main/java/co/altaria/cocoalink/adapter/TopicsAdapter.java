/*
 * Shows topic names as checkboxes in a list, keeps a parallel list of checked flags, and writes
 * the chosen topics to the default shared preferences under "my_topics" while mirroring them into
 * the given TextView. Each checkbox change is handled 200 ms later on the main thread: the flags
 * are updated, the list is redrawn from them, and the preference text is rebuilt. The row whose
 * text equals the all-topics string marks every flag. Index 0 is treated as that row, since it is
 * skipped when the text is built and cleared when any other row is unchecked.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.altaria.cocoalink.R;

import java.util.ArrayList;

public class TopicsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<String> topicsArrayList;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    TextView myTopics;
    /**
     * One flag per topic, matched by index to topicsArrayList; all start false, so no row shows
     * checked until the user taps.
     */
    private ArrayList<Boolean> selections;

    public TopicsAdapter(Context context, ArrayList<String> topicsArrayList, TextView myTopics) {
        this.context = context;
        this.topicsArrayList = topicsArrayList;
        inflater = LayoutInflater.from(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The editor is kept for the adapter's lifetime and reused by every listener; apply()
        // updates the in-memory preferences at once, so the read-back in each callback sees the
        // new value.
        editor = preferences.edit();
        this.myTopics = myTopics;
        selections = new ArrayList<>();
        for(int x = 0; x < this.topicsArrayList.size(); x++){
            selections.add(false);
        }
    }

    @Override
    public int getCount() {
        return topicsArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is ignored, so no listener
        // from an earlier bind stays attached.
        view = inflater.inflate(R.layout.my_topics_list_item, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.topic_check_box);
        checkBox.setText(topicsArrayList.get(position));
        // The checked state is restored from selections before any listener is set, so this
        // restore never triggers a write.
        if (this.selections.get(position)) {
            checkBox.setChecked(true);
        } else { checkBox.setChecked(false); }

        // Rows are matched by text against the all_topics string resource, not by position.
        if (this.topicsArrayList.get(position).equals(this.context.getString(R.string.all_topics))) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Only checking this row acts; unchecking it changes no flag or preference.
                    if (b) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int x = 0; x < selections.size(); x++) {
                                    selections.set(x, true);
                                }
                                // notifyDataSetChanged rebuilds every row from selections, which
                                // is how the other checkboxes come to show checked.
                                notifyDataSetChanged();
                                editor.putString("my_topics", context.getString(R.string.all_topics));
                                editor.apply();
                                // The TextView is set from the value just stored, so it shows the
                                // all-topics string.
                                myTopics.setText(preferences.getString("my_topics", context.getString(R.string.all_topics)));
                            }
                        }, 200);
                    }
                }
            });
        }
        else {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                       selections.set(position, true);
                        // A one-element array lets the anonymous Runnable append to a variable it
                        // must capture as final.
                        final String[] topics = {""};
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The text is built when the Runnable runs, so it reflects every
                                // flag as it stands after the delay. Example: topics [All, Pests,
                                // Soil] with Pests and Soil checked give "Pests\nSoil\n".
                                for (int x = 1; x < topicsArrayList.size(); x++) {
                                    if(selections.get(x)) {
                                        topics[0] += (topicsArrayList.get(x) + "\n");
                                    }
                                }
                                notifyDataSetChanged();
                                editor.putString("my_topics", topics[0]);
                                editor.apply();
                                myTopics.setText(preferences.getString("my_topics", context.getString(R.string.all_topics)));
                            }
                        }, 200);


                    }
                    else {
                        // Unchecking any row also clears flag 0, so after the redraw the
                        // all-topics row shows unchecked.
                        selections.set(0, false);
                        selections.set(position, false);
                        final String[] topics = {""};
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // With no topic left checked the stored value is the empty string;
                                // since the key then exists, getString returns "" rather than the
                                // all-topics default.
                                for (int x = 1; x < topicsArrayList.size(); x++) {
                                    if(selections.get(x)) {
                                        topics[0] += (topicsArrayList.get(x) + "\n");
                                    }
                                }
                                notifyDataSetChanged();
                                editor.putString("my_topics", topics[0]);
                                editor.apply();
                                myTopics.setText(preferences.getString("my_topics", context.getString(R.string.all_topics)));
                            }
                        }, 200);
                    }
                }
            });
        }

        return view;
    }

    public ArrayList<String> getTopicsArrayList() {
        return this.topicsArrayList;
    }

    public void setTopicsArrayList(ArrayList<String> topicsArrayList) {
        this.topicsArrayList = topicsArrayList;
    }
}
