/*
 * Shows the logged-in user's activities in a paged list with pull-to-refresh and load-more, and
 * marks the days that have work on a calendar that collapses between week and month views. A
 * refresh sets page to zero and sends two independent POST requests. One fills activeListelated
 * and the list adapter; the other refills workCalendar and haveWork and rebuilds the
 * CalendarManager. Load-more raises page and appends the next page, and a failed page request
 * steps page back so the same page is asked for again. Tapping a row or a marked day opens
 * ActiveDetailActivity with an activity id, and tapping the empty or error page refreshes.
 */
package com.elberio.qmdg.client.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.RelatedAdapter;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.client.ActiveDetailActivity;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.DateUtil;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.wefika.calendar.CollapseCalendarView;
import com.wefika.calendar.manager.CalendarManager;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own listener for three things: pull-to-refresh (onRefresh), load-more at the
 * list end (onLoad), and clicks on the empty and error pages (onClick).
 */
public class WorkFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener, View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(WorkFragment.class);
    /**
     * Root view from onCreateView; initView finds every child through it, so onCreateView must
     * have run first.
     */
    private View view;
    private ListView lv_working;
    private RefreshLayout swipeLayout;
    /**
     * Created lazily on the first page response with code "1001", then only cleared or appended to
     * and never reassigned, because the adapter is built once from this list and afterwards only
     * notified.
     */
    private List<Active> activeListelated;

    private RelativeLayout empty_page;
    private RelativeLayout error_page;
    private TextView tv_error_title;
    private ImageView iv_error_submit;

    private RelatedAdapter relatedAdapter;
    private CalendarManager manager;

    /**
     * Zero-based index of the page last asked for: onRefresh sets it to 0, onLoad adds one, a page
     * response with code "1001" overwrites it with the server's value, and failures or other codes
     * step it back by one.
     */
    private int page = 0;
    /**
     * Total pages from "page_count". It starts at 0, so an onLoad before any response satisfies
     * page + 1 >= 0 and only shows the last-page toast.
     */
    private int pageCount;

    private CollapseCalendarView mCalendarView;
    private ImageView iv_pull;
    private LinearLayout ll_pull;

    //找到工作的列表
    private List<WorkCalendar> workCalendar = new ArrayList<>();
    /**
     * Calendar dates derived from work_time, one per workCalendar entry. Both lists are cleared
     * and refilled in the same step, and each CalendarManager is built with this list.
     */
    private List<LocalDate> haveWork = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_active_child_work, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initView() {
        mCalendarView = (CollapseCalendarView) view.findViewById(R.id.calendar);
        // The end date is the last day of this month (e.g. March 31 on March 10). The start date
        // is today, and haveWork supplies the marked dates.
        manager = new CalendarManager(LocalDate.now(), CalendarManager.State.WEEK, LocalDate.now(), LocalDate.now().dayOfMonth().withMaximumValue(),haveWork);
        mCalendarView.init(manager);

        ll_pull = (LinearLayout) view.findViewById(R.id.ll_pull);
        iv_pull = (ImageView) view.findViewById(R.id.iv_pull);
        // The selected state of iv_pull records the calendar mode: selected means MONTH and
        // unselected means WEEK. Every rebuild of the manager reads it.
        iv_pull.setSelected(false);

        swipeLayout = (RefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.color_bule2, R.color.color_bule, R.color.color_bule2, R.color.color_bule3);
        lv_working = (ListView) view.findViewById(R.id.lv_working);
        empty_page = (RelativeLayout) view.findViewById(R.id.empty_page);

        error_page = (RelativeLayout) view.findViewById(R.id.error_page);
        tv_error_title = (TextView) view.findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) view.findViewById(R.id.iv_error_submit);


    }

    @Override
    public void loadData() {
        // The spinner is switched on through post so that it runs after the layout pass. The
        // Thread object is only used as a Runnable: post calls its run() on the UI thread and no
        // thread is started.
        swipeLayout.post(new Thread(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        }));
        // Called directly, so both requests go out before the posted spinner call runs.
        onRefresh();
    }

    @Override
    public void initListener() {
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadListener(this);
        mCalendarView.setListener(new CollapseCalendarView.OnDateSelect() {
            @Override
            public void onDateSelected(LocalDate date) {
                // Each entry's work_time is turned into a LocalDate and compared with the tapped
                // day. Every matching entry starts its own detail screen, so two entries on the
                // same day open two screens.
                for(WorkCalendar workCalendarTmp : workCalendar){
                    LocalDate localDate = LocalDate.fromDateFields(DateUtil.TimestampToDate(Integer.parseInt(workCalendarTmp.getWork_time())));
                    //包含工作信息就跳转到详情
                    if (date.equals(localDate)) {
                        Intent intent = new Intent(getActivity(), ActiveDetailActivity.class);
                        intent.putExtra("activeId", workCalendarTmp.getId());
                        startActivity(intent);
                    }
                }
            }
        });

        ll_pull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode and builds a new manager that keeps the selected day.
                // The range still runs from today to the end of this month, and the marks come
                // from the current haveWork.
                if(iv_pull.isSelected()){
                    iv_pull.setSelected(false);
                    if(manager!=null)
                        manager = new CalendarManager(manager.getSelectedDay(), CalendarManager.State.WEEK, LocalDate.now(), LocalDate.now().dayOfMonth().withMaximumValue(),haveWork);
                }else {
                    iv_pull.setSelected(true);
                    if(manager!=null)
                        manager = new CalendarManager(manager.getSelectedDay(), CalendarManager.State.MONTH, LocalDate.now(), LocalDate.now().dayOfMonth().withMaximumValue(),haveWork);
                }
                mCalendarView.init(manager);
            }
        });


        // The id passed on is the row id the adapter reports, narrowed to int.
        lv_working.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActiveDetailActivity.class);
                intent.putExtra("activeId", (int) id);
                startActivity(intent);
            }
        });

        empty_page.setOnClickListener(this);
        error_page.setOnClickListener(this);
    }

    /**
     * 获取数据对的的工作列表
     */
    private void getFindJobList() {
        // With no login no request is sent: both spinners stop, the empty page shows and the error
        // page hides.
        if (!UserHolder.getInstance().isLogined()) {
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setLoading(false);
                    swipeLayout.setRefreshing(false);
                    empty_page.setVisibility(View.VISIBLE);
                    onErrorPage(false);
                }
            });

        } else {
            LogUtil.e(TAG, "当前的页数" + page);
            RequestParams params = new RequestParams();
            //登陆态
            params.put("token", UserHolder.getInstance().getLoginUser().getToken());
            params.put("type", 2);
            //设置页码
            params.put("page", page);
            HttpUtil.post("https://api.app-service.example/active/myactive", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Stepping back makes the next onLoad ask for the same page again. For
                    // example, page 2 fails, page becomes 1, and the next onLoad raises it back to
                    // 2. At 0 it stays 0.
                    if (page > 0) page--;
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be detached by the time the response arrives; with
                            // no activity there is nothing to show.
                            if (getActivity() == null) return;
                            UIUtils.showToast(getActivity().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                            swipeLayout.setLoading(false);
                            swipeLayout.setRefreshing(false);
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(true);
                        }
                    });
                }

                // This overload receives failures whose body was parsed as JSON and handles them
                // exactly like the plain-string failure.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (page > 0) page--;
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return;
                            UIUtils.showToast(getActivity().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                            swipeLayout.setLoading(false);
                            swipeLayout.setRefreshing(false);
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(true);
                        }
                    });
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        LogUtil.e(TAG, response.toString());
                        String code = response.getString("code");
                        String msg = response.getString("msg");
                        if (code.equals("1001")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray activeListJo = data.getJSONArray("list");
                            JSONObject pageJo = data.getJSONObject("page");

                            // The date pattern applies to any date fields Gson fills on Active.
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .create();
                            List<Active> activeList = gson.fromJson(activeListJo.toString(), new TypeToken<List<Active>>() {
                            }.getType());
                            if (activeListelated == null) {
                                activeListelated = new ArrayList<Active>();
                            }
                            // Page 0 means a refresh, so old items are dropped only now that the
                            // new page has arrived. Until then the old list stays on screen.
                            if (page == 0) {
                                activeListelated.clear();
                            }
                            // Visibility is decided by this page alone, so an empty later page
                            // also brings up the empty page. If Gson returns null, the empty page
                            // shows, then addAll throws, the catch below absorbs it, and page and
                            // pageCount keep their old values.
                            if(activeList==null || activeList.size()==0){
                                empty_page.setVisibility(View.VISIBLE);
                                onErrorPage(false);
                            }else{
                                empty_page.setVisibility(View.GONE);
                                onErrorPage(false);
                            }
                            activeListelated.addAll(activeList);

                            //当前的页数
                            page = pageJo.getInt("page");
                            //全部页数
                            pageCount = pageJo.getInt("page_count");
                            // The adapter is made on the first response with items and afterwards
                            // only notified of changes to activeListelated.
                            if (relatedAdapter == null) {
                                relatedAdapter = new RelatedAdapter(getActivity(), activeListelated);
                                lv_working.setAdapter(relatedAdapter);
                            } else {
                                relatedAdapter.notifyDataSetChanged();
                            }
                        } else if (code.equals("1002")) {
                            if (activeListelated != null) activeListelated.clear();
                            if (relatedAdapter != null) relatedAdapter.notifyDataSetChanged();
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        } else {
                            // Any other code steps page back like a network failure, shows the
                            // server's msg, and switches to the error page.
                            if (page > 0) page--;
                            UIUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(true);
                        }
                    } catch (Exception e) {
                        // A missing key or a parse error is only printed; the finally block still
                        // runs.
                        e.printStackTrace();
                    } finally {
                        // Both spinners are stopped after every outcome of onSuccess, including an
                        // exception.
                        swipeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeLayout.setLoading(false);
                                swipeLayout.setRefreshing(false);
                            }
                        });

                    }
                }
            });
        }
    }


    @Override
    public void onLoad() {
        // Example: with pageCount 3, page 2 gives 3 >= 3, so after 250 ms the toast shows and the
        // spinners stop. Page 1 moves to 2 and sends the request.
        if (page + 1 >= pageCount) {
            swipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showToast(getActivity().getApplicationContext(), "已经是最后一页", Toast.LENGTH_SHORT);
                    swipeLayout.setLoading(false);
                    swipeLayout.setRefreshing(false);
                }
            }, 250);
        } else {
            page++;
            getFindJobList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A refresh here happens only when nothing has been loaded, so coming back from the detail
        // screen keeps the loaded pages.
        if (activeListelated == null || activeListelated.size() == 0) {
            onRefresh();
        }
    }

    /**
     * 刷新加载
     */
    @Override
    public void onRefresh() {
        // Page is reset before both requests. getFindJobList reads it; the calendar request is not
        // paged.
        page = 0;
        //刷新的时候也要更新当前的日历上面的布局
        getFindJobList();
        getWorkCalendar();
    }

    /**
     * 获取日历上面的正确信息
     */
    private void getWorkCalendar() {
        // With no login the calendar keeps its previous marks and the two lists are left
        // unchanged.
        if (UserHolder.getInstance().isLogined()) {
            LogUtil.e(TAG, "当前的页数" + page);
            RequestParams params = new RequestParams();
            //登陆态
            params.put("token", UserHolder.getInstance().getLoginUser().getToken());
            HttpUtil.post("https://api.app-service.example/active/posts", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (getActivity() == null) return;
                    UIUtils.showToast(getActivity().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (getActivity() == null) return;
                    UIUtils.showToast(getActivity().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        LogUtil.e(TAG, response.toString());
                        String code = response.getString("code");
                        String msg = response.getString("msg");
                        if (code.equals("1001")) {
                            JSONArray data = response.getJSONArray("data");
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .create();
                            List<WorkCalendar> workCalendarTmp = gson.fromJson(data.toString(), new TypeToken<List<WorkCalendar>>() {
                            }.getType());
                            //把数据重新填入到后台WorkCalendar
                            workCalendar.clear();
                            // Both lists are emptied together so a response with no entries leaves
                            // no stale marks.
                            haveWork.clear();
                            if(workCalendarTmp!=null) {
                                workCalendar.addAll(workCalendarTmp);
                                // The loop variable shadows the field of the same name, so inside
                                // the loop it means the single entry.
                                for(WorkCalendar workCalendar : workCalendarTmp){

                                    // Integer.parseInt throws on a non-numeric or out-of-range
                                    // work_time. The catch below then ends the whole block, which
                                    // leaves the lists partly filled and the calendar not rebuilt.
                                    LocalDate localDate = LocalDate.fromDateFields(DateUtil.TimestampToDate(Integer.parseInt(workCalendar.getWork_time())));
                                    haveWork.add(localDate);

                                }
                            }

                            // A new manager is built from the refreshed haveWork, keeping the
                            // current mode and selected day, and handed to the view so the marks
                            // update.
                            if (iv_pull.isSelected()) {
                                if(manager!=null)
                                    manager = new CalendarManager(manager.getSelectedDay(), CalendarManager.State.MONTH, LocalDate.now(), LocalDate.now().dayOfMonth().withMaximumValue(), haveWork);
                            } else {
                                if(manager!=null)
                                    manager = new CalendarManager(manager.getSelectedDay(), CalendarManager.State.WEEK, LocalDate.now(), LocalDate.now().dayOfMonth().withMaximumValue(), haveWork);
                            }
                            mCalendarView.init(manager);

                        } else if (code.equals("1002")) {
                            //代表没有
                            workCalendar.clear();
                            // Code "1002" leaves both lists empty and rebuilds the calendar in the
                            // same way, so no days stay marked.
                            haveWork.clear();
                            if (iv_pull.isSelected()) {
                                if(manager!=null)
                                manager = new CalendarManager(manager.getSelectedDay(), CalendarManager.State.MONTH, LocalDate.now(), LocalDate.now().dayOfMonth().withMaximumValue(), haveWork);
                            } else {
                                if(manager!=null)
                                manager = new CalendarManager(manager.getSelectedDay(), CalendarManager.State.WEEK, LocalDate.now(), LocalDate.now().dayOfMonth().withMaximumValue(), haveWork);
                            }
                            mCalendarView.init(manager);

                        } else {
                            //错误提示
                            UIUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * True shows the error page with its title and retry image. False hides only the container.
     * Callers set empty_page themselves.
     */
    private void onErrorPage(Boolean isError) {
        if (isError) {
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_submit.setVisibility(View.VISIBLE);
        } else {
            error_page.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The empty page and the error page both trigger a full refresh of the list and the
        // calendar.
        switch (v.getId()) {
            case R.id.error_page:
                onRefresh();
                break;
            case R.id.empty_page:
                onRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Gson target for each element of the calendar response's "data" array; the field names match
     * the JSON keys.
     */
    class WorkCalendar {
        //需要工作的id
        private Integer id;
        //需要工作的日期
        private String work_time;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        /**
         * Kept as a String; callers convert it with Integer.parseInt before passing it to
         * DateUtil.TimestampToDate.
         */
        public String getWork_time() {
            return work_time;
        }

        public void setWork_time(String work_time) {
            this.work_time = work_time;
        }
    }
}
