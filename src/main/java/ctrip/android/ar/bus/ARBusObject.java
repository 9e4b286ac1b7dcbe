/*
 * Serves the AR module's requests on the app bus. A data-job key picks the result: the AR map
 * activity class, the AR map page opened from a schema URI, or a launch of the VR view. URL jobs
 * and asynchronous jobs do nothing here, and unknown keys yield null.
 */
package ctrip.android.ar.bus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ctrip.android.ar.map.CtripARMapActivity;
import ctrip.android.bus.BusObject;
import ctrip.android.vr.ui.CtripVRActivity;
import ctrip.business.schema.CtripSchemaURL;
import ctrip.foundation.util.StringUtil;

public class ARBusObject extends BusObject {
    public ARBusObject(String host) {
        super(host);
    }

    @Override
    public void onBundleCreate() {
    }

    @Override
    public Object doURLJob(Context context, String url) {
        // URL jobs are not handled here, so callers always get null.
        return null;
    }

    @Override
    public Object doDataJob(Context context, String key, Object... args) {
        if ("ctripar/main_map_class".equals(key)) {
            return CtripARMapActivity.class;
        }
        if ("ctripar/map_activity".equals(key)) {
            // This key is matched but gives null, unlike the class returned for the key above.
            return null;
        }
        if ("ctripar/handleURL".equals(key)) {
            // Opens the AR map page when the schema URL points to it; returns whether it was handled
            boolean handled = false;
            // A missing or non-Uri first argument skips all work, so the call returns false.
            if (args != null && args.length > 0 && args[0] != null && (args[0] instanceof Uri)) {
                Uri uri = (Uri) args[0];
                CtripSchemaURL ctripSchemaURL = new CtripSchemaURL(uri);
                // This stays -1 when the formatted URL has no numeric activityID: Long.valueOf
                // throws on a null or non-numeric value, the exception is only printed, and the
                // map still opens with -1.
                long activityId = -1;
                try {
                    activityId = Long.valueOf(Uri.parse(ctripSchemaURL.getFormatedURL()).getQueryParameter("activityID"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String formatedPageName = ctripSchemaURL.getFormatedPageName();
                // Only the page name ctripar_map_activity starts the activity; any other page
                // returns false.
                if (!StringUtil.emptyOrNull(formatedPageName) && formatedPageName.equals("ctripar_map_activity")) {
                    Intent intent = new Intent(context, CtripARMapActivity.class);
                    intent.putExtra("activityID", activityId);
                    context.startActivity(intent);
                    handled = true;
                }
            }
            return handled;
        } else if ("ctripar/show_vrview".equals(key)) {
            // The first three arguments are passed on unchecked, so fewer than three throws
            // ArrayIndexOutOfBoundsException.
            CtripVRActivity.getInstance().launch(context, args[0], args[1], args[2]);
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void doAsyncURLJob(Context context, String url, BusObject.AsyncCallResultListener listener) {
    }

    @Override
    public void doAsyncDataJob(Context context, String key, BusObject.AsyncCallResultListener listener, Object... args) {
    }
}
