/*
 * Sends raw Daum On push text, handed over in a Message bundle under "DAUM_ON_RAW_MESSAGE", to the
 * part of the app that handles each kind of message. handleMessage does no work on the handler's
 * own thread. Each message gets a new thread, which tests the text against a chain of markers in a
 * fixed order and runs only the first branch that matches. Most kinds go to the WasManager
 * singleton, while VoIP, hidden command and group ack messages go to their own managers.
 */
package net.daum.android.air.push.daumon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.activity.talk.TalkAlertBarManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.group_chat_unread_counter.GroupChatUnreadCounter;
import net.daum.android.air.command.CommandServiceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.User;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.voip20.AirVoipCallManager;

import org.json.JSONArray;

public class DaumOnMessageHandler extends Handler {

	private static final String TAG = DaumOnMessageHandler.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	private static final String FILTER = "mypeople";

	/**
	 * The service argument is not stored, and the handler keeps no state, so each message is
	 * handled from its raw text alone.
	 */
	public DaumOnMessageHandler(DaumOnService daumOnService) throws IOException 
	{
		
	}
	
	@Override
    public void handleMessage(Message msg) 
    {
		// TODO should receive all message via intent ? especially daum on push message ?
		Bundle bundle = msg.getData();
		final String rawMessage = bundle.getString("DAUM_ON_RAW_MESSAGE");
		
		// One thread per message means two messages can be processed at the same time, with no
		// fixed order between them.
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				
				if(ValidationUtils.isContains(rawMessage, "MSG NOTI")) 
				{
					// The sent-notification branch below calls the same parser with true instead
					// of false.
					AirMessage airMessage = AirMessage.parseMessageFromDaumOn(rawMessage, false);
					
					if(airMessage != null) {
						
						// Both phishing attach types are also recorded in the alert bar under the
						// group id, and are then still delivered below like any other message.
						if(airMessage.getAttachType() == AirMessage.ATTACH_TYPE_PHISHING || airMessage.getAttachType() == AirMessage.ATTACH_TYPE_PHISHING_ABROAD) {
							TalkAlertBarManager.getInstance().putPhishingMessage(airMessage.getGid(), airMessage);
						}
						
						// The addMessage flags differ by case: system messages pass all false,
						// active groups set only the second flag, and inactive groups set only the
						// first.
						if(airMessage.isSystemMessage()) {
							//system messages go to the group list process whether the group is active or not
							WasManager.getInstance().addMessage(airMessage, false, false, false);
						} 
						else {
							if(AirApplication.getInstance().isActiveGroupId(airMessage.getGid())){
								//active group: pass as real time message
								WasManager.getInstance().addMessage(airMessage, false, true, false);
							} 
							else {
								//inactive group: pass it to the group list process
								WasManager.getInstance().addMessage(airMessage, true, false, false);
							}
						}
					}
				}
				else if(ValidationUtils.isContains(rawMessage, "MSG SENTNOTI")) 
				{
					AirMessage airMessage = AirMessage.parseMessageFromDaumOn(rawMessage, true);
					// Sent notifications of system type are dropped, and a null parse result is
					// ignored.
					if(airMessage != null && airMessage.getAttachType() != AirMessage.ATTACH_TYPE_SYSTEM)
					{
						WasManager.getInstance().addMessage(airMessage, false, false, false);							
					}			
				}
				else if(ValidationUtils.isContains(rawMessage, "MSG ACK")) 
				{
					// The ack list is the token after the last space. For example, "... MSG ACK
					// 101,102," gives 101 and 102, and empty pieces from trailing or doubled
					// commas are skipped.
					int blankIndex = rawMessage.lastIndexOf(" ");											
					String[] ackList = rawMessage.substring(blankIndex + 1).split(",");
					ArrayList<Long> ackSeqList = new ArrayList<Long>();
					for(String ackSeq : ackList) {
						if(ValidationUtils.isEmpty(ackSeq) == false){
							ackSeqList.add(Long.valueOf(ackSeq));
						}
					}
					WasManager.getInstance().addAckList(ackSeqList);
					return;
				}
				else if(ValidationUtils.isContains(rawMessage, "MSG SYNC_FAIL")) 
				{			
					int lastIndex = rawMessage.lastIndexOf(" ");					
					// The JSON is taken as the text after the last space, so it can contain no
					// spaces. Entries of its "failMessage" array that do not read as longs are
					// skipped one at a time.
					JSONArray sameDayMessageJsonArray = JsonUtil.optJSONArray(rawMessage.substring(lastIndex + 1), "failMessage");
					if(sameDayMessageJsonArray != null) {
						for(int i = 0; i < sameDayMessageJsonArray.length(); i++) {
							try{
								long failSeq = sameDayMessageJsonArray.getLong(i);
								WasManager.getInstance().addFailMessage(failSeq);
							}
							catch(Exception e){
								// skip entries that are not sequence numbers
							}
						}
					}
				}
				//pass voip msg const
				else if(ValidationUtils.isContains(rawMessage, "MSG VRS_MSG")) 
				{
					AirVoipCallManager.requestReceiveCallDaumOn(rawMessage);
				}
				//pass SYNC_MSG const
				else if(ValidationUtils.isContains(rawMessage, "MSG SYNC_MSG")) 
				{
					WasManager.getInstance().processMultiSyncDataFromDaumOn(rawMessage);
				}
				//server response to a sent message: "<...> <clientSeq> <resultCode> ... {json}"
				else if(ValidationUtils.isContains(rawMessage, ":msggw@#WAS MSG")) 
				{
					// This drops as many leading characters as the marker has, so the marker is
					// expected at the very start of the text. After trimming, the fields are split
					// on single spaces. For example, "x 42 200 ..." gives client sequence 42 and
					// result code 200. Fewer than three fields, or a non-numeric sequence, ends
					// handling silently.
					String stringFromServer = rawMessage.substring(":msggw@#WAS MSG".length());
					
					if (stringFromServer != null) {
						stringFromServer = stringFromServer.trim();
						String[] responseArray = stringFromServer.split(" ");
						if (responseArray != null && responseArray.length >= 3) {
							Long clientSeq = null;
							try {
								clientSeq = Long.valueOf(responseArray[1]);
							} catch (NumberFormatException e) {
								clientSeq = null;
							}
							
							if(clientSeq != null) {
								String resultCode = responseArray[2];
								Pair<List<User>, String> responseResult = null;
								
								// On 200 the JSON starts at the first "{" of the whole raw text,
								// and the pair holds the user list built from it and the "time"
								// string, or null if that is absent. A 200 with no "{" passes a
								// null pair, and any other code passes a pair of nulls, so the
								// receiver sees three distinct outcomes.
								if("200".equals(resultCode)) {
									
									int indexOfFirstChar = rawMessage.indexOf("{");
									if(indexOfFirstChar != -1) {
										
										String restResponse = rawMessage.substring(indexOfFirstChar);
										String failReceivers = JsonUtil.optString(restResponse, "time", null);
										
										responseResult = new Pair<List<User>, String>(MessageDao.buildUserList(restResponse), failReceivers);										
									}
								} else {
									responseResult = new Pair<List<User>, String>(null, null);
								}
								
								WasManager.getInstance().handleDaumOnSendMsgResponse(clientSeq, responseResult);
							}
						}
					}
				}
				else if(ValidationUtils.isContains(rawMessage, "MSG REFRESH_BUDDY")) {
							
					WasManager.getInstance().processRefreshBuddyList();

				}
				else if(ValidationUtils.isContains(rawMessage, "MSG HIDDEN")) {
					
					CommandServiceManager.getInstance().processCommandServiceDaumOn(rawMessage);
				}
				else if(ValidationUtils.isContains(rawMessage, "MSG GRP_ACK")) {
					
					GroupChatUnreadCounter.processGroupAckMessageFromDaumOn(rawMessage);
				}

			}
		}).start();
    }
}
