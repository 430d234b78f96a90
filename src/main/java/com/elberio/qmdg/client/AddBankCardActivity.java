/*
 * Lets the logged-in user pick a city, a bank and a branch through three picker screens, type a
 * card number, and post all of it to the server. Each pick comes back through onActivityResult,
 * keyed by a request code, and is stored in the city, bank and bankBranch fields. Choosing a new
 * city or bank clears the branch, because the branch picker is launched with the current city and
 * bank IDs. Submitting checks that all three picks exist and that the number has at least 15
 * characters. addBankCard then sends the request and, on code "1001", closes the screen with
 * RESULT_OK.
 */
package com.elberio.qmdg.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Bank;
import com.elberio.qmdg.bean.BankBranch;
import com.elberio.qmdg.bean.City;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 客户端添加银行卡信息
 *
 */
public class AddBankCardActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(AddBankCardActivity.class);

    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private Button btn_submit;
    private TextView tv_city;
    private TextView tv_bank;
    private TextView tv_bank_branch;
    private TextView tv_real_name;
    private EditText ed_id_card;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to tell which
     * picker answered.
     */
    private static final int SELECT_CITY = 1001;
    private static final int SELECT_BANK = 1002;
    private static final int SELECT_BRANCH = 1003;

    /**
     * Current picks; each stays null until its picker returns RESULT_OK, and both the branch click
     * and submit rely on that null to block early use.
     */
    private City city;
    private Bank bank;
    private BankBranch bankBranch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        // Order matters: initHead and initView look up the views before initListener attaches
        // handlers to them and loadData writes into them.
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
        btn_header_title.setText("编辑银行卡信息");
        // INVISIBLE hides the publish button but keeps its space in the header layout.
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_bank = (TextView) findViewById(R.id.tv_bank);
        tv_bank_branch = (TextView) findViewById(R.id.tv_bank_branch);
        tv_real_name = (TextView) findViewById(R.id.tv_real_name);
        ed_id_card = (EditText) findViewById(R.id.ed_id_card);
        btn_submit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        tv_city.setOnClickListener(this);
        tv_bank.setOnClickListener(this);
        tv_bank_branch.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // Expects a logged-in user; the nick is shown as plain text and is not editable on this
        // form.
        tv_real_name.setText(UserHolder.getInstance().getLoginUser().getNick());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                // 提示
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("您还没有保存当前的银行卡信息!");
                builder.setTitle("提示");
                builder.setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                // A null listener means "继续编辑" only closes the dialog, keeping every pick and the
                // typed number.
                builder.setNegativeButton("继续编辑", null);
                builder.create().show();
                break;

            case R.id.tv_city:
                startActivityForResult(new Intent(this, SelectCityActivity.class), SELECT_CITY);
                break;

            case R.id.tv_bank:
                startActivityForResult(new Intent(this, SelectBankActivity.class), SELECT_BANK);
                break;

            case R.id.tv_bank_branch:

                // The branch picker is filtered by both IDs, so city and bank must be picked
                // first; the early return keeps the picker from opening without them.
                if (city == null) {
                    UIUtils.showToast(this, "请先选择城市", Toast.LENGTH_SHORT);
                    return;
                }
                if (bank == null) {
                    UIUtils.showToast(this, "请先选择银行", Toast.LENGTH_SHORT);
                    return;
                }

                Intent intent = new Intent(this, SelectBankBranchActivity.class);
                intent.putExtra("cityId", city.getId());
                intent.putExtra("bankId", bank.getId());
                startActivityForResult(intent, SELECT_BRANCH);
                break;

            case R.id.btn_submit:
                // Checks run in the order bank, city, branch, number, so only the first missing
                // item is reported each time.
                if (bank == null) {
                    UIUtils.showToast(getApplicationContext(), "请选择开户银行", Toast.LENGTH_SHORT);
                    return;
                }
                if (city == null) {
                    UIUtils.showToast(getApplicationContext(), "请选择开户城市", Toast.LENGTH_SHORT);
                    return;
                }
                if (bankBranch == null) {
                    UIUtils.showToast(getApplicationContext(), "请选择开户网点", Toast.LENGTH_SHORT);
                    return;
                }
                // Counts the characters in the field: 14 digits shows the toast and refocuses the
                // field, while 15 digits passes on to the request.
                if (ed_id_card.length() < 15) {
                    UIUtils.showToast(getApplicationContext(), "请输入15~19位 正确的银行卡号", Toast.LENGTH_SHORT);
                    ed_id_card.requestFocus();
                    return;
                }

                addBankCard(city.getId(), bank.getId(), bankBranch.getId(), ed_id_card.getText()
                        .toString());
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled, so backing out of a picker leaves the previous pick and its
        // label untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_CITY:// 1001城市
                    int id = data.getExtras().getInt("id");
                    String cityStr = data.getExtras().getString("city");
                    tv_city.setText(cityStr);
                    city = new City(id, cityStr);
                    bankBranch = null; // a branch belongs to one city and bank: pick it again
                    tv_bank_branch.setText("");
                    break;

                case SELECT_BANK:// 1002银行
                    int bankId = data.getExtras().getInt("id");
                    String bankStr = data.getExtras().getString("bank");
                    tv_bank.setText(bankStr);
                    bank = new Bank(bankId, bankStr);
                    bankBranch = null;
                    tv_bank_branch.setText("");
                    break;

                case SELECT_BRANCH:// 1003网点
                    int branchId = data.getExtras().getInt("id");
                    // The branch keeps the city and bank IDs returned by the picker, not the
                    // values copied from the current fields.
                    int cId = data.getExtras().getInt("cityId");
                    int bId = data.getExtras().getInt("bankId");
                    // The branch label shown and stored as its name comes from the "address"
                    // extra.
                    String branchName = data.getExtras().getString("address");
                    tv_bank_branch.setText(branchName);
                    bankBranch = new BankBranch(branchId, cId, bId, branchName);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Posts the card to the server with the login token and the three picked IDs; it is called
     * only after onClick's checks pass, so none of the IDs is null.
     */
    private void addBankCard(Integer city_id, Integer bank_id, Integer branch_id, String bank_no) {

        // Modal progress dialog shown before the request and dismissed in every callback below.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "添加中...");

        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("city_id", city_id);
        params.put("bank_id", bank_id);
        params.put("branch_id", branch_id);
        params.put("bank_no", bank_no);
        HttpUtil.post("https://api.service.example/bank/add", params, new JsonHttpResponseHandler() {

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
                    // The code is compared as a string: "1001" succeeds, something like "2003"
                    // goes to error(), and any other code, e.g. "1002", shows the server's msg.
                    if (code.equals("1001")) {
                        // The result is set before leaving so the calling screen's
                        // onActivityResult receives RESULT_OK.
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // finally closes the dialog on success, on a server error and on a parse
                    // exception alike.
                    pDialog.dismiss();
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
