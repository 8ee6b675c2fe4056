/*
 * Supplies exactly two WeeklyRankingsFragment pages to a ViewPager, each created with its page
 * position as argument. Page 0 is titled previous week and any other page current week.
 */
package co.altaria.cocoalink.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import co.altaria.cocoalink.R;
import co.altaria.cocoalink.fragment.WeeklyRankingsFragment;

public class RankingsPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    public RankingsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the fragment for a position isn't already held
        // by the FragmentManager.
        return WeeklyRankingsFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.previous_week);

            default:
                return context.getString(R.string.current_week);

        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
