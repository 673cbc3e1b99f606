/*
 * Holds one group notice: text, writer, writer date, group id, photo, sequence, notification
 * setting and a flag bitfield, and can be passed through a Parcel. Display helpers format the text
 * with a localized label, trim seconds from the date and turn the date into epoch seconds;
 * isMyNotice compares the writer with the local user's pk key. The fold state is bit FLAG_FOLD
 * inside mFlags, so other bits set through setFlags survive folding and unfolding.
 */
package net.daum.android.air.domain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;

public final class AirGroupNotice implements Parcelable {
	public final static String COL_ID = "_id";
	public final static String COL_TEXT = "text";
	public final static String COL_WRITER_DATE = "writerDate";
	public final static String COL_PK_KEY = "pkkey";
	public final static String COL_NAME = "name";
	public final static String COL_GID = "gid";
	public final static String COL_PHOTO = "photo";
	public final static String COL_NOTICE_SEQ = "noticeSeq";
	public final static String COL_FLAGS = "flags";

	/**
	 * Bit 0 of mFlags; when set, the notice is folded.
	 */
	private final static int FLAG_FOLD = 1;
	
	private String mText;
	private String mWriterDate;
	private String mWriterPkKey;
	private String mWriterName;
	private String mGid;
	private String mPhoto;
	private long mNoticeSeq;
	private String mRegAt;
	private String mAllowNoti; // 알림 설정
	private int mFlags;
	
	private void setFlag(int flag) {
		// ORs the bit in, leaving other bits unchanged: flags 6 with setFold(true) become 7, and
		// setFold(false) brings them back to 6.
		mFlags |= flag;
	}
	
	private void clearFlag(int flag) {
		mFlags &= ~flag;
	}
	
	private boolean testFlag(int flag) {
		// True only when every bit of the mask is set.
		return (mFlags & flag) == flag;
	}
	
	public AirGroupNotice() {
	}
	
	/**
	 * Must read in the same order writeToParcel writes, with the notice sequence read as a long
	 * between gid and photo.
	 */
	public AirGroupNotice(Parcel in) {
		mText = in.readString();
		mWriterDate = in.readString();
		mWriterPkKey = in.readString();
		mWriterName = in.readString();
		mGid = in.readString();
		mNoticeSeq = in.readLong();
		mPhoto = in.readString();
		mRegAt = in.readString();
		mAllowNoti = in.readString();
		mFlags = in.readInt();
	}
	
	public String getFormatedText(Context context) {
		// Produces "[label] text", where label is the localized group notice string; a null text
		// shows as "null".
		return String.format("[%s] %s", context.getString(R.string.setting_talkroom_menu_group_topic_notice), mText);
	}
	
	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getWriterDate() {
		return mWriterDate;
	}
	
	public String getWriterDateForDisplay() {
		if(!ValidationUtils.isEmpty(mWriterDate)) {
			// Cuts at the last colon, so a value like yyyy.MM.dd HH:mm:ss loses its seconds;
			// without a colon past index 0 the date is returned unchanged.
			int endIndex = mWriterDate.lastIndexOf(':');
			if(endIndex > 0) {
				return mWriterDate.substring(0, endIndex);
			}
		}
		
		return mWriterDate;
	}

	public void setWriterDate(String writerDate) {
		mWriterDate = writerDate;
	}

	public String getWriterPkKey() {
		return mWriterPkKey;
	}

	public void setWriterPkKey(String writerPkKey) {
		mWriterPkKey = writerPkKey;
	}

	public String getWriterName() {
		return mWriterName;
	}

	public void setWriterName(String writerName) {
		mWriterName = writerName;
	}

	public String getGid() {
		return mGid;
	}

	public void setGid(String gid) {
		mGid = gid;
	}

	public long getNoticeSeq() {
		return mNoticeSeq;
	}

	public void setNoticeSeq(long noticeSeq) {
		mNoticeSeq = noticeSeq;
	}

	public String getPhoto() {
		return mPhoto;
	}

	public void setPhoto(String photo) {
		mPhoto = photo;
	}
	
	// 등록된 시간 (초 단위)
	public String getRegAt() {
		String regAt = null;
		// Parses the writer date with that pattern and divides milliseconds by 1000; when parsing
		// fails it uses the current time, so the result is never null. It does not read mRegAt.
		Date writerDate = DateTimeUtils.convertStringToDate(mWriterDate, "yyyy.MM.dd HH:mm:ss");
		if (writerDate != null) {
			regAt = String.valueOf(writerDate.getTime() / 1000);
		} else{
			regAt = String.valueOf(System.currentTimeMillis() / 1000);
		}
		return regAt;
	}

	// 알림 설정 체크.
	public boolean isAllowNoti() {
		// Only the exact value "N" turns notifications off; null or any other value counts as
		// allowed.
		return !"N".equals(mAllowNoti);
	}

	public void setAllowNoti(String allowNoti) {
		mAllowNoti = allowNoti;
	}
	
	// 내가 등록한 공지사항이라면 true, 아니면 false
	public boolean isMyNotice() {
		return ValidationUtils.isSame(mWriterPkKey, AirPreferenceManager.getInstance().getPkKey());
	}
	
	public boolean isFold() {
		return testFlag(FLAG_FOLD) ? true : false;
	}
	
	public void setFold(boolean isFold) {
		if (isFold) {
			setFlag(FLAG_FOLD);
		} else {
			clearFlag(FLAG_FOLD);
		}
	}
	
	public int getFlags() {
		return mFlags;
	}
	
	public void setFlags(int flags) {
		mFlags = flags;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mText);
		out.writeString(mWriterDate);
		out.writeString(mWriterPkKey);
		out.writeString(mWriterName);
		out.writeString(mGid);
		out.writeLong(mNoticeSeq);
		out.writeString(mPhoto);
		out.writeString(mRegAt);
		out.writeString(mAllowNoti);
		out.writeInt(mFlags);
	}
	
	public static final Parcelable.Creator<AirGroupNotice> CREATOR = new Parcelable.Creator<AirGroupNotice>() {
        public AirGroupNotice createFromParcel(Parcel in) {
            return new AirGroupNotice(in);
        }

        public AirGroupNotice[] newArray(int size) {
            return new AirGroupNotice[size];
        }
    };
}
