/*
 * Talks to a remote AR gift service in three ways: it fetches an activity's gift and POI list
 * together with its configuration, it submits a capture of one gift, and it fetches the user's
 * capture records. Each request puts user and client IDs plus call parameters into a JSON object.
 * That object is turned into UTF-8 bytes, passed through EncodeUtil.Encode, Base64-encoded into a
 * "body" field next to a standard "head", and posted asynchronously; decodeResponse reverses these
 * steps for replies. Results reach callers through their callback interfaces. The gift-list path
 * also rebuilds the singleton's lists, clears and rewrites a fixed set of SharedPreferences keys,
 * and may change ARConstant.CAN_CATCH_DISTANCE.
 */
package ctrip.android.ar.manager;

import android.text.TextUtils;
import android.util.Base64;

import ctrip.android.ar.bus.ARConstant;
import ctrip.android.ar.map.CtripARMapActivity;
import ctrip.android.basebusiness.env.Env;
import ctrip.android.http.CtripHTTPCallbackV2;
import ctrip.android.http.CtripHTTPClientV2;
import ctrip.android.http.CtripHttpFailure;
import ctrip.android.http.CtripHttpResponse;
import ctrip.android.location.CTCoordinate2D;
import ctrip.android.location.CTCtripCity;
import ctrip.android.location.CTLocationUtil;
import ctrip.android.service.clientinfo.ClientID;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.login.User;
import ctrip.business.map.CtripLatLng;
import ctrip.foundation.sp.SharedPreferenceUtil;
import ctrip.foundation.util.EncodeUtil;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.StringUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CtripArGiftManager {
    /**
     * Created lazily by getInstance; every caller shares this one object and so shares the list
     * fields below.
     */
    private static CtripArGiftManager instance = null;
    /**
     * Passed to all three asyncPostWithTimeout calls, so each request gets 5000 ms, that is 5
     * seconds.
     */
    private final int timeoutMillis = 5000;
    /**
     * Holds only the tag of the latest gift-list request, so cancelListRequest can cancel just
     * that request; capture requests keep no tag and cannot be cancelled here.
     */
    private String listRequestTag;
    /**
     * Static and set once by the first constructor call; every request method uses it without a
     * null check.
     */
    private static CtripHTTPClientV2 httpClient;
    private ArrayList<CtripGiftModel> giftList;//礼品对象集合
    private ArrayList<POIModel> poiList;//poi集合
    /**
     * Replaced on each successful getCaptureList response and handed to its callback.
     */
    private ArrayList<CtripCaptureModel> captureList;

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static CtripArGiftManager getInstance() {
        if (instance == null) {
            synchronized (CtripArGiftManager.class) {
                if (instance == null) {
                    instance = new CtripArGiftManager();
                }
            }
        }
        return instance;
    }


    private CtripArGiftManager() {
        if (httpClient == null)
            httpClient = CtripHTTPClientV2.getInstance();
    }

    /**
     * Error covers transport, read and parse failures and a non-"Success" Ack; Forbidden comes
     * only from parseConfig, when the decoded reply has no lBSConfigItem.
     */
    public enum ServiceState {
        Forbidden,
        Success,
        Error
    }

    /**
     * gifts and pois are null on Error, and also on success when the reply held no entries of that
     * kind.
     */
    public interface GiftListCallback {
        void callback(ServiceState state, ArrayList<CtripGiftModel> gifts, ArrayList<POIModel> pois);
    }

    /**
     * 取得配置文件以及礼品列表
     */
    public void getArGiftList(CtripLatLng coordinate, boolean isGaodeCoordinate, final long lBSActivityID, final GiftListCallback callback) {
        // Chooses the endpoint by environment. A FAT test build uses the FAT host; a UAT build
        // uses the UAT host unless Env.isProEnv also holds, in which case it uses production. A
        // test build that is neither FAT nor UAT keeps the empty URL. Outside test builds,
        // Env.isBaolei adds the isBastionRequest=true query flag to the production URL.
        String url = "";
        if (Env.isTestEnv()) {
            if (Env.isFAT()) {
                url = "http://m.fat.staging.example/restapi/soa2/12972/json/encGetGiftListNew";
            } else if (Env.isUAT()) {
                url = "http://m.uat.staging.example/restapi/soa2/12972/json/encGetGiftListNew";
                if (Env.isProEnv()) {
                    url = "https://m.service.example/restapi/soa2/12972/json/encGetGiftListNew";
                }
            }
        } else {
            if (Env.isBaolei()) {
                url = "https://m.service.example/restapi/soa2/12972/json/encGetGiftListNew?isBastionRequest=true";
            } else {
                url = "https://m.service.example/restapi/soa2/12972/json/encGetGiftListNew";
            }
        }

        // obj is the envelope that is sent; encObj carries the parameters and only travels in
        // encoded form inside obj's body.
        JSONObject obj = new JSONObject();
        JSONObject encObj = new JSONObject();
        try {
            obj.put("head", CtripHTTPClientV2.buildRequestHead(null));
            encObj.put("uID", User.getUserID());
            encObj.put("clientID", ClientID.getClientID());
            encObj.put("lBSActivityID", lBSActivityID);
            // The position is optional; with a null coordinate the request carries no longitude,
            // latitude or locationType.
            if (coordinate != null) {
                encObj.put("longitude", coordinate.longitude);
                encObj.put("latitude", coordinate.latitude);
                // isGaodeCoordinate true sends locationType 0, false sends 1.
                encObj.put("locationType", isGaodeCoordinate ? 0 : 1);
            }
            // UTF-8 bytes go through EncodeUtil.Encode and then Base64 with NO_WRAP, so the body
            // is one line with no line breaks; decodeResponse undoes the same steps in reverse.
            byte[] bodyData = EncodeUtil.Encode(encObj.toString().getBytes(Charset.forName("UTF-8")));
            obj.put("body", Base64.encodeToString(bodyData, Base64.NO_WRAP));
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null)
                callback.callback(ServiceState.Error, null, null);
        }


        // The returned tag is kept so a later cancelListRequest call can stop this request.
        listRequestTag = httpClient.asyncPostWithTimeout(url, obj.toString(), new CtripHTTPCallbackV2() {
            @Override
            public void onFailure(CtripHttpFailure failure) {
                if (callback != null)
                    callback.callback(ServiceState.Error, null, null);
            }

            @Override
            public void onResponse(CtripHttpResponse response) {
                String message = null;
                try {
                    // Reads the whole body as UTF-8; an IOException from the read skips to the
                    // outer catch.
                    message = new String(response.getResponse().body().bytes(), "utf-8");
                    try {
                        JSONObject responseObject = new JSONObject(message);
                        // The status is read from the outer, unencoded envelope, while the gift
                        // data comes from the decoded body parsed two lines below.
                        JSONObject ResponseStatusObject = responseObject.optJSONObject("ResponseStatus");
                        String Ack = ResponseStatusObject.optString("Ack");
                        String responseMessage = decodeResponse(message);
                        JSONObject json = new JSONObject(responseMessage);
                        // Only an exact, case-sensitive "Success" counts; any other Ack, or an
                        // empty one, reports Error.
                        if (!StringUtil.emptyOrNull(Ack) && Ack.equals("Success")) {
                            // Cleared so that a response without gifts or POIs returns null instead
                            // of the previous call's list.
                            giftList = null;
                            poiList = null;
                            //gift转换为对象
                            JSONArray giftArray = json.optJSONArray("giftList");
                            //获取合法的POI数据集
                            JSONArray POIArray = json.optJSONArray("poiList");
                            if (giftArray != null && giftArray.length() > 0) {
                                giftList = new ArrayList<>();
                                for (int i = 0; i < giftArray.length(); i++) {
                                    // optJSONObject returns null for an entry that is not an
                                    // object, and such gift entries are skipped.
                                    JSONObject giftJson = giftArray.optJSONObject(i);
                                    CtripGiftModel giftModel = new CtripGiftModel();
                                    if (giftJson != null) {
                                        // Missing fields fall back to org.json defaults: 0 for
                                        // numbers, "" for strings, false for booleans, and NaN for
                                        // optDouble.
                                        giftModel.setGiftID(giftJson.optLong("giftID"));
                                        giftModel.setlBSActivityID(giftJson.optLong("lBSActivityID"));
                                        giftModel.setName(giftJson.optString("name"));
                                        giftModel.setDescription(giftJson.optString("description"));
                                        giftModel.setTagImageUrl(giftJson.optString("tagImageUrl"));
                                        giftModel.setImageUrl(giftJson.optString("imageUrl"));
                                        giftModel.setModelUrl(giftJson.optString("modelUrl"));
                                        giftModel.setGiftType(giftJson.optString("giftType"));
                                        giftModel.setImageType(giftJson.optString("imageType"));
                                        giftModel.setOriginalQuantity(giftJson.optInt("originalQuantity"));
                                        giftModel.setCurrentQuantity(giftJson.optInt("currentQuantity"));
                                        giftModel.setLatitude(giftJson.optDouble("latitude"));
                                        giftModel.setLongitude(giftJson.optDouble("longitude"));
                                        giftModel.setRadius(giftJson.optInt("radius"));
                                        giftModel.setEnable(giftJson.optBoolean("isEnable"));
                                        giftModel.setStartTime(giftJson.optString("startTime"));
                                        giftModel.setEndTime(giftJson.optString("endTime"));
                                        giftModel.setDistributionID(giftJson.optLong("distributionID"));
                                        giftModel.setDistributionType(giftJson.optInt("distributionType"));
                                        giftModel.setTagImageCanGetUrl(giftJson.optString("tagImageCanGetUrl"));
                                        giftModel.setTagImageStaticUrl(giftJson.optString("tagImageStaticUrl"));
                                        giftModel.setIsRepeat(giftJson.optBoolean("isRepeat"));
                                        giftModel.setGiftDataEx(giftJson.optString("giftDataEx"));
                                        giftModel.setPositionDataShow(giftJson.optString("positionDataShow"));
                                        giftModel.setPositionDataEx(giftJson.optString("positionDataEx"));
                                        giftModel.setLocationType(giftJson.optInt("locationType"));
                                        giftList.add(giftModel);
                                    }
                                }
                            }
                            // Unlike the gift loop, add sits outside the null check here, so an
                            // entry that is not an object still adds a POIModel with its default
                            // field values.
                            if (POIArray != null && POIArray.length() > 0) {
                                poiList = new ArrayList<>();
                                for (int i = 0; i < POIArray.length(); i++) {
                                    JSONObject poiJson = POIArray.optJSONObject(i);
                                    POIModel poiModel = new POIModel();
                                    if (poiJson != null) {
                                        poiModel.poiId = poiJson.optLong("poiID");
                                        poiModel.IBSActivityID = poiJson.optLong("IBSActivityID");
                                        poiModel.showName = poiJson.optString("showName");
                                        poiModel.showPic = poiJson.optString("showPic");
                                        poiModel.status = poiJson.optInt("status");
                                        poiModel.longitude = poiJson.optDouble("longitude");
                                        poiModel.latitude = poiJson.optDouble("latitude");
                                        poiModel.uuid = poiJson.optString("uuid");
                                        poiModel.poiInfo = poiJson.optString("poiInfo");
                                        poiModel.dataExtend = poiJson.optString("dataExtend");
                                        poiModel.locationType = poiJson.optInt("locationType");
                                    }
                                    poiList.add(poiModel);
                                }
                            }
                            // Clears the stored configuration keys before parseConfig writes them,
                            // so values from an earlier activity do not survive when this reply
                            // has no gifts or no lBSConfigItem.
                            resetData();
                            // Must run after giftList is rebuilt, because parseConfig stores most
                            // of its settings only when giftList is non-empty. A Forbidden result
                            // still hands over the parsed gifts and POIs.
                            ServiceState state = parseConfig(json);
                            if (callback != null)
                                callback.callback(state, giftList, poiList);
                        } else {
                            if (callback != null)
                                callback.callback(ServiceState.Error, null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (callback != null)
                            callback.callback(ServiceState.Error, null, null);
                    }
                } catch (IOException ex) {
                    // The body could not be read, for example when the connection dropped.
                    ex.printStackTrace();
                    if (callback != null)
                        callback.callback(ServiceState.Error, null, null);
                } catch (Throwable ex) {
                    throw sneakyThrow(ex);
                }
            }
        }, timeoutMillis);
    }

    /**
     * Does nothing before the first gift-list request or when that request returned an empty tag;
     * a failure while cancelling is only logged.
     */
    public void cancelListRequest() {
        if (httpClient != null && !TextUtils.isEmpty(listRequestTag)) {
            try {
                httpClient.cancelRequest(listRequestTag);
                LogUtil.e("ar_hot", "cancel on thread!");
            } catch (Exception ex) {
                LogUtil.e("ar_hot", "cancel on thread Exception" + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Static, so it can be called without the singleton. It writes blanks of the right type to
     * every key parseConfig writes inside its giftList branch: 0L for districtID, 0.0d for the
     * coordinates and 0 for the radius. achievementUrl and activityHomeUrl are not among them.
     */
    public static void resetData() {
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "NoticeDescription", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "achievementUrlNew", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityHomeUrlNew", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "achievementTitle", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityHomeTitle", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ViewMyResultButtonText", "");

        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityDataShare", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityDataPlay", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityDataExtend", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "districtName", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "districtID", 0L);
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "districtData", "");

        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_latitude", 0.0d);
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_longitude", 0.0d);


        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_radius", 0);
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_startTime", "");
        SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_endTime", "");

    }

    /**
     * Returns Error only for a null json, which cannot happen from the call above because that
     * object was just constructed. Otherwise it returns Success when lBSConfigItem exists and
     * Forbidden when it does not.
     */
    private ServiceState parseConfig(JSONObject json) {
        if (json == null)
            return ServiceState.Error;
        ServiceState state = ServiceState.Success;

        JSONObject LBSConfigItemObject = json.optJSONObject("lBSConfigItem");
        if (LBSConfigItemObject != null) {
            String achievementUrl = LBSConfigItemObject.optString("achieveUrl");
            String activityHomeUrl = LBSConfigItemObject.optString("url");
            // These two URLs are written whenever lBSConfigItem exists, even when the gift list is
            // empty, and resetData never clears them.
            SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "achievementUrl", achievementUrl);
            SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityHomeUrl", activityHomeUrl);
            // With no gifts, the remaining keys keep the blanks resetData wrote just before.
            if (giftList != null && giftList.size() > 0) {
                // optDouble gives NaN when the key is missing, so NaN can be stored as ar_latitude
                // or ar_longitude.
                double latitude = LBSConfigItemObject.optDouble("latitude");
                double longitude = LBSConfigItemObject.optDouble("longitude");
                int radius = LBSConfigItemObject.optInt("radius");
                String startTime = LBSConfigItemObject.optString("startTime");
                String endTime = LBSConfigItemObject.optString("endTime");
                long districtID = LBSConfigItemObject.optLong("districtID");
                String activityDataShare = LBSConfigItemObject.optString("activityDataShare");
                String activityDataPlay = LBSConfigItemObject.optString("activityDataPlay");
                
                try {
                    // activityDataPlay is itself a JSON string. When it is empty or invalid, the
                    // constructor throws and CAN_CATCH_DISTANCE keeps its previous value. For
                    // example, {"caputureDistance":40} sets 40, and {} sets the default of 25. The
                    // key is spelled as it stands.
                    JSONObject activityDataPlayObject = new JSONObject(activityDataPlay);
                    if (activityDataPlayObject != null) {
                        ARConstant.CAN_CATCH_DISTANCE = activityDataPlayObject.optInt("caputureDistance", 25);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                String activityDataExtend = LBSConfigItemObject.optString("activityDataExtend");
                String districtName = LBSConfigItemObject.optString("districtName");
                String districtData = LBSConfigItemObject.optString("districtData");
                try {
                    // districtData is a nested JSON string. If it does not parse, the five keys
                    // below stay blank, and the raw string is still stored further down.
                    JSONObject districtData_Object = new JSONObject(districtData);
                    SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "NoticeDescription", districtData_Object.optString("NoticeDescription"));
                    SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "achievementUrlNew", districtData_Object.optString("AchievementUrlNew"));
                    SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityHomeUrlNew", districtData_Object.optString("ActivityHomeUrlNew"));
                    SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "achievementTitle", districtData_Object.optString("AchievementTitle"));
                    SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityHomeTitle", districtData_Object.optString("ActivityHomeTitle"));

                } catch (Exception ignored) {
                }
                try {
                    // Same approach for activityDataExtend: only ViewMyResultButtonText is pulled
                    // out, and a parse failure leaves it blank.
                    JSONObject activityDataExtend_Object = new JSONObject(activityDataExtend);
                    SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ViewMyResultButtonText", activityDataExtend_Object.optString("ViewMyResultButtonText"));
                } catch (Exception ignored) {
                }

                // The raw strings are stored as well as the fields taken from them, so readers can
                // parse them again.
                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityDataShare", activityDataShare);
                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityDataPlay", activityDataPlay);
                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "activityDataExtend", activityDataExtend);
                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "districtName", districtName);
                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "districtID", districtID);
                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "districtData", districtData);

                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_latitude", latitude);
                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_longitude", longitude);

                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_radius", radius);
                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_startTime", startTime);
                SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "ar_endTime", endTime);
            }
        } else {
            state = ServiceState.Forbidden;
        }
        return state;
    }


    /**
     * Exactly one method is called per reply path: callback(true) on success, hasRisk when a
     * failed capture carries a riskResult whose result is false, and callback(false) for every
     * other failure.
     */
    public interface CaptureCallBack {
        void callback(boolean result);

        void hasRisk();
    }

    /**
     * 捕获远程对象
     */
    public void captureObject(long giftID, long lbsActivityID, long distributionID,
                              final int distributionType, final int locationType, final CaptureCallBack callback) {
        // Uses the same environment selection as getArGiftList, pointed at the capture endpoint.
        String url = "";
        if (Env.isTestEnv()) {
            if (Env.isFAT()) {
                url = "http://m.fat.staging.example/restapi/soa2/12972/json/encCaptureObjectNew";
            } else if (Env.isUAT()) {
                url = "http://m.uat.staging.example/restapi/soa2/12972/json/encCaptureObjectNew";
                if (Env.isProEnv()) {
                    url = "https://m.service.example/restapi/soa2/12972/json/encCaptureObjectNew";
                }
            }
        } else {
            if (Env.isBaolei()) {
                url = "https://m.service.example/restapi/soa2/12972/json/encCaptureObjectNew?isBastionRequest=true";
            } else {
                url = "https://m.service.example/restapi/soa2/12972/json/encCaptureObjectNew";
            }
        }
        JSONObject obj = new JSONObject();
        JSONObject encObj = new JSONObject();
        try {
            obj.put("head", CtripHTTPClientV2.buildRequestHead(null));
            encObj.put("uID", User.getUserID());
            encObj.put("clientID", ClientID.getClientID());
            encObj.put("lBSActivityID", lbsActivityID);
            encObj.put("giftID", giftID);
            encObj.put("distributionID", distributionID);
            encObj.put("distributionType", distributionType);
            // arID is read from the static CtripARMapActivity.AR_ID at the moment of the call.
            encObj.put("arID", CtripARMapActivity.AR_ID);
            encObj.put("locationType", locationType);
            // Adds the cached coordinate and city to encObj before it is encoded, so the location
            // travels inside the encoded body.
            attachLocation(encObj);
            byte[] bodyData = EncodeUtil.Encode(encObj.toString().getBytes(Charset.forName("UTF-8")));
            obj.put("body", Base64.encodeToString(bodyData, Base64.NO_WRAP));
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null)
                callback.callback(false);
        }
        //http请求
        httpClient.asyncPostWithTimeout(url, obj.toString(), new CtripHTTPCallbackV2() {
            @Override
            public void onFailure(CtripHttpFailure failure) {
                if (callback != null)
                    callback.callback(false);
            }

            @Override
            public void onResponse(CtripHttpResponse response) {
                String message = null;
                try {
                    message = new String(response.getResponse().body().bytes(), "utf-8");
                    try {
                        //先提取响应对象中的ResponseStatus信息
                        JSONObject mainJson = new JSONObject(message);
                        // ResponseStatus is taken as a string here and parsed below. An empty
                        // value makes that parse throw, and the reply is then reported as
                        // callback(false).
                        String responseStatus = mainJson.optString("ResponseStatus");
                        String responseMessage = decodeResponse(message);
                        //获取body中的信息转换为对象
                        JSONObject json = new JSONObject(responseMessage);

                        JSONObject riskJSON;
                        JSONObject responseJSON;

                        // riskResult is an optional JSON string inside the decoded body; when it
                        // is absent or empty, no risk check happens.
                        final String riskResult = json.optString("riskResult");
                        if (!StringUtil.emptyOrNull(riskResult)) {
                            riskJSON = new JSONObject(riskResult);
                        } else {
                            riskJSON = null;
                        }

                        responseJSON = new JSONObject(responseStatus);

                        String Ack = "";
                        if (responseJSON != null)
                            Ack = responseJSON.optString("Ack");

                        if (!StringUtil.emptyOrNull(Ack) && Ack.equals("Success")) {
                            if (callback != null)
                                callback.callback(true);
                        } else {
                            if (callback != null) {
                                // optBoolean defaults to false, so a riskResult object without a
                                // result key also triggers hasRisk. For example, {"result":false}
                                // calls hasRisk, while {"result":true} calls callback(false).
                                if (riskJSON != null && !riskJSON.optBoolean("result")) {
                                    callback.hasRisk();
                                } else {
                                    callback.callback(false);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (callback != null)
                            callback.callback(false);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if (callback != null)
                        callback.callback(false);
                } catch (Throwable ex) {
                    throw sneakyThrow(ex);
                }
            }
        }, timeoutMillis);
    }

    /**
     * captureList may be null even when result is true, if the reply held no records.
     */
    public interface CaptureListCallBack {
        void callback(boolean result, ArrayList<CtripCaptureModel> captureList);
    }

    /**
     * 查询用户捕获的远程对象列表
     */
    public void getCaptureList(long lbsActivityID, final CaptureListCallBack callback) {
        // Uses the same environment selection as getArGiftList, pointed at the capture-list
        // endpoint.
        String url = "";
        if (Env.isTestEnv()) {
            if (Env.isFAT()) {
                url = "http://m.fat.staging.example/restapi/soa2/12972/json/encGetCaptureListNew";
            } else if (Env.isUAT()) {
                url = "http://m.uat.staging.example/restapi/soa2/12972/json/encGetCaptureListNew";
                if (Env.isProEnv()) {
                    url = "https://m.service.example/restapi/soa2/12972/json/encGetCaptureListNew";
                }
            }
        } else {
            if (Env.isBaolei()) {
                url = "https://m.service.example/restapi/soa2/12972/json/encGetCaptureListNew?isBastionRequest=true";
            } else {
                url = "https://m.service.example/restapi/soa2/12972/json/encGetCaptureListNew";
            }
        }

        JSONObject obj = new JSONObject();
        JSONObject encObj = new JSONObject();
        try {
            obj.put("head", CtripHTTPClientV2.buildRequestHead(null));
            encObj.put("uID", User.getUserID());
            encObj.put("clientID", ClientID.getClientID());
            encObj.put("lBSActivityID", lbsActivityID);
            byte[] bodyData = EncodeUtil.Encode(encObj.toString().getBytes(Charset.forName("UTF-8")));
            obj.put("body", Base64.encodeToString(bodyData, Base64.NO_WRAP));
            // Here attachLocation writes to the outer obj after the body is encoded, so longitude,
            // latitude, cityID and cityName sit beside the body instead of inside it.
            attachLocation(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null)
                callback.callback(false, null);
        }
        //http请求
        httpClient.asyncPostWithTimeout(url, obj.toString(), new CtripHTTPCallbackV2() {
            @Override
            public void onFailure(CtripHttpFailure failure) {
                if (callback != null)
                    callback.callback(false, null);
            }

            @Override
            public void onResponse(CtripHttpResponse response) {
                String message = null;
                try {
                    message = new String(response.getResponse().body().bytes(), "utf-8");
                    try {
                        // This endpoint's status is read from the decoded body under lower-case
                        // keys "responseStatus" and "ack", not from the envelope's
                        // "ResponseStatus"/"Ack" as in the other two calls.
                        String responseMessage = decodeResponse(message);
                        JSONObject json = new JSONObject(responseMessage);

                        JSONObject responseStatusObj;

                        String Ack = "";
                        if (json != null) {
                            responseStatusObj = json.optJSONObject("responseStatus");
                            Ack = responseStatusObj.optString("ack");
                        }

                        if (!StringUtil.emptyOrNull(Ack) && Ack.equals("Success")) {
                            // Reset on each success, so a reply without giftCapturedRecords
                            // reports true with a null list, not the previous records.
                            captureList = null;
                            //gift转换为对象
                            JSONArray giftArray = json.optJSONArray("giftCapturedRecords");
                            if (giftArray != null && giftArray.length() > 0) {
                                captureList = new ArrayList<>();
                                for (int i = 0; i < giftArray.length(); i++) {
                                    JSONObject giftJson = giftArray.optJSONObject(i);
                                    CtripCaptureModel captureModel = new CtripCaptureModel();
                                    // Entries that are not JSON objects are skipped, so the list
                                    // can be shorter than giftArray.
                                    if (giftJson != null) {
                                        captureModel.setRecordID(giftJson.optLong("recordID"));
                                        captureModel.setlBSActivityID(giftJson.optLong("lBSActivityID"));
                                        captureModel.setClientID(giftJson.optString("clientID"));
                                        captureModel.setuID(giftJson.optString("uID"));
                                        captureModel.setGiftID(giftJson.optLong("giftID"));
                                        captureModel.setName(giftJson.optString("name"));
                                        captureModel.setDescription(giftJson.optString("description"));
                                        captureModel.setTagImageUrl(giftJson.optString("tagImageUrl"));
                                        captureModel.setImageUrl(giftJson.optString("imageUrl"));
                                        captureModel.setModelUrl(giftJson.optString("modelUrl"));
                                        captureModel.setGiftType(giftJson.optString("giftType"));
                                        captureModel.setImageType(giftJson.optString("imageType"));
                                        captureModel.setOriginalQuantity(giftJson.optInt("originalQuantity"));
                                        captureModel.setCurrentQuantity(giftJson.optInt("currentQuantity"));
                                        captureModel.setLatitude(giftJson.optDouble("latitude"));
                                        captureModel.setLongitude(giftJson.optDouble("longitude"));
                                        captureModel.setRadius(giftJson.optInt("radius"));
                                        captureModel.setEnable(giftJson.optBoolean("isEnable"));
                                        captureModel.setStartTime(giftJson.optString("startTime"));
                                        captureModel.setEndTime(giftJson.optString("endTime"));
                                        captureModel.setUserLatitude(giftJson.optDouble("userLatitude"));
                                        captureModel.setUserLongitude(giftJson.optDouble("userLongitude"));
                                        captureModel.setDataChange_LastTime(giftJson.optString("dataChange_LastTime"));
                                        captureList.add(captureModel);
                                    }
                                }
                            }
                            // The callback receives the field itself, so a later successful call
                            // replaces what the field holds but leaves lists already given to
                            // earlier callbacks unchanged.
                            if (callback != null)
                                callback.callback(true, captureList);
                        } else {
                            if (callback != null)
                                callback.callback(false, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (callback != null)
                            callback.callback(false, null);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if (callback != null)
                        callback.callback(false, null);
                } catch (Throwable ex) {
                    throw sneakyThrow(ex);
                }
            }
        }, timeoutMillis);
    }

    /**
     * Uses only locations already cached by CTLocationUtil and starts no lookup. Any exception is
     * swallowed, and fields added before it stay in js. For example, a first CityID of "2" adds
     * cityID 2, but a value that is not numeric throws in parseInt, so cityName is left out while
     * the coordinates stay.
     */
    private void attachLocation(JSONObject js) {
        try {
            CTCoordinate2D coordinate = CTLocationUtil.getCachedCoordinate();
            if (coordinate != null) {
                js.put("longitude", coordinate.longitude);
                js.put("latitude", coordinate.latitude);
            }
            CTCtripCity city = CTLocationUtil.getCachedCtripCity();
            if (city != null) {
                ArrayList<CTCtripCity.CityEntity> cityEntities = city.CityEntities;
                if (cityEntities != null && cityEntities.size() != 0 &&
                        cityEntities.get(0) != null) {
                    js.put("cityID", Integer
                            .parseInt(cityEntities.get(0).CityID));
                    js.put("cityName", cityEntities.get(0).CityName);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * 返回文本解密
     */
    public String decodeResponse(String responseStr) {

        // getString throws when "body" is missing, and that exception is rethrown to the caller.
        // An empty body returns "", and the callers' new JSONObject("") then throws and reports
        // failure.
        try {
            JSONObject encObj = new JSONObject(responseStr);
            String result = encObj.getString("body");
            String responseMessage = "";
            if (!StringUtil.emptyOrNull(result)) {
                byte[] encodedBytes = Base64.decode(result, Base64.NO_WRAP);
                byte[] responseBytes = EncodeUtil.Decode(encodedBytes);
                responseMessage = new String(responseBytes, Charset.forName("UTF-8"));
            }
            return responseMessage;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the compiler needs no throws clause for checked exceptions.
        // The RuntimeException return type lets callers write "throw sneakyThrow(ex)" so the
        // compiler sees the path end, but the method never actually returns.
        throw (T) thrown;
    }
}
