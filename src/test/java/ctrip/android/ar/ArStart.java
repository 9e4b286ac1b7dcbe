/*
 * Drives the AR module under Robolectric and reports what the opened page shows. Control runs from
 * one bus call that starts an activity, to build, which creates that activity from the intent
 * Robolectric recorded. From there it goes to waitFor loops that run the main looper until the
 * page settles, and ends with print and a PNG of the decor view. The VR branch waits on the
 * viewer's panoLoaded flag, while the map branch watches the loading view.
 */
package ctrip.android.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import ctrip.android.ar.bus.ARBusObject;
import ctrip.android.ar.map.CtripARMapActivity;
import ctrip.android.vr.ui.CtripVRActivity;

/**
 * The start: does the host app's part and no more. It starts the stand-in gift server, calls the
 * module's bus object as the host would, builds the page that call started, gives it a GPS fix,
 * runs it until it has loaded, prints what it shows and writes a screenshot under target/.
 * Settings: ar.url (the schema URL), ar.fix (lat,lng in GCJ-02), ar.vr=true with ar.pictures,
 * ar.thumbs and ar.names (comma-separated) for the VR viewer, ar.port for the gift server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // server() starts the gift server once per process and points ctrip.http.host at it, so
        // the page's requests go there.
        String address = ArTestSupport.server().address();
        System.out.println("gift server: " + address);
        // Camera and location permissions are granted before any page is built, so its permission
        // checks pass.
        ArTestSupport.grantAll();
        ARBusObject bus = new ARBusObject("ctripar");
        final Activity page;
        // Boolean.getBoolean reads the system property ar.vr and is true only for the text true,
        // ignoring case.
        if (Boolean.getBoolean("ar.vr")) {
            String img = address + "/img/";
            // The three lists line up by position: by default three pictures from the gift
            // server's /img/ path, the same three as thumbnails, and three names.
            bus.doDataJob(app, "ctripar/show_vrview",
                    list("ar.pictures", img + "gift.png," + img + "poi.png," + img + "tag_canget.png"),
                    list("ar.thumbs", img + "gift.png," + img + "poi.png," + img + "tag_canget.png"),
                    list("ar.names", "客厅（南）,卧室,阳台（观景）"));
            // build answers null when the bus call started no activity, and the report below then
            // says no page was started.
            page = build(app, CtripVRActivity.class);
            if (page != null) {
                ArTestSupport.waitFor(() -> ((CtripVRActivity) page).panoLoaded, 10000);
            }
        } else {
            // Without ar.url, the map page is opened for the data file's activity, 1001.
            String url = System.getProperty("ar.url", "ctrip://wireless/ctripar_map_activity?activityID=" + ArTestSupport.ACTIVITY_ID);
            System.out.println("handleURL " + url + " -> " + bus.doDataJob(app, "ctripar/handleURL", Uri.parse(url)));
            page = build(app, CtripARMapActivity.class);
            if (page != null) {
                String[] fix = System.getProperty("ar.fix", ArTestSupport.CENTRE_LAT + "," + ArTestSupport.CENTRE_LNG).split(",");
                // A condition that never holds turns waitFor into a plain 300 ms run of the main
                // looper, so the new page's start-up work runs before the GPS position arrives.
                ArTestSupport.waitFor(() -> false, 300);
                ArTestSupport.feedFix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
                final View loading = page.findViewById(R.id.ar_loading_view);
                final TextView percent = page.findViewById(R.id.ar_loading_percent);
                final StringBuilder shown = new StringBuilder();
                // Each pass copies the percent text while the loading view is visible, so shown
                // keeps the last value seen. The wait ends when the page finishes, the loading
                // view is gone or the refresh button appears, or else after 15 s.
                ArTestSupport.waitFor(() -> {
                    if (loading.getVisibility() == View.VISIBLE) {
                        shown.setLength(0);
                        shown.append(percent.getText());
                    }
                    return page.isFinishing() || loading.getVisibility() == View.GONE
                            || page.findViewById(R.id.ar_refresh_btn).getVisibility() == View.VISIBLE;
                }, 15000);
                // One more second of looper time lets work posted after loading ends run before
                // the report.
                ArTestSupport.waitFor(() -> false, 1000);
                System.out.println("loading percent last shown: " + shown);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (page == null) {
            System.out.println("no page was started");
            return;
        }
        System.out.println("page: " + page.getClass().getSimpleName() + (page.isFinishing() ? " (finished)" : ""));
        View root = page.getWindow().getDecorView();
        print(root, "");
        // The screenshot has the decor view's laid-out size, and the NATIVE graphics mode on the
        // class makes draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The file is named after the page class, for example target/CtripARMapActivity.png,
        // relative to the working directory.
        File file = new File("target", page.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * An empty setting gives an empty list; otherwise the value is split on commas, so "a,b" gives
     * [a, b]. Copying into a new ArrayList makes it resizable, unlike the list from Arrays.asList.
     */
    private static ArrayList<String> list(String setting, String fallback) {
        String value = System.getProperty(setting, fallback);
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    private static Activity build(Application app, Class<? extends Activity> type) {
        // getNextStartedActivity takes the next intent Robolectric recorded for the application,
        // so each call consumes one started activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        // setup drives the activity through create, start, postCreate and resume, and makes it
        // visible.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Prints every shown text and every view placed on the map. */
    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty texts are printed. Any other view is printed with its position only when its
        // direct parent is the Baidu MapView, such as the gift markers.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view.getParent() instanceof com.baidu.mapapi.map.MapView) {
            System.out.println(indent + "on the map at " + view.getLeft() + "," + view.getTop() + ": "
                    + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
