/** Stand-in for the host app's base activity: a support FragmentActivity with a page code for logging. */
package ctrip.android.basebusiness.activity;

import android.support.v4.app.FragmentActivity;

public class CtripBaseActivity extends FragmentActivity {
    public String PageCode = generatePageCode();

    public String generatePageCode() {
        return "";
    }
}
