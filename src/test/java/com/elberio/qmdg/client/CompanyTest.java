/*
 * Exercises the company page and the favourites screen under Robolectric against the stub server.
 * A logged-in client follows a company, finds it among the favourites, opens it again and
 * unfollows through a confirm dialog. The favourites screen then receives that result and drops
 * the row. Other tests cover a refresh whose reply lands after the user switched tabs, and a
 * follow attempt while logged out. Row counts go through count, so lists with and without header
 * views compare alike.
 */
package com.elberio.qmdg.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.adapter.CompanyAdapter;
import com.elberio.qmdg.adapter.RelatedAdapter;
import com.elberio.qmdg.custom.RefreshLayout;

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

/** The company page with its jobs and follow; the favourites and unfollowing from there. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    /**
     * Adapter count minus header views; a list with one header and three jobs gives 4 - 1 = 3.
     */
    static int count(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    @Test
    public void followACompanyThenUnfollowItFromTheFavourites() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        // The cid extra selects company 2 on the stub server.
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, new Intent().putExtra("cid", 2)).setup().get();
        ListView jobs = company.findViewById(R.id.lv_actives);
        TestSupport.waitFor("company", () -> text(company, R.id.tv_name).equals("星光奶茶"));
        // The company shows three job rows, and its job-count label must agree with them.
        rows(jobs, 3);
        assertEquals("3", text(company, R.id.tv_active_num));
        // Opening job 9 from here must mark the detail intent with fromCompany true.
        clickRow(jobs, 9);
        Intent job = started(company, ActiveDetailActivity.class);
        assertTrue(job.getBooleanExtra("fromCompany", false));
        assertFalse(jobs.getAdapter().isEnabled(0)); // the header is no job

        CheckBox focus = company.findViewById(R.id.cb_focus);
        // The follow request is asynchronous: the box and its label change only after the reply,
        // and the page sets RESULT_OK so whoever opened it can reload.
        focus.performClick();
        TestSupport.waitFor("followed", () -> focus.isChecked() && focus.getText().toString().equals("已关注"));
        assertEquals(Activity.RESULT_OK, shadowOf(company).getResultCode());

        MyCollectinActivity mine = Robolectric.buildActivity(MyCollectinActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.lv_collection_list);
        // After the follow the favourites list holds two companies.
        TestSupport.waitFor("2 companies", () -> list.getAdapter() != null && count(list) == 2);
        clickRow(list, 2);
        Intent open = started(mine, CompanyActivity.class);
        CompanyActivity again = Robolectric.buildActivity(CompanyActivity.class, open).setup().get();
        TestSupport.waitFor("followed", () -> ((CheckBox) again.findViewById(R.id.cb_focus)).isChecked());
        // Unfollowing asks first: the box stays checked until confirm() accepts the dialog, which
        // returns the dialog's message.
        again.findViewById(R.id.cb_focus).performClick();
        assertTrue(((CheckBox) again.findViewById(R.id.cb_focus)).isChecked()); // until confirmed
        assertEquals("确定取消关注吗？", confirm());
        TestSupport.waitFor("unfollowed", () -> shadowOf(again).getResultIntent() != null);
        // Robolectric passes no results between activities, so the company page's result is fed to
        // the favourites screen by hand; it must then drop company 2 and keep company 1.
        shadowOf(mine).receiveResult(open, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        TestSupport.waitFor("1 company", () -> count(list) == 1 && list.getAdapter().getItemId(0) == 1);
    }

    @Test
    public void aLateCompanyReplyLeavesTheJobsTab() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        MyCollectinActivity mine = Robolectric.buildActivity(MyCollectinActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.lv_collection_list);
        // Favourites opens on the companies tab with a CompanyAdapter; the task tab swaps in a
        // RelatedAdapter.
        TestSupport.waitFor("companies", () -> list.getAdapter() instanceof CompanyAdapter && count(list) > 0);
        mine.findViewById(R.id.rb_task).performClick();
        TestSupport.waitFor("jobs", () -> list.getAdapter() instanceof RelatedAdapter && count(list) > 0);
        mine.findViewById(R.id.rb_business).performClick();
        RefreshLayout pull = mine.findViewById(R.id.swipe_container);
        // A refresh starts on the companies tab and the tab is switched before the reply; the late
        // company reply must not put a CompanyAdapter back on the list that now shows jobs.
        pull.setRefreshing(true);
        mine.onRefresh(); // pulled on the companies tab
        mine.findViewById(R.id.rb_task).performClick(); // before the reply
        TestSupport.waitFor("reply", () -> !pull.isRefreshing());
        assertTrue(list.getAdapter() instanceof RelatedAdapter);
    }

    @Test
    public void loggedOutFollowAsksToLogIn() throws Exception {
        // No login here, so following must not go through.
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, new Intent().putExtra("cid", 1)).setup().get();
        TestSupport.waitFor("company", () -> text(company, R.id.tv_name).equals("示例公司"));
        CheckBox focus = company.findViewById(R.id.cb_focus);
        focus.performClick();
        // Tapping while logged out leaves the box unchecked, shows the login prompt and leads on
        // to the login screen.
        assertFalse(focus.isChecked());
        assertEquals("您还没有登录", confirm());
        started(company, LoginActivity.class);
    }
}
