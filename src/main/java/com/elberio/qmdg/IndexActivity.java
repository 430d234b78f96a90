/*
 * Acts as the start screen for choosing between client and business use. onCreate first checks the
 * user type kept in UserHolder and may leave before inflating anything. Otherwise it shows two
 * entry texts whose clicks save the chosen type and open the matching screen. The saved type is
 * what the routing at the top of onCreate reads on later launches, so both places must use the
 * same "client" and "business" strings.
 */
package com.elberio.qmdg;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.business.BusinessLoginActivity;
import com.elberio.qmdg.business.BusinessMainActivity;
import com.elberio.qmdg.client.ClientMainActivity;

public class IndexActivity extends BaseActivity implements View.OnClickListener {


    // 点击事件
    private TextView tv_client_entry;
    private TextView tv_company_entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored user type routes on before any layout is set. With a null or empty type the
        // chooser is shown. Client always goes to ClientMainActivity. Business goes to the main
        // screen only when logged in, else to the login screen over the chooser.
        String userType = UserHolder.getInstance().getUserType();
        if (!TextUtils.isEmpty(userType)) {
            // equals is case-sensitive, so any other stored value, say "Client", falls through to
            // the chooser.
            if (userType.equals("client")) {
                startActivity(new Intent(IndexActivity.this, ClientMainActivity.class));
                finish();
                return;
            }
            if (userType.equals("business")) {
                if (UserHolder.getInstance().isLogined()){
                    startActivity(new Intent(IndexActivity.this, BusinessMainActivity.class));
                    finish();
                    return;
                } else {
                    // Not finished; the chooser set up below stays under the login screen.
                    startActivity(new Intent(IndexActivity.this, BusinessLoginActivity.class));
                }
            }
        }

        // Reached only when no early return fired, so the views exist for the hooks below.
        setContentView(R.layout.activity_index);

        initHead();
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initHead() {
    }

    @Override
    public void initView() {
        tv_client_entry = (TextView) findViewById(R.id.tv_client_entry);
        tv_company_entry = (TextView) findViewById(R.id.tv_company_entry);
    }

    @Override
    public void initListener() {
        tv_client_entry.setOnClickListener(this);
        tv_company_entry.setOnClickListener(this);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_client_entry:
                // Saving the type first means the next launch goes straight to the client screen.
                UserHolder.getInstance().setUserType("client");
                startActivity(new Intent(IndexActivity.this, ClientMainActivity.class));
                finish();
                break;
            case R.id.tv_company_entry:

                UserHolder.getInstance().setUserType("business");
                // When not logged in, the chooser is left running, so pressing back on the login
                // screen returns here.
                if (UserHolder.getInstance().isLogined()){
                    startActivity(new Intent(IndexActivity.this, BusinessMainActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(IndexActivity.this, BusinessLoginActivity.class));
                }
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back sends the whole task to the background instead of finishing, so returning
                // to the app shows this chooser unchanged.
                moveTaskToBack(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
