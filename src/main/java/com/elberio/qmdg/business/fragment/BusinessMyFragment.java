/*
 * Shows the business profile page: avatar, company name, verification status, check-in date,
 * activity count and account value, all read from the logged-in User in UserHolder. Views are
 * bound and listeners set once in onActivityCreated, while loadData runs on every onResume, so the
 * page picks up user changes each time it comes back into view. Taps lead to the history, account,
 * settings, login or business-info screens.
 */
package com.elberio.qmdg.business.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.bean.VerifyState;
import com.elberio.qmdg.business.BusinessAccountActivity;
import com.elberio.qmdg.business.BusinessHistoryActiveActivity;
import com.elberio.qmdg.business.BusinessInfoActivity;
import com.elberio.qmdg.client.LoginActivity;
import com.elberio.qmdg.client.SettingActivity;
import com.elberio.qmdg.utils.DateUtil;
import com.elberio.qmdg.utils.LogUtil;

/**
 * 商家我的
 */

public class BusinessMyFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(BusinessMyFragment.class);
    /**
     * Root kept so that initView, loadData and onClick can reach the views and a Context after
     * onCreateView.
     */
    private View view;

    private RoundedImageView iv_photo;

    private TextView tv_company_name;
    private TextView tv_check_in_time;
    private TextView tv_active_num;
    private TextView tv_account;
    private TextView tv_verfity_state;

    private RelativeLayout rl_history_active;
    private RelativeLayout rl_my_account;
    private RelativeLayout rl_integral;
    private RelativeLayout rl_certification;
    private RelativeLayout rl_setting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_business_my, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs before the first onResume, so the views that loadData writes to are already
        // bound.
        initView();
        initListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void initView() {
        iv_photo = (RoundedImageView) view.findViewById(R.id.iv_photo);
        tv_company_name = (TextView) view.findViewById(R.id.tv_company_name);
        tv_check_in_time = (TextView) view.findViewById(R.id.tv_check_in_time);
        tv_active_num = (TextView) view.findViewById(R.id.tv_active_num);
        tv_account = (TextView) view.findViewById(R.id.tv_account);

        rl_history_active = (RelativeLayout) view.findViewById(R.id.rl_history_active);
        rl_my_account = (RelativeLayout) view.findViewById(R.id.rl_my_account);
        rl_integral = (RelativeLayout) view.findViewById(R.id.rl_integral);
        rl_certification = (RelativeLayout) view.findViewById(R.id.rl_certification);
        tv_verfity_state = (TextView) view.findViewById(R.id.tv_verfity_state);
        rl_setting = (RelativeLayout) view.findViewById(R.id.rl_setting);

    }

    @Override
    public void loadData() {
        // getLoginUser() is used without a null check, so this page expects UserHolder to hold a
        // logged-in user.
        User user = UserHolder.getInstance().getLoginUser();
        String avatarUrl = user.getIcon();
        if (!TextUtils.isEmpty(avatarUrl)) {
            // An icon path such as "/a/b.png" becomes the CDN base + "/a/b.png" + "!avatar". A
            // null or empty icon skips loading and leaves whatever image is already shown.
            ImageLoader.getInstance().displayImage("http://images.cdn.example" + avatarUrl + "!avatar", iv_photo);
        }
        tv_company_name.setText(user.getCname());
        // Only the exact string "1" counts as verified; any other value shows 未认证.
        if (user.getAuthentication().equals("1")) {
//            已认证
            tv_verfity_state.setText("已认证");
        } else {
//            未认证
            tv_verfity_state.setText("未认证");
        }
        Integer time = user.getAdd_time();
        // If add_time is null, the check-in line is left unchanged, so it keeps its layout text or
        // the value from an earlier resume.
        if (time != null) {
            // DateUtil.timestampToString formats the stored add_time with the pattern yyyy年MM月dd日,
            // and the result follows the 入住时间 label.
            String check_in_time = DateUtil.timestampToString(user.getAdd_time(), "yyyy年MM月dd日");
            tv_check_in_time.setText("入住时间：" + check_in_time);
        }
        tv_active_num.setText(user.getCount());
        tv_account.setText(user.getAccount());
    }

    @Override
    public void initListener() {
        tv_company_name.setOnClickListener(this);
        rl_history_active.setOnClickListener(this);
        rl_my_account.setOnClickListener(this);
        rl_integral.setOnClickListener(this);
        rl_certification.setOnClickListener(this);
        rl_setting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_company_name:
                // The name works as a login shortcut only when nobody is logged in; for a
                // logged-in user the tap does nothing.
                if (!UserHolder.getInstance().isLogined()) {
                    Intent intent = new Intent(view.getContext(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.rl_history_active:
                Intent his_intent = new Intent(view.getContext(), BusinessHistoryActiveActivity.class);
                startActivity(his_intent);
                break;
            case R.id.rl_my_account:
                Intent account_intent = new Intent(view.getContext(), BusinessAccountActivity.class);
                startActivity(account_intent);
                break;
            case R.id.rl_certification:
                // The user's verify value is mapped to a VerifyState. Only the not-verified and
                // refused states open BusinessInfoActivity, so a tap in any other state is
                // ignored.
                VerifyState verfityState = VerifyState.getStateById(UserHolder.getInstance().getLoginUser()
                        .getVerify());
                if (verfityState == VerifyState.NOVERIFY || verfityState == VerifyState.VERIFYREFUSE) {
                    startActivity(new Intent(getActivity(), BusinessInfoActivity.class));
                }
                break;
            case R.id.rl_setting:
                Intent intent_setting = new Intent(view.getContext(), SettingActivity.class);
                startActivity(intent_setting);
                break;
        }
    }
}
