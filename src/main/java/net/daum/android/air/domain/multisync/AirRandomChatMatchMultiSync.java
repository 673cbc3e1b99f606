/*
 * Handles a random-chat match command. valueOf reads the matched friend's profile from the "data"
 * string and saves that user through AirRandomChatDao while parsing. It also records the "push"
 * flag and the "contents" text. execute acts only when a user was obtained and saved: it
 * optionally posts a notification, broadcasts the match with the user attached, and resyncs the
 * add-friend badge count.
 */
package net.daum.android.air.domain.multisync;

import android.content.Context;
import android.content.Intent;

import java.util.EnumSet;

import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.activity.random_chat.AirRandomChatDao;
import net.daum.android.air.activity.random_chat.AirRandomChatUser;
import net.daum.android.air.activity.random_chat.RandomChatDao;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Random chat match; the data object carries "contents", "friendProfile" and "push" ("Y" to show a notification).
 * 
 */
public class AirRandomChatMatchMultiSync extends AirMultiSync {

    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = AirRandomChatMatchMultiSync.class.getSimpleName();

    private boolean isPushNoti;
    private AirRandomChatUser mMatchedUser;
    private String mContents;

    private AirRandomChatMatchMultiSync() {

    }

    /**
     * The database write happens here at parse time, not in execute. If converting the profile
     * gives null or the insert throws, mMatchedUser stays null and execute later does nothing.
     */
    public static AirMultiSync valueOf(JSONObject jsonObject) throws JSONException {

        AirRandomChatMatchMultiSync sync = new AirRandomChatMatchMultiSync();

        sync.setCommandType(COMMAND_TYPE_MATCH);

        sync.setSeq(jsonObject.getLong("seq"));

        JSONObject data = new JSONObject(JsonUtil.getString(jsonObject, "data"));

        if (data != null) {
            JSONObject friendProfile = JsonUtil.getJSONObject(data, "friendProfile");
            AirRandomChatUser randomChatUser = RandomChatDao.getInstance()
                .getUserInfoFromJsonString(friendProfile);

            if (randomChatUser != null) {
                try {
                    AirRandomChatDao.getInstance().insertOrUpdateRandomChatUser(randomChatUser);
                    sync.mMatchedUser = randomChatUser;
                }
                catch (Exception e) {
                }
            }

            // The notification is enabled only when "push" matches "Y"; any other value leaves
            // isPushNoti false.
            sync.isPushNoti = ValidationUtils.isSame("Y", JsonUtil.getString(data, "push"));
            sync.mContents = JsonUtil.getString(data, "contents");
        }

        return sync;
    }

    /**
     * The command object itself is passed to the notification manager, so its fields are already
     * filled by valueOf. The empty set is returned on every path, including when no user was
     * matched.
     */
    @Override
    public EnumSet<RefreshType> execute(Context context) {

        if (mMatchedUser != null) {
            if (isPushNoti) {
                AirNotificationManager.getInstance().addRandomChatMatchNotification(this);
            }

            // Receivers get the matched user under the "userInfo" extra.
            Intent intent = new Intent("net.daum.air.MATCHING_INVOKED");
            intent.putExtra("userInfo", mMatchedUser);
            context.sendBroadcast(intent);
            RecommendFriendsCacheManager.getInstance().syncAddFriendBadgetCount();
        }
        return RefreshType.NoRefreshTypeSet;
    }

    public String getContents() {
        return mContents;
    }

    public boolean isPushNoti() {
        return isPushNoti;
    }

    public AirRandomChatUser getUser() {
        return mMatchedUser;
    }
}
