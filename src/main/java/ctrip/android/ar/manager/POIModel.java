/*
 * Plain record of public fields with no methods; callers read and write the fields directly and
 * nothing checks them.
 */
package ctrip.android.ar.manager;

/**
 * POI类
 * POI数据对象类
 *
 */
public class POIModel {
    public long poiId;
    public String uuid;
    public String showName;
    public String showPic;
    public long IBSActivityID;
    public double longitude;
    public double latitude;
    public int locationType;
    public String poiInfo;
    public String dataExtend;
    public int status;
}
