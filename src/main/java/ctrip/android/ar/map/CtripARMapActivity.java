/*
 * A map screen that tracks the user's position and compass heading and loads nearby gifts and
 * points of interest for an activity. Gifts within catching distance can be opened in an AR camera
 * screen. The first usable location fix calls loadGifts, which asks the gift manager for a list.
 * The list callback starts preloading every marker image while a percentage is shown. When every
 * image counter matches the list sizes, onGiftsLoaded places the markers. After that, panning or
 * zooming the map away from the last request point triggers a debounced reload. Returning from the
 * AR screen redraws the remaining gifts. The load state is shared through gifts, giftsBackup, the
 * four image counters, loadFinished, requestLocation and savedLocation.
 */
package ctrip.android.ar.map;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.android.asyncimageloader.core.assist.FailReason;
import com.ctrip.android.asyncimageloader.core.listener.ImageLoadingListener;

import ctrip.android.ar.R;
import ctrip.android.ar.arkit.CtripARActivity;
import ctrip.android.ar.bus.ARConstant;
import ctrip.android.ar.manager.CtripArGiftManager;
import ctrip.android.ar.manager.CtripGiftModel;
import ctrip.android.ar.manager.POIModel;
import ctrip.android.ar.manager.RiskVerifyManager;
import ctrip.android.ar.utils.AngleUtil;
import ctrip.android.basebusiness.permission.PermissionListener;
import ctrip.android.basebusiness.permission.PermissionsDispatcher;
import ctrip.android.basebusiness.utils.ResoucesUtils;
import ctrip.android.location.CTCoordinate2D;
import ctrip.android.location.CTCoordinateType;
import ctrip.android.location.CTLocationUtil;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.base.component.CtripBaseApplication;
import ctrip.base.component.dialog.CtripDialogExchangeModel;
import ctrip.base.component.dialog.CtripDialogManager;
import ctrip.base.component.dialog.CtripDialogType;
import ctrip.base.component.dialog.CtripSingleDialogFragmentCallBack;
import ctrip.business.map.CtripBaiduMapBaseActivity;
import ctrip.business.map.CtripBaiduMapParamModel;
import ctrip.business.map.CtripBaiduMapUtil;
import ctrip.business.map.CtripLatLng;
import ctrip.business.map.CtripMarker;
import ctrip.business.ubt.CtripActionLogUtil;
import ctrip.foundation.sp.SharedPreferenceUtil;
import ctrip.foundation.util.StringUtil;
import ctrip.foundation.util.threadUtils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Receives view clicks, location fixes from the location client, heading changes from
 * CtripOrientationListener, and button presses from single-button dialogs. The base map activity
 * supplies the map fields (mMapProperties, mMapView, mBaiduMap, the zoom buttons) and the marker
 * and info-window helpers used below.
 */
public class CtripARMapActivity extends CtripBaiduMapBaseActivity implements View.OnClickListener, BDLocationListener
        , CtripOrientationListener.onOrientationListener, CtripSingleDialogFragmentCallBack {
    private String loadingDialogTag = "ARMAPLOADINGDIALOG";
    private LocationClient locationClient;
    /**
     * Latest accepted fix, in whatever frame onReceiveLocation chose (tagged BAIDU for WGS84
     * fixes, default otherwise). It stays null until the first usable fix, and centerOnUser, the
     * local gift builder and the orientation update all read it.
     */
    private CtripLatLng userLocation;
    /**
     * Coordinate type handed to the location client in setLocationOption, so fixes arrive in this
     * frame unless a GPS SDK returns WGS84.
     */
    private String coordType = "gcj02";
    /**
     * Read from the "activityID" extra with -1 as the default. With -1 and no entrance tab,
     * loadGifts sends no request at all, so the loading view stays up.
     */
    private long activityId;
    /**
     * Stays true until the first usable fix. While it is true, map-status changes are ignored and
     * location failures show the retry panel. The retry button sets it back to true, so the next
     * fix reloads from scratch.
     */
    private boolean isFirstLocation = true;
    /**
     * Set after the first completed load. Trace logging and the first-load behaviour of the error
     * and forbidden paths depend on it.
     */
    private boolean hasLoaded = false;                  //是否用户已经加载成功一次
    /**
     * Working list for the current load. loadGiftImages removes already-caught entries from it,
     * and its size is the target the three gift image counters must reach.
     */
    private ArrayList<CtripGiftModel> gifts = new ArrayList<CtripGiftModel>();
    /**
     * Snapshot of gifts taken in onGiftsLoaded. showInfoWindows draws from it, and
     * onActivityResult restores gifts from it before redrawing.
     */
    private ArrayList<CtripGiftModel> giftsBackup = new ArrayList<CtripGiftModel>();
    private ArrayList<POIModel> poiList = new ArrayList<POIModel>();
    private View popView;
    /**
     * Created in initLocation. Gift markers are appended and POI markers are inserted at index 0.
     * clearMarkers removes all of them from the map.
     */
    private ArrayList<CtripMarker> markers;
    /**
     * Static, so entries outlive this activity and are shared by every instance. Each entry is a
     * "distributionID-distributionType" key added by addCatchData, and shouldShowGift hides any
     * gift whose key is present.
     */
    private static ArrayList<String> catchDataList = new ArrayList<>();
    /**
     * Point the current or pending gift request is centred on. onMapStatusChangeFinish measures
     * map movement from it.
     */
    private CtripLatLng requestLocation;
    /**
     * Point of the last load that finished placing markers. onMapStatusChangeStart rolls
     * requestLocation back to it when an in-flight request is cancelled.
     */
    private CtripLatLng savedLocation;

    private TextView addText;
    private Animation gotAnimation;
    private View loadingFailedText;
    private View refreshButton;
    private ImageView loadingBackButton;
    private TextView percentText;

    private View mapMessageView;
    private View mapGotView;
    private ImageView mapBackButton;
    private ImageView locateButton;
    private ImageView refreshMapButton;
    /**
     * Built once on the first updateMyLocation call and reused, so the follow icon bitmap is
     * created only once.
     */
    private MyLocationConfiguration myLocationConfig;
    private RelativeLayout loadingView;
    private CtripOrientationListener orientationListener;
    /**
     * Heading shown on the location dot, already shifted by onOrientationChanged; always in the
     * range 0 to 360.
     */
    private float orientation;

    /**
     * Raw coordinates of the latest fix, or of the mock coordinate when one is set. They feed
     * isGiftNearby, the AR screen extras and the anti-cheat request.
     */
    private double userLatitude;
    private double userLongitude;
    /**
     * Whether the latest fix is domestic, as reported by CTLocationUtil. It is passed with every
     * gift list request.
     */
    private boolean isCoordinateLocation = true;
    /**
     * URLs already requested during the current load. A URL seen again counts as loaded at once
     * instead of being fetched twice. loadGiftImages clears it at the start of each pass.
     */
    private HashMap<String, String> loadedUrls = new HashMap<>();

    private RefreshHandler refreshHandler = new RefreshHandler();

    /**
     * Image counters for the current load. Completion requires the static, can-get and gift
     * counters each to equal gifts.size() and, when POIs exist, the POI counter to equal
     * poiList.size(). resetCounters and onGiftsLoaded zero them.
     */
    private int loadedGiftImageCount = 0;
    private int loadedCanGetImageCount = 0;
    private int loadedStaticImageCount = 0;
    private int loadedPoiImageCount = 0;

    /**
     * Assigned to the inherited PageCode in onStart each time the page becomes visible.
     */
    private static String pageCode = "AR_ctripmon_map";
    /**
     * Trace code used when a gift marker or gift info window is tapped.
     */
    private static final String RegisterScanCaptorView = "c_AR_ctripmon_target";
    //打开AR入口
    private static final String LbsArInfoEnable = "o_AR_ctripmon_entry_enable";

    /**
     * Public static id regenerated as a random UUID on every riskVerify call, so it always refers
     * to the most recent catch attempt.
     */
    public static String AR_ID;
    /**
     * Set once markers for the current load have been placed. Image callbacks check it so that
     * late completions neither bump counters nor call onGiftsLoaded again, and late failures do
     * not show the failure UI.
     */
    private boolean loadFinished = false;
    /**
     * Entrance URLs loaded from shared preferences by updateEntrances. onClick tries the "New"
     * variants first and falls back to these.
     */
    private String activityHomeUrl;
    private String achievementUrl;
    private String activityHomeNewUrl;
    private String achievementNewUrl;

    private LinearLayout tipLayout;
    private TextView infoText;
    /**
     * Read from the "entertab" extra. When it is non-empty, loadGifts skips the network and builds
     * three local gifts around the user. loadGiftImages then places them immediately with the
     * default icon, and loadPoiImages does nothing.
     */
    private String entranceTab;
    /**
     * Gift whose catch was last requested. The permission callbacks read it to build the AR screen
     * extras, so it must be set before requestCameraPermission.
     */
    private CtripGiftModel selectedGift;

    /**
     * Reset to 0 by loadGiftImages and incremented for each info window shown by
     * showGiftInfoWindow.
     */
    private int infoWindowCount = 0;
    /**
     * While true, every location fix recentres the map on the user and the smaller walking
     * distance limit applies to reloads. Any finger move clears it. The locate button and the
     * first fix set it again.
     */
    private boolean followUserLocation = true;
    /**
     * Becomes true in onMapLoaded. Until then dispatchTouchEvent swallows every touch.
     */
    private boolean mapLoaded = false;

    /**
     * Request code that routes permission results to opening the AR screen.
     */
    public static final int PERMISSION_REQUEST_CODE_CAMERA = 16;
    /**
     * Request code whose grant restarts location updates in permissionListener.
     */
    public static final int PERMISSION_REQUEST_CODE_LOCATION = 17;

    /**
     * Message code for the debounced reload. onMapStatusChangeFinish posts it with a 500 ms delay,
     * and onMapStatusChangeStart removes it, so only a map that rests for 500 ms triggers a
     * reload.
     */
    private final int locationMessageWhat = 10;
    /**
     * Main-thread handler that runs the debounced reload and also carries the delayed hide in
     * hideLoadingView.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case locationMessageWhat:
                    if (msg.obj != null) {
                        CtripLatLng newLocation = (CtripLatLng) msg.obj;
                        // requestLocation must be set before refreshMap, because loadGifts reads
                        // it as the request centre.
                        requestLocation = newLocation;
                        refreshMap(false, true);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Map options for this screen: rotate, scroll and zoom gestures on; compass, base-map POIs,
     * overlook gestures, scale bar, zoom buttons and 3D buildings off.
     */
    @Override
    public void initObjects() {
        mMapProperties = new CtripBaiduMapParamModel();
        mMapProperties.mNeedCompass = false;
        mMapProperties.mNeedMapPoi = false;
        mMapProperties.mNeedOverlookGestures = false;
        mMapProperties.mNeedRotateGestures = true;
        mMapProperties.mNeedScrollGestures = true;
        mMapProperties.mNeedZoomGestures = true;
        mMapProperties.mShowScale = false;
        mMapProperties.mShowZoomControls = false;
        mMapProperties.mNeedBuildings = false;
    }

    @Override
    public void initView() {
        setContentView(R.layout.common_ar_map_activity);
        loadingView = findViewById(R.id.ar_loading_view);
        loadingView.setVisibility(View.VISIBLE);

        refreshButton = findViewById(R.id.ar_refresh_btn);
        loadingFailedText = findViewById(R.id.ar_loading_failed_text);
        percentText = findViewById(R.id.ar_loading_percent);
        loadingBackButton = findViewById(R.id.ar_loading_back);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.ar_map_fragment);
        mMapView = mapFragment.getMapView();
        mZoomInBtn = findViewById(R.id.ar_map_zoom_in);
        mZoomOutBtn = findViewById(R.id.ar_map_zoom_out);
        mapBackButton = findViewById(R.id.ar_map_back);
        mapMessageView = findViewById(R.id.ar_map_message);
        mapGotView = findViewById(R.id.ar_map_got);
        locateButton = findViewById(R.id.ar_map_loc);
        refreshMapButton = findViewById(R.id.ar_map_refresh);
        addText = findViewById(R.id.ar_map_add);
        infoText = findViewById(R.id.activity_info);
        tipLayout = findViewById(R.id.ar_map_tip);

        // Created here because startLocation and stopLocation start and stop it together with the
        // location client.
        orientationListener = new CtripOrientationListener(this);

        loadingBackButton.setOnClickListener(this);
        mZoomOutBtn.setOnClickListener(mZoomChangeListener);
        mZoomInBtn.setOnClickListener(mZoomChangeListener);
        mapBackButton.setOnClickListener(this);
        mapMessageView.setOnClickListener(this);
        mapGotView.setOnClickListener(this);
        locateButton.setOnClickListener(this);
        refreshMapButton.setOnClickListener(this);

        orientationListener.setOrientationListener(this);
        // Animation played on the "add" text when a catch returns successfully in
        // onActivityResult.
        gotAnimation = AnimationUtils.loadAnimation(this, R.anim.ar_got_success);

        Intent intent = getIntent();
        if (intent != null) {
            activityId = intent.getLongExtra("activityID", -1);
            entranceTab = intent.getStringExtra("entertab");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLocation must run before startLocation, which starts locationClient and schedules
        // the refresh prompt. Zoom starts at 18, inside the allowed range of 15 to 19.
        super.onCreate(savedInstanceState);
        initLocation();
        startLocation();
        setMapZoom(18);
        setMaxAndMinZoomLevel(19, 15);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mapLoaded) {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            followUserLocation = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A null location does nothing, not even a counter reset. Otherwise counters and gifts are
     * cleared first. In network mode the request needs a valid activityId; showLoading only adds
     * the "loading" toast. In entrance-tab mode, three repeatable gifts are built around
     * userLocation, not around the location argument, at +0.0002° longitude and +0.0009° and
     * +0.002° latitude. The two latitude offsets are about 100 m and 222 m north, since 1° of
     * latitude is about 111 km.
     */
    private void loadGifts(CtripLatLng location, boolean showLoading) {
        if (location != null) {
            resetCounters();
            if (TextUtils.isEmpty(entranceTab)) {
                if (activityId != -1) {
                    if (showLoading) {
                        showDialog();
                    }
                    CtripArGiftManager.getInstance().getArGiftList(location, isCoordinateLocation, activityId, giftListCallback);
                }
            } else {
                clearMarkers();
                if (gifts != null) {
                    gifts.clear();
                }
                CtripGiftModel model = new CtripGiftModel();
                model.setLatitude(userLocation.latitude);
                model.setLongitude(userLocation.longitude + 0.0002);
                model.setlBSActivityID(-1);
                model.setGiftID(1);
                model.setDistributionID(1);
                model.setDistributionType(1);
                model.setIsRepeat(true);
                gifts.add(model);

                CtripGiftModel model2 = new CtripGiftModel();
                model2.setLatitude(userLocation.latitude + 0.0009);
                model2.setLongitude(userLocation.longitude);
                model2.setlBSActivityID(-1);
                model2.setGiftID(2);
                model2.setDistributionID(2);
                model2.setDistributionType(1);
                model2.setIsRepeat(true);
                gifts.add(model2);

                CtripGiftModel model3 = new CtripGiftModel();
                model3.setLatitude(userLocation.latitude + 0.002);
                model3.setLongitude(userLocation.longitude);
                model3.setlBSActivityID(-1);
                model3.setGiftID(3);
                model3.setDistributionID(3);
                model3.setDistributionType(1);
                model3.setIsRepeat(true);
                gifts.add(model3);
                loadGiftImages();
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startLocation();
        PageCode = pageCode;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocation();
    }

    @Override
    public void onMapStatusChangeStart() {
        super.onMapStatusChangeStart();
        CtripArGiftManager.getInstance().cancelListRequest();
        requestLocation = savedLocation;
        handler.removeMessages(locationMessageWhat);
    }

    @Override
    public void onMapStatusChangeFinish() {
        super.onMapStatusChangeFinish();
        if (isFirstLocation) {
            return;
        }
        boolean needRequest = false;
        CtripLatLng newLocation = CtripBaiduMapUtil.convertBaiduToAmap(mBaiduMap.getMapStatus().target);
        double distance = CtripBaiduMapUtil.getDistance(requestLocation, newLocation);
        int distanceLimit = ARConstant.SCROLL_REFRESH_LIMIT;
        if (followUserLocation) {
            distanceLimit = ARConstant.WALKING_REFRESH_LIMIT;
        }
        if (userLocation == null) {
            needRequest = false;
        } else if (requestLocation != null) {
            if (distance < distanceLimit) {
                needRequest = false;
            } else {
                needRequest = true;
            }
        } else if (requestLocation == null) {
            needRequest = true;
        } else {
            needRequest = true;
        }
        // When no reload is needed but the map actually moved and a load has finished, the info
        // windows are redrawn for the new view.
        if (needRequest) {
            Message msg = new Message();
            msg.what = locationMessageWhat;
            msg.obj = newLocation;
            // A 500 ms delay gives onMapStatusChangeStart a chance to drop this reload if the user
            // keeps moving the map.
            handler.sendMessageDelayed(msg, 500);
        } else if (loadFinished && distance > 0) {
            showInfoWindows();
        }
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        setAllProperties();
        setOverlookAngle(ARConstant.MAP_OVERLOOK_ANGLE, false);
        mapLoaded = true;
    }

    /**
     * The list callback may arrive off the main thread, so all view and list work is posted to the
     * UI thread. hiddenDialog runs on the calling thread straight away.
     */
    private CtripArGiftManager.GiftListCallback giftListCallback = new CtripArGiftManager.GiftListCallback() {
        @Override
        public void callback(final CtripArGiftManager.ServiceState state, final ArrayList<CtripGiftModel> giftModels,
                             final ArrayList<POIModel> poiModels) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Refreshes the location dot with a raw heading of 0, which
                    // onOrientationChanged shifts to 315.
                    onOrientationChanged(0);

                    switch (state) {
                        case Success:
                            // A non-empty result replaces both lists, updates the entrance buttons
                            // and starts the image preloads. The loading view stays up until the
                            // counters complete in onGiftsLoaded.
                            if (giftModels != null && giftModels.size() > 0) {
                                gifts = giftModels;
                                poiList = poiModels;
                                updateEntrances();
                                loadGiftImages();
                                loadPoiImages();
                                if (!hasLoaded) {
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("EventsID", activityId);
                                    map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
                                    CTCoordinate2D lastLocation = CTLocationUtil.getCachedCoordinate();
                                    if (lastLocation != null) {
                                        map.put("Latitude", lastLocation.latitude);
                                        map.put("Longitude", lastLocation.longitude);
                                    } else if (userLocation != null) {
                                        map.put("Latitude", userLocation.latitude);
                                        map.put("Longitude", userLocation.longitude);
                                    }
                                    CtripActionLogUtil.logTrace(LbsArInfoEnable, map);
                                }
                            } else {
                                // An empty result has no images to wait for, so the load is marked
                                // finished and the loading view hidden here. The info windows
                                // shown are those in giftsBackup from the previous load.
                                updateEntrances();
                                if (!hasLoaded) {
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("EventsID", activityId);
                                    map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
                                    CTCoordinate2D lastLocation = CTLocationUtil.getCachedCoordinate();
                                    if (lastLocation != null) {
                                        map.put("Latitude", lastLocation.latitude);
                                        map.put("Longitude", lastLocation.longitude);
                                    } else if (userLocation != null) {
                                        map.put("Latitude", userLocation.latitude);
                                        map.put("Longitude", userLocation.longitude);
                                    }
                                    CtripActionLogUtil.logTrace(LbsArInfoEnable, map);
                                }
                                hasLoaded = true;
                                hideLoadingView();
                                loadFinished = true;
                                //数据返回为空
                                showInfoWindows();
                            }
                            break;
                        case Error:
                            // Before the first load this shows the retry panel; afterwards it
                            // shows a toast.
                            showLoadFailed();
                            break;
                        case Forbidden:
                            // Before the first load, a forbidden result logs, explains and closes
                            // the page. After a successful load, the existing map stays and only
                            // its info windows are redrawn.
                            if (!hasLoaded) {
                                CtripActionLogUtil.logTrace("o_AR_ctripmon_entry_disable", null);
                                showToast("您当前不在活动区域或时间范围内");
                                finish();
                            }
                            showInfoWindows();
                            break;
                        default:
                            break;
                    }
                }
            });
            hiddenDialog();
        }
    };

    private void hideLoadingView() {
        // Hidden after 500 ms. The final percentage uses gifts.size() at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                setPersentData(gifts.size());
            }
        }, 500);
    }

    private void showLoadFailed() {
        // Counters are reset, which also clears gifts and loadFinished. Before the first load a
        // retry button appears, and pressing it sets isFirstLocation so the next fix reruns the
        // first-load path. After a load, only a toast is shown and the current info windows are
        // redrawn.
        resetCounters();
        if (!hasLoaded) {
            refreshButton.setVisibility(View.VISIBLE);
            loadingFailedText.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isFirstLocation = true;
                    refreshButton.setVisibility(View.GONE);
                    loadingFailedText.setVisibility(View.GONE);
                    startLocation();
                    percentText.setText("0%");
                }
            });
            percentText.setText("");
        } else {
            showToast("加载失败");
            showInfoWindows();
        }
    }

    private void resetCounters() {
        // Besides zeroing the counters, this clears loadFinished and empties gifts, so every load
        // starts with an empty list.
        loadedGiftImageCount = 0;
        loadedCanGetImageCount = 0;
        loadedStaticImageCount = 0;
        loadedPoiImageCount = 0;
        loadFinished = false;
        gifts.clear();
    }

    private void clearMarkers() {
        // Removes every marker from the map as well as from the list, then hides the shown info
        // window.
        if (markers != null) {
            for (CtripMarker marker : markers) {
                marker.removeMarker();
            }
            markers.clear();
        }
        hideInfoWindow();
    }

    private void onGiftsLoaded() {
        // Runs when every image counter has reached its target. Zeroing the counters and recording
        // savedLocation make this load the baseline for later map-move checks. giftsBackup
        // receives a copy of the current gifts.
        loadedStaticImageCount = 0;
        loadedCanGetImageCount = 0;
        loadedGiftImageCount = 0;
        loadedPoiImageCount = 0;
        savedLocation = requestLocation;

        giftsBackup.clear();
        giftsBackup.addAll(gifts);

        //显示重要通知
        String noticeDescription = SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "NoticeDescription", "").toString();
        // A non-empty notice from shared preferences is shown in the tip bar and focused.
        if (!StringUtil.emptyOrNull(noticeDescription)) {
            tipLayout.setVisibility(View.VISIBLE);
            infoText.setText(noticeDescription);
            infoText.requestFocus();
            infoText.setFocusable(true);
            infoText.setFocusableInTouchMode(true);
        }


        // The entry trace is logged only once, before hasLoaded becomes true. The cached
        // coordinate is preferred over the current fix.
        if (!hasLoaded) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("EventsID", activityId);
            map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
            CTCoordinate2D lastLocation = CTLocationUtil.getCachedCoordinate();
            if (lastLocation != null) {
                map.put("Latitude", lastLocation.latitude);
                map.put("Longitude", lastLocation.longitude);
            } else if (userLocation != null) {
                map.put("Latitude", userLocation.latitude);
                map.put("Longitude", userLocation.longitude);
            }
            CtripActionLogUtil.logTrace(LbsArInfoEnable, map);
            hasLoaded = true;
        }
        // Markers are rebuilt only when gifts remain, and POI markers are placed only in that case
        // too. Each POI is loaded again from the image loader and placed when its bitmap arrives.
        if (gifts != null && gifts.size() > 0) {
            clearMarkers();
            if (poiList != null && poiList.size() > 0) {
                for (final POIModel poi : poiList) {
                    if (poi != null) {
                        ImageLoader.getInstance().loadImage(poi.showPic, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addPoiMarker(poi, bitmap);
                                    }
                                });
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    }
                }
            }

            for (final CtripGiftModel model : gifts) {
                if (model != null) {
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("gitmodel", model);
                    // A nearby gift shows its can-get tag image; any other gift shows its static
                    // tag. The marker is added only when that image finishes loading, so a failed
                    // image leaves that gift without a marker.
                    final boolean nearby = isGiftNearby(model);
                    String tagUrl;
                    if (nearby) {
                        tagUrl = model.getTagImageCanGetUrl();
                    } else {
                        tagUrl = model.getTagImageStaticUrl();
                    }
                    final View markerView = LayoutInflater.from(this).inflate(R.layout.ar_marker_view, null);
                    ImageView targetImage = markerView.findViewById(R.id.marker_target);
                    ImageLoader.getInstance().displayImage(tagUrl, targetImage, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addGiftMarker(model, nearby, markerView, bundle);
                                }
                            });
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                }
            }
        }
        hideLoadingView();
        loadFinished = true;
        // The five-minute refresh prompt counts from the moment the gifts are shown. A stopped
        // page has no location updates and gets no prompt; startLocation schedules it again.
        if (locationClient.isStarted())
            refreshHandler.restartRefresh();
    }

    /**
     * Also creates the markers list, so markers is non-null from onCreate onward. The location
     * listener is registered before any fix can arrive.
     */
    private void initLocation() {
        markers = new ArrayList<>();
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(this);
        setLocationOption();
    }


    //设置位置坐标系和服务
    private void setLocationOption() {

        // High-accuracy mode with GPS enabled, periodic fixes every
        // ARConstant.LOCATION_UPDATE_TIME ms, and no address or POI lookup.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //可选，设置返回经纬度坐标类型,默认gcj02
        option.setCoorType(coordType);
        //可选，设置发起定位请求的间隔，单位ms
        option.setScanSpan(ARConstant.LOCATION_UPDATE_TIME);
        //可选，设置是否使用gps
        option.setOpenGps(true);

        //可选，设置是否需要位置语义化信息
        option.setIsNeedAddress(false);
        //可选，设置是否需要返回周边Poi信息
        option.setIsNeedLocationPoiList(false);

        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(true);
        locationClient.setLocOption(option);
    }

    private void startLocation() {
        // The my-location layer must be enabled before data is set, or setMyLocationData has no
        // effect. The refresh prompt is rescheduled from zero on every start.
        mBaiduMap.setMyLocationEnabled(true);
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
        orientationListener.start();
        refreshHandler.scheduleRefresh();
    }

    private void stopLocation() {
        // Also cancels every pending refresh prompt message.
        locationClient.stop();
        orientationListener.stop();
        refreshHandler.cancelRefresh();
    }

    private void updateMyLocation(LatLng location) {
        // Expects a position already in the Baidu frame. The catch distance is passed as the
        // accuracy value drawn around the dot.
        MyLocationData locData = new MyLocationData.Builder().accuracy(ARConstant.CAN_CATCH_DISTANCE)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(orientation).latitude(location.latitude)
                .longitude(location.longitude).build();
        // 设置定位数据, 只有先允许定位图层后设置数据才会生效，参见 setMyLocationEnabled(boolean)
        mBaiduMap.setMyLocationData(locData);

        if (myLocationConfig == null) {
            final BitmapDescriptor currentMarker = BitmapDescriptorFactory.fromResource(R.drawable.main_icon_follow);
            myLocationConfig = new MyLocationConfiguration(
                    MyLocationConfiguration.LocationMode.NORMAL, true, currentMarker);
        }
        mBaiduMap.setMyLocationConfigeration(myLocationConfig);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Null or unusable fixes (anything but network, GPS or offline) show the failure panel
        // only before the first fix. Later bad fixes are ignored and the last position stays.
        if (location == null) {
            if (isFirstLocation) {
                showLoadFailed();
            }
        } else {
            int locType = location.getLocType();
            if (locType != BDLocation.TypeNetWorkLocation && locType != BDLocation.TypeGpsLocation &&
                    locType != BDLocation.TypeOffLineLocation) {
                if (isFirstLocation) {
                    showLoadFailed();
                }
            } else {
                CTCoordinate2D ctLocation = CTLocationUtil.getCoordinateFromLocation(location);
                //mock
                CTCoordinate2D mockCoordinate = CTLocationUtil.getMockCoordinate();
                // A mock coordinate, when present, replaces the real fix for every later use,
                // including gift distance and the AR extras.
                if (mockCoordinate != null) {
                    ctLocation = mockCoordinate;
                }
                //保存获取到的用户定位坐标
                userLatitude = ctLocation.latitude;
                userLongitude = ctLocation.longitude;
                //保存获取的坐标是否位于国内
                isCoordinateLocation = CTLocationUtil.isDemosticLocation(ctLocation);
                // A WGS84 fix is tagged as BAIDU and used on the map unconverted. A gcj02 fix is
                // stored as is and converted for display.
                LatLng newPosition;
                if (ctLocation.coordinateType == CTCoordinateType.WGS84) {
                    //使用gps sdk时，直接返回的是wgs84国际通用坐标
                    userLocation = new CtripLatLng(userLatitude, userLongitude, CtripLatLng.CTLatLngType.BAIDU);
                    newPosition = new LatLng(userLatitude, userLongitude);

                } else {
                    // 使用网络定位sdk时，返回的是gcj02高德坐标系，这里需要手动转成百度坐标系
                    userLocation = new CtripLatLng(userLatitude, userLongitude);
                    newPosition = CtripBaiduMapUtil.convertAmapToBaidu(userLocation);
                }
                updateMyLocation(newPosition);

                // When following, the map recentres on each fix. Otherwise the info windows are
                // redrawn, because nearby status may have changed with the new position.
                if (followUserLocation) {
                    centerOnUser();
                } else {
                    showInfoWindows();
                }
                // The first fix forces follow mode, makes the user's position the request centre
                // and loads gifts without the loading toast. Clearing isFirstLocation here enables
                // map-move reloads.
                if (isFirstLocation) {
                    followUserLocation = true;
                    centerOnUser();
                    requestLocation = userLocation;
                    isFirstLocation = false;
                    loadGifts(userLocation, false);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.ar_map_back) {
                finish();
            } else if (id == R.id.ar_map_message) {
                if (!TextUtils.isEmpty(activityHomeUrl) || !TextUtils.isEmpty(activityHomeNewUrl)) {
                    //c_AR_ctripmon_map_info
                    Map<String, Object> map = new HashMap<>();
                    map.put("EventsID", activityId);
                    CtripActionLogUtil.logCode("c_AR_ctripmon_map_info", map);
                    // The new URL is tried first; the old one is opened only when openUrl reports
                    // failure.
                    if (!CtripH5Manager.openUrl(this, activityHomeNewUrl, null)) {
                        CtripH5Manager.openUrl(this, activityHomeUrl, null);
                    }
                }
            } else if (id == R.id.ar_map_got) {
                if (!TextUtils.isEmpty(achievementUrl) || !TextUtils.isEmpty(achievementNewUrl)) {
                    //c_AR_ctripmon_map_album
                    Map<String, Object> map = new HashMap<>();
                    map.put("EventsID", activityId);
                    CtripActionLogUtil.logCode("c_AR_ctripmon_map_album", map);
                    if (!CtripH5Manager.openUrl(this, achievementNewUrl, null)) {
                        CtripH5Manager.openUrl(this, achievementUrl, null);
                    }
                }
            } else if (id == R.id.ar_map_loc) {
                // The locate button turns follow mode back on, so later fixes keep the map
                // centred.
                followUserLocation = true;
                centerOnUser();
            } else if (id == R.id.ar_loading_back) {
                finish();
            } else if (id == R.id.ar_map_refresh) {
                refreshMap(false, true);
            }
        }
    }

    private void refreshMap(boolean refresh, boolean needRequest) {
        // With refresh true the map recentres first. Either way gifts reload around
        // requestLocation with the loading toast.
        if (refresh) {
            centerOnUser();
        }
        loadGifts(requestLocation, true);
    }

    private void centerOnUser() {
        // Uses userLocation as stored, so this does nothing useful before the first fix sets it.
        setMapCenter(userLocation);
    }

    private void loadPoiImages() {
        // Each distinct POI image URL is fetched once. A repeated URL counts as loaded at once. A
        // failure or cancel before the load finishes shows the failure UI. This completion check
        // also requires the POI counter to equal poiList.size().
        if (poiList == null || poiList.size() == 0) {
            return;
        }
        Iterator<POIModel> iterator = poiList.iterator();
        DisplayImageOptions optionsMarker = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.ar_hi_map).showImageOnFail(R.drawable.ar_hi_map).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        while (iterator.hasNext()) {
            final POIModel next = iterator.next();
            if (TextUtils.isEmpty(entranceTab)) {
                if (loadedUrls.get(next.showPic) == null) {
                    loadedUrls.put(next.showPic, "1");
                    ImageLoader.getInstance().loadImage(next.showPic, optionsMarker, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, final View view, FailReason failReason) {
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadFailed();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, final View view, final Bitmap bitmap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!loadFinished) {
                                        loadedPoiImageCount++;
                                        setPersentData(gifts.size());
                                        if (loadedStaticImageCount == gifts.size() && loadedCanGetImageCount == gifts.size()
                                                && loadedGiftImageCount == gifts.size() && loadedPoiImageCount == poiList.size()) {
                                            onGiftsLoaded();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadFailed();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (!loadFinished) {
                        loadedPoiImageCount++;
                        setPersentData(gifts.size());
                        if (loadedStaticImageCount == gifts.size() && loadedCanGetImageCount == gifts.size()
                                && loadedGiftImageCount == gifts.size() && loadedPoiImageCount == poiList.size()) {
                            onGiftsLoaded();
                        }
                    }
                }
            }
        }
    }

    /**
     * True when there are no POIs, so gift-only loads are not held back by POI counting.
     */
    private boolean allPoiLoaded() {
        return poiList == null || poiList.size() == 0 || loadedPoiImageCount == poiList.size();
    }

    private void loadGiftImages() {
        // Each shown gift needs three images: static tag, can-get tag and gift picture. Each
        // counter rises by one per gift, on completion or at once for a URL already requested. For
        // example, with two gifts sharing one static tag, the first request and the duplicate each
        // add one, so the static counter reaches 2 once the single fetch completes.
        infoWindowCount = 0;
        Iterator<CtripGiftModel> iterator = gifts.iterator();
        loadedUrls.clear();
        while (iterator.hasNext()) {
            final CtripGiftModel model = iterator.next();
            // Already-caught gifts are removed from the list. Because gifts.size() shrinks,
            // completion is checked again here. If every gift is removed, the counters at 0 match
            // the empty list and onGiftsLoaded runs at once.
            if (!shouldShowGift(model)) {
                iterator.remove();
                if (loadedStaticImageCount == gifts.size() && loadedCanGetImageCount == gifts.size()
                        && loadedGiftImageCount == gifts.size()) {
                    onGiftsLoaded();
                }
                setPersentData(gifts.size());
                continue;
            }

            if (TextUtils.isEmpty(entranceTab)) {
                DisplayImageOptions optionsMarker = new DisplayImageOptions.Builder().cacheInMemory(true)
                        .showImageForEmptyUri(R.drawable.ar_hi_map).showImageOnFail(R.drawable.ar_hi_map).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                if (loadedUrls.get(model.getTagImageStaticUrl()) == null) {
                    loadedUrls.put(model.getTagImageStaticUrl(), "1");
                    ImageLoader.getInstance().loadImage(model.getTagImageStaticUrl(), optionsMarker, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, final View view, FailReason failReason) {
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadFailed();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, final View view, final Bitmap bitmap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!loadFinished) {
                                        loadedStaticImageCount++;
                                        setPersentData(gifts.size());
                                        if (allPoiLoaded() && loadedStaticImageCount == gifts.size() && loadedCanGetImageCount == gifts.size()
                                                && loadedGiftImageCount == gifts.size()) {
                                            onGiftsLoaded();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadFailed();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (!loadFinished) {
                        loadedStaticImageCount++;
                        setPersentData(gifts.size());
                        if (allPoiLoaded() && loadedStaticImageCount == gifts.size() && loadedCanGetImageCount == gifts.size()
                                && loadedGiftImageCount == gifts.size()) {
                            onGiftsLoaded();
                        }
                    }
                }
                if (loadedUrls.get(model.getTagImageCanGetUrl()) == null) {
                    loadedUrls.put(model.getTagImageCanGetUrl(), "1");
                    ImageLoader.getInstance().loadImage(model.getTagImageCanGetUrl(), optionsMarker, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, final View view, FailReason failReason) {
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadFailed();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, final View view, final Bitmap bitmap) {
                            // The outer check skips posting when the load has already finished;
                            // the inner check covers a finish that happens before the post runs.
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!loadFinished) {
                                            loadedCanGetImageCount++;
                                            setPersentData(gifts.size());
                                            if (loadedStaticImageCount == gifts.size() && loadedCanGetImageCount == gifts.size()
                                                    && loadedGiftImageCount == gifts.size() && allPoiLoaded()) {
                                                onGiftsLoaded();
                                            }
                                        }
                                    }
                                });

                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadFailed();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (!loadFinished) {
                        loadedCanGetImageCount++;
                        setPersentData(gifts.size());
                        if (loadedStaticImageCount == gifts.size() && loadedCanGetImageCount == gifts.size()
                                && loadedGiftImageCount == gifts.size() && allPoiLoaded()) {
                            onGiftsLoaded();
                        }
                    }
                }
                if (loadedUrls.get(model.getImageUrl()) == null) {
                    loadedUrls.put(model.getImageUrl(), "1");
                    ImageLoader.getInstance().loadImage(model.getImageUrl(), optionsMarker, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, final View view, FailReason failReason) {
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadFailed();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, final View view, final Bitmap bitmap) {
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!loadFinished) {
                                            loadedGiftImageCount++;
                                            setPersentData(gifts.size());
                                            if (loadedStaticImageCount == gifts.size() && loadedCanGetImageCount == gifts.size()
                                                    && loadedGiftImageCount == gifts.size() && allPoiLoaded()) {
                                                onGiftsLoaded();
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            if (!loadFinished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadFailed();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (!loadFinished) {
                        loadedGiftImageCount++;
                        setPersentData(gifts.size());
                        if (loadedStaticImageCount == gifts.size() && loadedCanGetImageCount == gifts.size()
                                && loadedGiftImageCount == gifts.size() && allPoiLoaded()) {
                            onGiftsLoaded();
                        }
                    }
                }
            } else {
                // Local gifts skip preloading: each is placed at once with the default icon, and
                // the loading view is hidden directly.
                View markerView = createGiftView(null);
                Bundle bundle = new Bundle();
                bundle.putSerializable("gitmodel", model);
                final boolean nearby = isGiftNearby(model);
                addGiftMarker(model, nearby, markerView, bundle);
                loadingView.setVisibility(View.GONE);
                loadFinished = true;
            }
        }
    }

    private void showInfoWindows() {
        // Nothing changes when there is no snapshot. Otherwise the shown window is hidden and a
        // window is shown for every nearby gift in the last completed load.
        if (giftsBackup != null && giftsBackup.size() > 0) {
            hideInfoWindow();
            for (CtripGiftModel model : giftsBackup) {
                showGiftInfoWindow(model);
            }
        }
    }

    private void addGiftMarker(final CtripGiftModel model, final boolean nearby, View markerView, Bundle bundle) {
        // Nearby gifts also get their info window. locationType 0 keeps the default coordinate
        // frame; any other value marks the point as GPS.
        if (markerView != null) {
            if (nearby) {
                showGiftInfoWindow(model);
            }
            CtripMarker marker;
            if (model.getLocationType() == 0) {
                marker = addSpecialMarker(new CtripLatLng(model.getLatitude(), model.getLongitude()), markerView, bundle);
            } else {
                marker = addSpecialMarker(new CtripLatLng(model.getLatitude(), model.getLongitude(), CtripLatLng.CTLatLngType.GPS), markerView, bundle);
            }
            markers.add(marker);
        }
    }

    private View createPoiView(final POIModel model, Bitmap imageBitmap) {
        View result = null;
        // The view is built only in entrance-tab mode or when a bitmap arrived. It returns null
        // when the POI has no name, so unnamed POIs get no marker.
        if (!TextUtils.isEmpty(entranceTab) || imageBitmap != null) {
            result = LayoutInflater.from(this).inflate(R.layout.ar_poi_view, null);
            ImageView poiIcon = result.findViewById(R.id.ar_poi_icon);
            TextView poiText = result.findViewById(R.id.ar_poi_text);
            if (!StringUtil.emptyOrNull(model.showName)) {
                poiText.setText(model.showName);
            } else {
                return null;
            }
            if (imageBitmap == null) {
                poiIcon.setImageResource(R.drawable.ar_hi_map);
            } else {
                poiIcon.setImageBitmap(imageBitmap);
            }
        }
        return result;
    }

    private void addPoiMarker(final POIModel model, Bitmap imageBitmap) {
        View markView = createPoiView(model, imageBitmap);
        if (markView != null) {

            CtripMarker marker;
            if (model.locationType == 0) {
                marker = addSpecialMarker(new CtripLatLng(model.latitude, model.longitude), markView, new Bundle());
            } else {
                marker = addSpecialMarker(new CtripLatLng(model.latitude, model.longitude, CtripLatLng.CTLatLngType.GPS), markView, new Bundle());
            }
            // POI markers go to the front of the list; clearMarkers removes them the same way as
            // gift markers.
            markers.add(0, marker);
        }
    }

    private void showGiftInfoWindow(final CtripGiftModel gift) {
        if (gift != null) {
            // Only gifts within catching distance get a window. All windows reuse one inflated
            // popView and sit 53 dp above the gift point.
            if (isGiftNearby(gift)) {
                if (popView == null) {
                    popView = View.inflate(this, R.layout.ar_map_pop, null);
                }
                int yOffset = -ResoucesUtils.getPixelFromDip(this, 53);
                CtripLatLng location;
                if (gift.getLocationType() == 0) {
                    location = new CtripLatLng(gift.getLatitude(), gift.getLongitude());
                } else {
                    location = new CtripLatLng(gift.getLatitude(), gift.getLongitude(), CtripLatLng.CTLatLngType.GPS);
                }
                addInfoWindow(popView, location, yOffset, new InfoWindow.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick() {
                        //底部气泡点击事件
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("Gettable", "T");
                        map.put("EventsID", activityId);
                        map.put("GiftID", gift.getGiftID());
                        map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
                        CTCoordinate2D lastLocation = CTLocationUtil.getCachedCoordinate();
                        if (lastLocation != null) {
                            map.put("Latitude", lastLocation.latitude);
                            map.put("Longitude", lastLocation.longitude);
                        } else if (userLocation != null) {
                            map.put("Latitude", userLocation.latitude);
                            map.put("Longitude", userLocation.longitude);
                        }
                        CtripActionLogUtil.logCode(RegisterScanCaptorView, map);
                        selectedGift = gift;
                        requestCameraPermission(PERMISSION_REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA});
                        riskVerify(activityId, "CP0049001", selectedGift.getDistributionID() + "", selectedGift);
                    }

                });
                infoWindowCount++;
            }
        }
    }

    private void openArActivity(Bundle bundle) {
        // Request code 0 is what onActivityResult checks for when the AR screen returns.
        Intent intent = new Intent(this, CtripARActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.common_anim_dialog_alpha_in,
                R.anim.common_anim_dialog_alpha_out);
    }

    //判断礼物点是否在捕捉距离之内
    private boolean isGiftNearby(CtripGiftModel model) {
        // The distance is truncated to an int before the comparison, so a value of 29.9 counts as
        // 29.
        int distance = (int) AngleUtil.getDistance(userLatitude, userLongitude, model.getLatitude(), model.getLongitude());
        return distance <= ARConstant.CAN_CATCH_DISTANCE;
    }

    // 判断礼物是否已经捕捉过
    private boolean shouldShowGift(CtripGiftModel model) {
        // The key is distributionID and distributionType joined by a dash, e.g. ID 12 and type 1
        // give "12-1". A key in catchDataList always hides the gift. Otherwise repeatable gifts
        // are shown, and others are hidden when the key appears, case-insensitively, in the
        // comma-separated "distribution_id_list" preference. A null model is never shown.
        if (model != null) {
            Iterator<String> iterator = catchDataList.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if ((model.getDistributionID() + "-" + model.getDistributionType()).equals(next)) {
                    return false;
                }
            }
            if (model.isRepeat()) {
                return true;
            }

            String dataString = (String) SharedPreferenceUtil.get(this, "distribution_id_list", "");
            if (TextUtils.isEmpty(dataString)) {
                return true;
            }
            String current = model.getDistributionID() + "-" + model.getDistributionType();
            String[] dataArray = dataString.split(",");
            for (int i = 0; i < dataArray.length; i++) {
                if (current.equalsIgnoreCase(dataArray[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    // AR-Data: 带有一个确定按钮的提示Dialog
    private void showSingleDialog(String dialogContent, String buttonText, String tag) {
        // The button press comes back through onSingleBtnClick with the same tag, which decides
        // what happens next.
        final CtripDialogExchangeModel.CtripDialogExchangeModelBuilder builder =
                new CtripDialogExchangeModel.CtripDialogExchangeModelBuilder(CtripDialogType.SINGLE, tag);
        builder.setBackable(true).setSpaceable(false).setDialogContext(dialogContent);
        builder.setSingleText(buttonText);
        CtripDialogManager.showDialogFragment(getSupportFragmentManager(), builder.creat(), null, this);
    }

    // AR-Data: 获取设备方向信息回调接口，刷新当前方位角
    @Override
    public void onOrientationChanged(float currentOrientation) {
        // Subtracts 45° and wraps into 0 to 360: a raw 90 gives 45, a raw 30 gives 345. The dot is
        // updated only when converting userLocation yields a position.
        float angle;
        if (currentOrientation >= 45f)
            angle = currentOrientation - 45f;
        else
            angle = (currentOrientation - 45f + 360);

        orientation = angle;
        LatLng newPosition = CtripBaiduMapUtil.convertAmapToBaidu(userLocation);
        if (newPosition != null) {
            MyLocationData locData = new MyLocationData.Builder().accuracy(ARConstant.CAN_CATCH_DISTANCE)
                    .direction(orientation).latitude(newPosition.latitude)
                    .longitude(newPosition.longitude).build();
            mBaiduMap.setMyLocationData(locData);
        }
    }

    @Override
    public void onMarkerClick(final CtripMarker marker) {
        // Only gift markers carry a "gitmodel" extra. POI markers have an empty bundle, so tapping
        // them does nothing. A gift in range starts a catch; one out of range shows a tip dialog
        // tagged "click_marker".
        final CtripGiftModel gift = (CtripGiftModel) marker.getExtraInfo().getSerializable("gitmodel");
        if (gift != null) {
            boolean canGet = isGiftNearby(gift);
            HashMap<String, Object> map = new HashMap<>();
            if (canGet) {
                map.put("Gettable", "T");
            } else {
                map.put("Gettable", "F");
            }
            map.put("EventsID", activityId);
            map.put("GiftID", gift.getGiftID());
            map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
            CTCoordinate2D lastLocation = CTLocationUtil.getCachedCoordinate();
            if (lastLocation != null) {
                map.put("Latitude", lastLocation.latitude);
                map.put("Longitude", lastLocation.longitude);
            } else if (userLocation != null) {
                map.put("Latitude", userLocation.latitude);
                map.put("Longitude", userLocation.longitude);
            }
            CtripActionLogUtil.logCode(RegisterScanCaptorView, map);
            if (canGet) {
                selectedGift = gift;
                requestCameraPermission(PERMISSION_REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA});
                riskVerify(activityId, "CP0049001", selectedGift.getDistributionID() + "", selectedGift);
            } else {
                String dialogContent = CtripBaseApplication.getInstance().getString(R.string.ar_click_marker_tip);
                String dialogBtn = CtripBaseApplication.getInstance().getString(R.string.ar_fresh_map_confirm);
                showSingleDialog(dialogContent, dialogBtn, "click_marker");
            }
        }
    }

    // AR-Data:点击重新刷新地图
    @Override
    public void onSingleBtnClick(String dialogTag) {
        // "refresh_map" recentres, reloads and restarts the five-minute timer. "out_range" and
        // "ar_not_in" close the page.
        if ("click_marker".equals(dialogTag)) {
            super.onSingleBtnClick(dialogTag);
        } else if ("refresh_map".equals(dialogTag)) {
            refreshMap(true, true);
            refreshHandler.restartRefresh();
        } else if ("out_range".equals(dialogTag)) {
            finish();
        } else if ("ar_not_in".equals(dialogTag)) {
            finish();
        }
    }


    private void requestCameraPermission(int requestCode, String... permissions) {
        // The rationale callback in permissionListener requests the permissions directly, and a
        // camera grant opens the AR screen for selectedGift.
        PermissionsDispatcher.checkPermissions(this, requestCode, permissionListener, false, permissions);
    }

    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionsGranted(int requestCode, int[] grantedResult, String... permissions) {
            // A camera grant opens the AR screen with the selected gift, the user's coordinates
            // and the activity id. A location grant restarts location updates.
            if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
                if (permissions != null && permissions.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (Manifest.permission.CAMERA.equalsIgnoreCase(permissions[i])) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("giftModel", selectedGift);
                            bundle.putDouble("latitude", userLatitude);
                            bundle.putDouble("longitude", userLongitude);
                            bundle.putLong("LBSActivityID", activityId);
                            openArActivity(bundle);
                        }
                    }
                }
            } else if (requestCode == PERMISSION_REQUEST_CODE_LOCATION) {
                startLocation();
            }
        }

        @Override
        public void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions) {

        }

        @Override
        public void onShowRequestPermissionRationale(int requestCode, boolean isFirstFail, String... permissions) {

            if (permissions != null && permissions.length > 0) {
                PermissionsDispatcher.requestPermissions(CtripARMapActivity.this, requestCode, permissions);
            }
        }

        @Override
        public void onPermissionsError(int requestCode, int[] grantResults, String s, String... permissions) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The system result for the camera code opens the AR screen only when CAMERA was granted.
        // Other request codes go to the base class.
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            if (permissions != null && permissions.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.CAMERA.equalsIgnoreCase(permissions[i])
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("giftModel", selectedGift);
                        bundle.putDouble("latitude", userLatitude);
                        bundle.putDouble("longitude", userLongitude);
                        bundle.putLong("LBSActivityID", activityId);
                        openArActivity(bundle);
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // AR-Data:从AR页返回后刷新地图上的礼物
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful return from the AR screen. The "add" text is shown for 500 ms
        // when an achievement URL exists. gifts is refilled from giftsBackup, and markers are
        // rebuilt from the image pipeline. The counters were already zeroed by onGiftsLoaded.
        // Gifts whose keys were added through addCatchData are then dropped by shouldShowGift.
        if (Activity.RESULT_OK == resultCode && 0 == requestCode) {
            if (data == null) {
                return;
            }
            final CtripGiftModel gift = (CtripGiftModel) data.getSerializableExtra("giftmodel");
            if (!TextUtils.isEmpty(achievementUrl)) {
                addText.setVisibility(View.VISIBLE);
                addText.startAnimation(gotAnimation);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addText.setVisibility(View.GONE);
                    }
                }, 500);
            }

            gifts.clear();
            gifts.addAll(giftsBackup);
            if (giftsBackup != null) {
                giftsBackup.clear();
            }
            for (CtripGiftModel model : gifts) {
                if (gift.getDistributionID() == model.getDistributionID() && gift.getDistributionType() == model.getDistributionType()) {
                    gifts.remove(gift);
                    break;
                }
            }
            // Clearing loadFinished lets the image callbacks count again and call onGiftsLoaded
            // for this redraw.
            loadFinished = false;
            clearMarkers();
            loadPoiImages();
            loadGiftImages();
        }
    }

    /**
     * Static so a catch recorded elsewhere hides that gift from any later load of this screen.
     */
    public static void addCatchData(String data) {
        catchDataList.add(data);
    }


    /**
     * The handler posts itself as the runnable, and when run it shows the "refresh_map" dialog.
     * The delay is 5 × 60 × 1000 = 300000 ms.
     */
    private class RefreshHandler extends Handler implements Runnable {
        public void cancelRefresh() {
            // Removes every pending message and callback on this handler, not just the prompt.
            removeCallbacksAndMessages(null);
        }

        public void scheduleRefresh() {
            // Cancels first so that repeated starts never queue two prompts.
            cancelRefresh();
            postDelayed(this, 5 * 60 * 1000);
        }

        @Override
        public void run() {
            String dialogContent = CtripBaseApplication.getInstance().getString(R.string.ar_fresh_map_tip);
            String dialogBtn = CtripBaseApplication.getInstance().getString(R.string.ar_fresh_map);
            showSingleDialog(dialogContent, dialogBtn, "refresh_map");
        }

        public void restartRefresh() {
            // Removes only the prompt runnable before posting it again, so the timer restarts from
            // now.
            refreshHandler.removeCallbacks(refreshHandler);
            refreshHandler.postDelayed(refreshHandler, 5 * 60 * 1000); //多少毫秒之后重新加载地图
        }
    }

    private void updateEntrances() {
        // Each entrance button is hidden when both its URLs are empty. Its label is hidden when no
        // title is stored. The values come from shared preferences, so this reflects whatever the
        // last list request stored there.
        achievementUrl = (String) SharedPreferenceUtil.get(this, "achievementUrl", "");
        activityHomeUrl = (String) SharedPreferenceUtil.get(this, "activityHomeUrl", "");
        achievementNewUrl = (String) SharedPreferenceUtil.get(this, "achievementUrlNew", "");
        activityHomeNewUrl = (String) SharedPreferenceUtil.get(this, "activityHomeUrlNew", "");
        if (StringUtil.emptyOrNull(achievementNewUrl) && StringUtil.emptyOrNull(achievementUrl)) {
            mapGotView.setVisibility(View.GONE);
        } else {
            mapGotView.setVisibility(View.VISIBLE);
            String title = (String) SharedPreferenceUtil.get(this, "achievementTitle", "");
            if (TextUtils.isEmpty(title)) {
                ((TextView) findViewById(R.id.ar_map_got_text)).setText("");
                findViewById(R.id.ar_map_got_text).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.ar_map_got_text)).setText(title);
                findViewById(R.id.ar_map_got_text).setVisibility(View.VISIBLE);
            }
        }
        if (StringUtil.emptyOrNull(activityHomeNewUrl) && StringUtil.emptyOrNull(activityHomeUrl)) {
            mapMessageView.setVisibility(View.GONE);
        } else {
            mapMessageView.setVisibility(View.VISIBLE);
            String title = (String) SharedPreferenceUtil.get(this, "activityHomeTitle", "");
            if (TextUtils.isEmpty(title)) {
                ((TextView) findViewById(R.id.ar_map_message_text)).setText("");
                findViewById(R.id.ar_map_message_text).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.ar_map_message_text)).setText(title);
                findViewById(R.id.ar_map_message_text).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Drops the first 6 and last 7 characters and parses the rest as a long. Inputs of 13
     * characters or fewer, null input, or a non-numeric middle give 0. For example,
     * "abcdef123ghijklm" (16 characters) keeps substring(6, 9), which is "123", and returns 123.
     */
    public static long parseLongFromDataTime(String dataTime) {
        long result = 0;
        if (dataTime != null && dataTime.length() > 13) {
            try {
                // 去掉前 6 个字符和后 7 个字符，取中间的毫秒数
                String time = dataTime.substring(6, dataTime.length() - 7);
                result = Long.parseLong(time);
            } catch (Exception e) {

            }
        }
        return result;
    }

    private View createGiftView(final Bitmap imageBitmap) {
        View result = null;

        // Returns null unless in entrance-tab mode or a bitmap is given. With no bitmap, the
        // default icon is used.
        if (!TextUtils.isEmpty(entranceTab) || imageBitmap != null) {
            result = LayoutInflater.from(this).inflate(R.layout.ar_marker_view, null);
            ImageView targetView = result.findViewById(R.id.marker_target);
            if (imageBitmap == null) {
                targetView.setImageResource(R.drawable.ar_hi_map);
            } else {
                targetView.setImageBitmap(imageBitmap);
            }
        }
        return result;
    }

    public void showDialog() {
        // Shows a short toast instead of a dialog.
        showToast("加载中...");
    }

    public void hiddenDialog() {
    }

    private void showToast(String msg) {
        // Empty or null messages are skipped.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void setPersentData(int size) {
        // Each gift counts three images and each POI one, using integer division capped at 100.
        // For example, 2 gifts and 1 POI with 2 static, 2 can-get, 1 gift and 0 POI images loaded
        // gives 500 / 7 = 71, shown as "71%". With no POIs and no gifts it shows "0%".
        int persent = 0;
        if (poiList == null || poiList.size() == 0) {
            if (size == 0) {
                percentText.setText("0%");
            } else {
                persent = (loadedStaticImageCount + loadedCanGetImageCount + loadedGiftImageCount) * 100 / (size * 3);
                persent = persent < 100 ? persent : 100;
                percentText.setText(persent + "%");
            }
        } else {
            persent = (loadedStaticImageCount + loadedCanGetImageCount + loadedGiftImageCount + loadedPoiImageCount) * 100 / (size * 3 + poiList.size());
            persent = persent < 100 ? persent : 100;
            percentText.setText(persent + "%");
        }
    }

    public void riskVerify(long activityId, String cfKey, String giftId, CtripGiftModel giftModel) {
        // Each call gets a new AR_ID before starting the anti-cheat request with the user's
        // current coordinates, the activity id and the gift's distribution id.
        AR_ID = UUID.randomUUID().toString();
        new RiskVerifyManager().startAntiCheatRequest(activityId, userLatitude, userLongitude,
                cfKey, giftId, giftModel, new RiskVerifyManager.AntiCheckListener() {
                    @Override
                    public void onCheckSuccess() {
                    }

                    @Override
                    public void onCheckError() {
                    }

                    @Override
                    public void onCheckRisk() {
                    }
                });
    }
}
