/*
 * Request side of a risk check: four fields with getters and setters, filled by
 * RiskVerifyManager.buildRiskFact and read back in requestAntiCheat to build the JSON request
 * body.
 */
package ctrip.android.ar.manager;

import java.util.HashMap;
import java.util.Map;

public class RiskFact {
    /**
     * riskVerifyForMerchant eventPoint
     */
    private String eventPoint;

    /**
     * riskVerifyForMerchant appId
     */
    private String appId;

    /**
     * riskVerifyForMerchant eventBody
     */
    private Map<String, Object> eventBody = new HashMap<String, Object>();

    /**
     * riskVerifyForMerchant requestTime
     */
    private String requestTime;

    public String getEventPoint() {
        return eventPoint;
    }

    public void setEventPoint(String eventPoint) {
        this.eventPoint = eventPoint;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns the field's own map, not a copy, so puts by the caller change what gets sent;
     * setEventBody replaces the map outright.
     */
    public Map<String, Object> getEventBody() {
        return eventBody;
    }

    public void setEventBody(Map<String, Object> eventBody) {
        this.eventBody = eventBody;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }
}
