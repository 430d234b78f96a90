/*
 * Shows one address on a Baidu map, centred on it at zoom 16, with a marker whose info window
 * shows the address text. loadData reads an Address from the Intent extras and builds the map only
 * when both coordinates are present and non-blank. initMap adds a marker at once with the plain
 * location_img icon, then loads the avatar named by the address's uri and adds another marker at
 * the same point when the load ends; a successful load first rebuilds the icon from the loaded
 * view. startRoutePlanTransit hands a transit route to the Baidu Map app, and showDialog offers to
 * get the app when that call throws.
 */
package com.elberio.qmdg.business;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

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
import com.baidu.mapapi.utils.OpenClientUtil;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.elberio.qmdg.R;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Address;
import com.elberio.qmdg.utils.LogUtil;

public class LookOverLocationActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(LookOverLocationActivity.class);

    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private MapView mMapView;

    private BaiduMap mBaiduMap;

    /**
     * Icon used by initOverlay. It starts as the bare location_img view made in onCreate and is
     * replaced by the avatar view once the avatar loads.
     */
    BitmapDescriptor bdgcoding;

    private Address address;

    private InfoWindow mInfoWindow;
    /**
     * Tells the marker click handler whether to show or hide the address window.
     */
    private boolean infoWindowIsShowing = false;

    private LatLng workLatLng;
    private Context context;
    /**
     * The marker most recently added by initOverlay; only taps on it toggle the window.
     */
    private Marker mMarkerA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lookvoer_location);
        View location_view = View.inflate(this, R.layout.location_img, null);
        // Built before loadData so the first marker in initMap already has an icon.
        bdgcoding = BitmapDescriptorFactory.fromView(location_view);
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
        btn_header_title.setText("查看位置");
        btn_header_publish.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        mMapView = (MapView) findViewById(R.id.bmapView);


    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        Intent intent = getIntent();
        address = (Address) intent.getExtras().get("address");
        // Missing or blank coordinates skip initMap entirely, so no marker, window or avatar load
        // is set up.
        if (address != null && address.getLat() != null && address.getLng() != null
                && !address.getLat().trim().isEmpty() && !address.getLng().trim().isEmpty()) {
            // Non-blank but non-numeric text throws NumberFormatException here.
            double lat = Double.parseDouble(address.getLat());
            double lng = Double.parseDouble(address.getLng());
            workLatLng = new LatLng(lat, lng);
            initMap();
        }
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
        // the map is only set up when the address carries coordinates
        if (mBaiduMap != null) {
            mBaiduMap.setMyLocationEnabled(false);
        }
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
        // Recycles whichever icon bdgcoding holds at this point, the avatar icon if that load
        // succeeded.
        bdgcoding.recycle();
    }

    private void initMap() {


        mMapView.showScaleControl(false);

        mMapView.showZoomControls(false);

        mBaiduMap = mMapView.getMap();

        //定义地图状态
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(workLatLng)
                .zoom(16)
                .build();
        //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        //改变地图状态
        mBaiduMap.setMapStatus(mMapStatusUpdate);
        // When called from loadData, workLatLng is always set, so this adds the first marker with
        // the default icon.
        if (workLatLng != null) {
            initOverlay(workLatLng);
        }
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                Button button = new Button(getApplicationContext());
                button.setBackgroundResource(R.drawable.location_pop);
                // Taps on any other marker, including the first one after a later marker has
                // replaced mMarkerA, are consumed with no effect.
                if ( marker == mMarkerA ) {
                    if(infoWindowIsShowing){
                        mBaiduMap.hideInfoWindow();
                        infoWindowIsShowing = false;
                    }else {
                        button.setTextColor(getResources().getColor(R.color.white));
                        // The window shows the address text, since these markers are added without
                        // a title.
                        button.setText(address.getAddress());

                        InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                            public void onInfoWindowClick() {

                            }

                        };

                        LatLng ll = marker.getPosition();
                        // The -120 is the window's vertical offset from the marker's position.
                        mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), ll, -120,   listener);
                        mBaiduMap.showInfoWindow(mInfoWindow);
                        infoWindowIsShowing = true;
                    }
                }
                return true;
            }
        });

        // A separate view for the avatar, apart from the one whose bitmap is the default icon.
        final View location_view = View.inflate(this, R.layout.location_img, null);
        try {
            RoundedImageView iv_avatar = (RoundedImageView) location_view.findViewById(R.id.iv_avatar);
            ImageLoader.getInstance().displayImage("http://files.example" + address.getUri() + "!avatar", iv_avatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    //防止加载图片出现bug,采用此方法，如果加载失败，不给头像添加图片。
                    initOverlay(workLatLng);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The view is captured only after the loader has set the avatar, so this icon
                    // shows it.
                    bdgcoding = BitmapDescriptorFactory.fromView(location_view);
                    // Adds a second marker at the same point and makes it mMarkerA, so the info
                    // window now follows this marker.
                    initOverlay(workLatLng);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } catch (Exception e) {
            // If starting the load throws, only the trace is printed and the default-icon marker
            // stays.
            e.printStackTrace();
        }

    }


    /**
     * 唤起百度地图app公交导航功能
     *
     * @param myLatLng      当前位置坐标
     * @param companyLatLng 目的地坐标
     * @param strartName    当前位置地址
     * @param endName       目的地地址
     */
    public void startRoutePlanTransit(LatLng myLatLng, LatLng companyLatLng, String strartName, String endName) {
        // 构造起点终点
        RouteParaOption para = new RouteParaOption().startPoint(myLatLng).startName(strartName).endPoint(companyLatLng).endName(endName).busStrategyType(RouteParaOption.EBusStrategyType.bus_recommend_way);
        try {
            // Opens the route in the Baidu Map app using the recommended bus strategy; if the call
            // throws, the user is offered the app instead.
            BaiduMapRoutePlan.openBaiduMapTransitRoute(para, this);
        } catch (Exception e) {
            e.printStackTrace();
            showDialog();
        }

    }

    public void initOverlay(LatLng companyLatlng) {
        //生成Marker覆盖物
        OverlayOptions ooA = new MarkerOptions().position(companyLatlng).icon(bdgcoding).zIndex(9).draggable(true);
        // MarkerOptions produce a Marker, so the cast holds; the reference is kept for the click
        // check.
        mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
    }

    public void showDialog() {
        // Confirm dismisses the dialog and starts getting the app; cancel only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
                // The activity context stored in onCreate is passed to the SDK helper that gets
                // the latest Baidu Map app.
                OpenClientUtil.getLatestBaiduMapApp(context);
            }
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
