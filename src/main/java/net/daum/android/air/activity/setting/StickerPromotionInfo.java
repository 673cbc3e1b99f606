/*
 * Pairs a promotion image URL and a display color with a sticker pack id and a StickerPackInfo.
 * The pack id and mPackInfo are set separately, and nothing here keeps them matching.
 */
package net.daum.android.air.activity.setting;

public class StickerPromotionInfo {
    private String mImageUrl;
    private String mPack;
    private StickerPackInfo mPackInfo;
    
    private String mColor;
    
    public String getImageUrl() {
        return mImageUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }
    public String getPack() {
        return mPack;
    }
    public void setPack(String pack) {
        this.mPack = pack;
    }
    public StickerPackInfo getPackInfo() {
        return mPackInfo;
    }
    public void setPackInfo(StickerPackInfo packInfo) {
        this.mPackInfo = packInfo;
    }
    
    public String getColor() {
        return mColor;
    }
    public void setColor(String color) {
        this.mColor = color;
    }

}
