/** Stand-in for the map vendor's location SDK: one location fix in a given coordinate type. */
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private double latitude;
    private double longitude;
    private int locType;
    private String coorType;

    /**
     * This stub has no setters and takes every value here, while the SDK's BDLocation is built
     * empty and filled through setters such as setLatitude.
     */
    public BDLocation(double latitude, double longitude, int locType, String coorType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locType = locType;
        this.coorType = coorType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLocType() {
        return locType;
    }

    public String getCoorType() {
        return coorType;
    }
}
