/*
 * Robolectric tests of CtripARActivity, driven as a user would drive it. Each test opens the page
 * with a gift model in its intent, creates the camera surface by calling its callbacks, sends
 * orientation sensor events for heading and pitch, and taps views. It then checks visibility,
 * texts and the gift frame's place on screen. Catches go to the local gift server, which setUp
 * restarts so that every test starts with the data file's quantities. State outside the page
 * carries over within a test, such as shared preferences and the manager singleton, and several
 * tests open a second page to rely on that.
 */
package ctrip.android.ar.arkit;

import static android.os.Looper.getMainLooper;
import static ctrip.android.ar.ArTestSupport.CENTRE_LAT;
import static ctrip.android.ar.ArTestSupport.CENTRE_LNG;
import static ctrip.android.ar.ArTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ctrip.android.ar.ArTestSupport;
import ctrip.android.ar.R;
import ctrip.android.ar.manager.CtripArGiftManager;
import ctrip.android.ar.manager.CtripCaptureModel;
import ctrip.android.ar.manager.CtripGiftModel;
import ctrip.android.ar.view.CtripARCameraView;
import ctrip.android.ar.view.CtripARView;
import ctrip.android.location.CTLocationUtil;
import ctrip.business.map.CtripLatLng;
import ctrip.foundation.sp.SharedPreferenceUtil;
import giftserver.GiftServer;

@RunWith(RobolectricTestRunner.class)
public class CtripARActivityTest {
    /**
     * These are the four direction arrows. arrowsShown counts how many are visible, and every
     * off-screen case expects exactly one.
     */
    private static final int[] ARROWS = {R.id.ar_up, R.id.ar_down, R.id.ar_left, R.id.ar_right};
    private GiftServer server;

    @Before
    public void setUp() {
        // A fresh server each time keeps one test from seeing the gift stock another test has
        // taken, as the used-up test does with gift 2002.
        server = ArTestSupport.restartServer();
        // frames only as the looper clock moves: the page's arrows and loading spin forever
        ShadowChoreographer.setPaused(true);
        // A single back camera at index 0 with a mounting angle of 90 lets
        // CtripARCameraView.startPreview find and open it. The 90 comes back as the display
        // orientation checked in the first test.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        userAt(CENTRE_LAT, CENTRE_LNG);
    }

    @After
    public void tearDown() {
        System.clearProperty("ctrip.http.host");
    }

    @Test
    public void cameraAndHeadingPlaceTheGiftAndPointTowardIt() {
        // Gift 2001 lies 0.00009 degrees of latitude north of the centre, about 10 m (0.00009 ×
        // 111 km), so heading 0 faces it.
        CtripARActivity a = open(gift(2001, 31.23049, CENTRE_LNG, 50001, "恭喜获得小熊玩偶"));
        assertTrue(shown(a, R.id.ar_swith_off));
        assertTrue(shown(a, R.id.ar_close));
        // The search guide is dismissed first; until then, heading events do nothing, as the next
        // test shows.
        a.findViewById(R.id.ar_search_guide_btn).performClick();
        surface(a);
        assertTrue(shown(a, R.id.ar_swith_on));
        assertFalse(shown(a, R.id.ar_swith_off));
        assertFalse(shown(a, R.id.ar_close));
        // Reads the camera view's private camera field to see what startPreview set on it.
        Camera camera = ReflectionHelpers.getField(a.findViewById(R.id.arCameraView), "camera");
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        View radar = a.findViewById(R.id.raderview);
        // Cleared first, so the check below proves that this heading event reached the radar.
        shadowOf(radar).clearWasInvalidated();
        orient(a, 0, -90);
        assertTrue(shadowOf(radar).wasInvalidated());
        View gift = a.findViewById(R.id.ar_gift);
        int w = a.getWindowManager().getDefaultDisplay().getWidth();
        int h = a.getWindowManager().getDefaultDisplay().getHeight();
        int size = a.getResources().getDimensionPixelSize(R.dimen.ar_view_width);
        assertTrue(shown(a, R.id.ar_gift));
        // When facing the gift, its frame is centred on the display to within 1 px. ar_view_width
        // is used for both axes, so the frame is taken as square.
        assertEquals((w - size) / 2f, gift.getX(), 1);
        assertEquals((h - size) / 2f, gift.getY(), 1);
        assertEquals("已发现目标物，请点击获取", text(a, R.id.ar_tip));
        assertEquals(0, arrowsShown(a));

        // Facing east with the gift to the north puts the frame fully past the left edge, with
        // only the left arrow and a look-left tip.
        orient(a, 90, -90);
        assertTrue(gift.getX() + size <= 0);
        assertTrue(shown(a, R.id.ar_left));
        assertEquals(1, arrowsShown(a));
        assertEquals("就在你附近了，向左找一下吧", text(a, R.id.ar_tip));

        // Facing west mirrors this: the frame is fully past the right edge and only the right
        // arrow shows.
        orient(a, 270, -90);
        assertTrue(gift.getX() >= w);
        assertTrue(shown(a, R.id.ar_right));
        assertEquals(1, arrowsShown(a));
        assertEquals("就在你附近了，向右找一下吧", text(a, R.id.ar_tip));
    }

    @Test
    public void searchGuideShowsOnFirstVisitOnlyAndHoldsTheGiftBack() {
        CtripARActivity a = open(gift(2001, 31.23049, CENTRE_LNG, 50001, "恭喜获得小熊玩偶"));
        // On the first visit the guide covers the page and heading events move nothing: no gift,
        // no tip and no radar redraw.
        assertTrue(shown(a, R.id.ar_search_guide));
        surface(a);
        View radar = a.findViewById(R.id.raderview);
        shadowOf(radar).clearWasInvalidated();
        orient(a, 0, -90);
        assertFalse(shown(a, R.id.ar_gift));
        assertFalse(shown(a, R.id.ar_tip));
        assertFalse(shadowOf(radar).wasInvalidated());

        a.findViewById(R.id.ar_search_guide_btn).performClick();
        assertFalse(shown(a, R.id.ar_search_guide));
        orient(a, 0, -90);
        assertTrue(shown(a, R.id.ar_gift));

        // A second page for the same gift skips the guide, so the first visit is remembered beyond
        // the page that showed it.
        CtripARActivity again = open(gift(2001, 31.23049, CENTRE_LNG, 50001, "恭喜获得小熊玩偶"));
        assertFalse(shown(again, R.id.ar_search_guide));
    }

    // updateTargetPosition: up/down win over left/right; partly on screen (state 1) or fully off (2)
    // shows through the tap's direction text, and no catch starts.
    @Test
    public void tapOnAGiftNotFullyOnScreenExplainsAndSendsNothing() {
        CtripARActivity a = open(gift(2001, 31.23049, CENTRE_LNG, 50001, "恭喜获得小熊玩偶"));
        a.findViewById(R.id.ar_search_guide_btn).performClick();
        surface(a);
        String off = "当前屏幕内没有目标物";
        String part = "目标物未完全显示";
        // Each row holds the heading, the pitch, the arrow expected, the direction word in the tip
        // and the text a tap shows. For example, heading 0 with pitch -30 faces the gift with the
        // phone tilted, so the gift is only partly shown and the up arrow appears.
        Object[][] cases = {
                {90f, 0f, R.id.ar_up, "上", off},
                {0f, -30f, R.id.ar_up, "上", part},
                {0f, -150f, R.id.ar_down, "下", part},
                {90f, -180f, R.id.ar_down, "下", off},
                {50f, -90f, R.id.ar_left, "左", part},
                {310f, -90f, R.id.ar_right, "右", part},
        };
        for (Object[] c : cases) {
            orient(a, (Float) c[0], (Float) c[1]);
            String at = c[0] + "/" + c[1];
            assertTrue(at, shown(a, (Integer) c[2]));
            assertEquals(at, 1, arrowsShown(a));
            assertEquals(at, "就在你附近了，向" + c[3] + "找一下吧", text(a, R.id.ar_tip));
            a.findViewById(R.id.ar_gift).performClick();
            assertTrue(at, shown(a, R.id.ar_direction));
            assertEquals(at, c[4], text(a, R.id.ar_direction));
        }
        // After 3 s of looper time the direction text is gone, and neither the loading nor the
        // result card shows, so no catch started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(shown(a, R.id.ar_direction));
        assertFalse(shown(a, R.id.capture_loading_layout));
        assertFalse(shown(a, R.id.capture_sucess));
    }

    @Test
    public void catchShowsLoadingForItsTimeThenTheCardAndRecordsIt() throws Exception {
        final CtripARActivity a = open(gift(2001, 31.23049, CENTRE_LNG, 50001, "恭喜获得小熊玩偶"));
        // The uptime taken right after the tap marks the start of the loading time.
        long tapped = tapFoundGift(a, 0);
        assertTrue(shown(a, R.id.capture_loading_layout));
        // settle moves the looper clock only 1 ms per step, so the server's answer, stored as
        // 50001-1 under distribution_id_list, arrives long before the 2000 ms loading time can run
        // out.
        assertTrue(settle(() -> "50001-1".equals(stored("distribution_id_list"))));
        // Advances to 1999 ms after the tap, one short of LOADING_TIME, so the loading still
        // shows. If settle used 150 ms, this idles 1849 ms more.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(tapped + 1999 - SystemClock.uptimeMillis()));
        assertTrue(shown(a, R.id.capture_loading_layout));
        assertFalse(shown(a, R.id.capture_sucess));
        // The last millisecond ends the loading and brings up the result card.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(shown(a, R.id.capture_loading_layout));
        assertTrue(shown(a, R.id.capture_sucess));

        final List<List<CtripCaptureModel>> got = new ArrayList<>();
        // The server now lists exactly one capture for the activity, gift 2001.
        CtripArGiftManager.getInstance().getCaptureList(ArTestSupport.ACTIVITY_ID, (ok, list) -> got.add(list));
        assertTrue(waitFor(() -> !got.isEmpty(), 10000));
        assertEquals(1, got.get(0).size());
        assertEquals(2001, got.get(0).get(0).getGiftID());

        // Back on the result card finishes the page with RESULT_OK and the caught gift.
        back(a);
        assertResultGift(a, 2001);
    }

    @Test
    public void catchOfAUsedUpGiftShowsTheMissedDialog() throws Exception {
        // Gift 2002 lies 0.00021 degrees of longitude east of the centre, about 20 m at this
        // latitude, so heading 90 faces it. This first catch takes its stock.
        CtripARActivity first = open(gift(2002, CENTRE_LAT, 121.47391, 50002, "恭喜获得旅行优惠券"));
        tapFoundGift(first, 90);
        assertTrue(waitFor(() -> shown(first, R.id.capture_sucess), 10000));

        // The second page for the same gift is told it missed, and the stored list still holds
        // only the first catch.
        CtripARActivity a = open(gift(2002, CENTRE_LAT, 121.47391, 50002, "恭喜获得旅行优惠券"));
        tapFoundGift(a, 90);
        assertTrue(waitFor(() -> shown(a, R.id.ar_dialog), 10000));
        assertEquals("好可惜，没有抓到", text(a, R.id.ar_dialog_text1));
        assertFalse(shown(a, R.id.capture_loading_layout));
        assertFalse(shown(a, R.id.capture_sucess));
        assertEquals("50002-1", stored("distribution_id_list"));
    }

    @Test
    public void catchFromFarAwayShowsTheRulesDialog() throws Exception {
        // The user is moved 0.01991 degrees of latitude, about 2.2 km, north of the gift while the
        // intent still carries the centre. The catch is refused with the rules dialog, no close
        // button and nothing stored.
        userAt(31.2504, CENTRE_LNG);
        CtripARActivity a = open(gift(2001, 31.23049, CENTRE_LNG, 50001, "恭喜获得小熊玩偶"));
        tapFoundGift(a, 0);
        assertTrue(waitFor(() -> shown(a, R.id.ar_dialog), 10000));
        assertEquals("抱歉，您可能违反了游戏规则", text(a, R.id.ar_dialog_text1));
        assertFalse(shown(a, R.id.ar_close_btn));
        assertFalse(shown(a, R.id.capture_sucess));
        assertEquals("", stored("distribution_id_list"));
    }

    @Test
    public void cameraSwitchFlipsThePreviewAndBackBeforeACatchGivesNoResult() {
        CtripARActivity a = open(gift(2001, 31.23049, CENTRE_LNG, 50001, "恭喜获得小熊玩偶"));
        surface(a);
        // ar_layout toggles the camera switch: off shows the close button, and on hides it again.
        a.findViewById(R.id.ar_layout).performClick();
        assertTrue(shown(a, R.id.ar_swith_off));
        assertFalse(shown(a, R.id.ar_swith_on));
        assertTrue(shown(a, R.id.ar_close));
        a.findViewById(R.id.ar_layout).performClick();
        assertTrue(shown(a, R.id.ar_swith_on));
        assertFalse(shown(a, R.id.ar_swith_off));
        assertFalse(shown(a, R.id.ar_close));

        // Back before any catch cancels the page and leaves no result intent.
        back(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void resultCardShowsBannerImageShareAndAchievementAndBackReturnsTheGift() throws Exception {
        // The gift list is fetched through the manager singleton before the page opens. The next
        // test skips this fetch and expects no share or achievement buttons, so the card uses what
        // this fetch leaves behind.
        final List<CtripArGiftManager.ServiceState> states = new ArrayList<>();
        CtripArGiftManager.getInstance().getArGiftList(new CtripLatLng(CENTRE_LAT, CENTRE_LNG), false,
                ArTestSupport.ACTIVITY_ID, (state, gifts, pois) -> states.add(state));
        assertTrue(waitFor(() -> !states.isEmpty(), 10000));
        assertEquals(CtripArGiftManager.ServiceState.Success, states.get(0));

        CtripARActivity a = open(gift(2001, 31.23049, CENTRE_LNG, 50001, "恭喜获得小熊玩偶"));
        tapFoundGift(a, 0);
        assertTrue(waitFor(() -> shown(a, R.id.capture_sucess), 10000));
        assertTrue(shown(a, R.id.ar_catch_bu_text));
        assertEquals("恭喜获得小熊玩偶", text(a, R.id.ar_catch_bu_text));
        // The card shows the same Bitmap instance that was loaded into the gift frame.
        Bitmap loaded = bitmap(giftImage(a));
        assertNotNull(loaded);
        assertSame(loaded, bitmap((ImageView) a.findViewById(R.id.ar_catch_gift_view)));

        assertTrue(shown(a, R.id.ar_share_btn));
        a.findViewById(R.id.ar_share_btn).performClick();
        // Share opens a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        assertTrue(shown(a, R.id.ar_catch_achievement));
        assertEquals("查看我的战果", text(a, R.id.ar_catch_achievement));
        a.findViewById(R.id.ar_catch_achievement).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The achievement page's URL is the server address followed by /h5/achievement and the
        // activity id 1001.
        assertEquals(server.address() + "/h5/achievement?activity=1001", page.getDataString());

        a.findViewById(R.id.ar_map_back_btn).performClick();
        assertResultGift(a, 2001);
    }

    @Test
    public void resultCardWithoutShareDataHidesShareAndCarryOnReturnsTheGift() throws Exception {
        CtripARActivity a = open(gift(2001, 31.23049, CENTRE_LNG, 50001, "恭喜获得小熊玩偶"));
        tapFoundGift(a, 0);
        assertTrue(waitFor(() -> shown(a, R.id.capture_sucess), 10000));
        assertFalse(shown(a, R.id.ar_share_btn));
        assertFalse(shown(a, R.id.ar_catch_achievement));
        a.findViewById(R.id.ar_catch_carryon).performClick();
        assertResultGift(a, 2001);
    }

    /**
     * Builds the gift the page opens with. Its image comes from the server's /img/gift.png, and
     * AchieveText in PositionDataShow becomes the card's banner text.
     */
    private CtripGiftModel gift(long id, double lat, double lng, long distributionId, String achieveText) {
        CtripGiftModel g = new CtripGiftModel();
        g.setGiftID(id);
        g.setlBSActivityID(ArTestSupport.ACTIVITY_ID);
        g.setLatitude(lat);
        g.setLongitude(lng);
        g.setDistributionID(distributionId);
        g.setDistributionType(1);
        g.setImageUrl(server.address() + "/img/gift.png");
        g.setPositionDataShow("{\"AchieveText\": \"" + achieveText + "\"}");
        return g;
    }

    private static CtripARActivity open(CtripGiftModel gift) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CtripARActivity.class);
        // The gift and the activity centre go in as intent extras, while the user's own location
        // is set separately by userAt.
        intent.putExtra("giftModel", gift);
        intent.putExtra("latitude", CENTRE_LAT);
        intent.putExtra("longitude", CENTRE_LNG);
        intent.putExtra("LBSActivityID", ArTestSupport.ACTIVITY_ID);
        CtripARActivity a = Robolectric.buildActivity(CtripARActivity.class, intent).setup().get();
        // The sensor is added after setup so that orient's getDefaultSensor finds an orientation
        // sensor to put on each event.
        shadowOf(sensors(a)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        return a;
    }

    private static void userAt(double lat, double lng) {
        // Hands CTLocationUtil a GPS-type BDLocation in GCJ-02, and the far-away test relies on
        // this to move the user.
        CTLocationUtil.getCoordinateFromLocation(new BDLocation(lat, lng, BDLocation.TypeGpsLocation, "gcj02"));
    }

    private static SensorManager sensors(Activity a) {
        return (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
    }

    private static void surface(Activity a) {
        CtripARCameraView camera = (CtripARCameraView) a.findViewById(R.id.arCameraView);
        // Calls surfaceCreated on every registered callback, including the camera view itself,
        // which passes the call on to its listener.
        for (SurfaceHolder.Callback cb : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(camera.getHolder());
        }
    }

    private static void orient(Activity a, float azimuth, float pitch) {
        SensorManager sm = sensors(a);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {azimuth, pitch, 0}).build());
    }

    /** Guide away, camera on, phone held upright toward the gift, its image in, then the tap. */
    private static long tapFoundGift(CtripARActivity a, float azimuth) throws InterruptedException {
        a.findViewById(R.id.ar_search_guide_btn).performClick();
        surface(a);
        orient(a, azimuth, -90);
        // Waits up to 10 s of real time for the gift image to arrive from the server, then checks
        // the found tip before tapping.
        assertTrue(waitFor(() -> giftImage(a).getDrawable() != null, 10000));
        assertEquals("已发现目标物，请点击获取", text(a, R.id.ar_tip));
        a.findViewById(R.id.ar_gift).performClick();
        // Read straight after the tap, so callers can time the loading from this point.
        return SystemClock.uptimeMillis();
    }

    /** Runs the main looper 1 ms per 10 ms of real time (far inside LOADING_TIME) until the condition holds. */
    private static boolean settle(ArTestSupport.Condition c) throws InterruptedException {
        // At most 1000 steps: 1 s of looper time against about 10 s of real time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
            if (c.done()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The up event carries FLAG_TRACKING because Activity treats a back key up as a back press
        // only when it is tracked and not cancelled.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        shadowOf(getMainLooper()).idle();
    }

    private static void assertResultGift(Activity a, long giftId) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(giftId, ((CtripGiftModel) shadowOf(a).getResultIntent().getSerializableExtra("giftmodel")).getGiftID());
    }

    private static Object stored(String key) {
        // A missing key reads as the empty string, which the far-away test expects.
        return SharedPreferenceUtil.get(RuntimeEnvironment.getApplication(), key, "");
    }

    private static ImageView giftImage(CtripARActivity a) {
        return ((CtripARView) a.findViewById(R.id.ar_gift)).getARImageView();
    }

    private static Bitmap bitmap(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int arrowsShown(Activity a) {
        int n = 0;
        for (int id : ARROWS) {
            n += shown(a, id) ? 1 : 0;
        }
        return n;
    }
}
