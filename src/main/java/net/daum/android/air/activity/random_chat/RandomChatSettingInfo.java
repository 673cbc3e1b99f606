/*
 * Holds one user's random-chat preferences: own gender, wanted gender, a min/max age range, a push
 * flag and a using flag. It converts them to and from a JSON string with keys sex, wsex, push and
 * wage. The string constructor and getJsonData use the same keys, so the two round-trip except for
 * the using flag, which is never written and is set true only when parsing finishes.
 */
package net.daum.android.air.activity.random_chat;

import java.util.StringTokenizer;

import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RandomChatSettingInfo {
    /**
     * Gender codes stored in the sex and wsex fields; NONE uses the letter A, not N.
     */
    public static final String GENDER_TYPE_MALE = "M";
    public static final String GENDER_TYPE_FEMALE = "F";
    public static final String GENDER_TYPE_NONE = "A";
    private boolean mUsing;
    /**
     * Until a constructor or setter replaces them, both genders default to male, both ages to 0
     * and notification to on.
     */
    private String mMySex = GENDER_TYPE_MALE;
    private String mOtherSex = GENDER_TYPE_MALE;
    private int mMinAge;
    private int mMaxAge;
    private boolean mNotification = true;
    public RandomChatSettingInfo() {
    }
    /**
     * Any exception (bad JSON, missing wage key, non-numeric age) is swallowed; fields read before
     * the failure keep their values and mUsing stays false, so isUsing() is false after a failed
     * parse.
     */
    public RandomChatSettingInfo(String info) {
        try {
            JSONObject infoObject = new JSONObject(info);
            mMySex = JsonUtil.getString(infoObject, "sex");
            mOtherSex = JsonUtil.getString(infoObject, "wsex");
            // Notification is on only for the exact value Y; any other value turns it off.
            mNotification = ValidationUtils.isSame(JsonUtil.getString(infoObject, "push"), "Y");
            String ageRegion = infoObject.getString("wage");
            // A wage of 20-30 gives min 20 and max 30; a value without a dash leaves both ages at
            // 0.
            if (!ValidationUtils.isEmpty(ageRegion) && ageRegion.contains("-")) {
                StringTokenizer tokenizer = new StringTokenizer(ageRegion, "-");
                if (tokenizer.hasMoreTokens()) {
                    String min = tokenizer.nextToken();
                    mMinAge = Integer.parseInt(min);
                }
                if (tokenizer.hasMoreTokens()) {
                    String max = tokenizer.nextToken();
                    mMaxAge = Integer.parseInt(max);
                }
            }
            mUsing = true;
        } catch (Exception e) {
        }
    }
    public RandomChatSettingInfo(RandomChatSettingInfo info) {
        mUsing = info.isUsing();
        mMySex = info.getMySex();
        mOtherSex = info.getOtherSex();
        mMinAge = info.getMinAge();
        mMaxAge = info.getMaxAge();
        mNotification = info.isNotification();
    }
    public RandomChatSettingInfo(boolean using, String mysex, String othersex, int minAge, int maxAge, boolean notification) {
        mUsing = using;
        mMySex = mysex;
        mOtherSex = othersex;
        mMinAge = minAge;
        mMaxAge = maxAge;
        mNotification = notification;
    }
    public boolean isUsing() {
        return mUsing;
    }
    public String getMySex() {
        return mMySex;
    }
    public String getOtherSex() {
        return mOtherSex;
    }
    public int getMinAge() {
        return mMinAge;
    }
    public int getMaxAge() {
        return mMaxAge;
    }
    public boolean isNotification() {
        return mNotification;
    }
    public void setUsing(boolean using) {
        mUsing = using;
    }
    public void setMySex(String sex) {
        mMySex = sex;
    }
    public void setOtherSex(String sex) {
        mOtherSex = sex;
    }
    public void setMinAge(int min) {
        mMinAge = min;
    }
    public void setMaxAge(int max) {
        mMaxAge = max;
    }
    public void setNotification(boolean notification) {
        mNotification = notification;
    }
    @Override
    public boolean equals(Object o) {
        // The instanceof check also rejects null; genders go through ValidationUtils.isSame and
        // the other fields compare by value.
        if (!(o instanceof RandomChatSettingInfo)) return false;
        RandomChatSettingInfo info = (RandomChatSettingInfo)o;
        return isUsing() == info.isUsing() &&
            ValidationUtils.isSame(getMySex(),info.getMySex()) &&
            ValidationUtils.isSame(getOtherSex(),info.getOtherSex()) &&
            getMinAge() == info.getMinAge() &&
            getMaxAge() == info.getMaxAge() &&
            isNotification() == info.isNotification();
    }
    public String getJsonData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sex", getMySex());
            jsonObject.put("wsex", getOtherSex());
            jsonObject.put("push", isNotification() ? "Y" : "N");
            // Ages 20 and 30 become "20-30", the form the string constructor splits on the dash.
            jsonObject.put("wage", String.format("%d-%d", getMinAge(), getMaxAge()));
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
}
