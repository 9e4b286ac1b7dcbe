/** Stand-in for the map vendor's SDK: a plain map view that places marker views around its centre. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the SDK's map view, this one draws no map tiles, only a flat background with the marker
 * views on it, and it handles only one-finger dragging, with no pinch or double-tap zoom.
 */
public class MapView extends FrameLayout {
    private static final double EARTH_RADIUS = 6378137.0;

    private final BaiduMap map;
    private final LinkedHashMap<View, Spot> spots = new LinkedHashMap<>();
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging = false;
    private boolean loadReported = false;

    private static class Spot {
        LatLng position;
        int yOffset;
        boolean centred;
    }

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFEDE8DC);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    // Shows the view with its bottom centre (or its centre) at the point, yOffset pixels lower.
    void addOverlay(View view, LatLng position, int yOffset, boolean centred) {
        if (view.getParent() != this) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        Spot spot = new Spot();
        spot.position = position;
        spot.yOffset = yOffset;
        spot.centred = centred;
        spots.put(view, spot);
        placeOverlays();
    }

    void removeOverlay(View view) {
        spots.remove(view);
        removeView(view);
    }

    // Web-mercator placement: each view's point is set off from the centre in metres per pixel at the zoom.
    void placeOverlays() {
        double metresPerPixel = metresPerPixel();
        double centerX = mercatorX(map.center.longitude);
        double centerY = mercatorY(map.center.latitude);
        for (Map.Entry<View, Spot> entry : spots.entrySet()) {
            View view = entry.getKey();
            Spot spot = entry.getValue();
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            int x = getWidth() / 2 + (int) Math.round((mercatorX(spot.position.longitude) - centerX) / metresPerPixel);
            int y = getHeight() / 2 - (int) Math.round((mercatorY(spot.position.latitude) - centerY) / metresPerPixel);
            int left = x - width / 2;
            int top = spot.centred ? y - height / 2 : y - height + spot.yOffset;
            view.layout(left, top, left + width, top + height);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeOverlays();
        if (!loadReported) {
            loadReported = true;
            // The loaded callback is posted once, after the first layout, because there are no
            // tiles to wait for as there are in the SDK.
            post(new Runnable() {
                @Override
                public void run() {
                    map.reportLoaded();
                }
            });
        }
    }

    // A move past the touch slop is a drag of the map, even when it starts on a marker.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getX();
            downY = lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return map.scrollGesturesEnabled && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!map.scrollGesturesEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    map.reportStatusChangeStart();
                }
                // The content follows the finger, so the centre moves the other way.
                double metresPerPixel = metresPerPixel();
                double x = mercatorX(map.center.longitude) - (ev.getX() - lastX) * metresPerPixel;
                double y = mercatorY(map.center.latitude) + (ev.getY() - lastY) * metresPerPixel;
                map.center = new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2),
                        Math.toDegrees(x / EARTH_RADIUS));
                lastX = ev.getX();
                lastY = ev.getY();
                placeOverlays();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.reportStatusChangeFinish();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private double metresPerPixel() {
        return 2 * Math.PI * EARTH_RADIUS / (256 * Math.pow(2, map.zoom));
    }

    private static double mercatorX(double longitude) {
        return EARTH_RADIUS * Math.toRadians(longitude);
    }

    private static double mercatorY(double latitude) {
        return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
