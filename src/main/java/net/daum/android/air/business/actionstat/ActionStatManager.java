package net.daum.android.air.business.actionstat;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

/**
 * Keeps per-action usage counts keyed by action id. They are persisted in preferences as
 * "id:count;id:count" and uploaded with storage sizes at most once a day, only over Wi-Fi.
 */
public class ActionStatManager {
	private static final String TAG = ActionStatManager.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	/**
	 * Ids and counts are integers, so neither separator can occur inside a key or a value.
	 */
	private static final String DIVIDER_PARAM = ";";
	private static final String DIVIDER_KEYVALUE = ":";
	
	/**
	 * Both limits are in seconds and are compared against differences of
	 * DateTimeUtils.getCurrentTimeInt().
	 */
	private static final int ACTION_STAT_MAX_SAVE_PERIOD = 7 * 24 * 60 * 60; // 최대 7일간 actionStat을 저장하고 있는다.
	private static final int ACTION_STAT_UPLOAD_MIN_INTERVAL = 24 * 60 * 60; // 전송 시도 최소 간격(1일)
	private static final String FILTER = "mypeople";
	
	/**
	 * The instance is built when the class loads, and the constructor immediately reads the stored
	 * counts.
	 */
	private static final ActionStatManager mSingleton = createInstance();
	public static ActionStatManager getInstance() {
		return mSingleton;
	}
	
	private AirPreferenceManager mPreference;
	private Map<Integer, Integer> mActionMap;
	
	private static ActionStatManager createInstance() {
		return new ActionStatManager();
	}
	
	private ActionStatManager() {
		mPreference = AirPreferenceManager.getInstance();
		// When no preference manager is returned, mActionMap stays null. Only increaseActionCnt
		// checks these fields for null.
		if (mPreference != null) {
			mActionMap = new HashMap<Integer, Integer>();
			// An empty stored value makes resetActionStat write null back to preferences.
			initActionStat(mPreference.getActionStat());
		}
	}

	public synchronized void resetActionStat() {
		mActionMap.clear();
		mPreference.setActionStat(getActionStatParam());
	}

	/**
	 * Counts live only in memory until saveCurrentParam, resetActionStat or a send writes
	 * preferences. Increments after the last save are not in the stored string.
	 */
	public synchronized void increaseActionCnt(int actionId) {
		// The call is ignored unless preference flag 128 is set, or when either field is null.
		if (mPreference != null && mPreference.getFlagValue(128)) {
			if (mActionMap != null) {
				if (mActionMap.containsKey(actionId)) {
					int current = mActionMap.get(actionId);
					mActionMap.put(actionId, current + 1);
				} else {
					mActionMap.put(actionId, 1);
				}
			}
		}
	}

	/**
	 * Returns null when there are no counts, never an empty string. For example, {10001→3,
	 * 12005→1} gives "10001:3;12005:1", in HashMap iteration order rather than sorted.
	 */
	public synchronized String getActionStatParam() {
		String param = null;
		if (mActionMap.size() == 0) {
			param = null;
		} else {
			boolean isFirst = true;
			StringBuffer sb = new StringBuffer();
			for (Map.Entry<Integer, Integer> entry : mActionMap.entrySet()) {
				if (!isFirst) {
					sb.append(DIVIDER_PARAM);
				} else {
					isFirst = false;
				}
				sb.append(entry.getKey()).append(DIVIDER_KEYVALUE).append(entry.getValue());
			}
			param = sb.toString();
		}
		return param;
	}
	
	/**
	 * These keys go into the same "stat=" string as action ids, so no action id may reuse
	 * 20000–20005.
	 */
	public static final int INFO_SD_TOTAL_SIZE = 20000;
	public static final int INFO_SD_FREE_SIZE_KB = 20001;
	public static final int INFO_MEDIA_THUMBNAIL_NUM = 20002;
	public static final int INFO_MEDIA_THUMBNAIL_SIZE_KB = 20003;
	public static final int INFO_VOLATILE_NUM = 20004;
	public static final int INFO_VOLATILE_SIZE_KB = 20005;
	/**
	 * Returns null when the SD card cannot be used. Otherwise the result looks like
	 * "20000:total;20001:free;20002:n;20003:kb;20004:n;20005:kb". The thumbnail pairs appear only
	 * when their folders exist.
	 */
	private String getStorageInfoParam() {
		StringBuffer sb = new StringBuffer();
		if (ValidationUtils.canUseSdcard() == false) {
			return null;
		}
		
		final File sdPath = Environment.getExternalStorageDirectory();
		StatFs fs = new StatFs(sdPath.getAbsolutePath());
		
		long blockSize = fs.getBlockSize();
		// blockSize is a long, so the product is computed in 64 bits. For example, 1,000,000
		// blocks of 4096 bytes is 4,096,000,000 bytes, which becomes 4,000,000 KB after truncating
		// division. An int holds up to 2^31 KB.
		int totalSize = (int)((fs.getBlockCount() * blockSize) / C.Unit.KILOBYTE);
		int freeSize = (int)((fs.getAvailableBlocks() * blockSize) / C.Unit.KILOBYTE);
		
		// The total pair carries a trailing ";" and the free pair carries none. Every later pair
		// supplies its own leading ";".
		sb.append(getKeyValue(false, INFO_SD_TOTAL_SIZE, totalSize, true));
		sb.append(getKeyValue(false, INFO_SD_FREE_SIZE_KB, freeSize, false));
		
		Pair<Integer, Integer> result = getStorageInfo(C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH);
		if (result != null) {
			sb.append(getKeyValue(true, INFO_MEDIA_THUMBNAIL_NUM, result.first, false));
			sb.append(getKeyValue(true, INFO_MEDIA_THUMBNAIL_SIZE_KB, result.second, false));
		}
		
		result = getStorageInfo(C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH);
		if (result != null) {
			sb.append(getKeyValue(true, INFO_VOLATILE_NUM, result.first, false));
			sb.append(getKeyValue(true, INFO_VOLATILE_SIZE_KB, result.second, false));
		}
		
		return sb.toString();
	}
	/**
	 * getKeyValue(true, 20002, 15, false) gives ";20002:15". getKeyValue(false, 20000, 900, true)
	 * gives "20000:900;".
	 */
	private String getKeyValue(boolean delimiter, int key, int value, boolean end) {
		StringBuffer sb = new StringBuffer();
		if (delimiter) {
			sb.append(DIVIDER_PARAM);
		}
		sb.append(key).append(DIVIDER_KEYVALUE).append(value);
		if (end) {
			sb.append(DIVIDER_PARAM);
		}
		return sb.toString();
	}

	/**
	 * Returns null when the path is not a directory. Only plain files directly inside the folder
	 * are counted, and subfolders are skipped. For example, three files of 700 bytes give (3, 2100
	 * / 1024 = 2 KB).
	 */
	private Pair<Integer, Integer> getStorageInfo(String path) {
		File file = new File(path);
		
		if (file == null || file.isDirectory() == false) {
			return null;
		}
		
		long size = 0;
		int num = 0;
		File[] files = file.listFiles();
		if (files == null) {
			return null;
		}
		for (File f : files) {
			if (!f.isDirectory()) {
				size += f.length();
				num++;
			}
		}
		
		return new Pair<Integer, Integer>(num, (int)(size / C.Unit.KILOBYTE));
	}

	/**
	 * Restores "id:count;id:count". Any entry without exactly two parts or with a non-numeric part
	 * goes to the catch, which clears the entries already restored and stores null. For example,
	 * "10001:3;12005" ends up empty.
	 */
	private void initActionStat(String actionStat) {
		if (ValidationUtils.isEmpty(actionStat)) {
			resetActionStat();
			return;
		}
		
		// 저장된 "id:count;id:count" 형식의 문자열을 복원하고, 형식이 맞지 않으면 초기화한다.
		try {
			if (ValidationUtils.isEmpty(actionStat)) {
				throw new Exception();
			}
			// split takes a regular expression, but ";" and ":" have no special meaning there.
			// Trailing empty pieces are dropped, so "10001:3;" still parses.
			String[] params = actionStat.split(DIVIDER_PARAM);
			if (params.length == 0) {
				throw new Exception();
			}
			for (String param : params) {
				String[] keyValue = param.split(DIVIDER_KEYVALUE);
				if (keyValue.length != 2) {
					throw new Exception();
				}
				int actionId = Integer.valueOf(keyValue[0]);
				int cnt = Integer.valueOf(keyValue[1]);
				mActionMap.put(actionId, cnt);
			}
		} catch (Exception e) {
			resetActionStat();
		}
	}

	/**
	 * Order matters here: invalid or stale try times drop the counts, no Wi-Fi or less than a day
	 * since the last try only persists them, and only then is an upload started. All times are
	 * whole seconds.
	 */
	public void sendActionStat() {
		final int lastLogSendingTime = AirPreferenceManager.getInstance().getActionStatLastSendTryTime();
		final String lastLogSuccessTime = AirPreferenceManager.getInstance().getActionStatLastSendSuccessTime();
		final int currentTime = DateTimeUtils.getCurrentTimeInt();
		final String currentTimeAsString = DateTimeUtils.getCurrentYmdHms();
		
		// 저장된 전송 시도 시각이 유효하지 않으면 초기화
		if (lastLogSendingTime < 1300000000) {
			resetActionStatWithPreferenceTimeValue(currentTime, currentTimeAsString);
			return;
		}
		
		// 최대 저장 기간이 지나면 전송하지 않고 초기화
		if (lastLogSendingTime > 0 && currentTime - lastLogSendingTime > ACTION_STAT_MAX_SAVE_PERIOD) {
			resetActionStatWithPreferenceTimeValue(currentTime, currentTimeAsString);
			return;
		}
		
		// Wi-Fi 연결 상태에서만 전송
		NetworkInfo networkInfo = AirApplication.getInstance().getActiveConnectedNetworkInfo();
		// Without Wi-Fi the counts are written to preferences so they survive until a later call
		// finds Wi-Fi.
		if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
			saveCurrentParam();
			return;
		}
		
		if (lastLogSendingTime <= 0 || ValidationUtils.isEmpty(currentTimeAsString)) {
			AirPreferenceManager.getInstance().setActionStatLastSendTryTime(currentTime);
			AirPreferenceManager.getInstance().setActionStatLastSendSuccessTime(currentTimeAsString);
			return;
		}
		
		// The gap must be strictly more than 86400 seconds. A gap of exactly one day still only
		// persists the counts.
		if (currentTime - lastLogSendingTime <= ACTION_STAT_UPLOAD_MIN_INTERVAL) {
			saveCurrentParam();
			return;
		}
		
		// The try time is written before the thread starts, so calls during the next 24 hours stop
		// at the interval check while this upload runs. The thread puts the old value back on
		// failure.
		AirPreferenceManager.getInstance().setActionStatLastSendTryTime(currentTime);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				Map<Integer, Integer> sent = null;
				try {
					StringBuffer content = new StringBuffer();
					// The body is "last=<previous success time>,stat=<action pairs>;<storage
					// pairs>". When there are neither action counts nor storage info, nothing is
					// sent and success stays false.
					content.append("last=").append(lastLogSuccessTime);
					
					String stat;
					synchronized (ActionStatManager.this) {
						sent = new HashMap<Integer, Integer>(mActionMap);
						stat = getActionStatParam();
					}
					String storageInfo = getStorageInfoParam();
					if (!ValidationUtils.isEmpty(stat) || !ValidationUtils.isEmpty(storageInfo)) {
						content.append(",stat=");
						if (!ValidationUtils.isEmpty(stat)) {
							// A ";" always follows the action pairs, so when storage info is null
							// the content ends with ";".
							content.append(stat).append(DIVIDER_PARAM);
						}
						if (storageInfo != null) {
							content.append(storageInfo);
						}
						
						AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CLIENT_LOG, "POST");
						httpClient.setParameter("subject", "ActionStat");
						httpClient.setParameter("content", content.toString());
						httpClient.request();
						// Success only means request() returned without throwing. The response is
						// not examined.
						success = true;
					}
				} catch (Exception e) {
				}
				
				// After a successful send the sent counts are removed from the in-memory map and
				// the stored string is rewritten. After a failure the counts stay in memory for the next attempt.
				if (success) {
					AirPreferenceManager.getInstance().setActionStatLastSendSuccessTime(currentTimeAsString);
					removeSentCounts(sent);
				} else {
					// 실패 시 다음에 다시 시도할 수 있도록 이전 시도 시각으로 되돌린다.
					AirPreferenceManager.getInstance().setActionStatLastSendTryTime(lastLogSendingTime);
				}
			}
		}).start();
	}

	/**
	 * Writes null when no counts are held.
	 */
	private void saveCurrentParam() {
		mPreference.setActionStat(getActionStatParam());
	}

	private synchronized void removeSentCounts(Map<Integer, Integer> sent) {
		for (Map.Entry<Integer, Integer> entry : sent.entrySet()) {
			Integer current = mActionMap.get(entry.getKey());
			if (current == null) {
				continue;
			}
			int remain = current - entry.getValue();
			if (remain > 0) {
				mActionMap.put(entry.getKey(), remain);
			} else {
				mActionMap.remove(entry.getKey());
			}
		}
		mPreference.setActionStat(getActionStatParam());
	}

	/**
	 * Now is recorded as both the try time and the success time. The next "last=" value and the
	 * 7-day window therefore start from this reset.
	 */
	private void resetActionStatWithPreferenceTimeValue(int currentTime, String currentTimeAsString) {
		AirPreferenceManager.getInstance().setActionStatLastSendTryTime(currentTime);
		AirPreferenceManager.getInstance().setActionStatLastSendSuccessTime(currentTimeAsString);
		resetActionStat();
	}

	/**
	 * These numbers are the keys of the stored and uploaded counts. Renumbering one merges or
	 * splits counts already saved under the old number.
	 */
	public static final int ACT_FL_TAB_BTN_FOR_MOVE_TOP		 = 10001; // 친구탭 탭버튼 선택
	public static final int ACT_FL_ADD_BTN					 = 10002; // 친구추가 버튼
	public static final int ACT_FL_NEW_CONTACT				 = 10003; // 새연락처 > 친구추가
	public static final int ACT_FL_REQ_BY_DAUM				 = 10004; // 새연락처 > 다음아이디로 추가
	public static final int ACT_FL_MINIP_TALK				 = 10005; // 친구 미니프로필 > 대화하기 버튼
	public static final int ACT_FL_MINIP_FREECALL			 = 10006; // 친구 미니프로필 > 프리콜 버튼
	public static final int ACT_FL_MINIP_GIFT				 = 10007; // 친구 미니프로필 > 선물하기 버튼
	public static final int ACT_FL_MINIP_FAVORITE			 = 10008; // 친구 미니프로필 > 즐겨찾기 > 추가 상태에서만
	public static final int ACT_FL_GMINIP_TALK				 = 10009; // 그룹 미니프로필 > 대화하기 버튼
	public static final int ACT_FL_GMINIP_DELETE			 = 10010; // 그룹 미니프로필 > 삭제하기 버튼 > 친구탭 그룹 선택 상태에서만
	public static final int ACT_FL_GMINIP_LIST_DELETE		 = 10011; // 그룹 리스트뷰 > 삭제하기 버튼 > 친구탭 그룹 선택 상태에서만
	public static final int ACT_FL_MYPROFILE				 = 10012; // 친구탭 > 나의 프로필 버튼
	public static final int ACT_FL_MYPROFILE_EDIT			 = 10013; // 친구탭 > 나의 프로필 수정하기 버튼(편집모드 진입)
	public static final int ACT_FL_SEARCH_BTN				 = 10014; // 친구추가 > 친구검색 버튼
	public static final int ACT_FL_FRIEND_EDIT				 = 10015; // 친구추가 > 친구편집 버튼
	public static final int ACT_FL_ADD_GROUP				 = 10016;
	@Deprecated
	public static final int ACT_FL_SYNC_CONTACT				 = 10017;
	public static final int ACT_FL_TALK_TO_GROUP			 = 11041; // 그룹 미니프로필 > 대화하기 버튼
	
	/** 프로필 */
	public static final int ACT_PF_TALK						 = 11014; // 1:1 채팅 (친구 탭에서)
	public static final int ACT_PF_FREECALL					 = 11015; // 프리콜
	public static final int ACT_PF_GIFT						 = 11016; // 선물하기
	public static final int ACT_PF_FAVORITE					 = 11017; // 프로필 화면에서 즐겨찾기 추가/해제
	public static final int ACT_PF_MENU_FAVORITE			 = 11018; // 메뉴에서 즐겨찾기 추가/해제
	public static final int ACT_PF_CALL						 = 11019; // 전화하기
	public static final int ACT_PF_TOP_MENU_BTN				 = 11020; // 상단 메뉴 선택
	public static final int ACT_PF_HW_MENU_BTN				 = 11021;
	public static final int ACT_PF_SYNC						 = 11022; // 전화번호 연동 버튼
	public static final int ACT_PF_EDIT_NAME				 = 11023; // 대화명 수정 버튼
	public static final int ACT_PF_SHOW_PHOTO				 = 11024; // 사진 확대(상대 프로필 사진, 좌우 스크롤 제외)
	public static final int ACT_PF_PHOTO_LIST				 = 11025; // 다른 사진 보기(상대 프로필 사진)
	public static final int ACT_PF_POPUP_SHOW_PHOTO			 = 11026; // 사진 확대(팝업 프로필 사진)
	public static final int ACT_PF_POPUP_PHOTO_LIST			 = 11027; // 다른 사진 보기(팝업 프로필 사진)
	public static final int ACT_PF_FREECALL_VIDEO			 = 11028;
	public static final int ACT_PF_BLOCK_USER				 = 11029; // 사용자 차단
	public static final int ACT_PF_3GCALL					 = 11030; // 3G아낌콜
	public static final int ACT_PF_ADD_SHORTCUT				 = 11031; // 바로가기 생성
	public static final int ACT_PF_CAMERA                    = 11032; // 프로필 설정(카메라 찍기)
	public static final int ACT_PF_MYPROFILE_EDIT            = 11033; // 내 프로필 수정하기 버튼(편집모드 진입)
	public static final int ACT_PF_SHOW_PHOTO_MINE           = 11035; // 사진 확대(내 프로필 사진, 좌우 스크롤 제외)
	public static final int ACT_PF_PHOTO_LIST_MINE           = 11036; // 다른 사진 보기(내 프로필 사진)
	public static final int ACT_PF_MEMO                      = 11037; // 메모(VIEW_TYPE_DEFAULT)
	public static final int ACT_PF_REPORT                    = 11038; // 신고하기(VIEW_TYPE_DEFAULT)
	public static final int ACT_PF_ADD_FRIEND                = 11039; // 친구 추가하기 버튼
	public static final int ACT_PF_ADD_FRIEND_BOT            = 11040; // 친구 추가하기 버튼 (BOT)
	public static final int ACT_PF_GIFT_MINE                 = 11034; // 선물하기 (내 프로필)
	
	/** 스티커 */
	public static final int ACT_STICKER_SELECT_FROM_SUGGESTION	   = 12040; // suggestion에 의한 선택
	public static final int ACT_STICKER_SELECT_FROM_RECENT_USED	   = 12041; // 최근 사용리스트에 의한 선택
	@Deprecated
	public static final int ACT_STICKER_SELECT_FROM_RECENT_ADDED	   = 12042; // 최근 추가리스트에 의한 선택
	public static final int ACT_STICKER_SELECT_FROM_CATEGORY	   = 12043; // 카테고리에 의한 선택
	public static final int ACT_STICKER_SELECT_FROM_REPLY =	12050; 	// 빠른답장으로부터 스티커 선택
	
	/** 스티커 다운로드 **/
	public static final int ACT_STICKER_DOWNLOAD_1_DEPTH = 12051; // 스티커 다운로드 1차
	public static final int ACT_STICKER_DOWNLOAD_2_DEPTH = 12052; // 스티커 다운로드 2차
	public static final int ACT_STICKER_PACK_LIST_EDIT = 12053; // 마이스티커 리스트에서 편집모드
	public static final int ACT_STICKER_DOWNLOAD_FROM_BANNER = 12054; // 스티커 화면 상단 배너로부터
	public static final int ACT_STICKER_PACK_LIST_EDIT_BY_ATTACH_POPUP = 12055; // 마이스티커 리스트에서 편집모드 attach popup으로 부터
	
	/** 팔레트 */
	@Deprecated
	public static final int ACT_TR_STICKER_ADD_BTN			 = 12004; // 가장 앞쪽에 있는 스티커 추가 버튼
	public static final int ACT_TR_CHARCON					 = 12005; // 스티커 선택
	public static final int ACT_TR_CHARCON_ADD				 = 12006; // 스티커 상단 팔레트에 있는 스티커 추가 버튼
	public static final int ACT_TR_CHARCON_MANAGE			 = 12007; // 스티커 상단 팔레트에 있는 스티커 관리(추가/제거) 버튼
	public static final int ACT_TR_TAKE_PHOTO				 = 12008; // 팔레트 > 사진촬영 버튼(팔레트UI)
	public static final int ACT_TR_PICK_PIC					 = 12009; // 팔레트 > 사진선택 버튼(팔레트UI)
	public static final int ACT_TR_REC_VIDEO				 = 12010; // 팔레트 > 동영상 촬영 버튼(팔레트UI).
	public static final int ACT_TR_PICK_VIDEO				 = 12011; // 팔레트 > 동영상 보내기 버튼(팔레트UI).

	/** 메뉴 */
	public static final int ACT_TR_HW_MENU_BTN				 = 12003;
	public static final int ACT_TR_MENU_INVITE_FRIEND		 = 12012; // 그룹 대화방 메뉴 > 초대하기
	public static final int ACT_TR_MEMBER_EDIT				 = 12013; // 그룹 대화방 메뉴 > 멤버 편집
	public static final int ACT_TR_NOTICE_BY_LONG_TAB		 = 12014; // 채팅로그 공지 등록 하도록 메시지 길게 눌러서 선택
	public static final int ACT_TR_NOTICE_BY_SETTING		 = 12015; // 그룹 대화방 메뉴 > 대화방 정보 > 공지 등록
	@Deprecated
	public static final int ACT_TR_GROUP_TITLE_IMAGE_EDITED	 = 12016;
	@Deprecated
	public static final int ACT_TR_GROUP_INFO_USE_DEFAULT_BY_OK	 = 12017; // 그룹에 대한 photo title OK시 세팅된 값 확인
	@Deprecated
	public static final int ACT_TR_GROUP_INFO_USE_DEFAULT_BY_CANCEL   = 12018; // 그룹에 대한 photo title Cancel시 세팅된 값 확인

	/** 채팅로그 영역 */
	public static final int ACT_TL_NEW_MESSAGE				 = 12001; // 그룹대화방 새로운 메시지 생성
	public static final int ACT_TL_TOPIC					 = 12019; // 그룹대화방 진입시 토픽보기 화면으로 이동
	public static final int ACT_TL_HW_MENU_BTN				 = 12020; // 주제보기 화면에서 메뉴 선택
	public static final int ACT_TL_HW_MENU_DELETE			 = 12021; // 그룹대화방 메뉴 > 주제 보기에서의 메뉴 > 삭제하기 선택

	/** 대화방 설정 */
	public static final int ACT_TR_TOP_SETTING_BTN			 = 12002;
	public static final int ACT_TR_TOP_NAME_CLICK			 = 12022; // 그룹설정 > 그룹명 선택
	public static final int ACT_TR_TOP_TOPIC_TITLE_CLICK	 = 12023; // 그룹설정 > 그룹채팅명 선택
	@Deprecated
	public static final int ACT_TR_STICKER_EDIT_BTN			 = 12024; // 그룹설정 > 대화방 설정 > 스티커보관함 편집, 대화삭제 하단 편집버튼 선택
	@Deprecated
	public static final int ACT_TR_SETTINGS_FAVORITE_ON		 = 12025; // 그룹설정 > 대화방 설정 > 즐겨찾기  On/Off (스위치)(true)
	@Deprecated
	public static final int ACT_TR_SETTINGS_EDIT_TALK		 = 12026; // 그룹설정 > 대화방 설정 > 대화편집하기
	public static final int ACT_TR_SETTINGS_DELETE_TOPIC	 = 12027; // 그룹설정 > 대화방 설정 > 대화삭제하기
	public static final int ACT_TR_SETTINGS_EDIT_TITLE		 = 12028; // 그룹설정 > 대화방 설정 > 채팅방명 수정하기
	public static final int ACT_TR_SETTINGS_EDIT_NOTICE		 = 12029; // 그룹설정 > 대화방 설정 > 공지수정하기
	
	public static final int ACT_TR_SETTINGS_TRANS_BACK_ON	 = 12030; // 그룹설정 > 대화방 설정 > 투명배경 On/Off (스위치)(true)
	public static final int ACT_TR_SETTINGS_TRANS_BACK_OFF	 = 12031; // 그룹설정 > 대화방 설정 > 투명배경 On/Off (스위치)(false)
	
	/** @desc: 채팅로그 아이템 롱프레스 */
	public static final int ACT_TR_TALK_LONGPRESS_FW	 = 12032; //포워딩
	public static final int ACT_TR_TALK_LONGPRESS_NOTICE = 12033; //공지
	public static final int ACT_TR_TALK_LONGPRESS_MEMO   = 12034; //메모(VIEW_TYPE_DEFAULT)
	public static final int ACT_TR_TALK_LONGPRESS_CHARCON = 12036; //이모티콘/스티커
	public static final int ACT_TR_TALK_LONGPRESS_COPY   = 12035; //메시지복사
	public static final int ACT_TR_TALK_LONGPRESS_SHARE = 12044; // 공유하기 버튼
	public static final int ACT_TR_SETTINGS_DELETE_TALK = 12045; //대화삭제
	public static final int ACT_TR_SETTINGS_DELETE_TALK_SELECT_ALL = 12046; //전체선택
	public static final int ACT_TR_SETTINGS_DELETE_TALK_REMOVE_ALL = 12047; // 전체삭제
	public static final int ACT_TR_SETTINGS_DELETE_TALK_REMOVE_SELECT = 12048;// (선택)삭제
	public static final int ACT_TR_SETTINGS_BACKUP_TALK = 12049; //대화보내기
	
	public static final int ACT_TR_MEDIA_GALLERY_FW = 12037; //미디어 갤러리 > 이미지 길게 누르기 > 포워딩
	public static final int ACT_TR_MEDIA_GALLERY_CLOUD = 12038; //미디어 갤러리 > 이미지 길게 누르기 > 대화 보내기
	public static final int ACT_TR_MEDIA_GALLERY_SAVE_LOCAL = 12039; //미디어 갤러리 > 이미지 길게 누르기 > 내 폰에 저장

	
	/** 친구 1 차 */
	@Deprecated
	public static final int ACT_ST_ADD_FRIEND				 = 13017; // (친구1차) 친구추가
	public static final int ACT_ST_RESYNC_BUDDY_LIST		 = 13016; // (친구1차) 친구동기화
	
	/** 설정 */
	public static final int ACT_ST_ENTER_MYPROFILE			 = 13001; // 나의 프로필 선택
	public static final int ACT_ST_GIFTBOX					 = 13002; // 선물함
	public static final int ACT_ST_HISTORY					 = 13003;
	public static final int ACT_ST_STICKER_RECOMMEND_ON		 = 13004;
	public static final int ACT_ST_STICKER_RECOMMEND_OFF	 = 13005;
	public static final int ACT_ST_ALARM_MODE				 = 13006;
	public static final int ACT_ST_ALARM_PREVIEW_ON			 = 13007;
	public static final int ACT_ST_ALARM_PREVIEW_OFF		 = 13008;
	public static final int ACT_ST_ALARM_RECEIVE_POPUP		 = 13009;
	public static final int ACT_ST_AUTO_RESTART				 = 13010;
	public static final int ACT_ST_NOTICE					 = 13011;
	public static final int ACT_ST_SYNC_CONTACT				 = 13012;
	public static final int ACT_ST_GAME						 = 13013;
	public static final int ACT_ST_SYNC_CONTACT_ON			 = 13014;
	public static final int ACT_ST_SYNC_CONTACT_OFF			 = 13015;
	public static final int ACT_ST_SETTING					 = 13018;
	public static final int ACT_ST_STICKER					 = 13019;
	public static final int ACT_ST_PC						 = 13020;
	public static final int ACT_ST_BOT						 = 13021;
	
	public static final int ACT_ST_STICKER_DOWNLOAD_ALL		 = 13022; // 설정 배지 버튼 > 스티커 관리 > 전체 받기 선택
	public static final int ACT_ST_STICKER_DOWNLOAD_EACH	 = 13023; // 설정 배지 버튼 > 스티커 변경 > 상세화면에서 스티커 리스트 선택
	public static final int ACT_ST_STICKER_INIT				 = 13024; // 설정 배지 버튼 > 스티커 관리 > 스티커 초기화 선택
	public static final int ACT_ST_STICKER_DETAIL_DOWN		 = 13025; // 설정 배지 버튼 > 스티커 변경 > 상세화면에서 스티커 리스트 선택(다운 시작 시점)
	public static final int ACT_ST_CUSTOM_THEME_WEB			 = 13026;
	public static final int ACT_ST_CUSTOM_THEME				 = 13027;
	public static final int ACT_ST_CHANNEL                   = 13028; // 설정 배지 > 채널
	public static final int ACT_ST_STICKER_BANNER            = 13029; // 설정 배지 > 스티커 배너
	public static final int ACT_ST_EVENT_NEWS_ON             = 13030; // 설정 뱃지 > 이벤트/뉴스 설정 > 이벤트/뉴스 켬상태 선택
	public static final int ACT_ST_EVENT_NEWS_OFF            = 13031; // 설정 뱃지 > 이벤트/뉴스 설정 > 이벤트/뉴스 끔상태 선택
	
	/** 그룹 */
	public static final int ACT_GP_CHAT						 = 15001;
	public static final int ACT_GP_BROADCAST				 = 15002;
	public static final int ACT_GP_MENU_EDIT_NAME			 = 15003;
	public static final int ACT_GP_MENU_DEL					 = 15004;
	public static final int ACT_GP_MENU_EDIT_MEMBER			 = 15005;
	
	/** Moa Menu */
	public static final int ACT_TR_MENU_NOTI_OFF			 = 30102; // 메뉴 > 이 대화 NOTI OFF
	public static final int ACT_TR_MENU_KAKAO_BUTTON		 = 30104; // 메뉴 > 카카오톡
	
	/** 송신팝업 */
	public static final int SMS_SEND_RETRY					 = 30100; // 전송 재시도

	/** 내스티커 */
	public static final int MY_STICKER_REGISTER_PACK         = 30000;
	public static final int MY_STICKER_REGISTER_ONE          = 30001;
	public static final int MY_STICKER_CLEAR                 = 30003;
	public static final int MY_STICKER_ANIMATION_PLAY        = 30004;
	public static final int MY_STICKER_REGISTER_FAIL         = 30005;
	public static final int MY_STICKER_SEND                  = 30002;
	public static final int MY_STICKER_SEND_SUGGEST          = 30006;
	
	public static final int ACT_CH_MOA               = 14001; // 다음 모아 컨텐츠 보기
	public static final int ACT_CH_EACH              = 14002; // 각 컨텐츠 보기
	public static final int ACT_CH_POPUP_SHORTCUT    = 14003; // 즐겨찾기한 APP 실행
	public static final int ACT_CH_POPUP_READ_MESSAGE= 14004; // MoA 메뉴 시점 중 문자 수신 시 Noti 클릭
	public static final int ACT_CH_POPUP_RECOMMEND   = 14005; // MoA 메뉴(메인화면)의 "모아 추천해!"
	
	public static final int ACT_ETC_REGIST_SIMPLE    = 16001; // 간편 입력
	@Deprecated
	public static final int ACT_ETC_EDIT_GROUP_TALK_OK  = 16002;
	public static final int ACT_ETC_FRIEND_PULL_TO_REFRESH = 16003; // 당겨서 새로고침
	public static final int ACT_ETC_LAUNCH_AFTER_PUSH = 16004; // 사용자 유형
	public static final int ACT_ETC_PUSH_AFTER_LAUNCH = 16005; // 사용자 유형
	public static final int ACT_ETC_TALK_FROM_CONTACT = 16006; // 주소록 추천리스트 아이콘을 클릭하여 대화하기 진입
	
	public static final int ACT_ETC_RECIPIENTS_ADDED_FROM_TOTAL_LIST = 16007; // 전체 주소록 목록에서 수신자 추가
	public static final int ACT_ETC_RECIPIENTS_ADDED_FROM_SEARCHED_LIST = 16008; // 검색된 주소록 목록에서 수신자 추가
	/** 첫화면 */
	public static final int FS_HEADER_FREE_SMS = 18001; // "Free SMS" 탭
	public static final int FS_HEADER_KAKAO_LINK = 18002; // "Kakao Link" 탭
	public static final int FS_MENU_EDIT = 18003; // "친구 편집" or "편집 완료"
	public static final int FS_SHOW_ALL_BOTS = 18004;
	public static final int FS_ADD_RECOMMENDED_FRIEND = 18005; // 추천 친구 추가하기 버튼
	public static final int FS_ADD_RECOMMENDED_BOT = 18006; // 추천 BOT 추가하기 버튼
	public static final int FS_HEADER_FACEBOOK = 18007; // "페이스북" 탭
	public static final int FS_SHARE_TO_FRIEND = 18008; // "친구에게 공유하기"
	
	/** Page view(PV) */
	public static final int PV_MAINTAB_FRIENDS_LIST       = 17101; // 친구
	public static final int PV_MAINTAB_FRIEND_SUGGESTION  = 17111; // 친구추천 목록
	@Deprecated
	public static final int PV_MAINTAB_CHANNEL_SHOWALL    = 17103; // 채널 페이지
	public static final int PV_MAINTAB_TOPIC_LIST         = 17102;
	public static final int PV_MAINTAB_MORE_ITEM          = 17105; // "더보기"
	@Deprecated
	public static final int PV_MAINTAB_SETTINGS           = 17104;
	public static final int PV_TALKROOM_SINGLE     		  = 17201;
	public static final int PV_TALKROOM_GROUP     		  = 17202;
	public static final int PV_TALKROOM_BROADCAST 		  = 17203;
	public static final int PV_TALKROOM_SETTINGS     	  = 17204;
	public static final int PV_SETTINGS_MY_PROFILE  	  = 17301;
	public static final int PV_SETTINGS_HISTORY_LIST 	  = 17302;
	public static final int PV_SETTINGS_HISTORY_SHOW_DETAIL   = 17303;
	public static final int PV_SETTINGS_LOGIN_PASSWORD 	 		  = 17304;
	public static final int PV_SETTINGS_BLOCKED_FRIEND 	  = 17305;
	public static final int PV_SETTINGS_INVITE 	  = 17306; 
	public static final int PV_FRIEND_PROFILE 		  = 17503;
	public static final int PV_POPUP_GROUPINFO            = 17505; // 그룹채팅방 프로필사진 누른화면
	public static final int PV_POPUP_CHANNEL_SHOW_EACH 	  = 17401;
	public static final int PV_POPUP_FRIEND_PROFILE 	  = 17504;
	public static final int PV_POPUP_MY_PROFILE	 		  = 17502;
}
