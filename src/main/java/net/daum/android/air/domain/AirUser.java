/*
 * Holds one other user's profile and relationship state: phone number, key, name, status, photo
 * data, block and favorite flags, and user and buddy type codes. It also answers classification
 * questions from those codes. Two users are equal by phone number when either side has user type
 * 4, and by pk key otherwise, while isSameUserInfo compares nearly every field to detect changed
 * content. copyFrom overwrites every field verbatim, whereas updateBy merges another user in and
 * keeps this user's strings when the incoming ones are null. Profile-update detection works in
 * epoch seconds: markProfileSeenTime records now, and isProfileUpdated compares the upload time
 * against the later of that mark and one week ago.
 */
package net.daum.android.air.domain;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;

/**
 * 다른 Air 유저 객체
 * 	= 친구, 채팅 세션유저 등
 * 
 */
public class AirUser {
	/**
	 * Seven days in seconds; getLastProfileSeenTime subtracts it from the current epoch second, so
	 * an upload older than a week can never count as a new profile photo.
	 */
	public static final int PROFILE_UPDATE_IGNORE_TIMESPAN = 604800;	// 60 seconds * 60 mins * 24 hours * 7days

	/**
	 * Column-name keys for the fields below; nothing in this class reads them, so they must be
	 * kept in step with the code that maps columns onto these fields.
	 */
	public static final String COL_SEQ = "seq";
	public static final String COL_PK_KEY = "pk_key";
	public static final String COL_PN = "pn";
	public static final String COL_STATUS = "status";
	public static final String COL_NEED_PHOTOUPDATE = "need_photoupdate";
	public static final String COL_IS_NEW = "is_new";
	public static final String COL_PHOTO_URI = "photo_uri";
	public static final String COL_NAME = "name";
	public static final String COL_IS_BLOCKED = "is_blocked";
	public static final String COL_SERVER_EMAIL = "server_email";
	public static final String COL_SERVER_BIRTHDAY = "server_birthday";
	public static final String COL_IS_FAVORITE = "is_favorite";
	public static final String COL_NEED_INTERNAL_DB_PHOTO_UPDATE = "need_internal_db_photoupdate";
	public static final String COL_PHOTO_COUNT = "photoCount";
	public static final String COL_IS_NEW_PHOTO = "isNewPhoto";  					// 새로운 프로필 체크 띄우는지 여부
	public static final String COL_PROFILE_UP_TIME = "profileUpTime";  				// 프로필 최종 시간 기록
	public static final String COL_PROFILE_LAST_SEEN_TIME = "profileLastSeenTime"; 	// 마지막으로 본 프로필 시간
	
	public static final String COL_SERVER_BIRTHDAY_YYYYMMDD = "server_birthday_yyyymmdd";
	public static final String COL_DAUM_ID = "daum_id";
	public static final String COL_FLAG = "flag";

	public static final String COL_USER_TYPE = "user_type";		// 유저 유형
	
	public static final String COL_INVITABLE = "invitable";		// 초대할 수 있는지 체크

	public static final String COL_IS_NAU_USER = "isNauUser";		
	/**
	 * 버디 유형
	 */
	public static final String COL_BUDDY_TYPE = "buddy_type";
	
	public static final String COL_PC_ONLY = "pc_only";
	
	// ----------------------------------------- //
	private boolean mIsNew = false;
	private boolean mNeedContactPhotoUpdate = false;
	private String mPhotoUri = ""; 				// 프로필 사진 캐싱 주소
	/**
	 * Starts at 1, not 0, so a user built without photo data reports one photo.
	 */
	private int mPhotoCount = 1;
	private String mStatus;						// 상태메시지
	private String mPhoneNumber;
	private String mName; 						// 친구이름
	private boolean mIsBlocked = false; 		// 블락된 친구인지
	private String mServerEmail = ""; 			// 친구의 이메일
	private String mServerBirthDay = ""; 		// 친구의 생일
	private boolean mIsFavorite = false; 		// 즐겨찾는 친구인지 체크
	private boolean mNeedDBPhotoUpdate = false;
	private String mPkKey;
	private boolean mPcOnly = false; 			// PC 로만 로그인 되어있는지 여부
	private int mUserType = 0;         			// 0: 친구, 1: 미가입 유저, 2·3: 탈퇴 유저, 4: 친구관리 탭 유저
	private String mServerBirthDayYyyyMmDd = ""; // 친구의 생일
	private String mDaumId = ""; 				// 친구의 다음 아이디
	private int mFlag = 0; 						// 체크용 flag
												// 1 - 생일 년도 보여 안 보여줌(0 보여줌, 1 안보여줌)
	private int mBuddyType = 0; 				// 친구 유형
	
	private boolean mInvitable = true;			// 초대할 수 있는지 체크

	private boolean mIsNauUser = false;
	private boolean mIsNewPhoto = false;		// 새로운 프로필 사진 엿보기 아이콘 
	/**
	 * Compared in isProfileUpdated against epoch seconds, so it must be set in seconds as well.
	 */
	private long mProfileUpTime = 0L;				// 프로필 사진 업로드 시간 캐싱 
	/**
	 * Zero until set or marked; zero makes getLastProfileSeenTime fall back to one week ago, and
	 * updateBy treats an incoming zero as no value.
	 */
	private long mProfileLastSeenTime = 0L;		// 마지막으로 본 프로필 시간
	// ----------------------------------------- //
	
	/**
	 * 유저의 프로필 사진 개수 리턴
	 */
	public int getPhotoCount() {
		return mPhotoCount;
	}
	
	public void setPhotoCount(int photoCount) {
		this.mPhotoCount = photoCount;
	}

	public String getPhotoUri() {
		return mPhotoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.mPhotoUri = photoUri;
	}

	public boolean isNew() {
		return mIsNew;
	}

	public void setIsNew(boolean isNew) {
		this.mIsNew = isNew;
	}

	public boolean needContactPhotoUpdate() {
		return mNeedContactPhotoUpdate;
	}

	public void setNeedContactPhotoUpdate(boolean isNeedContactPhotoUpdate) {
		this.mNeedContactPhotoUpdate = isNeedContactPhotoUpdate;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getPn() {
		return mPhoneNumber;
	}

	public void setPn(String pn) {
		this.mPhoneNumber = pn;
	}

	public String getName() {
		// An empty name yields the localized unknown-user label instead of the stored value;
		// callers that need to know whether a name exists must use isUnknownUser.
		if (isUnknownUser()) {
			return AirApplication.getInstance().getResources().getString(R.string.unknown_user);
		}
		
		return mName;
	}

	public void setName(String name) {
		// Trims only names that ValidationUtils.isEmpty rejects as empty; empty values are stored
		// untouched and make isUnknownUser true.
		if (!ValidationUtils.isEmpty(name))
			name = name.trim();
		
		this.mName = name;
	}
	
	public boolean isUnknownUser() {
		return ValidationUtils.isEmpty(mName);
	}

	public String getServerEmail() {
		return mServerEmail;
	}

	public void setServerEmail(String serverEmail) {
		this.mServerEmail = serverEmail;
	}

	public String getServerBirthDay() {
		return mServerBirthDay;
	}

	public void setServerBirthDay(String serverBirthDay) {
		this.mServerBirthDay = serverBirthDay;
	}

	public boolean isBlocked() {
		return mIsBlocked;
	}

	public void setIsBlocked(boolean isBlocked) {
		this.mIsBlocked = isBlocked;
	}

	public boolean isFavorite() {
		return mIsFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.mIsFavorite = isFavorite;
	}

	public boolean needDBPhotoUpdate() {
		return mNeedDBPhotoUpdate;
	}

	public void setNeedDBPhotoUpdate(boolean isNeedDBPhotoUpdate) {
		this.mNeedDBPhotoUpdate = isNeedDBPhotoUpdate;
	}

	public String getPkKey() {
		return mPkKey;
	}

	public void setPkKey(String pkKey) {
		this.mPkKey = pkKey;
	}

	public boolean isPcOnly() {
		return mPcOnly;
	}

	public void setPcOnly(boolean isPcOnly) {
		this.mPcOnly = isPcOnly;
	}

	public int getUserType() {
		return mUserType;
	}

	public void setUserType(int userType) {
		this.mUserType = userType;
	}

	public String getServerBirthDayYyyyMmDd() {
		return mServerBirthDayYyyyMmDd;
	}

	public void setServerBirthDayYyyyMmDd(String serverBirthDayYyyyMmDd) {
		this.mServerBirthDayYyyyMmDd = serverBirthDayYyyyMmDd;
	}

	public String getDaumId() {
		return mDaumId;
	}

	public void setDaumId(String daumId) {
		this.mDaumId = daumId;
	}

	public int getFlag() {
		return mFlag;
	}

	public void setFlag(int flag) {
		this.mFlag = flag;
	}
	
	public int getBuddyType() {
		return mBuddyType;
	}
	
	/**
	 * Buddy types 1 and 3; isSpecialBuddy also accepts type 2, which is the only type isChannel
	 * matches.
	 */
	public boolean isBotEventBuddy() {
		return mBuddyType == 3 || mBuddyType == 1;
	}
	
	public boolean isSpecialBuddy() {
		return mBuddyType == 3 
				|| mBuddyType == 2
				|| mBuddyType == 1;
	}

	public void setBuddyType(int buddyType) {
		this.mBuddyType = buddyType;
	}

	public boolean isHideBirthdayYear() {
		// Tests bit 0 of mFlag: flag 3 (binary 11) gives true, flag 2 (binary 10) gives false.
		return (mFlag & 1) > 0;
	}
	
	/**
	 * User types 2 and 3 are the two withdrawn codes listed at mUserType.
	 */
	public boolean isWithdrawedUser() {
		return mUserType == 2 || mUserType == 3;
	}
	
	/**
	 * 친구관리 탭 (비친구 등) 에 들어가는 유저인지 여부
	 */
	public boolean isNonMyPeopleUser() {
		// True for types 2, 3 and 4, so withdrawn users are grouped with the friend-management
		// users.
		return mUserType == 4 || isWithdrawedUser();
	}
	
	public boolean isNotFriend() {
		// Any code but 0, so unregistered (1), withdrawn (2, 3) and type 4 users all count as not
		// friends.
		return mUserType != 0;
	}
	
	public boolean isChannel() {
		return mBuddyType == 2;
	}
	
	public boolean isUnregisteredUser() {
		return mUserType == 1;
	}

	public void setInvitable(boolean isInvitable) {
		this.mInvitable = isInvitable;
	}

	public boolean isInvitable() {
		return mInvitable;
	}

	public void setNauUser(boolean isNauUser) {
		this.mIsNauUser = isNauUser;
	}

	public boolean isNauUser() {
		return mIsNauUser;
	}
	
	public void setIsNewPhoto(boolean isNewPhoto) {
		this.mIsNewPhoto = isNewPhoto;
	}

	public boolean isNewPhoto() {
		return mIsNewPhoto;
	}
	
	public long getLastProfileSeenTime() {
		// Epoch seconds, one week back at the earliest. For example, at now = 1,000,000 s with
		// nothing seen (0), this returns 395,200; after markProfileSeenTime it returns the mark.
		long weekAgoTime = (System.currentTimeMillis() / 1000) - PROFILE_UPDATE_IGNORE_TIMESPAN;
		return Math.max(weekAgoTime, mProfileLastSeenTime);
	}
	
	/**
	 * 프로필 사진 마지막 시간과 비교하여 업데이트가 되었는지 여부 
	 */
	public boolean isProfileUpdated() {
		// Needs an upload strictly later than the effective seen time. With that time at 395,200,
		// an upload at 500,000 counts as new and one at 300,000 (over a week old) does not.
		// Marking seen at 1,000,000 then makes the 500,000 upload no longer new.
		return ( mProfileUpTime ) > getLastProfileSeenTime();
	}
	
	/**
	 * 프로필 업로드 시간 저장
	 */
	public void setProfileUpTime(long time) {
		mProfileUpTime = time;
	}
	
	public long getProfileUpTime() {
		return mProfileUpTime; 
	}
	
	public void markProfileSeenTime() {
		// Stores whole epoch seconds, so it uses the same unit as getLastProfileSeenTime.
		mProfileLastSeenTime = System.currentTimeMillis() / 1000; 
	}
	
	/**
	 * 마지막으로 본 프로필 사진 시간을 설정
	 */
	public void setProfileLastSeenTime(long time) {
		mProfileLastSeenTime = time; 
	}
	
	public long getProfileLastSeenTime() {
		return mProfileLastSeenTime; 
	}
	
	@Override
	public boolean equals(Object o) {
		// When either side has type 4, the phone number decides; otherwise the pk key does. A null
		// number or key on this side always gives false.
		if(o == null) {
			return false;
		}
		
		AirUser airUser = (AirUser)o;
		if(mUserType == 4 || airUser.mUserType == 4) {
			return mPhoneNumber != null && mPhoneNumber.equals(airUser.mPhoneNumber);
		}
		else {
			return mPkKey != null && mPkKey.equals(airUser.mPkKey);
		}
	}
	
	public boolean isSameUserInfo(AirUser u) {
		// Content comparison used to detect changes. It covers every field except
		// mProfileLastSeenTime and reads mName directly, so the unknown-user label plays no part.
		return u != null
				&& mNeedContactPhotoUpdate == u.needContactPhotoUpdate()
				&& mIsNew == u.mIsNew
				&& ValidationUtils.isSame(mPhotoUri , u.mPhotoUri)
				&& ValidationUtils.isSame(mStatus , u.mStatus)
				&& ValidationUtils.isSame(mPhoneNumber , u.mPhoneNumber)
				&& ValidationUtils.isSame(mName , u.mName)
				&& mIsBlocked == u.mIsBlocked
				&& ValidationUtils.isSame(mServerEmail , u.mServerEmail)
				&& ValidationUtils.isSame(mServerBirthDay , u.mServerBirthDay)
				&& mIsFavorite == u.mIsFavorite
				&& mNeedDBPhotoUpdate == u.mNeedDBPhotoUpdate
				&& ValidationUtils.isSame(mPkKey , u.mPkKey)
				&& mPcOnly == u.mPcOnly
				&& mUserType == u.mUserType
				&& ValidationUtils.isSame(mServerBirthDayYyyyMmDd , u.mServerBirthDayYyyyMmDd)
				&& ValidationUtils.isSame(mDaumId , u.mDaumId)
				&& mFlag == u.mFlag
				&& mBuddyType == u.mBuddyType
				&& mInvitable == u.mInvitable
				&& mIsNauUser == u.mIsNauUser
				&& mPhotoCount == u.mPhotoCount
				&& mIsNewPhoto == u.mIsNewPhoto
				&& mProfileUpTime == u.mProfileUpTime;
	}
	
	/**
	 * 다른 User의 정보를 참조하도록 작성
	 * 
	 * !! 새로운 필드 추가할 경우 반드시 동기화할 것 !! 
	 */
	public boolean copyFrom(AirUser u) {
		// Null leaves this user untouched and returns false. Otherwise every field, including the
		// last-seen time, is assigned directly, bypassing setName's trimming.
		if(u == null) return false;
		
		mNeedContactPhotoUpdate = u.mNeedContactPhotoUpdate;
		mIsNew = u.mIsNew;
		mPhotoUri = u.mPhotoUri;
		mStatus = u.mStatus;
		mPhoneNumber = u.mPhoneNumber;
		mName = u.mName;
		mIsBlocked = u.mIsBlocked;
		mServerEmail = u.mServerEmail;
		mServerBirthDay = u.mServerBirthDay;
		mIsFavorite = u.mIsFavorite;
		mNeedDBPhotoUpdate = u.mNeedDBPhotoUpdate;
		mPkKey = u.mPkKey;
		mPcOnly = u.mPcOnly;
		mUserType = u.mUserType;
		mServerBirthDayYyyyMmDd = u.mServerBirthDayYyyyMmDd;
		mDaumId = u.mDaumId;
		mFlag = u.mFlag;
		mBuddyType = u.mBuddyType;
		mInvitable = u.mInvitable;
		mIsNauUser = u.mIsNauUser;
		mPhotoCount = u.mPhotoCount;
		mIsNewPhoto = u.mIsNewPhoto;
		mProfileUpTime = u.mProfileUpTime;
		mProfileLastSeenTime = u.mProfileLastSeenTime;
		
		return true;
	}
	
	public boolean isIgnoreRead() {
		// Matches only these two fixed pk keys; any other key, or null, gives false.
		return "PU_O8HXAvR38hQ0".equals(mPkKey) || "PU_RXqa9Xkc_HI0".equals(mPkKey);
	}
	
	@Override
	public String toString() {
		// Uses getName, so unknown users print the localized label; the buddy type is printed
		// under the label "type".
		return String.format("%s { pkKey=%s, pn=%s, type=%d }", getName(), getPkKey(), getPn(), getBuddyType());
	}

	public AirUser updateBy(AirUser airUser) {
		// Merges airUser, which must be non-null, into this user. String fields are taken only
		// when non-null, while flags and int codes are always overwritten.
		if (airUser.getStatus() != null)
			this.setStatus(airUser.getStatus());
		if (airUser.getPn() != null)
			this.setPn(airUser.getPn());
		// getName substitutes the unknown-user label for an empty name, so an incoming user with
		// no name writes that label into this user's name.
		if (airUser.getName() != null)
			this.setName(airUser.getName());
		this.setNeedContactPhotoUpdate(airUser.needContactPhotoUpdate());
		if (airUser.getPhotoUri() != null)
			this.setPhotoUri(airUser.getPhotoUri());
		this.setIsBlocked(airUser.isBlocked());
		if (airUser.getServerEmail() != null)
			this.setServerEmail(airUser.getServerEmail());
		if (airUser.getServerBirthDay() != null)
			this.setServerBirthDay(airUser.getServerBirthDay());
		if (airUser.getServerBirthDayYyyyMmDd() != null)
			this.setServerBirthDayYyyyMmDd(airUser.getServerBirthDayYyyyMmDd());
		this.setIsFavorite(airUser.isFavorite());
		this.setNeedDBPhotoUpdate(airUser.needDBPhotoUpdate());
		if (airUser.getPkKey() != null)
			this.setPkKey(airUser.getPkKey());
		this.setPcOnly(airUser.isPcOnly());
		this.setUserType(airUser.getUserType());
		if (airUser.getDaumId() != null)
			this.setDaumId(airUser.getDaumId());
		this.setFlag(airUser.getFlag());
		this.setBuddyType(airUser.getBuddyType());
		this.setInvitable(airUser.isInvitable());
		this.setNauUser(airUser.isNauUser());
		this.setPhotoCount(airUser.getPhotoCount());
		this.setIsNewPhoto(airUser.isNewPhoto());
		this.setProfileUpTime(airUser.getProfileUpTime());
		
		// An incoming zero is treated as no value, so a local seen mark is kept rather than reset.
		if (airUser.getProfileLastSeenTime() != 0)
			this.setProfileLastSeenTime(airUser.getProfileLastSeenTime());
		
		// Same effect as copying isNew directly: the incoming value always wins.
		if (airUser.isNew()) {
			this.setIsNew(true);
		} else {
			this.setIsNew(false);
		}
		
		// Returns this so the merge can be chained.
		return this;
	}
}
