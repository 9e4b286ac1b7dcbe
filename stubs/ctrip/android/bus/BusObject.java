/** Stand-in for the host app's bus: the base of a module's entry object, named by its host. */
package ctrip.android.bus;

import android.content.Context;

public abstract class BusObject {
    public interface AsyncCallResultListener {
        void asyncCallResult(String resultCode, Object... data);
    }

    public BusObject(String host) {
    }

    public abstract void onBundleCreate();

    public abstract Object doURLJob(Context context, String url);

    public abstract Object doDataJob(Context context, String key, Object... args);

    public abstract void doAsyncURLJob(Context context, String url, AsyncCallResultListener listener);

    public abstract void doAsyncDataJob(Context context, String key, AsyncCallResultListener listener, Object... args);
}
