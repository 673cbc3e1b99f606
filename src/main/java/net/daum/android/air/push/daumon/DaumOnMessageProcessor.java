package net.daum.android.air.push.daumon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.daum.android.air.activity.talk.TalkAlertBarManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.group_chat_unread_counter.GroupAckCacheItem;
import net.daum.android.air.command.CommandServiceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.User;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.voip20.AirVoipCallManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaumOnMessageProcessor implements Runnable {
	private static final String TAG = DaumOnMessageProcessor.class
			.getSimpleName();

	private static final boolean TR_LOG = false;

	private static final String FILTER = "mypeople";

	private static DaumOnMessageProcessor gInstance = new DaumOnMessageProcessor();

	public static DaumOnMessageProcessor getInstance() {
		return gInstance;
	}

	Handler mDaumOnMessageHandler;
	private static final String DAUM_ON_RAW_MESSAGE = "DAUM_ON_RAW_MESSAGE";

	public static interface IDaumOnMessageExec {
		public void exec(DaumOnMessage d) throws JSONException;
	}

	public static class DaumOnMessage {
		public final static String SYSTEM_COMMAND = ":#SYSTEM ";
		final String rawMessage;
		final String command;
		final String jsonString;

		private DaumOnMessage(String rm, String c, String j) {
			rawMessage = rm;
			command = c;
			jsonString = j;
		}

		public String getCommand() {
			return command;
		}

		public String getJsonString() {
			return jsonString;
		}

		/**
		 * Commands not in DAUM_ON_EXEC_MAP are ignored without error.
		 */
		public void exec() throws JSONException {
			if (DAUM_ON_EXEC_MAP.containsKey(command) == true) {
				IDaumOnMessageExec executor = DAUM_ON_EXEC_MAP.get(command);
				executor.exec(this);
			}
		}

		public boolean isCommandType(String type) {
			return ValidationUtils.isSame(command, type);
		}

		/**
		 * Returns null unless the line starts with ":#SYSTEM " or ":msggw@#WAS MSG". For a system
		 * line the command is the second and third space-separated tokens: ":#SYSTEM MSG NOTI {...}"
		 * gives "MSG NOTI". A send-message response line gets ":msggw@#WAS MSG" as its command.
		 */
		public static DaumOnMessage parseDaumOnMessage(String rawMessage) {

			DaumOnMessage rv = null;

			if (rawMessage.startsWith(SYSTEM_COMMAND)) {
				String[] tokens = rawMessage.split(" ");
				String command = String.format("%s %s", tokens[1], tokens[2]);
				String jsonString = extractJsonFromDaumOnMessage(rawMessage);
				rv = new DaumOnMessage(rawMessage, command, jsonString);
			} else if (rawMessage.startsWith(CMD_SEND_MSG_RESPONSE)) {
				rv = new DaumOnMessage(rawMessage, CMD_SEND_MSG_RESPONSE, extractJsonFromDaumOnMessage(rawMessage));
			}

			return rv;
		}

		/**
		 * Takes the first '{' through the last '}' inclusive, or returns null when there is no '{'
		 * or no '}' after it.
		 */
		private static String extractJsonFromDaumOnMessage(String rawMessage) {
			String rv = null;
			int jsonStart = rawMessage.indexOf("{");
			int jsonEnd = rawMessage.lastIndexOf("}");
			if (jsonStart >= 0 && jsonStart < jsonEnd) {
				rv = rawMessage.substring(jsonStart, jsonEnd + 1);
			}
			return rv;
		}

		@Override
		public String toString() {
			return String.format("%s %s", command, jsonString);
		}

	}

	// //////////////////////////////////////////////
	// MESSAGE
	// //////////////////////////////////////////////
	private static final String CMD_MESSAGE = "MSG NOTI";
	private static final IDaumOnMessageExec MESSAGE_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) {
			AirMessage m = AirMessage.getInstanceFromDaumOn(d);
			if (m != null) {
				// Attach types 25 and 26 are also handed to the alert bar as phishing messages
				// before the normal add.
				if(m.getAttachType() == AirMessage.ATTACH_TYPE_PHISHING || m.getAttachType() == AirMessage.ATTACH_TYPE_PHISHING_ABROAD){
					TalkAlertBarManager.getInstance().putPhishingMessage(m.getGid(), m);
				}
				if (m.isSystemMessage()) {
					WasManager.getInstance().addMessage(m, false, false,
							false);
				} else {

					boolean isActiveTalk = AirApplication.getInstance()
							.isActiveGroupId(m.getGid());
					// A message for the chat currently open is added with a different flag set
					// than one for a chat in the background.
					if (isActiveTalk) {
						WasManager.getInstance().addMessage(m, false, true,
								false);
					} else {
						WasManager.getInstance().addMessage(m, true, false,
								false);
					}
				}
			}
		}
	};

	// //////////////////////////////////////////////
	// 내가 보낸 메시지 싱크(전송성공시)
	// //////////////////////////////////////////////
	private static final String CMD_SENT_MESSAGE = "MSG SENTNOTI";
	private static final IDaumOnMessageExec SENT_MESSAGE_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) {
			AirMessage m = AirMessage.getInstanceFromDaumOn(d);
			if (m != null && m.getAttachType() != AirMessage.ATTACH_TYPE_SYSTEM) {
				WasManager.getInstance().addMessage(m, false, false, false, true);
			}
		}
	};

	// //////////////////////////////////////////////
	// 싱크 실패 메시지
	// //////////////////////////////////////////////
	private static final String CMD_SYNC_FAIL = "MSG SYNC_FAIL";
	private static final IDaumOnMessageExec SYNC_FAIL_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) {
			String failMessageJson = d.getJsonString();

			JSONArray failMessageJSONArray = JsonUtil.optJSONArray(failMessageJson, "failMessage");
			if (failMessageJSONArray != null) {
				// Each entry is parsed on its own, so a non-numeric entry is skipped without
				// stopping the rest.
				for (int i = 0; i < failMessageJSONArray.length(); i++) {
					try {
						long seq = failMessageJSONArray.getLong(i);
						WasManager.getInstance().addFailMessage(seq);
					} catch (Exception e) {}
				}
			}
		}
	};

	// //////////////////////////////////////////////
	// 보이스톡 signalling 처리
	// //////////////////////////////////////////////
	private static final String CMD_VRS = "MSG VRS_MSG";
	private static final IDaumOnMessageExec VRS_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) {
			AirVoipCallManager.requestReceiveCallDaumOn(d.rawMessage);
		}
	};

	// //////////////////////////////////////////////
	// 다른 단말에서 싱크
	// //////////////////////////////////////////////
	private static final String CMD_SYNC_MSG = "MSG SYNC_MSG";
	private static final IDaumOnMessageExec SYNC_MSG_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) {
			WasManager.getInstance().processMultiSyncDataFromDaumOn(
					d.rawMessage);
		}
	};

	private static final String CMD_SEND_MSG_RESPONSE = ":msggw@#WAS MSG";
	private static final IDaumOnMessageExec SEND_MSG_RESPONSE_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) {
			String rawMsg = d.rawMessage;
			String responseString = rawMsg.substring(CMD_SEND_MSG_RESPONSE
					.length());

			if (responseString != null) {
				// After the prefix, the second token must be the client sequence and the third the
				// result code; with fewer than three tokens nothing is handled.
				String[] responseArray = responseString.trim().split(" ");
				if (responseArray != null && responseArray.length >= 3) {
					Long clientSeq = null;
					try {
						clientSeq = Long.valueOf(responseArray[1]);
					} catch (NumberFormatException e) {
						// Ignore.
					}
					if (clientSeq != null) {
						String resultCode = responseArray[2];
						Pair<List<User>, String> responseResult = null;
						// Only "200" builds a user list and server time. Any other code passes a
						// pair of nulls, and a 200 without '{' passes null.
						if ("200".equals(resultCode)) {
							int responseJsonIndex = rawMsg.indexOf("{");
							if (responseJsonIndex != -1) {
								String response = rawMsg
										.substring(responseJsonIndex);
								String serverTime = JsonUtil.optString(
										response, "time", null);
								responseResult = new Pair<List<User>, String>(
										MessageDao.buildUserList(response),
										serverTime);
							}
						} else {
							// Error case.
							responseResult = new Pair<List<User>, String>(
									null, null);
						}
						WasManager.getInstance().handleDaumOnSendMsgResponse(
								clientSeq, responseResult);
					}
				}
			}
		}
	};

	// //////////////////////////////////////////////
	// 주소록 리프레시
	// //////////////////////////////////////////////
	private static final String CMD_REFRESH_BUDDY = "MSG REFRESH_BUDDY";

	private static final IDaumOnMessageExec REFRESH_BUDDY_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) {
			WasManager.getInstance().processRefreshBuddyList();
		}
	};

	// //////////////////////////////////////////////
	// HIDDEN
	// //////////////////////////////////////////////
	private static final String CMD_HIDDEN = "MSG HIDDEN";

	private static final IDaumOnMessageExec HIDDEN_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) {
			CommandServiceManager.getInstance().processCommandServiceDaumOn(
					d.rawMessage);
		}

	};

	// //////////////////////////////////////////////
	// 그룹챗 ACK
	// //////////////////////////////////////////////
	private static final String CMD_GROUP_ACK = "MSG GRP_ACK";

	private static final IDaumOnMessageExec GROUP_ACK_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) throws JSONException {

			String jsonString = d.getJsonString();
			JSONObject grpAckMap = JsonUtil.optJSONObject(jsonString, "msgSeq");
			String gid = JsonUtil.getString(jsonString, "gid");
			if (grpAckMap == null || ValidationUtils.isEmpty(gid)) {
				return;
			}

			// Acks for a gid with no cache item are dropped.
			GroupAckCacheItem item = GroupAckCacheItem.getInstance(gid);
			if (item == null) {
				return;
			}

			// 싱크받은 grpAckJson으로 갱신되었으면 화면리프레쉬 및 db업데이트 처리.
			boolean pseqMapUpdated = item.updatePseqMap(grpAckMap);

			// Screen and DB are touched only when updatePseqMap reports a change, so repeated or
			// older acks do nothing.
			if (pseqMapUpdated) {
				screenRefresh(item);
				updateDB(item);

			}
		}

		private void updateDB(GroupAckCacheItem item) {

			// value: 실제 db업데이트된 시간
			long currentTime = System.currentTimeMillis();

			// The flags and time are set before any DB access, so they stay set even if the update
			// below throws.
			item.setDBUpdated(true);
			item.setLastDBUpdatedTime(currentTime);

			try {

				AirTopic air_topic = AirTopicDao.getInstance().selectByGid(
						item.getGid());
				int oldBadgeCount = air_topic.getUnreadCount();

				if (air_topic != null) {
					String jsonString = item.getGrpAckJsonString();
					String gid = air_topic.getGid();

					// 데이터설정({"g0000_pkKey-g0000":999,"g0000_pkKey-g0001":888,"g0000_pkKey-g0003":777}
					long lastReadSeq = item.getGrpAckMap().get(
							AirPreferenceManager.getInstance().getPkKey());

					long cached = AirTopicDao.getLastAckSeq(air_topic.getGid());

					// 데이터 저장
					air_topic.setGroupAckJson(jsonString);
					AirTopicDao.getInstance().update(air_topic);

					// 읽지 읽음 처리
					if (cached < lastReadSeq) {
						AirTopicDao.updateLastAckSeq(gid, lastReadSeq);
						boolean updated = AirTopicDao.topicUnreadCountRefresh(
								gid, lastReadSeq);
						if (updated) {
							Intent i = new Intent();
							i.setAction("net.daum.air.RELOAD_TOPIC_LISTVIEW");
							i.putExtra("GID", air_topic.getGid());
							i.putExtra("ACK", lastReadSeq);
							i.putExtra("IS_NEED_RESET_NOTIFICATION",false);
							AirApplication.getInstance()
									.getApplicationContext().sendBroadcast(i);

							// 뱃지 카운트 줄이기.
							int newBadgeCount = AirTopicDao.getInstance()
									.selectByGid(gid).getUnreadCount();
							if (oldBadgeCount != newBadgeCount) {

								// Example: topic unread 5 before and 2 after gives gap 3, so a
								// global badge of 10 becomes 7. The global badge is only changed
								// while it is above zero.
								int gap = oldBadgeCount - newBadgeCount;
								int messageCount = AirPreferenceManager
										.getInstance().getMessageBadgeCount();
								if (messageCount > 0) {
									AirPreferenceManager
											.getInstance()
											.setMessageBadgeCount(
													messageCount - gap);
									Intent badgeIntent = new Intent(
											"net.daum.air.SYNC_MESSAGE_BADGE_COUNT");
									AirApplication.getInstance().sendBroadcast(
											badgeIntent);
									AirNotificationManager.getInstance()
											.resetNotificationBadgeCount(air_topic.getGid(), lastReadSeq, true);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Ignore
			}
		}

		private void screenRefresh(GroupAckCacheItem item) {

			// value: 실제 화면 리프레시된 시간
			long currentTime = System.currentTimeMillis();

			// 내가 진입해있는 화면일경우 리프레시.
			boolean isActivatedGid = AirApplication.getInstance()
					.isActiveGroupId(item.getGid());
			// The item is marked refreshed even when this gid is not on screen; the broadcast goes
			// out only for the open chat.
			item.setScreenRefreshed(true);
			item.setLastScreenRefreshedTime(currentTime);

			if (isActivatedGid == true) {
				// refresh
				Intent i = new Intent();
				i.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
				AirApplication.getInstance().sendBroadcast(i);
			}
		}
	};

	// //////////////////////////////////////////////
	// 일반챗 ACK
	// //////////////////////////////////////////////
	private static final String CMD_NML_ACK = "MSG NML_ACK";

	private static final IDaumOnMessageExec NML_ACK_EXEC = new IDaumOnMessageExec() {
		@Override
		public void exec(DaumOnMessage d) throws JSONException {
			// step1. 데이터설정({"topic":"g0000_pkKey-g0000","msgSeq":52620262}
			String jsonObjectString = d.getJsonString();
			JSONObject jsonObj = new JSONObject(jsonObjectString);

			String gid = JsonUtil.getString(jsonObj, "topic");
			Long msgSeq = JsonUtil.getLong(jsonObj, "msgSeq");

			// 일반채팅방인 경우에는 내가 읽은 데이터나 다른곳에서 읽은 데이터나 둘다 lastAck로 카운팅한다.
			AirTopicDao.updateLastAckSeq(gid, msgSeq);
			// Both the ack and the read sequence take msgSeq, whether the read happened here or
			// elsewhere.
			AirTopicDao.updateLastReadSeq(gid, msgSeq);

			AirTopic air_topic = AirTopicDao.getInstance().selectByGid(gid);
			if (air_topic != null) {

				long lastSeq = 0;
				// For 1:1 topics this field holds the last ack as a plain number; empty or
				// non-numeric values count as 0.
				String val = air_topic.getGroupAckJson();
				if (!ValidationUtils.isEmpty(val)) {
					try {
						lastSeq = Long.parseLong(val);
					} catch (NumberFormatException e) {
						// Ignore.
					}
				}

				// All later steps run only for a newer seq, so duplicate or out-of-order acks
				// change nothing.
				if (lastSeq < msgSeq) {

					air_topic.setGroupAckJson(msgSeq.toString());
					int oldBadgeCount = air_topic.getUnreadCount();
					int newBadgeCount = AirMessageDao.getInstance()
							.getReceiveCount(gid, msgSeq);

					if (oldBadgeCount != newBadgeCount) {

						int gap = oldBadgeCount - newBadgeCount;
						int messageCount = AirPreferenceManager.getInstance()
								.getMessageBadgeCount();
						if (messageCount > 0) {
							AirPreferenceManager.getInstance()
									.setMessageBadgeCount(messageCount - gap);
							Intent badgeIntent = new Intent(
									"net.daum.air.SYNC_MESSAGE_BADGE_COUNT");
							AirApplication.getInstance().sendBroadcast(
									badgeIntent);
							AirNotificationManager.getInstance()
									.resetNotificationBadgeCount(air_topic.getGid(), msgSeq, true);
						}
					}
					AirTopicDao.getInstance().update(air_topic);

					// step2. 내가 진입해있는 채팅화면이 있다면
					if (AirApplication.getInstance().existActiveGroupId()) {
						Intent i = new Intent();
						i.setAction("net.daum.air.UPDATE_ACK_TO_CHAT_LISTVIEW");
						i.putExtra("ACK", msgSeq);
						AirApplication.getInstance().sendBroadcast(i);
					}

					// step3-1. 토픽리스트에서 읽지않음처리.
					boolean isDecreased = AirTopicDao
							.topicUnreadCountRefresh(gid, msgSeq);

					// step3-2. 읽음 처리하고 리프레시
					if (isDecreased) {
						Intent i = new Intent();
						i.setAction("net.daum.air.RELOAD_TOPIC_LISTVIEW");
						i.putExtra("GID", gid);
						i.putExtra("ACK", msgSeq);
						i.putExtra("IS_NEED_RESET_NOTIFICATION",false);
						AirApplication.getInstance().sendBroadcast(i);
					}
				}
			}
		}
	};

	private static Map<String, IDaumOnMessageExec> DAUM_ON_EXEC_MAP;

	static {

		// gInstance is assigned above this block, so the thread receives a non-null runnable.
		Thread t = new Thread(getInstance());
		t.start();

		DAUM_ON_EXEC_MAP = new HashMap<String, IDaumOnMessageExec>();

		DAUM_ON_EXEC_MAP.put(CMD_MESSAGE, MESSAGE_EXEC);
		DAUM_ON_EXEC_MAP.put(CMD_SENT_MESSAGE, SENT_MESSAGE_EXEC);
		DAUM_ON_EXEC_MAP.put(CMD_SYNC_FAIL, SYNC_FAIL_EXEC);
		DAUM_ON_EXEC_MAP.put(CMD_VRS, VRS_EXEC);
		DAUM_ON_EXEC_MAP.put(CMD_SYNC_MSG, SYNC_MSG_EXEC);
		DAUM_ON_EXEC_MAP.put(CMD_SEND_MSG_RESPONSE, SEND_MSG_RESPONSE_EXEC);
		DAUM_ON_EXEC_MAP.put(CMD_REFRESH_BUDDY, REFRESH_BUDDY_EXEC);
		DAUM_ON_EXEC_MAP.put(CMD_HIDDEN, HIDDEN_EXEC);
		DAUM_ON_EXEC_MAP.put(CMD_GROUP_ACK, GROUP_ACK_EXEC);
		DAUM_ON_EXEC_MAP.put(CMD_NML_ACK, NML_ACK_EXEC);

	}

	// //////////////////////////////////////////////////////////
	// PSEUDO PUSH
	// //////////////////////////////////////////////////////////

	public static void execPseudoDaumOnAck(String gid, long seq) {
		try {
			// A seq of 0 produces no ack. Group chats send a map from the own pkKey to seq through
			// GRP_ACK, and other chats send a NML_ACK line.
			if (seq != 0) {
				if (ValidationUtils.isGroupTalk(gid)) {
					JSONObject grpAckMap = new JSONObject();
					grpAckMap.put(AirPreferenceManager.getInstance()
							.getPkKey(), seq);
					execPseudoDaumOnAck(gid, grpAckMap);
				} else {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("topic", gid);
					jsonObject.put("msgSeq", seq);
					String pseudoDaumOnLine = String
							.format(":#SYSTEM MSG NML_ACK %s",
									jsonObject.toString());
					// The line goes through the same handler queue as server pushes, so local acks
					// are processed in order with them on one thread.
					DaumOnMessageProcessor.getInstance().exec(pseudoDaumOnLine);
				}
			}
		} catch (JSONException e) {
			// ignore.
		}
	}

	public static void execPseudoDaumOnAck(String gid, JSONObject grpAckMap) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("gid", gid);
			jsonObject.put("msgSeq", grpAckMap);

			String pseudoDaumOnLine = String.format(
					":#SYSTEM MSG GRP_ACK %s", jsonObject.toString());
			DaumOnMessageProcessor.getInstance().exec(pseudoDaumOnLine);
		} catch (JSONException e) {
			// ignore.
		}
	}

	// receive random chat match.
	public static void execPseudoRandomChatMatch() {
		// A SYNC_MSG line with a MATCH payload, fed through the normal queue as if received from
		// the server.
		String dummyRandomChatStart = ":#SYSTEM MSG SYNC_MSG {\"data\":{\"friendProfile\":{\"active\":\"Y\",\"age\":34,\"distance\":\"\",\"intro\":\"\",\"lat\":37.5374427,\"lng\":127.0049188,\"matchTime\":0,\"name\":\"홍길동\",\"photo\":\"myp_pub:5305ABDB0A26710042\",\"photoCnt\":1,\"photoList\":[\"myp_pub:5305ABDB0A26710042\"],\"pkKey\":\"PU_EXAMPLE00000\",\"sex\":\"M\",\"userid\":\"\",\"year\":\"1980\"},\"push\":\"Y\",\"contents\":\"당신과 홍길동님이 서로 마음에 들어 합니다.\"},\"seq\":\"18338884\",\"type\":\"MATCH\"}";
		DaumOnMessageProcessor.getInstance().exec(dummyRandomChatStart);
	}

	/**
	 * Lines are handed to the processor thread. If the handler has not been created yet, the line
	 * is dropped.
	 */
	public void exec(String line) {
		Bundle bundle = new Bundle();
		bundle.putString(DAUM_ON_RAW_MESSAGE, line);
		if (mDaumOnMessageHandler != null) {
			Message msg = mDaumOnMessageHandler.obtainMessage();
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}

	@Override
	public void run() {
		// This thread owns the handler's looper, so every command runs serially here and never on
		// the caller's thread.
		Looper.prepare();

		mDaumOnMessageHandler = new Handler() {
			public void handleMessage(Message msg) {
				String line = msg.getData().getString(DAUM_ON_RAW_MESSAGE);
				DaumOnMessage d = DaumOnMessage.parseDaumOnMessage(line);
				// lines that are neither system commands nor send-message responses are not parsed
				if (d == null) {
					return;
				}
				// A JSONException from one command is swallowed so the loop keeps handling later
				// lines.
				try {
					d.exec();
				} catch (JSONException e) {
				}
			}
		};

		Looper.loop();
	}
}
