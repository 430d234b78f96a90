// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (no registry serves the SDK):
// the map model behind a MapView. It keeps the status (centre, zoom), the overlays and the shown info
// window, and fires the marker / info window click listeners when the view is tapped on them.
// Test hooks: getMarkers(), performMarkerClick(Marker), getInfoWindow(), performInfoWindowClick().
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The app never gives the map a position of its own (no setMyLocationData), so there is no
        // my-location layer to show or hide.
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = new MapStatus(update.status.target != null ? update.status.target : status.target, update.status.zoom);
        view.invalidate();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        view.invalidate();
    }

    public void hideInfoWindow() {
        infoWindow = null;
        view.invalidate();
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** The markers in drawing order (z-index, then order of adding); the last is on top. */
    public List<Marker> getMarkers() {
        List<Overlay> sorted = new ArrayList<Overlay>(overlays);
        Collections.sort(sorted, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return a.zIndex < b.zIndex ? -1 : (a.zIndex == b.zIndex ? 0 : 1);
            }
        });
        List<Marker> markers = new ArrayList<Marker>();
        for (Overlay overlay : sorted) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    /** What a tap on the marker does: the marker click listener gets this same marker. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** What a tap on the shown info window does. */
    public boolean performInfoWindowClick() {
        if (infoWindow == null || infoWindow.listener == null) {
            return false;
        }
        infoWindow.listener.onInfoWindowClick();
        return true;
    }

    void clear() {
        overlays.clear();
        infoWindow = null;
    }
}
