/** Stand-in for the host app's thread helper: runs work on the main thread. */
package ctrip.foundation.util.threadUtils;

import android.os.Looper;

public class ThreadUtils {
    // Runs now when already on the main thread, else posts to it.
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            UiHandler.post(r);
        }
    }
}
