/** Stand-in for the map vendor's SDK: the state of a MapView (centre, zoom, markers, own position). */
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    // All positions on the map are BD-09.
    LatLng center = new LatLng(39.915, 116.404);
    float zoom = 12;
    boolean scrollGesturesEnabled = true;
    private float minZoom = 3;
    private float maxZoom = 21;
    private OnMapLoadedCallback loadedCallback;
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindow infoWindow;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfig;
    private ImageView myLocationView;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public MapStatus getMapStatus() {
        return new MapStatus(center, zoom);
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // A programmatic move reports its start and finish like a drag does.
    public void setCenter(LatLng target) {
        reportStatusChangeStart();
        center = target;
        mapView.placeOverlays();
        reportStatusChangeFinish();
    }

    public void setZoom(float level) {
        zoom = Math.max(minZoom, Math.min(maxZoom, level));
        mapView.placeOverlays();
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoom = max;
        minZoom = min;
        setZoom(zoom);
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public Marker addMarker(View view, LatLng position, Bundle extraInfo) {
        final Marker marker = new Marker(mapView, view, extraInfo);
        mapView.addOverlay(view, position, 0, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        return marker;
    }

    // Only one info window is shown at a time.
    public void showInfoWindow(final InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        mapView.addOverlay(window.view, window.position, window.yOffset, false);
        window.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window.listener != null) {
                    window.listener.onInfoWindowClick();
                }
            }
        });
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeOverlay(infoWindow.view);
            infoWindow = null;
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        showMyLocation();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        showMyLocation();
    }

    public void setMyLocationConfigeration(MyLocationConfiguration config) {
        myLocationConfig = config;
        showMyLocation();
    }

    // The user's own position is drawn as a small image centred on it, turned by the heading.
    private void showMyLocation() {
        // When customMarker is null this stub draws nothing, while the real SDK falls back to its
        // default location icon.
        if (myLocationEnabled && myLocationData != null && myLocationConfig != null
                && myLocationConfig.customMarker != null) {
            // The image is set only once. A later configuration with another custom marker does
            // not change it here, unlike the real SDK, which redraws the icon.
            if (myLocationView == null) {
                myLocationView = new ImageView(mapView.getContext());
                myLocationView.setImageResource(myLocationConfig.customMarker.resourceId);
            }
            myLocationView.setRotation(myLocationConfig.enableDirection ? myLocationData.direction : 0);
            mapView.addOverlay(myLocationView, new LatLng(myLocationData.latitude, myLocationData.longitude), 0, true);
        } else if (myLocationView != null) {
            mapView.removeOverlay(myLocationView);
        }
    }

    void reportLoaded() {
        if (loadedCallback != null) {
            loadedCallback.onMapLoaded();
        }
    }

    void reportStatusChangeStart() {
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(getMapStatus());
        }
    }

    void reportStatusChangeFinish() {
        if (statusListener != null) {
            statusListener.onMapStatusChangeFinish(getMapStatus());
        }
    }
}
