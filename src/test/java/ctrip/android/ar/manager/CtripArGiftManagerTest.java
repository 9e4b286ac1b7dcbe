/*
 * Drives the shared gift manager against the local test server and changes its target through
 * system properties: ctrip.http.host points it at an unreachable or broken-body server, and
 * ctrip.user.id and ctrip.env set the capturing user and the environment. Each asynchronous call
 * is made synchronous by a helper that records the callback arguments and waits on a latch with a
 * count of one. Before a capture the user's position is set through the location util. tearDown
 * restores the catch distance and clears the properties, because the manager instance and the
 * static constant outlive a single test.
 */
package ctrip.android.ar.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.location.BDLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ctrip.android.ar.ArTestSupport;
import ctrip.android.ar.bus.ARConstant;
import ctrip.android.location.CTLocationUtil;
import ctrip.foundation.sp.SharedPreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class CtripArGiftManagerTest {
    /**
     * A loopback port that the tests use to make requests fail at the network level.
     */
    private static final String UNREACHABLE = "http://127.0.0.1:1";
    /**
     * getInstance is shared, so each test starts from freshServer to reset server-side data such
     * as earlier captures.
     */
    private final CtripArGiftManager manager = CtripArGiftManager.getInstance();
    /**
     * Read when the test object is built, so tearDown can restore the value that giftListStates
     * causes to be overwritten.
     */
    private final int catchDistance = ARConstant.CAN_CATCH_DISTANCE;

    @After
    public void tearDown() {
        ARConstant.CAN_CATCH_DISTANCE = catchDistance;
        System.clearProperty("ctrip.http.host");
        System.clearProperty("ctrip.user.id");
        System.clearProperty("ctrip.env");
    }

    private String freshServer() {
        return ArTestSupport.restartServer().address();
    }

    /**
     * Feeds a GPS fix in gcj02 coordinates to the location util; the capture outcomes below depend
     * on the position set here.
     */
    private static void standAt(double lat, double lng) {
        CTLocationUtil.getCoordinateFromLocation(new BDLocation(lat, lng, BDLocation.TypeGpsLocation, "gcj02"));
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Fails the test instead of hanging when no callback arrives within 10 seconds.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /**
     * Returns "true" or "false" from callback, or "risk" from hasRisk; either one releases the
     * single-count latch, and only the first recorded entry is read.
     */
    private String capture(long giftID, long distributionID) throws InterruptedException {
        final List<String> out = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        manager.captureObject(giftID, 1001, distributionID, 1, 0, new CtripArGiftManager.CaptureCallBack() {
            @Override
            public void callback(boolean result) {
                out.add(String.valueOf(result));
                done.countDown();
            }

            @Override
            public void hasRisk() {
                out.add("risk");
                done.countDown();
            }
        });
        await(done);
        return out.get(0);
    }

    /**
     * Returns the result flag and then the list, in that order; the list is null when the call
     * fails.
     */
    private List<Object> captureList() throws InterruptedException {
        final List<Object> out = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        manager.getCaptureList(1001, new CtripArGiftManager.CaptureListCallBack() {
            @Override
            public void callback(boolean result, ArrayList<CtripCaptureModel> list) {
                out.add(result);
                out.add(list);
                done.countDown();
            }
        });
        await(done);
        return out;
    }

    /**
     * Returns state, gifts and POIs in that order for the given activity ID; the null first
     * argument and true are passed through unchanged.
     */
    private List<Object> giftList(long activityID) throws InterruptedException {
        final List<Object> out = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        manager.getArGiftList(null, true, activityID, new CtripArGiftManager.GiftListCallback() {
            @Override
            public void callback(CtripArGiftManager.ServiceState state, ArrayList<CtripGiftModel> gifts, ArrayList<POIModel> pois) {
                out.add(state);
                out.add(gifts);
                out.add(pois);
                done.countDown();
            }
        });
        await(done);
        return out;
    }

    @Test
    public void captureListHoldsTheUsersCaptures() throws Exception {
        freshServer();
        // A user ID made unique with nanoTime keeps this test's single capture the only entry in
        // the list, so a size of 1 holds.
        System.setProperty("ctrip.user.id", "t4-user-" + System.nanoTime());
        standAt(31.23049, 121.4737);
        assertEquals("true", capture(2001, 50001));
        List<Object> result = captureList();
        assertEquals(true, result.get(0));
        @SuppressWarnings("unchecked")
        List<CtripCaptureModel> list = (List<CtripCaptureModel>) result.get(1);
        assertEquals(1, list.size());
        assertEquals(2001, list.get(0).getGiftID());
        assertEquals(System.getProperty("ctrip.user.id"), list.get(0).getuID());

        // A network failure gives false with a null list, not an empty one.
        System.setProperty("ctrip.http.host", UNREACHABLE);
        result = captureList();
        assertEquals(false, result.get(0));
        assertNull(result.get(1));

        // A body the manager cannot use makes the list fail, and also makes the same capture that
        // just returned true return false.
        System.setProperty("ctrip.http.host", ArTestSupport.brokenBodyServer());
        assertEquals(false, captureList().get(0));
        assertEquals("false", capture(2001, 50001));
    }

    @Test
    public void giftListStates() throws Exception {
        String address = freshServer();
        // Set to 0 so the later assert proves the gift list response wrote 30 into this static.
        ARConstant.CAN_CATCH_DISTANCE = 0;
        List<Object> result = giftList(1001);
        assertEquals(CtripArGiftManager.ServiceState.Success, result.get(0));
        // Activity 1001 has four gifts; the second POI's display name comes from the server's
        // data.
        assertEquals(4, ((List<?>) result.get(1)).size());
        assertEquals("滨江步道", ((List<POIModel>) result.get(2)).get(1).showName);
        assertEquals(30, ARConstant.CAN_CATCH_DISTANCE);
        // The list call also stores the notice text, an achievement URL built from the server
        // address, and the button text in shared preferences.
        assertEquals("走近地图上的宝贝，打开相机就能抓到它", pref("NoticeDescription"));
        assertEquals(address + "/h5/achievement?activity=1001", pref("achievementUrl"));
        assertEquals("查看我的战果", pref("ViewMyResultButtonText"));

        // Activity 9999 comes back Forbidden with null POIs.
        result = giftList(9999);
        assertEquals(CtripArGiftManager.ServiceState.Forbidden, result.get(0));
        assertNull(result.get(2));

        System.setProperty("ctrip.http.host", UNREACHABLE);
        result = giftList(1001);
        // An unreachable host gives Error with null gifts; a broken body gives Error as well.
        assertEquals(CtripArGiftManager.ServiceState.Error, result.get(0));
        assertNull(result.get(1));

        System.setProperty("ctrip.http.host", ArTestSupport.brokenBodyServer());
        assertEquals(CtripArGiftManager.ServiceState.Error, giftList(1001).get(0));
    }

    @Test
    public void captureOutcomes() throws Exception {
        freshServer();
        System.setProperty("ctrip.user.id", "t4-capture");
        // From this spot the first capture of 2002 succeeds, and repeating it for the same
        // distribution returns false.
        standAt(31.2304, 121.47391);
        assertEquals("true", capture(2002, 50002));
        assertEquals("false", capture(2002, 50002));
        // From this spot capturing 2004 reports hasRisk instead of a true or false result.
        standAt(31.2304, 121.4737);
        assertEquals("risk", capture(2004, 50004));
    }

    @Test
    public void uatProductionCaptureReachesCaptureService() throws Exception {
        freshServer();
        // With ctrip.env set to UAT_PRO, the capture still reaches the local server and succeeds.
        System.setProperty("ctrip.env", "UAT_PRO");
        standAt(31.23049, 121.4737);
        assertEquals("true", capture(2001, 50001));
    }

    /**
     * The default is "", so a missing key shows up as "" in a failed assert.
     */
    private static Object pref(String key) {
        return SharedPreferenceUtil.get(RuntimeEnvironment.getApplication(), key, "");
    }
}
