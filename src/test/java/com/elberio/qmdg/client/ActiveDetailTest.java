/*
 * Drives the job detail screen under Robolectric and checks its labels, buttons, dialogs and the
 * screens it starts. Each test logs in through TestSupport or stays logged out, then opens a job
 * by id with open, which waits until the bottom bar shows. It then clicks views and waits on the
 * outcome, because server replies arrive asynchronously. Helpers from Screens and
 * ClientAccountTest read texts, dialogs, toasts and started intents. The stubbed location is set
 * through system properties, and the After hook clears them so that later tests see the default
 * place again.
 */
package com.elberio.qmdg.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.client.fragment.ActiveFragment;
import com.elberio.qmdg.client.fragment.SignedFragment;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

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

/** The job detail: show, apply and cancel, work start and end, follow, share, map, applicants, ratings. */
@RunWith(RobolectricTestRunner.class)
public class ActiveDetailTest {

    /**
     * Puts the job id in the "activeId" extra and takes the activity through create, start and
     * resume. It returns only once the bottom bar is shown, which the tests treat as the job
     * having loaded, so callers can read fields at once.
     */
    static ActiveDetailActivity open(int id) throws Exception {
        ActiveDetailActivity detail = Robolectric.buildActivity(ActiveDetailActivity.class,
                new Intent().putExtra("activeId", id)).setup().get();
        TestSupport.waitFor("job " + id, () -> shown(detail.findViewById(R.id.ll_bottom)));
        return detail;
    }

    /** Locates the device as the main screen does at start. */
    static void locate() throws Exception {
        // Starting the main activity begins the location lookup. The wait ends only when
        // UserHolder holds a latitude above zero, so a latitude of zero or below keeps it waiting.
        Robolectric.buildActivity(ClientMainActivity.class).setup();
        TestSupport.waitFor("location", () -> UserHolder.getInstance().getLatitude() > 0);
    }

    /**
     * Runs after each test, including a failing one, so that coordinates set by one test do not
     * carry into the next. Clearing a property that was never set does nothing.
     */
    @After
    public void backToBeijing() {
        System.clearProperty("stub.location.lat");
        System.clearProperty("stub.location.lng");
    }

    @Test
    public void showsTheJobItsApplicantsPhoneAndRoute() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        ActiveDetailActivity detail = open(2);
        // Reads the applicant count from the server instead of fixing it in the test, so the quota
        // line and the avatar strip are checked against whatever the server holds.
        int signs = TestSupport.post("/active/activedetail", "id", "2").getJSONObject("data").getInt("sign");
        assertEquals("展会礼仪", text(detail, R.id.tv_title));
        assertEquals("300", text(detail, R.id.tv_wage));
        assertEquals("形象好", text(detail, R.id.tv_ret_1));
        assertEquals("招募中", text(detail, R.id.tv_active_state));
        assertEquals("需招募2人/已报名" + signs + "人", text(detail, R.id.tv_quota_sign));
        assertEquals("取消报名", text(detail, R.id.btn_submit)); // 小明 applied
        // The applicant strip holds at most eight avatars: with 3 sign-ups it has 3 children, and
        // with 12 it has 8.
        assertEquals(Math.min(signs, 8), ((android.view.ViewGroup) detail.findViewById(R.id.ll_apply_users)).getChildCount());

        detail.findViewById(R.id.tv_view_all).performClick();
        AllApplyUserActivity all = Robolectric.buildActivity(AllApplyUserActivity.class,
                started(detail, AllApplyUserActivity.class)).setup().get();
        // The full list reached through "view all" must hold every applicant, not just the eight
        // shown on the detail page.
        assertEquals(signs, ((ListView) all.findViewById(R.id.lv_all_apply_user)).getAdapter().getCount());

        detail.findViewById(R.id.iv_call).performClick();
        // getNextStartedActivity removes the dial intent it returns, so the started() check that
        // follows sees the intent from the logo click and not this one.
        assertEquals("tel:010-65550001", shadowOf(detail).getNextStartedActivity().getData().toString());
        detail.findViewById(R.id.iv_mission_company_logo).performClick();
        // A default of 0 for "cid" makes a missing extra fail the check against company id 1.
        assertEquals(1, started(detail, CompanyActivity.class).getIntExtra("cid", 0));

        detail.findViewById(R.id.tv_work_address).performClick();
        MapAddress map = Robolectric.buildActivity(MapAddress.class, started(detail, MapAddress.class)).setup().get();
        assertEquals("工作地点", text(map, R.id.btn_header_title));
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        // The marker is added to the map asynchronously, so the test waits for exactly one marker
        // before clicking it.
        TestSupport.waitFor("marker", () -> baiduMap.getMarkers().size() == 1);
        baiduMap.performMarkerClick(baiduMap.getMarkers().get(0));
        baiduMap.performInfoWindowClick(); // no Baidu Maps app here
        // With no app to take the route, the screen falls back to a dialog that offers the
        // install, and its message is the only outcome left to check.
        assertEquals("您尚未安装百度地图app或app版本过低，点击确认安装？", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void applyThenTheSignedTabListsItThenCancel() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        // Opens job 1 twice. The first copy keeps its state from before the apply, which lets the
        // test later press apply on outdated data and see the server refuse a second sign-up.
        ActiveDetailActivity stale = open(1);
        ActiveDetailActivity detail = open(1);
        assertEquals("现在报名", text(detail, R.id.btn_submit));
        // Applying asks for confirmation first, and the button label changes only after the server
        // accepts.
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals("是否确认报名？", confirm());
        TestSupport.waitFor("applied", () -> text(detail, R.id.btn_submit).equals("取消报名"));

        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        ActiveFragment active = fragment(main.getSupportFragmentManager(), ActiveFragment.class);
        // The active tab creates its four child fragments after setup, so the signed list is
        // looked up only once all four exist.
        TestSupport.waitFor("tabs", () -> active.getChildFragmentManager().getFragments().size() == 4);
        ListView signed = fragment(active.getChildFragmentManager(), SignedFragment.class).getView().findViewById(R.id.lv_signed_job);
        // The adapter can still be null before the first load; the loop guard then skips the scan
        // and returns false, so the wait polls again.
        TestSupport.waitFor("job 1 signed", () -> {
            for (int i = 0; signed.getAdapter() != null && i < signed.getAdapter().getCount(); i++) {
                if (signed.getAdapter().getItemId(i) == 1) return true;
            }
            return false;
        });

        // The outdated screen still offers apply. Confirming it makes the server refuse, and the
        // refusal is shown as a toast. Checked exceptions from confirm are rethrown as
        // AssertionError because the lambda cannot throw them.
        String refused = toastAfter(() -> {
            stale.findViewById(R.id.btn_submit).performClick();
            try { confirm(); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals("您已报名该任务", refused);

        // On the fresh screen the same button now cancels, with its own confirmation, and its
        // label goes back to apply.
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals("是否取消报名？", confirm());
        TestSupport.waitFor("cancelled", () -> text(detail, R.id.btn_submit).equals("现在报名"));
    }

    @Test
    public void loggedOutAskForLoginAndUnverifiedAreSentToTheRealNameForm() throws Exception {
        // Without a login, both apply and follow start LoginActivity instead of calling the
        // server.
        ActiveDetailActivity anonymous = open(1);
        anonymous.findViewById(R.id.btn_submit).performClick();
        started(anonymous, LoginActivity.class);
        anonymous.findViewById(R.id.cb_focus).performClick();
        started(anonymous, LoginActivity.class);

        // Creates a fresh account in the same way ClientAccountTest.newClient does. A new account
        // is not yet real-name verified, so applying leads to the verification prompt.
        String phone = "13766600001";
        TestSupport.post("/sms/send", "type", "3", "phone", phone);
        TestSupport.post("/user/reg", "phone", phone, "password", com.elberio.qmdg.utils.MD5Util.GetMD5Code("123456qmdg"),
                "verify", TestSupport.smsCode(phone));
        TestSupport.loginAs(phone, "client");
        ActiveDetailActivity detail = open(1);
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals("您还未进行实名认证，无法参加报名，是否立即认证？", confirm());
        // Accepting the prompt starts the real-name form, which is built from that started intent.
        RealNameRegistActivity form = Robolectric.buildActivity(RealNameRegistActivity.class,
                started(detail, RealNameRegistActivity.class)).setup().get();
        // The form checks run in order: empty name first, then the ID format, where the
        // four-character "1101" fails, and only then submission.
        assertEquals("请输入真实姓名", toastAfter(() -> form.findViewById(R.id.btn_submit).performClick()));
        ((android.widget.TextView) form.findViewById(R.id.et_name)).setText("赵小六");
        ((android.widget.TextView) form.findViewById(R.id.et_id_card)).setText("1101");
        assertEquals("身份证号码格式不正确", toastAfter(() -> form.findViewById(R.id.btn_submit).performClick()));
        ((android.widget.TextView) form.findViewById(R.id.et_id_card)).setText("11010119900101123X");
        // An 18-character ID ending in X passes the format check.
        assertEquals("提交成功，请等待审核", toastAfter(() -> form.findViewById(R.id.btn_submit).performClick()));
        assertTrue(form.isFinishing());
        // After submission the cached user's verify flag is 1. The detail page then refuses to
        // apply with a toast and no dialog, as the next check shows.
        assertEquals(1, UserHolder.getInstance().getLoginUser().getVerify());
        assertEquals("实名认证审核中，认证通过才可报名", toastAfter(() -> detail.findViewById(R.id.btn_submit).performClick()));
    }

    @Test
    public void startWorkInRangeEndWorkOutOfRangeThenReportThePlace() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        // With no stub properties set, the device is placed at the job's location, so starting
        // work counts as in range.
        locate(); // at the job's place
        ActiveDetailActivity hired = open(3);
        assertEquals("申请开始任务", text(hired, R.id.btn_submit));
        // Starting work in range succeeds straight away with a toast and no confirmation. The
        // label changes only after the server answers.
        assertEquals("您已开始打工", toastAfter(() -> hired.findViewById(R.id.btn_submit).performClick()));
        TestSupport.waitFor("working", () -> text(hired, R.id.btn_submit).equals("申请结束任务"));

        // Moves the stubbed location far from the job before locating as a second worker who has
        // already started job 3.
        System.setProperty("stub.location.lat", "31.19"); // 上海
        System.setProperty("stub.location.lng", "121.44");
        TestSupport.loginAs("13800000004", "client");
        locate();
        ActiveDetailActivity working = open(3);
        working.findViewById(R.id.btn_submit).performClick();
        // Ending work out of range asks whether to go on. Confirming finishes the task but records
        // the location error, which is shown as a line that can be tapped.
        assertEquals("您的地理位置异常，是否继续结束打工？", confirm());
        TestSupport.waitFor("ended out of range", () -> text(working, R.id.btn_submit).equals("任务已完成")
                && text(working, R.id.tv_location_error).equals("您申请结束时位置异常,点此更新位置"));

        // Clears the stub so that the next location is the default place again. Tapping the error
        // line reports that place, and the line hides once the server accepts it.
        backToBeijing();
        working.findViewById(R.id.tv_location_error).performClick();
        TestSupport.waitFor("place reported", () -> !shown(working.findViewById(R.id.tv_location_error)));
    }

    @Test
    public void followUnfollowAndShare() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        ActiveDetailActivity detail = open(12);
        assertFalse(((android.widget.CheckBox) detail.findViewById(R.id.cb_focus)).isChecked());
        detail.findViewById(R.id.cb_focus).performClick();
        // Following sets the activity result to RESULT_OK with isFocus true, so the screen that
        // opened the detail can update its row.
        TestSupport.waitFor("followed", () -> shadowOf(detail).getResultCode() == Activity.RESULT_OK
                && shadowOf(detail).getResultIntent().getBooleanExtra("isFocus", false));
        MyCollectinActivity mine = Robolectric.buildActivity(MyCollectinActivity.class).setup().get();
        mine.findViewById(R.id.rb_task).performClick();
        ListView tasks = mine.findViewById(R.id.lv_collection_list);
        // Expects job 12 as the last row of the task tab in the collection screen. The adapter may
        // be null until the list loads.
        TestSupport.waitFor("followed jobs", () -> tasks.getAdapter() != null && tasks.getAdapter().getItemId(tasks.getAdapter().getCount() - 1) == 12);
        detail.findViewById(R.id.cb_focus).performClick();
        // Unfollowing replaces the result intent. The default of true makes a missing isFocus flag
        // fail, and the id extra carries 12.
        TestSupport.waitFor("unfollowed", () -> !shadowOf(detail).getResultIntent().getBooleanExtra("isFocus", true));
        assertEquals(12, shadowOf(detail).getResultIntent().getIntExtra("id", 0));

        // Opening the share popup changes the window. Dismissing it, as Back or a tap outside
        // would, must bring alpha back to exactly 1.
        detail.findViewById(R.id.btn_header_publish).performClick();
        PopupWindow share = popup();
        share.dismiss(); // Back or a tap outside
        assertEquals(1f, detail.getWindow().getAttributes().alpha, 0f);
        detail.findViewById(R.id.btn_header_publish).performClick();
        // A second press must build a new popup instead of reusing the one that was dismissed.
        TestSupport.waitFor("popup again", () -> popup() != share);
        // The iv_pyq icon sends a WXSceneTimeline request whose link carries the job id.
        popup().getContentView().findViewById(R.id.iv_pyq).performClick();
        SendMessageToWX.Req req = WXAPIFactory.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject.webpageUrl.contains("id=12"));
    }

    @Test
    public void ratingsOfAJobAlsoWhenLoggedOut() throws Exception {
        ActiveDetailActivity detail = open(6);
        // The rating block shows for job 6 even with no user logged in.
        assertTrue(shown(detail.findViewById(R.id.ll_evaluate)));
        detail.findViewById(R.id.tv_evaluate_detail).performClick();
        ActiveDetailEvaluateActivity ratings = Robolectric.buildActivity(ActiveDetailEvaluateActivity.class,
                started(detail, ActiveDetailEvaluateActivity.class)).setup().get();
        ListView list = ratings.findViewById(R.id.lv_evaluate);
        rows(list, 1);
        // The first row's item id is 1, matching the applicant whose rating text is checked next.
        assertEquals(1, list.getAdapter().getItemId(0)); // 小明's rating
        assertEquals("工作认真，沟通顺畅", text(ratings, R.id.tv_content));
    }
}
