/** Stand-in for the host app's user action logging: writes each event and its data to the log. */
package ctrip.business.ubt;

import android.util.Log;

import java.util.Map;

public class CtripActionLogUtil {
    private static final String TAG = "CtripActionLog";

    public static void logCode(String code) {
        Log.i(TAG, "code " + code);
    }

    public static void logCode(String code, Map<String, ?> data) {
        Log.i(TAG, "code " + code + " " + data);
    }

    public static void logTrace(String trace, Map<String, ?> data) {
        Log.i(TAG, "trace " + trace + " " + data);
    }
}
