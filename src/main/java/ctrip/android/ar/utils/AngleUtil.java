/*
 * Provides flat-earth geometry helpers for latitude/longitude points. GeoPoint precomputes radians
 * and local radii in metres, and getAngle and getMyLatLng build on those values to convert between
 * coordinate differences and metre offsets. getDistance works separately from raw degrees on a
 * sphere and returns metres.
 */
package ctrip.android.ar.utils;

import android.util.Log;

public class AngleUtil {
    /**
     * Immutable after construction, so every derived field stays consistent with lng and lat.
     */
    static class GeoPoint {
        public GeoPoint(double lng, double lat) {
            super();
            this.lng = lng;
            this.lat = lat;
            //degree
            this.lngDegrees = (int) lng;
            // Splits decimal degrees by truncation. For example, lng 121.357968 gives 121 degrees,
            // 21 minutes and about 28.68 seconds.
            this.lngMinutes = (int) ((lng - this.lngDegrees) * 60);
            this.lngSeconds = (lng - this.lngDegrees - this.lngMinutes / 60.0) * 3600;
            this.latDegrees = (int) lat;
            this.latMinutes = (int) ((lat - this.latDegrees) * 60);
            this.latSeconds = (lat - this.latDegrees - this.latMinutes / 60.0) * 3600;
            //pi
            this.lngRadians = Math.PI * lng / 180.0;
            this.latRadians = Math.PI * lat / 180.0;
            //meter
            this.meridianRadius = 6356725.0 + 21412 * (90 - this.lat) / 90.0;
            this.parallelRadius = meridianRadius * Math.cos(latRadians);
        }

        double lngRadians, latRadians, meridianRadius, parallelRadius, lng, lat,
                lngDegrees, lngMinutes, lngSeconds, latDegrees, latMinutes,
                latSeconds;
    }

    public static void test() {
        Log.d("AngleUtil",
                "getAngle(A,B) = " + getAngle(new GeoPoint(121.357968, 31.226908), new GeoPoint(121.357959, 31.228772)));
    }

    // 返回的是正北为0的角度
    public static double getAngle(double srcLat, double srcLng, double desLat, double desLng) {
        GeoPoint A = new GeoPoint(srcLng, srcLat);
        GeoPoint B = new GeoPoint(desLng, desLat);
        return getAngle(A, B);
    }

    /**
     * Moves p by L kilometres along a bearing measured clockwise from north. Sine gives the east
     * offset and cosine the north offset, and each metre offset is divided by its local radius to
     * get a radian offset. For example, angle 90 adds L*1000/parallelRadius radians to the
     * longitude only.
     */
    public static GeoPoint getMyLatLng(GeoPoint p, double L, double angle) {
        double e = L * 1000 * Math.sin(Math.toRadians(angle));
        double n = L * 1000 * Math.cos(Math.toRadians(angle));
        double mylng = (e / p.parallelRadius + p.lngRadians) * 180 / Math.PI;
        double mylat = (n / p.meridianRadius + p.latRadians) * 180 / Math.PI;
        return new GeoPoint(mylng, mylat);
    }

    /**
     * Converts both coordinate differences to metres using p1's radii and then takes atan of their
     * ratio, giving an angle of 0 to 90. The sign branches below then map that angle onto a full
     * clockwise 0–360 bearing.
     */
    public static double getAngle(GeoPoint p1, GeoPoint p2) {
        double sin = (p2.lngRadians - p1.lngRadians) * p1.parallelRadius;
        double cos = (p2.latRadians - p1.latRadians) * p1.meridianRadius;
        // the unit is metre
        double angle = Math.atan(Math.abs(sin / cos)) * 180.0 / Math.PI;
        double dx = p2.lng - p1.lng;
        double dy = p2.lat - p1.lat;
        // The branches send due east to 90, due south to 180 and due west to 270. North-east stays
        // unchanged. In test(), dx is -0.000009 and dy is 0.001864, so the base angle is about
        // 0.24 and the result is about 359.76.
        if (dx > 0 && dy <= 0) { // 右下半圆
            angle = (90.0 - angle) + 90.0;
        } else if (dx <= 0 && dy < 0) {// 左下半圆
            angle = angle + 180.0;
        } else if (dx < 0 && dy >= 0) { // 左上半圆
            angle = (90.0 - angle) + 270.0;
        }
        return angle;
    }

    public static double piToDegree(double rads) {
        return 180.0 * (rads / Math.PI);
    }

    public static double degreeToPi(double degree) {
        return degree / 180.0 * Math.PI;
    }

    public static double getDistance(double lat1, double lng1, double lat2,
                                     double lng2) {

        // The spherical law of cosines with this radius in kilometres gives a distance in km, and
        // the factor 1000 turns it into metres.
        double EARTH_RADIUS = 6371;//地球半径

        double radLat1 = Math.PI / 180.0 * lat1;
        double radLat2 = Math.PI / 180.0 * lat2;

        double a = Math.sin(radLat1) * Math.sin(radLat2) + Math.cos(radLat1)
                * Math.cos(radLat2)
                * Math.cos(Math.PI / 180.0 * lng2 - Math.PI / 180.0 * lng1);

        // Rounding can push a just above 1 for the same point, where acos would give NaN.
        return EARTH_RADIUS * (Math.acos(Math.min(a, 1))) * 1000;

    }
}
