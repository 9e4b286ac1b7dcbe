/** Stand-in for the host app's location library: a located point and its coordinate system. */
package ctrip.android.location;

public class CTCoordinate2D {
    public double latitude;
    public double longitude;
    public CTCoordinateType coordinateType;

    public CTCoordinate2D(double latitude, double longitude, CTCoordinateType coordinateType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateType = coordinateType;
    }
}
