/** Stand-in for the host app's HTTP failure wrapper: the module reads nothing from it. */
package ctrip.android.http;

public class CtripHttpFailure {
    public CtripHttpFailure(Exception exception) {
    }
}
