/** Stand-in for the map vendor's SDK: a view pinned to a point of the map, with extra data. */
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.View;

public class Marker {
    private final MapView mapView;
    private final View view;
    private final Bundle extraInfo;

    Marker(MapView mapView, View view, Bundle extraInfo) {
        this.mapView = mapView;
        this.view = view;
        this.extraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void remove() {
        mapView.removeOverlay(view);
    }
}
