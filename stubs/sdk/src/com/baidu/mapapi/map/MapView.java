// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (no registry serves the SDK).
// A view with no map tiles: it draws a plain ground, the markers of its BaiduMap at their points
// (Web Mercator projection around the map status centre and zoom) and the info window; no controls.
// A tap on the info window or a marker does what the map does.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * Draws its BaiduMap's state by hand and maps taps back to it. toScreen projects a point with
 * Mercator around the status centre and scales it by 256×density×2^zoom pixels, so the marker and
 * info window rectangles that drawing uses are the same ones that taps hit. On ACTION_UP a tap
 * goes to the info window first, then to the topmost marker it hits. While the view is paused or
 * destroyed, only the plain ground is drawn and taps reach nothing on the map.
 */
public class MapView extends FrameLayout {

    private final BaiduMap map;
    private final float density;
    private boolean paused;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setClickable(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        paused = false;
        invalidate();
    }

    public void onPause() {
        paused = true;
    }

    public void onDestroy() {
        destroyed = true;
        map.clear();
    }

    /** No scale bar is drawn here. */
    public void showScaleControl(boolean show) {
    }

    /** No zoom buttons are drawn here. */
    public void showZoomControls(boolean show) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        if (destroyed || paused) {
            return;
        }
        for (Marker marker : map.getMarkers()) {
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (marker.getPosition() != null && icon != null && !icon.isRecycled()) {
                RectF r = markerRect(marker);
                canvas.drawBitmap(icon, r.left, r.top, null);
            }
        }
        RectF w = infoWindowRect();
        if (w != null) {
            canvas.drawBitmap(map.getInfoWindow().bitmapDescriptor.getBitmap(), w.left, w.top, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            tap(event.getX(), event.getY());
        }
        return true;
    }

    private void tap(float x, float y) {
        if (destroyed || paused) {
            return;
        }
        RectF w = infoWindowRect();
        if (w != null && w.contains(x, y)) {
            map.performInfoWindowClick();
            return;
        }
        List<Marker> markers = map.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition() != null && marker.getIcon() != null && markerRect(marker).contains(x, y)) {
                map.performMarkerClick(marker);
                return;
            }
        }
    }

    /** The icon stands on its point: bottom centre of the picture at the marker's position. */
    private RectF markerRect(Marker marker) {
        Bitmap icon = marker.getIcon().getBitmap();
        PointF p = toScreen(marker.getPosition());
        return new RectF(p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), p.x + icon.getWidth() / 2f, p.y);
    }

    private RectF infoWindowRect() {
        InfoWindow window = map.getInfoWindow();
        if (window == null || window.position == null || window.bitmapDescriptor == null
                || window.bitmapDescriptor.getBitmap().isRecycled()) {
            return null;
        }
        Bitmap b = window.bitmapDescriptor.getBitmap();
        PointF p = toScreen(window.position);
        float bottom = p.y + window.yOffset;
        return new RectF(p.x - b.getWidth() / 2f, bottom - b.getHeight(), p.x + b.getWidth() / 2f, bottom);
    }

    private double worldSize(float zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    private PointF toScreen(LatLng point) {
        MapStatus status = map.getMapStatus();
        double size = worldSize(status.zoom);
        double x = (mercatorX(point.longitude) - mercatorX(status.target.longitude)) * size;
        double y = (mercatorY(point.latitude) - mercatorY(status.target.latitude)) * size;
        return new PointF((float) (getWidth() / 2.0 + x), (float) (getHeight() / 2.0 + y));
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
