/*
 * Shows categories as checkboxes and tracks which are chosen. Each bind sets a category's selected
 * flag from the shared selectedStreams id list, bolds the checkbox when selected, and attaches a
 * listener that updates the flag and reports it through SelectedCategoryListener.
 * updateSelectedStreams swaps that id list in place and rebinds every row. getSelectedStreams
 * reads the Category flags, not the list.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.callbacks.SelectedCategoryListener;
import co.altaria.cocoalink.model.Category;
import co.altaria.cocoalink.utility.StaticUtils;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private Typeface tf;
    private ArrayList<Category> itemArrayList;
    /**
     * Held by reference, so updateSelectedStreams changes the caller's own list.
     */
    private ArrayList<Object> selectedStreams;
    private SelectedCategoryListener listener;

    public CategoryAdapter(Context context, ArrayList<Category> itemArrayList, ArrayList<Object> selectedStreams, SelectedCategoryListener listener) {
        this.context = context;
        this.itemArrayList = itemArrayList;
        this.selectedStreams = selectedStreams;
        this.listener = listener;
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_categories_item, parent, false);
        return new ItemViewHolder(view);

    }

    private Category getItem(int position) {
        return itemArrayList.get(position);
    }

    @Override

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final Category stream = getItem(position);
        // Each bind stores this row's name-to-id pair in the shared map, so only rows that have
        // been bound get an entry; rebinding overwrites the same key.
        StaticUtils.PREFFERED_CATEGORIES.put(getItem(position).getName(), getItem(position).getId());
        // Cleared first so that setChecked on a recycled view does not fire the old listener,
        // which is tied to another category.
        itemHolder.title.setOnCheckedChangeListener(null);
        itemHolder.title.setText(stream.getName());
        itemHolder.title.setChecked(stream.isSelected());
        // The id list overrides whatever flag the category held, so a category whose id is absent
        // is deselected on every rebind.
        if (selectedStreams.contains(stream.getId())) {
            stream.setSelected(true);
        } else {
            stream.setSelected(false);
        }

        if (stream.isSelected()) {
            itemHolder.title.setChecked(true);
            itemHolder.title.setTypeface(tf , Typeface.BOLD);

        } else {
            itemHolder.title.setChecked(false);
            itemHolder.title.setTypeface(tf);
        }
        // The listener captures this row's category, so a tick marks that object, changes the
        // typeface and passes the object to the callback.
        itemHolder.title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(isChecked);
                if (isChecked) {
                    buttonView.setTypeface(tf,Typeface.BOLD);
                    stream.setSelected(true);
                } else {
                    buttonView.setTypeface(tf);
                    stream.setSelected(false);
                }
                listener.onCategoryCheckedChange(stream);
            }
        });


    }


    @Override
    public int getItemCount() {
        return itemArrayList.size();
    }


    /**
     * Refills the list in place, then notifyDataSetChanged rebinds every row so the flags and
     * checkboxes follow the new ids.
     */
    public void updateSelectedStreams(ArrayList<Integer> streams) {
        selectedStreams.clear();
        selectedStreams.addAll(streams);
        notifyDataSetChanged();
    }

    /**
     * Lists ids of flagged categories in list order; the local list shadows the field of the same
     * name.
     */
    public ArrayList<Integer> getSelectedStreams() {
        ArrayList<Integer> selectedStreams = new ArrayList<>();
        for (Category category : itemArrayList) {
            if (category.isSelected()) {
                selectedStreams.add(category.getId());
            }
        }
        Log.d("Cocoalink 2.0", "Selected Categories: " + selectedStreams.toString());
        Log.d("Cocoalink 2.0", "Selected Categories Size: " + selectedStreams.size());
        return selectedStreams;
    }

    // item view holder class
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox title;


        private ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }
    }


}
