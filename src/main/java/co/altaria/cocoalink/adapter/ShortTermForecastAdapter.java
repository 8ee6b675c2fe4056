/*
 * Builds ViewPager pages for short-term weather forecasts. Page count and titles come from the
 * string list, while each page's content comes from the forecast at the same index, so that list
 * must be at least as long. instantiateItem inflates a page and fills it with a fixed "today"
 * title, a description taken from the condition text, the station name and the temperature, then
 * adds it to the pager. destroyItem removes it again.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.model.Weather.ShortTermForecast;

import java.util.ArrayList;

public class ShortTermForecastAdapter extends PagerAdapter {

    Context context;
    ArrayList<String> arrayList;
    LayoutInflater inflater;
    ArrayList<ShortTermForecast> shortTermForecasts;
    String weatherStation;
    Typeface tf;


    public ShortTermForecastAdapter(Context context, ArrayList<String> arrayList, ArrayList<ShortTermForecast> shortTermForecasts, String weatherStation) {
        this.context = context;
        this.arrayList = arrayList;
        this.shortTermForecasts = shortTermForecasts;
        this.weatherStation = weatherStation;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");

    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return arrayList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the inflated view itself, so an identity comparison is enough. The
        // cast requires the layout root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.layout_post_weather_item, container, false);


        ShortTermForecast shortTermForecast = shortTermForecasts.get(position);
        RelativeLayout main_layout = view.findViewById(R.id.main_layout);
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);
        TextView location = view.findViewById(R.id.location);
        ImageView imageView = view.findViewById(R.id.image);
        TextView temperature = view.findViewById(R.id.temp);

        // The condition text is split on ';' and parts 1 and 2 are shown, so it needs at least
        // three parts or the indexing throws ArrayIndexOutOfBoundsException. Part 0 is ignored.
        String[] desc = shortTermForecast.getCondition().getText().split(";");

        Log.d("Cocoalink 2.0", "shortTermForecast Description: "+desc[1]+" , "+desc[2]);
        Log.d("Cocoalink 2.0", "shortTermForecast Station: "+weatherStation);
        Log.d("Cocoalink 2.0", "shortTermForecast Temperature: "+shortTermForecast.getTemperature());

        title.setText(context.getResources().getString(R.string.today));
        description.setText(desc[1] + " , " + desc[2]);
        location.setText(weatherStation);
        // Keeps only the text before the first space and appends a degree sign, so "28 x" becomes
        // "28 °".
        temperature.setText(shortTermForecast.getTemperature().split(" ")[0] + " \u00b0");
        // The icon is always the sunny drawable, whatever the condition is.
        imageView.setImageResource(R.drawable.weather_sunny);

        description.setTypeface(tf,Typeface.BOLD);
        location.setTypeface(tf);
        temperature.setTypeface(tf);
        temperature.setTypeface(tf);

        ((ViewPager) container).addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }


}
