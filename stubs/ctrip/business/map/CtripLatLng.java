/** Stand-in for the host app's map library: a point with the coordinate system it is given in. */
package ctrip.business.map;

public class CtripLatLng {
    public enum CTLatLngType {
        GPS, GCJ02, BAIDU
    }

    public double latitude;
    public double longitude;
    public CTLatLngType coordinateType;

    public CtripLatLng(double latitude, double longitude) {
        this(latitude, longitude, CTLatLngType.GCJ02);
    }

    public CtripLatLng(double latitude, double longitude, CTLatLngType coordinateType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateType = coordinateType;
    }
}
