/** Stand-in for the host app's permission helper: granted goes to the listener, else Android is asked. */
package ctrip.android.basebusiness.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsDispatcher {
    // When any permission is missing the result reaches the activity's onRequestPermissionsResult.
    // The flag is not used here.
    public static void checkPermissions(Activity activity, int requestCode, PermissionListener listener,
                                        boolean flag, String... permissions) {
        int[] results = new int[permissions.length]; // all PERMISSION_GRANTED (0)
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(activity, requestCode, permissions);
                return;
            }
        }
        listener.onPermissionsGranted(requestCode, results, permissions);
    }

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
