/*
 * Drives the client main activity under Robolectric against a stub server and a stub location
 * service. System properties steer the location service: the city name and code it reports, or a
 * forced failure. Each test builds the activity, reaches the home, find-work and active fragments
 * through the Screens helpers, and polls with TestSupport.waitFor before asserting, because
 * location and list loads finish asynchronously. Expected job counts come from asking the stub
 * server directly with serverCount, so the assertions follow whatever data it serves.
 */
package com.elberio.qmdg.client;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.client.fragment.ActiveFragment;
import com.elberio.qmdg.client.fragment.FindWorkFragment;
import com.elberio.qmdg.client.fragment.HomePageFragment;
import com.elberio.qmdg.custom.FlashView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.elberio.qmdg.client.ClientAccountTest.started;
import static com.elberio.qmdg.client.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The client main screen, its tabs, the home tab and the city choice. */
@RunWith(RobolectricTestRunner.class)
public class ClientMainTest {

    /**
     * Runs after every test, because system properties live for the whole JVM; without the reset a
     * later test that sets nothing would still see the previous test's city or forced failure.
     */
    @After
    public void backToBeijing() {
        System.clearProperty("stub.location.city");
        System.clearProperty("stub.location.cityCode");
        System.clearProperty("stub.location.fail");
    }

    @Test
    public void tabsSwitchPagesAndTheLocatedCityIsShown() throws Exception {
        // The stub location reports this name and code; the home label is expected to show the
        // name followed by one space, as checked below.
        System.setProperty("stub.location.city", "上海市"); // the device is in 上海
        System.setProperty("stub.location.cityCode", "289");
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.fragment_container);
        HomePageFragment home = fragment(main.getSupportFragmentManager(), HomePageFragment.class);
        TextView city = home.getView().findViewById(R.id.tv_location);
        // The fix arrives asynchronously, so the label is polled; only after it matches is the
        // UserHolder city expected to carry code 289.
        TestSupport.waitFor("located city", () -> city.getText().toString().equals("上海市 "));
        assertEquals(289, UserHolder.getInstance().getCity().getId());
        ListView jobs = home.getView().findViewById(R.id.lv_related);
        ListView found = fragment(main.getSupportFragmentManager(), FindWorkFragment.class).getView().findViewById(R.id.lv_find_job);
        // The home list counts 2 because position 0 is its header and the single job, id 10, sits
        // at position 1; the find-work list has no header, so the same job is at position 0 there.
        TestSupport.waitFor("上海 jobs on both tabs", () -> jobs.getAdapter().getCount() == 2 && jobs.getAdapter().getItemId(1) == 10
                && found.getAdapter() != null && found.getAdapter().getCount() == 1 && found.getAdapter().getItemId(0) == 10);
        // The find-work, mission and my buttons move the pager to pages 1, 2 and 3 in turn.
        main.findViewById(R.id.rb_findJob).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.rb_mission).performClick();
        assertEquals(2, pager.getCurrentItem());
        main.findViewById(R.id.rb_my).performClick();
        assertEquals(3, pager.getCurrentItem());

        // A task extra of "1" lights the tab bar's own dot, "2" the dots inside the home and
        // active fragments. The tab bar is reached as the parent of the radio group because the
        // fragments hold views with the same id v_new_msg.
        main.sendBroadcast(new Intent(ClientMainActivity.MESSAGE_RECEIVED_ACTION).putExtra("task", "1"));
        View tabBar = (View) main.findViewById(R.id.rg_tab).getParent();
        TestSupport.waitFor("task dot", () -> shown(tabBar.findViewById(R.id.v_new_msg)));
        main.sendBroadcast(new Intent(ClientMainActivity.MESSAGE_RECEIVED_ACTION).putExtra("task", "2"));
        TestSupport.waitFor("message dot", () -> shown(home.getView().findViewById(R.id.v_new_msg)));
        assertTrue(shown(fragment(main.getSupportFragmentManager(), ActiveFragment.class).getView().findViewById(R.id.v_new_msg)));
    }

    @Test
    public void withoutAFixTheAppSaysSoAndUsesBeijing() throws Exception {
        // The failure message is toasted during setup, so the build itself runs inside toastAfter;
        // the one-element array lets the lambda hand the built activity back out.
        System.setProperty("stub.location.fail", "true");
        final ClientMainActivity[] main = new ClientMainActivity[1];
        assertEquals("无法获取有效定位依据，定位失败，请检查运营商网络或者wifi网络是否正常开启，尝试重新请求定位",
                toastAfter(() -> main[0] = Robolectric.buildActivity(ClientMainActivity.class).setup().get()));
        ListView jobs = fragment(main[0].getSupportFragmentManager(), HomePageFragment.class).getView().findViewById(R.id.lv_related);
        // After the failed fix the home jobs must match the server's count for city 131, the
        // Beijing fallback this test is named for.
        rows(jobs, serverCount("/active/activelist", "type", "1", "city_id", "131"));
    }

    @Test
    public void homeShowsBannersAndTheCityJobs() throws Exception {
        // No location property is set here, so the list is expected to hold the city 131 jobs.
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        HomePageFragment home = fragment(main.getSupportFragmentManager(), HomePageFragment.class);
        ListView list = home.getView().findViewById(R.id.lv_related);
        rows(list, serverCount("/active/activelist", "type", "1", "city_id", "131"));
        // The banner carousel is a FlashView in the list header whose first child is the ViewPager
        // holding the banner pages.
        ViewPager banners = (ViewPager) ((FlashView) list.findViewById(R.id.fv_homepage)).getChildAt(0);
        TestSupport.waitFor("banners", () -> banners.getAdapter() != null && banners.getChildCount() > 0);
        assertEquals(3, banners.getAdapter().getCount());
        // Polls the image loader's memory cache until the first banner's bitmap is there, which
        // shows the picture was fetched and decoded.
        TestSupport.waitFor("banner picture", () -> !MemoryCacheUtils.findCachedBitmapsForImageUri(
                "http://files.service-host.example/banner/1.jpg", ImageLoader.getInstance().getMemoryCache()).isEmpty());
        // Tapping the first banner must start the web view screen with that banner's title as the
        // title extra.
        banners.getChildAt(0).performClick();
        Intent web = started(main, WebViewActivity.class);
        assertEquals("新人报名有礼", web.getStringExtra("title"));

        // The 12 here is the job id that ActiveDetailActivity must then receive as activeId.
        clickRow(list, 12);
        assertEquals(12, started(main, ActiveDetailActivity.class).getIntExtra("activeId", 0));
        assertFalse(list.getAdapter().isEnabled(0)); // a tap on the header opens no job

        View bar = list.findViewById(R.id.ll_refresh_time);
        // Selecting position 4 scrolls past the header; the refresh-time bar is then expected to
        // be moved into the fragment's top bar.
        list.setSelection(4); // scrolled down: the refresh-time bar sticks under the top bar
        TestSupport.waitFor("bar on top", () -> bar.getParent() == home.getView().findViewById(R.id.ll_top));
    }

    @Test
    public void choosingACityReloadsTheHomeJobs() throws Exception {
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        HomePageFragment home = fragment(main.getSupportFragmentManager(), HomePageFragment.class);
        ListView list = home.getView().findViewById(R.id.lv_related);
        // Before any choice the default city shows one job row.
        rows(list, 1);
        home.getView().findViewById(R.id.tv_location).performClick();
        Intent pick = started(main, ChoiceCityActivity.class);
        // The chooser is not launched by Robolectric on its own, so it is built from the intent
        // the main screen started.
        ChoiceCityActivity choice = Robolectric.buildActivity(ChoiceCityActivity.class, pick).setup().get();
        ListView cities = choice.findViewById(R.id.lv_city);
        rows(cities, 4);
        // 289 is the code the first test stubs as 上海; tapping that row must finish the chooser.
        clickRow(cities, 289);
        assertTrue(choice.isFinishing());
        // The result comes back cancelled and without data, yet the home list is still expected to
        // reload for the chosen city.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        int shanghai = serverCount("/active/activelist", "type", "1", "city_id", "289");
        // The count leaves out the header; the first job after the header must be id 10, the same
        // job the first test sees for this city.
        TestSupport.waitFor("上海 jobs", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() == shanghai
                && list.getAdapter().getItemId(1) == 10); // 咖啡店兼职
        assertEquals("上海 ", ((TextView) home.getView().findViewById(R.id.tv_location)).getText().toString());
    }
}
