/*
 * Shows a company location on a Baidu map and offers transit directions to it from the user's
 * position. loadData reads the title, two coordinate pairs, two place names and an avatar path
 * from the launching Intent, and centres the map on the company. It then loads the avatar into an
 * inflated layout. When the load completes, a snapshot of that layout becomes the marker icon;
 * when it fails, the default icon is kept. Either way initOverlay adds the marker. Tapping the
 * marker toggles an info window, and tapping that window hands both points to the Baidu Maps app
 * for a transit route, with an install prompt as the fallback.
 */
package com.elberio.qmdg.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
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
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

public class MapAddress extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(MapAddress.class);

    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private String title;
    private LatLng myLatLng;
    private LatLng companyLatLng;
    private String strartName;
    private String endName;
    private String icon;

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private Marker mMarkerA;
    /**
     * Default marker icon. loadData may replace it with a view snapshot before initOverlay reads
     * it, and onDestroy recycles whichever descriptor it holds at that time.
     */
    BitmapDescriptor bdgcoding = BitmapDescriptorFactory.fromResource(R.mipmap.icon_gcoding);

    /**
     * Tracks whether the info window is shown, so a second tap on the marker hides it instead of
     * showing another.
     */
    private boolean infoWindowIsShowing = false;
    private InfoWindow mInfoWindow;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_address);
        initHead();
        initView();
        initListener();
        loadData();
    }

    /**
     * Adds a draggable marker on layer 9 with the current bdgcoding icon. It keeps the returned
     * Marker in mMarkerA so the click listener can recognise it.
     */
    public void initOverlay(LatLng companyLatlng) {
        // add marker overlay
        OverlayOptions ooA = new MarkerOptions().position(companyLatlng).icon(bdgcoding).zIndex(9).draggable(true);
        mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
    }

    @Override
    protected void onPause() {
        // MapView lifecycle calls are forwarded so the map pauses and resumes along with the
        // activity.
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
        // The location layer is switched off and the MapView destroyed before the field is
        // cleared, so the view cannot be used after this point.
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
        //回收 bitmap 资源
        bdgcoding.recycle();
    }

    /**
     * Builds a transit request from the start point and name to the end point and name, using the
     * recommended bus strategy. openBaiduMapTransitRoute throws when the Baidu Maps app cannot
     * take the request, and the catch turns that into the install prompt.
     */
    public void startRoutePlanTransit(LatLng myLatLng, LatLng companyLatLng, String strartName, String endName) {

        RouteParaOption para = new RouteParaOption()
                .startPoint(myLatLng)
                .startName(strartName)
                .endPoint(companyLatLng)
                .endName(endName)
                .busStrategyType(RouteParaOption.EBusStrategyType.bus_recommend_way);
        try {

            BaiduMapRoutePlan.openBaiduMapTransitRoute(para, MapAddress.this);

        } catch (Exception e) {
            e.printStackTrace();
            showDialog();
        }

    }

    /**
     * 提示未安装百度地图app或app版本过低
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MapAddress.this);
        builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
        builder.setTitle("提示");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming sends the user to get the latest Baidu Maps app; cancelling only
                // closes the dialog.
                OpenClientUtil.getLatestBaiduMapApp(MapAddress.this);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void initHead() {
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);

        // This title is a default that loadData overwrites with the title extra.
        btn_header_title.setText("公司地址");
        btn_header_publish.setVisibility(View.INVISIBLE);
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
        // Every value is read from the extras Bundle. The points and names are filled only when
        // all six route extras are present; otherwise they stay unset.
        Intent intent = getIntent();
        final Bundle b = intent.getExtras();

        this.title = b.getString("title");
        btn_header_title.setText(title);
        if (intent.hasExtra("myLatLngx") && intent.hasExtra("myLatLngy") && intent.hasExtra("strartName") &&
                intent.hasExtra("companyLatLngx") && intent.hasExtra("companyLatLngy") && intent.hasExtra("endName")) {
            // Each point is built as LatLng(x, y), so the x extra is used as latitude and the y
            // extra as longitude.
            myLatLng = new LatLng(b.getDouble("myLatLngx"), b.getDouble("myLatLngy"));
            strartName = b.getString("strartName");
            companyLatLng = new LatLng(b.getDouble("companyLatLngx"), b.getDouble("companyLatLngy"));
            endName = b.getString("endName");
            LogUtil.i(TAG, "初始化数据" + strartName + endName);
        }

        mBaiduMap = mMapView.getMap();
        // Centres the camera on the company point at zoom level 16.
        MapStatus mMapStatus = new MapStatus.Builder().target(companyLatLng).zoom(16).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);

        // Only taps on mMarkerA have an effect, but the listener returns true for every marker,
        // marking each tap as handled.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            /**
             * 地图 Marker 覆盖物点击事件监听函数
             * @param marker 被点击的 marker
             */
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // A new Button is made on every tap, but only the show branch uses it, rendering
                // it into the bitmap for the info window.
                Button button = new Button(getApplicationContext());
                button.setBackgroundResource(R.drawable.location_pop);
                if (marker == mMarkerA) {
                    if (infoWindowIsShowing) {
                        //如果已经显示则隐藏
                        mBaiduMap.hideInfoWindow();
                        infoWindowIsShowing = false;
                    } else {
                        //如果没有显示则显示
                        button.setTextColor(ContextCompat.getColor(MapAddress.this, R.color.white));
                        button.setGravity(Gravity.CENTER);
                        button.setWidth(UIUtils.dip2px(250));
                        button.setText(endName + "\n \u5de5\u4f5c\u5730\u70b9:\u70b9\u51fb\u67e5\u770b\u8def\u7ebf");
                        InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                            public void onInfoWindowClick() {
                                startRoutePlanTransit(myLatLng, companyLatLng, strartName, endName);
                            }
                        };
                        LatLng ll = marker.getPosition();
                        // The window is anchored at the marker's position with a y offset of -120,
                        // so it sits above the marker icon. Tapping it starts the transit route.
                        mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), ll, -120, listener);
                        mBaiduMap.showInfoWindow(mInfoWindow);
                        infoWindowIsShowing = true;
                    }
                }
                return true;
            }
        });


        //得到头像存储路径
        icon = b.getString("icon");
        // location_view is inflated once and shared with the image listener. The avatar is loaded
        // into its iv_avatar so that onLoadingComplete can take a snapshot of the whole layout.
        final View location_view = View.inflate(MapAddress.this, R.layout.location_img, null);
        try {
            RoundedImageView iv_avatar = (RoundedImageView) location_view.findViewById(R.id.iv_avatar);
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The URL joins the file host, the icon path and the !avatar suffix as they stand. A
            // null icon is joined as the text null.
            imageLoader.displayImage("http://files.service.example" + icon + "!avatar", iv_avatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Even when the load fails, the marker is still added, using the resource
                    // icon.
                    initOverlay(companyLatLng);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The snapshot is taken after ImageLoader has put the bitmap into iv_avatar,
                    // so the marker shows the avatar layout.
                    bdgcoding = BitmapDescriptorFactory.fromView(location_view);
                    initOverlay(companyLatLng);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the header back button is wired to this handler.
        switch (v.getId()) {
            case R.id.btn_header_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }
}
