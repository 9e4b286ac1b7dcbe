/** Stand-in for the host app's application class: remembers the running application for getInstance(). */
package ctrip.base.component;

import android.app.Application;

public class CtripBaseApplication extends Application {
    private static CtripBaseApplication instance;

    public static CtripBaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each Robolectric test makes a new application, so the latest one wins.
        instance = this;
    }
}
