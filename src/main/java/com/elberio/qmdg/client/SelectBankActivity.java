/*
 * Shows banks fetched from the server and returns the tapped one to the calling screen. onCreate
 * sets up the views and listeners, then calls loadData, which shows a progress dialog while it
 * fetches the list. Only when the response code is 1001 does it parse the data array with Gson and
 * attach a SelectBankAdapter. The item listener reads from that adapter and sends back the bank's
 * id and name with RESULT_OK. On a failure, another code or a parse error no adapter is set, the
 * list stays empty and the dialog is dismissed.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.elberio.qmdg.R;
import com.elberio.qmdg.adapter.SelectBankAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Bank;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectBankActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(SelectBankActivity.class);
    private Button btn_header_back;
    private Button btn_header_title, btn_header_publish;//头
    private ListView lv_bank;
    private SelectBankAdapter selectBankAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bank);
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
        btn_header_title.setText("选择银行");
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        lv_bank = (ListView) findViewById(R.id.lv_bank);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        lv_bank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectBankAdapter is set only after a handled load, and before that the list has
                // no rows to tap, so the adapter exists whenever this runs. A null item is ignored
                // and the screen stays open.
                Bank bank = (Bank) selectBankAdapter.getItem(position);
                if (bank != null) {
                    Intent data = new Intent();
                    data.putExtra("id", bank.getId());
                    data.putExtra("bank", bank.getName());
                    // The result is set before finish so the caller receives the id and bank
                    // extras with RESULT_OK.
                    setResult(RESULT_OK, data);
                    finish();
                }

            }
        });
    }

    @Override
    public void loadData() {
        // The dialog is dismissed in both failure overloads and in the finally of onSuccess, so it
        // closes on every outcome.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "加载中...");
        HttpUtil.get("https://api.jobs-app.example/bank/list", new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(SelectBankActivity.this, "获取银行失败", Toast.LENGTH_SHORT);
                LogUtil.e(TAG, "获取银行失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(SelectBankActivity.this, "获取银行失败", Toast.LENGTH_SHORT);
                LogUtil.e(TAG, "获取银行失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e("TAG", response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        JSONArray data = response.getJSONArray("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Bank> bankList = gson.fromJson(data.toString(), new TypeToken<List<Bank>>() {
                        }.getType());
                        // A new adapter is built around the parsed list on each handled load
                        // rather than updating an existing one.
                        selectBankAdapter = new SelectBankAdapter(SelectBankActivity.this, bankList);
                        lv_bank.setAdapter(selectBankAdapter);
                    } else {
                        // For any other code the server's msg is shown, and the list keeps
                        // whatever adapter it had, which is none on the first load.
                        UIUtils.showToast(SelectBankActivity.this, msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pDialog.dismiss();
                }

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                // Leaving by the header button sets no result, so the caller sees RESULT_CANCELED,
                // as with the system back key.
                onBackPressed();
                break;
        }
    }
}
