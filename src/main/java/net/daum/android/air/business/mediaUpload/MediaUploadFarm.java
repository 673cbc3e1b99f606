package net.daum.android.air.business.mediaUpload;

import android.widget.ProgressBar;

import java.io.InterruptedIOException;
import java.util.HashMap;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

import org.json.JSONException;

public class MediaUploadFarm {
	private static final String LOG_TAG = MediaUploadFarm.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	private static AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();

	/**
	 * 업로드팜에 파일을 업로드하기에 필요한 인증 토큰을 얻어오는 웹서비스를 호출한다. 단, 응답에 담긴 값이 사용할 수 없는 값인 경우에 null을 리턴하고
	 * 그렇게하기 위해 발생한 오류는 exception을 던진다. 
	 * 성공한 경우 token 값과 daum_cookie 값을 담은 HashMap을 리턴한다.
	 * 
	 * @param cookie 인증 쿠키
	 * @param filename 파일명
	 * @param isProfile 프로필사진 업로드 여부
	 * @throws Exception 네트워크 오류, JSON 파싱 오류, 취소된 경우
	 */
	@SuppressWarnings("unused")
	private static HashMap<String, String> getUploadFarmAuth(final String cookie, final String filename,
			final String isProfile, final TransmitCancelChecker cancelChecker) throws Exception {
		AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(
				NetworkC.Url_Pnokeyo.GET_UPLOADFARM_AUTH, "POST");
		httpClient.setCookie(cookie);
		httpClient.setParameter("file_name", filename);
		httpClient.setParameter("isProfile", isProfile);

		String rtn = httpClient.request();
		// Checked right after the blocking request, so a send cancelled during the call stops here
		// with InterruptedIOException instead of returning a token.
		if(cancelChecker != null && cancelChecker.getCancelled()) {
			throw new InterruptedIOException("Send media cancelled.");
		}

		String respToken = null;
		String respCookie = null;
		if(rtn != null) {
			try {
				respToken = JsonUtil.getString(rtn, "token");
				respCookie = JsonUtil.getString(rtn, "daum_cookie");
			} catch (JSONException je) {
				throw je;
			}
		}
		// A missing response body, or an empty token or cookie, gives null rather than an
		// exception.
		if (!ValidationUtils.isEmpty(respToken) && !ValidationUtils.isEmpty(respCookie)) {
			// token, daum_cookie 값이 모두 있어야 정상
		} else {
			return null;
		}

		//cancel검사
		if(cancelChecker != null && cancelChecker.getCancelled()) {
			throw new InterruptedIOException("Send media cancelled.");
		}

		HashMap<String, String> rtnMap = new HashMap<String, String>();
		try {
			rtnMap.put("token", respToken);
			rtnMap.put("daum_cookie", respCookie);
		} catch (Exception e) {
		}
		return rtnMap;
	}

	/**
	 * 현재 공유되고 있는 auth 정보를 사용할 수 없는 조건인지 확인한다.
	 * 만료시간 정보가 없거나 만료시간이 지난 경우
	 * true : 사용할 수 없음(not available), false : 사용할 수 있음(available)
	 */
	private static boolean isAuthInfoExpired() {
		Long expireTime = preferenceManager.getAuthInfoExpireTime();
		long now = System.currentTimeMillis();
		// 시간정보가 없는 경우는 expired
		// 범위를 벗어난 경우도 expired
		if (( (expireTime) == 0) || ((expireTime) < now)) {
			return true;
		}
		return false;
	}

	/**
	 * 정보가 사용가능한 조건인지 확인한다. 
	 * authInfo가 비어있지 않고 만료되지 않은 경우
	 */
	public static boolean canUseAuthInfo(final String authInfo) {
		if (!ValidationUtils.isEmpty(authInfo) && !isAuthInfoExpired()) {
			return true;
		}
		return false;
	}

	/**
	 * MediaUploadFarm에 인증된 유저임을 증명하기 위해 
	 * 공유된 정보가 이용가능한 조건(값이 있음/TTL이 남음)이면 사용하고, 아니면 웹서비스를 통해 토큰값을 얻어온다.
	 * 
	 * 새로 얻어온 정보의 TTL은 30분이다.
	 * 
	 * 동시에 여러 쓰레드가 생성하지 않도록 MediaUploadFarmInProcessSync로 동기화한다.
	 * 
	 * @return authInfo = (token::daum_cookie)
	 * @throws Exception 인증정보를 얻어오지 못한 경우
	 */
	public static String getAuthInfo(final String cookie, final String filename, final String isProfile, 
			final TransmitCancelChecker cancelChecker) throws Exception  {
		// Fast path: a stored, unexpired value is returned without touching the lock.
		String authInfo = preferenceManager.getAuthInfoUploadFarm();

		//token 값 생성 또는 얻어오기
		// timeout일 경우 or 정상 값이 없는 경우
		if (!canUseAuthInfo(authInfo)) {
			// 지금 다른 쓰레드가 생성 작업중이면 대기
			MediaUploadFarmInProcessSync.Wait();

			//기다려서 깨어난 경우 다시한번 처리를 진행한다
			// -> 다른 쓰레드가 이미 생성을 했을 수 있기때문에 유효성 검사를 다시 해본다
			authInfo = preferenceManager.getAuthInfoUploadFarm();
			// Re-read after waking, because another thread may have stored fresh info while this
			// one was blocked. This thread holds the in-progress flag from Wait, so every branch
			// below must release it with NotifyAll, or later callers stay blocked.
			if (canUseAuthInfo(authInfo)) {
				//생성을 안해도 된다. 기다렸다가 생성완료된 혜택을 본 것
				//InProcess의 Wait lock을 풀어놓고 빠진다.
				MediaUploadFarmInProcessSync.NotifyAll();
			}
			// 이쪽에서 exception을 만나더라도 blocked 상태가 풀린다.
			else {
				try {
					//token, daum_cookie로 구성된 값들을 가져온다. error들은 exception으로 던지게 된다
					HashMap<String, String> mapAuth = getUploadFarmAuth(cookie, filename, isProfile, cancelChecker);
					if (mapAuth == null) {
						throw new Exception("Upload farm auth info unavailable.");
					}
					String token = mapAuth.get("token");
					String daum_cookie = mapAuth.get("daum_cookie");
					// Stored as "token::daum_cookie". The two-part uploadMedia splits on "::" and
					// needs exactly two parts back.
					authInfo = token + "::" + daum_cookie;
				} 
				catch(Exception otherExceptions) {
					//생성을 실패했다면 lock을 풀고 exception을 다시 던지고 끝낸다. 
					//이 상태에서 blocked 상태가 되어서는 안된다!!!
					MediaUploadFarmInProcessSync.NotifyAll();
					// Rethrown only after the flag is cleared, and this includes cancellation.
					throw otherExceptions;
				}
				
				//새로 받아온 token, daum_cookie값을 공유정보로서 prefManager에 token::daum_cookie 형태로 세팅한다.
				preferenceManager.setAuthInfoUploadFarm(authInfo);
				// Expiry is now plus 1,800,000 ms, which is 30 minutes. Both values are stored
				// before the flag is released, so woken threads find them on their re-read.
				preferenceManager.setAuthInfoExpireTime(System.currentTimeMillis() + 1800000L);

				//생성이 끝나서 대기중인 쓰레드들을 깨운다. 전역 lock flag도 지워진다.
				MediaUploadFarmInProcessSync.NotifyAll();
			}
		}

		return authInfo;
	}

	public static void clearAuthInfo() {
		// A zero expiry forces the next getAuthInfo to fetch again, even if a value remained.
		preferenceManager.setAuthInfoUploadFarm(null);
		preferenceManager.setAuthInfoExpireTime(0L);
	}

	/**
	 * 업로드팜에 파일 업로드를 요청하고, 업로드된 위치를 나타내는 값을 리턴한다.
	 * 
	 * 동기 방식으로 실행되므로 UI쪽에서 별도의 스레드를 통해 실행시켜야 한다. 
	 * @throws Exception 업로드 중 발생한 오류
	 * @return local server address of the destination
	 */
	public static String uploadMedia(String token, String daum_cookie, String filename, String path, String fileServiceId, ProgressBar indicator, TransmitCancelChecker cancelChecker) 
	throws Exception {
		String sReturn = null;
		//token, cookie, filename, filepath 값에 하나라도 null인 경우는 null을 리턴한다.
		if ( (token == null) || (daum_cookie == null) || (filename == null) || (path == null) ) {
			// Returns null without contacting the server when any of these four is null.
			return sReturn;
		}
		//웹서비스를 바로 사용하기 때문에 발생하는 오류는 exception을 던지게 된다.
		sReturn = MediaUploadFarmMessage.upload(token, daum_cookie, filename, path, fileServiceId, indicator,
				cancelChecker);
		return sReturn;
	}
	
	/**
	 * 위와 같은 함수의 wrapper. authInfo에서 token::daum_cookie를 분리해서 업로드한다.
	 */
	public static String uploadMedia(String authInfo, String filename, String path, String fileServiceId, ProgressBar indicator, TransmitCancelChecker cancelChecker)
	throws Exception {
		if (authInfo == null || filename == null || path == null) {
			return null;
		}
		String[] arrToken = authInfo.split("::");
		// split drops trailing empty strings, so "tok::" gives one part and "a::b::c" gives three.
		// Both return null without uploading.
		if (arrToken == null || arrToken.length != 2) {
			return null;
		}
		return MediaUploadFarmMessage.upload(arrToken[0], arrToken[1], filename, path, fileServiceId, indicator, cancelChecker);
	}

	public static String uploadMedia(String filename, int fileSize, String checkSum) {
		return null;
	}

	public static boolean requireContUploadURLs() {
		return false;
	}

}
