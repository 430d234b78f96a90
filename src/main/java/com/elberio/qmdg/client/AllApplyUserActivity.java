/*
 * Shows the sign-ups passed in the "signs" intent extra as a list, with chosen ones listed first.
 * loadData splits the extras into chooseSigns and unchooseSigns by status, joins them into signs
 * in that order, and hands signs to ApplyUserAdapter. The back button only calls onBackPressed.
 */
package com.elberio.qmdg.client;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.adapter.ApplyUserAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.ActiveSign;
import com.elberio.qmdg.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AllApplyUserActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(AllApplyUserActivity.class);
    private ListView lv_all_apply_user;
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    /**
     * The list handed to the adapter; it is rebuilt from the two groups on each loadData.
     */
    private List<ActiveSign> signs = new ArrayList<ActiveSign>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_apply_user);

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
        btn_header_title.setText("已报名雇员");
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        lv_all_apply_user = (ListView) findViewById(R.id.lv_all_apply_user);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // Expects a serializable List<ActiveSign> under "signs"; the cast is unchecked, so a wrong
        // element type would only fail when an element is used.
        @SuppressWarnings("unchecked") List<ActiveSign> signsTemp =
                (List<ActiveSign>) getIntent().getExtras().getSerializable("signs");
        LogUtil.e(TAG, "signsTemp size " + signsTemp.size());
        // Clearing all three lists first keeps a repeated call from adding duplicate entries.
        signs.clear();
        chooseSigns.clear();
        unchooseSigns.clear();
        // 已选中的排在前面，其余排在后面
        for (ActiveSign activeSign : signsTemp) {
            // Status 3 and above counts as chosen, except 12 and 13: status 5 is chosen, while 2,
            // 12 and 13 are not.
            if (activeSign.getStatus() >= 3 && activeSign.getStatus() != 12
                    && activeSign.getStatus() != 13) {
                chooseSigns.add(activeSign);
            } else {
                unchooseSigns.add(activeSign);
            }
        }
        // Order inside each group follows the incoming list, so only the grouping changes.
        signs.addAll(chooseSigns);
        signs.addAll(unchooseSigns);
        ApplyUserAdapter applyUserAdapter = new ApplyUserAdapter(this, signs);
        lv_all_apply_user.setAdapter(applyUserAdapter);
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so these lists
     * exist when loadData uses them even though they are declared below it.
     */
    private List<ActiveSign> chooseSigns = new ArrayList<ActiveSign>();
    private List<ActiveSign> unchooseSigns = new ArrayList<ActiveSign>();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

}
