/** Stand-in for the game's gift and risk-check service: a local HTTP server answering from gift-data.json. */
package giftserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ctrip.android.ar.utils.AngleUtil;
import ctrip.foundation.util.EncodeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final HttpServer server;
    private final String address;
    private final JSONArray activities;
    // captured records per "user|activity", the user being uID or, when empty, clientID
    private final Map<String, JSONArray> captures = new HashMap<>();
    private long nextRecordID = 1;

    private GiftServer(HttpServer server) throws IOException, JSONException {
        this.server = server;
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(read(GiftServer.class.getResourceAsStream("gift-data.json")), UTF8);
        activities = new JSONObject(text.replace("{server}", address)).getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject act = activities.getJSONObject(i);
            JSONObject defaults = act.optJSONObject("giftDefaults");
            JSONArray gifts = act.getJSONArray("gifts");
            for (int g = 0; defaults != null && g < gifts.length(); g++) {
                Iterator<String> keys = defaults.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!gifts.getJSONObject(g).has(key))
                        gifts.getJSONObject(g).put(key, defaults.get(key));
                }
            }
        }
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static GiftServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            final GiftServer gifts = new GiftServer(http);
            http.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    gifts.handle(exchange);
                }
            });
            http.start();
            return gifts;
        } catch (Exception e) {
            throw new IllegalStateException("gift server did not start: " + e, e);
        }
    }

    public String address() {
        return address;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] out;
        try {
            if (path.startsWith("/img/")) {
                InputStream in = GiftServer.class.getResourceAsStream(name);
                type = "image/png";
                out = in == null ? new byte[0] : read(in);
                status = in == null ? 404 : 200;
            } else {
                JSONObject request = new JSONObject(new String(read(exchange.getRequestBody()), UTF8));
                String reply = null;
                if (name.equals("encGetGiftListNew"))
                    reply = giftList(decode(request));
                else if (name.equals("encCaptureObjectNew"))
                    reply = capture(decode(request));
                else if (name.equals("encGetCaptureListNew"))
                    reply = captureList(decode(request));
                else if (name.equals("riskVerifyForMerchant.json"))
                    reply = risk(new JSONObject(request.getString("request")));
                status = reply == null ? 404 : 200;
                out = (reply == null ? "{}" : reply).getBytes(UTF8);
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(UTF8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String giftList(JSONObject req) throws JSONException {
        JSONObject act = activity(req.optLong("lBSActivityID"));
        JSONObject body = new JSONObject();
        if (act != null) {
            body.put("lBSConfigItem", flat(act));
            JSONArray gifts = new JSONArray();
            JSONArray all = act.getJSONArray("gifts");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optInt("currentQuantity") > 0)
                    gifts.put(flat(all.getJSONObject(i)));
            }
            JSONArray pois = new JSONArray();
            for (int i = 0; i < act.getJSONArray("pois").length(); i++)
                pois.put(flat(act.getJSONArray("pois").getJSONObject(i)));
            body.put("giftList", gifts).put("poiList", pois);
        }
        return envelope("Success", body);
    }

    private String capture(JSONObject req) throws JSONException {
        JSONObject act = activity(req.optLong("lBSActivityID"));
        JSONObject gift = gift(act, req.optLong("giftID"));
        double lat = req.optDouble("latitude");
        double lng = req.optDouble("longitude");
        if (gift == null)
            return envelope("Failure", new JSONObject());
        if (far(act, gift, lat, lng)) {
            String riskResult = new JSONObject().put("result", false).put("riskLevel", 100).toString();
            return envelope("Failure", new JSONObject().put("riskResult", riskResult));
        }
        int left = gift.optInt("currentQuantity");
        if (left <= 0)
            return envelope("Failure", new JSONObject());
        gift.put("currentQuantity", left - 1);
        JSONObject record = flat(gift).put("recordID", nextRecordID++)
                .put("uID", req.optString("uID")).put("clientID", req.optString("clientID"))
                .put("userLatitude", lat).put("userLongitude", lng)
                .put("dataChange_LastTime", "/Date(" + System.currentTimeMillis() + "+0800)/");
        records(req).put(record);
        return envelope("Success", new JSONObject().put("result", true));
    }

    private String captureList(JSONObject req) throws JSONException {
        JSONObject body = new JSONObject().put("responseStatus", new JSONObject().put("ack", "Success"))
                .put("giftCapturedRecords", records(req));
        return envelope("Success", body);
    }

    private String risk(JSONObject fact) throws JSONException {
        JSONObject event = fact.optJSONObject("eventBody");
        if (event == null)
            event = new JSONObject();
        JSONObject act = activity(event.optLong("LBSActivityID"));
        JSONObject gift = gift(act, event.optLong("GiftID"));
        boolean risky = gift == null || far(act, gift, event.optDouble("userlatitude"), event.optDouble("userlongitude"));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        JSONObject response = new JSONObject().put("requestTime", fact.optString("requestTime"))
                .put("eventPoint", fact.optString("eventPoint")).put("eventId", UUID.randomUUID().toString())
                .put("requestReceive", now).put("responseTime", now)
                .put("results", new JSONObject().put("riskLevel", risky ? 100 : 0));
        return new JSONObject().put("response", response.toString()).toString();
    }

    private JSONObject activity(long id) throws JSONException {
        for (int i = 0; i < activities.length(); i++) {
            if (activities.getJSONObject(i).optLong("lBSActivityID") == id)
                return activities.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject gift(JSONObject act, long giftID) throws JSONException {
        JSONArray gifts = act == null ? new JSONArray() : act.getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            if (gifts.getJSONObject(i).optLong("giftID") == giftID)
                return gifts.getJSONObject(i);
        }
        return null;
    }

    private JSONArray records(JSONObject req) {
        String user = req.optString("uID").isEmpty() ? req.optString("clientID") : req.optString("uID");
        String key = user + "|" + req.optLong("lBSActivityID");
        if (!captures.containsKey(key))
            captures.put(key, new JSONArray());
        return captures.get(key);
    }

    // Farther than the activity's capture distance, or no position (NaN) at all; measured in whole
    // metres as the map page measures it, so the two agree at the edge
    private static boolean far(JSONObject act, JSONObject gift, double lat, double lng) {
        JSONObject play = act.optJSONObject("activityDataPlay");
        int max = play == null ? 25 : play.optInt("caputureDistance", 25);
        return Double.isNaN(lat) || Double.isNaN(lng)
                || (int) AngleUtil.getDistance(lat, lng, gift.optDouble("latitude"), gift.optDouble("longitude")) > max;
    }

    // A copy without the lists, whose object values become JSON strings as the envelopes carry them
    private static JSONObject flat(JSONObject o) throws JSONException {
        JSONObject out = new JSONObject();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = o.get(key);
            if (!(value instanceof JSONArray) && !key.equals("giftDefaults"))
                out.put(key, value instanceof JSONObject ? value.toString() : value);
        }
        return out;
    }

    private static JSONObject decode(JSONObject request) throws JSONException {
        byte[] body = EncodeUtil.Decode(Base64.getDecoder().decode(request.getString("body")));
        return new JSONObject(new String(body, UTF8));
    }

    private static String envelope(String ack, JSONObject body) throws JSONException {
        String encoded = Base64.getEncoder().encodeToString(EncodeUtil.Encode(body.toString().getBytes(UTF8)));
        return new JSONObject().put("ResponseStatus", new JSONObject().put("Ack", ack)).put("body", encoded).toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
