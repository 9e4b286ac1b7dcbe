/** Stand-in for the host app's UI handler: posts work to the main looper. */
package ctrip.foundation.util.threadUtils;

import android.os.Handler;
import android.os.Looper;

public class UiHandler {
    public static boolean post(Runnable r) {
        return new Handler(Looper.getMainLooper()).post(r);
    }
}
