package com.elberio.qmdg.client;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import static org.junit.Assert.assertTrue;

/** Issue 3: the find-work tab: nearby first, area and type filters, paging end, empty result. */
@RunWith(RobolectricTestRunner.class)
public class FindWorkTest {

    @Test
    public void nearbyJobsThenAreaAndTypeFilters() throws Exception {
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        FindWorkFragment find = fragment(main.getSupportFragmentManager(), FindWorkFragment.class);
        View page = find.getView();
        ListView list = page.findViewById(R.id.lv_find_job);
        rows(list, 7);
        HomePageFragment home = fragment(main.getSupportFragmentManager(), HomePageFragment.class);
        TestSupport.waitFor("location", () -> ((TextView) home.getView().findViewById(R.id.tv_location))
                .getText().toString().startsWith("北京"));
        home.getView().findViewById(R.id.tv_fjrw).performClick();
        assertEquals("离我最近", ((RadioButton) page.findViewById(R.id.rb_sort)).getText().toString());
        TestSupport.waitFor("nearest first", () -> list.getAdapter().getItemId(0) == 1);

        page.findViewById(R.id.rb_area).performClick();
        ((RadioGroup) popup().getContentView().findViewById(R.id.rg_area)).check(3); // 朝阳区
        assertEquals("朝阳区", ((RadioButton) page.findViewById(R.id.rb_area)).getText().toString());
        TestSupport.waitFor("朝阳区 jobs", () -> list.getAdapter().getCount() == 3);
        assertEquals("已经是最后一页", toastAfter(find::onLoad));

        page.findViewById(R.id.rb_jobcategory).performClick();
        ((RadioGroup) popup().getContentView().findViewById(R.id.rg_zwlb)).check(R.id.rb_cxdg); // 促销导购: none in 朝阳区
        TestSupport.waitFor("empty page", () -> shown(page.findViewById(R.id.empty_page)));
        assertTrue(list.getAdapter().isEmpty());
    }
}
