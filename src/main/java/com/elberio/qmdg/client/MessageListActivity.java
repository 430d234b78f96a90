/*
 * Shows one category of notices in a swipe-enabled list, fetched from the notice endpoint for the
 * category passed in the intent's "push_type" extra. Tapping an unread row marks it read on the
 * server and opens the detail screen, and swiping a row offers a single delete. An edit mode,
 * toggled by the header button, lets rows be selected so that they can be marked read or deleted
 * in one request. The list is shared with the adapter, and chooseDatas mirrors the adapter's
 * selection map, so both must be updated together. Every server change goes through
 * updateNotificationState, which edits local state only after a "1001" reply.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.MessageAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Message;
import com.elberio.qmdg.custom.swipelistview.SwipeMenu;
import com.elberio.qmdg.custom.swipelistview.SwipeMenuCreator;
import com.elberio.qmdg.custom.swipelistview.SwipeMenuItem;
import com.elberio.qmdg.custom.swipelistview.SwipeMenuListView;
import com.elberio.qmdg.utils.DateUtil;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = LogUtil.makeLogTag(MessageListActivity.class);

    private Button btn_header_back, btn_header_title, btn_header_publish;
    private SwipeMenuListView lv_msg;
    private MessageAdapter messageAdapter;
    /**
     * Backing list for the adapter; loadData refills this same instance rather than replacing it,
     * so the adapter keeps seeing its contents.
     */
    private ArrayList<Message> list;
    private Button btn_select_all; // 全选
    private Button btn_mark_read; // 标记已读
    private Button btn_delete; // 删除
    /**
     * Message objects currently selected in edit mode, held as the same references found in list
     * so that list.remove(Object) in deleteChooseData finds them.
     */
    private ArrayList<Message> chooseDatas = new ArrayList<Message>(); // 选中的所有数据
    private LinearLayout bootom_layout;
    /**
     * Notice category sent to the server and used to choose the header title; 3 unless the
     * launching intent supplies a value.
     */
    private Integer push_type = 3;
    private RelativeLayout empty_page;
    private RelativeLayout error_page;
    private TextView tv_error_title;
    private ImageView iv_error_submit;

    /**
     * Reads the category before super.onCreate so that any setup run by BaseActivity already sees
     * it, then builds the views, wires the listeners and starts the first fetch, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra("push_type")) {
            push_type = getIntent().getIntExtra("push_type", 3);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        initHead();
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initHead() {
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);

        // Only values 3 and 2 get a title here; any other push_type keeps whatever text the layout
        // gives the button.
        if (push_type == 3) {
            btn_header_title.setText("系统消息");
        } else if (push_type == 2) {
            btn_header_title.setText("账户消息");
        }

        // The text of this button doubles as the edit-mode flag: onClick compares it with these
        // literals to decide which way to toggle.
        btn_header_publish.setText("编辑");
    }

    @Override
    public void initView() {

        lv_msg = (SwipeMenuListView) findViewById(R.id.lv_msg);
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(UIUtils.dip2px(90));
                // set a icon
                deleteItem.setIcon(R.mipmap.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        lv_msg.setMenuCreator(creator);

        btn_select_all = (Button) findViewById(R.id.btn_select_all);
        btn_mark_read = (Button) findViewById(R.id.btn_mark_read);
        btn_delete = (Button) findViewById(R.id.btn_delete);

        bootom_layout = (LinearLayout) findViewById(R.id.bootom_layout);

        empty_page = (RelativeLayout) findViewById(R.id.empty_page);
        error_page = (RelativeLayout) findViewById(R.id.error_page);
        tv_error_title = (TextView) findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) findViewById(R.id.iv_error_submit);

    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        btn_header_publish.setOnClickListener(this);
        btn_select_all.setOnClickListener(this);
        btn_mark_read.setOnClickListener(this);
        btn_delete.setOnClickListener(this);

        lv_msg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose adapter id is -1 are ignored.
                if (id != -1) {
                    if (messageAdapter.isEdit()) {
                        // Edit mode toggles the row: the adapter's selection map is keyed by the
                        // row id, while chooseDatas is updated through the row position, so both
                        // stay in step for this row.
                        if (messageAdapter.getIsSelected().get((int) id)) {
                            messageAdapter.getIsSelected().remove((int) id);
                            chooseDatas.remove(list.get(position));
                        } else {
                            messageAdapter.getIsSelected().put((int) id, true);
                            chooseDatas.add(list.get(position));
                        }
                        messageAdapter.notifyDataSetChanged();
                    } else {
                        // 标记详情已读
                        Message message = list.get(position);
                        // Only unread rows (status 0) trigger the mark-read request; the detail
                        // screen opens at once, without waiting for that reply.
                        if (message.getStatus() == 0) {
                            updateNotificationState(message.getId() + "", 1, false);
                        }

                        // 进入详情界面
                        Intent intent = new Intent(MessageListActivity.this, MessageDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("title", message.getTitle());
                        // The creation timestamp is formatted here so the detail screen receives
                        // ready-to-show strings only.
                        bundle.putString("time", DateUtil.timestampToString(message.getCtime()));
                        bundle.putString("content", message.getContent());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });

        lv_msg.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Swipe delete is a single operation (operator 2, not batch), so the row is
                // removed from list only once the server answers "1001".
                updateNotificationState(String.valueOf(list.get(position).getId()), 2, false);// 删除用户消息
                return true;
            }
        });

    }

    @Override
    public void loadData() {
        RequestParams params = new RequestParams();
        // Defaults to 1; a logged-in "business" user sends 0. Without a login no token is sent and
        // the type stays 1.
        int userType = 1;
        if (UserHolder.getInstance().isLogined()) {
            params.put("token", UserHolder.getInstance().getLoginUser().getToken());
            if (UserHolder.getInstance().getUserType().equals("client")) {
                userType = 1;
            } else if (UserHolder.getInstance().getUserType().equals("business")) {
                userType = 0;
            }
        }
        params.put("type", userType);
        params.put("push_type", push_type);
        HttpUtil.post("https://api.service.example/sms/notice", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(MessageListActivity.this, "网络加载失败", Toast.LENGTH_SHORT);
                empty_page.setVisibility(View.GONE);
                onErrorPage(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(MessageListActivity.this, "网络加载失败", Toast.LENGTH_SHORT);
                empty_page.setVisibility(View.GONE);
                onErrorPage(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // A missing "code" or "msg" key throws a JSONException, which the catch below
                    // turns into the error page.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // "1001" carries data, "1002" means there is nothing to show, codes starting
                    // with "2" go to error(), and any other code shows msg as a toast over the
                    // error page.
                    if (code.equals("1001")) {
                        JSONArray data = response.getJSONArray("data");
                        // Gson解析
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Message> activeList = gson.fromJson(data.toString(), new TypeToken<List<Message>>() {
                        }.getType());

                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        // Cleared and refilled in place, so a later reload shows only the fresh
                        // result.
                        list.clear();
                        list.addAll(activeList);

                        // The adapter is made once, on the first successful load; later loads only
                        // notify it of the change.
                        if (messageAdapter == null) {
                            messageAdapter = new MessageAdapter(MessageListActivity.this, list);
                            lv_msg.setAdapter(messageAdapter);
                        } else {
                            messageAdapter.notifyDataSetChanged();
                        }

                        empty_page.setVisibility(View.GONE);
                        onErrorPage(false);
                    } else if (code.equals("1002")) {
                        empty_page.setVisibility(View.VISIBLE);
                        onErrorPage(false);
                    } else if (code.startsWith("2")) {
                        error(); // 显示错误页面
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    empty_page.setVisibility(View.GONE);
                    onErrorPage(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select_all: // 全选

                // Select-all works only in edit mode with an adapter in place; it counts as "all
                // selected" only when chooseDatas has exactly as many entries as list.
                if (messageAdapter != null && messageAdapter.isEdit()) {
                    Boolean isAllSelect = false;
                    if (chooseDatas == null || list == null) {
                        isAllSelect = false;
                    } else if (chooseDatas.size() == list.size()) {
                        isAllSelect = true;
                    }

                    if (isAllSelect) { // 已全选--》全未选
                        // Deselecting clears the whole selection map and chooseDatas; the clear
                        // sits inside the loop, so with an empty list nothing is cleared.
                        for (Message message : list) {
                            messageAdapter.getIsSelected().clear();
                            chooseDatas.clear();
                        }
                        btn_select_all.setText("全选");
                    } else { // 未全选--》全选
                        // Selects every row by message id and adds each message to chooseDatas
                        // unless it is already there, so no entry is duplicated.
                        for (Message message : list) {
                            messageAdapter.getIsSelected().put(message.getId(), true);
                            if (!chooseDatas.contains(message)) {
                                chooseDatas.add(message);
                            }
                        }
                        btn_select_all.setText("已全选");
                    }
                    messageAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.btn_mark_read:// 标记已读
                if (chooseDatas == null || chooseDatas.size() == 0) {
                    UIUtils.showToast(getApplicationContext(), "请先选择要标记的项!", Toast.LENGTH_SHORT);
                } else {
                    String ids = "";
                    for (int i = 0; i < chooseDatas.size(); i++) {
                        Message message = chooseDatas.get(i);
                        // Only unread items go to the server. Ids are prepended with a trailing
                        // comma: chosen ids 5 then 7 give "5," then "7,5,", and cutting at the
                        // last comma sends "7,5".
                        if (message.getStatus() == 0) { // 只提交未读的
                            ids = message.getId() + "," + ids;
                        }
                    }
                    if (!TextUtils.isEmpty(ids)) {
                        updateNotificationState(ids.substring(0, ids.lastIndexOf(",")), 1, true);
                    } else {
                        // When every chosen item is already read, no request is made and the items
                        // are updated locally, which also leaves edit mode.
                        readChooseData();// 标记已读
                    }
                }
                break;
            case R.id.btn_delete:// 删除
                if (chooseDatas == null || chooseDatas.size() == 0) {
                    UIUtils.showToast(getApplicationContext(), "请先选择要删除的项!", Toast.LENGTH_SHORT);
                } else {
                    String ids = "";
                    for (int i = 0; i < chooseDatas.size(); i++) {
                        Message message = chooseDatas.get(i);
                        // Every selected id is sent, read or not, in the same comma-joined,
                        // reversed order as the mark-read branch.
                        ids = message.getId() + "," + ids;
                    }
                    // 提交到服务器
                    updateNotificationState(ids.substring(0, ids.lastIndexOf(",")), 2, true);
                }
                break;
            case R.id.btn_header_back:
                finish();
                break;
            case R.id.btn_header_publish: // 编辑

                // Entering edit mode shows the bottom action bar and passes false to
                // setIsIntecepte; cancelling drops all selections, hides the bar and passes true
                // again.
                if (btn_header_publish.getText().equals("编辑")) {
                    btn_header_publish.setText("取消");
                    bootom_layout.setVisibility(View.VISIBLE);
                    if (messageAdapter != null) {
                        messageAdapter.setEdit(true);
                    }
                    lv_msg.setIsIntecepte(false);
                } else if (btn_header_publish.getText().equals("取消")) {
                    btn_header_publish.setText("编辑");
                    bootom_layout.setVisibility(View.GONE);
                    chooseDatas.clear();
                    if (messageAdapter != null) {
                        messageAdapter.getIsSelected().clear();
                        messageAdapter.setEdit(false);
                    }
                    lv_msg.setIsIntecepte(true);
                }

                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Posts a mark request where operator 1 means mark read and 2 means delete, and ids is one id
     * or a comma-joined list. isBatch chooses whether success updates the selected items or the
     * single id; the single path parses ids as one integer, so it needs exactly one id. A login
     * token is read without a login check, and the progress dialog is dismissed on both failure
     * callbacks and in the finally block of the success one.
     */
    private void updateNotificationState(final String ids, final Integer operator, final Boolean isBatch) {
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "加载中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("type", 1);
        params.put("id", ids);
        params.put("operator", operator);
        HttpUtil.post("https://api.service.example/sms/mark", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // Local state changes only on "1001"; any other reply leaves list and the
                    // selection untouched.
                    if (code.equals("1001")) {
                        if (isBatch) {// 批量操作
                            if (operator == 1) { // 标记已读
                                readChooseData();// 标记已读
                            } else if (operator == 2) {// 删除
                                deleteChooseData();
                            }
                        } else {// 单个操作
                            if (operator == 1) { // 标记已读
                                readOneData(Integer.parseInt(ids));
                            } else if (operator == 2) {// 删除
                                deleteOneData(Integer.parseInt(ids));
                            }
                        }
                    } else if (code.startsWith("2")) {
                        error(); // 显示错误页面
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * 标记单个已读
     *
     * @param id
     */
    private void readOneData(Integer id) {
        // Stops at the first message with a matching id and sets it to read; the adapter is
        // refreshed even when no id matches.
        for (int i = 0; i < list.size(); i++) {
            Message message = list.get(i);
            if (message.getId() == id) {
                message.setStatus(1); // 标记已读
                break;
            }
        }
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * 删除单个
     *
     * @param id
     */
    private void deleteOneData(Integer id) {
        // Removes each row whose id matches and writes false for that id into the selection map,
        // then redraws the list.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) {
                messageAdapter.getIsSelected().put(id, false);
                list.remove(list.get(i));
            }
        }
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * 标记已读
     */
    private void readChooseData() {
        // The chosen entries are the same objects held in list, so setting their status here
        // changes the rows shown.
        for (int i = 0; i < chooseDatas.size(); i++) {
            chooseDatas.get(i).setStatus(1); // 标记已读
        }
        // Each row's flag is set to false rather than removed, and the screen then leaves edit
        // mode just as the cancel button does.
        for (int i = 0; i < list.size(); i++) {
            messageAdapter.getIsSelected().put(list.get(i).getId(), false);
        }
        chooseDatas.clear();
        btn_header_publish.setText("编辑");
        bootom_layout.setVisibility(View.GONE);
        messageAdapter.setEdit(false);
        lv_msg.setIsIntecepte(true);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * 删除选中项
     */
    private void deleteChooseData() {
        for (int i = 0; i < chooseDatas.size(); i++) {
            // Removes by object reference, which works because chooseDatas holds the very
            // instances stored in list.
            list.remove(chooseDatas.get(i));
        }
        for (int i = 0; i < list.size(); i++) {
            messageAdapter.getIsSelected().put(list.get(i).getId(), false);
        }
        chooseDatas.clear();
        btn_header_publish.setText("编辑");
        bootom_layout.setVisibility(View.GONE);
        messageAdapter.setEdit(false);
        lv_msg.setIsIntecepte(true);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * 设置错误页面
     */
    private void onErrorPage(Boolean isError) {
        // The error title and retry icon are shown along with the page; hiding needs only the page
        // itself, since it contains them.
        if (isError) {
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_submit.setVisibility(View.VISIBLE);
        } else {
            error_page.setVisibility(View.GONE);
        }
    }

}
