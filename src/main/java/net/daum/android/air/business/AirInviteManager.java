/*
 * Holds the invite text used when sharing the app. The public shareInviteMessage opens
 * ShareMyPeopleToFriendActivity, and the private overload sends the text through a plain-text
 * ACTION_SEND chooser. ShareInviteMessageInfo keeps a message with its language and persists both
 * as one preference string "language\tmessage". On load it falls back to the bundled invite string
 * when nothing valid is saved or the saved language differs from the current locale.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.content.Intent;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.friends.ShareMyPeopleToFriendActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AirInviteManager {

    private static final AirInviteManager mSingleton = createInstance();

    private Context mContext = null;
    private ShareInviteMessageInfo mCachedShareInviteMessageInfo;

    private static AirInviteManager createInstance() {
        return new AirInviteManager(AirApplication.getInstance().getApplicationContext());
    }

    public static AirInviteManager getInstance() {
        return mSingleton;
    }

    private AirInviteManager(Context context) {
        mContext = context;
    }

    private class ShareInviteMessageInfo {
        private String mInviteMsg;
        private String mLanguage;
        private long mExpireTime;

        public ShareInviteMessageInfo() {
            // A new instance expires one hour ahead: 1000 * 60 * 60 = 3,600,000 ms. The long cast
            // keeps the product in long arithmetic.
            setExpireTime(System.currentTimeMillis() + ((long) 1000 * 60 * 60)); // set expire time 1 hour
        }

        /**
         * The saved value is split at the first tab only, so "ko\tHi\tthere" gives language "ko"
         * and message "Hi\tthere". With no tab both stay null and the resource default is used
         * with the current locale. The expire time ends up 0 on every path.
         */
        public void loadFromPreference() {
            String inviteMsg = null;
            String language = null;

            String saved = AirPreferenceManager.getInstance().getInviteInformMessage();

            if (!ValidationUtils.isEmpty(saved)) {
                int splitPlace = saved.indexOf("\t");
                if (splitPlace >= 0) {
                    language = saved.substring(0, splitPlace);
                    inviteMsg = saved.substring(splitPlace + 1);
                }
            }

            String currentLanguage = AirLocaleManager.getInstance().getCurrentLocaleForWas();

            if (ValidationUtils.isEmpty(inviteMsg) || !ValidationUtils.isSame(language, currentLanguage)) {
                inviteMsg = mContext.getString(R.string.invite_message_by_share);
                language = currentLanguage;
            }

            setInviteMsg(inviteMsg);
            setLanguage(language);
            setExpireTime(0);
        }

        /**
         * Writes the exact format that loadFromPreference parses back, language first and then a
         * tab.
         */
        public void saveToPreference() {
            AirPreferenceManager.getInstance().setInviteInformMessage(getLanguage() +
                    "\t" + getInviteMsg());
        }

        public String getInviteMsg() {
            return mInviteMsg;
        }

        public void setInviteMsg(String inviteMsg) {
            mInviteMsg = inviteMsg;
        }

        public long getExpireTime() {
            return mExpireTime;
        }

        public void setExpireTime(long expireTime) {
            mExpireTime = expireTime;
        }

        public void setLanguage(String language) {
            mLanguage = language;
        }

        public String getLanguage() {
            return mLanguage;
        }

        /**
         * Replaces only the message, from the "inviteMsg" key; language and expire time are left
         * as they were. Malformed input throws JSONException before any field changes.
         */
        public void setInfoFromJson(String jsonResult) throws JSONException {
            JSONObject jsonObject = new JSONObject(jsonResult); // 참조할 JSONObject

            mInviteMsg = JsonUtil.getString(jsonObject, "inviteMsg");
        }
    }

    /**
     * The share screen is opened with the argument "button".
     */
    public void shareInviteMessage(IBaseActivity baseActivity) {
        ShareMyPeopleToFriendActivity.invokeActivity(baseActivity.getActivityContext(), "button");
    }

    private void shareInviteMessage(Context context, ShareInviteMessageInfo info) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // CLEAR_TOP is set on an implicit send intent started from whatever context the caller
        // passes.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sendIntent.putExtra(Intent.EXTRA_TEXT, info.getInviteMsg());
        context.startActivity(sendIntent);
    }
}
