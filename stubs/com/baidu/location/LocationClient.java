/** Stand-in for the map vendor's location SDK: takes GPS fixes from Android's LocationManager. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import ctrip.business.map.CtripBaiduMapUtil;

import java.util.ArrayList;

public class LocationClient {
    private Context context;
    private LocationClientOption option = new LocationClientOption();
    private ArrayList<BDLocationListener> listeners = new ArrayList<>();
    private boolean started = false;

    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation fix = toBDLocation(location);
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // This stub takes only GPS fixes from LocationManager and always converts them to
            // GCJ-02, ignoring the coordinate type set. The real client uses its own fused
            // positioning and honours that type. A scan span of 0 here means continuous updates,
            // whereas the real SDK locates once.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, gpsListener,
                    Looper.getMainLooper());
            started = true;
        } catch (SecurityException e) {
            Log.w("LocationClient", "no location permission: " + e);
        }
    }

    public void stop() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(gpsListener);
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    // A GPS fix is WGS-84; it is handed on in GCJ-02, the one type the map page asks for.
    private BDLocation toBDLocation(Location location) {
        double[] point = CtripBaiduMapUtil.wgsToGcj(location.getLatitude(), location.getLongitude());
        return new BDLocation(point[0], point[1], BDLocation.TypeGpsLocation, "gcj02");
    }
}
