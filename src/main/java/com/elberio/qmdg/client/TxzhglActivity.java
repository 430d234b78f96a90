/*
 * Shows the logged-in user's list of withdrawal accounts, loaded from a remote endpoint, and lets
 * the user delete one through a swipe menu and confirm dialog, add a new one through a bottom
 * popup, or, when started with a "select" extra, tap one to make it the default and return
 * RESULT_OK. onCreate finds views, binds the adapter to the shared accountList, starts the async
 * load and then wires listeners. accountList is the one state every part shares: the adapter
 * displays it, getCardList refills it, deleteAccount removes from it and the popup reads it.
 * Adding starts another screen with request code 10086, and a RESULT_OK reply reloads the list.
 */
package com.elberio.qmdg.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.elberio.qmdg.adapter.AccountAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Account;
import com.elberio.qmdg.custom.swipelistview.SwipeMenu;
import com.elberio.qmdg.custom.swipelistview.SwipeMenuCreator;
import com.elberio.qmdg.custom.swipelistview.SwipeMenuItem;
import com.elberio.qmdg.custom.swipelistview.SwipeMenuListView;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @title: 提现账号管理
 */
public class TxzhglActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag used when logging each raw server response.
     */
    private static final String TAG = LogUtil.makeLogTag(TxzhglActivity.class);

    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private SwipeMenuListView lv_txzh;

    private RelativeLayout empty_page;
    private RelativeLayout error_page;
    private TextView tv_error_title;
    private ImageView iv_error_submit;
	private Button btn_add;
	
    /**
     * The adapter keeps this same list instance, so it is only ever cleared, filled or trimmed in
     * place, never reassigned, followed by notifyDataSetChanged.
     */
    private List<Account> accountList;
    private AccountAdapter accountAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txzhgl);
        // Order matters: initView must run before initData because the adapter is set on lv_txzh.
        // The network callbacks touch views found in initView.
        initHead();
        initView();
        initData();
        loadData();
        initListener();
    }

    @Override
    public void initHead() {
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
        btn_header_title.setText("提现账号管理");
        // INVISIBLE rather than GONE keeps the header layout's spacing while hiding the button.
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        lv_txzh = (SwipeMenuListView) findViewById(R.id.lv_txzh);
        empty_page = (RelativeLayout) findViewById(R.id.empty_page);
        error_page = (RelativeLayout) findViewById(R.id.error_page);
        tv_error_title = (TextView) findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) findViewById(R.id.iv_error_submit);
		btn_add = (Button)findViewById(R.id.btn_add);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);

        // Every row gets a one-item menu, so the click handler ignores the menu index and treats
        // any menu click as delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
                // Width is given in dp and converted to pixels for the current screen density.
                deleteItem.setWidth(UIUtils.dip2px(90));
                deleteItem.setIcon(R.mipmap.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        lv_txzh.setMenuCreator(creator);
        lv_txzh.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Deletion waits for confirmation. The row is looked up by position only when "确认"
                // is pressed, not when the menu is swiped.
                AlertDialog.Builder builder = new AlertDialog.Builder(TxzhglActivity.this);
                builder.setMessage("确定删除此账号吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAccount(accountList.get(position));
                            }
                        });

                // A null listener on the negative button just closes the dialog.
                builder.setNegativeButton("取消", null);
                builder.create().show();
                return true;
            }
        });

        // Only in select mode do row taps set the default account and close the screen. Otherwise
        // row taps are not handled.
        if (getIntent().hasExtra("select")) { // 选择提现账号
            lv_txzh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setDefaultAccount(accountList.get(position));
                }
            });
        }

        // 空页面、错误页面及添加按钮监听
        empty_page.setOnClickListener(this);
        error_page.setOnClickListener(this);
        btn_add.setOnClickListener(this);
    }

    /**
     * The null checks let this run more than once without making a second list or adapter.
     */
    private void initData() {
        if (accountList == null) {
            accountList = new ArrayList<Account>();
        }

        if (accountAdapter == null) {
            accountAdapter = new AccountAdapter(this, accountList);
            lv_txzh.setAdapter(accountAdapter);
        }
    }

    @Override
    public void loadData() {
        getCardList();
    }

    private void getCardList() {
        RequestParams params = new RequestParams();
        // Expects a logged-in user, since the token is read straight from the current login.
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        HttpUtil.post("https://api.service.example/user/bankandzfb", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure overloads behave the same: they show a toast, hide the empty page
                // and show the error page, whose tap calls loadData again.
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                empty_page.setVisibility(View.GONE);
                onErrorPage(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                empty_page.setVisibility(View.GONE);
                onErrorPage(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // Three outcomes. "1001" parses the data array, "1002" is shown as an empty
                    // list, and any other code shows the server's msg and the error page.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        JSONArray data = response.getJSONArray("data");
                        // The date pattern lets Gson parse date strings in the account JSON into
                        // the Account fields.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Account> accountListListTmp = gson.fromJson(data.toString(), new TypeToken<List<Account>>() {
                        }.getType());

                        // Clearing before addAll makes each reload replace the list instead of
                        // appending to it.
                        accountList.clear();

                        // An empty result shows the empty page and a non-empty one hides it. Both
                        // branches hide the error page.
                        if (accountListListTmp == null || accountListListTmp.size() == 0) {
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);

                        } else {
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                        }
                        accountList.addAll(accountListListTmp);

                    } else if (code.equals("1002")) {
                        accountList.clear();
                        empty_page.setVisibility(View.VISIBLE);
                        onErrorPage(false);

                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        onErrorPage(true);
                    }

                } catch (Exception e) {
                    // Any parse problem, such as a missing "code" or "msg" key, ends on the error
                    // page.
                    e.printStackTrace();
                    onErrorPage(true);
                } finally {
                    // In finally so the list view is refreshed on every success-path outcome,
                    // including a parse error.
                    accountAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void deleteAccount(final Account account) {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        // Both the id and the type flag are sent so the server can tell which kind of account the
        // id belongs to.
        params.put("id", account.getId());
        params.put("bankorzfb", account.getBankorzfb());
        HttpUtil.post("https://api.service.example/user/bankandzfbdel", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");

                    if (code.equals("1001")) {
                        // RESULT_OK tells the caller the accounts changed. The row is removed
                        // locally instead of reloading the whole list.
                        setResult(RESULT_OK);
                        // Removes the same Account object that the confirm dialog captured.
                        accountList.remove(account);
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    UIUtils.showToast(getApplicationContext(), "删除出错了", Toast.LENGTH_SHORT);
                } finally {
                    accountAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setDefaultAccount(final Account account) {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("id", account.getId());
        params.put("bankorzfb", account.getBankorzfb());
        HttpUtil.post("https://api.service.example/user/defaultaccount", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");

                    if (code.equals("1001")) {
                        // On success the screen closes at once and hands RESULT_OK back to the
                        // screen that asked for a selection.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    UIUtils.showToast(getApplicationContext(), "出错了", Toast.LENGTH_SHORT);
                } finally {
                    accountAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // error_page taps retry the load. empty_page is also registered, but it falls through to
        // default and does nothing.
        switch (v.getId()) {
            case R.id.error_page:
                loadData();
                break;
				
            case R.id.btn_header_back:
                finish();
                break;

            case R.id.btn_add:
                showAddAccountPopWindow(btn_add);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10086 is the request code used by both add buttons in the popup, so a saved new account
        // triggers a reload.
        if (requestCode == 10086 && resultCode == RESULT_OK) {
            loadData();

        }
    }

    /**
     * true hides the empty page and shows the error page with its title and retry image. false
     * only hides the error page and leaves the empty page as the caller set it.
     */
    private void onErrorPage(Boolean isError) {
        if (isError) {
            empty_page.setVisibility(View.GONE);
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_submit.setVisibility(View.VISIBLE);

        } else
            error_page.setVisibility(View.GONE);
    }
	
    // 弹出‘选择添加账号’提示框，更新UI
    protected void showAddAccountPopWindow(View popView) {
        // 利用布局文件获得View
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the PopupWindow, not the activity layout, hosts the
        // view.
        View view = layoutInflater.inflate(R.layout.pop_add_account, null);
        Button btn_canel = (Button) view.findViewById(R.id.btn_cancel);
        Button btn_add_bankcard = (Button) view.findViewById(R.id.btn_add_bankcard);
        Button btn_add_zfb = (Button) view.findViewById(R.id.btn_add_zfb);

        SpannableString sp = new SpannableString("添加支付宝账号 (推荐)");
        // The span covers characters 7 to 11 of the 12-character label: the space and the
        // bracketed note after the account name. SPAN_INCLUSIVE_EXCLUSIVE means the color does not
        // extend to text added at the end.
        sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.all_red)), 7, 12, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        btn_add_zfb.setText(sp);
        // The focusable constructor flag plus outside-touchable lets Back or a touch outside
        // dismiss the popup.
        final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        // Dims the whole activity window to alpha 0.4 behind the popup. closePopupWindow or the
        // dismiss listener restores it to 1.
        setShadow();
        // 控制popupwindow进出动画
        pop.setAnimationStyle(R.style.pop_anim_style);

        // 已添加过的账号类型不能再次添加
        for (Account account : accountList) {
            // Each existing account disables the add button for its type: type 1 disables
            // btn_add_zfb and any other value disables btn_add_bankcard. For example, a list with
            // one type-1 and one type-2 entry leaves only Cancel enabled, so each type can be
            // added at most once.
            if (account.getBankorzfb() == 1)
                btn_add_zfb.setEnabled(false);
            else
                btn_add_bankcard.setEnabled(false);
        }

        btn_add_zfb.setOnClickListener(new View.OnClickListener() {//添加支付宝账号
            @Override
            public void onClick(View v) {
                // Started for a result so onActivityResult can reload once the new account is
                // saved.
                startActivityForResult(new Intent(TxzhglActivity.this, AddZfbActivity.class), 10086);
                // The popup is closed right after launching, so the dimmed window is restored
                // before the next screen appears.
                closePopupWindow(pop);
            }
        });

        btn_add_bankcard.setOnClickListener(new View.OnClickListener() {//添加银行卡账号
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(TxzhglActivity.this, AddBankCardActivity.class), 10086);
                closePopupWindow(pop);
            }
        });

        btn_canel.setOnClickListener(new View.OnClickListener() {//取消添加按钮
            @Override
            public void onClick(View v) {
                closePopupWindow(pop);
            }
        });

        // Back or a touch outside closes the popup without closePopupWindow: undo the shadow here too
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
        // Shown at the bottom of the window that holds popView. The offsets of zero keep it flush
        // with the edge.
        pop.showAtLocation(popView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Changes the alpha of the activity's own window attributes, which affects the entire screen
     * rather than one view.
     */
    protected void setShadow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.4f;
        getWindow().setAttributes(params);
    }

    /**
     * Does nothing if the popup is null or already closed. dismiss also fires the dismiss
     * listener, so resetting alpha here and there just sets 1 twice.
     */
    protected void closePopupWindow(PopupWindow popupWindow) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 1f;
            getWindow().setAttributes(params);
        }
    }
}
