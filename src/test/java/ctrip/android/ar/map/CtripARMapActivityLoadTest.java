/*
 * Robolectric tests of how CtripARMapActivity loads: each test resets the gift server, permissions
 * and remembered catches, opens the map page, feeds one location fix at the centre point and then
 * polls until the page reaches the expected state. The checks are made on the laid-out map view. A
 * marker's bottom-centre is measured against the centre of the map's first child, which the tests
 * treat as the user's own image. This gives a pixel offset whose sign shows the direction:
 * negative x is west, negative y is north. Some tests repoint the HTTP host at a closed address to
 * force failures.
 */
package ctrip.android.ar.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ctrip.android.ar.ArTestSupport;
import ctrip.android.ar.R;
import ctrip.foundation.sp.SharedPreferenceUtil;
import giftserver.GiftServer;

@RunWith(RobolectricTestRunner.class)
public class CtripARMapActivityLoadTest {
    /**
     * Host address the tests point requests at when they expect loading to fail. It is set through
     * the "ctrip.http.host" system property.
     */
    private static final String CLOSED = "http://127.0.0.1:1";
    private GiftServer server;
    private CtripARMapActivity page;

    /**
     * Runs before every test, so no test sees a server, permission state or remembered catch left
     * behind by another test.
     */
    @Before
    public void setUp() throws Exception {
        server = ArTestSupport.restartServer();
        ArTestSupport.grantAll();
        ArTestSupport.forgetCatches();
    }

    /**
     * The host property is set by several tests. Without clearing it here, a later test in the
     * same JVM would still point at the closed address or at a server that has since been
     * restarted.
     */
    @After
    public void tearDown() {
        System.clearProperty("ctrip.http.host");
    }

    /**
     * Expects 4 gift markers, 2 POI labels and the loading view gone after one fix.
     */
    @Test
    public void firstFixLoadsGiftsPoisNoticeAndEntrances() throws Exception {
        openByUrl(ArTestSupport.ACTIVITY_ID);
        final TextView percent = page.findViewById(R.id.ar_loading_percent);
        // Every percent text seen while polling is collected. This proves "100%" was shown at some
        // point even if the loading view was hidden before the final poll.
        final Set<String> percents = new HashSet<>();
        assertTrue(fixAndWait(() -> {
            percents.add(percent.getText().toString());
            return gone(R.id.ar_loading_view) && giftMarkers().size() == 4 && children(R.id.ar_poi_text).size() == 2;
        }));
        assertTrue(percents.toString(), percents.contains("100%"));

        View above = null;
        View leftOff = null;
        for (View m : giftMarkers()) {
            int[] d = offset(m);
            // Within 100 px above the user, e.g. offset (-3, -40) qualifies.
            if (north(d) && d[1] > -100) {
                above = m;
            }
            // Off-screen left means the right edge is below 0 and the marker is more than 20 times
            // as far sideways as vertically. For example, offset (-400, 10) passes because 10*20 =
            // 200 < 400.
            if (m.getRight() < 0 && Math.abs(d[1]) * 20 < -d[0]) {
                leftOff = m;
            }
        }
        assertNotNull("2001 (10 m north) above the user", above);
        assertNotNull("2004 (400 m west) off-screen left", leftOff);

        List<String> pois = new ArrayList<>();
        for (View p : children(R.id.ar_poi_text)) {
            pois.add(((TextView) p.findViewById(R.id.ar_poi_text)).getText().toString());
        }
        assertTrue(pois.toString(), pois.contains("外滩观景台") && pois.contains("滨江步道"));

        View info = infoWindow();
        assertNotNull(info);
        View under = null;
        for (View m : giftMarkers()) {
            // 2003 stands on 2001's meridian farther south: the window's gift is the nearest one below it
            if (Math.abs(centreX(m) - centreX(info)) <= 1 && info.getBottom() < m.getBottom()
                    && (under == null || m.getBottom() < under.getBottom())) {
                under = m;
            }
        }
        assertNotNull("info window over a gift", under);
        int[] d = offset(under);
        // Both axes within 60 px of the user's point.
        assertTrue("that gift is within catch distance", Math.abs(d[0]) < 60 && Math.abs(d[1]) < 60);

        assertEquals(View.VISIBLE, page.findViewById(R.id.ar_map_tip).getVisibility());
        assertEquals("走近地图上的宝贝，打开相机就能抓到它", text(R.id.activity_info));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ar_map_message).getVisibility());
        assertEquals("活动首页", text(R.id.ar_map_message_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ar_map_got).getVisibility());
        assertEquals("我的成就", text(R.id.ar_map_got_text));
    }

    /**
     * Activity ID 999 is expected to get the out-of-area answer on the first load: the page must
     * toast it and finish.
     */
    @Test
    public void forbiddenOnFirstLoadToastsAndFinishes() throws Exception {
        openByUrl(999);
        assertTrue(fixAndWait(() -> page.isFinishing()));
        assertEquals("您当前不在活动区域或时间范围内", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first failure shows a retry button inside the loading view with an empty percent.
     * Retrying with the real host loads the map. A later failure from the map's refresh button
     * only toasts "加载失败" and leaves the page open without a retry button.
     */
    @Test
    public void errorFirstShowsRetryThatReloadsThenLaterErrorToasts() throws Exception {
        System.setProperty("ctrip.http.host", CLOSED);
        openByUrl(ArTestSupport.ACTIVITY_ID);
        assertTrue(fixAndWait(() -> page.findViewById(R.id.ar_refresh_btn).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ar_loading_failed_text).getVisibility());
        assertEquals("", text(R.id.ar_loading_percent));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ar_loading_view).getVisibility());

        System.setProperty("ctrip.http.host", server.address());
        page.findViewById(R.id.ar_refresh_btn).performClick();
        // Checked right after the click with no wait, so the click must hide the retry controls at
        // once.
        assertTrue(gone(R.id.ar_refresh_btn) && gone(R.id.ar_loading_failed_text));
        assertTrue(fixAndWait(() -> gone(R.id.ar_loading_view) && !giftMarkers().isEmpty()));

        System.setProperty("ctrip.http.host", CLOSED);
        page.findViewById(R.id.ar_map_refresh).performClick();
        assertTrue(ArTestSupport.waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(gone(R.id.ar_refresh_btn));
        assertFalse(page.isFinishing());
    }

    /**
     * Opened directly with an "entertab" extra rather than through openByUrl, and with the host
     * closed. The assertions expect three gifts placed at once without any request or image
     * loading.
     */
    @Test
    public void practiceMapPlacesThreeGiftsWithoutServerOrImages() throws Exception {
        System.setProperty("ctrip.http.host", CLOSED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CtripARMapActivity.class)
                .putExtra("activityID", ArTestSupport.ACTIVITY_ID).putExtra("entertab", "home");
        page = Robolectric.buildActivity(CtripARMapActivity.class, intent).setup().get();
        ArTestSupport.feedFix(ArTestSupport.CENTRE_LAT, ArTestSupport.CENTRE_LNG);
        assertTrue("gone at once, no image loading", gone(R.id.ar_loading_view));
        List<View> gifts = giftMarkers();
        assertEquals(3, gifts.size());
        int right = 0;
        int up = 0;
        for (View m : gifts) {
            int[] d = offset(m);
            // East of the user and at least twice as far sideways as vertically. For example,
            // offset (50, 10) counts because 10*2 = 20 < 50.
            right += d[0] > 5 && Math.abs(d[1]) * 2 < d[0] ? 1 : 0;
            up += north(d) ? 1 : 0;
        }
        assertEquals(1, right);
        assertEquals(2, up);

        // The condition is never true, so this is a fixed 500 ms wait. Any late request failure
        // would surface as a retry button or toast before the checks that follow.
        ArTestSupport.waitFor(() -> false, 500);
        assertTrue(gone(R.id.ar_refresh_btn) && gone(R.id.ar_loading_failed_text));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(3, giftMarkers().size());
    }

    /**
     * Two entries are stored as a comma-separated list, yet only one gift disappears (4 to 3). The
     * fixed wait then shows it stays hidden.
     */
    @Test
    public void storedCatchHidesNonRepeatableGiftOnly() throws Exception {
        SharedPreferenceUtil.put(RuntimeEnvironment.getApplication(), "distribution_id_list", "77777-1,50001-1");
        openByUrl(ArTestSupport.ACTIVITY_ID);
        assertTrue(fixAndWait(() -> gone(R.id.ar_loading_view) && giftMarkers().size() == 3));
        ArTestSupport.waitFor(() -> false, 500);
        assertEquals(3, giftMarkers().size());
        for (View m : giftMarkers()) {
            int[] d = offset(m);
            assertFalse("2001 (50001-1) is hidden", north(d) && d[1] > -100);
        }
    }

    private void openByUrl(long activityId) {
        page = ArTestSupport.openMap(activityId);
    }

    /**
     * One fix, then up to 15 s of polling.
     */
    private boolean fixAndWait(ArTestSupport.Condition condition) throws InterruptedException {
        ArTestSupport.feedFix(ArTestSupport.CENTRE_LAT, ArTestSupport.CENTRE_LNG);
        return ArTestSupport.waitFor(condition, 15000);
    }

    /**
     * Only GONE counts; INVISIBLE returns false.
     */
    private boolean gone(int id) {
        return page.findViewById(id).getVisibility() == View.GONE;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private ViewGroup map() {
        return ArTestSupport.mapView(page);
    }

    private List<View> children(int id) {
        return ArTestSupport.placed(map(), id);
    }

    private List<View> giftMarkers() {
        return children(R.id.marker_target);
    }

    /**
     * Starts at 1 to skip child 0, which offset treats as the user image. Returns the first
     * TextView overlay, or null when no info window is placed.
     */
    private View infoWindow() {
        for (int i = 1; i < map().getChildCount(); i++) {
            if (map().getChildAt(i) instanceof TextView) {
                return map().getChildAt(i);
            }
        }
        return null;
    }

    /** Above the user, more up than sideways (the BD-09 shift moves points a few pixels). */
    private static boolean north(int[] d) {
        // For example, (-3, -40) is north since 6 < 40, but (30, -40) is not since 60 >= 40.
        return d[1] < -5 && Math.abs(d[0]) * 2 < -d[1];
    }

    /**
     * Integer division, so an odd width rounds the centre down by half a pixel.
     */
    private static int centreX(View v) {
        return (v.getLeft() + v.getRight()) / 2;
    }

    /** A marker's point (bottom centre) less the user's point (centre of the my-location image), in pixels. */
    private int[] offset(View marker) {
        // Example: a marker spanning x 100..140 with bottom 200, and a user image spanning x
        // 110..130 and y 180..220, give offset (120-120, 200-200) = (0, 0).
        View user = map().getChildAt(0);
        return new int[]{centreX(marker) - centreX(user), marker.getBottom() - (user.getTop() + user.getBottom()) / 2};
    }
}
