/*
 * Exercises the client account flows: register, log in, recover and change a password, settings,
 * feedback, and picking a nickname by shaking. Each test drives activities under Robolectric and
 * checks toasts, started intents and UserHolder. Shared helpers type into fields, click views,
 * wait for the next started activity and wait for a new toast, and ActiveDetailTest imports
 * started from here. Setup that needs no screen, such as creating an account, goes through
 * TestSupport.post and TestSupport.smsCode. Because replies are asynchronous, each check after a
 * click waits with TestSupport.waitFor.
 */
package com.elberio.qmdg.client;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elberio.qmdg.AboutUsActivity;
import com.elberio.qmdg.IndexActivity;
import com.elberio.qmdg.R;
import com.elberio.qmdg.SuggestionFeedbackActivity;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.client.fragment.MyFragment;
import com.elberio.qmdg.utils.MD5Util;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The client's account screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ClientAccountTest {

    /**
     * Casts to TextView so that it also covers EditText fields. If the id is missing from the
     * layout, the call fails with a NullPointerException.
     */
    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Polls getNextStartedActivity, which removes each intent it returns, so one call uses up one
     * start. The class check fails if a different activity was started first. The one-element
     * array lets the lambda hand the intent out, and the caller uses it to build the target
     * activity with its extras.
     */
    public static Intent started(Activity from, Class<?> to) throws Exception {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(to.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Clicks and waits for a new toast; returns its text. */
    public static String toastAfter(Activity a, int id) throws Exception {
        // Counting toasts before the click means an older toast cannot end the wait; only a toast
        // shown after the click does.
        final int before = ShadowToast.shownToastCount();
        click(a, id);
        TestSupport.waitFor("a toast", () -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Creates an account without any screen: it requests a type-3 SMS code, then registers with
     * that code. The password is sent as the MD5 of the password with "qmdg" appended, so "abc123"
     * is hashed as "abc123qmdg".
     */
    static void newClient(String phone, String password) throws Exception {
        TestSupport.post("/sms/send", "type", "3", "phone", phone);
        TestSupport.post("/user/reg", "phone", phone, "password", MD5Util.GetMD5Code(password + "qmdg"),
                "verify", TestSupport.smsCode(phone));
    }

    /**
     * Uses the real login screen and treats the activity finishing as a successful login, then
     * checks that the stored user has the phone that was typed.
     */
    static void logsIn(String phone, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_password, password);
        click(login, R.id.bt_login);
        TestSupport.waitFor("login", login::isFinishing);
        assertTrue(UserHolder.getInstance().isLogined());
        assertEquals(phone, UserHolder.getInstance().getLoginUser().getPhone());
    }

    @Test
    public void registerThenLogInWithTheSamePassword() throws Exception {
        String phone = "13755500001";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_register_into);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, started(login, RegisterActivity.class)).setup().get();
        click(reg, R.id.tv_tk);
        started(reg, WebViewActivity.class);
        type(reg, R.id.et_phone, phone);
        assertEquals("验证码已发送", toastAfter(reg, R.id.bt_get_auth_code));
        assertFalse(reg.findViewById(R.id.bt_get_auth_code).isEnabled()); // the countdown runs
        type(reg, R.id.et_auth_code, TestSupport.smsCode(phone));
        type(reg, R.id.et_password, "abc123");
        type(reg, R.id.et_confirm_password, "abc123");
        click(reg, R.id.bt_submit);
        // A successful registration opens the client main screen. Logging out before logsIn lets
        // that step prove the new password works on its own.
        started(reg, ClientMainActivity.class);
        UserHolder.getInstance().loginOut();
        logsIn(phone, "abc123");
    }

    @Test
    public void registerAndLoginRules() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The empty form fails on the phone check first. A mismatched confirmation is caught
        // before any code is checked, and only then does the server reject the code.
        assertEquals(reg.getString(R.string.message_cellphone_empty), toastAfter(reg, R.id.bt_submit));
        type(reg, R.id.et_phone, "13755500002");
        type(reg, R.id.et_auth_code, "000000");
        type(reg, R.id.et_password, "abc123");
        type(reg, R.id.et_confirm_password, "abc124");
        assertEquals(reg.getString(R.string.message_new_password_inconformity), toastAfter(reg, R.id.bt_submit));
        type(reg, R.id.et_confirm_password, "abc123");
        assertEquals("验证码错误或已过期", toastAfter(reg, R.id.bt_submit)); // no code was sent to this phone
        assertFalse(reg.isFinishing());
        assertFalse(UserHolder.getInstance().isLogined());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13800000001");
        type(login, R.id.et_password, "wrong1");
        assertEquals("帐号或密码错误，请重新登录", toastAfter(login, R.id.bt_login));
        type(login, R.id.et_phone, "13800000003"); // banned
        type(login, R.id.et_password, "123456");
        assertEquals("您的帐号已被封禁", toastAfter(login, R.id.bt_login));
        assertFalse(UserHolder.getInstance().isLogined());
    }

    @Test
    public void findPasswordThenLogInWithTheNewOne() throws Exception {
        String phone = "13755500003";
        newClient(phone, "abc123");
        // Sets the user type before the login screen is built, since this test reaches login
        // without TestSupport.loginAs.
        UserHolder.getInstance().setUserType("client");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_forget_pass);
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, started(login, FindPasswordActivity.class)).setup().get();
        type(find, R.id.et_phone, phone);
        // Keeps the code from registration so that the wait can tell when a new code has been
        // issued; otherwise the old code could be typed before the send finishes.
        String registerCode = TestSupport.smsCode(phone);
        assertEquals("验证码已发送", toastAfter(find, R.id.bt_get_auth_code));
        TestSupport.waitFor("a new code", () -> !TestSupport.smsCode(phone).equals(registerCode));
        type(find, R.id.et_auth_code, TestSupport.smsCode(phone));
        click(find, R.id.bt_next);
        Intent intent = started(find, ResetPasswordActivity.class);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        type(reset, R.id.et_password, "new456");
        type(reset, R.id.et_confirm_password, "new456");
        click(reset, R.id.bt_submit);
        started(reset, LoginActivity.class);
        logsIn(phone, "new456");
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        String phone = "13755500004";
        newClient(phone, "123456");
        TestSupport.loginAs(phone, "client");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.rl_edit_password);
        started(settings, ResetPasswordActivity.class);
        // Built here with no intent, unlike the recovery case, and used with the current-password
        // field.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.et_current_password, "654321");
        type(reset, R.id.et_password, "new789");
        type(reset, R.id.et_confirm_password, "new789");
        // A wrong current password is rejected. The correct one changes the password, logs the
        // user out and returns to login.
        assertEquals("当前密码错误，请重新输入!", toastAfter(reset, R.id.bt_submit));
        type(reset, R.id.et_current_password, "123456");
        click(reset, R.id.bt_submit);
        started(reset, LoginActivity.class);
        assertFalse(UserHolder.getInstance().isLogined());
        logsIn(phone, "new789");
    }

    @Test
    public void settingsEntries() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.rl_about_us);
        started(settings, AboutUsActivity.class);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The about screen shows "V " followed by the package's versionName.
        assertEquals("V " + RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.elberio.qmdg", 0).versionName,
                ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        click(settings, R.id.rl_feedback);
        started(settings, SuggestionFeedbackActivity.class);
        click(settings, R.id.rl_tk);
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class, started(settings, WebViewActivity.class)).setup().get();
        assertEquals("用户使用条款", ((TextView) terms.findViewById(R.id.btn_header_title)).getText().toString());
        assertEquals("http://wap.service-host.example/faq/c_notice", shadowOf((WebView) terms.findViewById(R.id.wv_content)).getLastLoadedUrl());
        assertEquals("清除成功", toastAfter(settings, R.id.rl_clear_cache));

        click(settings, R.id.rl_my_share);
        TestSupport.waitFor("share popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.iv_wx).performClick();
        WXMediaMessage sent = WXAPIFactory.getLastRequest().message;
        // Fetches the same share content for client 1 and type 2 that the screen uses, so the
        // WeChat message can be compared field by field: title, description and link, plus a
        // thumbnail that is not empty.
        JSONObject share = TestSupport.post("/sms/share", "client", "1", "type", "2").getJSONObject("data");
        assertEquals(share.getString("title"), sent.title);
        assertEquals(share.getString("content"), sent.description);
        assertEquals(share.getString("url"), sent.mediaObject.webpageUrl);
        assertTrue(sent.thumbData.length > 0);
        // Sending through the iv_wx icon closes the popup by itself.
        assertFalse(pop.isShowing());
        click(settings, R.id.rl_my_share); // closed by Back this time: the screen is bright and sharing opens again
        TestSupport.waitFor("share popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != pop);
        PopupWindow back = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        back.dismiss();
        // Dismissing the popup must bring the window's alpha back to exactly 1.
        assertEquals(1f, settings.getWindow().getAttributes().alpha, 0f);
        click(settings, R.id.rl_my_share);
        TestSupport.waitFor("share popup again", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != back);

        // Changing the user type logs out, clears the type to an empty string and returns to
        // IndexActivity.
        click(settings, R.id.rl_change_usertype);
        started(settings, IndexActivity.class);
        assertFalse(UserHolder.getInstance().isLogined());
        assertEquals("", UserHolder.getInstance().getUserType());
    }

    @Test
    public void feedbackNeedsTenCharacters() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        SuggestionFeedbackActivity feedback = Robolectric.buildActivity(SuggestionFeedbackActivity.class).setup().get();
        click(feedback, R.id.tv_FAQ);
        started(feedback, WebViewActivity.class);
        type(feedback, R.id.et_feedback, "太短了");
        // Fewer than ten characters are refused with a toast; the three-character text here is an
        // example.
        assertEquals("最少输入10个字", toastAfter(feedback, R.id.btn_header_publish));
        type(feedback, R.id.et_feedback, "希望多一些周末的兼职岗位，谢谢");
        assertEquals("提交成功", toastAfter(feedback, R.id.btn_header_publish));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void shakeForAFlowerName() throws Exception {
        TestSupport.loginAs("13800000002", "client");
        ActivityController<ClientMainActivity> main = Robolectric.buildActivity(ClientMainActivity.class).setup();
        View page = Screens.fragment(main.get().getSupportFragmentManager(), MyFragment.class).getView();
        page.findViewById(R.id.rl_shake).performClick();
        // The user page starts the shake screen for a result, so its intent is taken from
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivityController<ShakeNameActivity> controller = Robolectric.buildActivity(ShakeNameActivity.class, intent).create();
        ShakeNameActivity shake = controller.get();
        // The accelerometer is added after create and before start and resume, so it is already
        // present when the page goes on through the later lifecycle steps.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) shake.getSystemService(Activity.SENSOR_SERVICE)).addSensor(accelerometer);
        controller.start().resume().visible();
        // Submitting before any shake is refused.
        assertEquals("请先摇一摇", toastAfter(shake, R.id.tv_submit));
        // One reading with x at 25, well above the 9.8 on z, counts as a shake. The page then
        // fills in a nickname and shows the submit button.
        shadowOf((SensorManager) shake.getSystemService(Activity.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{25f, 0f, 9.8f}).build());
        TestSupport.waitFor("a flower name", () -> shake.findViewById(R.id.tv_submit).getVisibility() == View.VISIBLE);
        String name = ((TextView) shake.findViewById(R.id.tv_nickname)).getText().toString();
        click(shake, R.id.tv_submit);
        TestSupport.waitFor("adopted", shake::isFinishing);
        main.pause().resume(); // back on the user's page, which refreshes the user
        TestSupport.waitFor("the new name on the user's page",
                () -> ((TextView) page.findViewById(R.id.tv_flowers_name)).getText().toString().equals(name));
    }
}
