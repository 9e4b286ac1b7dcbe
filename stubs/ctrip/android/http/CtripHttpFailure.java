/** Stand-in for the host app's HTTP failure wrapper: holds the exception. */
package ctrip.android.http;

public class CtripHttpFailure {
    private final Exception exception;

    public CtripHttpFailure(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
