/*
 * Holds the gift-related auth tokens for the whole app and opens the gift web pages with them. The
 * launch and getOrRetry methods either use a cached token or call getTokenFromWas. That method
 * fetches both tokens in an AsyncTask and stores them in the singleton's fields. It then continues
 * by request type: opening the gift box, reloading the current web page with a token, or warning
 * about global friends in the recipient list. The user token expires five hours after it was
 * fetched, and the friends token is rebuilt from the same response.
 */
package net.daum.android.air.business;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import java.util.Calendar;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.repository.dao.AirUserDao;

public class AirGiftManager {
    /** 유저 토큰 유효기간 (5시간) */
    private static final long USER_TOKEN_VALID_PERIOD = 1000L * 60 * 60 * 5;
    
    private static final AirGiftManager mSingleton = createInstance();

    /**
     * Cached user token; mUserTokenTime holds its fetch time in milliseconds, or -1 when there is
     * none.
     */
    private String mUserToken;
    private long mUserTokenTime = -1;
    /**
     * Combined "userToken;friendsToken" value used to load the send-gift page.
     */
    private String mFriendsToken;
    /**
     * Recipient list kept so a retry can request tokens for the same friends.
     */
    private String mPkKeyList;

    private static AirGiftManager createInstance() {
        return new AirGiftManager();
    }

    public static AirGiftManager getInstance() {
        return mSingleton;
    }

    /**
     * 선물보내기 페이지
     * 
     * @param pkKeyList 선물보내려는 친구들 목록
     */
    public void launchSendGiftWebView(Context context, String pkKeyList) {
        // Clears the old friends token so a page that asks before the new fetch finishes gets null
        // and a retry.
        mFriendsToken = null;
        mPkKeyList = pkKeyList;
        WebViewActivity.invokeActivity(context, context.getString(R.string.gift_store), AirReleaseManager.getSendGiftUrl(), null,
                4, 0, true);

        // Passing no activity means no progress dialog, and the NORMAL_SEND_GIFT branch needs
        // none.
        getTokenFromWas(mPkKeyList, TOKEN_REQUEST_TYPE.NORMAL_SEND_GIFT, null, null);
    }

    /**
     * 선물보관함
     */
    public void launchGiftShopWebView(IBaseActivity baseActivity) {
        // With no valid cached token, the gift box is opened only after the background fetch
        // succeeds.
        String userToken = getUserToken();
        if (!ValidationUtils.isEmpty(userToken)) {
            WebViewActivity
                    .invokeActivity(baseActivity.getActivityContext(), baseActivity.getActivityContext()
                            .getString(R.string.gift_store), AirReleaseManager.getGiftBoxUrl(), userToken,
                            6, 0, true);
        } else {
            getTokenFromWas(null, TOKEN_REQUEST_TYPE.GIFT_BOX, baseActivity, null);
        }
    }

    /**
     * 보내기 완료페이지
     */
    public void launchSendGiftCompleteWebView(Context context, String url) {
        // May pass a null token when the cache is empty or expired.
        String userToken = getUserToken();
        WebViewActivity
                .invokeActivity(context, context.getString(R.string.gift_store), url, userToken,
                        5, 0, true);
    }

    /**
     * Expiry is checked lazily here. Example: a token fetched at time T is cleared by the first
     * call after T plus 18,000,000 ms.
     */
    private String getUserToken() {
    	if (!ValidationUtils.isEmpty(mUserToken) && mUserTokenTime != -1
        		&& (mUserTokenTime + USER_TOKEN_VALID_PERIOD) < Calendar.getInstance().getTimeInMillis()) {
        	mUserToken = null;
        	mUserTokenTime = -1;
        }
    	
        return mUserToken;
    }

    /**
     * Returns null while a fetch runs; on success the task calls retryGiftPageLoad on the given
     * WebViewActivity with the new token.
     */
    public String getOrRetryFriendsToken(BaseActivity baseActivity, String url) {
        if (!ValidationUtils.isEmpty(mFriendsToken)) {
            return mFriendsToken;
        } else {
            getTokenFromWas(mPkKeyList, TOKEN_REQUEST_TYPE.RETRY_SEND_GIFT, baseActivity, url);
        }
        return null;
    }

    /**
     * Same pattern as getOrRetryFriendsToken, but for the user token alone.
     */
    public String getOrRetryUserToken(BaseActivity baseActivity, String url) {
        String userToken = getUserToken();
        if (!ValidationUtils.isEmpty(userToken)) {
            return userToken;
        } else {
            getTokenFromWas(null, TOKEN_REQUEST_TYPE.SEND_GIFT_COMPLETE, baseActivity, url);
        }
        return null;
    }

    private void getTokenFromWas(final String pkKeyList, final TOKEN_REQUEST_TYPE tokenRequestType,
            final IBaseActivity baseActivity, final String url) {

        // The network call runs in doInBackground; all field updates and UI work happen in
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            
            private ProgressDialog mProgressDialog;
            // Set when the user dismisses the dialog with Back; the result of the fetch is then
            // discarded.
            private boolean isCancel = false;
            
            @Override
            protected void onPreExecute() {
                if (baseActivity != null) {
                    mProgressDialog = baseActivity.beginBusy(R.string.message_loading, new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Consumes both Back down and up so the activity does not handle the
                            // key; only the up event cancels the dialog.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    try {
                                        mProgressDialog.cancel();
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                    isCancel = true;
                                }

                                return true;
                            }
                            return false;
                        }
                    });
                }
            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                HashMap<String, String> result = AuthDao.generateGiftAuthToken(AirPreferenceManager.getInstance().getCookie(),
                        pkKeyList);
                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                // A cancelled request leaves every token field untouched and opens no page.
                if (isCancel == false) {
	                if (baseActivity != null) {
	                    baseActivity.endBusy();
	                }
	                long currentTime = Calendar.getInstance().getTimeInMillis();
	                String userToken = result.get("userToken");
	                if (!ValidationUtils.isEmpty(userToken)) {
	                    mUserToken = userToken;
	                    mUserTokenTime = currentTime;
	                } else {
	                    mUserToken = null;
	                    mUserTokenTime = -1;
	                }
	
	                String friendsToken = result.get("friendsToken");
	                if (!ValidationUtils.isEmpty(friendsToken) && !ValidationUtils.isEmpty(mUserToken)) {
	                	// Stored only when a user token also arrived, because the combined value
	                	// starts with it.
	                	mFriendsToken = mUserToken + ";" + friendsToken;
	                } else {
	                    mFriendsToken = null;
	                }
	
	                // Only GIFT_BOX, RETRY_SEND_GIFT and SEND_GIFT_COMPLETE use baseActivity; only
	                // NORMAL_SEND_GIFT runs without one.
	                if (tokenRequestType == TOKEN_REQUEST_TYPE.GIFT_BOX) {
	                    if (!ValidationUtils.isEmpty(mUserToken)) {
	                        WebViewActivity.invokeActivity(baseActivity.getActivityContext(), baseActivity.getActivityContext()
	                                .getString(R.string.gift_store), AirReleaseManager.getGiftBoxUrl(), mUserToken,
	                                6, 0, true);
	                    } else {
	                        baseActivity.showMessage(R.string.error_title_network,
	                                R.string.error_message_network);
	                    }
	                } else if (tokenRequestType == TOKEN_REQUEST_TYPE.RETRY_SEND_GIFT) {
	                    if (!ValidationUtils.isEmpty(mFriendsToken)) {
	                        if (baseActivity != null && baseActivity instanceof WebViewActivity) {
	                            WebViewActivity webViewActivity = (WebViewActivity) baseActivity;
	                            webViewActivity.retryGiftPageLoad(url, mFriendsToken);
	                        }
	                    } else {
	                        baseActivity.showMessage(R.string.error_title_network,
	                                R.string.error_message_network);
	                    }
	                } else if (tokenRequestType == TOKEN_REQUEST_TYPE.NORMAL_SEND_GIFT) {
	                    // 글로벌서비스가입친구가 포함된것이 있으면 noti.
	                    String globalPkKeyList = result.get("globalPkKeyList");
	
	                    if (!ValidationUtils.isEmpty(globalPkKeyList)) {
	                        Context context = AirApplication.getInstance().getApplicationContext();
	
	                        // Keys are comma-separated; keys with no local user are skipped, and
	                        // the names found are joined with commas.
	                        String[] globalFriends = globalPkKeyList.split(",");
	                        StringBuffer userNameList = new StringBuffer();
	                        for (String globalFriend : globalFriends) {
	                            AirUser user = AirUserDao.getInstance().selectByPkKey(globalFriend);

	                            if (user != null) {
	                                if (userNameList.length() > 0) {
	                                    userNameList.append(",");
	                                }
	                                userNameList.append(user.getName());
	                            }
	                        }
	
	                        Intent i = new Intent(context, MessagePopup.class);
	                        i.putExtra("message_popup_message", context.getString(R.string.gift_global_friend_included_format, userNameList));
	                        i.putExtra("message_popup_buttontype", 0);
	                        // Needed because the popup is started from the application context,
	                        // not from an activity.
	                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        context.startActivity(i);
	                    }
	                } else if (tokenRequestType == TOKEN_REQUEST_TYPE.SEND_GIFT_COMPLETE) {
	                    if (!ValidationUtils.isEmpty(mUserToken)) {
	                        if (baseActivity != null && baseActivity instanceof WebViewActivity) {
	                            WebViewActivity webViewActivity = (WebViewActivity) baseActivity;
	                            webViewActivity.retryGiftPageLoad(url, mUserToken);
	                        }
	                    } else {
	                        baseActivity.showMessage(R.string.error_title_network,
	                                R.string.error_message_network);
	                    }
	                }
	            }
        }
        }.execute();

    }

    /**
     * Chooses what onPostExecute does with a freshly fetched token.
     */
    private enum TOKEN_REQUEST_TYPE {
        GIFT_BOX, NORMAL_SEND_GIFT, RETRY_SEND_GIFT, SEND_GIFT_COMPLETE;
    }

}
