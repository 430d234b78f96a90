// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker (no registry serves the SDK):
// an icon at a point of the map; BaiduMap hands this same object to its marker click listener.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    Marker(LatLng position, String title, BitmapDescriptor icon, int zIndex) {
        this.position = position;
        this.title = title;
        this.icon = icon;
        this.zIndex = zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
