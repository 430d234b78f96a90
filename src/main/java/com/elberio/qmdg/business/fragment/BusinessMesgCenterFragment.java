/*
 * Shows the business message center. It has a header titled 消息中心 with the back and publish buttons
 * hidden, and one row each for system and account messages. Each row's preview text and
 * new-message badge come from values UserHolder already holds. They are read once when the
 * activity is created. Tapping a row opens MessageListActivity with a push_type that selects which
 * kind of message it lists.
 */
package com.elberio.qmdg.business.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.client.MessageListActivity;
import com.elberio.qmdg.utils.LogUtil;

/**
 * 商家消息中心
 */
public class BusinessMesgCenterFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(BusinessMesgCenterFragment.class);

    /**
     * Root from onCreateView. Every findViewById call in this class goes through it, so the init
     * methods can only run after onCreateView.
     */
    private View view;
    private RelativeLayout rl_sys_msg;
    private ImageView iv_sys_mesg;
    private TextView tv_sys_mesg_title;
    private TextView tv_sys_mesg_content;
    private TextView tv_sys_news_tips;

    private RelativeLayout rl_account_mesg;
    private ImageView iv_account;
    private TextView tv_account_title;
    private TextView tv_account_content;
    private TextView tv_account_news_tips;
    private Button btn_header_back, btn_header_title, btn_header_publish;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message_center, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initHead and initView must run first, because loadData and initListener use the views
        // they bind.
        initHead();
        initView();
        initListener();
        loadData();
    }

    private void initHead() {
        btn_header_back = (Button) view.findViewById(R.id.btn_header_back);
        btn_header_title = (Button) view.findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) view.findViewById(R.id.btn_header_publish);
        btn_header_title.setText("消息中心");
        btn_header_back.setVisibility(View.GONE);
        btn_header_publish.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        rl_sys_msg = (RelativeLayout) view.findViewById(R.id.rl_sys_msg);
        iv_sys_mesg = (ImageView) view.findViewById(R.id.iv_sys_mesg);
        tv_sys_mesg_title = (TextView) view.findViewById(R.id.tv_sys_mesg_title);
        tv_sys_mesg_content = (TextView) view.findViewById(R.id.tv_sys_mesg_content);
        tv_sys_news_tips = (TextView) view.findViewById(R.id.tv_sys_news_tips);

        rl_account_mesg = (RelativeLayout) view.findViewById(R.id.rl_account_mesg);
        iv_account = (ImageView) view.findViewById(R.id.iv_account);
        tv_account_title = (TextView) view.findViewById(R.id.tv_account_title);
        tv_account_content = (TextView) view.findViewById(R.id.tv_account_content);
        tv_account_news_tips = (TextView) view.findViewById(R.id.tv_account_news_tips);
    }

    /**
     * Called only from onActivityCreated. Values that change in UserHolder later appear only when
     * the view is created again, not when the user comes back from the message list.
     */
    @Override
    public void loadData() {
        // The preview text is whatever UserHolder holds. Each badge is VISIBLE only when its
        // have-message flag is true, and GONE otherwise, so it takes no space.
        tv_sys_mesg_content.setText(UserHolder.getInstance().getSystemMessage());
        if (UserHolder.getInstance().getHaveSystemMessage()) {
            tv_sys_news_tips.setVisibility(View.VISIBLE);
        } else {
            tv_sys_news_tips.setVisibility(View.GONE);
        }
        tv_account_content.setText(UserHolder.getInstance().getAccountMessage());
        if (UserHolder.getInstance().getHaveAccountMessage()) {
            tv_account_news_tips.setVisibility(View.VISIBLE);
        } else {
            tv_account_news_tips.setVisibility(View.GONE);
        }
    }

    @Override
    public void initListener() {
        rl_sys_msg.setOnClickListener(this);
        rl_account_mesg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both rows open the same activity and differ only in the push_type extra, 3 for the
        // system row and 2 for the account row.
        switch (v.getId()) {
            case R.id.rl_sys_msg:
                Intent intent = new Intent(getContext(), MessageListActivity.class);
                // 系统消息
                intent.putExtra("push_type", 3);
                startActivity(intent);
                break;
            case R.id.rl_account_mesg:
                Intent intent_account = new Intent(getContext(), MessageListActivity.class);
                // 账户消息
                intent_account.putExtra("push_type", 2);
                startActivity(intent_account);
                break;
        }
    }
}
