/*
 * Runs the client side of a line-based protocol over the socket held by DaumOnService, as a
 * Thread. daumOnListeningStart sends the USER line and starts run. The first "200" after that
 * marks the connection live, sends SET TIMEOUT and fetches pending messages. Outgoing lines pass
 * through the synchronized sendBuffer, which can enqueue a holder in mDaumOnResponseQueue. run
 * polls that queue once per numeric reply line, so replies are matched to requests in send order,
 * and a LinkedBlockingQueue<Boolean> holder receives true for "200" and false for other codes.
 * When the loop ends while still OnGoing, the service is either stopped or a reconnect is
 * scheduled.
 */
package net.daum.android.air.push.daumon;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.facebook.Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;

import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.push.PushC;

public class DaumOnCommunicator extends Thread {

    private static final String LOG_TAG = DaumOnCommunicator.class.getSimpleName();
    private final static boolean TR_LOG = false;
    private final static String LOG_FILTER = "mypeople";
    private final static int LOG_TYPE = 6;

    /**
     * OnGoing keeps run looping. OnStop ends it. OnStopFinalize also ends it but leaves the
     * connection status unchanged when run exits.
     */
    private static interface DAUM_ON_LISTENING_MODE {
        public static final int OnGoing = 0;
        public static final int OnStop = 1;
        public static final int OnStopFinalize = 2;
    }

    private DaumOnService mDaumOnService;
    private AirPreferenceManager mPreferenceManager;
    private int mDaumOnListeningMode;

    private BufferedReader mInputStream;
    private PrintWriter mOutputStream;

    private boolean mIsFirst;
    /**
     * Set to false when sendKeepAlive writes a PING. Set back to true by any "200" reply line
     * received after the first one.
     */
    private boolean mPingResponseSucceed = true;

    /**
     * FIFO of (result holder, sent line) pairs. Each numeric reply consumes the oldest pair, so
     * the entry order must match the write order.
     */
    private LinkedBlockingQueue<Pair<Object, String>> mDaumOnResponseQueue =
            new LinkedBlockingQueue<Pair<Object, String>>();

    private DaumOnMessageProcessor mDaumOnMessageProcessor;
    
    /**
     * Becomes false after a "MSG NOTI" line. handleDaumOnRunningMode resets it to true when it
     * declines to disconnect, so one NOTI defers only one disconnect check.
     */
    private boolean mCanDisconnect;

	public DaumOnCommunicator(DaumOnService daumOnService) throws IOException,
			IllegalArgumentException {
		// Throws IllegalArgumentException without a socket. The stream getters below may throw
		// IOException.
		if (daumOnService.getSocket() == null) {
			throw new IllegalArgumentException("SSLSocket may not be null.");
		}

		mDaumOnService = daumOnService;
		mPreferenceManager = AirPreferenceManager.getInstance();

		// The loop stays idle until daumOnListeningStart switches the mode to OnGoing.
		mDaumOnListeningMode = DAUM_ON_LISTENING_MODE.OnStop;

		mInputStream = new BufferedReader(new InputStreamReader(daumOnService
				.getSocket().getInputStream()));
		mOutputStream = new PrintWriter(new BufferedWriter(
				new OutputStreamWriter(daumOnService.getSocket()
						.getOutputStream())));
		mCanDisconnect = true;
		mDaumOnMessageProcessor = DaumOnMessageProcessor.getInstance();
	}

    /**
     * The USER line is written before the thread starts, so the first reply read is the answer to
     * it. Call this once only, because Thread.start throws IllegalThreadStateException on a second
     * call.
     */
    public void daumOnListeningStart() {
        mDaumOnListeningMode = DAUM_ON_LISTENING_MODE.OnGoing;
        mIsFirst = true;

        sendInitMessage();
        start();
    }

    /**
     * This only changes the mode. A readLine that is already blocked keeps waiting, and the loop
     * exits after the next line arrives or the stream ends.
     */
    public void daumOnListeningStop(boolean finalize) {
        if (finalize) {
            mDaumOnListeningMode = DAUM_ON_LISTENING_MODE.OnStopFinalize;
        } else {
            mDaumOnListeningMode = DAUM_ON_LISTENING_MODE.OnStop;
        }
    }

	@Override
	public void run() {
		String line;
		int reCommunicationInterval = -1;
		boolean forcedReconnect = false;

		try {
			while (mDaumOnListeningMode == DAUM_ON_LISTENING_MODE.OnGoing) {
				line = mInputStream.readLine();
				// A null line means the peer closed the stream; this ends the loop the same way an
				// external stop does.
				if (line == null) {
					break;
				}

				// Reply matching is skipped while mIsFirst is set, because the USER line sent no
				// holder. The first "200" is handled by the mIsFirst branch further down.
				if (mIsFirst == false
						&& ValidationUtils.isEmpty(line) == false) {
					// 200(STATUS_OK), 응답, response;
					if (line.startsWith("200")){
						// The queue is polled even when the holder is a plain Object, as for PING
						// and SET TIMEOUT. This keeps later replies lined up with their requests;
						// only a LinkedBlockingQueue holder gets a result.
						Pair<Object, String> requestPair = mDaumOnResponseQueue
								.poll();

						if (requestPair != null
								&& ValidationUtils
										.isEmpty(requestPair.second) == false
								&& requestPair.first != null) {
							if (requestPair.first instanceof LinkedBlockingQueue<?>) {
								@SuppressWarnings("unchecked")
								LinkedBlockingQueue<Boolean> sendResult = (LinkedBlockingQueue<Boolean>) requestPair.first;
								sendResult.add(true); // 메시지 전송 성공.
							}
						}

						mPingResponseSucceed = true;
					} else {
						// A non-200 line counts as a failure reply only when its first
						// space-separated token is an integer. For example, "514 busy" gives
						// "514", which fails the oldest request. "MSG NOTI ..." gives "MSG", which
						// throws NumberFormatException and leaves the queue untouched.
						String daumOnResponse = line;
						int end = line.indexOf(" ");
						if (end != -1) {
							daumOnResponse = line.substring(0, end);
						}
						if (ValidationUtils.isEmpty(daumOnResponse) == false) {
							try {
								Integer.parseInt(daumOnResponse);

								Pair<Object, String> requestPair = mDaumOnResponseQueue
										.poll();
								if (requestPair != null
										&& ValidationUtils
												.isEmpty(requestPair.second) == false
										&& requestPair.first != null) {
									if (requestPair.first instanceof LinkedBlockingQueue<?>) {
										@SuppressWarnings("unchecked")
										LinkedBlockingQueue<Boolean> sendResult = (LinkedBlockingQueue<Boolean>) requestPair.first;
										sendResult.add(false); // 메시지 전송 실패.
									}
								}
							} catch (NumberFormatException e) {
							}
						}
					}
				}

				// These message kinds all go to the shared processor. A matching line falls
				// through the reply check above as well, but its first token is not numeric.
				if (ValidationUtils.isContains(line, "MSG NOTI")
						|| ValidationUtils.isContains(line, "MSG NML_ACK")
						|| ValidationUtils
								.isContains(line, "MSG SENTNOTI")
						|| ValidationUtils
								.isContains(line, "MSG VOIP_REG")
						|| ValidationUtils
								.isContains(line, "MSG VRS_MSG")
						|| ValidationUtils
								.isContains(line, "MSG SYNC_MSG")
						|| ValidationUtils
								.isContains(line, "MSG SYNC_FAIL")
						|| ValidationUtils
								.isContains(line, ":msggw@#WAS MSG")
						|| ValidationUtils.isContains(line,
								"MSG REFRESH_BUDDY")
						|| ValidationUtils
								.isContains(line, "MSG HIDDEN")
						|| ValidationUtils
								.isContains(line, "MSG GRP_ACK")) {
					mDaumOnMessageProcessor.exec(line);
					if(ValidationUtils.isContains(line, "MSG NOTI")){
						mCanDisconnect = false;
					}

				} else if (ValidationUtils.isContains(line, "pc ")) {
					try {
						if (ValidationUtils.isContains(line, "JOIN")) {
							AirApplication.getInstance()
									.setPcClientLoggedInStatus(true);
						} else if (ValidationUtils.isContains(line, "PART")) {
							AirApplication.getInstance()
									.setPcClientLoggedInStatus(false);
						} else {
							AirApplication.getInstance()
									.setPcClientLoggedInStatus(true);
						}

						Intent intent = new Intent();
						intent.setAction("net.daum.air.PC_CLIENT_LOGIN_STATUS");
						mDaumOnService.sendBroadcast(intent);
					} catch (Exception e) {
					}
                } else if (ValidationUtils.isContains(line, ":phone KICK")) {
                    // On KICK, a login is retried. Only a 401 error with "Invalid PIN" forces
                    // re-registration; anything else, including a successful login, ends the loop
                    // and reconnects without delay (interval -1).
                    boolean shouldReRegist = false;
                    try {
                        AirAuthManager.getInstance().login();
                    } catch (AirHttpException e) {
                        if (ValidationUtils.isContains(e.getErrorCode(), "401")
                                && ValidationUtils.isContains(e.getErrorMessage(), "Invalid PIN")) {
                            shouldReRegist = true;
                        }
					} catch (Exception e) {
					}

					// The mode is set to OnStop before leaving, so the post-loop block below
					// neither marks a disconnect for reconnection nor schedules one. The service
					// is already stopped here.
					if (shouldReRegist) {
						try {
							AirContactAccountManager.getInstance().removeAccount(false,
									100L);
						} catch (ContactSyncException e) {
						}

						AirPushManager.clearAllPushTokens(false, false, " DaumOnCommunicator");
						mPreferenceManager.setForceRegistrationErrorType(C.ForceRegistrationErrorType.MULTI_USER_REGISTRATION);
						mDaumOnListeningMode = DAUM_ON_LISTENING_MODE.OnStop;

						mDaumOnService.cancelReCommunicate();
						mDaumOnService.forceStopDaumOnService();

                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }

						AirApplication.getInstance().forceRegistration();

						break;
					} else {
						forcedReconnect = true;
						reCommunicationInterval = -1;

						break;
					}
				} else if (ValidationUtils.isContains(line, "_RECONN")) {
					// Expects "<pkKey> <interval>" after the marker. For example, "... _RECONN k1
					// 30" gives ["k1","30"]; if k1 matches the stored key, the interval becomes 30
					// and the loop ends.
					String dataLine = line
							.substring(line.indexOf("_RECONN")
									+ "_RECONN".length());
					if (dataLine != null) {
						dataLine = dataLine.trim();
						String[] dataArray = dataLine.split(" ");
						if (dataArray.length >= 2) {
							String pkKey = dataArray[0];
							// A line with a foreign key, fewer than two fields, or a non-numeric
							// interval is ignored, and listening goes on.
							if (ValidationUtils.isSame(
									mPreferenceManager.getPkKey(), pkKey)) {
								try {
									reCommunicationInterval = Integer
											.valueOf(dataArray[1]);
									// The loop ends without setting forcedReconnect, so
									// handleDaumOnRunningMode may stop the service instead of
									// scheduling the reconnect.
									break;
								} catch (Exception e) {
								}
							}
						}
					}
				} else if (line.startsWith("514")
						|| line.startsWith("501")) {
					// "501 Invalid command or parameters" is tolerated. Any other 514 or 501 line
					// ends the loop.
					if (ValidationUtils.isContains(line,
							"501 Invalid command or parameters")) {
						continue;
					} else {
						break;
					}
				} else if (mIsFirst && line.startsWith("200")) {
					mIsFirst = false;

					AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_CONNECTED);

					mDaumOnService.clearReCommunicationMode();
					sendSetTimeout();

					WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();
				} else if (ValidationUtils.isContains(line, "_DISCONN_EMAILID")) {
					AirAccountManager.getInstance().forceUnmappingEmaiId();
				} else if (ValidationUtils.isContains(line, "_DISCONN_FACEBOOK")) {
                    Session session = Session.getActiveSession();
                    if (session != null) {
                        session.closeAndClearTokenInformation();
                    }
					AirAccountManager.getInstance().forceUnmappingFacebook();
                }
            }
        } catch (Exception e) {
        }

        if (mDaumOnListeningMode != DAUM_ON_LISTENING_MODE.OnStopFinalize) {
            AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
        }
        AirApplication.getInstance().setCanUpdateSequence(false);

        // Only a loop that ended by itself (stream end, KICK retry, _RECONN, 514/501) gets here in
        // OnGoing. An external stop has already changed the mode.
        if (mDaumOnListeningMode == DAUM_ON_LISTENING_MODE.OnGoing) {
            mDaumOnListeningMode = DAUM_ON_LISTENING_MODE.OnStop;

            // A forced reconnect skips the disconnect decision. Otherwise a reconnect is scheduled
            // only when handleDaumOnRunningMode did not stop the service.
            if (forcedReconnect || !handleDaumOnRunningMode(true)) {
                mDaumOnService.scheduleReCommunicate(reCommunicationInterval);
            }
        }
    }

    /**
     * Synchronized so that the queued pair and the written line keep the same order across
     * threads. A null holder means no reply is expected and nothing is queued.
     */
    private synchronized void sendBuffer(Object sendResult, String buffer) {
        if (ValidationUtils.isEmpty(buffer)) return;

        if (sendResult != null) {
            mDaumOnResponseQueue.add(new Pair<Object, String>(sendResult, buffer));
        }
        mOutputStream.println(buffer);
        mOutputStream.flush();
    }

    private void sendInitMessage() {
        String msg = buildInitMessage();
        sendBuffer(null, msg);
    }

    private String buildInitMessage() {
        String channelId = mPreferenceManager.getChannelId();
        // The network code is 1 with no active network, the carrier code on mobile, and 2 on any
        // other network type.
        int networkType = 1;
        if (mDaumOnService.getActiveNetworkInfo() != null) {
            if (mDaumOnService.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = AirDeviceManager.getInstance().getCarrierCode();
            } else {
                networkType = 2;
            }
        }

        // The channel id must contain "/". The segment after the first slash is sent, so "a/b/c"
        // gives "b".
        return "USER " +
                channelId.split("/")[1] +
                " nickname 2" +
                ";" +
                networkType;
    }

	private void sendSetTimeout() {
		long keepAliveInterval = mPreferenceManager
				.getDaumOnKeepAliveInterval();
		// With the primary push fully active, the timeout is fixed at 420000. Otherwise 120000 is
		// added to the stored keep-alive interval, so 300000 gives 420000.
		if (AirPushManager.isPrimaryFullyActivated()) {
			keepAliveInterval = 420000L;
		} else {
			keepAliveInterval += 120000L;
		}

		String setTimeoutMessage = "SET TIMEOUT " + keepAliveInterval;
		// A plain Object holder keeps the reply queue aligned without reporting a result.
		sendBuffer(new Object(), setTimeoutMessage);
	}

    public synchronized void sendKeepAlive() {
        // The PING is sent only after the session is accepted. The flag is cleared after sending,
        // and the next "200" sets it back.
        if (mDaumOnListeningMode == DAUM_ON_LISTENING_MODE.OnGoing && mIsFirst == false) {
            sendBuffer(new Object(), "PING");
            mPingResponseSucceed = false;
        }
    }

    // 모바일 네트워크에서만 PING을 보낸다.
    public synchronized void sendTalkUIKeepAlive() {
		// Unlike sendKeepAlive, this leaves mPingResponseSucceed unchanged, so it does not affect
		// ping-failure checks.
		if (mDaumOnListeningMode == DAUM_ON_LISTENING_MODE.OnGoing
				&& mIsFirst == false) {

			NetworkInfo nwk = AirApplication.getInstance()
					.getActiveConnectedNetworkInfo(false);
			if (nwk != null) {

				if (nwk.getType() == ConnectivityManager.TYPE_MOBILE) {
					sendBuffer(new Object(), "PING");
				}
			}
		}
	}

    /**
     * Each field is URL-encoded as UTF-8; gid "g1" with client sequence 5 gives "key_cseq=g1%3A5".
     * Optional fields are added only when non-empty. The return value is true only when the line
     * was written, and the server result arrives later in sendResult.
     */
    public synchronized boolean sendMsg(LinkedBlockingQueue<Boolean> sendResult, AirMessage message) throws UnsupportedEncodingException {
        boolean success = false;

        if (mDaumOnListeningMode == DAUM_ON_LISTENING_MODE.OnGoing && mIsFirst == false) {
            StringBuilder sb = new StringBuilder();

            //cSeq
            sb.append("key_cseq=" + URLEncoder.encode(message.getGid() + ":" + message.getClientSeq(), "UTF-8"));

            // 메시지 컨텐츠
            sb.append("&content=" + URLEncoder.encode(message.getContentRawData(), "UTF-8"));

            // 파일 메타 문자열
            if (ValidationUtils.isEmpty(message.getAttachMetadata()) == false) {
                sb.append("&attach=" + URLEncoder.encode(message.getAttachMetadata(), "UTF-8"));
            }

            // 첨부 타입
            if (ValidationUtils.isEmpty(message.getAttachTypeByString()) == false) {
                sb.append("&attach_type=" + URLEncoder.encode(message.getAttachTypeByString(), "UTF-8"));
            }

            // 파일 이름
            if (ValidationUtils.isEmpty(message.getFilename()) == false) {
                sb.append("&file_name=" + URLEncoder.encode(message.getFilename(), "UTF-8"));
            }

            // extra field
            if (ValidationUtils.isEmpty(message.getExtraField()) == false) {
                sb.append("&ext=" + URLEncoder.encode(message.getExtraField(), "UTF-8"));
            }

            // Without a connected network, nothing is written or queued, and false is returned.
            NetworkInfo nwk = AirApplication.getInstance().getActiveConnectedNetworkInfo(false);
            if (nwk != null) {
                sendBuffer(sendResult, "MSG @#WAS SEND " + message.getClientSeq() + " " + sb.toString());
                success = true;
            }
        }

        return success;
    }

    public boolean getPingResponseSucceed() {
        return mPingResponseSucceed;
    }

    public void setPingResponseSucceed(boolean pingResponseSucceed) {
        mPingResponseSucceed = pingResponseSucceed;
    }

    /**
     * The service is stopped only when the primary push is fully active, no UI is in the
     * foreground, and either forceStop is set or no NOTI arrived since the last check. Returns
     * true when it stopped the service.
     */
    public boolean handleDaumOnRunningMode(boolean forceStop) {
        boolean result = false;

        if (AirPushManager.isPrimaryFullyActivated()
                && !AirActivityManager.getInstance().isUIRunningForeground()
                && (forceStop || mCanDisconnect)) {
            AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);

            mDaumOnService.forceStopDaumOnService();
            result = true;
        } else {
            mCanDisconnect = true;
        }

        return result;
    }

    public NetworkInfo getActiveNetworkInfo() {
        // Returns null unless listening, so callers can use a non-null result as a sign of a live
        // session.
        if (mDaumOnService != null && mDaumOnListeningMode == DAUM_ON_LISTENING_MODE.OnGoing)
            return mDaumOnService.getActiveNetworkInfo();
        else
            return null;
    }

    public boolean isDaumOnListening() {
        return mDaumOnListeningMode == DAUM_ON_LISTENING_MODE.OnGoing;
    }
}
