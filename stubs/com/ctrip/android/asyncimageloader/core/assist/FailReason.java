/** Stand-in for the host app's image loader: why a load failed. */
package com.ctrip.android.asyncimageloader.core.assist;

public class FailReason {
    private final String type;
    private final Throwable cause;

    public FailReason(String type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public String getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }
}
