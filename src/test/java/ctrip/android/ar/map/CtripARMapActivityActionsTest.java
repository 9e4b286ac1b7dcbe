/*
 * Exercises the map page end to end under Robolectric. setUp restarts the gift server, forgets
 * earlier catches, opens the map for the test activity, feeds the centre fix, and waits until four
 * gift markers are placed and the loading view is gone. The tests then click markers and buttons,
 * dispatch drags, move the map centre and advance the main looper's clock. They check which
 * actions ask for the camera, open the AR page, open web pages, change the zoom or reload the
 * gifts. A started reload shows up as the loading toast; a finished one shows up as the old marker
 * view being detached and four new markers being placed.
 */
package ctrip.android.ar.map;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static ctrip.android.ar.ArTestSupport.CENTRE_LAT;
import static ctrip.android.ar.ArTestSupport.CENTRE_LNG;
import static ctrip.android.ar.ArTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ctrip.android.ar.ArTestSupport;
import ctrip.android.ar.R;
import ctrip.android.ar.arkit.CtripARActivity;
import ctrip.android.ar.manager.CtripGiftModel;
import ctrip.business.map.CtripLatLng;
import giftserver.GiftServer;

@RunWith(RobolectricTestRunner.class)
public class CtripARMapActivityActionsTest {
    /**
     * The toast text a reload shows when it starts; tests read its presence as the sign that a
     * reload began.
     */
    private static final String LOADING = "加载中...";
    private GiftServer server;
    private Application app;
    private CtripARMapActivity activity;
    private MapView map;

    @Before
    public void setUp() throws Exception {
        server = ArTestSupport.restartServer();
        ArTestSupport.forgetCatches();
        app = RuntimeEnvironment.getApplication();
        // Location permissions are granted up front so the page can use the fed fix without asking
        // for them.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        activity = ArTestSupport.openMap(ArTestSupport.ACTIVITY_ID);
        map = ArTestSupport.mapView(activity);
        // A condition that is never true makes this a plain wait before the first fix is fed.
        waitFor(() -> false, 300);
        ArTestSupport.feedFix(CENTRE_LAT, CENTRE_LNG);
        assertTrue(waitFor(() -> giftMarkers().size() == 4
                && activity.findViewById(R.id.ar_loading_view).getVisibility() == View.GONE, 15000));
        // Clears the toasts from the first load, so each test sees only the toasts its own steps
        // cause.
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("ctrip.http.host");
    }

    @Test
    public void nearGiftOrItsInfoWindowAsksForCameraThenOpensArPageOnceGranted() {
        // AR_ID is static on the activity; it is reset so that the later non-null check proves
        // this click set it.
        CtripARMapActivity.AR_ID = null;
        north().performClick();
        assertCameraAskedThenArStarted(null, 2001);
        // Kept so the second round can prove that a new permission request was made, rather than
        // the first one being read again.
        Object request = shadowOf(activity).getLastRequestedPermission();
        CtripARMapActivity.AR_ID = null;
        // The info window opens the same way, but the gift it belongs to is not fixed, so 0 lets
        // either near gift pass.
        infoWindow().performClick();
        assertCameraAskedThenArStarted(request, 0);
    }

    @Test
    public void farGiftShowsTipAndStartsNothing() {
        CtripARMapActivity.AR_ID = null;
        south().performClick();
        // Runs queued main-thread work so the dialog fragment is showing before its text is read.
        idle(0);
        // A far gift only shows the tip dialog: AR_ID stays null, the camera is not requested and
        // no page starts.
        assertEquals(activity.getString(R.string.ar_click_marker_tip), dialogText("click_marker"));
        assertNull(CtripARMapActivity.AR_ID);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backMessageAndGotButtons() {
        // The message and got buttons open web pages whose URLs are built from the server address;
        // back finishes the page.
        activity.findViewById(R.id.ar_map_message).performClick();
        assertViewed("/h5/home-new?activity=1001");
        activity.findViewById(R.id.ar_map_got).performClick();
        assertViewed("/h5/achievement-new?activity=1001");
        activity.findViewById(R.id.ar_map_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zoomStaysWithin15To19() {
        // The map opens at zoom 18. One zoom-in spreads the markers, so the south marker moves
        // lower. A second zoom-in reaches 19, and five zoom-outs stop at 15 instead of going on to
        // 14.
        assertEquals(18f, zoom(), 0);
        View in = activity.findViewById(R.id.ar_map_zoom_in);
        View out = activity.findViewById(R.id.ar_map_zoom_out);
        int spread = south().getBottom();
        in.performClick();
        assertTrue(south().getBottom() > spread);
        in.performClick();
        assertEquals(19f, zoom(), 0);
        for (int i = 0; i < 5; i++) {
            out.performClick();
        }
        assertEquals(15f, zoom(), 0);
    }

    @Test
    public void locateRecentresOnUserAfterDrag() {
        // Right after setUp, the map target is the user's position.
        LatLng user = map.getMap().getMapStatus().target;
        // Dragging down 60 px moves the view north, so the target latitude grows; locate then
        // brings it back exactly.
        drag(0, 60);
        assertTrue(map.getMap().getMapStatus().target.latitude > user.latitude);
        activity.findViewById(R.id.ar_map_loc).performClick();
        assertEquals(user.latitude, map.getMap().getMapStatus().target.latitude, 1e-9);
        assertEquals(user.longitude, map.getMap().getMapStatus().target.longitude, 1e-9);
    }

    @Test
    public void refreshButtonReloads() throws Exception {
        View old = north();
        activity.findViewById(R.id.ar_map_refresh).performClick();
        // The refresh button shows the loading toast at once and then rebuilds the markers.
        assertEquals(LOADING, ShadowToast.getTextOfLatestToast());
        assertReloaded(old);
    }

    @Test
    public void newFixAwayWhileFollowingReloadsAfter500ms() throws Exception {
        View old = north();
        // 0.0003 degrees of latitude is about 33 m north. While the map follows the user, the
        // reload fires 500 ms later: there is no toast at 490 ms and there is one by 510 ms.
        ArTestSupport.feedFix(CENTRE_LAT + 0.0003, CENTRE_LNG);
        idle(490);
        assertNull(ShadowToast.getTextOfLatestToast());
        idle(20);
        assertEquals(LOADING, ShadowToast.getTextOfLatestToast());
        assertReloaded(old);
    }

    @Test
    public void afterDragOnlyMovesOf100mReload() throws Exception {
        View old = north();
        // A small drag stops the map following the user; after that, only centre moves of about
        // 100 m reload the gifts.
        drag(0, 20);
        // 0.0006 degrees is about 67 m, which gives no reload even after a full second.
        activity.setMapCenter(new CtripLatLng(CENTRE_LAT + 0.0006, CENTRE_LNG));
        idle(1000);
        assertNull(ShadowToast.getTextOfLatestToast());
        // 0.001 degrees is about 111 m, which crosses the limit, so the reload comes 500 ms later.
        activity.setMapCenter(new CtripLatLng(CENTRE_LAT + 0.001, CENTRE_LNG));
        idle(490);
        assertNull(ShadowToast.getTextOfLatestToast());
        idle(20);
        assertEquals(LOADING, ShadowToast.getTextOfLatestToast());
        assertReloaded(old);
    }

    @Test
    public void fiveMinutesLaterRefreshDialogReloadsAroundUser() throws Exception {
        LatLng user = map.getMap().getMapStatus().target;
        View old = north();
        drag(0, 20);
        // Five minutes of looper time after the drag bring up the refresh dialog, and no reload
        // starts on their own.
        idle(5 * 60 * 1000);
        assertEquals(activity.getString(R.string.ar_fresh_map_tip), dialogText("refresh_map"));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Confirming the dialog recentres the map on the user and reloads the gifts.
        dialog("refresh_map").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(user.latitude, map.getMap().getMapStatus().target.latitude, 1e-9);
        assertEquals(LOADING, ShadowToast.getTextOfLatestToast());
        assertReloaded(old);
    }

    @Test
    public void caughtGiftLeavesTheMap() throws Exception {
        // Request code 0 with RESULT_OK and a caught gift makes the add view visible and removes
        // gift 2001's marker.
        activity.onActivityResult(0, Activity.RESULT_OK, caught(2001, 50001));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ar_map_add).getVisibility());
        assertTrue(waitFor(() -> giftMarkers().size() == 3, 10000));
        // The extra 500 ms show that the count stays at three afterwards.
        waitFor(() -> false, 500);
        assertEquals(3, giftMarkers().size());
        assertNull(north());
    }

    @Test
    public void cancelledOrOtherResultChangesNothing() {
        List<View> before = giftMarkers();
        // A cancelled result, or RESULT_OK under request code 1, leaves the markers unchanged and
        // the add view not visible.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, caught(2001, 50001));
        activity.onActivityResult(1, Activity.RESULT_OK, caught(2001, 50001));
        idle(100);
        assertEquals(before, giftMarkers());
        assertTrue(activity.findViewById(R.id.ar_map_add).getVisibility() != View.VISIBLE);
    }

    /**
     * Checks that the click set AR_ID and made a fresh request for only the camera, with the
     * camera request code, and that nothing opens while the permission is denied. Once it is
     * granted, the AR page must open with the gift, the user's position within 1e-4 degrees, and
     * the activity ID. A giftId of 0 accepts either near gift, 2001 or 2002.
     */
    private void assertCameraAskedThenArStarted(Object earlierRequest, long giftId) {
        assertNotNull(CtripARMapActivity.AR_ID);
        assertNotSame(earlierRequest, shadowOf(activity).getLastRequestedPermission());
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(CtripARMapActivity.PERMISSION_REQUEST_CODE_CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(arStarted());
        activity.onRequestPermissionsResult(CtripARMapActivity.PERMISSION_REQUEST_CODE_CAMERA,
                new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(arStarted());
        activity.onRequestPermissionsResult(CtripARMapActivity.PERMISSION_REQUEST_CODE_CAMERA,
                new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent ar = arStarted();
        CtripGiftModel gift = (CtripGiftModel) ar.getSerializableExtra("giftModel");
        if (giftId != 0) {
            assertEquals(giftId, gift.getGiftID());
        } else {
            assertTrue(gift.getGiftID() == 2001 || gift.getGiftID() == 2002);
        }
        assertEquals(CENTRE_LAT, ar.getDoubleExtra("latitude", 0), 1e-4);
        assertEquals(CENTRE_LNG, ar.getDoubleExtra("longitude", 0), 1e-4);
        assertEquals(ArTestSupport.ACTIVITY_ID, ar.getLongExtra("LBSActivityID", 0));
    }

    // The AR page started for result; the system's permission request is started too and skipped.
    private Intent arStarted() {
        ShadowActivity.IntentForResult next;
        // Each call removes one entry from the queue, so this drains every for-result start until
        // the AR page is found or the queue is empty.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null
                    && CtripARActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                return next.intent;
            }
        }
        return null;
    }

    private void assertViewed(String path) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.address() + path, intent.getDataString());
    }

    // The reload is seen as the gift markers being built anew.
    private void assertReloaded(View oldMarker) throws Exception {
        // Checking that the old marker has no parent tells a rebuild apart from markers that were
        // only moved.
        assertTrue(waitFor(() -> oldMarker.getParent() == null && giftMarkers().size() == 4, 10000));
    }

    // The AR page hands back its own copy of the gift.
    private static Intent caught(long giftId, long distributionId) {
        // Distribution type 1 is set along with the IDs given, and the gift is put under the
        // "giftmodel" key.
        CtripGiftModel gift = new CtripGiftModel();
        gift.setGiftID(giftId);
        gift.setDistributionID(distributionId);
        gift.setDistributionType(1);
        return new Intent().putExtra("giftmodel", gift);
    }

    private List<View> giftMarkers() {
        return ArTestSupport.placed(map, R.id.marker_target);
    }

    // 2001 is the one gift just north of the user, 2003 the one far south.
    private View north() {
        // The north marker's bottom edge lies more than 5 px above the map's middle, and left plus
        // right minus width under 40 puts its centre within 20 px of the map's centre line.
        for (View v : giftMarkers()) {
            if (v.getBottom() < map.getHeight() / 2 - 5 && Math.abs(v.getLeft() + v.getRight() - map.getWidth()) < 40) {
                return v;
            }
        }
        return null;
    }

    private View south() {
        for (View v : giftMarkers()) {
            // The south marker's bottom edge lies more than 100 px below the map's middle.
            if (v.getBottom() > map.getHeight() / 2 + 100) {
                return v;
            }
        }
        return null;
    }

    private View infoWindow() {
        // Child 0 is skipped; the first later child that holds neither a gift marker nor a POI
        // icon is taken as the info window.
        for (int i = 1; i < map.getChildCount(); i++) {
            View v = map.getChildAt(i);
            if (v.findViewById(R.id.marker_target) == null && v.findViewById(R.id.ar_poi_icon) == null) {
                return v;
            }
        }
        return null;
    }

    private float zoom() {
        return map.getMap().getMapStatus().zoom;
    }

    private void drag(int dx, int dy) {
        int[] at = new int[2];
        map.getLocationInWindow(at);
        // Starts at the map's upper-left quarter point. Four moves 10 ms apart each add a quarter
        // of the offset, so a dy of 60 gives 15, 30, 45 and 60, and UP lands at 50 ms on the full
        // offset.
        float x = at[0] + map.getWidth() / 4f;
        float y = at[1] + map.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x + dx * i / 4f, y + dy * i / 4f, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private AlertDialog dialog(String tag) {
        // Dialogs are looked up by fragment tag; a missing fragment fails with the tag as its
        // message.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private String dialogText(String tag) {
        return ((TextView) dialog(tag).findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task due by then, so five minutes pass
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
