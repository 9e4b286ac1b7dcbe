/*
 * Robolectric tests of the panorama viewer. Each test posts three image URLs, some of them as
 * thumbnails, and three room names to the "ctripar/show_vrview" bus job. It then builds the
 * activity from the intent that job started and waits until panoLoaded is set. The tests check the
 * shown bitmap, the thumbnail strip and its selection mask, tap handling and the error toast.
 * Images come from the shared test server under "/img/".
 */
package ctrip.android.vr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import ctrip.android.ar.ArTestSupport;
import ctrip.android.ar.R;
import ctrip.android.ar.bus.ARBusObject;

@RunWith(RobolectricTestRunner.class)
public class CtripVRActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * thumbs is how many of the three picture URLs are also passed as thumbnails; the three names
     * are always passed. The intent is taken from the application shadow, so the bus job must
     * start the activity for this to work.
     */
    private CtripVRActivity launch(int thumbs) throws InterruptedException {
        String img = ArTestSupport.server().address() + "/img/";
        ArrayList<String> pics = new ArrayList<>(Arrays.asList(img + "gift.png", img + "poi.png", img + "tag_canget.png"));
        new ARBusObject("ctripar").doDataJob(app, "ctripar/show_vrview", pics,
                new ArrayList<>(pics.subList(0, thumbs)), new ArrayList<>(Arrays.asList("客厅（南）", "卧室", "阳台")));
        final CtripVRActivity page = Robolectric.buildActivity(CtripVRActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(ArTestSupport.waitFor(() -> page.panoLoaded, 10000));
        return page;
    }

    /**
     * findViewHolderForAdapterPosition needs the list laid out, so tests idle the main looper
     * before calling this.
     */
    private static View item(CtripVRActivity page, int i, int id) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.vr_select_list);
        return list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    /**
     * Returned as Object so tests compare bitmaps by identity only.
     */
    private static Object shownBitmap(CtripVRActivity page) {
        ImageView image = (ImageView) ((ViewGroup) page.findViewById(R.id.vr_pic)).getChildAt(0);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void showsFirstPanoramaAndThumbnailStrip() throws Exception {
        CtripVRActivity page = launch(3);
        assertNotNull(shownBitmap(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.list_container).getVisibility());
        // Idling lets the RecyclerView lay out its three thumbnails.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.vr_select_list);
        assertEquals(3, list.getChildCount());
        // The full-width brackets in "客厅（南）" must show as half-width with spaces around them.
        assertEquals("客厅 (南) ", ((TextView) item(page, 0, R.id.vr_room_name)).getText().toString());
        assertEquals(View.VISIBLE, item(page, 0, R.id.vr_touch_bg).getVisibility());
        assertEquals(View.GONE, item(page, 1, R.id.vr_touch_bg).getVisibility());
    }

    @Test
    public void tappingThumbnailLoadsItsPanoramaAndMovesMask() throws Exception {
        final CtripVRActivity page = launch(3);
        shadowOf(Looper.getMainLooper()).idle();
        final Object first = shownBitmap(page);
        // Reset so the wait below can only succeed on the new load, and the bitmap must also
        // differ from the first.
        page.panoLoaded = false;
        item(page, 1, R.id.vr_shrink_pic).performClick();
        assertTrue(ArTestSupport.waitFor(() -> page.panoLoaded && shownBitmap(page) != first, 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, item(page, 1, R.id.vr_touch_bg).getVisibility());
        assertEquals(View.GONE, item(page, 0, R.id.vr_touch_bg).getVisibility());

        final Object second = shownBitmap(page);
        // A missing image must toast "error load pano" and keep the panorama already shown.
        page.loadImage(ArTestSupport.server().address() + "/img/missing.png");
        assertTrue(ArTestSupport.waitFor(() -> "error load pano".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertSame(second, shownBitmap(page));
    }

    @Test
    public void tappingPanoramaTogglesStripAndBackFinishes() throws Exception {
        CtripVRActivity page = launch(3);
        View strip = page.findViewById(R.id.list_container);
        page.findViewById(R.id.vr_pic).performClick();
        assertEquals(View.GONE, strip.getVisibility());
        page.findViewById(R.id.vr_pic).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        page.findViewById(R.id.vr_back).performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * Two thumbnails for three pictures: the strip stays hidden and a tap on the panorama does not
     * show it.
     */
    @Test
    public void noStripWhenThumbnailsDoNotMatchPictures() throws Exception {
        CtripVRActivity page = launch(2);
        assertEquals(View.GONE, page.findViewById(R.id.list_container).getVisibility());
        page.findViewById(R.id.vr_pic).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.list_container).getVisibility());
    }
}
