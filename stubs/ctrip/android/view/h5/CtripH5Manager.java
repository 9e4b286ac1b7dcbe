/** Stand-in for the host app's web page opener: hands the URL to Android with ACTION_VIEW. */
package ctrip.android.view.h5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ctrip.foundation.util.StringUtil;

public class CtripH5Manager {
    // The title is not used: the page shows its own.
    public static boolean openUrl(Context context, String url, String title) {
        if (StringUtil.emptyOrNull(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
