// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (no registry serves the SDK).
// A view with no map tiles: it draws a plain ground, the markers of its BaiduMap at their points
// (Web Mercator projection around the map status centre and zoom), the info window, and optionally a
// scale bar and zoom buttons. A tap on the info window, a marker or a zoom button does what the map does.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapView extends FrameLayout {

    private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;

    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean scaleControl = true;
    private boolean zoomControls = true;
    private boolean paused;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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

    public void showScaleControl(boolean show) {
        scaleControl = show;
        invalidate();
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
        invalidate();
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
        if (scaleControl) {
            drawScale(canvas);
        }
        if (zoomControls) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(zoomInRect(), paint);
            canvas.drawRect(zoomOutRect(), paint);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(20 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("+", zoomInRect().centerX(), zoomInRect().centerY() + 7 * density, paint);
            canvas.drawText("-", zoomOutRect().centerX(), zoomOutRect().centerY() + 7 * density, paint);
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
        if (zoomControls && zoomInRect().contains(x, y)) {
            zoomBy(1);
            return;
        }
        if (zoomControls && zoomOutRect().contains(x, y)) {
            zoomBy(-1);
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

    private void zoomBy(float delta) {
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().zoom(map.getMapStatus().zoom + delta).build()));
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

    private RectF zoomInRect() {
        float s = 36 * density;
        float m = 8 * density;
        return new RectF(getWidth() - m - s, getHeight() - m - 2 * s, getWidth() - m, getHeight() - m - s);
    }

    private RectF zoomOutRect() {
        float s = 36 * density;
        float m = 8 * density;
        return new RectF(getWidth() - m - s, getHeight() - m - s, getWidth() - m, getHeight() - m);
    }

    /** A bar of a round length (1, 2 or 5 times a power of ten metres) no longer than 100 dp. */
    private void drawScale(Canvas canvas) {
        MapStatus status = map.getMapStatus();
        double metresPerPixel = EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(status.target.latitude))
                / worldSize(status.zoom);
        double max = metresPerPixel * 100 * density;
        double length = Math.pow(10, Math.floor(Math.log10(max)));
        if (length * 5 <= max) {
            length *= 5;
        } else if (length * 2 <= max) {
            length *= 2;
        }
        float bar = (float) (length / metresPerPixel);
        float left = 10 * density;
        float base = getHeight() - 10 * density;
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(left, base, left + bar, base, paint);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.LEFT);
        String text = length >= 1000 ? (long) (length / 1000) + "公里" : (long) length + "米";
        canvas.drawText(text, left, base - 4 * density, paint);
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
