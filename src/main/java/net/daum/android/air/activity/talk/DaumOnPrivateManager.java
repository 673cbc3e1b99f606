/*
 * Keeps a live TLS text connection open for one chat, so typing, join and leave events can be
 * shown. startCommunication cancels any running task and starts a PrivateChannelTask. The task
 * waits 1.5 s, asks the server for a channel descriptor, and stores the PC-connection and channel
 * flags in the TalkActivity state. It then opens the socket, sends a USER line and reads lines
 * until it is stopped or the stream ends. Each line is published to the UI thread, where
 * onProgressUpdate maps it to a callback on the target. sendTypingNotification writes into the
 * same socket while the task runs, and stopCommunication closes it and can report a leave.
 */
package net.daum.android.air.activity.talk;

import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirPrivateChannelInfo;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.push.daumon.DaumOnService;

public final class DaumOnPrivateManager {

    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = DaumOnPrivateManager.class.getSimpleName();
    private TalkActivity mTalkActivity;
    private DaumOnNotifiedable mTarget;
    private String mMyPcPrivateMessageSignature;
    private PrivateChannelTask mPrivateChannelTask;

    public DaumOnPrivateManager(TalkActivity activity, DaumOnNotifiedable target) {
        mTalkActivity = activity;
        mTarget = target;
        // The signature is "pc" plus the user's key. Lines containing it come from this user's own
        // PC, so they are ignored for join and leave and required for the 211 case.
        mMyPcPrivateMessageSignature = "pc" + mTalkActivity.getSharedMember().preferenceManager.getPkKey();
    }

    public void startCommunication() {
        // A restart always tears down the previous task first, and passing false means onLeave is
        // not called for it.
        stopCommunication(false);
        mPrivateChannelTask = new PrivateChannelTask();
        // The task loops while the chat is open: off the serial executor, so other tasks still run.
        if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            mPrivateChannelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mPrivateChannelTask.execute();
        }
    }

    public void stopCommunication(boolean processOnLeave) {
        if (mPrivateChannelTask != null) {
            // stop closes the socket, which makes a blocked readLine in the loop fail and end it.
            // cancel(true) also interrupts the worker thread.
            mPrivateChannelTask.stop();
            mPrivateChannelTask.cancel(true);
            mPrivateChannelTask = null;

            if (processOnLeave) {
                if(mTarget != null) {
                    mTarget.onLeave();
                }
            }
        }
    }

    /**
     * This is true from startCommunication until stopCommunication or the task's own onPostExecute
     * clears the field.
     */
    public boolean isPrivatgeChannelTaskExecuted() {
        return mPrivateChannelTask != null;
    }

    public void sendTypingNotification() {
        if (mPrivateChannelTask != null) {
            mPrivateChannelTask.sendTypingNotification();
        }
    }

    public interface DaumOnNotifiedable {
        public void onTyping();

        public void onEnter();

        public void onLeave();

        public void onInitialCount(int count);

        public void onExceptMeCount();

        public void onPcConnectRefresh();
    }

    /**
     * Runs on a background thread, in order: channel lookup, state update, connect, initial
     * message, then the read loop. Every failure ends the task quietly with null.
     */
    private class PrivateChannelTask extends AsyncTask<Void, String, Void> {
        private String mChannelId;
        private boolean mPcConnect;
        private boolean mChannelActive;
        private boolean mChannelPushActive;
        private SSLSocket mSslSocket;
        private BufferedReader mInputStream;
        private PrintWriter mOutputStream;

        /**
         * stop clears this from the UI thread to end the read loop and to block further typing
         * messages.
         */
        private boolean mOngoing;

        @Override
        protected Void doInBackground(Void... params) {
            mOngoing = true;

            // If stop is called during this delay, the task returns before making any network
            // call.
            SystemClock.sleep(1500L);

            if (!mOngoing) {
                return null;
            }

            try {
                AirPrivateChannelInfo channelInfo = getChannelId();
                if (channelInfo != null) {
                    mChannelId = channelInfo.getChannelId();
                    mPcConnect = channelInfo.isPcConnected();
                    mChannelActive = channelInfo.isChannelActive();
                    mChannelPushActive = channelInfo.isChannelPushActive();
                } else {
                    // Without a descriptor every flag is reset, and the empty channel id then ends
                    // the task below.
                    mChannelId = null;
                    mPcConnect = false;
                    mChannelActive = false;
                    mChannelPushActive = false;
                }

                if (ValidationUtils.isEmpty(mChannelId)) {
                    return null;
                }
            } catch (AirHttpException e) {
                return null;
            }

            // The state is updated before the marker is published, so onPcConnectRefresh sees the
            // new value.
            mTalkActivity.getState().setPcConnected(mPcConnect);
            // internal marker, handled in onProgressUpdate to refresh the PC connection state
            publishProgress("_temp_pc_connect_refresh");

            // Channel flags and the mute sign apply only when the gid is a channel talk.
            if (ValidationUtils.isChannelTalk(mTalkActivity.getState().getGid())) {
                mTalkActivity.getState().setChannelActiveState(mChannelActive ? 1 : 0);
                mTalkActivity.getState().setChannelPushActive(mChannelPushActive);
                // Views must be touched on the UI thread, so the mute-sign update is posted there.
                mTalkActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mTalkActivity.getState().isMutedTalk()) {
                            mTalkActivity.getUI().showMuteSign();
                        } else {
                            mTalkActivity.getUI().hideMuteSign();
                        }
                    }
                });
            }

            try {
                if (!connect()) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }

            if (mSslSocket != null) {
                try {
                    mInputStream = new BufferedReader(new InputStreamReader(mSslSocket.getInputStream()));
                    mOutputStream = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSslSocket.getOutputStream())));
                } catch (IOException e) {
                    return null;
                }

                // For a channel id "host:5000/u1", the message is "USER u1  \r\n", and println
                // then adds its own line terminator.
                String initiailMessage = buildInitialMessage();

                mOutputStream.println(initiailMessage);
                mOutputStream.flush();

                try {
                    // Each line goes to onProgressUpdate. A null line means the server closed the
                    // stream, and exceptions, such as those caused by closing the socket, end the
                    // loop silently.
                    while (mOngoing) {
                        String read = mInputStream.readLine();

                        if (read == null) {
                            return null;
                        }

                        publishProgress(read);
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (mTarget != null) {
                // The first matching branch wins, so a line containing both "MSG TYPING" and
                // "JOIN" counts as typing. JOIN and PART lines carrying this user's own signature
                // are ignored.
                if (ValidationUtils.isContains(values[0], "MSG TYPING")) {
                    mTarget.onTyping();
                } else if (ValidationUtils.isContains(values[0], "JOIN")
                        && !ValidationUtils.isContains(values[0], mMyPcPrivateMessageSignature)) {
                    mTarget.onEnter();
                } else if (ValidationUtils.isContains(values[0], "PART")
                        && !ValidationUtils.isContains(values[0], mMyPcPrivateMessageSignature)) {
                    mTarget.onLeave();
                } else if (values[0].startsWith("210")) {
                    String[] ary = values[0].split(" ");
                    mTarget.onInitialCount(Integer.valueOf(ary[1]));
                } else if (values[0].startsWith("211")
                        && ValidationUtils.isContains(values[0], mMyPcPrivateMessageSignature)) {
                    mTarget.onExceptMeCount();
                } else if (ValidationUtils.isContains(values[0], "_temp_pc_connect_refresh")) {
                    mTarget.onPcConnectRefresh();
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs when the task ends by itself. A cancelled task gets onCancelled instead,
            // so stopCommunication does this cleanup itself.
            stop();
            mPrivateChannelTask = null;
        }

        private void stop() {
            mOngoing = false;
            // Closing the socket unblocks the reader. The field is cleared even if close throws.
            if (mSslSocket != null) {
                try {
                    mSslSocket.close();
                } catch (IOException e) {
                } finally {
                    mSslSocket = null;
                }
            }
        }

        private void sendTypingNotification() {
            // Typing messages are written only while the task is running and after the streams
            // have been opened.
            if (mOngoing && mOutputStream != null) {
                mOutputStream.println("MSG @ TYPING");
                mOutputStream.flush();
            }
        }

        private AirPrivateChannelInfo getChannelId() throws AirHttpException {
            AirPrivateChannelInfo result = MessageDao.getChannelId(mTalkActivity.getSharedMember().preferenceManager.getCookie(), mTalkActivity.getState().getGid());
            if (result == null) {
                result = null;
            }

            return result;
        }

        /**
         * This returns false when no address can be built. The socket is stored only after a
         * completed handshake, so the read setup only ever sees a connected socket.
         */
        private boolean connect() throws KeyManagementException, NoSuchAlgorithmException, IOException {
            InetSocketAddress hostAddress = getHostAddress();
            if (hostAddress == null) {
                return false;
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null key-manager argument uses the default key managers. The trust managers come
            // from the shared array on the push service class.
            sslContext.init(null, DaumOnService.DaumOnTrustCerts, new SecureRandom());

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(hostAddress.getAddress(), hostAddress.getPort());
            socket.startHandshake();

            mSslSocket = socket;
            return true;
        }

        // channel id has the form "host:port/user"
        private InetSocketAddress getHostAddress() {
            // For "host:5000/u1", the text before the slash is split at the colon, giving host
            // "host" and port 5000.
            String[] hostAndPort = mChannelId.split("/")[0].split(":");
            return new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
        }

        private String buildInitialMessage() {
            // The user part after the slash becomes the argument of the USER command.
            String[] channelParts = mChannelId.split("/");
            return "USER " + channelParts[1] + "  \r\n";
        }
    }
}
