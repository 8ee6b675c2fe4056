/*
 * Checks the two-page weekly ranking pager for a signed-in user who has opted into the
 * competition. The adapter is built on a bare fragment activity, and each page is put on screen in
 * turn through show() so the rows of its list can be read. The first page has the previous-week
 * title; its leader row shows a trophy image and the next row a three-star image. The second page
 * is checked only by the name on its top row.
 */
package co.altaria.cocoalink.competition;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import co.altaria.cocoalink.BackendTestCase;
import co.altaria.cocoalink.R;
import co.altaria.cocoalink.adapter.RankingsPagerAdapter;

import backend.State;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** H4: the pages of RankingsPagerAdapter list a week's players, last week's first. */
public class WeeklyRankingsTest extends BackendTestCase {

    @Test
    public void pagesListLastWeeksAndThisWeeksPlayersInRankOrder() {
        State.User user = CompetitionTest.signIn();
        // The opt-in is set on the backend's user before the adapter is built, so the pages are
        // made for a competitor.
        user.optedInCompetition = true;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RankingsPagerAdapter pages = new RankingsPagerAdapter(activity, activity.getSupportFragmentManager());
        assertEquals(2, pages.getCount());
        assertEquals(activity.getString(R.string.previous_week), pages.getPageTitle(0));

        RecyclerView lastWeek = show(activity, pages.getItem(0));
        assertEquals("Kofi Boateng", CompetitionTest.text(lastWeek.getChildAt(0), R.id.name));
        assertEquals("Completed Level: 3", CompetitionTest.text(lastWeek.getChildAt(0), R.id.level));
        assertEquals("210", CompetitionTest.text(lastWeek.getChildAt(0), R.id.points));
        // Robolectric records which resource a drawable was created from, so the image is compared
        // by resource id rather than by pixels.
        assertEquals(R.drawable.trophy, shadowOf(((ImageView) lastWeek.getChildAt(0).findViewById(R.id.points_img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.stars_3, shadowOf(((ImageView) lastWeek.getChildAt(1).findViewById(R.id.points_img)).getDrawable()).getCreatedFromResId());

        RecyclerView thisWeek = show(activity, pages.getItem(1));
        assertEquals("Ama Owusu", CompetitionTest.text(thisWeek.getChildAt(0), R.id.name));
    }

    /**
     * Puts the page into the activity's content container at once with commitNow, then waits until
     * its list adapter holds at least four rows from the backend. It then measures and lays the
     * list out at a fixed 480x800; without that pass the list has no child views for getChildAt to
     * return.
     */
    private static RecyclerView show(FragmentActivity activity, Fragment page) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
        RecyclerView list = (RecyclerView) page.getView();
        waitUntil(() -> list.getAdapter().getItemCount() >= 4);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }
}
