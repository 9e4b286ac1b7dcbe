/*
 * Runs a remote risk check on a user action and reports the outcome through AntiCheckListener.
 * startAntiCheatRequest builds a RiskFact on the calling thread, then starts a new thread that
 * calls requestAntiCheat, which picks a URL from the environment, wraps the fact as a JSON string
 * under a request field and posts it asynchronously. The reply is parsed twice, first the outer
 * object and then its response string, and riskLevel under results selects onCheckRisk or
 * onCheckSuccess; the caught failure paths call onCheckError instead. The HTTP client is fetched
 * on first use and cached in httpClient.
 */
package ctrip.android.ar.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.ar.map.CtripARMapActivity;
import ctrip.android.basebusiness.env.Env;
import ctrip.android.http.CtripHTTPCallbackV2;
import ctrip.android.http.CtripHTTPClientV2;
import ctrip.android.http.CtripHttpFailure;
import ctrip.android.http.CtripHttpResponse;
import ctrip.android.service.clientinfo.ClientID;
import ctrip.business.login.User;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.StringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RiskVerifyManager {
    private final String emptyText = "";
    private CtripHTTPClientV2 httpClient;

    /**
     * onCheckRisk is called for a riskLevel of 100 or more, onCheckSuccess below that, and
     * onCheckError for transport, parse or missing-field failures. Each call site checks listener
     * for null first, so with a null listener the request still runs but nothing is reported.
     */
    public interface AntiCheckListener {
        void onCheckError();

        void onCheckSuccess();

        void onCheckRisk();
    }

    public RiskVerifyManager() {
        super();
    }

    /**
     * The fact and its timestamps are built before the thread starts, so requestTime reflects this
     * call rather than when the thread runs; the post itself is also asynchronous, so listener
     * callbacks run on whatever thread the HTTP client uses.
     */
    public void startAntiCheatRequest(final long lbsActivityId, double userlatitude, double userlongitude,
                                      String eventPoint, String DistributionID,
                                      CtripGiftModel gift, final AntiCheckListener listener) {
        final RiskFact antiCheatFact = buildRiskFact(lbsActivityId, userlatitude, userlongitude, eventPoint, DistributionID, gift);

        new Thread(new Runnable() {

            @Override
            public void run() {
                requestAntiCheat(antiCheatFact, listener);
            }
        }).start();
    }

    private RiskFact buildRiskFact(long lbsActivityId, double userlatitude, double userlongitude,
                                   String eventPoint, String DistributionID,
                                   CtripGiftModel gift) {
        RiskFact riskFact = new RiskFact();
        // A fresh formatter per call keeps SimpleDateFormat from being shared across threads; it
        // gives millisecond precision in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        riskFact.setEventPoint(eventPoint);
        riskFact.setAppId("YOUR_APP_ID");
        Map<String, Object> eventBody = new HashMap<>();
        // User and client ids are looked up once, when the fact is built; LBSActivityID and the
        // coordinates go into the map boxed as Long and Double.
        eventBody.put("UID", User.getUserID());
        eventBody.put("clientID", ClientID.getClientID());
        eventBody.put("LBSActivityID", lbsActivityId);
        eventBody.put("userlongitude", userlongitude);
        eventBody.put("userlatitude", userlatitude);

        // The DistributionID string is added only when non-empty, and when gift is non-null the
        // block below overwrites that key with the gift's long distribution id, so a string "7"
        // with a gift whose getDistributionID() is 9 sends 9.
        if (!StringUtil.emptyOrNull(DistributionID))
            eventBody.put("DistributionID", DistributionID);
        eventBody.put("ARID", CtripARMapActivity.AR_ID);

        if (gift != null) {
            eventBody.put("GiftID", gift.getGiftID());
            eventBody.put("DistributionID", gift.getDistributionID());
            eventBody.put("youyoulatitude", gift.getLatitude());
            eventBody.put("youyoulongitude", gift.getLongitude());
            // catchTime and the requestTime below come from separate new Date() calls, so they can
            // differ by some milliseconds.
            eventBody.put("catchTime", formatter.format(new Date()));
        }
        riskFact.setEventBody(eventBody);
        riskFact.setRequestTime(formatter.format(new Date()));
        return riskFact;
    }

    public void requestAntiCheat(RiskFact antiCheatFact, final AntiCheckListener listener) {
        // When the test environment is neither FAT nor UAT, url keeps its initial emptyText value.
        String url = emptyText;
        if(Env.isTestEnv()) {
            if (Env.isFAT()) {
                url = "https://m.fat.qa.example/restapi/soa2/11474/riskVerifyForMerchant.json";
            } else if (Env.isUAT()) {
                url = "https://m.uat.qa.example/restapi/soa2/11474/riskVerifyForMerchant.json";
            }
        }else{
            url = "https://m.travel.example/restapi/soa2/11474/riskVerifyForMerchant.json";
        }

        JSONObject body = new JSONObject();
        JSONObject postData = new JSONObject();
        try {
            body.put("eventPoint", antiCheatFact.getEventPoint());
            body.put("appId", antiCheatFact.getAppId());
            body.put("eventBody", antiCheatFact.getEventBody());
            body.put("requestTime", antiCheatFact.getRequestTime());
            // The fact is double-encoded: body is serialized to a string and stored under request,
            // so the posted text has the shape {"request":"{\"eventPoint\":...}"}.
            postData.put("request", body.toJSONString());
            // Fetched on the first request and reused by later calls on this manager.
            if (httpClient == null)
                httpClient = CtripHTTPClientV2.getInstance();
            // The final argument 1000 is passed as the timeout; its unit is defined by
            // asyncPostWithTimeout.
            httpClient.asyncPostWithTimeout(url, postData.toString(), new CtripHTTPCallbackV2() {

                @Override
                public void onResponse(final CtripHttpResponse response) {
                    try {
                        // A failure reading the body is reported through the listener as an error.
                        String responseBody = new String(response.getResponse().body().bytes(), "utf-8");
                        LogUtil.d("ZZ", "anti Cheat ResponseBody = " + responseBody);
                        try {
                            // The reply's response field is itself a JSON string, so it is parsed
                            // a second time below; a null outer object or a missing response leads
                            // to onCheckError.
                            JSONObject jsonObject = JSON.parseObject(responseBody);
                            if (jsonObject != null) {
                                RiskResult riskResult = new RiskResult();
                                JSONObject responseJson = JSON.parseObject(jsonObject.getString("response"));
                                if (responseJson != null) {
                                    riskResult.setRequestTime(responseJson.getString("requestTime"));
                                    riskResult.setEventPoint(responseJson.getString("eventPoint"));
                                    riskResult.setEventId(responseJson.getString("eventId"));
                                    riskResult.setRequestReceive(responseJson.getString("requestReceive"));
                                    riskResult.setResponseTime(responseJson.getString("responseTime"));
                                    riskResult.setResults(responseJson.getJSONObject("results"));
                                    // If results or riskLevel is missing, getJSONObject returns
                                    // null or the Integer unboxing fails, and the
                                    // NullPointerException reaches the catch (Exception) below as
                                    // onCheckError. For example, 99 calls onCheckSuccess, while
                                    // 100 or 250 calls onCheckRisk.
                                    int riskLevel = responseJson.getJSONObject("results").getInteger("riskLevel");
                                    if(riskLevel>=100) {// 100 是禁止，小于100 均为通过
                                        if (listener != null)
                                            listener.onCheckRisk();
                                    }else{
                                        if (listener != null)
                                            listener.onCheckSuccess();
                                    }
                                } else {
                                    if (listener != null)
                                        listener.onCheckError();
                                }
                            } else {
                                if (listener != null)
                                    listener.onCheckError();
                            }
                        } catch (JSONException e) {
                            if (listener != null)
                                listener.onCheckError();
                        } catch (Exception e) {
                            if (listener != null)
                                listener.onCheckError();
                        }
                    } catch (IOException e) {
                        if (listener != null)
                            listener.onCheckError();
                    } catch (Throwable e) {
                        // Anything not caught above, such as a runtime exception while reading or
                        // logging the body outside the inner try, is rethrown unchanged, and the
                        // listener is not called on that path.
                        throw sneakyThrow(e);
                    }
                }

                // Rethrows any exception, checked ones included, without wrapping it
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                    // The cast to T is unchecked and erased, so nothing is checked at runtime and
                    // the original throwable propagates; the RuntimeException return type only
                    // lets the caller write throw sneakyThrow(e).
                    throw (T) thrown;
                }

                @Override
                public void onFailure(CtripHttpFailure failure) {
                    // Transport failures reported by the client become onCheckError, and no detail
                    // from failure is passed on.
                    if (listener != null)
                        listener.onCheckError();
                }

            }, 1000);
        } catch (Exception e) {
            // Reached when building the body or starting the post throws; the listener is told
            // before the stack trace is printed.
            if (listener != null)
                listener.onCheckError();
            e.printStackTrace();
        }
    }
}
