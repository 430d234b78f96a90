/*
 * Robolectric tests of the merchant's task detail screens, with workers acting directly over HTTP
 * against the test server. task finds a task in the merchant's lists and wraps it in the Intent
 * the detail screens read. rows waits for a list to fill, and row draws one worker's row through
 * the adapter, either fresh or into a recycled view. The other helpers stand for a finger tap, the
 * share menu, popup confirmation, a worker's balance, clocking in or out, and reloading the
 * employee list. Each test builds a screen, acts on it, then waits for texts, toasts, map markers
 * or server state to change.
 */
package com.elberio.qmdg.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.bean.Employee;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.bean.Sign;
import com.google.gson.Gson;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.elberio.qmdg.client.ClientAccountTest.click;
import static com.elberio.qmdg.client.ClientAccountTest.started;
import static com.elberio.qmdg.client.ClientAccountTest.toastAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The merchant's short and long task screens: hire, work, pay, rate, lock, maps, share. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    /** The task as the merchant's task list hands it to the detail screens. */
    static Intent task(Class<?> screen, String token, int id) throws Exception {
        // Searches list type 2 first, then type 1, and only page 0 of each. A reply whose code is
        // not 1001 counts as an empty list, so a task that is not on the first page of either list
        // ends in the AssertionError.
        for (String type : new String[]{"2", "1"}) {
            JSONObject reply = TestSupport.post("/active/merchant", "token", token, "type", type, "page", "0");
            JSONArray list = reply.getString("code").equals("1001") ? reply.getJSONObject("data").getJSONArray("list") : new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getInt("id") == id) {
                    // Plain Gson with no date format is used here, unlike loginAs, which sets one
                    // for the user.
                    NewTask task = new Gson().fromJson(list.getJSONObject(i).toString(), NewTask.class);
                    return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("NewTask", task);
                }
            }
        }
        throw new AssertionError("no task " + id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ListView rows(Activity a, int id, int atLeast) throws Exception {
        // Waits until the view exists, has an adapter and holds at least atLeast items, counted by
        // the adapter.
        TestSupport.waitFor("rows", () -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter() != null
                && ((ListView) a.findViewById(id)).getAdapter().getCount() >= atLeast);
        return a.findViewById(id);
    }

    /** The row of this user, as the list would draw it. */
    static View row(ListView list, int uid) {
        return row(list, uid, null);
    }

    /** The row of this user drawn into a row scrolled out of sight, as the list reuses rows (null: a new row). */
    static View row(ListView list, int uid, View scrolledOut) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items are Sign on some lists and Employee on others; any other item type fails the
            // cast.
            int rowUid = item instanceof Sign ? ((Sign) item).getUid() : ((Employee) item).getUid();
            if (rowUid == uid) {
                // A non-null convertView makes the adapter reuse that view, so any state left in
                // it by the previous row shows up in the result.
                return adapter.getView(i, scrolledOut, list);
            }
        }
        throw new AssertionError("no row for uid " + uid);
    }

    /** A finger's tap: down and up on the view. */
    static void tap(View v) {
        // Dispatches raw down and up events at (1,1), 50 ms apart, so the view's touch handling
        // runs, which performClick would skip.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps share and waits for a share popup other than the old one. */
    static PopupWindow sharePopup(Activity a, PopupWindow old) throws Exception {
        click(a, R.id.btn_header_publish);
        // Comparing with old skips a popup that was shown before, and the iv_wx check tells the
        // share popup apart from confirmation popups.
        TestSupport.waitFor("share popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != old
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_wx) != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The pages a task screen holds after it is turned (made anew with its saved state). */
    static int pagesAfterATurn(Class<? extends FragmentActivity> screen, String token, int id) throws Exception {
        // recreate destroys the activity and builds it again from its saved state, and idling
        // first lets pending fragment work settle before the fragments are counted.
        ActivityController<? extends FragmentActivity> turned = Robolectric.buildActivity(screen, task(screen, token, id)).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return turned.get().getSupportFragmentManager().getFragments().size();
    }

    static void confirmPopup() {
        // Acts on the most recently shown popup, so it must be called after the confirmation popup
        // has opened.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bt_confirm).performClick();
    }

    static double balance(String token) throws Exception {
        // The balance is the account field of the refresh reply, parsed as a double.
        return Double.parseDouble(TestSupport.post("/user/refresh", "token", token).getJSONObject("data").getString("account"));
    }

    static void work(String path, String token, int aid) throws Exception {
        // Clocks a worker in or out at a fixed position and address, and the server must answer
        // with code 1001.
        assertEquals("1001", TestSupport.post(path, "token", token, "aid", String.valueOf(aid), "lat", "23.137",
                "lng", "113.325", "address", "广州市天河区天河路208号", "adrstatus", "0").getString("code"));
    }

    /** Leaves the employee tab and comes back: the list is loaded again. */
    static void reopenEmployees(Activity a) {
        // Leaving the employee tab and returning makes the screen fetch the list from the server
        // again.
        click(a, R.id.rb_task_detail);
        click(a, R.id.rb_employee);
    }

    @Test
    public void hireWithinTheQuotaStartEndAndPayOneRefuseTheOther() throws Exception {
        // Three workers apply to task 13 over HTTP, so the merchant has applicants to choose from.
        for (String worker : new String[]{"client-token-3", "client-token-4", "client-token-5"}) {
            assertEquals("1001", TestSupport.post("/active/sign", "token", worker, "id", "13").getString("code"));
        }
        String token = TestSupport.loginAs("13900000001", "business").getToken();
        BusinessTaskDetailActivity detail = Robolectric.buildActivity(BusinessTaskDetailActivity.class,
                task(BusinessTaskDetailActivity.class, token, 13)).setup().get();
        click(detail, R.id.rb_employee);
        ListView list = rows(detail, R.id.lv_employee, 3);
        row(list, 3).findViewById(R.id.cb_selected).performClick();
        row(list, 5).findViewById(R.id.cb_selected).performClick();
        // The toast count before the third pick lets the test check that exactly one toast appears
        // and that the chosen count stays at 2.
        int toasts = ShadowToast.shownToastCount();
        row(list, 4).findViewById(R.id.cb_selected).performClick(); // the quota is 2
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("人员已选满", ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(detail, R.id.tv_choose));
        click(detail, R.id.tv_selected_lookover);
        // Confirming hires the chosen pair, and the state label changes once the server has
        // accepted the hire.
        confirmPopup();
        TestSupport.waitFor("hired", () -> text(detail, R.id.tv_task_state).equals("进行中"));

        // Both hired workers clock in, and the screen shows them as arrived only after the list
        // has been reloaded.
        work("/active/workstart", "client-token-3", 13);
        work("/active/workstart", "client-token-5", 13);
        reopenEmployees(detail);
        TestSupport.waitFor("arrived", () -> text(detail, R.id.tv_all).equals("已到岗") && text(detail, R.id.tv_choose).equals("2"));
        click(detail, R.id.tv_selected_lookover);
        // Once workers have arrived, the same button opens the map, which must hold one marker for
        // each of the two workers.
        EmployMapLocationActivity map = Robolectric.buildActivity(EmployMapLocationActivity.class,
                started(detail, EmployMapLocationActivity.class)).setup().get();
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        TestSupport.waitFor("markers", () -> baiduMap.getMarkers().size() == 2);
        assertEquals("2", text(map, R.id.tv_employee_num));
        // Clicking a marker must open an info window.
        baiduMap.performMarkerClick(baiduMap.getMarkers().get(0));
        assertNotNull(baiduMap.getInfoWindow());

        work("/active/workover", "client-token-3", 13);
        work("/active/workover", "client-token-5", 13);
        reopenEmployees(detail);
        TestSupport.waitFor("to pay", () -> text(detail, R.id.tv_selected_lookover).equals("支付薪酬"));
        // The balance is read before paying, so the credit of exactly 200 can be checked, and
        // checked again after a second payment attempt.
        double before = balance("client-token-5");
        click(detail, R.id.tv_selected_lookover);
        confirmPopup(); // pay all: both worked days before the task's date, so each is left to be handled alone
        // Each pass of the wait redraws the row from the current list, so the pay button is seen
        // once the pay-all reply has been applied.
        TestSupport.waitFor("exceptions", () -> row(rows(detail, R.id.lv_employee, 2), 3).findViewById(R.id.btn_pay).getVisibility() == View.VISIBLE);
        View worker5 = row(list, 5);
        // worker5 is drawn once and used for both clicks, so the repeated payment goes through the
        // same row and the server must refuse it.
        worker5.findViewById(R.id.btn_pay).performClick();
        TestSupport.waitFor("paid", () -> balance("client-token-5") == before + 200);
        int shown = ShadowToast.shownToastCount();
        worker5.findViewById(R.id.btn_pay).performClick(); // paying twice
        TestSupport.waitFor("refused", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("该雇员已处理", ShadowToast.getTextOfLatestToast());
        // The balance must still be exactly 200 above its starting value; the 0.001 delta only
        // absorbs floating-point error.
        assertEquals(before + 200, balance("client-token-5"), 0.001);

        // Refusing to pay the other worker and confirming finishes payment, after which the action
        // button offers rating.
        row(list, 3).findViewById(R.id.btn_no_pay).performClick();
        confirmPopup();
        TestSupport.waitFor("to rate", () -> text(detail, R.id.tv_selected_lookover).equals("评价"));
    }

    @Test
    public void rateOnceThenTheTaskShowsRated() throws Exception {
        String token = TestSupport.loginAs("13900000001", "business").getToken();
        BusinessTaskDetailActivity detail = Robolectric.buildActivity(BusinessTaskDetailActivity.class,
                task(BusinessTaskDetailActivity.class, token, 5)).setup().get();
        // Task 5 is already worked, so the action button opens the rating screen, and its Intent
        // is kept to deliver a result later.
        click(detail, R.id.rb_employee);
        rows(detail, R.id.lv_employee, 2);
        click(detail, R.id.tv_selected_lookover);
        Intent request = started(detail, BusinessEvaluateEmployee.class);
        BusinessEvaluateEmployee rate = Robolectric.buildActivity(BusinessEvaluateEmployee.class, request).setup().get();
        ListView workers = rows(rate, R.id.lv_evaluate_employee, 2);
        View worker4 = row(workers, 4);
        // Both rows get a bad mark, but text is typed only into worker 1's box, so submitting
        // worker 4's complaint must be refused as empty.
        worker4.findViewById(R.id.rb_bad).performClick();
        View worker1 = row(workers, 1);
        worker1.findViewById(R.id.rb_bad).performClick();
        ((TextView) worker1.findViewById(R.id.et_input_complain)).setText("早退十分钟");
        worker4.findViewById(R.id.tv_submit_complain).performClick(); // the text typed in 小明's row is not 小李's
        assertEquals("差评内容不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) worker4.findViewById(R.id.et_input_complain)).setText("迟到半小时");
        int shown = ShadowToast.shownToastCount();
        worker4.findViewById(R.id.tv_submit_complain).performClick();
        TestSupport.waitFor("complaint", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // Worker 4's row, with its complaint already sent, is recycled for worker 1, and it must
        // show worker 1's state: praise enabled and the submit link visible.
        View scrolled = row(workers, 1, row(workers, 4)); // 小李's row, complaint shown, reused for 小明
        assertTrue(scrolled.findViewById(R.id.rb_praise).isEnabled());
        assertEquals(View.VISIBLE, scrolled.findViewById(R.id.tv_submit_complain).getVisibility());
        // Worker 1's points before rating, kept to check the bonus afterwards.
        double points = TestSupport.post("/user/refresh", "token", "client-token-1").getJSONObject("data").getInt("integral");
        View stars = rate.findViewById(R.id.custom_ratingbar);
        // The bar is laid out by hand, 500 px wide when unmeasured, so a release at 70% of its
        // width picks a star value, which the saved point below checks.
        stars.layout(0, 0, stars.getMeasuredWidth() > 0 ? stars.getMeasuredWidth() : 500, 100);
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stars.getWidth() * 0.7f, 10, 0));
        android.widget.GridView marks = rate.findViewById(R.id.gv_mark);
        // The first mark is picked, and its text colour must then differ from that of the second,
        // unpicked mark.
        marks.getAdapter().getView(0, null, marks).findViewById(R.id.cb_mark).performClick();
        assertNotEquals(((TextView) marks.getAdapter().getView(1, null, marks).findViewById(R.id.cb_mark)).getCurrentTextColor(),
                ((TextView) marks.getAdapter().getView(0, null, marks).findViewById(R.id.cb_mark)).getCurrentTextColor()); // picked looks picked
        row(workers, 1).findViewById(R.id.rb_praise).performClick();
        ((TextView) rate.findViewById(R.id.et_input_evaluate)).setText("准时到岗，干活利落");
        // Submitting sends the rating, and the button switches to the rated text once the server
        // has accepted it.
        click(rate, R.id.rb_submit);
        TestSupport.waitFor("rated", () -> text(rate, R.id.rb_submit).equals("已评价"));
        JSONObject saved = TestSupport.post("/active/evaluate", "token", token, "aid", "5").getJSONObject("data");
        // The server stores 4 points for this rating and adds 5 to worker 1's points.
        assertEquals(4, saved.getInt("point"));
        assertEquals(points + 5, TestSupport.post("/user/refresh", "token", "client-token-1").getJSONObject("data").getInt("integral"), 0.001);
        int toasts = ShadowToast.shownToastCount();
        tap(rate.findViewById(R.id.rb_submit)); // a finger on "已评价" sends nothing
        // A waitFor whose condition is only time idles the looper for 1.5 s, giving any reply time
        // to arrive before the toast count is compared.
        long waited = System.currentTimeMillis() + 1500;
        TestSupport.waitFor("a reply, if sent", () -> System.currentTimeMillis() > waited);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A programmatic click still runs the handler, which now answers with the already-rated
        // toast.
        assertEquals("已经评价过了", toastAfter(rate, R.id.rb_submit));

        // Back must set RESULT_OK, and delivering that result through the kept request Intent
        // makes the detail screen show the rated state and refuse a second rating.
        click(rate, R.id.btn_header_back);
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, shadowOf(rate).getResultIntent());
        assertEquals("已评价", text(detail, R.id.tv_selected_lookover));
        assertEquals("已经评价过了", toastAfter(detail, R.id.tv_selected_lookover));
    }

    @Test
    public void workAddressOnTheMapAndNoApplicantsToSort() throws Exception {
        String token = TestSupport.loginAs("13900000001", "business").getToken();
        BusinessTaskDetailActivity detail = Robolectric.buildActivity(BusinessTaskDetailActivity.class,
                task(BusinessTaskDetailActivity.class, token, 11)).setup().get();
        // The address is shown from the task, and the location icon opens a map that must hold two
        // markers.
        TestSupport.waitFor("address", () -> text(detail, R.id.tv_work_adress).equals("北京市海淀区中关村广场"));
        click(detail, R.id.iv_location);
        LookOverLocationActivity map = Robolectric.buildActivity(LookOverLocationActivity.class,
                started(detail, LookOverLocationActivity.class)).setup().get();
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        TestSupport.waitFor("marker", () -> baiduMap.getMarkers().size() == 2);
        baiduMap.performMarkerClick(baiduMap.getMarkers().get(1));
        assertNotNull(baiduMap.getInfoWindow());

        click(detail, R.id.rb_employee);
        // With no applicants the empty view shows, and sorting must still run without error.
        TestSupport.waitFor("no applicants", () -> detail.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);
        click(detail, R.id.level_sort); // nothing to sort
    }

    @Test
    public void workingTaskMapBeforeTheListAndRowsReused() throws Exception {
        String token = TestSupport.loginAs("13900000001", "business").getToken();
        BusinessTaskDetailActivity detail = Robolectric.buildActivity(BusinessTaskDetailActivity.class,
                task(BusinessTaskDetailActivity.class, token, 3)).setup().get();
        click(detail, R.id.rb_employee);
        detail.getSupportFragmentManager().executePendingTransactions(); // the tab is up, its list not yet in
        // Until the list has loaded, the action button only answers with a toast that no employee
        // is in place.
        assertEquals("还没有雇员到位", toastAfter(detail, R.id.tv_selected_lookover));

        ListView list = rows(detail, R.id.lv_employee, 2);
        // Worker 4's row, drawn into a fresh view.
        View started = row(list, 4);
        started.findViewById(R.id.btn_expend).performClick(); // 小李's times opened
        View scrolled = row(list, 1, started); // his row reused for 小明, who has not started
        // The expanded panel must not carry over when the view is reused for a worker who has not
        // started.
        assertEquals(View.GONE, scrolled.findViewById(R.id.rl_expend).getVisibility());
    }

    @Test
    public void shareClosedByBackOrATapOutsideOpensAgain() throws Exception {
        String token = TestSupport.loginAs("13900000001", "business").getToken();
        // Short task 11 and long task 8 both share through the header button, and each is checked
        // in turn.
        Activity[] screens = {
                Robolectric.buildActivity(BusinessTaskDetailActivity.class, task(BusinessTaskDetailActivity.class, token, 11)).setup().get(),
                Robolectric.buildActivity(BusinessLongTaskDetailActivity.class, task(BusinessLongTaskDetailActivity.class, token, 8)).setup().get()};
        PopupWindow last = null;
        for (Activity detail : screens) {
            PopupWindow share = sharePopup(detail, last);
            share.dismiss(); // back or a tap outside
            // After dismissal, the window alpha must be back at 1.
            assertEquals(1f, detail.getWindow().getAttributes().alpha, 0f);
            // Sharing again must open a new popup, and it is kept as last so the wait on the next
            // screen ignores it.
            last = sharePopup(detail, share);
        }
    }

    @Test
    public void aTurnedTaskScreenShowsOnePage() throws Exception {
        String token = TestSupport.loginAs("13900000001", "business").getToken();
        // After being rebuilt, each screen must hold exactly one fragment.
        assertEquals(1, pagesAfterATurn(BusinessTaskDetailActivity.class, token, 11));
        assertEquals(1, pagesAfterATurn(BusinessLongTaskDetailActivity.class, token, 8));
    }

    @Test
    public void longTaskLockPickAndShare() throws Exception {
        String token = TestSupport.loginAs("13900000001", "business").getToken();
        BusinessLongTaskDetailActivity detail = Robolectric.buildActivity(BusinessLongTaskDetailActivity.class,
                task(BusinessLongTaskDetailActivity.class, token, 7)).setup().get();
        // Locking and unlocking each need a popup confirmation, and while the task is locked the
        // action button refuses with a toast.
        click(detail, R.id.tv_lock);
        confirmPopup();
        TestSupport.waitFor("locked", () -> text(detail, R.id.tv_task_state).equals("已锁定"));
        assertEquals("任务已锁定", toastAfter(detail, R.id.tv_selected_lookover));
        click(detail, R.id.tv_lock);
        confirmPopup();
        TestSupport.waitFor("unlocked", () -> text(detail, R.id.tv_task_state).equals("招募中"));

        click(detail, R.id.rb_employee);
        ListView list = rows(detail, R.id.lv_employee, 2);
        // Task 7 starts with one worker already chosen, so the count begins at 1 and rises with
        // each pick.
        assertEquals("1", text(detail, R.id.tv_choose));
        row(list, 4).findViewById(R.id.cb_selected).performClick();
        assertEquals("2", text(detail, R.id.tv_choose));
        click(detail, R.id.tv_selected_lookover);
        confirmPopup();
        // After hiring, the list drops the hired worker and keeps one applicant, while the chosen
        // count stays at 2.
        TestSupport.waitFor("hired", () -> list.getAdapter().getCount() == 1);
        assertEquals("2", text(detail, R.id.tv_choose));
        row(list, 5).findViewById(R.id.cb_selected).performClick(); // a second pick on the same screen
        assertEquals("3", text(detail, R.id.tv_choose));
        click(detail, R.id.tv_selected_lookover);
        confirmPopup();
        // The second hire fills the quota, so the empty view shows.
        TestSupport.waitFor("quota filled", () -> detail.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);
        click(detail, R.id.tv_look_selected);
        EmployedActivity employed = Robolectric.buildActivity(EmployedActivity.class, started(detail, EmployedActivity.class)).setup().get();
        // The hired-workers screen must list at least three workers.
        rows(employed, R.id.lv_employee, 3);

        click(detail, R.id.btn_header_publish);
        TestSupport.waitFor("share popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_wx) != null);
        // The iv_pyq option must send a request with the WXSceneTimeline scene, whose page url
        // carries the task id 7 and from=business.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_pyq).performClick();
        SendMessageToWX.Req req = WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://wap.jobapp.example/wechat/active?id=7&from=business", req.message.mediaObject.webpageUrl);
    }
}
