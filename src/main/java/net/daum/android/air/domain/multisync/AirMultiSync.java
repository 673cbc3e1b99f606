/*
 * Base type for server-pushed multi-sync commands. createByJsonObj reads the "type" field of each
 * incoming JSON object and hands the object to the matching subclass's valueOf. The resulting
 * command's execute applies the change and reports, as a RefreshType set, which views need
 * reloading. A command's identity is its sequence number plus command type, which equals, hashCode
 * and toString all use.
 */
package net.daum.android.air.domain.multisync;

import android.content.Context;

import java.util.EnumSet;

import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the multi-sync commands; createByJsonObj picks the subclass by the "type" field.
 */
public abstract class AirMultiSync {

    /**
     * Sequence number taken from the "seq" field by each subclass's valueOf.
     */
    private long mSeq;
    private String mCommandType;

    public static final String COMMAND_TYPE_DEL_MSG = "DEL_MSG";
    public static final String COMMAND_TYPE_GRP_NOTICE = "GRP_NOTICE";
    public static final String COMMAND_TYPE_GRP_TITLE = "GRP_TITLE";
    public static final String COMMAND_TYPE_GRP_MEMBER = "GRP_MEMBER";
    public static final String COMMAND_TYPE_MYS_DISP = "MYS_DISP";
    public static final String COMMAND_TYPE_MATCH = "MATCH";
    
    /**
     * Returns null both for a type that matches none of the six constants and when the chosen
     * valueOf throws a JSONException; other exceptions are not caught here.
     */
    public static final AirMultiSync createByJsonObj(JSONObject jobj) {

        AirMultiSync sync = null;

        try {
            String commandType = JsonUtil.getString(jobj, "type");
            if (COMMAND_TYPE_DEL_MSG.equals(commandType)) {
                sync = AirDeleteMsgMultiSync.valueOf(jobj);
            }
            else if (COMMAND_TYPE_GRP_NOTICE.equals(commandType)) {
                sync = AirGroupNoticeMultiSync.valueOf(jobj);
            }
            else if (COMMAND_TYPE_GRP_TITLE.equals(commandType)) {
                sync = AirGroupTitleMultiSync.valueOf(jobj);
            }
            else if (COMMAND_TYPE_GRP_MEMBER.equals(commandType)) {
                sync = AirGroupMemberMultiSync.valueOf(jobj);
            }
            else if (COMMAND_TYPE_MYS_DISP.equals(commandType)) {
                sync = AirMystickerDisplayMultiSync.valueOf(jobj);
            }
            else if (COMMAND_TYPE_MATCH.equals(commandType)) {
                sync = AirRandomChatMatchMultiSync.valueOf(jobj);
            }
        }
        catch (JSONException e) {
        }

        return sync;
    }

    public long getSeq() {
        return mSeq;
    }

    public void setSeq(long seq) {
        this.mSeq = seq;
    }

    public String getCommandType() {
        return mCommandType;
    }

    public void setCommandType(String commandType) {
        this.mCommandType = commandType;
    }

    /**
     * Compares only seq and command type, so subclass fields such as a group id or pack id are
     * ignored; two commands with the same seq and type are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            // same instance: equal
        }
        else if (o instanceof AirMultiSync) {
            AirMultiSync sync = (AirMultiSync) o;
            if (ValidationUtils.isSame(Long.valueOf(this.mSeq), Long.valueOf(sync.mSeq)) == false
                || ValidationUtils.isSame(mCommandType, sync.mCommandType) == false) {
                result = false;
            }
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Folds the long seq into an int and mixes in the command type, the same two fields equals
     * uses. For seq 5 and a null type: 5 ^ 0 = 5, then 31 * 5 + 0 = 155.
     */
    @Override
    public int hashCode() {
        int result = (int) (mSeq ^ (mSeq >>> 32));
        result = 31 * result + (mCommandType == null ? 0 : mCommandType.hashCode());
        return result;
    }

    public abstract EnumSet<RefreshType> execute(Context context);

    /**
     * The constant sets are single shared instances of a mutable EnumSet, so code receiving one
     * from execute must not add to or remove from it.
     */
    public static enum RefreshType {
        Talk, Topic;

        public static final EnumSet<RefreshType> BothRefreshTypeSet = EnumSet.of(
            RefreshType.Talk, RefreshType.Topic);
        public static final EnumSet<RefreshType> TalkRefreshTypeSet = EnumSet
            .of(RefreshType.Talk);
        public static final EnumSet<RefreshType> TopicRefreshTypeSet = EnumSet
            .of(RefreshType.Topic);
        public static final EnumSet<RefreshType> NoRefreshTypeSet = EnumSet.noneOf(RefreshType.class);
    }
    
    /**
     * For seq 12 and type GRP_TITLE this yields "12 : GRP_TITLE".
     */
    @Override
    public String toString() {
        return String.format("%d : %s", getSeq(), getCommandType());
    }

}
