/*
 * Lets the user pick a bank branch for a bank and city that the caller passes in as int extras,
 * and filters the branches as the user types an address. loadData posts bank_id and city_id. On
 * code 1001 it fills allBranch, the full set, and filterBranch, the shown set, with the same
 * parsed items and binds the adapter to filterBranch. Each text change rebuilds filterBranch in
 * place from allBranch and notifies the adapter, so the adapter keeps the same list object. A tap
 * returns the branch's id and address, plus the cityId and bankId received, with RESULT_OK.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.adapter.SelectBankBranchAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.BankBranch;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectBankBranchActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(SelectBankBranchActivity.class);
    private Button btn_header_back;
    private Button btn_header_title, btn_header_publish;//头
    private EditText et_select_bank;
    private ListView  lv_bank_branch;
    private SelectBankBranchAdapter selectBankBranchAdapter;
    /**
     * allBranch is never shown; it is the source that each filter pass copies from. filterBranch
     * backs the adapter and must only be changed in place.
     */
    private List<BankBranch> allBranch = new ArrayList<BankBranch>();
    private List<BankBranch> filterBranch = new ArrayList<BankBranch>();
    /**
     * Each is -1 when the caller passed no such extra, and is then sent to the server and echoed
     * back as -1.
     */
    private int cityId,bankId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bank_branch);
        initHead();
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initHead() {
        btn_header_back = (Button)findViewById(R.id.btn_header_back);
        btn_header_title = (Button)findViewById(R.id.btn_header_title);
        btn_header_publish = (Button)findViewById(R.id.btn_header_publish);
        btn_header_title.setText("选择银行");
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        et_select_bank = (EditText)findViewById(R.id.et_select_bank);
        lv_bank_branch = (ListView)findViewById(R.id.lv_bank_branch);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        et_select_bank.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter runs after every edit, deletions included, so clearing the box
                // restores the full list.
                filterBranch(et_select_bank.getText().toString());
            }
        });
        lv_bank_branch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered list the adapter holds, so the item returned is
                // the one in the tapped row, not the one at that index in allBranch.
                BankBranch bankBranch = (BankBranch) selectBankBranchAdapter.getItem(position);
                if (bankBranch != null) {
                    Intent data = new Intent();
                    data.putExtra("id",bankBranch.getId());
                    data.putExtra("address",bankBranch.getAddress());
                    // cityId and bankId are echoed back so the caller gets the whole selection in
                    // one result.
                    data.putExtra("cityId",cityId);
                    data.putExtra("bankId",bankId);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    @Override
    public void loadData() {
        // The extras are read here, so anything that uses cityId or bankId relies on loadData
        // having run; onCreate calls it last.
        cityId = getIntent().getIntExtra("cityId", -1);
        bankId = getIntent().getIntExtra("bankId", -1);
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "加载中...");
        RequestParams params = new RequestParams();
        params.put("bank_id", bankId);
        params.put("city_id",cityId);
        HttpUtil.post("https://api.jobs-app.example/bank/branch", params,new JsonHttpResponseHandler() {



            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(SelectBankBranchActivity.this, "获取开户网点失败", Toast.LENGTH_SHORT);
                LogUtil.e(TAG, "获取开户网点失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(SelectBankBranchActivity.this, "获取开户网点失败", Toast.LENGTH_SHORT);
                LogUtil.e(TAG, "获取开户网点失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e("TAG",response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if(code.equals("1001")){
                        JSONArray data = response.getJSONArray("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<BankBranch> bankList = gson.fromJson(data.toString(), new TypeToken<List<BankBranch>>() {
                        }.getType());
                        // Both lists are cleared before filling so a repeat load does not
                        // duplicate entries. Afterwards both hold the same objects.
                        allBranch.clear();
                        filterBranch.clear();
                        allBranch.addAll(bankList);
                        filterBranch.addAll(bankList);
                        // Until this runs there is no adapter, so text typed before the load only
                        // changes the lists, which the new adapter then shows.
                        selectBankBranchAdapter = new SelectBankBranchAdapter(SelectBankBranchActivity.this, filterBranch);
                        lv_bank_branch.setAdapter(selectBankBranchAdapter);
                    }else{
                        UIUtils.showToast(SelectBankBranchActivity.this, msg, Toast.LENGTH_SHORT);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    pDialog.dismiss();
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_header_back:
                // Going back by the header button sets no result, so the caller sees
                // RESULT_CANCELED.
                onBackPressed();
                break;
        }
    }
    /**
     * Rebuilds filterBranch from allBranch by a case-sensitive substring match on the address. For
     * example, typing Rd keeps North Rd 5 but drops north rd 7, and empty text copies every branch
     * back.
     */
    private void filterBranch(String text) {
        filterBranch.clear();
        if (TextUtils.isEmpty(text)) {
            filterBranch.addAll(allBranch);
        }else {
            for (BankBranch bankBranch:allBranch){
                if (bankBranch.getAddress().contains(text)) {
                    filterBranch.add(bankBranch);
                }
            }
        }
        // Before the first handled load there is no adapter yet, so only the lists change here.
        if (selectBankBranchAdapter != null) {
            selectBankBranchAdapter.notifyDataSetChanged();
        }
    }
}
