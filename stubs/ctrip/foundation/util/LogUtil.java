/** Stand-in for the host app's log helper: writes to android.util.Log. */
package ctrip.foundation.util;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
