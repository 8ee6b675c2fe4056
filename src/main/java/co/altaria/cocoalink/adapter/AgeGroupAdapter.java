/*
 * Turns a list of AgeGroup values into spinner rows, using the platform's simple spinner layouts
 * for both the closed view and the drop-down list, and puts each group's title in place of the
 * row's default text.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.altaria.cocoalink.model.AgeGroup;

import java.util.List;

/**
 * The age ranges of the sign-up spinner: one TextView per range, showing its title.
 */
public class AgeGroupAdapter extends ArrayAdapter<AgeGroup> {

    public AgeGroupAdapter(Context context, List<AgeGroup> ageGroups) {
        // simple_spinner_item is a single TextView, which is what lets getView and getDropDownView
        // cast the row they get back.
        super(context, android.R.layout.simple_spinner_item, ageGroups);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base ArrayAdapter writes the item's toString() into the row; setting the title here
        // replaces that text on new and reused views alike.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }
}
