/*
 * Personal-centre tab: a user header (avatar, nick, name, account, points) and a list of entries
 * that each open another screen. Views are bound once in onActivityCreated, and loadData runs in
 * every onResume, so the header follows UserHolder's current login state each time the tab comes
 * back. Taps are gated on login, except for the settings entry. The shake-name entry is started
 * through the host activity with REQUEST_SHAKE_NAME.
 */
package com.elberio.qmdg.client.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.client.HistoryActiveActivity;
import com.elberio.qmdg.client.LoginActivity;
import com.elberio.qmdg.client.MessageActivity;
import com.elberio.qmdg.client.MyAccountActivity;
import com.elberio.qmdg.client.MyCollectinActivity;
import com.elberio.qmdg.client.MyIntegralActivity;
import com.elberio.qmdg.client.SettingActivity;
import com.elberio.qmdg.client.ShakeNameActivity;
import com.elberio.qmdg.utils.LogUtil;

/**
 * 个人中心
 */
public class MyFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(MyFragment.class);
    /**
     * 换花名，结果经ClientMainActivity转给本页
     */
    public static final int REQUEST_SHAKE_NAME = 101;
    /**
     * Root view from onCreateView, kept so initView can look up child views in onActivityCreated,
     * which runs after onCreateView.
     */
    private View view;

    private LinearLayout ll_user;
    private RoundedImageView iv_avatar;
    private TextView tv_nick;
    private TextView tv_flowers_name;
    private TextView tv_account;
    private TextView tv_integral;

    private RelativeLayout rl_my_account;
    private RelativeLayout rl_my_integral;
    private RelativeLayout rl_my_collection;
    private RelativeLayout rl_history_active;
    private RelativeLayout rl_shake;
    private RelativeLayout rl_message;
    private RelativeLayout rl_setting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than once picks up changes made on other screens, for example
        // after logging in or after RealNameRegistActivity replaces the login user.
        loadData();
    }

    @Override
    public void initView() {
        ll_user = (LinearLayout) view.findViewById(R.id.ll_user);
        iv_avatar = (RoundedImageView) view.findViewById(R.id.iv_avatar);
        tv_nick = (TextView) view.findViewById(R.id.tv_nick);
        tv_flowers_name = (TextView) view.findViewById(R.id.tv_flowers_name);
        tv_account = (TextView) view.findViewById(R.id.tv_account);
        tv_integral = (TextView) view.findViewById(R.id.tv_integral);

        rl_my_account = (RelativeLayout) view.findViewById(R.id.rl_my_account);
        rl_my_integral = (RelativeLayout) view.findViewById(R.id.rl_my_integral);
        rl_my_collection = (RelativeLayout) view.findViewById(R.id.rl_my_collection);
        rl_history_active = (RelativeLayout) view.findViewById(R.id.rl_history_active);
        rl_shake = (RelativeLayout) view.findViewById(R.id.rl_shake);
        rl_message = (RelativeLayout) view.findViewById(R.id.rl_message);
        rl_setting = (RelativeLayout) view.findViewById(R.id.rl_setting);
    }

    @Override
    public void initListener() {
        ll_user.setOnClickListener(this);
        rl_my_account.setOnClickListener(this);
        rl_my_integral.setOnClickListener(this);
        rl_my_collection.setOnClickListener(this);
        rl_history_active.setOnClickListener(this);
        rl_shake.setOnClickListener(this);
        rl_message.setOnClickListener(this);
        rl_setting.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // When logged out, every header field is reset, so no data from an earlier user stays on
        // screen.
        if (!UserHolder.getInstance().isLogined()) {
            iv_avatar.setImageResource(R.mipmap.avatar_default);
            tv_nick.setText("登录/注册");
            tv_flowers_name.setText("");
            tv_account.setText("");
            tv_integral.setText("");
            return;
        }
        User user = UserHolder.getInstance().getLoginUser();
        // A remote avatar is requested only when the user has an icon path; the path is placed
        // between a fixed image-host prefix and a suffix.
        if (!TextUtils.isEmpty(user.getIcon())) {
            ImageLoader.getInstance().displayImage("http://files.jobapp.example" + user.getIcon() + "!avatar", iv_avatar);
        }
        tv_nick.setText(user.getNick());
        tv_flowers_name.setText(user.getFlowers_name());
        tv_account.setText(user.getAccount());
        // Converted to a String because an int passed to setText would be read as a string
        // resource id.
        tv_integral.setText(String.valueOf(user.getIntegral()));
    }

    @Override
    public void onClick(View v) {
        // 设置页未登录也可进入，其余入口先登录
        if (!UserHolder.getInstance().isLogined() && v.getId() != R.id.rl_setting) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        switch (v.getId()) {
            case R.id.rl_my_account:
                startActivity(new Intent(getActivity(), MyAccountActivity.class));
                break;
            case R.id.rl_my_integral:
                startActivity(new Intent(getActivity(), MyIntegralActivity.class));
                break;
            case R.id.rl_my_collection:
                startActivity(new Intent(getActivity(), MyCollectinActivity.class));
                break;
            case R.id.rl_history_active:
                startActivity(new Intent(getActivity(), HistoryActiveActivity.class));
                break;
            case R.id.rl_shake:
                // Started from the host activity rather than the fragment, so the result reaches
                // the activity's onActivityResult with request code 101 unchanged.
                getActivity().startActivityForResult(new Intent(getActivity(), ShakeNameActivity.class), REQUEST_SHAKE_NAME);
                break;
            case R.id.rl_message:
                startActivity(new Intent(getActivity(), MessageActivity.class));
                break;
            case R.id.rl_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            default:
                break;
        }
    }
}
