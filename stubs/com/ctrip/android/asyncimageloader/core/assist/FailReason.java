/** Stand-in for the host app's image loader: why a load failed (the module reads nothing from it). */
package com.ctrip.android.asyncimageloader.core.assist;

public class FailReason {
}
