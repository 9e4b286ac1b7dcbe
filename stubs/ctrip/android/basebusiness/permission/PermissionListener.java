/** Stand-in for the host app's permission callback. */
package ctrip.android.basebusiness.permission;

public interface PermissionListener {
    void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions);

    void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions);

    void onShowRequestPermissionRationale(int requestCode, boolean isFirstFail, String... permissions);

    void onPermissionsError(int requestCode, int[] grantResults, String errMsg, String... permissions);
}
