/*
 * Mutable data holder with one private field and a plain getter and setter per value, and no
 * validation, defaults beyond Java's zero, null and false, or logic linking fields. It keeps two
 * coordinate pairs side by side, time values as unparsed strings, and several identifiers as long
 * or String. It overrides neither equals nor hashCode, so two instances are equal only when they
 * are the same object.
 */
package ctrip.android.ar.manager;

public class CtripCaptureModel {
    private String name;
    private String description;
    private String tagImageUrl;
    private String imageUrl;
    private String modelUrl;
    private String giftType;
    private String imageType;
    /**
     * Neither setter checks the quantities against each other, so currentQuantity may be set above
     * originalQuantity or below zero.
     */
    private int originalQuantity;
    private int currentQuantity;
    private double latitude;
    private double longitude;
    /**
     * Stored apart from latitude and longitude; no method here copies, converts or compares one
     * pair with the other.
     */
    private double userLatitude;
    private double userLongitude;
    /**
     * Kept as an int with no unit or range check; it reads as zero until set.
     */
    private int radius;
    private boolean enable;
    /**
     * The three time fields are opaque strings that nothing here parses or orders, so any format
     * check is the caller's job.
     */
    private String startTime;
    private String endTime;
    private String dataChangeLastTime;
    private long recordID;
    private long lbsActivityId;
    private String clientId;
    private String uID;
    private long giftId;// 礼物个体的ID

    public long getRecordID() {
        return recordID;
    }

    public void setRecordID(long value) {
        recordID = value;
    }

    /**
     * Accessor names differ from field names here: getlBSActivityID and setlBSActivityID use
     * lbsActivityId, getClientID uses clientId and getDataChange_LastTime uses dataChangeLastTime,
     * so a search by field name will not find these methods.
     */
    public long getlBSActivityID() {
        return lbsActivityId;
    }

    public void setlBSActivityID(long value) {
        lbsActivityId = value;
    }

    public String getClientID() {
        return clientId;
    }

    public void setClientID(String value) {
        clientId = value;
    }

    /**
     * getuID and setuID keep the field's own lower-case u prefix.
     */
    public String getuID() {
        return uID;
    }

    public void setuID(String value) {
        uID = value;
    }

    public long getGiftID() {
        return giftId;
    }

    public void setGiftID(long value) {
        this.giftId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    public String getTagImageUrl() {
        return tagImageUrl;
    }

    public void setTagImageUrl(String value) {
        tagImageUrl = value;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String value) {
        imageUrl = value;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public void setModelUrl(String value) {
        modelUrl = value;
    }

    public String getGiftType() {
        return giftType;
    }

    public void setGiftType(String value) {
        giftType = value;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String value) {
        imageType = value;
    }

    public int getOriginalQuantity() {
        return originalQuantity;
    }

    public void setOriginalQuantity(int value) {
        originalQuantity = value;
    }

    public int getCurrentQuantity() {
        return currentQuantity;
    }

    public void setCurrentQuantity(int value) {
        currentQuantity = value;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double value) {
        latitude = value;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double value) {
        longitude = value;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int value) {
        radius = value;
    }

    /**
     * The getter takes the boolean is-prefix while the setter is setEnable; the value is false
     * until set.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean value) {
        enable = value;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String value) {
        startTime = value;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String value) {
        endTime = value;
    }

    public double getUserLatitude() {
        return userLatitude;
    }

    public void setUserLatitude(double value) {
        this.userLatitude = value;
    }

    public double getUserLongitude() {
        return this.userLongitude;
    }

    public void setUserLongitude(double value) {
        this.userLongitude = value;
    }

    /**
     * The underscore in this accessor name has no counterpart in the field dataChangeLastTime.
     */
    public String getDataChange_LastTime() {
        return dataChangeLastTime;
    }

    public void setDataChange_LastTime(String value) {
        this.dataChangeLastTime = value;
    }

}
