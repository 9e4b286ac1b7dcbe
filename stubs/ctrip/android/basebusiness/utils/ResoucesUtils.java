/** Stand-in for the host app's resource helper: dip to pixel conversion. */
package ctrip.android.basebusiness.utils;

import android.content.Context;

public class ResoucesUtils {
    public static int getPixelFromDip(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
