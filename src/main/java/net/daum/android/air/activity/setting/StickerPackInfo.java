/*
 * Holds one sticker pack's catalogue data and the local download state for it, and answers
 * questions about it: its type, whether it is qualified, whether the pack or its event has
 * expired, whether all its stickers are downloaded, and whether an update is available. Date
 * fields are kept as strings and parsed with the pattern yyyyMMddHHmmss only when a check needs
 * them. The object can pass between Android components as a Parcelable: writeToParcel and the
 * Parcel constructor handle the same fields in the same order, and CREATOR connects them.
 * generateStickerPackForDB copies a subset of the fields into an AirStickerPack, turning the end
 * date into epoch milliseconds.
 */
package net.daum.android.air.activity.setting;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirStickerPack;

public class StickerPackInfo implements Parcelable {
    /**
     * Codes that mType is compared against by isEvent, isGame and isLimited; NORMAL has no
     * matching predicate in this class.
     */
    public interface TYPE {
        String NORMAL = "N";
        String EVENT = "E";
        String GAME = "G";
        String LIMIT = "L";
    }

    private String mDescription;
    private String mStartDate;
    /**
     * mEndDate and mUpdateDate must follow yyyyMMddHHmmss, because isExpired, isUpdateEnable and
     * generateStickerPackForDB parse them with that pattern.
     */
    private String mEndDate;
    private String mUpdateDate;
    private String mDetailImage;
    private String mListImage;
    private String mListImageLarge;
    private String mIconImage;
    private String mPack;
    private String mTitle;
    private String mType;
    private int mStickerCount;
    private boolean mIsNew;
    private String mAppName;
    private String mCheckUrl;
    private String mDownloadUrl;
    private String mQualified;
    private String mEventEndDate;
    private String mLandingUrl;
    /**
     * Compared with mStickerCount to decide isDownloaded and getUpdatableStickerCount; the default
     * 0 means nothing has been downloaded.
     */
    private int mDownloadedStickerCount = 0;
    /**
     * Epoch milliseconds of the last download; the default 0 is read by isUpdateEnable as never
     * downloaded.
     */
    private long mLastDownloadedDate = 0;
    private String mLocale;
    private String mPricePolicy;
    private String mPrice;

    public StickerPackInfo(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added or moved on only
     * one side shifts every value read after it.
     */
    public StickerPackInfo(Parcel in){
        mDescription = in.readString();
        mStartDate   = in.readString();
        mEndDate     = in.readString();
        mUpdateDate  = in.readString();
        mDetailImage = in.readString();
        mListImage = in.readString();
        mListImageLarge = in.readString();
        mIconImage  = in.readString();
        mPack       = in.readString();
        mTitle      = in.readString();
        mType       = in.readString();
        mStickerCount = in.readInt();
        // The flag travels as an int, and any value other than 1 reads back as false.
        mIsNew = (in.readInt() == 1) ? true : false;
        mAppName = in.readString();
        mCheckUrl = in.readString();
        mDownloadUrl = in.readString();
        mQualified = in.readString();
        mEventEndDate = in.readString();
        mLandingUrl = in.readString();
        mDownloadedStickerCount = in.readInt();
        mLastDownloadedDate = in.readLong();
        mLocale = in.readString();
        mPricePolicy = in.readString();
        mPrice = in.readString();

    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        this.mStartDate = startDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        this.mEndDate = endDate;
    }

    public String getUpdateDate() {
        return mUpdateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.mUpdateDate = updateDate;
    }

    public String getDetailImage() {
        return mDetailImage;
    }

    public void setDetailImage(String detailImage) {
        this.mDetailImage = detailImage;
    }

    public String getListImage() {
        return mListImage;
    }

    public void setListImage(String listImage) {
        this.mListImage = listImage;
    }

    public String getListImageLarge() {
        return mListImageLarge;
    }

    public void setListImageLarge(String listImageLarge) {
        this.mListImageLarge = listImageLarge;
    }

    public String getIconImage() {
        return mIconImage;
    }

    public void setIconImage(String iconImage) {
        this.mIconImage = iconImage;
    }

    public String getPack() {
        return mPack;
    }

    public void setPack(String pack) {
        this.mPack = pack;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public boolean isNew(){
        return mIsNew;
    }

    public void setNew(boolean isNew){
        mIsNew = isNew;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public String getCheckUrl() {
        return mCheckUrl;
    }

    public void setCheckUrl(String url) {
        this.mCheckUrl = url;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String url) {
        this.mDownloadUrl = url;
    }

    public void setQualified(String qualified) {
        mQualified = qualified;
    }

    public String getQualified(){
        return mQualified;
    }

    /**
     * Only the exact string "Y" counts; null, "N" or lowercase "y" all give false.
     */
    public boolean isQualified(){
        return "Y".equals(mQualified);
    }
    
    public void setEventEndDate(String eventEndDate) {
        mEventEndDate = eventEndDate;
    }

    public String getEventEndDate() {
        return mEventEndDate;
    }

    public boolean isEventExpired(){
        // An empty event end date means the event never expires; otherwise the parsed date goes to
        // DateTimeUtils.isExpired.
        return ValidationUtils.isEmpty(mEventEndDate) ? false : DateTimeUtils.isExpired(DateTimeUtils.convertStringToDate(mEventEndDate, "yyyyMMddHHmmss"));
    }

    public String getLandingUrl() {
        return mLandingUrl;
    }

    public void setLandingUrl(String url) {
        this.mLandingUrl = url;
    }

    public int getStickerCount() {
        return mStickerCount;
    }

    public void setStickerCount(int count) {
        this.mStickerCount = count;
    }

    /**
     * Plain subtraction with no clamp: 20 stickers with 15 downloaded gives 5, and 20 with 22
     * downloaded gives -2.
     */
    public int getUpdatableStickerCount(){
        return mStickerCount - mDownloadedStickerCount;
    }

    /**
     * The type predicates compare case-sensitively against the TYPE codes, and a null mType makes
     * all of them false.
     */
    public boolean isEvent(){
        return TYPE.EVENT.equals(mType);
    }

    public boolean isGame(){
        return TYPE.GAME.equals(mType);
    }
    public boolean isLimited(){
        return TYPE.LIMIT.equals(mType);
    }

    public int getDownloadedStickerCount() {
        return mDownloadedStickerCount;
    }

    public void setDownloadedStickerCount(int downloadedStickerCount) {
        this.mDownloadedStickerCount = downloadedStickerCount;
    }

    public long getLastDownloadedDate() {
        return mLastDownloadedDate;
    }

    public void setLastDownloadedDate(long lastDownloadedDate) {
        this.mLastDownloadedDate = lastDownloadedDate;
    }

    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String locale) {
        this.mLocale = locale;
    }

    public boolean isDownloaded(){
        // Counts as downloaded once the downloaded count reaches or passes the total, so a pack
        // with a total of 0 is always downloaded.
        return mStickerCount <= mDownloadedStickerCount ;
    }

    public boolean isUpdateEnable(){
        // Returns true for a pack never downloaded without parsing mUpdateDate; otherwise true
        // only when the last download is strictly earlier than the update date, so equal instants
        // give false.
        if(mLastDownloadedDate == 0) return true;
        Date updateDate = DateTimeUtils.convertStringToDate(mUpdateDate, "yyyyMMddHHmmss");
        return new Date(mLastDownloadedDate).before(updateDate);
    }

    public boolean isExpired(){
        // Same rule as isEventExpired, applied to the pack end date.
        return ValidationUtils.isEmpty(mEndDate) ? false : DateTimeUtils.isExpired(DateTimeUtils.convertStringToDate(mEndDate, "yyyyMMddHHmmss"));
    }

    public String getPricePolicy() {
        return mPricePolicy;
    }

    public void setPricePolicy(String mPricePolicy) {
        this.mPricePolicy = mPricePolicy;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String mPrice) {
        this.mPrice = mPrice;
    }

    /**
     * Carries only pack, title, type, list image, locale and, when an end date is present, the
     * expiry in epoch milliseconds; counts, prices and URLs are not copied.
     */
    public AirStickerPack generateStickerPackForDB(){
        AirStickerPack stickerPack = new AirStickerPack();
        stickerPack.setPack(getPack());
        stickerPack.setTitle(getTitle());
        stickerPack.setType(getType());
        stickerPack.setListImage(getListImage());
        stickerPack.setLocale(getLocale());
        if( ! ValidationUtils.isEmpty(getEndDate())) {
            stickerPack.setExpireDate(DateTimeUtils.convertStringToDate(getEndDate(), "yyyyMMddHHmmss").getTime());
        }
        return stickerPack;
    }

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so there are no special contents to
        // report.
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order the Parcel constructor depends on; keep the two
        // lists in step.
        dest.writeString(mDescription);
        dest.writeString(mStartDate);
        dest.writeString(mEndDate);
        dest.writeString(mUpdateDate);
        dest.writeString(mDetailImage);
        dest.writeString(mListImage);
        dest.writeString(mListImageLarge);
        dest.writeString(mIconImage);
        dest.writeString(mPack);
        dest.writeString(mTitle);
        dest.writeString(mType);
        dest.writeInt(mStickerCount);
        dest.writeInt(mIsNew ?  1 : 0);
        dest.writeString(mAppName);
        dest.writeString(mCheckUrl);
        dest.writeString(mDownloadUrl);
        dest.writeString(mQualified);
        dest.writeString(mEventEndDate);
        dest.writeString(mLandingUrl);
        dest.writeInt(mDownloadedStickerCount);
        dest.writeLong(mLastDownloadedDate);
        dest.writeString(mLocale);
        dest.writeString(mPricePolicy);
        dest.writeString(mPrice);
    }

    /**
     * Required by the Parcelable contract so that the framework can rebuild instances, and arrays
     * of them, from a Parcel.
     */
    public static final Parcelable.Creator<StickerPackInfo> CREATOR  = new Parcelable.Creator<StickerPackInfo>() {        
        @Override
        public StickerPackInfo createFromParcel(Parcel in) {
            return new StickerPackInfo(in);
        }

        @Override
        public StickerPackInfo[] newArray(int size) {
            return new StickerPackInfo[size];           
        }       
    };
}
