/*
 * Builds one swipeable ViewPager page per forecast. Each page shows the forecast's weekday, two
 * fields of the condition text, the station name given at construction, and the mean of the high
 * and low temperatures. The icon is always the sunny drawable. instantiateItem adds each page to
 * the pager and destroyItem removes it, using the inflated view itself as the page key.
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
import co.altaria.cocoalink.model.Weather.Forecast;
import co.altaria.cocoalink.utility.StaticUtils;

import java.util.ArrayList;

public class ForecastAdapter extends PagerAdapter {
    Context context;
    ArrayList<Forecast> forecasts;
    LayoutInflater inflater;
    String weatherStation;
    Typeface tf;

    public ForecastAdapter(Context context, ArrayList<Forecast> forecasts, String weatherStation) {
        this.context = context;
        this.forecasts = forecasts;
        this.weatherStation = weatherStation;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return forecasts.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The default keeps existing pages in place after notifyDataSetChanged instead of
        // rebuilding them.
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only the part of the time string before its first space is passed as the date. This tab
        // title passes false and the page heading passes true, choosing which day format
        // StaticUtils returns.
        return StaticUtils.getDayFromDate(forecasts.get(position).getTime().split(" ")[0], false);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the page root, so layout_post_weather_item needs a RelativeLayout root or
        // this cast fails.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.layout_post_weather_item, container, false);

        Forecast forecast = forecasts.get(position);


        RelativeLayout mainLayout = view.findViewById(R.id.main_layout);
        TextView title = view.findViewById(R.id.title);
        TextView condition = view.findViewById(R.id.description);
        // The view with id location shows the station name.
        TextView temperature = view.findViewById(R.id.location);
        ImageView image = view.findViewById(R.id.image);
        TextView temperatureDegree = view.findViewById(R.id.temp);


        Log.d("Cocoalink 2.0", "shortTermForecast Description: " + forecast.getCondition().getText().split(";")[1] + " , " + forecast.getCondition().getText().split(";")[2]);
        Log.d("Cocoalink 2.0", "shortTermForecast Station: " + weatherStation);
        Log.d("Cocoalink 2.0", "shortTermForecast Temperature: " + forecast.getTemperature());
        title.setText(StaticUtils.getDayFromDate(forecast.getTime().split(" ")[0], true));
        // The condition text is split on semicolons and fields one and two are shown; fewer than
        // three fields throws ArrayIndexOutOfBoundsException.
        condition.setText(forecast.getCondition().getText().split(";")[1] + " , " + (forecast.getCondition().getText().split(";")[2]));
        temperature.setText(weatherStation);
        // Averages the leading integer of each temperature string with integer division; for
        // example, high 31 and low 22 give 53 / 2 = 26, and a degree sign is appended.
        temperatureDegree.setText(((Integer.parseInt(forecast.getTemperature().getHigh().split(" ")[0]) + Integer.parseInt(forecast.getTemperature().getLow().split(" ")[0])) / 2) + " \u00B0");
        image.setImageResource(R.drawable.weather_sunny);

        condition.setTypeface(tf,Typeface.BOLD);
        temperature.setTypeface(tf);
        temperatureDegree.setTypeface(tf);
        temperatureDegree.setTypeface(tf);

        ViewPager vp = (ViewPager) container;
        vp.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        RelativeLayout relativeLayout = ((RelativeLayout) object);
        ViewPager vp = (ViewPager) container;
        vp.removeView(relativeLayout);
    }
}
