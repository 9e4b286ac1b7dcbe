/*
 * Unit tests of shared helpers: compass bearing and great-circle distance, a box blur on bitmaps,
 * heading reports driven through Robolectric's sensor shadow, parsing of "/Date(...)/" strings,
 * full-width to half-width text and the countdown card shown after a catch. Each test builds its
 * own inputs and asserts exact results, so the tests share no state.
 */
package ctrip.android.ar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ctrip.android.ar.R;
import ctrip.android.ar.manager.CtripGiftModel;
import ctrip.android.ar.map.CtripARMapActivity;
import ctrip.android.ar.map.CtripOrientationListener;
import ctrip.android.ar.view.CtripCaptureSuccessView;
import ctrip.android.vr.thumbnail.ThumbnailAdapter;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Tolerance for the bearing results, in degrees.
     */
    private static final double EPS = 1e-6;

    /**
     * A step in the third argument alone gives 0 (north) and in the fourth alone gives 90 (east).
     * Results stay in [0, 360), so (1, -1) is 315, not -45.
     */
    @Test
    public void angleIsClockwiseFromNorth() {
        assertEquals(0, AngleUtil.getAngle(0, 0, 1, 0), EPS);
        assertEquals(90, AngleUtil.getAngle(0, 0, 0, 1), EPS);
        assertEquals(180, AngleUtil.getAngle(0, 0, -1, 0), EPS);
        assertEquals(270, AngleUtil.getAngle(0, 0, 0, -1), EPS);
        assertEquals(45, AngleUtil.getAngle(0, 0, 1, 1), EPS);
        assertEquals(135, AngleUtil.getAngle(0, 0, -1, 1), EPS);
        assertEquals(225, AngleUtil.getAngle(0, 0, -1, -1), EPS);
        assertEquals(315, AngleUtil.getAngle(0, 0, 1, -1), EPS);
    }

    /**
     * 111194.9 m is 6371000 * π / 180.
     */
    @Test
    public void distanceInMetres() {
        // one degree of latitude on a 6371 km sphere
        assertEquals(111194.9, AngleUtil.getDistance(31, 121, 32, 121), 1);
        // Moving 1000 / 111194.9 ≈ 0.008993 degrees north must measure as 1000 m within 1 m.
        assertEquals(1000, AngleUtil.getDistance(31.2304, 121.4737, 31.2304 + 1000 / 111194.9, 121.4737), 1);
    }

    @Test
    public void blurBlendsEdgesAndFollowsItsOptions() {
        // A 10x3 image with columns 0-4 black and 5-9 white, so the only edge lies between columns
        // 4 and 5.
        Bitmap source = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 3; y++)
                source.setPixel(x, y, x < 5 ? Color.BLACK : Color.WHITE);
        // With false, a new bitmap is returned and the source pixels stay as they were. The far
        // columns stay pure while column 4 is blended and column 5 is brighter than it.
        Bitmap blurred = FastBlur.doBlur(source, 2, false);
        assertNotSame(source, blurred);
        assertEquals(Color.WHITE, source.getPixel(5, 1));
        assertEquals(Color.BLACK, blurred.getPixel(0, 1));
        assertEquals(Color.WHITE, blurred.getPixel(9, 1));
        int edge = Color.red(blurred.getPixel(4, 1));
        assertTrue("edge " + edge, edge > 0 && edge < 255);
        assertTrue(Color.red(blurred.getPixel(5, 1)) > edge);

        // A radius of 0 gives null. With true, the source object itself is returned, blurred in
        // place to the same pixels as the copy.
        assertNull(FastBlur.doBlur(source, 0, false));
        assertSame(source, FastBlur.doBlur(source, 2, true));
        assertEquals(blurred.getPixel(4, 1), source.getPixel(4, 1));
    }

    /**
     * A fake orientation sensor must be added, because the shadow SensorManager offers none for
     * the listener to register with.
     */
    @Test
    public void headingListenerReportsEachNewReadingPastOneDegree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        List<Float> reported = new ArrayList<>();
        CtripOrientationListener listener = new CtripOrientationListener(activity);
        listener.setOrientationListener(reported::add);
        listener.start();
        for (float heading : new float[]{90, 90.5f, 120}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                    .setValues(new float[]{heading, 0, 0}).build());
        }
        // 90.5 is dropped because it is only 0.5 degrees from the last report, while 120 is
        // reported.
        assertEquals(Arrays.asList(90f, 120f), reported);
    }

    @Test
    public void parseLongFromDataTime() {
        // Only the milliseconds before "+" are returned; the "+0800" offset does not change the
        // result. A missing number, null or a non-digit character each give 0.
        assertEquals(1704038400000L, CtripARMapActivity.parseLongFromDataTime("/Date(1704038400000+0800)/"));
        assertEquals(0, CtripARMapActivity.parseLongFromDataTime("/Date(+0800)/"));
        assertEquals(0, CtripARMapActivity.parseLongFromDataTime(null));
        assertEquals(0, CtripARMapActivity.parseLongFromDataTime("/Date(17040384x0000+0800)/"));
    }

    @Test
    public void toHalfWidth() {
        // Full-width letters, digits and brackets map to ASCII and U+3000 maps to a plain space.
        // "南" is left as it is.
        assertEquals("AZaz09(南) x", ThumbnailAdapter.toHalfWidth("ＡＺａｚ０９（南）\u3000x"));
    }

    @Test
    public void captureSuccessCardCountsDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CtripGiftModel model = new CtripGiftModel();
        model.setlBSActivityID(-1);
        CtripCaptureSuccessView card = new CtripCaptureSuccessView(activity, model);
        ImageView target = (ImageView) card.findViewById(R.id.ar_target);
        TextView count = (TextView) card.findViewById(R.id.ar_count);
        // The card starts at 3 with the hi_catch image. The first text has no trailing dots, but
        // the text set by setCount adds "...".
        assertEquals(R.drawable.hi_catch, shadowOf(target.getDrawable()).getCreatedFromResId());
        assertEquals("3秒之后将自动进入地图页", count.getText().toString());
        card.setCount(2);
        assertEquals("2秒之后将自动进入地图页...", count.getText().toString());
    }
}
