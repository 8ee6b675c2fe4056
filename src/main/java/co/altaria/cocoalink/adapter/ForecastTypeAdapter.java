/*
 * Supplies rows for a list or spinner of forecast types, each showing its title in bold; item ids
 * are the positions.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.model.ForecastType;

import java.util.ArrayList;

public class ForecastTypeAdapter extends BaseAdapter {
    Context context;
    ArrayList<ForecastType> arrayList;
    LayoutInflater inflater;
    Typeface tf;

    public ForecastTypeAdapter(Context context, ArrayList<ForecastType> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new row on each call rather than reusing the passed view, so each row
        // reflects only its item. No parent is given, so the root's layout params are not applied.
        View row = inflater.inflate(R.layout.layout_forecast_type, null);
        ForecastType forecastType = (ForecastType) getItem(i);

        TextView title = row.findViewById(R.id.title);
        title.setText(forecastType.getTitle());
        title.setTypeface(tf,Typeface.BOLD);
        return row;
    }
}
