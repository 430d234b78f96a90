/*
 * Shows on a Baidu map where the employees passed in the launching Intent are, centred on the work
 * location that comes with them. loadData reads the employee list, the address text and the
 * coordinates from the extras, then initMap builds the map. initOverlay adds one marker per
 * employee that has a location and a status of at least 7, and counts those employees into num,
 * which initMap then displays. Employees without an avatar get their marker at once; the others
 * get it from the image loader's callbacks. Tapping a marker toggles one shared info window with
 * that marker's title, and every marker icon is kept in bdgcodingList so onDestroy can recycle it.
 */
package com.elberio.qmdg.business;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.elberio.qmdg.R;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Employee;
import com.elberio.qmdg.utils.LogUtil;

import java.util.ArrayList;

public class EmployMapLocationActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(EmployMapLocationActivity.class);

    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private MapView mMapView;
    private TextView tv_employee_num;
    private TextView tv_adress;

    private BaiduMap mBaiduMap;


    /**
     * Icons behind every employee marker, filled both synchronously and from avatar load
     * callbacks; onDestroy recycles each one.
     */
    private ArrayList<BitmapDescriptor> bdgcodingList = new ArrayList<>();

    private InfoWindow mInfoWindow;
    /**
     * One flag for all markers: while a window is open, a tap on any marker hides it rather than
     * moving it to the tapped marker.
     */
    private boolean infoWindowIsShowing = false;

    private String work_address;
    private LatLng workLatLng;
    private Context context;
    private boolean isAll = false;
    private ArrayList<Employee> employees = new ArrayList<>();
    /**
     * Count of employees that qualify for a marker. It is incremented synchronously in initOverlay
     * before any avatar load finishes, so its value is complete when initMap shows it.
     */
    private int num = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initHead and initView must find the views before loadData writes
        // tv_adress and builds the map.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_location);
        context = this;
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
        btn_header_title.setText("查看所有雇员位置");
        btn_header_publish.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        tv_employee_num = (TextView) findViewById(R.id.tv_employee_num);
        tv_adress = (TextView) findViewById(R.id.tv_adress);
        mMapView = (MapView) findViewById(R.id.bmapView);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Precondition: the Intent must carry extras holding an employees list; a missing list
        // leaves this null and the loop in initOverlay throws.
        employees = (ArrayList<Employee>) bundle.getSerializable("employees");
        work_address = bundle.getString("workAddress");
        // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates centre the map on
        // (0, 0).
        workLatLng = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
        tv_adress.setText("工作地点：" + work_address);

        // Runs last because initOverlay reads both employees and workLatLng.
        initMap();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                onBackPressed();
                break;
        }
    }


    @Override
    protected void onPause() {
        // The MapView is paused and resumed together with the activity.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {

        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        // Nulling the view is what the avatar callbacks in initOverlay check to skip adding
        // markers once the screen is gone.
        mMapView = null;
        // Releases the bitmap behind each marker icon created so far.
        for (BitmapDescriptor bitmapDescriptor : bdgcodingList) {
            bitmapDescriptor.recycle();
        }
        super.onDestroy();

    }

    private void initMap() {

        mMapView.showScaleControl(false);

        mMapView.showZoomControls(false);

        // Fetched before initOverlay, which adds every marker through mBaiduMap.
        mBaiduMap = mMapView.getMap();
        initOverlay();
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // A fresh button is built on each tap, but it only becomes a window when none is
                // showing.
                Button button = new Button(getApplicationContext());
                button.setBackgroundResource(R.drawable.location_pop);
                // Example: with a window open over marker A, tapping marker B only hides it; a
                // second tap on B then shows B's title.
                if (infoWindowIsShowing) {
                    mBaiduMap.hideInfoWindow();
                    infoWindowIsShowing = false;
                } else {

                    button.setTextColor(getResources().getColor(R.color.white));
                    button.setText(marker.getTitle());

                    InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                        public void onInfoWindowClick() {
                        }

                    };

                    LatLng ll = marker.getPosition();
                    // The -120 is the window's vertical offset from the marker's position.
                    mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), ll, -120, listener);
                    mBaiduMap.showInfoWindow(mInfoWindow);
                    infoWindowIsShowing = true;
                }
                // Returning true marks the tap as handled.
                return true;
            }
        });
        // num is already final here, because the counting in initOverlay does not wait for any
        // avatar load.
        tv_employee_num.setText(String.valueOf(num));
    }

    /**
     * Each qualifying employee gets its own inflated location_img view, which the final locals
     * hand to that employee's load callbacks, so concurrent loads never share a view. After the
     * loop the map is centred on workLatLng at zoom 16.
     */
    public void initOverlay() {
        for (Employee employee : employees) {
            final View location_view = View.inflate(this, R.layout.location_img, null);
            final ImageView iv_bg = (ImageView) location_view.findViewById(R.id.iv_bg);
            final RoundedImageView iv_avatar = (RoundedImageView) location_view.findViewById(R.id.iv_avatar);
            final LatLng m_latlng;
            // Example: an employee with a location and status 7 gets a marker and is counted; one
            // with status 6, or no location, is skipped.
            if (employee.getLocation() != null && employee.getStatus() >= 7) {
                num++;
                // Coordinates arrive as strings; a non-numeric value throws NumberFormatException
                // and stops the loop for the remaining employees.
                m_latlng = new LatLng(Double.parseDouble(employee.getLocation().getLat()), Double.parseDouble(employee.getLocation().getLng()));
                if (!TextUtils.isEmpty(employee.getAvatar())) {
                    // For employees with an avatar, the marker is added only from the load
                    // callbacks. A cancelled load, or one that ends after onDestroy, adds no marker.
                    ImageLoader.getInstance().displayImage("http://files.example" + employee.getAvatar() + "!avatar", iv_avatar, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            //防止加载图片出现bug,采用此方法，如果加载失败，不给头像添加图片。
                            if (mMapView == null) {
                                return; // the screen is already destroyed
                            }
                            if (isAll) {
                                iv_bg.setImageResource(R.mipmap.loc_avatar);
                            } else {
                                iv_bg.setImageResource(R.mipmap.loc_avatar);
                            }
                            //生成Marker覆盖物
                            BitmapDescriptor bdgcoding = BitmapDescriptorFactory.fromView(location_view);
                            // The nick becomes the marker title, which is what the info window
                            // shows on a tap.
                            OverlayOptions ooA = new MarkerOptions().position(m_latlng).title(employee.getNick()).icon(bdgcoding).zIndex(8).draggable(true);
                            mBaiduMap.addOverlay(ooA);
                            // Kept so onDestroy can recycle this icon.
                            bdgcodingList.add(bdgcoding);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if (mMapView == null) {
                                return; // the screen is already destroyed
                            }
                            if (isAll) {
                                iv_bg.setImageResource(R.mipmap.loc_avatar);
                            } else {
                                iv_bg.setImageResource(R.mipmap.loc_avatar);
                            }
                            //生成Marker覆盖物
                            BitmapDescriptor bdgcoding = BitmapDescriptorFactory.fromView(location_view);
                            OverlayOptions ooA = new MarkerOptions().position(m_latlng).title(employee.getNick()).icon(bdgcoding).zIndex(8).draggable(true);
                            mBaiduMap.addOverlay(ooA);
                            bdgcodingList.add(bdgcoding);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                } else {
                    if (isAll) {
                        iv_bg.setImageResource(R.mipmap.loc_avatar);
                    } else {
                        iv_bg.setImageResource(R.mipmap.loc_avatar);
                    }
                    // Without an avatar the default picture is used and the marker is added
                    // immediately, with no image load.
                    iv_avatar.setImageResource(R.mipmap.avatar_default);
                    //生成Marker覆盖物
                    BitmapDescriptor bdgcoding = BitmapDescriptorFactory.fromView(location_view);
                    OverlayOptions ooA = new MarkerOptions().position(m_latlng).title(employee.getNick()).icon(bdgcoding).zIndex(8).draggable(true);

                    mBaiduMap.addOverlay(ooA);
                    bdgcodingList.add(bdgcoding);
                }
            }
        }


        //定义地图状态
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(workLatLng)
                .zoom(16)
                .build();
        //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);

        //改变地图状态


        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }
}
