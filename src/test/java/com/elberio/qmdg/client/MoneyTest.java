/*
 * Robolectric tests that drive the client's money screens against the server reached through
 * TestSupport: withdrawing cash, withdrawals that are refused, adding and deleting withdrawal
 * accounts, setting and changing the cash password, and the points page. Each test logs in first
 * and builds only the activities it needs. Where one screen starts another, the started intent is
 * captured and used to build the next activity, so a flow across screens is replayed one activity
 * at a time. The static helpers hold the shared steps: confirming the top dialog, waiting for a
 * toast or for list rows, reading the server's account list, and returning a picker's result to
 * its caller. Outcomes are checked on screen and also by asking the server directly.
 */
package com.elberio.qmdg.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.utils.MD5Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elberio.qmdg.client.ClientAccountTest.click;
import static com.elberio.qmdg.client.ClientAccountTest.started;
import static com.elberio.qmdg.client.ClientAccountTest.toastAfter;
import static com.elberio.qmdg.client.ClientAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Balance, payments, withdrawal accounts, cash password, withdrawal and points. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    /** A new client registered at the server and logged in (verify 0, balance 0, no cash password). */
    static String newClient(String phone) throws Exception {
        // Registration and login both go through the server, so the token returned here is the one
        // that later direct posts, such as accounts(token), must carry.
        ClientAccountTest.newClient(phone, "123456");
        return TestSupport.loginAs(phone, "client").getToken();
    }

    /** Presses the positive button of the dialog on top. */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, so the next dialog or toast
        // exists before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toastAfterOk() throws Exception {
        // Counting the toasts first means only a toast shown after this click ends the wait; an
        // older toast with the same text could not satisfy it.
        int before = ShadowToast.shownToastCount();
        ok();
        TestSupport.waitFor("a toast", () -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    static ListView loaded(Activity a, int id) throws Exception {
        ListView list = a.findViewById(id);
        // The wait needs an adapter with at least one row, so this helper fits only lists that are
        // expected to have rows; an empty list never ends the wait.
        TestSupport.waitFor("list rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    static JSONArray accounts(String token) throws Exception {
        JSONObject reply = TestSupport.post("/user/bankandzfb", "token", token);
        // Any reply code other than "1001" gives an empty array, so a failed call looks the same
        // as a user with no accounts.
        return reply.getString("code").equals("1001") ? reply.getJSONArray("data") : new JSONArray();
    }

    /** The picker's RESULT_OK intent, handed back to the screen that started it. */
    static void pick(Activity from, Intent request, Activity picker) throws Exception {
        // The picker must finish with RESULT_OK. Because each activity here is built on its own,
        // the result is not delivered automatically, so receiveResult feeds the picker's intent to
        // the caller's onActivityResult under the original request.
        TestSupport.waitFor("picker result", picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @Test
    public void withdrawLowersBalanceAndAddsARecord() throws Exception {
        String token = TestSupport.loginAs("13800000001", "client").getToken();
        // The balance is taken from the logged-in user held in UserHolder, so the later server
        // balance can be compared with it.
        double before = Double.parseDouble(UserHolder.getInstance().getLoginUser().getAccount());
        PaymentDetailActivity payments = Robolectric.buildActivity(PaymentDetailActivity.class).setup().get();
        ListView list = payments.findViewById(R.id.lv_payment_detail);
        // The payment list may be empty, so the wait ends on either an adapter or the visible
        // empty page; with no adapter the record count is taken as 0.
        TestSupport.waitFor("payments", () -> list.getAdapter() != null || payments.findViewById(R.id.empty_page).getVisibility() == View.VISIBLE);
        int records = list.getAdapter() == null ? 0 : list.getAdapter().getCount();

        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        TextView balance = account.findViewById(R.id.tv_account_num);
        // The balance text starts with "¥" only once it has loaded, and the withdraw button is
        // clicked only after that.
        TestSupport.waitFor("balance", () -> balance.getText().toString().startsWith("¥"));
        click(account, R.id.bt_cash);
        Intent intent = started(account, WithdrawCashActivity.class);
        WithdrawCashActivity withdraw = Robolectric.buildActivity(WithdrawCashActivity.class, intent).setup().get();
        // Hiding tv_none is the screen's sign that a default withdrawal account has loaded.
        TestSupport.waitFor("default account", () -> withdraw.findViewById(R.id.tv_none).getVisibility() == View.GONE);
        assertEquals(0, ((TextView) withdraw.findViewById(R.id.et_withdraw_cash)).getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL); // whole yuan, as sent
        type(withdraw, R.id.et_withdraw_cash, "50");
        click(withdraw, R.id.btn_submit);
        // The first confirm accepts the amount. A second dialog then asks for the cash password,
        // which is typed into it and confirmed.
        ok();
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_cash_pwd)).setText("123456");
        ok();
        Intent success = started(withdraw, CashSuccessActivity.class);
        // The typed whole amount "50" reaches the success screen as "50.0元", so it passes through
        // a number formatted with one decimal.
        assertEquals("50.0元", success.getStringExtra("cash"));

        double after = Double.parseDouble(TestSupport.post("/user/refresh", "token", token).getJSONObject("data").getString("account"));
        // The server balance must be exactly 50 lower; the 0.001 delta only absorbs double
        // rounding.
        assertEquals(before - 50, after, 0.001);
        MyAccountActivity again = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        TextView shown = again.findViewById(R.id.tv_account_num);
        // The expected text is "¥" plus the holder's account with ".00" removed; for example,
        // "950.00" is shown as "¥950".
        TestSupport.waitFor("new balance", () -> shown.getText().toString().equals("¥" + UserHolder.getInstance().getLoginUser().getAccount().replace(".00", "")));
        ListView grown = loaded(Robolectric.buildActivity(PaymentDetailActivity.class).setup().get(), R.id.lv_payment_detail);
        // A fresh payment screen must show exactly one more record than before the withdrawal.
        assertEquals(records + 1, grown.getAdapter().getCount());
    }

    @Test
    public void withdrawRefusesOverBalanceAndWrongPassword() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        WithdrawCashActivity withdraw = Robolectric.buildActivity(WithdrawCashActivity.class).setup().get();
        TestSupport.waitFor("default account", () -> withdraw.findViewById(R.id.tv_none).getVisibility() == View.GONE);
        type(withdraw, R.id.et_withdraw_cash, "1500");
        // 1500 is refused by the balance check before any dialog appears.
        assertEquals("您提取的额度超过账户余额", toastAfter(withdraw, R.id.btn_submit));
        type(withdraw, R.id.et_withdraw_cash, "50");
        click(withdraw, R.id.btn_submit);
        ok();
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_cash_pwd)).setText("000000");
        // The wrong password "000000" is rejected with a toast after the password dialog is
        // confirmed.
        assertEquals("提现密码错误", toastAfterOk());
        // No activity was started, so the refused withdrawal never reached the success screen.
        assertNull(shadowOf(withdraw).getNextStartedActivity());
    }

    @Test
    public void addAlipaySetDefaultAndDelete() throws Exception {
        // A new client is used so the account list starts empty and the counts below are exact.
        String token = newClient("13666000001");
        TxzhglActivity manage = Robolectric.buildActivity(TxzhglActivity.class).setup().get();
        TestSupport.waitFor("empty list", () -> manage.findViewById(R.id.empty_page).getVisibility() == View.VISIBLE);
        click(manage, R.id.btn_add);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.dismiss(); // Back: the shadow goes with the popup
        // A delta of 0 requires the window's alpha to be exactly 1 again after the popup closes.
        assertEquals(1f, manage.getWindow().getAttributes().alpha, 0f);
        click(manage, R.id.btn_add);
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.btn_add_zfb).performClick();
        Intent request = started(manage, AddZfbActivity.class);
        AddZfbActivity zfb = Robolectric.buildActivity(AddZfbActivity.class, request).setup().get();
        type(zfb, R.id.et_zfb, "new@example.com");
        // The two entries differ only in the domain ending, which is enough for the mismatch
        // toast.
        type(zfb, R.id.et_zfb_repeat, "new@example.cn");
        assertEquals("两次填写的支付宝账号不一致", toastAfter(zfb, R.id.btn_submit));
        type(zfb, R.id.et_zfb_repeat, "new@example.com");
        click(zfb, R.id.btn_submit);
        // Submitting finishes the add screen with RESULT_OK. Handing that result back makes the
        // manage screen reload, and it then shows the one new row.
        pick(manage, request, zfb);
        ListView list = loaded(manage, R.id.lv_txzh);
        assertEquals(1, list.getAdapter().getCount());

        // with a second account, the withdraw screen's picker makes it the default
        TestSupport.post("/bank/add", "token", token, "city_id", "131", "bank_id", "1", "branch_id", "1", "bank_no", "6222001234567890");
        // A bank card is posted straight to the server, so there are now two accounts; the Alipay
        // one still shows as the default until another is picked.
        WithdrawCashActivity withdraw = Robolectric.buildActivity(WithdrawCashActivity.class).setup().get();
        TextView shown = withdraw.findViewById(R.id.tv_khh);
        TestSupport.waitFor("default account", () -> shown.getText().toString().equals("支付宝"));
        click(withdraw, R.id.rl_add_yhk);
        request = started(withdraw, TxzhglActivity.class);
        TxzhglActivity chooser = Robolectric.buildActivity(TxzhglActivity.class, request).setup().get();
        ListView rows = loaded(chooser, R.id.lv_txzh);
        // Position 1 is the second row, the bank card; picking it in the chooser must make it the
        // shown default.
        rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));
        pick(withdraw, request, chooser);
        TestSupport.waitFor("new default shown", () -> shown.getText().toString().equals("中国工商银行"));

        // A fresh row view for position 0 is built from the adapter; its second child's first
        // child is clicked as the delete control, and the dialog that follows is confirmed.
        View row = list.getAdapter().getView(0, null, list);
        ((android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
        ok();
        TestSupport.waitFor("row deleted", () -> list.getAdapter().getCount() == 0);
        // The server keeps one of the two accounts, so the deletion removed exactly one.
        assertEquals(1, accounts(token).length());
        assertEquals(2, accounts(token).getJSONObject(0).getInt("bankorzfb"));
    }

    @Test
    public void addBankCardThroughThePickers() throws Exception {
        // A new client, so after the card is added the server holds exactly one account.
        String token = newClient("13666000002");
        AddBankCardActivity card = Robolectric.buildActivity(AddBankCardActivity.class).setup().get();
        // Choosing a branch before a city is refused with a toast.
        assertEquals("请先选择城市", toastAfter(card, R.id.tv_bank_branch));

        click(card, R.id.tv_city);
        Intent request = started(card, SelectCityActivity.class);
        SelectCityActivity cities = Robolectric.buildActivity(SelectCityActivity.class, request).setup().get();
        ListView cityList = loaded(cities, R.id.lv_city);
        cityList.performItemClick(null, 1, cityList.getItemIdAtPosition(1)); // row 0 is a letter header
        pick(card, request, cities);

        click(card, R.id.tv_bank);
        request = started(card, SelectBankActivity.class);
        SelectBankActivity banks = Robolectric.buildActivity(SelectBankActivity.class, request).setup().get();
        // The bank list has no header row, so position 0 is the first bank.
        loaded(banks, R.id.lv_bank).performItemClick(null, 0, 0);
        pick(card, request, banks);

        click(card, R.id.tv_bank_branch);
        request = started(card, SelectBankBranchActivity.class);
        SelectBankBranchActivity branches = Robolectric.buildActivity(SelectBankBranchActivity.class, request).setup().get();
        ListView branchList = loaded(branches, R.id.lv_bank_branch);
        // A real branch address is read first, so the filter can be tested with text that is sure
        // to match.
        String address = ((com.elberio.qmdg.bean.BankBranch) branchList.getAdapter().getItem(0)).getAddress();
        type(branches, R.id.et_select_bank, "没有这个网点");
        // Text that matches no branch empties the filtered list; typing the real address
        // afterwards brings row 0 back.
        assertEquals(0, branchList.getAdapter().getCount());
        type(branches, R.id.et_select_bank, address);
        branchList.performItemClick(null, 0, 0);
        pick(card, request, branches);
        assertEquals(address, ((TextView) card.findViewById(R.id.tv_bank_branch)).getText().toString());

        click(card, R.id.tv_city); // a city picked again drops the branch of the old one
        request = started(card, SelectCityActivity.class);
        cities = Robolectric.buildActivity(SelectCityActivity.class, request).setup().get();
        loaded(cities, R.id.lv_city).performItemClick(null, 1, cityList.getItemIdAtPosition(1));
        pick(card, request, cities);
        // The branch was cleared by the new city, so submitting now asks for a branch again.
        assertEquals("请选择开户网点", toastAfter(card, R.id.btn_submit));
        click(card, R.id.tv_bank_branch);
        request = started(card, SelectBankBranchActivity.class);
        loaded(branches = Robolectric.buildActivity(SelectBankBranchActivity.class, request).setup().get(), R.id.lv_bank_branch).performItemClick(null, 0, 0);
        pick(card, request, branches);

        type(card, R.id.ed_id_card, "62220012");
        // Eight digits fall outside the 15 to 19 digit range and are refused; the 16-digit number
        // below is accepted.
        assertEquals("请输入15~19位 正确的银行卡号", toastAfter(card, R.id.btn_submit));
        type(card, R.id.ed_id_card, "6222001234567890");
        click(card, R.id.btn_submit);
        // On success the card screen finishes itself with RESULT_OK rather than starting another
        // screen.
        TestSupport.waitFor("card added", card::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        assertEquals(1, accounts(token).length());
        assertTrue(accounts(token).getJSONObject(0).getInt("bankorzfb") != 1);
    }

    @Test
    public void setThenChangeCashPassword() throws Exception {
        String phone = "13666000003";
        String token = newClient(phone);
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        TestSupport.waitFor("balance", () -> ((TextView) account.findViewById(R.id.tv_account_num)).getText().toString().startsWith("¥"));
        click(account, R.id.rl_mmgl);
        SetOrFindCashPwdActivity set = Robolectric.buildActivity(SetOrFindCashPwdActivity.class,
                started(account, SetOrFindCashPwdActivity.class)).setup().get();
        type(set, R.id.et_password, "246810");
        // The mismatched confirmation is refused before any SMS code is requested.
        type(set, R.id.et_confirm_password, "246819");
        type(set, R.id.et_auth_code, "1234");
        assertEquals("两次输入的密码不一致!", toastAfter(set, R.id.bt_submit));
        type(set, R.id.et_confirm_password, "246810");
        assertEquals("验证码已发送", toastAfter(set, R.id.bt_get_auth_code));
        // The SMS code is read back from the server for this phone, so the test never guesses it.
        type(set, R.id.et_auth_code, TestSupport.smsCode(phone));
        assertEquals("设置成功!", toastAfter(set, R.id.bt_submit));
        // The locally held cash password is the MD5 of the typed password followed by "qmdgpay";
        // for example, 246810 is hashed as "246810qmdgpay".
        assertEquals(MD5Util.GetMD5Code("246810qmdgpay"), UserHolder.getInstance().getLoginUser().getCash_password());

        // With a password now set, the same entry opens a popup instead of the set screen.
        click(account, R.id.rl_mmgl);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.dismiss(); // Back: the shadow goes with the popup
        assertEquals(1f, account.getWindow().getAttributes().alpha, 0f);
        click(account, R.id.rl_mmgl);
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.btn_edit_cash_pwd).performClick();
        EditCashPwdActivity edit = Robolectric.buildActivity(EditCashPwdActivity.class,
                started(account, EditCashPwdActivity.class)).setup().get();
        type(edit, R.id.et_current_password, "111111");
        type(edit, R.id.et_password, "135790");
        type(edit, R.id.et_confirm_password, "135790");
        // A wrong current password is refused even though the new password and its confirmation
        // match.
        assertEquals("当前密码错误，请重新输入!", toastAfter(edit, R.id.bt_submit));
        type(edit, R.id.et_current_password, "246810");
        assertEquals("修改成功!", toastAfter(edit, R.id.bt_submit));
        click(edit, R.id.tv_about_cash);
        assertEquals("http://wap.service.example/faq/c_finance", started(edit, WebViewActivity.class).getStringExtra("url"));
        // The server's stored value is checked as well, so the change must have reached the server
        // and not only the local user.
        assertEquals(MD5Util.GetMD5Code("135790qmdgpay"),
                TestSupport.post("/user/refresh", "token", token).getJSONObject("data").getString("cash_password"));
    }

    @Test
    public void pointsAndTheMallForVerifiedUsersOnly() throws Exception {
        User user = TestSupport.loginAs("13800000001", "client");
        MyIntegralActivity points = Robolectric.buildActivity(MyIntegralActivity.class).setup().get();
        assertEquals(String.valueOf(user.getIntegral()), ((TextView) points.findViewById(R.id.tv_integral)).getText().toString());
        // The level image is looked up by name: "progress_lv" plus the level, so level 3 expects
        // the mipmap progress_lv3.
        assertEquals(points.getResources().getIdentifier("progress_lv" + user.getLevel(), "mipmap", points.getPackageName()),
                shadowOf(((ImageView) points.findViewById(R.id.iv_lv)).getDrawable()).getCreatedFromResId());
        click(points, R.id.bt_integral_mall);
        assertEquals("http://wap.sample.example/wechat/integral_mall", started(points, WebViewActivity.class).getStringExtra("url"));
        click(points, R.id.btn_header_publish);
        IntegralDetailActivity detail = Robolectric.buildActivity(IntegralDetailActivity.class,
                started(points, IntegralDetailActivity.class)).setup().get();
        ListView list = loaded(detail, R.id.lv_integral_detail);
        // The detail list must have as many rows as the server's /user/point reply lists for this
        // token.
        assertEquals(Screens.serverCount("/user/point", "token", user.getToken()), list.getAdapter().getCount());

        // For the second user, the mall button shows a dialog instead of the web page, and
        // confirming it opens real-name registration.
        TestSupport.loginAs("13800000002", "client");
        MyIntegralActivity unverified = Robolectric.buildActivity(MyIntegralActivity.class).setup().get();
        click(unverified, R.id.bt_integral_mall);
        ok();
        started(unverified, RealNameRegistActivity.class);
    }
}
