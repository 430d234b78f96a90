/*
 * Checks the find-work tab of the client main activity: its first load, the nearest-first shortcut
 * from the home tab, the area and job-type popups, the last-page toast and the empty result. Each
 * expected row count is read from the stub server with the parameters the tab is expected to send,
 * so every filter step is compared with what the server returns for that query.
 */
package com.elberio.qmdg.client;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.client.fragment.FindWorkFragment;
import com.elberio.qmdg.client.fragment.HomePageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.elberio.qmdg.client.Screens.*;
import static org.junit.Assert.assertEquals;

/** The find-work tab: nearby first, area and type filters, paging end, empty result. */
@RunWith(RobolectricTestRunner.class)
public class FindWorkTest {

    @Test
    public void nearbyJobsThenAreaAndTypeFilters() throws Exception {
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        FindWorkFragment find = fragment(main.getSupportFragmentManager(), FindWorkFragment.class);
        View page = find.getView();
        ListView list = page.findViewById(R.id.lv_find_job);
        // First load: city 131, no area, type 0, order 0, page 0.
        rows(list, serverCount("/active/findjob", "city_id", "131", "at_id", "0", "order_id", "0", "page", "0"));
        HomePageFragment home = fragment(main.getSupportFragmentManager(), HomePageFragment.class);
        // The home label must show the located city before the shortcut is used.
        TestSupport.waitFor("location", () -> ((TextView) home.getView().findViewById(R.id.tv_location))
                .getText().toString().startsWith("北京"));
        // The home shortcut switches the sort button to nearest first, after which the first row
        // must be job 1.
        home.getView().findViewById(R.id.tv_fjrw).performClick();
        assertEquals("离我最近", ((RadioButton) page.findViewById(R.id.rb_sort)).getText().toString());
        TestSupport.waitFor("nearest first", () -> list.getAdapter().getItemId(0) == 1);

        page.findViewById(R.id.rb_area).performClick();
        // The area buttons use area ids as view ids, so the query then carries area_id 3 together
        // with order_id 2 from the nearest-first choice.
        popup().getContentView().findViewById(3).performClick(); // 朝阳区
        assertEquals("朝阳区", ((RadioButton) page.findViewById(R.id.rb_area)).getText().toString());
        int chaoyang = serverCount("/active/findjob", "city_id", "131", "area_id", "3", "at_id", "0", "order_id", "2", "page", "0");
        TestSupport.waitFor("朝阳区 jobs", () -> list.getAdapter().getCount() == chaoyang);
        // The filtered result has no further page, so onLoad must show the last-page toast, which
        // delayedToast captures.
        assertEquals("已经是最后一页", delayedToast(find::onLoad));

        page.findViewById(R.id.rb_jobcategory).performClick();
        popup().getContentView().findViewById(R.id.rb_cxdg).performClick(); // 促销导购: none in 朝阳区
        TestSupport.waitFor("empty page", () -> shown(page.findViewById(R.id.empty_page)));
        // The adapter is emptied too, so no row of the former filter can still be tapped behind
        // the empty page.
        assertEquals(0, list.getAdapter().getCount()); // no row of the former filter is left to open
    }
}
