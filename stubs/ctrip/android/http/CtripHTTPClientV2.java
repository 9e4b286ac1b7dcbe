/** Stand-in for the host app's HTTP client: posts JSON with OkHttp; ctrip.http.host sends every request to this machine. */
package ctrip.android.http;

import ctrip.android.service.clientinfo.ClientID;
import ctrip.business.login.User;
import ctrip.foundation.util.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CtripHTTPClientV2 {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static CtripHTTPClientV2 instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final AtomicLong nextTag = new AtomicLong();

    public static synchronized CtripHTTPClientV2 getInstance() {
        if (instance == null)
            instance = new CtripHTTPClientV2();
        return instance;
    }

    /**
     * The common request head: client id and user. Every caller passes no extension.
     */
    public static JSONObject buildRequestHead(Map<String, String> extension) {
        JSONObject head = new JSONObject();
        try {
            head.put("cid", ClientID.getClientID());
            head.put("auth", User.getUserID());
        } catch (Exception e) {
            LogUtil.e("http", "head " + e);
        }
        return head;
    }

    /**
     * Posts jsonBody to url and answers through callback on an OkHttp thread. Returns the tag for cancelRequest.
     */
    public String asyncPostWithTimeout(String url, String jsonBody, final CtripHTTPCallbackV2 callback, int timeoutMillis) {
        final String tag = "req-" + nextTag.incrementAndGet();
        final HttpUrl target = target(url);
        if (target == null) {
            // a bad URL fails asynchronously, like a transport error
            client.dispatcher().executorService().execute(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(new CtripHttpFailure(new IOException("bad url: " + url)));
                }
            });
            return tag;
        }
        OkHttpClient timed = client.newBuilder().callTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url(target).tag(tag)
                .post(RequestBody.create(JSON_TYPE, jsonBody == null ? "" : jsonBody)).build();
        Call call = timed.newCall(request);
        calls.put(tag, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                calls.remove(tag);
                if (!call.isCanceled())
                    callback.onFailure(new CtripHttpFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                calls.remove(tag);
                if (call.isCanceled()) {
                    response.close();
                    return;
                }
                try {
                    callback.onResponse(new CtripHttpResponse(response));
                } finally {
                    response.close();
                }
            }
        });
        return tag;
    }

    public void cancelRequest(String tag) {
        Call call = tag == null ? null : calls.remove(tag);
        if (call != null)
            call.cancel();
    }

    // With ctrip.http.host set, scheme, host and port come from it; path and query stay. Null when unparsable.
    private static HttpUrl target(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        String override = System.getProperty("ctrip.http.host");
        if (parsed == null || override == null || override.isEmpty())
            return parsed;
        HttpUrl host = HttpUrl.parse(override);
        if (host == null)
            return null;
        return parsed.newBuilder().scheme(host.scheme()).host(host.host()).port(host.port()).build();
    }
}
