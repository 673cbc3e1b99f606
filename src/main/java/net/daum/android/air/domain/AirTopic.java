/*
 * Holds one chat room's state as plain fields, with a few values derived from them. The gid alone
 * decides the room kind through ValidationUtils. Two flags are packed into one int, and the
 * right-side members are kept as one comma-joined string; both stay in the raw form the DAO reads
 * and writes. The list helpers parse that string on every call, change the parsed copy and write
 * it back.
 */
package net.daum.android.air.domain;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.common.ValidationUtils;

/**
 * A chat room (one row of table_air_topic): 1:1 when the gid is a pkKey, group when it starts
 * with "G".
 */
public class AirTopic {
	/** property_flag bits */
	private static final int FLAG_NEW_GROUP_NOTICE = 0x01;
	/**
	 * Bit 1; setFlag changes only the bit it is given, so the two flags are independent.
	 */
	private static final int FLAG_TRANSPARENT_BG = 0x02;

	private String mGid;
	private String mGpn;
	private String mGpkKey;
	/**
	 * Boxed but never null, since it starts at 0 and the setter takes an int.
	 */
	private Integer mUnreadCount = 0;
	private String mLastChatAt;
	/**
	 * Null until a sequence is set.
	 */
	private Long mLastChatSeq;
	private String mLastChatMessage;
	private boolean mLeaved;
	private String mThemeName;
	private String mThemeWallpaperPath;
	/**
	 * A null or empty value means no member is drawn on the right.
	 */
	private String mRightSidePkKeys;
	private String mTitle;
	private String mPhotoKey;
	private String mThumbnailLocalPath;
	private int mPropertyFlag;
	private long mLastReadSeq;
	private String mGroupAckJson;
	/** display name kept for the list only, not stored */
	private String mCachedName;

	public AirTopic() {
	}

	/**
	 * A topic for a group that so far only has a notice.
	 */
	public AirTopic(AirGroupNotice notice) {
		// Only gid, time and message are filled; unread count and flags stay 0 and the title stays
		// null, so the title comes from getTitleOrDefault.
		mGid = notice.getGid();
		mLastChatAt = notice.getRegAt();
		mLastChatMessage = notice.getFormatedText(AirApplication.getInstance());
	}

	public static AirTopic createEmptyTopic(String gid, String gpkKey, String title, String thumbnailLocalPath, String photoKey, String lastChatMessage) {
		AirTopic topic = new AirTopic();
		topic.mGid = gid;
		topic.mGpkKey = gpkKey;
		topic.mTitle = title;
		topic.mThumbnailLocalPath = thumbnailLocalPath;
		topic.mPhotoKey = photoKey;
		topic.mLastChatMessage = lastChatMessage;
		return topic;
	}

	public String getGid() {
		return mGid;
	}

	public void setGid(String gid) {
		mGid = gid;
	}

	public String getGpn() {
		return mGpn;
	}

	public void setGpn(String gpn) {
		mGpn = gpn;
	}

	public String getGpkKey() {
		return mGpkKey;
	}

	/**
	 * The odd capitalisation of this setter differs from the getter; both use the same field.
	 */
	public void setGPkKey(String gpkKey) {
		mGpkKey = gpkKey;
	}

	public Integer getUnreadCount() {
		return mUnreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}

	public String getLastChatAt() {
		return mLastChatAt;
	}

	public void setLastChatAt(String lastChatAt) {
		mLastChatAt = lastChatAt;
	}

	public Long getLastChatSeq() {
		return mLastChatSeq;
	}

	public void setLastChatSeq(Long lastChatSeq) {
		mLastChatSeq = lastChatSeq;
	}

	public String getLastChatMessage() {
		return mLastChatMessage;
	}

	public void setLastChatMessage(String lastChatMessage) {
		mLastChatMessage = lastChatMessage;
	}

	public boolean isLeaved() {
		return mLeaved;
	}

	public void setLeaved(boolean leaved) {
		mLeaved = leaved;
	}

	public String getThemeName() {
		return mThemeName;
	}

	public void setThemeName(String themeName) {
		mThemeName = themeName;
	}

	public String getThemeWallpaperPath() {
		return mThemeWallpaperPath;
	}

	public void setThemeWallpaperPath(String themeWallpaperPath) {
		mThemeWallpaperPath = themeWallpaperPath;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * The stored title, else the member names built from gpkKey.
	 */
	public String getTitleOrDefault(String gpkKey) {
		// Falls back on the gpkKey argument, not on mGpkKey.
		if (!ValidationUtils.isEmpty(mTitle)) {
			return mTitle;
		}
		return AirGroupManager.getInstance().getGroupMembersFormatName(gpkKey);
	}

	public String getPhotoKey() {
		return mPhotoKey;
	}

	public void setPhotoKey(String photoKey) {
		mPhotoKey = photoKey;
	}

	public String getThumbnailLocalPath() {
		return mThumbnailLocalPath;
	}

	public void setThumbnailLocalPath(String thumbnailLocalPath) {
		mThumbnailLocalPath = thumbnailLocalPath;
	}

	public long getLastReadSeq() {
		return mLastReadSeq;
	}

	public String getGroupAckJson() {
		return mGroupAckJson;
	}

	public void setGroupAckJson(String groupAckJson) {
		mGroupAckJson = groupAckJson;
	}

	public String getCachedName() {
		return mCachedName;
	}

	public void setCachedName(String cachedName) {
		mCachedName = cachedName;
	}

	public boolean hasNewGroupNotice() {
		return (mPropertyFlag & FLAG_NEW_GROUP_NOTICE) != 0;
	}

	public void setHasNewGroupNotice(boolean hasNew) {
		setFlag(FLAG_NEW_GROUP_NOTICE, hasNew);
	}

	public boolean getIsTransparentBg() {
		return (mPropertyFlag & FLAG_TRANSPARENT_BG) != 0;
	}

	public void setIsTransparentBg(boolean transparent) {
		setFlag(FLAG_TRANSPARENT_BG, transparent);
	}

	private void setFlag(int flag, boolean on) {
		// Example: with flags 0x03, clearing 0x01 leaves 0x02.
		mPropertyFlag = on ? (mPropertyFlag | flag) : (mPropertyFlag & ~flag);
	}

	public boolean isGroupTalk() {
		return ValidationUtils.isGroupTalk(mGid);
	}

	public boolean isSingleTalk() {
		return ValidationUtils.isSingleTalk(mGid);
	}

	public boolean isSpecialTalk() {
		return ValidationUtils.isSpecialTalk(mGid);
	}

	/**
	 * Members whose messages are drawn on the right side (comma-separated pkKeys).
	 */
	public List<String> getRightSidePkKeysAsList() {
		// A new ArrayList is returned because Arrays.asList alone would be fixed-size and the add
		// and remove helpers change it. split drops trailing empty entries, but "a,,b" keeps an
		// empty one.
		ArrayList<String> list = new ArrayList<String>();
		if (!ValidationUtils.isEmpty(mRightSidePkKeys)) {
			list.addAll(Arrays.asList(mRightSidePkKeys.split(",")));
		}
		return list;
	}

	public boolean isRightSidePkKey(String pkKey) {
		return getRightSidePkKeysAsList().contains(pkKey);
	}

	public void addPkKeyToRightSide(String pkKey) {
		List<String> list = getRightSidePkKeysAsList();
		// An empty pkKey or a duplicate is ignored, and the string is rewritten only on a change;
		// "a,b" plus "c" gives "a,b,c".
		if (!ValidationUtils.isEmpty(pkKey) && !list.contains(pkKey)) {
			list.add(pkKey);
			setRightSidePkKeys(TextUtils.join(",", list));
		}
	}

	public void removePkKeyFromRightSide(String pkKey) {
		List<String> list = getRightSidePkKeysAsList();
		// Removes the first match only. When the last member goes, the field becomes null rather
		// than an empty string.
		if (list.remove(pkKey)) {
			setRightSidePkKeys(list.isEmpty() ? null : TextUtils.join(",", list));
		}
	}

	// Raw column values, for AirTopicDao.
	public String getRightSidePkKeys() {
		return mRightSidePkKeys;
	}

	public void setRightSidePkKeys(String pkKeys) {
		mRightSidePkKeys = pkKeys;
	}

	public int getPropertyFlag() {
		return mPropertyFlag;
	}

	/**
	 * Replaces every bit at once, unlike the per-flag setters.
	 */
	public void setPropertyFlag(int flag) {
		mPropertyFlag = flag;
	}

	public void setLastReadSeq(long seq) {
		mLastReadSeq = seq;
	}
}
