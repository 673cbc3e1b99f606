/*
 * Wraps the messaging server's HTTP endpoints as static calls. Most public methods get an
 * AirHttpClient for one NetworkC URL, set the session cookie and form parameters, send a POST, and
 * turn the JSON reply into domain objects through the private build and parse helpers lower down.
 * getMessagesBySeq and getRecoveryMessage both feed buildMessages, and the group calls run several
 * parsers over a single response. sendMsgByDaumOn instead hands the message to the communicator
 * held by AirApplication and waits briefly for its answer. The only shared state is
 * mMessageAckCache, which messageAck reads and writes to skip repeat read acknowledgements for
 * each topic.
 */
package net.daum.android.air.network.was.api;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.AirStopWatch;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirPrivateChannelInfo;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.Cids;
import net.daum.android.air.domain.Message;
import net.daum.android.air.domain.Messages;
import net.daum.android.air.domain.User;
import net.daum.android.air.domain.multisync.AirMultiSync;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.push.PushC;
import net.daum.android.air.push.daumon.DaumOnCommunicator;
import net.daum.android.air.push.daumon.DaumOnMessageProcessor;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the ack cache. Error handling differs from method to method: some declare
 * AirHttpException, while others catch it and return null, false or an empty result.
 */
public class MessageDao {
    private static final String TAG = MessageDao.class.getSimpleName();

    private static final boolean TR_LOG = false;
    /**
     * Highest last_seq acknowledged to the server for each gid, kept for the life of the process.
     * messageAck writes an entry before its request and removes it again on failure, so only acks
     * that reached the server keep suppressing later, lower ones.
     */
    private static final HashMap<String,Long> mMessageAckCache = new HashMap<String,Long>();

    private static final String FILTER = "mypeople";

    /**
     * Returns null when the HTTP call throws AirHttpException, or when the reply is null or not
     * valid JSON. Other runtime exceptions are not caught here.
     */
    public static Messages getMessagesBySeq(String cookie, Long lastSequence, Long lastSentSequence, ArrayList<Long> missedClientSeqList, boolean daumOnAutoReConn, int recoveryCount, long lastMultiSyncSeq) {

        Messages messages = null;

        try {
            String response = null;

            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_MESSAGES_BY_SEQ, "POST");
            httpClient.setCookie(cookie);
            // A positive recoveryCount sends only rownum. In that case none of the sequence,
            // missed-seq or sync parameters go out, and lastSequence may be null.
            if(recoveryCount > 0) {
            	httpClient.setParameter("rownum", recoveryCount);
            } else {
            	// In this branch lastSequence and lastSentSequence must be non-null because
            	// toString is called on them. Each is sent with a trailing hyphen, so 120 becomes
            	// "120-".
            	httpClient.setParameter("seq", lastSequence.toString() + "-");
            	httpClient.setParameter("sent_seq", lastSentSequence.toString() + "-");
            	
            	httpClient.setParameter("msg_from", "last");
            	
            	if (daumOnAutoReConn) {
            		httpClient.setParameter("daumOnAutoReConn", "Y");
            	} else {
            	    httpClient.setParameter("daumOnAutoReConn", "N");
            	}
            	
        		// Joins the missed client sequences with commas, for example [5, 7, 9] becomes
        		// "5,7,9". A comma is added only once the string is non-empty, which keeps a
        		// separator off the front.
        		if(missedClientSeqList != null && !missedClientSeqList.isEmpty()) {
        			String missedClientSeqParameter = "";
        			for (Long missedClientSeq : missedClientSeqList) {
        			    
        			    if(!ValidationUtils.isEmpty(missedClientSeqParameter)) missedClientSeqParameter += ",";
        			    missedClientSeqParameter += missedClientSeq;
        			}
        			
        			// The parameter is left out entirely rather than sent empty.
        			if(!ValidationUtils.isEmpty(missedClientSeqParameter)) httpClient.setParameter("missed_seq", missedClientSeqParameter);
        		}
        		        		
        		// multi sync set last sync seq
        		httpClient.setParameter("last_sync_seq", lastMultiSyncSeq);
            }
            
            response = httpClient.request();

            // The same list is passed on so buildMessages parses the "missedSeq" array only when
            // missed sequences were actually requested.
            messages = buildMessages(response, missedClientSeqList);
        } catch (AirHttpException e) {
        }

        return messages;
    }

    /**
     * lastSyncSeq must be non-null. A null list is passed to buildMessages, so missedSeq pairs are
     * never parsed for recovery replies. Returns null on an HTTP error or an unparseable reply.
     */
    public static Messages getRecoveryMessage(String cookie, Long lastSyncSeq) {
        Messages messages = null;
        try {
            String response = null;

            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.RECOVERY_MESSAGE, "POST");
            httpClient.setCookie(cookie);
            
            httpClient.setParameter("lastSyncSeq", lastSyncSeq.toString());
            
            response = httpClient.request();

            messages = buildMessages(response, null);
            
        } catch (AirHttpException e) {
        }

        return messages;
    }
    
    /**
     * Returns true only when the reply holds a boolean "result" of true. Any exception, including
     * a malformed reply, yields false.
     */
    public static boolean sendCloseRecoveryMessage(String cookie) {
        AirHttpClient httpClient;
        boolean result = false;

        try {
            httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CLOSE_RECOVERY_MESSAGE, "POST");
            httpClient.setCookie(cookie);
            String response = httpClient.request();
            if (JsonUtil.getBoolean(response, "result")) {
                result = true;
            }
        } catch (Exception ne) {
        }

        return result;
    }

    /**
     * 메시지 전송.
     *
     * @return 응답의 사용자 목록과 서버 시간
     * @throws AirHttpException
     */
    public static Pair<List<User>, String> sendMsg(String cookie, String pnCseq, String content, String attach, String attachType, String fileName, String extraInfo, boolean usingForwardParam) throws AirHttpException {
        // A clobSeq of -1 means the body always travels inline in the "content" parameter.
        return sendMsg(cookie, pnCseq, content, attach, attachType, fileName, extraInfo, usingForwardParam, -1);
    }

    public static Pair<List<User>, String> sendMsg(String cookie, String pnCseq, String content, String attach, String attachType, String fileName, String extraInfo, boolean usingForwardParam, long clobSeq) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.SEND_MSG, "POST");
        httpClient.setCookie(cookie);

        httpClient.setParameter("key_cseq", pnCseq);
        // clob seq 가 있으면 본문 대신 clob seq 를 보낸다.
        if(clobSeq > 0) {
        	httpClient.setParameter("clb_seq", String.valueOf(clobSeq));
        	httpClient.setParameter("content", "");
        } else {
        	httpClient.setParameter("content", content);
        }
        // Each optional parameter is added only when non-empty, so the server never receives blank
        // attach, attach_type, file_name or ext values.
        if (!ValidationUtils.isEmpty(attach)) {
            httpClient.setParameter("attach", attach);
        }
        if (!ValidationUtils.isEmpty(attachType)) {
            httpClient.setParameter("attach_type", attachType);
        }
        if (!ValidationUtils.isEmpty(fileName)) {
            httpClient.setParameter("file_name", fileName);
        }
        if (!ValidationUtils.isEmpty(extraInfo)) {
            httpClient.setParameter("ext", extraInfo);
        }
        if (usingForwardParam) {
            httpClient.setParameter("forward", "1");
        }

        String response = httpClient.request();

        // Server time is null when the reply has no "time" field. The user list comes from
        // buildUserList, which gives null only for a null reply.
        String serverTime = JsonUtil.optString(response, "time", null);

        return new Pair<List<User>, String>(buildUserList(response), serverTime);
    }

    /**
     * threadWorker is not read. Returns false when no communicator exists, when the communicator
     * refuses the message, or when no answer arrives in time.
     */
    public static boolean sendMsgByDaumOn(Runnable threadWorker, AirMessage message) {

        boolean result = false;
        AirStopWatch sw = new AirStopWatch();
        sw.start();

        DaumOnCommunicator communicator = AirApplication.getInstance().getDaumOnCommunicator();
        if (communicator != null) {
            try {
                LinkedBlockingQueue<Boolean> sendResultObject = new LinkedBlockingQueue<Boolean>();
                // The communicator gets the queue along with the message. Only when it accepts the
                // message does this thread block and wait for a Boolean to be placed in the queue.
                if (communicator.sendMsg(sendResultObject, message)) {
                    Boolean response = null;
                    try {
                        // Waits at most 3000 ms. A timeout returns null, and an interrupt leaves
                        // response null; both end as false.
                        response = sendResultObject.poll(3000, TimeUnit.MILLISECONDS);

                    } catch (InterruptedException e) {

                    }
                    if (response != null) {
                        result = response;
                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
        }

        return result;
    }

    /**
     * Shares the DELETE_MESSAGE endpoint with deleteAllMessages and deleteMessages; "type" selects
     * GROUP, ALL or MSG. exitGroup is always sent, as "Y" or "N".
     */
    public static void deleteMessagesByGid(String cookie, String gid, boolean exitGroup) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.DELETE_MESSAGE, "POST");
        httpClient.setCookie(cookie);

        httpClient.setParameter("type", "GROUP");
        httpClient.setParameter("topic", gid);
        
        if (exitGroup) {
        	httpClient.setParameter("exitGroup", "Y");
        } else {
        	httpClient.setParameter("exitGroup", "N");
        }
        
        httpClient.request();
    }

    public static void deleteAllMessages(String cookie) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.DELETE_MESSAGE, "POST");
        httpClient.setCookie(cookie);

        httpClient.setParameter("type", "ALL");

        httpClient.request();
    }

    /**
     * seqList is passed through unchanged, so the caller formats the list of sequences.
     */
    public static void deleteMessages(String cookie, String seqList) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.DELETE_MESSAGE, "POST");
        httpClient.setCookie(cookie);

        httpClient.setParameter("type", "MSG");
        httpClient.setParameter("seq", seqList);

        httpClient.request();
    }

    /**
     * Backs up a whole group conversation starting at minSeq. The title parameter is sent only
     * when groupName is non-empty.
     */
    public static void backupMessagesByGid(String cookie, String gid, String minSeq, String talkMemberList, String groupName) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.BACKUP_MESSAGE, "POST");
        httpClient.setCookie(cookie);

        httpClient.setParameter("type", "GROUP");
        httpClient.setParameter("topic", gid);
        httpClient.setParameter("seq", minSeq);
        httpClient.setParameter("members", talkMemberList);
        if(!ValidationUtils.isEmpty(groupName)) {
            httpClient.setParameter("title", groupName);
        }

        httpClient.request();
    }

    /**
     * Same endpoint as backupMessagesByGid, but with type MSG and an explicit list of sequences
     * instead of a starting sequence.
     */
    public static void backupMessages(String cookie, String gid, String seqList, String talkMemberList) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.BACKUP_MESSAGE, "POST");
        httpClient.setCookie(cookie);

        httpClient.setParameter("type", "MSG"); 
        httpClient.setParameter("topic", gid);
        httpClient.setParameter("seq", seqList);
        httpClient.setParameter("members", talkMemberList);

        httpClient.request();
    }

    /**
     * Blocks the calling thread for delay milliseconds before acknowledging. If the sleep is
     * interrupted it ends early and the ack is still sent.
     */
    public static void sendMessageAckDelayed(final String cookie, final String gid, final long lastSeq, long delay, boolean forceSend) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
        }

        messageAck(cookie, gid, lastSeq, forceSend);
    }

    public static void messageAck(String cookie, String gid, long lastSeq) {
        // With forceSend false, an ack at or below the cached value for this gid is written to the
        // database but not sent.
        messageAck(cookie, gid, lastSeq, false);
    }

    private static void messageAck(String cookie, String gid, long lastSeq, boolean forceSend) {

        // db 에는 무조건 lastSeq 기록.
        AirTopicDao.updateLastReadSeq(gid, lastSeq);
        
        Long value = mMessageAckCache.get(gid);
        // For example, with 50 cached, lastSeq 48 or 50 returns here, while 51 is sent. forceSend
        // bypasses the check and resends even a lower or equal value.
        if (value != null && value >= lastSeq  && !forceSend) {
            // 같은 seq 이상을 보낸적이 있으면 skip.
            return;
        }
        
        AirHttpClient httpClient;
        try {
            // The cache is written before the request. If a later step throws, the catch block
            // removes the whole entry, so the next ack for this gid is sent whatever its value.
            mMessageAckCache.put(gid, lastSeq);
            httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.MESSAGE_ACK, "POST");
            httpClient.setCookie(cookie);

            httpClient.setParameter("topic", gid);
            httpClient.setParameter("last_seq", lastSeq);
            
            String response = httpClient.request();
            
            // Group topics take the per-member read map from "grpReadSeq". Other topics use a
            // single "normalDeliveredSeq", which is 0 when absent. Both are passed on as a
            // substitute acknowledgement.
            if(ValidationUtils.isGroupTalk(gid)) {
                JSONObject grpAckMap = JsonUtil.optJSONObject(response, "grpReadSeq");
                DaumOnMessageProcessor.execPseudoDaumOnAck(gid, grpAckMap);
            } else {
                long seq = JsonUtil.optLong(response, "normalDeliveredSeq", 0);
                DaumOnMessageProcessor.execPseudoDaumOnAck(gid, seq);
            }
        } catch (Exception e) {
            // 오류 발생시 다시 전송할 수 있도록 캐쉬를 지운다.
            mMessageAckCache.remove(gid);
        }

    }

    /**
     * Nothing is returned. Results are applied through execPseudoDaumOnAck. Errors while
     * requesting or parsing are caught and printed, and entries already processed stay applied.
     */
    public static void getLastReadSeq(String cookie, List<String> gids) {
        AirHttpClient httpClient;
        
        httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_LAST_READ_SEQ, "POST");
        httpClient.setCookie(cookie);
        StringBuilder builder = new StringBuilder();
        for (String gid : gids) {
            builder.append(gid).append(",");
        }
        // Removes the trailing comma, so ["a", "b"] becomes "a,b". An empty list sends an empty
        // topic.
        String topic = builder.toString();
        if (topic.length() > 0) {
            topic = topic.substring(0, topic.length() - 1);
        }
        httpClient.setParameter("topic", topic);

        try {
            String response = httpClient.request();
            JSONArray seqArrs = JsonUtil.getJSONArray(response, "readSeq");
            for (int i = 0; i < seqArrs.length(); i++) {
                // Each entry is expected as "gid:seq". Entries without a colon are skipped. A
                // non-numeric seq throws, and the catch below ends processing of the remaining
                // entries.
                String seqArray[] = seqArrs.getString(i).split(":");
                if (seqArray.length < 2) {
                    continue;
                }
                String gid = seqArray[0];
                long readSeq = Long.parseLong(seqArray[1]);
                if (ValidationUtils.isGroupTalk(gid)) {
                    // 그룹톡은 내 정보만 업데이트 한다.
                    JSONObject grpAckMap = new JSONObject();
                    // The single-entry map is keyed by the device user's own pkKey, so only that
                    // member's read position changes for the group.
                    grpAckMap.put(AirPreferenceManager.getInstance().getPkKey(), readSeq);
                    DaumOnMessageProcessor.execPseudoDaumOnAck(gid, grpAckMap);
                } else {
                    DaumOnMessageProcessor.execPseudoDaumOnAck(gid, readSeq);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * pkKey 에 해당하는 channelId 를 받아옴
     *
     * @param cookie
     * @param pkKey
     * @return
     * @throws AirHttpException
     */
    public static AirPrivateChannelInfo getChannelId(String cookie, String pkKey) throws AirHttpException {
        // Always returns an AirPrivateChannelInfo. Fields whose data is missing from the reply
        // keep whatever the new object holds by default.
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_CHANNEL_ID, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("pkKey", pkKey);

        String response = httpClient.request();

        AirPrivateChannelInfo retInfo = new AirPrivateChannelInfo();
        // buildCid returns null when "cids" or either of its fields is missing; the channel id is
        // then left unset.
        Cids cid = buildCid(response);
        if (cid != null) {
            retInfo.setChannelId(cid.getCid());
        }
        retInfo.setPcConnected(JsonUtil.optBoolean(response, "isPcConnect", false));

        // Both channel flags are read only for channel-talk keys. Each is set to true only on the
        // exact value "Y" and is never explicitly set to false.
        if(ValidationUtils.isChannelTalk(pkKey)) {
            String channelActive = JsonUtil.optString(response, "channelActive", null);
            if(ValidationUtils.isSame(channelActive, "Y")) {
                retInfo.setChannelActive(true);
            }

            String channelPush = JsonUtil.optString(response, "channelPush", null);
            if(ValidationUtils.isSame(channelPush, "Y")) {
                retInfo.setChannelPushActive(true);
            }
        }

        return retInfo;
    }

    /**
     * Apart from the cid, stores keepalive and running-mode settings into preferences from the
     * same reply. Any exception leads to a null cid, but settings already written stay written.
     */
    public static String getPublicChannelId(String cookie) {

        String cid = null;
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_PUBLIC_CHANNEL_ID, "POST");
            httpClient.setCookie(cookie);

            String response = httpClient.request();

            // daumOnTimeOut 값(초)으로 daum.on keepalive 주기를 설정한다.
            try {
                String daumOnKeepAliveIntervalString = JsonUtil.getString(response, "daumOnTimeOut");
                long daumOnKeepAliveInterval = Long.valueOf(daumOnKeepAliveIntervalString) * 1000;
                AirPreferenceManager.getInstance().setDaumOnKeepAliveInterval(daumOnKeepAliveInterval);
            } catch (Exception ne) {
            }

            // SKT, KT 별 daum.on 동작 모드 설정
            String daumOnRunningModeSKT = JsonUtil.optString(response, "sktDaumOn", "");
            // Only the exact value "half" selects HALF mode. A missing, empty or any other value
            // falls back to FULL. The "ktDaumOn" key below follows the same rule.
            if (!ValidationUtils.isEmpty(daumOnRunningModeSKT) && "half".equals(daumOnRunningModeSKT)) {
                AirPreferenceManager.getInstance().setDaumOnRunningModeSKT(PushC.DAUM_ON_RUNNING_MODE.HALF);
            } else {
                AirPreferenceManager.getInstance().setDaumOnRunningModeSKT(PushC.DAUM_ON_RUNNING_MODE.FULL);
            }

            String daumOnRunningModeKT = JsonUtil.optString(response, "ktDaumOn", "");
            if (!ValidationUtils.isEmpty(daumOnRunningModeKT) && "half".equals(daumOnRunningModeKT)) {
                AirPreferenceManager.getInstance().setDaumOnRunningModeKT(PushC.DAUM_ON_RUNNING_MODE.HALF);
            } else {
                AirPreferenceManager.getInstance().setDaumOnRunningModeKT(PushC.DAUM_ON_RUNNING_MODE.FULL);
            }

            // getString throws when "cid" is absent, which the outer catch turns into a null
            // return.
            cid = JsonUtil.getString(response, "cid");
        } catch (Exception ne) {
        }
        return cid;

    }


    /**
     * gpkKey 에 해당하는 서버의 gid 를 받아온다.
     *
     * @param gpkKey
     * @return ServerGid
     */
    public static String getGroupId(String cookie, String gpkKey) throws AirHttpException {
        // An empty or null key returns null without any request.
        if (ValidationUtils.isEmpty(gpkKey)) {
            return null;
        }

        // For group-talk keys the first character is dropped before sending.
        // parseGetGroupMembersResponse adds a "G" prefix back when member lists come in.
        String pkKeyList = ValidationUtils.isGroupTalk(gpkKey) ? gpkKey.substring(1) : gpkKey;

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_GROUP_ID, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("pkKeyList", pkKeyList);

        String response = httpClient.request();

        // Returns null when the reply is null, is not JSON, or lacks "gid".
        return parseGetGroupIdResponse(response);
    }

    /**
     * gpkKey 로 gid 를 받아오고, 그룹원과 그룹 정보, 나간 멤버 목록을 함께 얻는다.
     *
     * @param cookie
     * @param gpkKey
     * @param title
     * @param mediaKey
     * @param updateUsingGroupInfo
     * @return
     * @throws AirHttpException
     */
    public static Pair<AirTopic, String> getGroupIdWithGpkKey(String cookie, String gpkKey, String title, String mediaKey, boolean updateUsingGroupInfo) throws AirHttpException {
        // Returns null without a request for an empty key. Otherwise the pair is never null,
        // although its gid, key and exited list can each be null.
        if (ValidationUtils.isEmpty(gpkKey)) {
            return null;
        }

        String pkKeyList = ValidationUtils.isGroupTalk(gpkKey) ? gpkKey.substring(1) : gpkKey;

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_GROUP_ID, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("pkKeyList", pkKeyList);

        if (!ValidationUtils.isEmpty(title)) {
            httpClient.setParameter("title", title);
        }

        if (!ValidationUtils.isEmpty(mediaKey)) {
            httpClient.setParameter("image", mediaKey);
        }

        if (updateUsingGroupInfo) {
            // Sent only when true, since there is no explicit false value.
            httpClient.setParameter("groupSync", "T");
        }

        String response = httpClient.request();

        // A single reply is parsed four times, once for each of gid, member key, topic title and
        // image, and exited members.
        String gid = parseGetGroupIdResponse(response);
        String updatedGpkKey = parseGetGroupMembersResponse(response);

        AirTopic topic = parseGetTopicInfoResponse(response);
        // A reply without "group_status" still gives a topic object. gid and key are always
        // written over whatever the parser filled in.
        if (topic == null) {
            topic = new AirTopic();
        }
        topic.setGid(gid);
        topic.setGPkKey(updatedGpkKey);


        String exitedPkKeyList = parseGetExitedPkkeys(response);

        return new Pair<AirTopic, String>(topic, exitedPkKeyList);
    }

    /**
     * 그룹원과 그룹 타이틀, 사진, 공지 정보를 얻어온다.
     *
     * @param cookie
     * @param gid
     * @return
     * @throws AirHttpException
     */
    public static Pair<AirTopic, AirGroupNotice> getGroupMembersAndTopicInfo(String cookie, String gid) throws AirHttpException {

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_GROUP_MEMBER, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("gid", gid);
        String response = httpClient.request();

        // The member key may be null when "pkKeyList" is empty or missing. It still overwrites the
        // topic's key.
        String gpkKey = parseGetGroupMembersResponse(response);

        AirTopic topic = parseGetTopicInfoResponse(response);

        if (topic == null) {
            topic = new AirTopic();
        }
        topic.setGPkKey(gpkKey);

        // Null when the reply has no well-formed "group_notice". The topic half of the pair is
        // never null.
        AirGroupNotice groupNotice = parseGroupNoticeResponse(response);

        return new Pair<AirTopic, AirGroupNotice>(topic, groupNotice);
    }

    /**
     * 그룹톡에 초대한다.
     *
     * @param cookie
     * @param gid
     * @param invitedGpkKey
     * @param invitedPnList
     * @throws AirHttpException
     */

    public static void inviteGroup(String cookie, String gid, String invitedGpkKey, String invitedPnList) throws AirHttpException {
        // Both the member key list and the phone-number list are sent as given. Nothing is
        // returned from the reply.
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.INVITE_GROUP, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("gid", gid);
        httpClient.setParameter("pkKeyList", invitedGpkKey);
        httpClient.setParameter("pnList", invitedPnList);

        httpClient.request();
    }

    /**
     * 그룹의 상태를 변경한다.
     *
     * @param cookie
     * @param gid
     * @param title
     * @param image
     * @param sync
     * @throws AirHttpException
     */
    public static void setGroupStatus(String cookie, String gid, String title, String image, boolean sync) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.SET_GROUP_STATUS, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("gid", gid);
        httpClient.setParameter("title", title);
        httpClient.setParameter("image", image);
        // "sync" is sent only as "Y" when requested. title and image are always set, whatever
        // their values.
        if(sync) {
            httpClient.setParameter("sync", "Y");
        }
        httpClient.request();
    }

    public static AirGroupNotice setGroupNotice(String cookie, String gid, String text) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.SET_GROUP_NOTICE, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("gid", gid);
        httpClient.setParameter("text", text);

        String response = httpClient.request();

        // Returns the notice echoed back by the server, or null if it cannot be parsed.
        return parseGroupNoticeResponse(response);
    }

    public static void exitGroup(String cookie, String gid) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.EXIT_GROUP, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("gid", gid);

        httpClient.request();
    }

    public static ArrayList<AirMessage> getFailedMessage(String cookie, String gid, List<AirMessage> failedMessages) throws AirHttpException {

        // A null or empty input returns null before any request is made.
        if (failedMessages == null || failedMessages.size() == 0) {
            return null;
        }
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_FAILED_MESSAGE, "POST");

        httpClient.setCookie(cookie);

        httpClient.setParameter("topic", gid);
        StringBuilder builder = new StringBuilder();
        // Client sequences keep a trailing comma, so 11 and 12 are sent as "11,12,".
        for (AirMessage message : failedMessages) {
            builder.append(message.getClientSeq()).append(",");
        }

        httpClient.setParameter("cSeq", builder.toString());

        String response = httpClient.request();
        if (response == null) {
            return null;
        }

        ArrayList<AirMessage> failedAirMessageList = new ArrayList<AirMessage>();
        try {
            JSONObject responseJSONObject = new JSONObject(response);
            JSONArray failedMessageJSONArray = JsonUtil.optJSONArray(responseJSONObject, "failedMessages");
            // A reply with no "failedMessages" array yields an empty list, which differs from the
            // null returned for a null reply.
            if (failedMessageJSONArray == null) {
                return failedAirMessageList;
            }

            for (int i = 0; i < failedMessageJSONArray.length(); i++) {
                JSONObject messageJSONObject = failedMessageJSONArray.getJSONObject(i);
                Long cseq = JsonUtil.getLong(messageJSONObject, "cseq");
                Long seq = JsonUtil.getLong(messageJSONObject, "seq");
                String status = JsonUtil.getString(messageJSONObject, "status");

                // Each server entry is matched to the first input message with the same client
                // sequence. Entries with no match are dropped.
                for (AirMessage message : failedMessages) {
                    if (message.getClientSeq() != cseq) {
                        continue;
                    }
                    // The match is copied, so the caller's messages are left unchanged. Status "D"
                    // maps to send result 3 and any other status to 2.
                    AirMessage messageForCorrection = new AirMessage(message);
                    messageForCorrection.setSeq(seq);
                    messageForCorrection.setSendResult(status.equals("D") ? 3 : 2);
                    failedAirMessageList.add(messageForCorrection);
                    break;
                }
            }
        } catch (JSONException e) {
            // Any JSONException, including a missing cseq, seq or status, discards the whole
            // partial list and returns null.
            return null;
        }
        for (AirMessage airMessage : failedAirMessageList) {
        }

        return failedAirMessageList;
    }

    // Common Methods.

    private static Messages buildMessages(String response, ArrayList<Long> missedClientSeqList) {

        // Returns null for a null or non-JSON reply. Otherwise it returns a Messages object whose
        // lists are simply empty for sections the reply omits.
        if (response == null) {
            return null;
        }

        Messages messages = new Messages();

        JSONObject responseJSONObject;
        try {
            responseJSONObject = new JSONObject(response);
        } catch (JSONException e) {
            return null;
        }

        JSONArray subJSONArray;

        // CHECK_SEQ
        subJSONArray = JsonUtil.optJSONArray(responseJSONObject, "deliveredSeq");
        if (subJSONArray != null) {
            for (int index = 0; index < subJSONArray.length(); index++) {
                // Non-numeric entries become -1 and are skipped, so a literal -1 would be skipped
                // too.
                long deliveredSeq = subJSONArray.optLong(index, -1);
                if (deliveredSeq != -1) {
                    messages.getDeliveredSeqList().add(deliveredSeq);
                }
            }
        }

        // MESSAGE
        subJSONArray = JsonUtil.optJSONArray(responseJSONObject, "message");
        if (subJSONArray != null) {
            for (int index = 0; index < subJSONArray.length(); index++) {
                JSONObject messageJSONObject = subJSONArray.optJSONObject(index);
                if (messageJSONObject == null) {
                    continue;
                }
                try {
                    String topic;
                    String senderKey;
                    long seq;
                    String sendAt;
                    String status;

                    // topic, sendkey, seq, sentAt and status are required. A missing one throws,
                    // and the catch drops only this message while the rest are kept.
                    topic = JsonUtil.getString(messageJSONObject, "topic");
                    senderKey = JsonUtil.getString(messageJSONObject, "sendkey");
                    seq = messageJSONObject.getLong("seq");
                    sendAt = JsonUtil.getString(messageJSONObject, "sentAt");
                    status = JsonUtil.getString(messageJSONObject, "status");

                    Message message = new Message();
                    message.setTopic(topic);
                    message.setSenderKey(senderKey);
                    message.setSeq(seq);
                    message.setSentAt(sendAt);
                    message.setStatus(status);
                    message.setAttach(JsonUtil.optString(messageJSONObject, "attach", ""));
                    message.setAttachType(JsonUtil.optString(messageJSONObject, "attachType", ""));
                    message.setContent(JsonUtil.optString(messageJSONObject, "content", ""));
                    // allowNoti defaults to "N" when absent. The other optional text fields
                    // default to an empty string.
                    message.setAllowNoti(JsonUtil.optString(messageJSONObject, "allowNoti", "N"));
                    message.setMpUser(JsonUtil.optBoolean(messageJSONObject, "mpUser", false));
                    message.setFilename(JsonUtil.optString(messageJSONObject, "fileName", ""));
                    message.setPseq(JsonUtil.optLong(messageJSONObject, "pseq", -1280L));

                    messages.mMessageList.add(message);

                } catch (JSONException e) {
                }
            }
            
        }
        // SENT_MESSAGE
        subJSONArray = JsonUtil.optJSONArray(responseJSONObject, "sentMessage");
        if (subJSONArray != null) {
            for (int index = 0; index < subJSONArray.length(); index++) {
                JSONObject messageJSONObject = subJSONArray.optJSONObject(index);
                if (messageJSONObject == null) {
                    continue;
                }
                try {
                    String topic;
                    String senderKey;
                    long seq;
                    long cSeq;
                    String sendAt;
                    String status;
                    
                    topic = JsonUtil.getString(messageJSONObject, "topic");
                    senderKey = JsonUtil.getString(messageJSONObject, "sendkey");
                    seq = messageJSONObject.getLong("seq");
                    // Sent messages also need "cseq". They carry no allowNoti and get the fixed
                    // PSEQ_FOR_SENT_MESSAGE instead of a pseq from the reply.
                    cSeq = messageJSONObject.getLong("cseq");
                    sendAt = JsonUtil.getString(messageJSONObject, "sentAt");
                    status = JsonUtil.getString(messageJSONObject, "status");

                    Message message = new Message();
                    message.setTopic(topic);
                    message.setSenderKey(senderKey);
                    message.setSeq(seq);
                    message.setClientSeq(cSeq);
                    message.setSentAt(sendAt);
                    message.setStatus(status);
                    message.setAttach(JsonUtil.optString(messageJSONObject, "attach", ""));
                    message.setAttachType(JsonUtil.optString(messageJSONObject, "attachType", ""));
                    message.setContent(JsonUtil.optString(messageJSONObject, "content", ""));
                    message.setMpUser(JsonUtil.optBoolean(messageJSONObject, "mpUser", false));
                    message.setFilename(JsonUtil.optString(messageJSONObject, "fileName", ""));
                    message.setPseq(AirMessage.PSEQ_FOR_SENT_MESSAGE);

                    messages.mSentMessageList.add(message);
                    
                } catch (JSONException e) {
                }
            }
            
        }
        // FAIL_MESSAGE
        subJSONArray = JsonUtil.optJSONArray(responseJSONObject, "failMessage");
        if (subJSONArray != null) {
            for (int index = 0; index < subJSONArray.length(); index++) {
                // Uses the same -1 filter as deliveredSeq.
                long failMessageSeq = subJSONArray.optLong(index, -1);
                if (failMessageSeq != -1) {
                    messages.getFailMessageSeqList().add(failMessageSeq);
                }
            }
        }
        // MISSED_SEQ
        // 호출 시 특정 클라이언트 seq 가 하나라도 있을 경우만 파싱 수행!
        if(missedClientSeqList != null && !missedClientSeqList.isEmpty()) {
            // Each entry is "client:server", so "15:2031" maps client seq 15 to server seq 2031.
            // Entries without a colon or with non-numeric parts are skipped.
            subJSONArray = JsonUtil.optJSONArray(responseJSONObject, "missedSeq");
            if(subJSONArray != null) {
                for (int index = 0; index < subJSONArray.length(); index++) {
                    String seqPairString = subJSONArray.optString(index, "");
                    if(ValidationUtils.isEmpty(seqPairString)) continue;
                    
                    try {
                        String clientSeqString = seqPairString.split(":")[0];
                        String serverSeqString = seqPairString.split(":")[1];
                        messages.getMissedSeqMap().put(Long.parseLong(clientSeqString), Long.parseLong(serverSeqString));
                    } catch (Exception e) {}
                    
                }
            }
        }
        // multiSync
        subJSONArray = JsonUtil.optJSONArray(responseJSONObject, "multiSync");
        if(subJSONArray != null) {
            for (int index = 0; index < subJSONArray.length(); index++) {
                JSONObject messageJSONObject = subJSONArray.optJSONObject(index);
                if (messageJSONObject == null) {
                    continue;
                }
                // Entries that createByJsonObj rejects by returning null are dropped.
                AirMultiSync multiSync = AirMultiSync.createByJsonObj(messageJSONObject);
                if(multiSync != null) messages.getMultiSyncList().add(multiSync);
            }
        }
        // all message allow flag
        String allowNotiAllMsg =  JsonUtil.optString(responseJSONObject, "allowNotiAllMsg", "");
        // Only an explicit "N" turns notifications off for all messages. A missing or empty field,
        // or any other value, leaves them on.
        if(!ValidationUtils.isEmpty(allowNotiAllMsg) && "N".equals(allowNotiAllMsg)) {
            messages.setAllowNotiAllMsg(false);
        } else {
            messages.setAllowNotiAllMsg(true);
        }
        
        // recovery 관련 값은 last seq 와 done 값으로 확인한다.
        String recoveryLastSyncSeq = JsonUtil.optString(responseJSONObject, "lastSeq", "");         
        // lastSeq is stored only when it parses as a long. Otherwise the Messages object keeps its
        // own default.
        if(!ValidationUtils.isEmpty(recoveryLastSyncSeq)) {
            try {
                long recoverLastSyncSeqLong = Long.parseLong(recoveryLastSyncSeq);
                messages.setRecoveryLastSyncSeq(recoverLastSyncSeqLong);
            } catch(Exception e) {}
        }
        
        String recoveryDone =  JsonUtil.optString(responseJSONObject, "done", "");
        if(!ValidationUtils.isEmpty(recoveryDone)) {
            messages.setRecoveryDone(recoveryDone);
        }        

        return messages;
    }

    /**
     * Reads only messages, from "messageStatistics". Delivered, sent, failed, missed and sync data
     * are not parsed.
     */
    private static Messages buildPreviousMessages(String response) {

        if (response == null) {
            return null;
        }

        Messages messages = new Messages();

        JSONObject responseJSONObject;
        try {
            responseJSONObject = new JSONObject(response);
        } catch (JSONException e) {
            return null;
        }

        JSONArray subJSONArray = null;


        // MESSAGE
        JSONArray subJSONObject = JsonUtil.optJSONArray(responseJSONObject, "messageStatistics");
        
        // Flattens every group's "messageList" into one array in order. Groups of 2 and 3 messages
        // give 5 entries. Groups without a list are skipped.
        if (subJSONObject != null) {
            subJSONArray = new JSONArray();
            for(int x=0; x<subJSONObject.length(); x++){
            	JSONArray messageListJSONArray = JsonUtil.optJSONArray(subJSONObject.optJSONObject(x),"messageList");
            	if (messageListJSONArray != null) {
            	    for (int y = 0; y < messageListJSONArray.length(); y++) {
            	        subJSONArray.put(messageListJSONArray.opt(y));
            	    }
            	}
            }
        }
        
        // When "messageStatistics" is missing the array stays null, and an empty Messages is
        // returned rather than null.
        if (subJSONArray != null) {
            for (int index = 0; index < subJSONArray.length(); index++) {
                JSONObject messageJSONObject = subJSONArray.optJSONObject(index);
                if (messageJSONObject == null) {
                    continue;
                }
                try {
                    String topic;
                    String senderKey;
                    long seq;
                    String sendAt;
                    String status;
                    
                    // Same required fields and defaults as the "message" section of buildMessages.
                    // A message missing one of them is dropped alone.
                    topic = JsonUtil.getString(messageJSONObject, "topic");
                    senderKey = JsonUtil.getString(messageJSONObject, "sendkey");
                    seq = messageJSONObject.getLong("seq");
                    sendAt = JsonUtil.getString(messageJSONObject, "sentAt");
                    status = JsonUtil.getString(messageJSONObject, "status");

                    Message message = new Message();
                    message.setTopic(topic);
                    message.setSenderKey(senderKey);
                    message.setSeq(seq);
                    message.setSentAt(sendAt);
                    message.setStatus(status);
                    message.setAttach(JsonUtil.optString(messageJSONObject, "attach", ""));
                    message.setAttachType(JsonUtil.optString(messageJSONObject, "attachType", ""));
                    message.setContent(JsonUtil.optString(messageJSONObject, "content", ""));
                    message.setAllowNoti(JsonUtil.optString(messageJSONObject, "allowNoti", "N"));
                    message.setMpUser(JsonUtil.optBoolean(messageJSONObject, "mpUser", false));
                    message.setFilename(JsonUtil.optString(messageJSONObject, "fileName", ""));
                    message.setPseq(JsonUtil.optLong(messageJSONObject, "pseq", -1280L));

                    messages.mMessageList.add(message);
                    
                } catch (JSONException e) {
                }
            }
            
        }

        return messages;
    }
    
    

    /**
     * Returns null only for a null reply. A reply without "user" gives an empty list.
     */
    public static List<User> buildUserList(String response) {

        if (response == null) {
            return null;
        }

        List<User> userList = new ArrayList<User>();

        JSONArray userJSONArray = JsonUtil.optJSONArray(response, "user");
        if (userJSONArray != null) {
            JSONObject userJSONObject;
            for (int i = 0; i < userJSONArray.length(); i++) {
                userJSONObject = userJSONArray.optJSONObject(i);
                if (userJSONObject != null) {
                    try {
                        User user = new User();
                        // pkKey, seq and cseq are all required. A user missing any of them is left
                        // out.
                        user.setPkKey(JsonUtil.getString(userJSONObject, "pkKey"));
                        user.setSeq(userJSONObject.getLong("seq"));
                        user.setCseq(userJSONObject.getLong("cseq"));
                        userList.add(user);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        return userList;
    }

    private static Cids buildCid(String response) {

        if (response == null) {
            return null;
        }

        Cids cids;

        try {
            // "cids" is read as a JSON string and parsed again for its pkKey and cid. If any of
            // them is missing, null is returned.
            String cidJSONString = JsonUtil.getString(response, "cids");
            cids = new Cids();
            cids.setPkKey(JsonUtil.getString(cidJSONString, "pkKey"));
            cids.setCid(JsonUtil.getString(cidJSONString, "cid"));
        } catch (JSONException e) {
            cids = null;
        }

        return cids;
    }

    private static String parseGetGroupIdResponse(String response) {
        String gid = null;
        try {
            JSONObject responseJSONObject;
            // A null reply, invalid JSON or a missing "gid" all lead to null.
            responseJSONObject = response == null ? null : new JSONObject(response);
            gid = responseJSONObject == null ? null : JsonUtil.getString(responseJSONObject, "gid");
        } catch (JSONException e) {
        }

        return gid;
    }

    private static String parseGetGroupMembersResponse(String response) {
        String gpkKey = null;

        if (response == null) {
            return null;
        }

        try {
            JSONObject responseJSONObject = new JSONObject(response);
            String unsortedGpkKey = JsonUtil.getString(responseJSONObject, "pkKeyList");

            if (ValidationUtils.isEmpty(unsortedGpkKey)) {
                gpkKey = null;
            } else {
                // Prefixes "G" to the raw list before sorting it with SortUtil.GpkKeySort. An
                // empty or missing list gives null.
                gpkKey = SortUtil.GpkKeySort("G" + unsortedGpkKey);
            }
        } catch (JSONException e) {
        }

        return gpkKey;
    }

    private static AirTopic parseGetTopicInfoResponse(String response) {
        AirTopic topic;

        if (response == null) {
            return null;
        }

        topic = new AirTopic();
        try {
            // "group_status" is parsed as a nested JSON string. If it is missing or invalid the
            // method returns null, while absent title or image only become null fields.
            JSONObject responseJSONObject = new JSONObject(JsonUtil.getString(response, "group_status"));
            String topicTitle = JsonUtil.optString(responseJSONObject, "title", null);
            topic.setTitle(topicTitle);

            String photoKey = JsonUtil.optString(responseJSONObject, "image", null);
            topic.setPhotoKey(photoKey);
        } catch (JSONException e) {
            topic = null;
        }

        return topic;
    }

    private static String parseGetExitedPkkeys(String response) {
        if (response == null) {
            return null;
        }
        String exitedPkKeyList = null;
        try {
            JSONObject responseJSONObject = new JSONObject(response);
            // Null when "exitPkKeyList" is absent or the reply is not JSON.
            exitedPkKeyList = JsonUtil.getString(responseJSONObject, "exitPkKeyList");
        } catch (JSONException e) {
        }

        return exitedPkKeyList;
    }

    private static AirGroupNotice parseGroupNoticeResponse(String response) {
        AirGroupNotice notice = null;
        if (response == null) {
            return null;
        }

        try {
            // Catches every exception, so a missing or malformed "group_notice" simply yields
            // null.
            JSONObject innerJSONObject = new JSONObject(JsonUtil.getString(response, "group_notice"));
            notice = parseGroupNoticeJSONObject(innerJSONObject);
        } catch (Exception ne) {
        }

        return notice;
    }

    /**
     * All-or-nothing: text, writerDate, pkkey, name, gid and a numeric noticeSeq are required. Any
     * failure returns null instead of a partly filled notice. photo and allowNoti default to an
     * empty string.
     */
    public static AirGroupNotice parseGroupNoticeJSONObject(JSONObject innerJSONObject) {
        if (innerJSONObject == null)
            return null;

        AirGroupNotice notice = new AirGroupNotice();

        try {
            notice.setText(JsonUtil.getString(innerJSONObject, "text"));
            notice.setWriterDate(JsonUtil.getString(innerJSONObject, "writerDate"));
            notice.setWriterPkKey(JsonUtil.getString(innerJSONObject, "pkkey"));
            notice.setWriterName(JsonUtil.getString(innerJSONObject, "name"));
            notice.setGid(JsonUtil.getString(innerJSONObject, "gid"));
            notice.setNoticeSeq(Long.parseLong(JsonUtil.getString(innerJSONObject, "noticeSeq")));
            notice.setPhoto(JsonUtil.optString(innerJSONObject, "photo", ""));
            notice.setAllowNoti(JsonUtil.optString(innerJSONObject, "allowNoti", ""));
        } catch (Exception ne) {
            notice = null;
        }
        return notice;
    }

    /**
     *  이전 채팅 메세지를 조회한다.
     *
     *  @param gid
     *  @return Messages 객체 (message 배열에 채움)
     */

    public static Messages getPreviousMesssages(String gid) {
        String response = null;
        try {
            AirPreferenceManager mPreferenceManager = AirPreferenceManager.getInstance();
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_PREVIOUS_MESSAGE, "POST");
            // Uses the cookie stored in preferences instead of taking one as a parameter like the
            // other calls.
            httpClient.setCookie(mPreferenceManager.getCookie());
            httpClient.setParameter("topic", gid);
            response = httpClient.request();
        } catch (AirHttpException ne) {}

        // An HTTP failure leaves the response null, so null is returned. A reply with no
        // statistics gives an empty Messages.
        return buildPreviousMessages(response);
    }

    /**
     * Fetches the full body of a message sent by clob sequence, as in sendMsg. AirHttpException
     * propagates, while a null reply or a missing "content" returns null.
     */
    public static String getClobMessage(String cookie, long seq) throws AirHttpException {
    	
    	AirHttpClient httpClient;
        String res = null;
    	
    	httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_CLOB_MESSAGE, "POST");
    	httpClient.setCookie(cookie);
    	httpClient.setParameter("msgSeq", seq);
    	
    	String result = httpClient.request();
    	
    	if(result != null) {
    		try {
				res = JsonUtil.getString(result, "content");
			} catch (Exception e) {}
    	}
    	
    	return res;
    }

}
