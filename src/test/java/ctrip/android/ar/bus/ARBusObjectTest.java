/*
 * Tests the bus object for the "ctripar" prefix under Robolectric. Each data job is called by key,
 * and its result is checked two ways: by the value it returns and by the next activity the shadow
 * application recorded as started. handleURL opens the map page with an activityID extra, and
 * main_map_class returns the map activity class. show_vrview opens the VR viewer with three string
 * lists, or shows a toast when the big-picture list is empty. The other keys tried, and URL jobs,
 * return null.
 */
package ctrip.android.ar.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import ctrip.android.ar.map.CtripARMapActivity;
import ctrip.android.vr.ui.CtripVRActivity;

@RunWith(RobolectricTestRunner.class)
public class ARBusObjectTest {
    /**
     * The shadow of this application records every startActivity call in order, so started() can
     * read the intents back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ARBusObject bus = new ARBusObject("ctripar");

    /**
     * Pops the next recorded intent and returns null once none are left, which is how the tests
     * prove nothing was started.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Asserts that the job accepted the URL and opened the map page, then returns the activityID
     * extra; the default here is 0, so a -1 result must have been written by the bus.
     */
    private long handleUrl(String url) {
        assertEquals(Boolean.TRUE, bus.doDataJob(app, "ctripar/handleURL", Uri.parse(url)));
        Intent intent = started();
        assertEquals(CtripARMapActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getLongExtra("activityID", 0);
    }

    @Test
    public void handleUrlOpensMapWithActivityId() {
        // The query value 7 passes through, while a missing or non-numeric activityID both come
        // out as -1.
        assertEquals(7, handleUrl("ctrip://wireless/ctripar_map_activity?activityID=7"));
        assertEquals(-1, handleUrl("ctrip://wireless/ctripar_map_activity"));
        assertEquals(-1, handleUrl("ctrip://wireless/ctripar_map_activity?activityID=abc"));
    }

    @Test
    public void handleUrlRefusesOtherPagesAndNonUri() {
        // A different page path is refused, and so is a plain String passed in place of a Uri;
        // neither one starts a page.
        assertEquals(Boolean.FALSE, bus.doDataJob(app, "ctripar/handleURL", Uri.parse("ctrip://wireless/hotel_detail?activityID=7")));
        assertEquals(Boolean.FALSE, bus.doDataJob(app, "ctripar/handleURL", "ctrip://wireless/ctripar_map_activity?activityID=7"));
        assertNull(started());
    }

    @Test
    public void mapClassAndOtherKeys() {
        assertEquals(CtripARMapActivity.class, bus.doDataJob(app, "ctripar/main_map_class"));
        assertNull(bus.doDataJob(app, "ctripar/map_activity"));
        assertNull(bus.doDataJob(app, "ctripar/unknown"));
        // A URL job with the map page's own URL still returns null and opens nothing.
        assertNull(bus.doURLJob(app, "ctrip://wireless/ctripar_map_activity?activityID=7"));
        assertNull(started());
    }

    @Test
    public void showVrViewStartsViewerWithLists() {
        ArrayList<String> big = list("b1", "b2"), small = list("s1", "s2"), names = list("n1", "n2");
        // show_vrview returns null even when it starts the viewer; the lists are positional: big,
        // small, then names.
        assertNull(bus.doDataJob(app, "ctripar/show_vrview", big, small, names));
        Intent intent = started();
        assertEquals(CtripVRActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(big, intent.getStringArrayListExtra("bigpic"));
        assertEquals(small, intent.getStringArrayListExtra("smallpic"));
        assertEquals(names, intent.getStringArrayListExtra("names"));
    }

    @Test
    public void showVrViewWithoutPicturesToastsAndStartsNothing() {
        // An empty big-picture list is enough to get the toast, even though the small and names
        // lists are not empty.
        bus.doDataJob(app, "ctripar/show_vrview", new ArrayList<String>(), list("s1"), list("n1"));
        assertEquals("没有vr图片", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    /**
     * Returns a mutable ArrayList so it compares by equals with the ArrayList extras read back
     * from the intent.
     */
    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
