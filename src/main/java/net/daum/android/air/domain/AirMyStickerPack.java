/*
 * Groups stickers into a pack identified by packId, with a name, a type code (package or custom),
 * list and icon image keys and an order. addMySticker keeps mCount equal to the list size, but
 * setStickerList and setCount do not, so the count can differ from the list when those are used.
 * The thumbnail path is found by asking AirMyStickerDao for the representative sticker of the
 * pack's icon image.
 */
package net.daum.android.air.domain;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.repository.dao.AirMyStickerDao;

public final class AirMyStickerPack {
	public static final String COL_ID = "_id";
	public static final String COL_PACK_ID = "packId";
	public static final String COL_PACK_NAME = "packName";
	public static final String COL_COUNT = "count";
	public static final String COL_ORDERS = "orders";
	public static final String COL_TYPE = "type";
	public static final String COL_LIST_IMAGE = "listImage";
	public static final String COL_IMAGE = "icon";

	private String mPackId;
	private String mPackName;
	private String mType;
	private String mListImage;
	private String mImage;
	private int mOrders = 0;
	private int mCount = 0;
	private int mRepStickerIndex = 0;
	private String mScheme;

	public interface TYPE {
		String PACKAGE = "P";
		String CUSTOM = "C";
	}
	
	private ArrayList<AirMySticker> mStickerList = new ArrayList<AirMySticker>();

	public AirMyStickerPack() {

	}

	public void addMySticker(AirMySticker airMySticker) {
		mStickerList.add(airMySticker);
		
		this.setCount(mStickerList.size());
	}

	public ArrayList<AirMySticker> getStickerList() {
		return mStickerList;
	}

	public int getRepStickerIndex() {
		return mRepStickerIndex;
	}

	public void setRepStickerIndex(int index) {
		mRepStickerIndex = index;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		this.mCount = count;
	}

	public void setStickerList(ArrayList<AirMySticker> stickerList) {
		this.mStickerList = stickerList;
	}

	public String getScheme() {
		return mScheme;
	}

	public void setScheme(String scheme) {
		this.mScheme = scheme;
	}

	public int getOrders() {
		return mOrders;
	}

	public void setOrders(int orders) {
		this.mOrders = orders;
	}

	public String getPackId() {
		return mPackId;
	}

	public void setPackId(String packId) {
		this.mPackId = packId;
	}

	public String getPackName() {
		return mPackName;
	}

	public void setPackName(String packName) {
		this.mPackName = packName;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getListImage() {
		return mListImage;
	}

	public void setListImage(String listImage) {
		this.mListImage = listImage;
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String image) {
		this.mImage = image;
	}

	@Override
	public boolean equals(Object obj) {
		// Packs are equal when their packIds match by ValidationUtils.isSame; nothing else is
		// compared.
		if (obj instanceof AirMyStickerPack) {
			return ValidationUtils.isSame(mPackId,
					((AirMyStickerPack) obj).mPackId);
		}
		return false;
	}

	/**
	 * Decodes the file at getThumbnailPath, so any exception from that lookup propagates.
	 */
	public Drawable getThumbnail() throws Exception {
		return Drawable.createFromPath(this.getThumbnailPath());
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Produces text such as "<AirMyStickerPack> name=Smile, type=P, count=3".
		builder.append(String.format("<%s> ", this.getClass().getSimpleName()));
		builder.append(String.format("name=%s, type=%s, count=%d",
				this.getPackName(), this.getType(), this.getCount()));
		return builder.toString();
	}
	
	public String getThumbnailPath() throws Exception {
		AirMySticker mysticker = AirMyStickerDao.getInstance().selectRepMySticker(mImage);
		String image_name = mysticker.getImage().replace(":", "");
		// Follows AirMySticker.getThumbPath but picks the "_UMZZAL" suffix from a frame count
		// above 1 rather than from the type; image "ab:cd" with count 4 gives the folder path plus
		// "abcd_UMZZAL".
		return mysticker.getCount() > 1 ? C.Value.INVISIBLE_MYSTICKER_FOLDER_WATERMARK_PATH + "" + image_name + "_UMZZAL" : C.Value.INVISIBLE_MYSTICKER_FOLDER_WATERMARK_PATH + "" + image_name;
		
	}
}
