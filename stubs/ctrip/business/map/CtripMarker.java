/** Stand-in for the host app's map library: a marker the page placed on the map. */
package ctrip.business.map;

import android.os.Bundle;

import com.baidu.mapapi.map.Marker;

public class CtripMarker {
    private final Marker marker;

    public CtripMarker(Marker marker) {
        this.marker = marker;
    }

    public void removeMarker() {
        marker.remove();
    }

    public Bundle getExtraInfo() {
        return marker.getExtraInfo();
    }
}
