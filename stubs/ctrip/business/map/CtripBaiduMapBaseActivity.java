/** Stand-in for the host app's map page base: sets up the page's MapView and turns map events into hooks. */
package ctrip.business.map;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import ctrip.android.basebusiness.activity.CtripBaseActivity;

public class CtripBaiduMapBaseActivity extends CtripBaseActivity {
    protected CtripBaiduMapParamModel mMapProperties;
    protected MapView mMapView;
    protected BaiduMap mBaiduMap;
    protected View mZoomInBtn;
    protected View mZoomOutBtn;

    protected View.OnClickListener mZoomChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            float zoom = mBaiduMap.getMapStatus().zoom;
            setMapZoom(v == mZoomInBtn ? zoom + 1 : zoom - 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        initView();
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                CtripBaiduMapBaseActivity.this.onMapLoaded();
            }
        });
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus status) {
                CtripBaiduMapBaseActivity.this.onMapStatusChangeStart();
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                CtripBaiduMapBaseActivity.this.onMapStatusChangeFinish();
            }
        });
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                CtripBaiduMapBaseActivity.this.onMarkerClick(new CtripMarker(marker));
                return true;
            }
        });
    }

    public void initObjects() {
    }

    public void initView() {
    }

    public void setMapZoom(float zoom) {
        mBaiduMap.setZoom(zoom);
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        mBaiduMap.setMaxAndMinZoomLevel(max, min);
    }

    // The plain map draws no compass, scale, POIs or buildings and does not rotate or tilt by
    // gesture, so scrolling is the one property it takes.
    public void setAllProperties() {
        mBaiduMap.setScrollGesturesEnabled(mMapProperties.mNeedScrollGestures);
    }

    // The plain map is drawn flat: it has no tilt to set.
    public void setOverlookAngle(float angle, boolean animate) {
    }

    public void setMapCenter(CtripLatLng center) {
        if (center != null) {
            mBaiduMap.setCenter(CtripBaiduMapUtil.convertAmapToBaidu(center));
        }
    }

    public CtripMarker addSpecialMarker(CtripLatLng position, View view, Bundle extraInfo) {
        return new CtripMarker(mBaiduMap.addMarker(view, CtripBaiduMapUtil.convertAmapToBaidu(position), extraInfo));
    }

    public void addInfoWindow(View view, CtripLatLng position, int yOffset, InfoWindow.OnInfoWindowClickListener listener) {
        mBaiduMap.showInfoWindow(new InfoWindow(view, CtripBaiduMapUtil.convertAmapToBaidu(position), yOffset, listener));
    }

    public void hideInfoWindow() {
        mBaiduMap.hideInfoWindow();
    }

    public void onMapLoaded() {
    }

    public void onMapStatusChangeStart() {
    }

    public void onMapStatusChangeFinish() {
    }

    public void onMarkerClick(CtripMarker marker) {
    }

    public void onSingleBtnClick(String tag) {
    }
}
