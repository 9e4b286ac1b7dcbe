/** Stand-in for the host app's HTTP callback: exactly one of the two is called, none for a cancelled request. */
package ctrip.android.http;

public interface CtripHTTPCallbackV2 {
    void onResponse(CtripHttpResponse response);

    void onFailure(CtripHttpFailure failure);
}
