// Stand-in for the Baidu map SDK's com.baidu.mapapi.utils.route.BaiduMapRoutePlan (no registry serves the SDK):
// asks the Baidu Maps app for a transit route through its baidumap:// link. When no installed app handles
// that link (as here, with no Baidu Maps app) it throws ActivityNotFoundException.
package com.baidu.mapapi.utils.route;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapRoutePlan {

    public static void openBaiduMapTransitRoute(RouteParaOption option, Context context) {
        Uri uri = new Uri.Builder().scheme("baidumap").authority("map").path("direction")
                .appendQueryParameter("origin", place(option.startPoint, option.startName))
                .appendQueryParameter("destination", place(option.endPoint, option.endName))
                .appendQueryParameter("mode", "transit")
                .appendQueryParameter("sy", String.valueOf(option.busStrategyType.code))
                .appendQueryParameter("coord_type", "bd09ll")
                .appendQueryParameter("src", context.getPackageName())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new ActivityNotFoundException("百度地图app未安装或版本过低");
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static String place(LatLng point, String name) {
        String n = name == null ? "" : name;
        if (point == null) {
            return n;
        }
        return "latlng:" + point.latitude + "," + point.longitude + "|name:" + n;
    }
}
