/*
 * Hosts the merchant side's four-tab main screen: a pager with swiping turned off holds ready-made
 * fragments for home, task management, message center and profile, and a radio group of tabs is
 * kept in step with it in both directions. Each resume posts the held user's token to fetch the
 * user again, stores the result and reloads the profile fragment. A receiver registered in
 * onCreate and removed in onDestroy shows new-task or new-message badges on broadcasts and can
 * trigger the same user refresh. The release button opens a web page carrying the token.
 */
package com.elberio.qmdg.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseFragmentActivity;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.business.fragment.BusinessHomePageFragment;
import com.elberio.qmdg.business.fragment.BusinessMesgCenterFragment;
import com.elberio.qmdg.business.fragment.BusinessMyFragment;
import com.elberio.qmdg.business.fragment.TaskManagerFragment;
import com.elberio.qmdg.client.WebViewActivity;
import com.elberio.qmdg.custom.NoScrollViewPager;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class BusinessMainActivity extends BaseFragmentActivity {

    private static final String TAG = LogUtil
            .makeLogTag(BusinessMainActivity.class);
    /**
     * Order matters: a fragment's index here is the page index that both switch statements map to
     * a tab, so home is 0, task manager 1, message center 2 and profile 3.
     */
    private ArrayList<Fragment> fragList = new ArrayList<Fragment>();

    private BusinessHomePageFragment homePageFragment;
    private BusinessMesgCenterFragment businessMesgCenterFragment;
    private BusinessMyFragment myFragment;
    private TaskManagerFragment taskManagerFragment;


    private RadioGroup rg_tab;
    private NoScrollViewPager fragment_container;
    private Button btn_releaseJob;
    /**
     * Badge views that MessageReceiver shows and that are hidden again when the matching tab is
     * checked.
     */
    private View v_new_task;
    private View v_new_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_main);
        initHead();
        initView();
        initViewPager();
        initListener();
        // Registration here pairs with the unregister in onDestroy, so the receiver lasts for the
        // activity's whole lifetime.
        loadData();
        refreshMessageReceiver();

    }

    private void initViewPager() {
        MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        // A limit of 4 exceeds the 3 other pages, so every fragment stays attached while switching
        // tabs.
        fragment_container.setOffscreenPageLimit(4);
        fragment_container.setAdapter(fragmentPagerAdapter);
        // With swiping off, pages change only through the tab listener or toTaskManagerFragment.
        fragment_container.setNoScroll(true);
        fragment_container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Mirrors the selected page back onto the tab group, so a page changed in code
                // also checks its tab.
                switch (position) {
                    case 0:
                        rg_tab.check(R.id.rb_homepage);
                        break;
                    case 1:
                        rg_tab.check(R.id.rb_task_manager);
                        break;
                    case 2:
                        rg_tab.check(R.id.rb_message_center);
                        break;
                    case 3:
                        rg_tab.check(R.id.rb_my);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        fragment_container.setCurrentItem(0);
    }

    @Override
    public void initHead() {

    }

    @Override
    public void initView() {
        fragment_container = (NoScrollViewPager) findViewById(R.id.business_fragment_container);
        rg_tab = (RadioGroup) findViewById(R.id.rg_tab);
        btn_releaseJob = (Button) findViewById(R.id.btn_releaseJob);
        v_new_task = findViewById(R.id.v_new_task);
        v_new_msg = findViewById(R.id.v_new_msg);
        // The fragments are created once here and added in page order; the adapter hands out these
        // same instances rather than building new ones.
        homePageFragment = new BusinessHomePageFragment();
        taskManagerFragment = new TaskManagerFragment();
        businessMesgCenterFragment = new BusinessMesgCenterFragment();
        myFragment = new BusinessMyFragment();
        fragList.add(homePageFragment);
        fragList.add(taskManagerFragment);
        fragList.add(businessMesgCenterFragment);
        fragList.add(myFragment);

    }

    @Override
    public void initListener() {
        btn_releaseJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BusinessMainActivity.this, WebViewActivity.class);
                // The login token goes into the page's query string, so this relies on UserHolder
                // already holding a logged-in user.
                intent.putExtra("url", "https://wap.jobapp.example/wechat/releasejobs?token=" + UserHolder.getInstance().getLoginUser().getToken());
                intent.putExtra("title", "发布任务");
                startActivity(intent);
            }
        });

        rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked tab to its page index; checking the task or message tab also
                // clears its badge, so a badge stays visible only until that tab is opened.
                switch (checkedId) {
                    case R.id.rb_homepage:
                        fragment_container.setCurrentItem(0);
                        break;
                    case R.id.rb_task_manager:
                        v_new_task.setVisibility(View.GONE);
                        fragment_container.setCurrentItem(1);
                        break;
                    case R.id.rb_message_center:
                        v_new_msg.setVisibility(View.GONE);
                        fragment_container.setCurrentItem(2);
                        break;
                    case R.id.rb_my:
                        fragment_container.setCurrentItem(3);
                        break;
                }

            }
        });
    }

    @Override
    public void loadData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        // Refreshes the stored user on every return to this screen, including coming back from the
        // release-job page.
        updateUserInfo();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background instead of finishing, and returning true
        // consumes the key; any other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }



    @Override
    protected void onDestroy() {
        // Undoes the registration from refreshMessageReceiver, so broadcasts stop reaching this
        // activity once it is destroyed.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }



    class MyFragmentPagerAdapter extends
            FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the shared instance from fragList; FragmentPagerAdapter asks for it only
            // when it has no fragment yet for that position.
            return fragList.get(position);
        }

        @Override
        public int getCount() {
            return fragList.size();
        }
    }

    public void toTaskManagerFragment(){
        // When the page actually changes, onPageSelected checks the task tab, and that check in
        // turn hides the new-task badge.
        fragment_container.setCurrentItem(1);
    }

    /**
     * 刷新个人信息
     */
    protected void updateUserInfo() {
        // Posts only the token; on code "1001" the response's data object is parsed into a User,
        // replacing the held user, and the profile fragment reloads.
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        HttpUtil.post("https://api.jobapp.example/admin/refresh", params,
                new JsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        LogUtil.e(TAG, "刷新用户信息，服务器请求失败");
                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        LogUtil.e(TAG, "刷新用户信息，服务器请求失败");
                    }

                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            LogUtil.e(TAG, response.toString());
                            String code = response.getString("code");
                            String msg = response.getString("msg");
                            if (code.equals("1001")) {
                                JSONObject data = response.getJSONObject("data");
                                // The date pattern has to match the server's date fields, or
                                // parsing throws into the catch below and the old user stays in
                                // place.
                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                                User userTemp = gson.fromJson(data.toString(),
                                        new TypeToken<User>() {
                                        }.getType());
                                UserHolder.getInstance().setLoginUser(userTemp);
                                if (myFragment != null) {
                                    myFragment.loadData();
                                }
                            } else if (code.startsWith("2")) {
                                // Codes starting with "2" go to the inherited error(); any other
                                // non-success code only logs the server's message.
                                error();
                            } else {
                                LogUtil.e(TAG, "刷新用户信息" + msg);
                            }
                        } catch (Exception e) {
                            // Missing keys or a parse failure end here and are only logged; the
                            // held user is left unchanged.
                            e.printStackTrace();
                            LogUtil.e(TAG, "刷新用户信息" + e.getMessage());
                        }
                    }
                });
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new-message broadcast whose "task" extra is "1" shows the task badge; any other
            // value, including a missing extra, shows the message badge.
            if (NEW_MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                if ("1".equals(intent.getStringExtra("task"))){
                    v_new_task.setVisibility(View.VISIBLE);
                }else {
                    v_new_msg.setVisibility(View.VISIBLE);
                }
            } else if (REFRESH_USERINFO_DATA_ACTION.equals(intent.getAction())) {
                // Lets other screens ask for a user refresh without holding a reference to this
                // activity.
                updateUserInfo();
            }
        }
    }

    private MessageReceiver mMessageReceiver;
    /**
     * Senders must use these exact action strings for MessageReceiver to react.
     */
    public static final String NEW_MESSAGE_RECEIVED_ACTION="news";
    public static final String REFRESH_USERINFO_DATA_ACTION="userinfo_refresh";

    public void refreshMessageReceiver(){
        mMessageReceiver = new MessageReceiver() ;
        IntentFilter filter = new IntentFilter();
        // Priority only affects delivery order for ordered broadcasts.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(NEW_MESSAGE_RECEIVED_ACTION);
        filter.addAction(REFRESH_USERINFO_DATA_ACTION);
        registerReceiver(mMessageReceiver,filter);
    }
}
