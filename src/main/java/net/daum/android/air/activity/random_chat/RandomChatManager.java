package net.daum.android.air.activity.random_chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 랜덤쳇 서비스 관리용 싱글톤 객체 
 */
public class RandomChatManager {
	
	public static interface FriendMatchListener {
		public void onFriendMatched(AirRandomChatUser user);
	}
	
	public static int RANCHAT_CODE_SUCCESS = 200;
	public static int RANCHAT_CODE_FAIL = 0;
	public static int RANCHAT_CODE_FAIL_LIMIT_AGE = 403;
	public static int RANCHAT_CODE_FAIL_WRONG_ACCESS_TOKEN = 500;
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static final RandomChatManager mSingleton = createInstance();
	
	private static RandomChatManager createInstance() {
		return new RandomChatManager();
	}

	public static RandomChatManager getInstance() {
		return mSingleton;
	}
	/**
	 * @return 서버 응답의 code 값, 응답이 없으면 RANCHAT_CODE_FAIL
	 */
	public int startRandomChatService(boolean isChangeMypeopleProfile) {
		int result = RANCHAT_CODE_FAIL;

		String jsonString = RandomChatDao.getInstance().startRandomChat(isChangeMypeopleProfile);
		if (jsonString != null) {
			try {
				result = JsonUtil.optInt(jsonString, "code", RANCHAT_CODE_FAIL);
				if (result == RANCHAT_CODE_SUCCESS) {
					// The profile and setting are stored only when the server reports success.
					boolean success = setRandomChatProfileSetting(jsonString);
					if (!success) {
						result = RANCHAT_CODE_FAIL;
					}
				}
			} catch (Exception e) {
				result = RANCHAT_CODE_FAIL;
			}

		}

		return result;
	}

	/**
	 * 에어 친구들 중 '랜덤챗 매칭' 유저 리스트  가져오기 
	 * @return 'ArrayList<AirRandomChatUser>' 객체
	 */
	public ArrayList<AirRandomChatUser> getMatchingList() {
		// Returns null on a DB error, which callers must handle apart from an empty list.
		ArrayList<AirRandomChatUser> resource = null;

		try {
			resource = AirRandomChatDao.getInstance().getRandomChatMatchUser();
		} catch (Exception e) {
		}

		return resource;

	}
	/**
	 * 매칭리스트에 있는 유저를 에어서버에서 삭제하고 로컬 DB에서도 삭제한다. 
		성공시 true 실패시 false 반환 
	 */
	public boolean removeMatchUsers(ArrayList<AirRandomChatUser> list) {
		
		boolean result = false;
		
		// The server removal comes first. The local rows are deleted only if it succeeds, so a
		// server failure leaves the local list unchanged. A local delete failure still returns
		// false after the server has removed them.
		if(RandomChatDao.getInstance().removeMatchUser(list)) {

			try {
				AirRandomChatDao.getInstance().deleteRandomChatUser(list);
				result = true; 
			}catch (Exception e) {
				 
			}
		} 
		
		return result;
	} 
	/**
	 * 
	 * 에어서버에 최신 매칭 리스트를 요청해서, 이를 local DB에 insert 한다. 
	 */
 
	 
	public void refreshMatchingList() {

		new AsyncTask<Void, Void, Void>() {
			private boolean isResult;

			@Override
			protected Void doInBackground(Void... params) {

				ArrayList<AirRandomChatUser> list = RandomChatDao.getInstance()
						.getMatchList();
				// A null list means the request failed. The DB is left untouched and no broadcast
				// is sent. An empty list is still written and broadcast.
				if (list != null) {
					try {
						AirRandomChatDao.getInstance().insertOrUpdateRandomChatUser(list);
						isResult = true;
					} catch (Exception e) {
						// DB 에러.
						// 아무것도 하지 않는다.
					}
				}

				return null;
			}

			protected void onPostExecute(Void result) {

				// Insert, Delete 하는 동안 에러가 생겼을 경우
				// 업데이트 하지 않고 종료.
				if (!isResult) {
					return;
				}

				// SUCCESS
				Context context = AirApplication.getInstance()
						.getApplicationContext();
				// Sent only after the DB write succeeded. Receivers of this action reload the
				// matching list.
				context.sendBroadcast(new Intent(
						"net.daum.air.UPDATE_MATCHING_LIST"));

			}

		}.execute();
	}
	/**
	 * 랜덤챗 서비스가 활성화 되어 있는지 여부 체크
	 */
	public boolean isActiveRandomChatService() {

	 
		// Active only when both a non-empty stored setting and a local own profile exist.
		boolean result = false;

		AirPreferenceManager pref = AirPreferenceManager.getInstance();
		String settingData = pref.getRandomChatSetting();

		if (!ValidationUtils.isEmpty(settingData)) {
		
			AirRandomChatUser myProfile = getMyProfile();

			if (myProfile != null) {
				result = true;
			}
		}

		return result;
	}
	/**
	 * 랜덤챗 서비스를 비활성화 한다. 
	 * 1. 에어 서버에서 '랜덤챗 비활성화' 요청 
	 * 2. 에어 호출 성공
		"AirPreferenceManager" 내부에 저장된 '랜덤챗 설정값(ranSetting)' 삭제. 내 프로필 정보(ranProfile) 삭제.
		 		
	 */
	public boolean deActiveRandomChatService() {
		
		boolean isResult = false;
		// Local state is cleared only after the server accepts deactivation. The preference is
		// cleared first, so even if the DB delete throws, isActiveRandomChatService returns false.
		// The method then returns true whatever the local result.
		if( RandomChatDao.getInstance().setActiveRandomChat(false)) {

			AirPreferenceManager pref = AirPreferenceManager.getInstance();
			pref.setRandomChatSetting(null);
			try { 
				AirRandomChatDao.getInstance().deleteAll();
				// Reset only when deleteAll succeeded, because it shares the try block.
				AirPreferenceManager.getInstance().setRandomChatMyProfileGuideRead(false);
			} catch(Exception e) {
			
			} 
			
			isResult = true;
		}
		
 
		return isResult;
	}

	/**
	 * local DB에 저장된 내 프로필 정보를 가져온다. 
	 */
	 

	public AirRandomChatUser getMyProfile() {
		
		return AirRandomChatDao.getInstance().getRandomChatMyProfile();
	}
	
	/**
	 *  개인 정보를 편집화면에서 설정하면, 편집된 값이 저장된 'AirRandomChatUser' 객체가 넘어오게 되는데, 
	서버에 전송하고, 성공 시 내부 DB에 업데이트한다. 
	 * @param user
	 * @return 성공 true, 실패 false
	 */
	public boolean setMyProfile(AirRandomChatUser user) {
		
		boolean result = false;
		ArrayList<AirRandomChatUser> list = new ArrayList<AirRandomChatUser>();
		list.add(user);
		
		try { 
			// Server first; the local DB is updated only after the server accepts the profile.
			if( RandomChatDao.getInstance().setRandomChatProfile(user)) {
				AirRandomChatDao.getInstance().insertOrUpdateRandomChatUser(list);
				result = true;
			}
		} catch(Exception e) {
		
		}
		
		return result;
	
	}
	/**
	 * 매칭된 유저를 like/unlike 한다. 
	 * @param pkKey : 대상 유저의 키
	 * @param isLike : true(like), false(unlike)
	 * @param listener : 매칭된 유저 정보를 받을 리스너
	 */
	 
	public void choiceFriend(final String pkKey, final boolean isLike,
			final FriendMatchListener listener) {

		new AsyncTask<Void, Void, Void>() {
			AirRandomChatUser user;

			@Override
			protected Void doInBackground(Void... params) {
				
				String json = RandomChatDao.getInstance().choiceFriend(pkKey, isLike);
				
				 
				// 응답 메시지 처리
				JSONObject responseJson;
				try {
					// A response without "friendProfile" means no match, and the listener is not
					// called.
					responseJson = JsonUtil.optJSONObject(json, "friendProfile");

					if (responseJson != null) {
						// JSON Parsing.
						user = RandomChatDao.getInstance().getUserInfoFromJsonString(responseJson);

						if (user != null) {
							// 읽음 상태.
							user.setRead(true);
							user.setMatchDate(DateTimeUtils.getCurrentTime());

							// 매칭된 유저의 친구 DB 저장.
							try {
								// A DB failure here is ignored; the listener still receives the
								// parsed user.
								AirRandomChatDao.getInstance().insertOrUpdateRandomChatUser(user);
							} catch (Exception e) {
							}
						}
					}

				} catch (JSONException e) {
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread, only when a profile was parsed.
				if (listener != null && user != null) {
					listener.onFriendMatched(user);
				}
			}

		}.execute();
	}
	/**
	 * '랜덤챗 매칭' 창에 표시할 빨간 뱃지 카운트 리턴
	 */
	public int getUnreadMatchListCount() {
		
		return AirRandomChatDao.getInstance().getUnreadMatchListCount();
	}
	/**
	  * 매칭리스트를 모두 읽음 상태로 변경. (안 읽음, 읽음 2가지 상태만 두며 매칭리스트 텝에 있는 읽지 않은 랜덤챗 친구 수 표시)
	 */
	public void setReadMatchListAll() {
		
		new AsyncTask<Void, Void, Void> () { 

			@Override
			protected Void doInBackground(Void... params) {
				try {
					AirRandomChatDao.getInstance().setReadMatchListAll();
				}catch(Exception e) {
					
				}
				
				return null;
			}
			protected void onPostExecute(Void result) {
				// Runs even if marking as read threw, so the badge is recomputed from whatever the
				// DB holds.
				RecommendFriendsCacheManager.getInstance()
				.syncAddFriendBadgetCount();
			}
	 
			
		}.execute(); 
		 
	}
 
	 

	 
	 
	/**
	 * 서버에서 랜덤챗 상태를 받아와 복구한다. null 응답이 오면, 랜덤챗이 비활성화 상태입니다.
	 */
	public boolean restoreRandomChat() {
		
		boolean isResult = false;
		String jsonString = RandomChatDao.getInstance()
				.checkRanChatStatus();

		// A null response means the service is inactive. It returns false and leaves local state
		// as it is.
		if (jsonString != null) {
			// 데이터를 성공적으로 받았을 때에만,
			try {
				isResult = setRandomChatProfileSetting(jsonString);
			} catch (Exception e) {
			}
		
		 
		}
		return isResult;
	}

	/**
	 *  랜덤챗 설정 API 호출 후, 에어 서버에서 리턴해주는 '랜덤챗 설정,개인정보' 데이터로 내부 DB를 업데이트한다. 
	 * @param jsonString
	 * @return 성공 true, 실패 false
	 * @throws JSONException
	 * @throws Exception
	 */
	private boolean setRandomChatProfileSetting(String jsonString)
			throws JSONException, Exception {
		
		boolean isResult = false;
		
		// The profile row is written before "ranSetting" is checked. A response without the
		// setting leaves the profile stored but returns false. Activation needs both.
		JSONObject jsonProfile = JsonUtil.getJSONObject(jsonString,
				"ranProfile");

		if (jsonProfile != null) {
			// Json String => User
			AirRandomChatUser myProfile = RandomChatDao.getInstance().getUserInfoFromJsonString(jsonProfile);
			if (myProfile != null) {

				// Tags the stored row with the user's own key instead of the key in the response.
				myProfile.setPkKey(AirPreferenceManager.getInstance().getPkKey());
				myProfile.setRead(true);

				// 내 프로필 정보 저장
				ArrayList<AirRandomChatUser> list = new ArrayList<AirRandomChatUser>();
				list.add(myProfile);
				AirRandomChatDao.getInstance().insertOrUpdateRandomChatUser(list);

				String ranSetting = JsonUtil.getString(jsonString, "ranSetting");
				if (ranSetting != null) {
					// preference 저장.
					AirPreferenceManager pref = AirPreferenceManager.getInstance();
					pref.setRandomChatSetting(ranSetting);
					isResult = true;

				}

			}

		}
		
		return isResult;
	
	}
	/**
	 * 유저 프로필 정보의 이미지 파일을 삭제한다.
	 * @param user
	 */
	public void removeImageFile(final AirRandomChatUser user) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {

					ArrayList<String> list = user.getProfileImages();
					for (int i = 0; i < list.size(); i++) {
						String photo = list.get(i);
						// Removes only the 512-size copy of each image. A null user or image list
						// is caught, and nothing is removed.
						AirProfileImageLoader.getInstance().removeImageFile(
								photo,
								AirProfileImageLoader.FLAG_RANDOM_CHAT_USER);
					}
				}

				catch (Exception e) {
				}
				return null;
			}
		}.execute();
	}
	
}
