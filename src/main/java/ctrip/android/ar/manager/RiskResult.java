/*
 * Response side of a risk check: plain fields with getters and setters that RiskVerifyManager
 * fills from the parsed server reply. resultsGroupByScene keeps its initial empty JSONObject
 * unless a caller sets it, since the manager fills every other field.
 */
package ctrip.android.ar.manager;

import com.alibaba.fastjson.JSONObject;

public class RiskResult {
    /**
     * riskVerifyForMerchant eventPoint
     */
    private String eventPoint;

    /**
     * riskVerifyForMerchant eventId
     */
    private String eventId;

    /**
     * riskVerifyForMerchant results
     */
    private JSONObject results = new JSONObject();

    /**
     * riskVerifyForMerchant resultsGroupByScene
     */
    private JSONObject resultsGroupByScene = new JSONObject();

    /**
     * riskVerifyForMerchant requestTime
     */
    private String requestTime;

    /**
     * riskVerifyForMerchant requestReceive
     */
    private String requestReceive;

    /**
     * riskVerifyForMerchant responseTime
     */
    private String responseTime;

    public String getEventPoint() {
        return eventPoint;
    }

    public void setEventPoint(String eventPoint) {
        this.eventPoint = eventPoint;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public JSONObject getResults() {
        return results;
    }

    public void setResults(JSONObject results) {
        this.results = results;
    }

    public JSONObject getResultsGroupByScene() {
        return resultsGroupByScene;
    }

    public void setResultsGroupByScene(JSONObject resultsGroupByScene) {
        this.resultsGroupByScene = resultsGroupByScene;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getRequestReceive() {
        return requestReceive;
    }

    public void setRequestReceive(String requestReceive) {
        this.requestReceive = requestReceive;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }
}
