package ctrip.android.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.MapView;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ctrip.android.ar.bus.ARBusObject;
import ctrip.android.ar.map.CtripARMapActivity;
import ctrip.business.map.CtripBaiduMapUtil;
import giftserver.GiftServer;

/**
 * What the start and the tests do in the host's place: the stand-in gift server, GPS fixes given to
 * Android's location manager, and the main looper run until server and image answers are in.
 */
public final class ArTestSupport {
    /** The data file's activity and its centre (GCJ-02). */
    public static final long ACTIVITY_ID = 1001;
    public static final double CENTRE_LAT = 31.2304;
    public static final double CENTRE_LNG = 121.4737;

    private static GiftServer server;
    private static HttpServer brokenBody;
    private static long fixNanos;

    public interface Condition {
        boolean done();
    }

    /** Starts the stand-in gift server once and points the HTTP stand-in at it. */
    public static GiftServer server() {
        if (server == null) {
            server = GiftServer.start(Integer.getInteger("ar.port", 0));
        }
        System.setProperty("ctrip.http.host", server.address());
        return server;
    }

    /** A new server with the data file's quantities, for tests that use gifts up. */
    public static GiftServer restartServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        return server();
    }

    /** A server whose every answer breaks off in its body, as when the connection drops; answers its address. */
    public static String brokenBodyServer() throws IOException {
        if (brokenBody == null) {
            brokenBody = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            brokenBody.createContext("/", exchange -> {
                exchange.getRequestBody().readAllBytes();
                exchange.sendResponseHeaders(200, 100);
                exchange.getResponseBody().write('{');
                exchange.close();
            });
            brokenBody.start();
        }
        return "http://127.0.0.1:" + brokenBody.getAddress().getPort();
    }

    /** The map page as the host opens it: the bus handles the schema URL, Android builds what it started. */
    public static CtripARMapActivity openMap(long activityId) {
        Application app = RuntimeEnvironment.getApplication();
        new ARBusObject("ctripar").doDataJob(app, "ctripar/handleURL",
                Uri.parse("ctrip://wireless/ctripar_map_activity?activityID=" + activityId));
        return Robolectric.buildActivity(CtripARMapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    public static MapView mapView(Activity page) {
        return ((MapFragment) page.getFragmentManager().findFragmentById(R.id.ar_map_fragment)).getMapView();
    }

    /** The views placed on the map that hold a child with this id (R.id.marker_target: the gift markers). */
    public static List<View> placed(ViewGroup map, int id) {
        List<View> found = new ArrayList<>();
        for (int i = 1; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).findViewById(id) != null) {
                found.add(map.getChildAt(i));
            }
        }
        return found;
    }

    /** Empties the map page's catch list, which lives as long as the process (other tests catch too). */
    public static void forgetCatches() throws Exception {
        Field catches = CtripARMapActivity.class.getDeclaredField("catchDataList");
        catches.setAccessible(true);
        ((List<?>) catches.get(null)).clear();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds or the
     * time is up; answers the condition.
     */
    public static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.done()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    public static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Gives Android's location manager a GPS fix that the page reads as this GCJ-02 point. */
    public static void feedFix(double lat, double lng) {
        double[] shifted = CtripBaiduMapUtil.wgsToGcj(lat, lng);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(2 * lat - shifted[0]);
        fix.setLongitude(2 * lng - shifted[1]);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // fixes closer than the client's 10 s interval are dropped as too fast
        fixNanos += 11_000_000_000L;
        fix.setElapsedRealtimeNanos(fixNanos);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ArTestSupport() {
    }
}
