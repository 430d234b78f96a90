/*
 * Robolectric tests that drive the merchant screens against the test server. They cover
 * registration with a code read from the server's log, login rules, password recovery and change,
 * the four main tabs, company info, the account and the task history. The local helpers read list
 * contents and run a full login, while type, click, started and toastAfter come from
 * ClientAccountTest. Each next screen is built from the Intent that started returns, and
 * UserHolder carries the logged-in user between screens. TestSupport.waitFor idles the main looper
 * until each network reply has been applied.
 */
package com.elberio.qmdg.business;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.client.FindPasswordActivity;
import com.elberio.qmdg.client.MessageListActivity;
import com.elberio.qmdg.client.PaymentDetailActivity;
import com.elberio.qmdg.client.ResetPasswordActivity;
import com.elberio.qmdg.client.SettingActivity;
import com.elberio.qmdg.client.WebViewActivity;
import com.elberio.qmdg.custom.NoScrollViewPager;
import com.elberio.qmdg.utils.MD5Util;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.elberio.qmdg.client.ClientAccountTest.click;
import static com.elberio.qmdg.client.ClientAccountTest.started;
import static com.elberio.qmdg.client.ClientAccountTest.toastAfter;
import static com.elberio.qmdg.client.ClientAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The merchant's account screens and main tabs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BusinessAccountTest {

    /**
     * ListView.getCount includes header and footer views, so 12 items with one header and one
     * footer report 14, and this returns 12.
     */
    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Appends each item's status with a trailing comma, e.g. two items in status 7 give "7,7,", so
     * a pattern like (7,)+ checks that every item has that status.
     */
    private static String statuses(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(((NewTask) list.getAdapter().getItem(i)).getStatus()).append(',');
        }
        return all.toString();
    }

    /**
     * Logs in through the real merchant login screen and checks that it opens BusinessMainActivity
     * and leaves a logged-in business user in UserHolder.
     */
    private static void logsIn(String phone, String password) throws Exception {
        BusinessLoginActivity login = Robolectric.buildActivity(BusinessLoginActivity.class).setup().get();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_password, password);
        click(login, R.id.bt_login);
        started(login, BusinessMainActivity.class);
        assertTrue(UserHolder.getInstance().isLogined());
        assertEquals("business", UserHolder.getInstance().getUserType());
    }

    @Test
    public void registerCompleteInfoThenLogIn() throws Exception {
        String phone = "13955500001";
        BusinessLoginActivity login = Robolectric.buildActivity(BusinessLoginActivity.class).setup().get();
        click(login, R.id.tv_register_into);
        started(login, BusinessRegisterActivity.class);
        BusinessRegisterActivity reg = Robolectric.buildActivity(BusinessRegisterActivity.class).setup().get();
        type(reg, R.id.et_phone, phone);
        assertEquals("验证码已发送", toastAfter(reg, R.id.bt_get_auth_code));
        // A made-up code is tried first and must be refused before the real code from the server
        // log is typed.
        type(reg, R.id.et_auth_code, "000000");
        type(reg, R.id.et_password, "abc123");
        type(reg, R.id.et_confirm_password, "abc123");
        assertEquals(reg.getString(R.string.message_vcode_error), toastAfter(reg, R.id.bt_next));
        // smsCode scans the server log from the end, so it returns the newest code sent to this
        // phone.
        type(reg, R.id.et_auth_code, TestSupport.smsCode(phone));
        click(reg, R.id.bt_next);
        // started returns the Intent that opened the next screen, so the info screen receives
        // whatever extras registration passed along.
        Intent intent = started(reg, PerfectBusinessInfoActivity.class);

        PerfectBusinessInfoActivity info = Robolectric.buildActivity(PerfectBusinessInfoActivity.class, intent).setup().get();
        // With every field still empty, submitting is refused on the company name first.
        assertEquals("请输入企业名称", toastAfter(info, R.id.bt_submit));
        type(info, R.id.et_company_name, "新开张餐饮");
        type(info, R.id.et_contact, "王经理");
        type(info, R.id.et_address, "上海市徐汇区漕溪北路1号");
        click(info, R.id.bt_submit);
        // The popup appears only after the server replies, so the test waits for it before
        // pressing confirm.
        TestSupport.waitFor("submitted popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.bt_confirm).performClick();
        // Confirming returns to login and finishes the info screen, and logging in then shows the
        // company name typed above was saved.
        started(info, BusinessLoginActivity.class);
        assertTrue(info.isFinishing());
        logsIn(phone, "abc123");
        assertEquals("新开张餐饮", UserHolder.getInstance().getLoginUser().getCname());
    }

    @Test
    public void loginRules() throws Exception {
        BusinessLoginActivity login = Robolectric.buildActivity(BusinessLoginActivity.class).setup().get();
        // An empty phone number is refused locally, without a request.
        assertEquals(login.getString(R.string.message_cellphone_empty), toastAfter(login, R.id.bt_login));
        type(login, R.id.et_phone, "13900000001");
        // A wrong password reaches the server and must leave the user logged out.
        type(login, R.id.et_password, "wrong1");
        assertEquals("帐号或密码错误，请重新登录", toastAfter(login, R.id.bt_login));
        assertFalse(UserHolder.getInstance().isLogined());
    }

    @Test
    public void findThenChangePassword() throws Exception {
        String phone = "13955500002";
        // The account is created directly over HTTP: a code request of type 3, then registration
        // with the MD5 of the password plus qmdg, the same salted form that loginAs uses.
        TestSupport.post("/sms/adminsend", "type", "3", "phone", phone);
        TestSupport.post("/admin/reg", "phone", phone, "upass", MD5Util.GetMD5Code("abc123qmdg"),
                "vcode", TestSupport.smsCode(phone), "cname", "找回公司", "contact", "李四", "address", "广州");
        BusinessLoginActivity login = Robolectric.buildActivity(BusinessLoginActivity.class).setup().get();
        click(login, R.id.tv_forget_pass);
        started(login, FindPasswordActivity.class);
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        type(find, R.id.et_phone, phone);
        // The registration code is kept so that the wait below can tell when the server has logged
        // a new code for the recovery request.
        String regCode = TestSupport.smsCode(phone);
        assertEquals("验证码已发送", toastAfter(find, R.id.bt_get_auth_code));
        TestSupport.waitFor("a new code", () -> !TestSupport.smsCode(phone).equals(regCode));
        type(find, R.id.et_auth_code, TestSupport.smsCode(phone));
        click(find, R.id.bt_next);
        // The reset screen is built from the Intent that the find screen launched, so it receives
        // the phone and code that screen passed on.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                started(find, ResetPasswordActivity.class)).setup().get();
        type(reset, R.id.et_password, "new456");
        type(reset, R.id.et_confirm_password, "new456");
        click(reset, R.id.bt_submit);
        started(reset, BusinessLoginActivity.class);
        // This login succeeds only if the reset reached the server.
        logsIn(phone, "new456");

        // Settings opens for the merchant that logsIn just signed in; the change needs the current
        // password and ends back at login.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.rl_edit_password);
        ResetPasswordActivity change = Robolectric.buildActivity(ResetPasswordActivity.class,
                started(settings, ResetPasswordActivity.class)).setup().get();
        type(change, R.id.et_current_password, "new456");
        type(change, R.id.et_password, "new789");
        type(change, R.id.et_confirm_password, "new789");
        click(change, R.id.bt_submit);
        started(change, BusinessLoginActivity.class);
        logsIn(phone, "new789");
    }

    @Test
    public void mainScreenTabs() throws Exception {
        // The User object from loginAs is kept, so the wait below can detect when the main screen
        // replaces it with a refreshed one.
        User stale = TestSupport.loginAs("13900000001", "business");
        BusinessMainActivity main = Robolectric.buildActivity(BusinessMainActivity.class).setup().get();
        TestSupport.waitFor("user refreshed", () -> UserHolder.getInstance().getLoginUser() != stale);
        NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.business_fragment_container);
        TestSupport.waitFor("recommendations", () -> {
            ListView home = (ListView) main.findViewById(R.id.lv_recommend);
            return home != null && rows(home) > 0;
        });
        ListView home = (ListView) main.findViewById(R.id.lv_recommend);
        // Clicking a recommendation switches the pager to the task tab at index 1.
        home.performItemClick(home.getAdapter().getView(0, null, home), 0, 0);
        assertEquals(1, pager.getCurrentItem());
        ListView tasks = (ListView) main.findViewById(R.id.lv_task_manager);
        // The task tab first lists only tasks in status 7, and the operate button switches it to
        // tasks in status 4, 9 or 10 only.
        TestSupport.waitFor("tasks at work", () -> rows(tasks) > 0 && statuses(tasks).matches("(7,)+"));
        click(main, R.id.rb_task_operate);
        TestSupport.waitFor("tasks to run", () -> rows(tasks) > 0 && statuses(tasks).matches("((4|9|10),)+"));
        tasks.performItemClick(tasks.getAdapter().getView(0, null, tasks), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        // Both BusinessTaskDetailActivity and BusinessLongTaskDetailActivity are accepted here,
        // and either one must carry the task as the serializable NewTask extra.
        assertTrue(detail.getComponent().getClassName().matches(".*Business(Long)?TaskDetailActivity"));
        assertTrue(detail.getExtras().getSerializable("NewTask") != null);
        click(main, R.id.btn_header_saoma);
        started(main, CaptureActivity.class);
        click(main, R.id.rb_message_center);
        // The message tab is pager page 2, and its system-message entry opens the list with
        // push_type 3.
        assertEquals(2, pager.getCurrentItem());
        click(main, R.id.rl_sys_msg);
        assertEquals(3, started(main, MessageListActivity.class).getIntExtra("push_type", 0));
        click(main, R.id.rb_my);
        assertEquals(3, pager.getCurrentItem());
        // The my tab is page 3 and shows the logged-in merchant's company name, and each of its
        // rows then opens its own screen.
        assertEquals("示例公司", ((TextView) main.findViewById(R.id.tv_company_name)).getText().toString());
        click(main, R.id.rl_certification);
        started(main, BusinessInfoActivity.class);
        click(main, R.id.rl_my_account);
        started(main, BusinessAccountActivity.class);
        click(main, R.id.rl_history_active);
        started(main, BusinessHistoryActiveActivity.class);
        click(main, R.id.rl_setting);
        started(main, SettingActivity.class);
        click(main, R.id.btn_releaseJob);
        // Posting a job opens a web page whose url ends with the merchant's token from loginAs.
        assertTrue(started(main, WebViewActivity.class).getStringExtra("url").endsWith("token=business-token-1"));
    }

    @Test
    public void companyInfo() throws Exception {
        TestSupport.loginAs("13900000001", "business");
        BusinessInfoActivity info = Robolectric.buildActivity(BusinessInfoActivity.class).setup().get();
        // Waits until the company name has loaded from the server before it checks the
        // certification label.
        TestSupport.waitFor("company", () -> "示例公司".equals(((TextView) info.findViewById(R.id.tv_company_name)).getText().toString()));
        assertEquals("已认证", ((TextView) info.findViewById(R.id.tv_auth_type)).getText().toString());
        click(info, R.id.btn_header_publish);
        // The header button opens the edit page in a web view, with the title extra set.
        assertEquals("修改信息", started(info, WebViewActivity.class).getStringExtra("title"));
    }

    @Test
    public void account() throws Exception {
        TestSupport.loginAs("13900000001", "business");
        BusinessAccountActivity account = Robolectric.buildActivity(BusinessAccountActivity.class).setup().get();
        // The balance text starts with a currency sign.
        assertTrue(((TextView) account.findViewById(R.id.tv_account_num)).getText().toString().startsWith("¥"));
        click(account, R.id.btn_header_publish);
        PaymentDetailActivity payments = Robolectric.buildActivity(PaymentDetailActivity.class,
                started(account, PaymentDetailActivity.class)).setup().get();
        // The payment list is filled from the server, so the test waits for rows before going on.
        TestSupport.waitFor("finance", () -> rows((ListView) payments.findViewById(R.id.lv_payment_detail)) > 0);
        click(account, R.id.bt_recharge);
        // Recharge sends a dial Intent instead of opening a screen inside the app.
        assertEquals(Intent.ACTION_DIAL, shadowOf(account).getNextStartedActivity().getAction());
    }

    @Test
    public void historyTasks() throws Exception {
        TestSupport.loginAs("13900000001", "business");
        BusinessHistoryActiveActivity history = Robolectric.buildActivity(BusinessHistoryActiveActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.lv_history_active);
        TestSupport.waitFor("history", () -> rows(list) > 0);
        assertEquals(11, ((NewTask) list.getAdapter().getItem(0)).getStatus());
        int shown = ShadowToast.shownToastCount();
        // Loads the next page directly; the 300 ms idle lets a delayed load run, and the server
        // has no further page, so the last-page toast must follow.
        history.onLoad();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.waitFor("last page", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
        // A history row opens the short-task detail screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        started(history, BusinessTaskDetailActivity.class);
    }
}
