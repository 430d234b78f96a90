/*
 * Covers messages in the client and business apps under Robolectric: pushes delivered through the
 * JPush stub, the message centre and its per-kind lists, marking read, deleting, push registration
 * and the WeChat refresh broadcast. Helpers build push extras, deliver them as notifications and
 * tap them through the shadow NotificationManager. notices reads back what the stub server holds,
 * so screen actions are checked against server state as well as the views. The tests use push kind
 * 1 for a new task, 2 for account news and 3 for system messages.
 */
package com.elberio.qmdg.client;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.bean.Message;
import com.elberio.qmdg.business.BusinessMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import cn.jpush.android.api.JPushInterface;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import static com.elberio.qmdg.client.ClientAccountTest.click;
import static com.elberio.qmdg.client.ClientAccountTest.started;
import static com.elberio.qmdg.client.ClientAccountTest.toastAfter;
import static com.elberio.qmdg.client.MoneyTest.loaded;
import static com.elberio.qmdg.client.MoneyTest.newClient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Message centre, message lists and detail, push registration and notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** The messages /sms/notice returns for this user and kind (empty for 1002). */
    static JSONArray notices(String token, int pushType) throws Exception {
        // Only code 1001 carries data; any other code, such as 1002 for none, becomes an empty
        // array, so callers can check for length 0 after deleting everything.
        JSONObject reply = TestSupport.post("/sms/notice", "token", token, "type", "1", "push_type", String.valueOf(pushType));
        return reply.getString("code").equals("1001") ? reply.getJSONArray("data") : new JSONArray();
    }

    static String push(String pushType, String detail) {
        // Builds the extras by concatenation: push_type goes in unquoted as a number, user_type 1
        // marks the client app and aid 2 is the job a task push opens; detail is not escaped, so
        // it must hold no double quote.
        return "{\"push_type\":" + pushType + ",\"user_type\":1,\"aid\":2,\"detail\":\"" + detail + "\"}";
    }

    /** Plays the push service: the notification arrives; returns its id. */
    static int deliver(String message, String extras) {
        // The stub posts the notification under the app's title and returns its id, which tap
        // later needs.
        return JPushInterface.deliverNotification(RuntimeEnvironment.getApplication(), "全民打工", message, extras);
    }

    /** The user taps the notification with this id. */
    static void tap(int id) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notification's content intent plays the user's tap.
        shadowOf(nm).getNotification(id).contentIntent.send();
    }

    /** The message list as the centre opens it for this kind. */
    static MessageListActivity listScreen(int pushType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class).putExtra("push_type", pushType);
        return Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
    }

    static int firstUnread(ListView list) {
        // Scans for the first message with status 0; there is no bound, so the list must hold an
        // unread message or getItemAtPosition runs past the end.
        int i = 0;
        while (((Message) list.getItemAtPosition(i)).getStatus() != 0) {
            i++;
        }
        return i;
    }

    @Test
    public void pushedTextShowsInTheCentreAndOpensItsList() throws Exception {
        String token = TestSupport.loginAs("13800000002", "client").getToken();
        // Push delivery is resumed so that the stub hands notifications to the app.
        JPushInterface.resumePush(RuntimeEnvironment.getApplication());
        // This centre opens before the push and stays open; a second one is built afterwards to
        // see the new state.
        MessageActivity open = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // The balance is set to a marker so the wait below sees it replaced once the push makes
        // the app refresh the user from the server.
        UserHolder.getInstance().getLoginUser().setAccount("9.99");
        int id = deliver("服务升级", push("3", "今晚系统升级"));
        TestSupport.waitFor("flag set", () -> UserHolder.getInstance().getHaveSystemMessage());
        String account = TestSupport.post("/user/refresh", "token", token).getJSONObject("data").getString("account");
        TestSupport.waitFor("user refreshed", () -> UserHolder.getInstance().getLoginUser().getAccount().equals(account));

        MessageActivity centre = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // The centre built after the push shows the pushed detail as the latest system text, with
        // its new marker visible.
        assertEquals("今晚系统升级", ((TextView) centre.findViewById(R.id.tv_system)).getText().toString());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.tv_sys_new).getVisibility());
        click(centre, R.id.rl_sys_msg);
        assertEquals(3, started(centre, MessageListActivity.class).getIntExtra("push_type", 0));
        // The centre opened before the push still routes its rows: the account row opens kind 2.
        click(open, R.id.rl_acc_msg);
        assertEquals(2, started(open, MessageListActivity.class).getIntExtra("push_type", 0));

        // Tapping the notification must open the message centre.
        tap(id);
        started(open, MessageActivity.class);
    }

    @Test
    public void tapMarksReadAndOpensDetailSwipeAndEditDelete() throws Exception {
        String token = TestSupport.loginAs("13800000001", "client").getToken();
        MessageListActivity screen = listScreen(3);
        ListView list = loaded(screen, R.id.lv_msg);
        int unread = firstUnread(list);
        Message message = (Message) list.getItemAtPosition(unread);
        // Tapping an unread row opens its detail with title, content and time, and marks it read
        // both in the adapter's Message and on the server.
        list.performItemClick(null, unread, message.getId());
        Intent detail = started(screen, MessageDetailActivity.class);
        MessageDetailActivity shown = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
        assertEquals(message.getTitle(), ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(message.getContent(), ((TextView) shown.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(detail.getStringExtra("time"), ((TextView) shown.findViewById(R.id.tv_time)).getText().toString());
        TestSupport.waitFor("marked read", () -> message.getStatus() == 1);
        // After that every kind 3 message of this user must read status 1 on the server.
        JSONArray server = notices(token, 3);
        for (int i = 0; i < server.length(); i++) {
            assertEquals(1, server.getJSONObject(i).getInt("status"));
        }

        int count = list.getCount();
        int swiped = (int) list.getItemIdAtPosition(0);
        // Builds row 0's view and clicks the first child of its second child, the delete button
        // behind the swipe, without performing a swipe.
        View rowView = list.getAdapter().getView(0, null, list);
        ((ViewGroup) ((ViewGroup) rowView).getChildAt(1)).getChildAt(0).performClick();
        TestSupport.waitFor("row deleted", () -> list.getCount() == count - 1);
        // The id is searched as text in the server reply; the trailing comma keeps, for example,
        // id 1 from matching id 12.
        assertFalse(notices(token, 3).toString().contains("\"id\":" + swiped + ","));

        // The header button enters edit mode and shows the bottom bar; select all then delete must
        // empty the list and the server and set the label back to 编辑.
        click(screen, R.id.btn_header_publish);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bootom_layout).getVisibility());
        click(screen, R.id.btn_select_all);
        click(screen, R.id.btn_delete);
        TestSupport.waitFor("all deleted", () -> list.getCount() == 0);
        assertEquals(0, notices(token, 3).length());
        assertEquals("编辑", ((TextView) screen.findViewById(R.id.btn_header_publish)).getText().toString());
    }

    @Test
    public void editModeMarksTheSelectedRead() throws Exception {
        String token = TestSupport.loginAs("13800000001", "client").getToken();
        MessageListActivity screen = listScreen(2);
        ListView list = loaded(screen, R.id.lv_msg);
        int unread = firstUnread(list);
        long id = list.getItemIdAtPosition(unread);
        // Enters edit mode and ticks the unread row.
        click(screen, R.id.btn_header_publish);
        list.performItemClick(null, unread, id);
        click(screen, R.id.btn_header_publish); // 取消, then 编辑 again: nothing stays ticked
        click(screen, R.id.btn_header_publish);
        // Leaving and re-entering edit mode must have cleared that tick.
        assertFalse(((CheckBox) list.getAdapter().getView(unread, null, list).findViewById(R.id.cb_select)).isChecked());
        list.performItemClick(null, unread, id);
        click(screen, R.id.btn_select_all);
        click(screen, R.id.btn_select_all); // all selected, then none
        // Select-all pressed twice clears every tick, so marking read with nothing chosen must
        // only toast.
        assertEquals("请先选择要标记的项!", toastAfter(screen, R.id.btn_mark_read));
        // Three taps toggle the row off, on, then off and on again, leaving it ticked.
        list.performItemClick(null, unread, id);
        list.performItemClick(null, unread, id); // deselect
        list.performItemClick(null, unread, id); // and select again
        // Marking read leaves edit mode; on the server only the ticked message is checked for
        // status 1.
        click(screen, R.id.btn_mark_read);
        TestSupport.waitFor("edit mode left", () -> screen.findViewById(R.id.bootom_layout).getVisibility() == View.GONE);
        JSONArray server = notices(token, 2);
        for (int i = 0; i < server.length(); i++) {
            if (server.getJSONObject(i).getInt("id") == id) {
                assertEquals(1, server.getJSONObject(i).getInt("status"));
            }
        }
    }

    @Test
    public void listOpenedWithoutAKindShowsSystemMessages() throws Exception {
        TestSupport.loginAs("13800000001", "client");
        // With no push_type extra the list falls back to system messages, as its title shows.
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        assertEquals("系统消息", ((TextView) screen.findViewById(R.id.btn_header_title)).getText().toString());
    }

    @Test
    public void registrationIdReachesTheServer() throws Exception {
        // newClient registers a fresh user and returns its token.
        String token = newClient("13666000011");
        JPushInterface.resumePush(RuntimeEnvironment.getApplication());
        // The registration id arrives asynchronously once push is resumed.
        TestSupport.waitFor("id received", () -> UserHolder.getInstance().getREGISTRATION_ID() != null);
        String rid = UserHolder.getInstance().getREGISTRATION_ID();
        // The app must send the id to /user/jpush with this user's token; the stub server log,
        // whose path is in a system property, must hold a line naming both and ending in "->
        // 1001".
        TestSupport.waitFor("id sent", () -> Files.readAllLines(Paths.get(System.getProperty("stub.server.log")), StandardCharsets.UTF_8)
                .stream().anyMatch(l -> l.contains("/user/jpush") && l.contains("rid=" + rid) && l.contains(token) && l.endsWith("-> 1001")));
    }

    @Test
    public void weChatRefreshRegistersTheApp() throws Exception {
        // The broadcast is addressed to this app's package; its receiver must register the app
        // with the WeChat API.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        TestSupport.waitFor("registered", () -> "YOUR_WECHAT_APP_ID".equals(WXAPIFactory.getRegisteredAppId()));
    }

    @Test
    public void notificationLightsTheDotOnlyWhenWellFormedAndLoggedIn() throws Exception {
        TestSupport.loginAs("13800000002", "client");
        JPushInterface.resumePush(RuntimeEnvironment.getApplication());
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        View dot = ((View) main.findViewById(R.id.rg_tab).getParent()).findViewById(R.id.v_new_msg); // the tab bar's, not a fragment's
        // The dot is hidden first so any later visibility can only come from the pushes under
        // test.
        dot.setVisibility(View.GONE);
        // Extras that are not JSON must leave the dot hidden.
        deliver("not json", "不是JSON");
        TestSupport.waitFor("delivered", () -> true);
        assertEquals(View.GONE, dot.getVisibility());

        // A well-formed task push lights the dot, and tapping it opens the job given as aid 2.
        tap(deliver("新任务", push("1", "新任务")));
        TestSupport.waitFor("dot lit", () -> dot.getVisibility() == View.VISIBLE);
        assertEquals(2, started(main, ActiveDetailActivity.class).getIntExtra("activeId", 0));

        // After logout the same push must leave the dot hidden.
        UserHolder.getInstance().loginOut();
        dot.setVisibility(View.GONE);
        deliver("新任务", push("1", "新任务"));
        TestSupport.waitFor("delivered", () -> true);
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void businessNewsLightsTheMessageTab() throws Exception {
        TestSupport.loginAs("13900000001", "business");
        JPushInterface.resumePush(RuntimeEnvironment.getApplication());
        BusinessMainActivity main = Robolectric.buildActivity(BusinessMainActivity.class).setup().get();
        // user_type 2 marks a business push; kind 2 must light the business message tab and store
        // the detail as the account message.
        deliver("充值成功", "{\"push_type\":2,\"user_type\":2,\"detail\":\"充值已到账\"}");
        TestSupport.waitFor("message dot", () -> main.findViewById(R.id.v_new_msg).getVisibility() == View.VISIBLE);
        assertEquals("充值已到账", UserHolder.getInstance().getAccountMessage());
    }
}
