/*
 * Tests for the client's my-jobs tab. They compare each of its four child tabs with the job list
 * the server returns for that tab's type number, and they check the working tab's calendar and the
 * header buttons. serverList fetches page 0 for one type; showsServerList waits until a tab's list
 * matches that result row by row by item id, or until its empty page shows when the server returns
 * none. A second test covers the logged-out state.
 */
package com.elberio.qmdg.client;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.client.fragment.ActiveFragment;
import com.elberio.qmdg.client.fragment.EvaluateFragment;
import com.elberio.qmdg.client.fragment.PayFragment;
import com.elberio.qmdg.client.fragment.SignedFragment;
import com.elberio.qmdg.client.fragment.WorkFragment;
import com.wefika.calendar.CollapseCalendarView;
import com.zbar.lib.CaptureActivity;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static com.elberio.qmdg.client.ClientAccountTest.started;
import static com.elberio.qmdg.client.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The my-jobs tab: signed, working (with the calendar), to be paid, to rate. */
@RunWith(RobolectricTestRunner.class)
public class MyJobsTest {

    /** The job ids the server lists for this user and type, or none. */
    static List<Long> serverList(String token, int type) throws Exception {
        // Only page 0 is requested, so the comparison covers the first page alone.
        JSONObject reply = TestSupport.post("/active/myactive", "token", token, "type", String.valueOf(type), "page", "0");
        List<Long> ids = new ArrayList<>();
        // A reply code other than "1001" counts as no jobs, and showsServerList then expects the
        // empty page.
        JSONArray list = reply.getString("code").equals("1001") ? reply.getJSONObject("data").getJSONArray("list") : new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    static void showsServerList(View page, int listId, String token, int type) throws Exception {
        List<Long> expected = serverList(token, type);
        ListView list = page.findViewById(listId);
        // The wait condition depends on the server result: an empty page when there are no jobs,
        // or otherwise a list with exactly as many rows.
        TestSupport.waitFor("type " + type, () -> expected.isEmpty() ? shown(page.findViewById(R.id.empty_page))
                : list.getAdapter() != null && list.getAdapter().getCount() == expected.size());
        for (int i = 0; i < expected.size(); i++) {
            // Item ids are compared position by position, so the order must match the server's
            // order too.
            assertEquals(expected.get(i).longValue(), list.getAdapter().getItemId(i));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, for the labels
    public void eachTabListsTheUsersJobsOfItsKind() throws Exception {
        String token = TestSupport.loginAs("13800000001", "client").getToken();
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        main.findViewById(R.id.rb_mission).performClick();
        ActiveFragment active = fragment(main.getSupportFragmentManager(), ActiveFragment.class);
        FragmentManager tabs = active.getChildFragmentManager();
        // The child tabs are added after setup, so the test waits until all four fragments exist.
        TestSupport.waitFor("four tabs", () -> tabs.getFragments().size() == 4);
        ViewGroup labels = (ViewGroup) ((ViewGroup) active.getView().findViewById(R.id.moretab_indicator)).getChildAt(0);
        for (int i = 0; i < 4; i++) {
            assertEquals(0, ((TextView) labels.getChildAt(i)).getLayout().getEllipsisCount(0)); // no label is cut
        }
        showsServerList(fragment(tabs, SignedFragment.class).getView(), R.id.lv_signed_job, token, 1);
        // These checks pin known jobs to types 1, 2 and 3, so the comparisons above cannot pass
        // with empty lists.
        assertTrue(serverList(token, 1).contains(2L));
        View work = fragment(tabs, WorkFragment.class).getView();
        showsServerList(work, R.id.lv_working, token, 2);
        assertTrue(serverList(token, 2).contains(7L));
        showsServerList(fragment(tabs, PayFragment.class).getView(), R.id.lv_signed_job, token, 3);
        assertTrue(serverList(token, 3).contains(4L));
        showsServerList(fragment(tabs, EvaluateFragment.class).getView(), R.id.lv_evaluate_job, token, 4);

        // the calendar marks the working days (job 3 runs today, job 7 from tomorrow) and opens the job of a marked day
        CollapseCalendarView calendar = work.findViewById(R.id.calendar);
        LocalDate today = LocalDate.now();
        // Marks appear once the working jobs have loaded, so the wait covers both today and
        // tomorrow.
        TestSupport.waitFor("marked days", () -> calendar.getManager().isMarked(today) && calendar.getManager().isMarked(today.plusDays(1)));
        work.findViewById(R.id.ll_pull).performClick(); // month view
        calendar.getDayView(today).performClick();
        assertEquals(3, started(main, ActiveDetailActivity.class).getIntExtra("activeId", 0));

        // The scan and notification header buttons start their screens straight from the main
        // activity.
        active.getView().findViewById(R.id.btn_header_saoma).performClick();
        started(main, CaptureActivity.class);
        active.getView().findViewById(R.id.btn_header_notification).performClick();
        started(main, MessageActivity.class);
    }

    @Test
    public void loggedOutTheTabsAreEmptyAndMessagesAskForLogin() throws Exception {
        // No login happens in this test, so the screens see a logged-out user.
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        ActiveFragment active = fragment(main.getSupportFragmentManager(), ActiveFragment.class);
        TestSupport.waitFor("four tabs", () -> active.getChildFragmentManager().getFragments().size() == 4);
        View pay = fragment(active.getChildFragmentManager(), PayFragment.class).getView();
        // Logged out, the pay tab ends on its empty page.
        TestSupport.waitFor("empty page", () -> shown(pay.findViewById(R.id.empty_page)));
        active.getView().findViewById(R.id.btn_header_notification).performClick();
        started(main, LoginActivity.class);
    }
}
