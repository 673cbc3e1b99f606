/*
 * Turns one JSON sync command into a typed object. The "type" field selects one of four
 * subclasses: message deletion, group notice, group title or group member. Every subclass gets the
 * command's seq and type. Each also reads its own fields from "data", a nested JSON string that is
 * parsed a second time. Callers tell the kinds apart by getCommandType or by the subclass.
 */
package net.daum.android.air.domain;

import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.MessageDao;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AirMultiSync {
    public static final String COMMAND_TYPE_GRP_NOTICE = "GRP_NOTICE";
    public static final String COMMAND_TYPE_GRP_TITLE = "GRP_TITLE";
    public static final String COMMAND_TYPE_DEL_MSG = "DEL_MSG";
    public static final String COMMAND_TYPE_GRP_MEMBER = "GRP_MEMBER";

    private String mCommandType;
    private long mSeq;

    public long getSeq() {
        return mSeq;
    }

    public void setSeq(long seq) {
        mSeq = seq;
    }

    public String getCommandType() {
        return mCommandType;
    }

    public void setCommandType(String commandType) {
        mCommandType = commandType;
    }

    /**
     * Returns null for any type other than the four constants. A missing or non-numeric "seq" or
     * unparsable "data" throws JSONException to the caller.
     */
    public static final AirMultiSync createByJsonObj(JSONObject jsonObj) throws JSONException {
        AirMultiSync multiSync = null;
        String type = JsonUtil.getString(jsonObj, "type");

        if (COMMAND_TYPE_DEL_MSG.equals(type)) {
            AirDeleteMsgMultiSync deleteMsgMultiSync = new AirDeleteMsgMultiSync();
            multiSync = deleteMsgMultiSync;

            deleteMsgMultiSync.setSeq(jsonObj.getLong("seq"));
            deleteMsgMultiSync.setCommandType(COMMAND_TYPE_DEL_MSG);
            // "data" is read as a string and then parsed as its own JSON object.
            JSONObject jsonObjDataDelMsg = new JSONObject(JsonUtil.getString(jsonObj, "data"));
            deleteMsgMultiSync.setDataDelMsgSeq(JsonUtil.getString(jsonObjDataDelMsg, "delMsgSeq"));
            deleteMsgMultiSync.setDataType(JsonUtil.getString(jsonObjDataDelMsg, "type"));

            // Long.valueOf throws on null or non-numeric text such as "abc"; the generic catch
            // turns that into 0 instead of failing the whole command.
            try {
                deleteMsgMultiSync.setLastMsgSeq(Long.valueOf(JsonUtil.getString(jsonObjDataDelMsg, "lastMsgSeq")));
            } catch (Exception e) {
                deleteMsgMultiSync.setLastMsgSeq(0L);
            }

        } else if (COMMAND_TYPE_GRP_NOTICE.equals(type)) {
            AirGroupNoticeMultiSync airGroupNoticeMultiSync = new AirGroupNoticeMultiSync();
            multiSync = airGroupNoticeMultiSync;

            airGroupNoticeMultiSync.setSeq(jsonObj.getLong("seq"));
            airGroupNoticeMultiSync.setCommandType(COMMAND_TYPE_GRP_NOTICE);
            JSONObject jsonObjGroupNotice = new JSONObject(JsonUtil.getString(jsonObj, "data"));
            // Notice fields are parsed by MessageDao, so the notice layout is defined there.
            AirGroupNotice groupNotice = MessageDao.parseGroupNoticeJSONObject(jsonObjGroupNotice);
            airGroupNoticeMultiSync.setGroupNotice(groupNotice);
            
        } else if (COMMAND_TYPE_GRP_TITLE.equals(type)) {
            AirGroupTitleMultiSync groupTitleMultiSync = new AirGroupTitleMultiSync();
            multiSync = groupTitleMultiSync;

            groupTitleMultiSync.setSeq(jsonObj.getLong("seq"));
            groupTitleMultiSync.setCommandType(COMMAND_TYPE_GRP_TITLE);
            JSONObject jsonObjGroupTitle = new JSONObject(JsonUtil.getString(jsonObj, "data"));
            groupTitleMultiSync.setGid(JsonUtil.getString(jsonObjGroupTitle, "gid"));
            groupTitleMultiSync.setTitle(JsonUtil.getString(jsonObjGroupTitle, "title"));
            groupTitleMultiSync.setImage(JsonUtil.getString(jsonObjGroupTitle, "image"));
        }else if(COMMAND_TYPE_GRP_MEMBER.equals(type)){
            AirGroupMemberMultiSync groupMemberMultiSync = new AirGroupMemberMultiSync();
            multiSync = groupMemberMultiSync;
            
            groupMemberMultiSync.setCommandType(COMMAND_TYPE_GRP_MEMBER);
            groupMemberMultiSync.setSeq(jsonObj.getLong("seq"));
            JSONObject jsonObjGroupMember = new JSONObject(JsonUtil.getString(jsonObj, "data"));
            // The group id arrives under the key "topic" here, while the title command uses "gid".
            groupMemberMultiSync.setGid(JsonUtil.getString(jsonObjGroupMember, "topic"));
                        
            String gpkKey = JsonUtil.getString(jsonObjGroupMember, "gPkKey");            
            // A key such as "123" becomes "G123" before it is passed to SortUtil.GpkKeySort; an
            // empty key is stored as null, so consumers never see an empty string.
            if(!ValidationUtils.isEmpty(gpkKey)){
                gpkKey = "G" + gpkKey;
                 gpkKey = SortUtil.GpkKeySort(gpkKey);
            }else{
                gpkKey = null;
            }
            groupMemberMultiSync.setGpkKey(gpkKey);
        }

        return multiSync;
    }
}
