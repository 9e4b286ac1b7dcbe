/*
 * Serializable data holder for one gift, with a getter and setter per value and no validation,
 * plus equals and hashCode keyed on giftId alone. Because identity rests only on giftId, two
 * instances with the same giftId match in hash-based collections even if every other field
 * differs. Changing giftId on an instance already used as a HashSet element or HashMap key leaves
 * it in the wrong bucket. No serialVersionUID is declared, so Java serialization computes one from
 * the class shape, and adding or removing fields changes it.
 */
package ctrip.android.ar.manager;

import java.io.Serializable;

public class CtripGiftModel implements Serializable {// 继承Serializable接口实现的类的对象可以实现默认的序列化过程
    private String name;
    private String description;
    private String tagImageUrl, imageUrl, modelUrl;
    private String giftType, imageType;
    /**
     * None of these ints is range-checked; locationType and distributionType are stored as raw
     * codes with no mapping here.
     */
    private int originalQuantity, currentQuantity, radius, locationType;
    private double latitude, longitude;
    private boolean enable;
    /**
     * Time values are kept as unparsed strings.
     */
    private String startTime, endTime;
    /**
     * giftId is the only input to equals and hashCode below; lbsActivityId and distributionId play
     * no part in identity.
     */
    private long giftId, lbsActivityId, distributionId;
    private int distributionType;
    private String tagImageStaticUrl, tagImageCanGetUrl;
    private boolean repeat;//是否可被领无数次
    private String giftDataEx;
    private String positionDataShow;
    private String positionDataEx;

    /**
     * setIsEnable and setEnable both write the same enable field, so the last call of either wins.
     */
    public void setIsEnable(boolean isEnable) {
        this.enable = isEnable;
    }

    public long getDistributionID() {
        return this.distributionId;
    }

    public void setDistributionID(long value) {
        this.distributionId = value;
    }

    public int getDistributionType() {
        return this.distributionType;
    }

    public void setDistributionType(int value) {
        this.distributionType = value;
    }

    public String getTagImageStaticUrl() {
        return this.tagImageStaticUrl;
    }

    public void setTagImageStaticUrl(String value) {
        this.tagImageStaticUrl = value;
    }

    public String getTagImageCanGetUrl() {
        return this.tagImageCanGetUrl;
    }

    public void setTagImageCanGetUrl(String value) {
        this.tagImageCanGetUrl = value;
    }

    public boolean isRepeat() {
        return repeat;
    }

    /**
     * The setter is named setIsRepeat while the getter is isRepeat; both use the repeat field.
     */
    public void setIsRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public String getGiftDataEx() {
        return this.giftDataEx;
    }

    public void setGiftDataEx(String value) {
        this.giftDataEx = value;
    }

    public String getPositionDataShow() {
        return this.positionDataShow;
    }

    public void setPositionDataShow(String value) {
        this.positionDataShow = value;
    }

    public String getPositionDataEx() {
        return this.positionDataEx;
    }

    public void setPositionDataEx(String value) {
        this.positionDataEx = value;
    }

    public long getGiftID() {
        return giftId;
    }

    public void setGiftID(long value) {
        this.giftId = value;
    }

    /**
     * The accessor spelling getlBSActivityID and setlBSActivityID maps to the lbsActivityId field.
     */
    public long getlBSActivityID() {
        return lbsActivityId;
    }

    public void setlBSActivityID(long value) {
        lbsActivityId = value;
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
        return this.longitude;
    }

    public void setLongitude(double value) {
        this.longitude = value;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int value) {
        radius = value;
    }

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

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int value) {
        locationType = value;
    }

    /**
     * Folds only giftId into the hash: the int cast keeps the low 32 bits, so giftId 5 gives 31 *
     * 1 + 5 = 36. Ids that differ only in their high 32 bits share a hash, but equals still tells
     * them apart, so the equals and hashCode contract holds.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (giftId);
        return result;
    }

    /**
     * Equal only to another object of exactly this runtime class with the same giftId; getClass
     * instead of instanceof means a subclass instance never equals a base instance, even with the
     * same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CtripGiftModel other = (CtripGiftModel) obj;
        if (giftId != other.giftId)
            return false;
        return true;
    }

}
