/** Stand-in for the host app's location library: coordinate systems. */
package ctrip.android.location;

public enum CTCoordinateType {
    WGS84, GCJ02
}
