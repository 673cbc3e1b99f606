/*
 * Drives the user-facing side of a VoIP call: it sends the invite request in the background, posts
 * and clears status-bar notifications, launches the call screens and tells them about call events.
 * It also reads call-log metadata and picks hangup messages. State is static and shared:
 * initialize() stores a Context that the notification, broadcast and launch methods need, and most
 * of them do nothing until it has run or after unInitialize(). Most UI events follow one path: if
 * no call screen exists they are skipped or handled directly, if the screen exists but is not
 * visible they are queued in AirVoipCallManager, and if it is visible they are sent as broadcasts.
 */
package net.daum.android.air.voip20;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.call_v2.VoipReceiveCallActivity;
import net.daum.android.air.activity.call_v2.VoipVideoCallActivity;
import net.daum.android.air.activity.call_v2.VoipVoiceCallActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

import org.json.JSONObject;

public class AirVoipFlowManager
{
    private static final String TAG = AirVoipFlowManager.class.getSimpleName();
    private static final String FILTER = "TEST";
    private static final String FILTER_FLOW = "FLOW";
    private static final boolean DBG_LOG = false;
    private static final boolean TR_LOG = false;

    public static final int REQ_WAS_VIDEO_MSG_START = 1;
    public static final int REQ_WAS_VIDEO_MSG_END = 2;

    /**
     * Guards every method that touches instance.mContext; it is true only between initialize() and
     * unInitialize().
     */
    private static boolean bInitialized = false;
    private static AirVoipFlowManager instance = null;

    /**
     * Used to get system services and resources, send broadcasts and start activities; whatever
     * Context the first initialize() call passes stays in use until unInitialize().
     */
    private Context mContext;

    /**
     * Holds only the most recent invite task, so a new request can flag the previous one before
     * replacing it.
     */
    private static WasVoipInviteTask wasInviteTask = null;

    /**
     * Only the first call has any effect: later calls while initialized keep the earlier instance
     * and Context, even if a different Context is passed.
     */
    public static void initialize(Context context)
    {
        if (!bInitialized)
        {
            instance = new AirVoipFlowManager();
            instance.mContext = context;
            bInitialized = true;
        }
    }

    /**
     * After this, every method gated on bInitialized returns without effect until initialize()
     * runs again; the invite task reference is left as it is.
     */
    public static void unInitialize()
    {
        if (bInitialized)
        {
            instance = null;
            bInitialized = false;
        }
    }

    /**
     * A task that is PENDING or RUNNING compares unequal to FINISHED and gets flagged as
     * cancelled. That stops only its result handling: its HTTP request still completes, but it
     * delivers no EVENT_INVITE callback. The new task then starts, so at most one invite can
     * report back.
     */
    public static void requestWasInvite()
    {
        if(wasInviteTask != null && wasInviteTask.getStatus().compareTo(AsyncTask.Status.FINISHED) != 0)
        {
            wasInviteTask.cancelTask();
        }

        wasInviteTask = new WasVoipInviteTask();
        wasInviteTask.execute();
    }

    /**
     * Does the blocking invite request off the UI thread and turns the JSON reply into a voip code
     * for AirVoipCallManager.eventCallback(EVENT_INVITE, code). The Boolean result tells whether
     * that callback was made.
     */
    private static class WasVoipInviteTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set from the thread that calls requestWasInvite() and read on the worker thread, which
         * checks it only after the request returns.
         */
        private boolean isCanceled = false;
        public void cancelTask()
        {
            isCanceled = true;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Stays 0 when the reply is empty or parsing throws, and the EVENT_INVITE callback is
            // still sent with that 0 unless the task was cancelled.
            int voipCode = 0;
            boolean retValue = false;

            String strTarget = AirVoipCallManager.getTargetPkKey();
            String strCookie = AirPreferenceManager.getInstance().getCookie();

            // Blocks until the server replies; the cancel flag can only be checked after this
            // returns.
            String retJson = VoipMessageDao.sendInviteMessage(strTarget, strCookie);

            // First cancel check: a task replaced while its request was in flight records no error
            // and sends no callback.
            if(isCanceled)
            {
                retValue = false;
            }
            else
            {
                if(!ValidationUtils.isEmpty(retJson)){
                    try {
                        String voipType = JsonUtil.getString(retJson, "voipType");
                        // Only the "vrs" type carries a success flag. On failure the numeric
                        // "errorCode" becomes the voip code; on success the channel info is stored
                        // in AirVoipCallManager before the OK code goes out, so the callback's
                        // handler can already read it.
                        if(ValidationUtils.isSame(voipType, "vrs")){
                            boolean result = Boolean.parseBoolean(JsonUtil.getString(retJson, "isSuccess"));
                            if(!result){
                                // A non-numeric errorCode throws NumberFormatException here. The
                                // catch below then records it as a JSON parsing failure and
                                // voipCode stays 0.
                                voipCode = Integer.parseInt(JsonUtil.getString(retJson, "errorCode"));
                                AirErrorManager.setError(AirErrorManager.CODE_VOIP_INVITE_FAIL, FILTER_FLOW, TAG, JsonUtil.getString(retJson, "notice"));
                            }else{
                                // "vrsInfo" is read as a string and parsed again, because it is
                                // itself a JSON object inside the reply.
                                JSONObject vrsObj = new JSONObject(JsonUtil.getString(retJson, "vrsInfo"));

                                String channelNo = JsonUtil.getString(vrsObj, "vrsChannelInfo");
                                AirVoipCallManager.setCallingChannelInfo(channelNo);

                                voipCode = AirVoipCallManager.EVENT_STATE_OK;
                            }
                        }else if(ValidationUtils.isSame(voipType, "xfon")){
                            voipCode = AirVoipCallManager.EVENT_STATE_OLDVERSION;
                            AirErrorManager.setError(AirErrorManager.CODE_VOIP_INVITE_FAIL, FILTER_FLOW, TAG, JsonUtil.getString(retJson, "voipMsg"));
                        }else if(ValidationUtils.isSame(voipType, "none")){
                            voipCode = AirVoipCallManager.EVENT_STATE_FAIL_MSG;
                            AirErrorManager.setError(AirErrorManager.CODE_VOIP_INVITE_FAIL, FILTER_FLOW, TAG, JsonUtil.getString(retJson, "voipMsg"));
                        }else if(ValidationUtils.isSame(voipType, "noUser")){
                            voipCode = AirVoipCallManager.EVENT_STATE_FAIL_MSG;
                            AirErrorManager.setError(AirErrorManager.CODE_VOIP_INVITE_FAIL, FILTER_FLOW, TAG, JsonUtil.getString(retJson, "voipMsg"));
                        }else{
                            // Any other value, including a missing voipType, gives
                            // EVENT_STATE_FAIL with a fixed error text.
                            voipCode = AirVoipCallManager.EVENT_STATE_FAIL;
                            AirErrorManager.setError(AirErrorManager.CODE_VOIP_INVITE_FAIL, FILTER_FLOW, TAG, "voipType is null");
                        }
                    } catch (Exception e) {
                        AirErrorManager.setError(AirErrorManager.CODE_JSON_PARSING_FAIL, FILTER_FLOW, TAG, "requestWasInvite() - parsing error"); // 에러
                    }
                }else{
                    AirErrorManager.setError(AirErrorManager.CODE_HTTP_RESPONSE_FAIL, FILTER_FLOW, TAG, "requestWasInvite() - request fail"); // 에러
                }

                // Second cancel check, covering a cancel that arrived while the reply was being
                // parsed; the errors set above are kept, but the callback is skipped.
                if(isCanceled)
                {
                    retValue = false;
                }
                else
                {
                    AirVoipCallManager.eventCallback(AirVoipCallManager.EVENT_INVITE, voipCode);
                    retValue = true;
                }
            }

            return retValue;
        }
    }

    /**
     * Swaps the incoming-call notification (id 1) for the ongoing-call one (id 2): it posts id 2
     * first and then cancels id 1. It shows the target's name and opens the voice call screen when
     * tapped.
     */
    public static void requestSetNotificationCallConnected()
    {
        if (bInitialized)
        {
            NotificationManager notificationManager = (NotificationManager)instance.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence cs_message = AirVoipCallManager.getTargetName();
            CharSequence cs_title = AirApplication.getInstance().getResources().getString(R.string.voip20_message_notification_title);

            long when = System.currentTimeMillis();
            Notification m_notification = new Notification(R.drawable.ico_notibar_calling, cs_message, when);

            // red LED blink, ongoing
            m_notification.ledARGB = 0xFFFF0000;
            // These LED fields act only because FLAG_SHOW_LIGHTS is set on the next line.
            m_notification.ledOnMS = 0;
            m_notification.ledOffMS = 1;
            m_notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
            m_notification.defaults |= Notification.DEFAULT_LIGHTS;

            Intent m_notificationIntent = new Intent();
            m_notificationIntent.setClass(instance.mContext, VoipVoiceCallActivity.class);
            m_notificationIntent.putExtra("ui_state_set", true);
            m_notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code 2 matches the notification id. FLAG_CANCEL_CURRENT drops any
            // earlier PendingIntent with this code, so the tap always carries the newly built
            // intent.
            PendingIntent m_contentIntent = PendingIntent.getActivity(instance.mContext, 2, m_notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            m_notification.setLatestEventInfo(instance.mContext, cs_title, cs_message, m_contentIntent);

            // Posting before cancelling id 1 keeps a call icon in the status bar all through the
            // switch.
            notificationManager.notify(2, m_notification);
            notificationManager.cancel(1);
        }
        return;
    }

    /**
     * Clears only the ongoing-call notification (id 2); the incoming-call one (id 1) has its own
     * remove method.
     */
    public static void requestRemoveNotificationCallConnected()
    {
        if (bInitialized)
        {
            NotificationManager notificationManager = (NotificationManager) instance.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(2);
        }
        return;
    }

    /**
     * Posts the incoming-call notification under id 1 with the app name as title. Tapping it opens
     * the receive screen, with the same "ui_state_set" extra the connected notification uses.
     */
    public static void requestSetNotificatonCallReceived()
    {
        if (bInitialized)
        {
            NotificationManager notificationManager = (NotificationManager)instance.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence cs_message = AirApplication.getInstance().getResources().getString(R.string.voip20_message_notification_receive_call);
            CharSequence cs_title = AirApplication.getInstance().getResources().getString(R.string.app_name);

            long when = System.currentTimeMillis();
            Notification m_notification = new Notification(R.drawable.ico_notibar_calling, cs_message, when);

            Intent m_notificationIntent = new Intent();
            m_notificationIntent.setClass(instance.mContext, VoipReceiveCallActivity.class);
            m_notificationIntent.putExtra("ui_state_set", true);
            m_notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 1 pairs with notification id 1, so this PendingIntent never replaces
            // the one held by the ongoing-call notification.
            PendingIntent m_contentIntent = PendingIntent.getActivity(instance.mContext, 1, m_notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            m_notification.setLatestEventInfo(instance.mContext, cs_title, cs_message, m_contentIntent);

            // red LED blink, ongoing
            m_notification.ledARGB = 0xFFFF0000;
            m_notification.ledOnMS = 0;
            m_notification.ledOffMS = 1;
            m_notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
            m_notification.defaults |= Notification.DEFAULT_LIGHTS;

            // ADD AUTO CANCEL
            AirVoipAudioManager.requestStartAutoCancelWakeLock(60);

            notificationManager.notify(1, m_notification);
        }
        return;
    }

    public static void requestRemoveNotificationCallReceived()
    {
        if (bInitialized)
        {
            NotificationManager notificationManager = (NotificationManager) instance.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
        }
        return;
    }

    /**
     * The default is true, so a null message, metadata without "telStatus", or a parse exception
     * all count as failed. Only a telStatus exactly equal to "01" returns false.
     */
    public static boolean isCallLogWithFail(AirMessage airMessage)
    {
        boolean bResult = true;

        try
        {
            String strTelStatus = JsonUtil.getString(airMessage.getAttachMetadata(), "telStatus");
            if(ValidationUtils.isSame(strTelStatus, "01"))
            {
                bResult = false;
            }
        }
        catch (Exception e)
        {
        }

        return bResult;
    }

    /**
     * True only for received messages whose "exitCode" is "04" or "03", which makes it the union
     * of isRejectCallLog and isNoAnswerCallLog. Any exception, such as a null message, gives
     * false.
     */
    public static boolean isNotiEnableCallLog(AirMessage airMessage)
    {
        boolean bResult = false;

        try
        {
            String strExitCode = JsonUtil.getString(airMessage.getAttachMetadata(), "exitCode");

            // Sent messages return false whatever their exit code.
            if(airMessage.getSendFlag() == AirMessage.SEND_FLAG_RECEIVED)
            {
                if(ValidationUtils.isSame(strExitCode, "04"))
                {
                    bResult = true;
                }
                else if(ValidationUtils.isSame(strExitCode, "03"))
                {
                    bResult = true;
                }
            }
        }
        catch (Exception e)
        {
        }

        return bResult;
    }

    /**
     * True only for received messages with exitCode "03"; errors are swallowed and give false.
     */
    public static boolean isNoAnswerCallLog(AirMessage airMsg)
    {
        boolean bResult = false;

        try
        {
            String strExitCode = JsonUtil.getString(airMsg.getAttachMetadata(), "exitCode");

            if(airMsg.getSendFlag() == AirMessage.SEND_FLAG_RECEIVED)
            {
                if(ValidationUtils.isSame(strExitCode, "03"))
                {
                    bResult = true;
                }
            }
        }
        catch (Exception e)
        {
        }

        return bResult;
    }


    /**
     * True only for received messages with exitCode "04"; errors are swallowed and give false.
     */
    public static boolean isRejectCallLog(AirMessage airMsg)
    {
        boolean bResult = false;

        try
        {
            String strExitCode = JsonUtil.getString(airMsg.getAttachMetadata(), "exitCode");

            if(airMsg.getSendFlag() == AirMessage.SEND_FLAG_RECEIVED)
            {
                if(ValidationUtils.isSame(strExitCode, "04"))
                {
                    bResult = true;
                }
            }
        }
        catch (Exception e)
        {
        }

        return bResult;
    }

    /**
     * Starts a hangup by first stopping whatever sound the current call state owns: only the dial
     * tone in DIAL, but the ring tone and audio routing in RING. It then asks the audio manager to
     * play an end-of-call announcement for exitCode. If that starts, the UI gets the pre-hangup
     * event; if not, it gets the final hangup. The audio stops run even when the manager is not
     * initialized.
     */
    public static void requestUIBroadcastHangupState(int exitCode)
    {
        if (AirVoipCallManager.getCurrentCallState() == AirVoipCallManager.CALL_STATE_DIAL)
        {
            AirVoipAudioManager.requestStopDialSound();
        }
        else if (AirVoipCallManager.getCurrentCallState() == AirVoipCallManager.CALL_STATE_RING)
        {
            AirVoipAudioManager.requestStopRingSound();
            AirVoipAudioManager.requestStopAudioModeControl();
            AirVoipAudioManager.requestStopAudioControl();
        }

        if(AirVoipAudioManager.requestStartCallMent(exitCode))
        {
            requestUIBroadcastPreHangupState(exitCode);
        }
        else
        {
            requestUIBroadcastHangupStateInternal(exitCode);
        }
    }

    /**
     * Same routing as the final hangup, but with the pre-hangup action. When no call screen exists
     * it only releases audio control and shows no popup.
     */
    public static void requestUIBroadcastPreHangupState(int exitCode)
    {
        if (bInitialized)
        {
            // CALL_UI_STATE_NONE means no call screen exists, so there is nothing to queue for or
            // broadcast to.
            if(AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_NONE)
            {
                if (AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
                {
                    // The screen exists but is not visible, so the event and its exit code are
                    // stored in AirVoipCallManager rather than broadcast, where a broadcast could
                    // be missed.
                    AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_PRE_HANGUP, exitCode);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("hangup_code", exitCode);
                    intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_PRE_HANGUP");
                    instance.mContext.sendBroadcast(intent);
                }
            }
            else // not running UI
            {
                AirVoipAudioManager.requestStopAudioModeControl();
                AirVoipAudioManager.requestStopAudioControl();
            }
        }
    }

    /**
     * Delivers the final hangup with the exit code: queued while the screen is hidden, broadcast
     * while it is visible. With no screen at all it releases audio and shows a popup itself.
     */
    public static void requestUIBroadcastHangupStateInternal(int exitCode)
    {
        if (bInitialized)
        {
            if(AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_NONE)
            {
                if (AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
                {
                    AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_HANGUP, exitCode);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("hangup_code", exitCode);
                    intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_HANGUP");
                    instance.mContext.sendBroadcast(intent);
                }
            }
            else // not running UI
            {
                AirVoipAudioManager.requestStopAudioModeControl();
                AirVoipAudioManager.requestStopAudioControl();

                // The owner is null, so the popup starts as a new task from the stored Context,
                // shows no retry button, and any media-timeout code gets the plain text.
                showMessagePopupWithHangupCode(null, exitCode);
            }
        }
    }

    /**
     * Same queue-or-broadcast routing for the dial event, with code 0 in the queue; with no call
     * screen nothing happens, and no audio is released here.
     */
    public static void requestUIBroadcastDialState()
    {
        if (bInitialized)
        {
            if(AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_NONE)
            {
                if (AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
                {
                    AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_DIAL, 0);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_DIAL");
                    instance.mContext.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * The dial tone is stopped before the UI check, so it stops on connect even when no call
     * screen exists.
     */
    public static void requestUIBroadcastCallState()
    {
        if (bInitialized)
        {
            if(AirVoipCallManager.getCurrentCallState() == AirVoipCallManager.CALL_STATE_DIAL)
            {
                AirVoipAudioManager.requestStopDialSound();
            }

            if(AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_NONE)
            {
                if (AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
                {
                    AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_CALL, 0);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_CALL");
                    instance.mContext.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Timer ticks are sent only while the screen is visible and never queued, so ticks during
     * hidden periods are lost. The next tick carries the current count anyway.
     */
    public static void requestUIBroadcastCallTimer(int count)
    {
        if (bInitialized)
        {
            if(AirVoipCallManager.getCurrentUIState() == AirVoipCallManager.CALL_UI_STATE_NONE)
            {
                return;
            }

            if (AirVoipCallManager.getCurrentUIFlow() == AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
            {
                Intent intent = new Intent();
                intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_TIMER");
                intent.putExtra("timer_count", count);
                instance.mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Headset changes use the same visible-only rule as the timer: no queuing, dropped while the
     * screen is hidden or absent.
     */
    public static void requestUIBroadcastHeadsetPlugState(boolean isPlugged)
    {
        if (bInitialized)
        {
            if(AirVoipCallManager.getCurrentUIState() == AirVoipCallManager.CALL_UI_STATE_NONE)
            {
                return;
            }

            if (AirVoipCallManager.getCurrentUIFlow() == AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
            {
                Intent intent = new Intent();
                intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_HEADSET_PLUG");
                intent.putExtra("headset_plug", isPlugged);
                instance.mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Sent only when the video screen is both the current UI and visible; otherwise the event is
     * dropped, not queued. Hold, resume and receive follow the same rule.
     */
    public static void requestUIBroadcastVideoSwitch()
    {
        if (bInitialized)
        {
            if((AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_VIDEO) || (AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE))
            {
                return;
            }

            Intent intent = new Intent();
            intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_SWITCH");
            instance.mContext.sendBroadcast(intent);
        }
    }

    public static void requestUIBroadcastVideoHold()
    {
        if (bInitialized)
        {
            if((AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_VIDEO) || (AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE))
            {
                return;
            }

            Intent intent = new Intent();
            intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_HOLD");
            instance.mContext.sendBroadcast(intent);
        }
    }

    public static void requestUIBroadcastVideoResume()
    {
        if (bInitialized)
        {
            if((AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_VIDEO) || (AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE))
            {
                return;
            }

            Intent intent = new Intent();
            intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_START");
            instance.mContext.sendBroadcast(intent);
        }
    }

    /**
     * Close and end, unlike the other video events, are queued while the video screen is hidden,
     * so they reach it once it is visible again.
     */
    public static void requestUIBroadcastVideoClose()
    {
        if (bInitialized)
        {
            if((AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_VIDEO))
            {
                return;
            }

            if(AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
            {
                AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_VIDEO_CLOSE, 0);
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_CLOSE");
                instance.mContext.sendBroadcast(intent);
            }
        }
    }

    public static void requestUIBroadcastVideoEnd()
    {
        if (bInitialized)
        {
            if((AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_VIDEO))
            {
                return;
            }

            if(AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
            {
                AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_VIDEO_END, 0);
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_END");
                instance.mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Acts only while the receive screen is the current UI. If that screen is hidden, the answer
     * or deny goes straight to AirVoipCallManager rather than being queued; if it is visible, the
     * screen gets the choice as a broadcast and handles it.
     */
    public static void requestUIBroadcastReceiveCallAccept(boolean bAccept)
    {
        if (bInitialized)
        {
            if((AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_RECEIVE))
            {
                return;
            }

            if(AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
            {
                if(bAccept)
                {
                    AirVoipCallManager.requestAnswerCall();
                }
                else
                {
                    AirVoipCallManager.requestDenyCall();
                }
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_RECEIVE_ACCEPT");
                intent.putExtra("receive_accept", bAccept);
                instance.mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Ends the call directly when the call screen is hidden, and otherwise broadcasts a hangup
     * request to the visible screen. Nothing happens when there is no call screen.
     */
    public static void requestUIBroadcastCallHangup()
    {
        if (bInitialized)
        {
            if(AirVoipCallManager.getCurrentUIState() == AirVoipCallManager.CALL_UI_STATE_NONE)
            {
                return;
            }

            if(AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE)
            {
                switch(AirVoipCallManager.getCurrentCallState())
                {
                    // No end request in WAIT or HANGUP state.
                    case AirVoipCallManager.CALL_STATE_WAIT :
                    case AirVoipCallManager.CALL_STATE_HANGUP :
                        break;
                    // An established or held call ends with the normal hangup code.
                    case AirVoipCallManager.CALL_STATE_CALL :
                    case AirVoipCallManager.CALL_STATE_HOLD :
                        AirVoipCallManager.requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NORMAL);
                        break;
                    // Any other state, such as dial or ring, ends with CANCEL when
                    // getCurrentCallMode() is true and REJECT when it is false.
                    default :
                    {
                        if(AirVoipCallManager.getCurrentCallMode())
                        {
                            AirVoipCallManager.requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_CANCEL);
                        }
                        else
                        {
                            AirVoipCallManager.requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_REJECT);
                        }
                    }
                    break;
                }
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_DO_HANGUP");
                instance.mContext.sendBroadcast(intent);
            }
        }
    }

    public static void reqeustUIBroadcastVideoReceive()
    {
        if (bInitialized)
        {
            if((AirVoipCallManager.getCurrentUIState() != AirVoipCallManager.CALL_UI_STATE_VIDEO) || (AirVoipCallManager.getCurrentUIFlow() != AirVoipCallManager.CALL_UI_FLOW_VISIBLE))
            {
                return;
            }

            Intent intent = new Intent();
            intent.setAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_RECEIVE");
            instance.mContext.sendBroadcast(intent);
        }
    }

    /**
     * Not gated on bInitialized: it broadcasts through the application instance, so it works after
     * unInitialize() too.
     */
    public static void requestUIBroadcastMainActivityRefresh()
    {
        Intent intent = new Intent();
        intent.setAction("net.daum.air.HANGUP_VOIP_CALL");
        AirApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * The UI state is set and the flow marked REQUESTED before the launch. Events arriving until
     * the screen becomes visible therefore go to the queue rather than to a broadcast nobody
     * receives yet.
     */
    public static void requestStartVoiceCallActivity(Context context)
    {
        if (bInitialized)
        {
            AirVoipCallManager.setCurrentUIState(AirVoipCallManager.CALL_UI_STATE_VOICE);
            AirVoipCallManager.setCurrentUIFlow(AirVoipCallManager.CALL_UI_FLOW_REQUESTED);

            Intent intent = new Intent(instance.mContext.getApplicationContext(), VoipVoiceCallActivity.class);
            // A caller-supplied Context starts the screen without extra flags. The stored Context
            // gets FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
            // non-Activity Context.
            if(context != null)
            {
                context.startActivity(intent);
            }
            else
            {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                instance.mContext.startActivity(intent);
            }
        }
    }

    /**
     * Like the voice launch, but always from the stored Context with FLAG_ACTIVITY_NEW_TASK, after
     * setting the video UI state and the REQUESTED flow.
     */
    public static void requestStartVideoCallActivity()
    {
        if (bInitialized)
        {
            AirVoipCallManager.setCurrentUIState(AirVoipCallManager.CALL_UI_STATE_VIDEO);
            AirVoipCallManager.setCurrentUIFlow(AirVoipCallManager.CALL_UI_FLOW_REQUESTED);

            Intent intent = new Intent(instance.mContext.getApplicationContext(), VoipVideoCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.mContext.startActivity(intent);
        }
    }

    /**
     * Sets the receive UI state and REQUESTED flow before launching, so accept and hangup requests
     * made during startup follow the hidden-screen path.
     */
    public static void requestStartReceiveCallActivity()
    {
        if (bInitialized)
        {
            AirVoipCallManager.setCurrentUIState(AirVoipCallManager.CALL_UI_STATE_RECEIVE);
            AirVoipCallManager.setCurrentUIFlow(AirVoipCallManager.CALL_UI_FLOW_REQUESTED);

            Intent intent = new Intent(instance.mContext.getApplicationContext(), VoipReceiveCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.mContext.startActivity(intent);
        }
    }

    /**
     * Maps a hangup code to a short status string: the VRS hangup and media timeout share the
     * network text, reject gives the no-answer text and interrupt gives the busy text. Any other
     * code, or a call before initialize(), returns null.
     */
    public static String getStatusTextValueWithHangupCode(int exitCode)
    {
        String retValue = null;

        if (bInitialized)
        {
            switch(exitCode)
            {
                case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NORMAL_BY_VRS :
                case mVoIPJNIWrapper.kVOIP_HANGUP_MEDIA_TIMEOUT :
                retValue = instance.mContext.getResources().getString(R.string.voip20_msg_call_ment_network);
                    break;
                case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_REJECT :
                retValue = instance.mContext.getResources().getString(R.string.voip20_msg_call_ment_noanswer);
                    break;
                case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_INTERRUPT :
                retValue = instance.mContext.getResources().getString(R.string.voip20_msg_call_ment_busy);
                    break;
            }
        }

        return retValue;
    }

    /**
     * Chooses a popup text for exitCode and shows it. It returns true only when a retry popup was
     * started for result on owner. Most codes show a message only if getCurrentCallMode() is true
     * or the call state is at least CALL_STATE_RING; some need the mode alone. Any code without a
     * case shows nothing and returns false.
     */
    public static boolean showMessagePopupWithHangupCode(Activity owner, int exitCode)
    {
        boolean bResult = false;

        if(!bInitialized)
        {
            return bResult;
        }

        String strMessage = null;

        switch(exitCode)
        {
            case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NORMAL_BY_WAS :
                // Example: with mode false and a state numerically below CALL_STATE_RING,
                // strMessage stays null, so no popup appears and false is returned.
                if(AirVoipCallManager.getCurrentCallMode() || (AirVoipCallManager.getCurrentCallState() >= AirVoipCallManager.CALL_STATE_RING))
                {
                    strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_normal_by_was);
                }
                break;
            case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NEGO_TIMEOUT :
                // The nego timeout has two texts: mode true picks the send text, while mode false
                // picks the receive text only once the state reaches RING.
                if(AirVoipCallManager.getCurrentCallMode())
                {
                    strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_nego_timeout_send);
                }
                else if(AirVoipCallManager.getCurrentCallState() >= AirVoipCallManager.CALL_STATE_RING)
                {
                    strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_nego_timeout_recv);
                }
                break;
            case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NEGO_MISMATCH :
                if(AirVoipCallManager.getCurrentCallMode() || (AirVoipCallManager.getCurrentCallState() >= AirVoipCallManager.CALL_STATE_RING))
                {
                    strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_nego_mismatch);
                }
                break;
            case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NORMAL_BY_VRS :
            case mVoIPJNIWrapper.kVOIP_HANGUP_MEDIA_TIMEOUT :
                if(AirVoipCallManager.getCurrentCallMode() || (AirVoipCallManager.getCurrentCallState() >= AirVoipCallManager.CALL_STATE_RING))
                {
                    // retry is only offered when an activity can receive the result
                    if(owner != null)
                    {
                        strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_media_timeout_retry);
                        bResult = true;
                    }
                    else
                    {
                        strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_media_timeout);
                    }
                }
                break;
            case mVoIPJNIWrapper.kVOIP_HANGUP_AUDIO_INIT_FAIL :
                if(AirVoipCallManager.getCurrentCallMode() || (AirVoipCallManager.getCurrentCallState() >= AirVoipCallManager.CALL_STATE_RING))
                {
                    strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_audio_init_fail);
                }
                break;
            // Probe failure and auth no-answer are reported only when getCurrentCallMode() is
            // true, with the text chosen by network type: mobile gets one message, any other type
            // the Wi-Fi one.
            case mVoIPJNIWrapper.kVOIP_HANGUP_PROBE_FAIL :
            case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_NO_ANSWER :
                if(AirVoipCallManager.getCurrentCallMode())
                {
                    if(AirVoipCallManager.getCurrentNetworkType() == AirVoipCallManager.NETWORK_TYPE_MOBILE)
                    {
                        strMessage = instance.mContext.getResources().getString(R.string.voip20_message_probe_fail_3g);
                    }
                    else
                    {
                        strMessage = instance.mContext.getResources().getString(R.string.voip20_message_probe_fail_wifi);
                    }
                }
                break;

            case mVoIPJNIWrapper.kVOIP_HANGUP_MEDIA_NO_CODEC :
                if(AirVoipCallManager.getCurrentCallMode() || (AirVoipCallManager.getCurrentCallState() >= AirVoipCallManager.CALL_STATE_RING))
                {
                    strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_media_no_codec);
                }
                break;
            // An invalid auth and a full channel share one message; likewise not-found and closed
            // channels below. Both pairs need mode true.
            case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_INVALID :
            case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_CHANNEL_FULL :
                if(AirVoipCallManager.getCurrentCallMode())
                {
                    strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_auth_channel_full);
                }
                break;
            case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_CHANNEL_NOT_FOUND :
            case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_CHANNEL_CLOSED :
                if(AirVoipCallManager.getCurrentCallMode())
                {
                    strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_auth_channel_not_found);
                }
                break;
            case mVoIPJNIWrapper.kVOIP_HANGUP_SOCKET_ERROR_INIT :
                if(AirVoipCallManager.getCurrentCallMode())
                {
                    strMessage = instance.mContext.getResources().getString(R.string.voip20_message_hangup_socket_init_fail);
                }
                break;
        }

        if(strMessage != null)
        {
            Intent intent = new Intent(instance.mContext.getApplicationContext(), MessagePopup.class);
            intent.putExtra("message_popup_title", instance.mContext.getResources().getString(R.string.voip20_message_title));
            intent.putExtra("message_popup_message", strMessage);

            // Landscape video mode adds the portrait flag to the popup.
            if(AirVoipVideoManager.getIsLandscapeMode())
            {
                intent.putExtra("message_popup_portrait", true);
            }

            // An owner Activity means the popup may show over the lock screen, so the full-screen,
            // unlock and over-keylock extras are added.
            if(owner != null)
            {
                intent.putExtra("message_popup_fullscreen", true);
                intent.putExtra("message_popup_unlockmode", true);
                intent.putExtra("message_popup_over_keylock", true);
            }

            // bResult can be true only on the media-timeout branch where owner was checked
            // non-null, so owner is set here. Button type 3 with request code 111 returns the
            // user's choice to owner; the plain popup uses button type 0 and starts as a new task.
            if(bResult)
            {
                intent.putExtra("message_popup_buttontype", 3);
                owner.startActivityForResult(intent, 111);
            }
            else
            {
                intent.putExtra("message_popup_buttontype", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                instance.mContext.startActivity(intent);
            }
        }

        return bResult;
    }
}
