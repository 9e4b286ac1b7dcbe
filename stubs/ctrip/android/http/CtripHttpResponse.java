/** Stand-in for the host app's HTTP response wrapper: holds the OkHttp response. */
package ctrip.android.http;

import okhttp3.Response;

public class CtripHttpResponse {
    private final Response response;

    public CtripHttpResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
