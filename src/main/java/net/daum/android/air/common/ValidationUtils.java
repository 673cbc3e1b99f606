package net.daum.android.air.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.util.regex.Pattern;

import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;

public class ValidationUtils {
	private static final String TAG = ValidationUtils.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	public static final String CHANNEL_PK_PREFIX = "CU_0130000";

	private static String[] mCellPhonePrifix = { "010", "011", "016", "017", "018", "019", "070", "+" };
	private static String[] mSSLUrls = { NetworkC.Url_Pnokeyo.REGIST_MY_PEOPLE, 
		NetworkC.Url_Pnokeyo.REGIST_MY_PEOPLE_PROFILE,
		NetworkC.Url_Pnokeyo.REGIST_MY_PEOPLE_WITH_DAUM_ID,
		NetworkC.Url_Pnokeyo.REGIST_MY_PEOPLE_WITH_DAUM_ID_BY_PN,
		NetworkC.Url_Pnokeyo.REGIST_DAUM,
		NetworkC.Url_Pnokeyo.CHECK_PW_LEVEL,
		NetworkC.Url_Pnokeyo.GET_DAUM_COOKIE,
		NetworkC.Url_Pnokeyo.SET_CLOUD_BACKUP,
		NetworkC.Url_Pnokeyo.CLIENT_EXCEPTION_LOG,
		NetworkC.Url_Pnokeyo.CLIENT_LOG,
		NetworkC.Url_Pnokeyo.REFERRER_LOG };

	/**
	 * CharSequence 문자열이 null 이거나 길이가 0 이면 true.
	 */
	public static boolean isEmpty(CharSequence text) {
		return (text == null) || (text.length() == 0);
	}

	/**
	 * String 문자열이 null 이거나 공백인 경우 true.
	 */
	public static boolean isBlank(String text) {
		Pattern BLANK = Pattern.compile("^\\s*$");
		return (text == null || BLANK.matcher(text).find());
	}

	/**
	 * String 문자열이 null 이거나 길이가 0인 경우, 설정된 값을 반환하고, 그렇지 않은 경우는 본래의 값을 그대로 리턴한다.
	 */
	public static String defaultIfEmpty(String mString, String mDefault) {
		return (isEmpty(mString) ? mDefault : mString);
	}

	/**
	 * 널이거나 길이가 0 경우 true.
	 */
	public static boolean isEmpty(byte[] bytes) {
		return (bytes == null || bytes.length == 0);
	}

	/**
	 * 그룹 톡의 멤버 카운트
	 */
	public static int getMemberCountInGroupTalk(String gpkey) {
		if (isEmpty(gpkey))
			return 0;
		// Drops the first character before counting, so "GPU_a,PU_b" counts 2. A key of only that
		// character still counts 1, because splitting an empty string gives one element.
		return gpkey.substring(1).split(",").length;
	}

	/**
	 * 전화번호가 휴대전화 번호인지 확인(한국만 검사, 그 외 국가는 true)
	 */
	public static boolean isCellPhoneNumber(String phoneNumber) {
		if (isEmpty(phoneNumber)) {
			return false;
		}

		AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
		String countryCode = preferenceManager.getCountryCode();
		// Outside Korea every number counts as a cell phone. An empty country code is treated as
		// Korea and falls through to the prefix check.
		if (!isEmpty(countryCode) && !countryCode.equals("+82")) {
			return true;
		}

		for (int i = 0; i < mCellPhonePrifix.length; i++) {
			if (phoneNumber.startsWith(mCellPhonePrifix[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 주어진 PN 키가 특수번호에 해당할 경우 강력한 보안 기능을 처리할지 여부를 결정한다.
	 */
	public static boolean isMediaProtectionNeeded(String pkKey) {
		AirSpecialNumberDao specialNumberDao = AirSpecialNumberDao.getInstance();
		return specialNumberDao.isMediaProtectionNeeded(pkKey);
	}

	/**
	 * 특수번호와의 대화인지 확인
	 */
	public static boolean isSpecialTalk(String id) {
		if (isEmpty(id)) {
			return false;
		}

		return id.startsWith("PS_");
	}

	/**
	 * 1:1대화 ID 검사
	 */
	public static boolean isSingleTalk(String id) {
		// Null or empty ids count as single talk, because isGroupTalk returns false for them.
		return !isGroupTalk(id);
	}

	/**
	 * 그룹톡 ID 검사
	 */
	public static boolean isGroupTalk(String id) {
		if (isEmpty(id)) {
			return false;
		}

		return id.startsWith("G");
	}
	
	/**
	 * 채비널 ID 검사
	 */
	public static boolean isChannelTalk(String id) {
		if (isEmpty(id)) {
			return false;
		}

		return id.startsWith(CHANNEL_PK_PREFIX);
	}

	/**
	 * 위젯 ID 검사
	 */
	public static boolean isWidgetTalk(String id) {
		if (isEmpty(id)) {
			return false;
		}

		return id.equals("PS_01300001000");
	}

	/**
	 * PU_로 시작하는 pk 키인지 검사
	 */
	public static boolean isPkKey(String id) {
		if (isEmpty(id)) {
			return false;
		}

		return id.startsWith("PU_");
	}

	/**
	 * 마이피플 사용자가 아닌지 여부
	 */
	public static boolean isNotMyPeopleUser(String pkKey) {
		return pkKey.startsWith("PN_");
	}

	/**
	 * 2.x 시절에 사용하던 1:1 ID
	 * 2.x때 사용하던 1:1 아이디의 제약조건 <br>
	 * - G로 시작이 되면 안된다<br>
	 * - P로 시작이 되면 안된다
	 */
	public static boolean isOldFormOneToOneId(String gid) {
		return !gid.startsWith("G") && !gid.startsWith("P");
	}

	/**
	 * 위젯 컨텐츠를 분석하여 가져온다.
	 */
	public static String getFromPartOfWidgetContent(String widgetContent) {
		// 사람 이름 가져오기
		int begin = widgetContent.lastIndexOf("\n[ ") + 3;
		// The name sits after the last "\n[ " and before the final two characters. For example,
		// "hi\n[ Kim ]" gives "Kim".
		int end = widgetContent.length() - 2;

		return widgetContent.subSequence(begin, end).toString();
	}

	/**
	 * pk 키에서 채널 접두어를 제거하여 채널 ID 취득
	 */
	public static String getChannelIdFromPkKey(String pkKey) {
		String channelId = null;

		if (!isEmpty(pkKey)) {
			// Strips the first ten characters without checking that they are the prefix. A shorter
			// key throws StringIndexOutOfBoundsException.
			channelId = pkKey.substring(CHANNEL_PK_PREFIX.length(), pkKey.length());
		}

		return channelId;
	}

	/**
	 * 채비널 아이디 URL에서 id 가져옴
	 */
	public static String getChannelIdFromUrl(String urlStr) {
		String channelId = null;
		try {
			// Skips "id" plus one separator character after its first occurrence. For example,
			// "x?id=abc&y=1" gives "abc". Any exception, such as a null url, returns null.
			int begin = urlStr.indexOf("id") + "id".length() + 1;
			int end = urlStr.length();

			channelId = urlStr.substring(begin, end);
			if (channelId.contains("&"))
				channelId = channelId.substring(0, channelId.indexOf("&"));
		} catch (Exception e) {
		}

		return channelId;
	}

	/**
	 * 위젯 컨텐츠의 발신처 타입 (숫자: 0, 메일: 1, 그 외: -1)
	 */
	public static int getWidgetFromType(String site) {
		// Anything that does not parse as an int goes to the mail or -1 branch. This includes null
		// and digit strings too large for int.
		try {
			// 숫자인 경우
			Integer.valueOf(site);
		} catch (Exception e) {

			// 메일 일경우
			if (isContains(site, "@")) {
				return 1;
			} else {
				return -1;
			}
		}

		return 0;
	}

	/**
	 * 객체 동등 매칭
	 */
	public static boolean isSame(Object one, Object two) {
		// Two nulls are equal here, unlike the byte[] overload.
		if (one != null)
			return one.equals(two);
		if (two != null)
			return two.equals(one);
		return true;
	}

	/**
	 * 문자열 매칭
	 */
	public static boolean isSame(String one, String two) {
		if (one == null && two == null) {
			return true;
		}
		// Reached only when at least one side is non-null, so the condition holds only when both
		// are non-null. A mix of null and non-null gives false.
		if ((one != null || two == null) && (one == null || two != null)) {
			return one.equals(two);
		} else {
			return false;
		}
	}

	/**
	 * byte배열의 값 비교. 값이 같으면 true.
	 */
	public static boolean isSame(byte[] one, byte[] two) {
		// Null or empty arrays never match, even two empty arrays or two nulls.
		if (one != null && one.length != 0 && two != null && two.length != 0) {
			if (one.length != two.length)
				return false;

			for (int i = 0; i < one.length; i++)
				if (one[i] != two[i])
					return false;
		} else {
			return false;
		}

		return true;
	}

	/**
	 * 스트링간의 contains연산 <br>
	 * <B>null체크가 된다는 점이 String.contains와 다를뿐</B>
	 */
	public static boolean isContains(String one, String two) {
		if (isEmpty(one) || isEmpty(two)) {
			return false;
		}

		return one.contains(two);
	}

	/**
	 * SD카드 사용 가능 여부 리턴
	 */
	public static boolean canUseSdcard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * isTelephony (call, sms, wap)기능이 가능한지를 리턴 <br>
	 * - 탭 등의 기기 지원 여부<br>
	 * - SIM카드 등의 여부<br>
	 */
	public static boolean canUseTelephony(Context context) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tel == null)
			return false;
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null && !packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			return false;
		}

		// CDMA phones pass without a SIM check. Every other phone type needs SIM_STATE_READY.
		int status = tel.getPhoneType();
		// 전화 기능이 가능한 상태인지 체크
		if (TelephonyManager.PHONE_TYPE_CDMA != status && TelephonyManager.SIM_STATE_READY != tel.getSimState()) { // 전화 불가능 단말인 경우
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 전화번호가 같은지 비교한다.
	 */

	public static boolean isSamePn(String one, String two) {
		if (one == null && two == null) {
			return true;
		}

		if ((one == null) || (two == null)) {
			return false;
		}

		// Only spaces and hyphens are ignored, so "010-1234 5678" equals "01012345678" but
		// "+8210..." does not equal "010...".
		one = one.replace(" ", "");
		one = one.replace("-", "");
		two = two.replace(" ", "");
		two = two.replace("-", "");

		return one.equals(two);

	}

	/**
	 * 버전의 업데이트 데이트여부 확인
	 */
	public static boolean isVersionUpdated(String updatedAppVersion, String myAppVersion) {

		if (updatedAppVersion == null || myAppVersion == null) {
			return false;
		}

		// Compares up to three numeric parts, major first. "2.1.0" against "2.0.9" is true, and
		// equal versions are false. A non-numeric part throws NumberFormatException.
		String[] updatedAppVersions = updatedAppVersion.split("\\.");
		String[] myAppVersions = myAppVersion.split("\\.");

		if (updatedAppVersions.length < 1 || myAppVersions.length < 1) {
			return false;
		}

		int updatedMajorVersion = Integer.parseInt(updatedAppVersions[0]);
		int myAppMajorVersion = Integer.parseInt(myAppVersions[0]);

		// A higher major version returns true at once, without looking at the later parts.
		if (updatedMajorVersion <= myAppMajorVersion) {

			if (updatedAppVersions.length < 2 || myAppVersions.length < 2) {
				return false;
			}

			int updatedMinorVersion1 = Integer.parseInt(updatedAppVersions[1]);
			int myAppMajorVersion1 = Integer.parseInt(myAppVersions[1]);

			if (updatedMajorVersion != myAppMajorVersion || updatedMinorVersion1 <= myAppMajorVersion1) {
				// A version with fewer than three parts is never newer unless major or minor
				// already decided it.
				if (updatedAppVersions.length < 3 || myAppVersions.length < 3) {
					return false;
				}
				int updatedMinorVersion2 = Integer.parseInt(updatedAppVersions[2]);
				int myAppMajorVersion2 = Integer.parseInt(myAppVersions[2]);

				if (updatedMajorVersion != myAppMajorVersion || updatedMinorVersion1 != myAppMajorVersion1 || updatedMinorVersion2 <= myAppMajorVersion2) {
					return false;
				}

			}

		}

		return true;
	}

	/**
	 * gpk에서 자신의 키값을 뺀다
	 */
	public static String getGpkKeyExceptOwnerPkKey(String gpkKey) {
		String ownerPkKey = AirPreferenceManager.getInstance().getPkKey();
		String exceptedGpkKey = gpkKey;
		// Removing the key together with its comma keeps the list comma-separated. The bare key is
		// removed only when it is last. Every occurrence is replaced.
		if (isContains(exceptedGpkKey, ownerPkKey + ",")) {
			exceptedGpkKey = exceptedGpkKey.replace(ownerPkKey + ",", "");
		} else {
			exceptedGpkKey = exceptedGpkKey.replace(ownerPkKey, "");
		}
		return exceptedGpkKey;
	}

	/**
	 * 스트링이 폰넘버인가? 아닌가?
	 */
	public static boolean isPhoneNumber(String string) {
		return AirCustomSchemeManager.PATTERN_PHONE.matcher(string).find();
	}

	/**
	 * 스트링이 이메일인가 아닌가
	 */
	public static boolean isEmailAddress(String string) {
		
		return AirCustomSchemeManager.PATTERN_EMAIL.matcher(string).matches();
	}

	/**
	 * 주어진 문자열이 SSL URL인지를 반환한다
	 */
	public static boolean isSSLUrl(String url) {
		if (!isEmpty(url)) {
			for (String sslurl : mSSLUrls) {
				// Matches when a listed URL contains the argument, so a fragment of a listed URL
				// also counts.
				if (isContains(sslurl, url)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * .avi 파일은 기본 플레이어로 재생을 시도하지 않게 한다.
	 */
	public static boolean isEnableDefaultMedia(int mediaType, String filePath) {
		if (filePath != null && filePath.toLowerCase().endsWith(".avi")) {
			return false;
		}
		return true;
	}

	/**
	 * 이전에 수신한 메시지 인지 검사
	 * 
	 * @param srcMessage 검사할 메시지
	 * @param targetMessage 비교 대상 메시지
	 */
	public static boolean isPrevRecievedMessage(AirMessage srcMessage, AirMessage targetMessage) {

		// Orders by sendAt, then by seq. A message equal in both is not earlier.
		int sendAtCompare = srcMessage.getSendAt().compareTo(targetMessage.getSendAt());

		if (sendAtCompare < 0 || (sendAtCompare == 0 && srcMessage.getSeq() < targetMessage.getSeq())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * UTF-8으로 인코딩 된 스트링의 byte 사이즈 리턴
	 */
	public static int getUtf8StringLength(String src) {
		if (ValidationUtils.isEmpty(src)) {
			return 0;
		}

		int strCount = 0;
		char tempChar;
		int length = src.length();
		for (int inx = 0; inx < length; inx++) {
			tempChar = src.charAt(inx);
			// Counts per UTF-16 char, so "a가" counts 1+3=4. A surrogate pair counts as 6, not 4.
			if (tempChar < 128) {
				strCount++;
			} else if (tempChar < 2048) {
				strCount += 2;
			} else {
				strCount += 3;
			}
		}
		return strCount;
	}

	/**
	 * UTF-8으로 인코딩 된 스트링을 지정한 사이즈로 자른후 리턴
	 */
	public static String getUtf8StringByLength(String source, int byteLength) {
		// Empty input gives null here, while getUtf8StringLength gives 0.
		if (ValidationUtils.isEmpty(source)) {
			return null;
		}

		String trimChars = source;
		int strlen = 0;
		char tempChar;
		int length = source.length();
		for (int inx = 0; inx < length; inx++) {
			tempChar = source.charAt(inx);
			if (tempChar < 128) {
				strlen++;
			} else if (tempChar < 2048) {
				strlen += 2;
			} else {
				strlen += 3;
			}
			// Cuts before the character that would exceed the limit, so a multibyte character is
			// never split. For example, "가나" with limit 5 gives "가".
			if (strlen <= byteLength) {
				continue;
			}
			trimChars = source.substring(0, inx);
			break;
		}
		return trimChars;
	}

}
