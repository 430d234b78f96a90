/*
 * The merchant home tab. Once the activity is created, it posts the stored login token to the
 * homepage endpoint, uses Gson to parse the data array into Recommend objects, and shows them with
 * RecommendAdapter. A tap on any row switches the host BusinessMainActivity to the task manager
 * tab, whichever row was tapped. Codes starting with 2 go to error(); other codes that are not
 * 1001 toast the server's msg.
 */
package com.elberio.qmdg.business.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.business.RecommendAdapter;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.Recommend;
import com.elberio.qmdg.business.BusinessMainActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.UrlUtil;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 商家首页：推荐列表，点击进入任务管理
 */
public class BusinessHomePageFragment extends BaseFragment {

    private static final String TAG = LogUtil.makeLogTag(BusinessHomePageFragment.class);
    /**
     * The root view kept from onCreateView; initView finds the list inside it, so onCreateView
     * must run first.
     */
    private View view;
    private ListView lv_recommend;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_business_homepage, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onCreateView has already set view. The order matters because initListener
        // and loadData both use the list that initView finds.
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initView() {
        lv_recommend = (ListView) view.findViewById(R.id.lv_recommend);
    }

    @Override
    public void initListener() {
        // The listener ignores position and id. The cast throws ClassCastException if the fragment
        // is hosted by any activity other than BusinessMainActivity.
        lv_recommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((BusinessMainActivity) getActivity()).toTaskManagerFragment();
            }
        });
    }

    @Override
    public void loadData() {
        RequestParams params = new RequestParams();
        // getLoginUser must return a user here; a null user throws before the request is sent.
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        HttpUtil.post(UrlUtil.activeHomepage, params, new JsonHttpResponseHandler() {
            // Both failure overloads, for text and JSON error bodies, show the same toast and
            // leave the list unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(getActivity(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getActivity(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        // The TypeToken keeps the generic element type, so Gson builds Recommend
                        // objects instead of generic maps.
                        ArrayList<Recommend> recommends = gson.fromJson(response.getJSONArray("data").toString(),
                                new TypeToken<ArrayList<Recommend>>() {
                                }.getType());
                        // A new adapter is set on each successful load, replacing any earlier
                        // rows.
                        lv_recommend.setAdapter(new RecommendAdapter(getActivity(), recommends));
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    // A parse error is only printed: no toast appears and the list keeps its
                    // previous rows.
                    e.printStackTrace();
                }
            }
        });
    }
}
