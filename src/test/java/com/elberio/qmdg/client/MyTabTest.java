/*
 * Tests for the my tab of the client main screen. Logged in, it must show the nickname and the
 * same balance string the server returns, and each entry must open its screen. Logged out, the
 * entries lead to login, except settings.
 */
package com.elberio.qmdg.client;

import android.view.View;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.client.fragment.MyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.elberio.qmdg.client.ClientAccountTest.started;
import static com.elberio.qmdg.client.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The my tab: the user's own page and its entries. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndOpensEachEntry() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        main.findViewById(R.id.rb_my).performClick();
        View page = fragment(main.getSupportFragmentManager(), MyFragment.class).getView();
        // The nickname arrives after the page is built, so the test waits for it before comparing
        // the balance.
        TestSupport.waitFor("user", () -> text(page, R.id.tv_nick).equals("小明"));
        // The balance text must equal the server's account string exactly, read with the fixed
        // token "client-token-1".
        assertEquals(TestSupport.post("/user/refresh", "token", "client-token-1").getJSONObject("data").getString("account"),
                text(page, R.id.tv_account));
        // Each pair is a view id and the activity its click must start; the loop clicks them in
        // order and checks each start as it goes.
        Object[][] entries = {{R.id.rl_my_account, MyAccountActivity.class}, {R.id.rl_my_integral, MyIntegralActivity.class},
                {R.id.rl_my_collection, MyCollectinActivity.class}, {R.id.rl_history_active, HistoryActiveActivity.class},
                {R.id.rl_message, MessageActivity.class}, {R.id.rl_setting, SettingActivity.class}};
        for (Object[] entry : entries) {
            page.findViewById((Integer) entry[0]).performClick();
            started(main, (Class<?>) entry[1]);
        }
        page.findViewById(R.id.rl_shake).performClick();
        // The shake entry starts its screen for a result, and the request code must be
        // MyFragment.REQUEST_SHAKE_NAME.
        assertEquals(MyFragment.REQUEST_SHAKE_NAME, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void loggedOutTheEntriesAskForLoginButSettingsOpen() throws Exception {
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        View page = fragment(main.getSupportFragmentManager(), MyFragment.class).getView();
        // With no user, the nickname field shows the login/register label.
        assertEquals("登录/注册", text(page, R.id.tv_nick));
        page.findViewById(R.id.rl_my_account).performClick();
        started(main, LoginActivity.class);
        page.findViewById(R.id.rl_setting).performClick();
        started(main, SettingActivity.class);
    }
}
