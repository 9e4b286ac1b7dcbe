/*
 * Runs the anti-cheat request of RiskVerifyManager against the local test server for one fixed
 * gift, and reports which of the three listener callbacks fired. A user position almost on top of
 * the gift returns success and one farther west returns risk. A refused connection or a broken
 * response body returns error. ctrip.http.host is cleared after the test so later tests reach the
 * normal server.
 */
package ctrip.android.ar.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ctrip.android.ar.ArTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RiskVerifyManagerTest {
    @After
    public void tearDown() {
        System.clearProperty("ctrip.http.host");
    }

    /**
     * Builds gift 2001 with distribution 50001 at fixed coordinates; only the user position
     * changes between calls, and the returned string names whichever callback released the latch.
     */
    private static String check(double userLat, double userLng) throws InterruptedException {
        CtripGiftModel gift = new CtripGiftModel();
        gift.setGiftID(2001);
        gift.setDistributionID(50001);
        gift.setlBSActivityID(1001);
        gift.setLatitude(31.23049);
        gift.setLongitude(121.4737);
        final AtomicReference<String> outcome = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        new RiskVerifyManager().startAntiCheatRequest(1001, userLat, userLng, "CP0049001", "50001", gift,
                new RiskVerifyManager.AntiCheckListener() {
                    @Override
                    public void onCheckError() {
                        outcome.set("error");
                        done.countDown();
                    }

                    @Override
                    public void onCheckSuccess() {
                        outcome.set("success");
                        done.countDown();
                    }

                    @Override
                    public void onCheckRisk() {
                        outcome.set("risk");
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return outcome.get();
    }

    @Test
    public void riskCheckOutcomes() throws Exception {
        ArTestSupport.server();
        // The user is 0.00001 degrees east of the gift, which counts as success.
        assertEquals("success", check(31.23049, 121.47371));
        // The user is 0.004 degrees of longitude west of the gift (121.4737 minus 121.4697), and
        // this is flagged as risk.
        assertEquals("risk", check(31.2304, 121.4697));
        // A loopback port with nothing answering, so the request fails and onCheckError fires.
        System.setProperty("ctrip.http.host", "http://127.0.0.1:1");
        assertEquals("error", check(31.23049, 121.4737));
        System.setProperty("ctrip.http.host", ArTestSupport.brokenBodyServer());
        assertEquals("error", check(31.23049, 121.4737));
    }
}
