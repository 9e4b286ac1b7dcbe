/** Stand-in for the host app's location library: the last coordinate taken and a mock one from a setting. */
package ctrip.android.location;

import com.baidu.location.BDLocation;

public class CTLocationUtil {
    private static CTCoordinate2D cachedCoordinate;

    public static CTCoordinate2D getCoordinateFromLocation(BDLocation location) {
        CTCoordinateType type = "gcj02".equals(location.getCoorType()) ? CTCoordinateType.GCJ02 : CTCoordinateType.WGS84;
        cachedCoordinate = new CTCoordinate2D(location.getLatitude(), location.getLongitude(), type);
        return cachedCoordinate;
    }

    public static CTCoordinate2D getCachedCoordinate() {
        return cachedCoordinate;
    }

    // There is no city service here.
    public static CTCtripCity getCachedCtripCity() {
        return null;
    }

    // Setting ctrip.location.mock = "lat,lng" (GCJ-02) replaces the device position.
    public static CTCoordinate2D getMockCoordinate() {
        String mock = System.getProperty("ctrip.location.mock");
        if (mock == null || mock.trim().isEmpty()) {
            return null;
        }
        String[] parts = mock.split(",");
        return new CTCoordinate2D(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                CTCoordinateType.GCJ02);
    }

    // A plain bounding box around China.
    public static boolean isDemosticLocation(CTCoordinate2D coordinate) {
        return coordinate != null && coordinate.latitude > 3.8 && coordinate.latitude < 53.6
                && coordinate.longitude > 73.5 && coordinate.longitude < 135.1;
    }
}
