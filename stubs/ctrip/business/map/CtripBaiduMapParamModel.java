/** Stand-in for the host app's map library: which map features a page wants. */
package ctrip.business.map;

public class CtripBaiduMapParamModel {
    public boolean mNeedCompass;
    public boolean mNeedMapPoi;
    public boolean mNeedOverlookGestures;
    public boolean mNeedRotateGestures;
    public boolean mNeedScrollGestures = true;
    public boolean mNeedZoomGestures = true;
    public boolean mShowScale;
    public boolean mShowZoomControls;
    public boolean mNeedBuildings;
}
