/*
 * Keeps one TCP connection to a server and runs request/reply exchanges over it, matched by
 * sequence number. request() starts a background AirTCPConnectionTask when disconnected, polls
 * until connected, writes the encoded request, then polls resultMap for the reply. The run()
 * reader thread reads framed replies, decodes them with the token and stores those whose sequence
 * is in requestList. disconnect() closes everything and marks pending sequences RESULT_FAIL.
 * Failures raise mConnectTryCount; once it reaches RETRY_COUNT, requests return null until a timer
 * resets it after RECONNECTION_TIME.
 */
package net.daum.android.air.network.tcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.MypEncriptionUtil;
import net.daum.android.air.common.ValidationUtils;

public class AirTCPClient implements Runnable{
    
    private static final String TAG = AirTCPClient.class.getSimpleName();
             
    public static class Env {
         static String SERVER_HOST = "192.168.12.87";

         static int SERVER_PORT = 13000;
    }

    /**
     * 20000 ms bounds both the socket connect and the whole attempt in initConnection.
     */
    private static final int REQUEST_TIMEOUT = 20000;

    private static final int RECONNECTION_TIME = 30000;

    /**
     * With 1 here, a single failed connect or unanswered reply blocks requests for about 30 s.
     */
    private static final int RETRY_COUNT = 1;

    public  static final String RESULT_FAIL = "RESULT_FAIL";

    public  static final String AIR_TCP_MESSAGE = "AIR_TCP_MESSAGE";

    private static final boolean TR_LOG = false;
    
    private static final String FILTER = "mypeople";

    // NOTE Singleton
    private static final AirTCPClient mInstance = createInstance();

    private Socket mSocket = null;

    private DataInputStream mInputStream = null;

    private DataOutputStream mOutputStream = null;

    private AsyncTask<Void, Void, Void> mConnectionTask = null;

    private Object mConnectionTaskLock = new Object();

    private AtomicInteger mConnectTryCount = new AtomicInteger(0);

    private TimerTask reconnectTask = null;

    /**
     * resultMap is a Hashtable, so the reader and waiting callers can put, get and remove without
     * an extra lock. Changes to the plain HashSet requestList synchronize on the set itself.
     */
    private Map<Integer, String> resultMap = new Hashtable<Integer, String>();

    private Set<Integer> requestList = new HashSet<Integer>();

    private BroadcastReceiver mAirTCPClientHandler = null;

    private NetworkInfo mActiveNetworkInfo = null;

    private String mToken = null;

    /**
     * These are atomics because the connection task, reader thread, timers and callers all read
     * and change them from different threads.
     */
    private AtomicInteger connectionState = new AtomicInteger(CONNECTION_STATE.DISCONNECTED);

    private AtomicInteger listeningMode = new AtomicInteger(LISTENING_MODE.OnStop);

    private Timer mDisconnectTimer = null;

    /**
     * Guards the check-and-create of reconnectTask in request(), so only one reset timer is armed
     * at a time.
     */
    Object reconnectLock = new Object();

    public AirTCPClient() {
    }

    // NOTE For Singleton ##########################################
    
    public static AirTCPClient getInstance() {
        return mInstance;
    }
    
    public static AirTCPClient createInstance() {
        return new AirTCPClient();
    }

    // NOTE Getter & Setter ##########################################

    public int getConnectionState() {
        return connectionState.get();
    }

    // NOTE Process ##########################################

    public interface CONNECTION_STATE {
        int DISCONNECTED = 0;

        int CONNECTING = 1;

        int CONNECTED = 2;
    }

    private interface LISTENING_MODE {
        int OnGoing = 0;

        int OnStop = 1;
    }

    private class AirTCPConnectionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // While CONNECTING, request() skips starting another task and just polls.
            connectionState.set(CONNECTION_STATE.CONNECTING);

            int connResult = initConnection();

            // initConnection gives CONNECTING when connect() threw and DISCONNECTED when the
            // timeout fired first; only CONNECTED reaches this branch.
            if (connResult == CONNECTION_STATE.CONNECTING  || connResult == CONNECTION_STATE.DISCONNECTED) {
                connectionState.set(CONNECTION_STATE.DISCONNECTED);
            } else {

                try {
                    useConnectivityChangeIntentReceiver(true);

                    mInputStream = new DataInputStream(new BufferedInputStream(mSocket
                            .getInputStream()));

                    mOutputStream = new DataOutputStream(new BufferedOutputStream(mSocket
                            .getOutputStream()));

                    // The streams and OnGoing mode are set before the reader thread starts,
                    // because run() reads mInputStream and exits at once unless the mode is
                    // OnGoing.
                    listeningMode.set(LISTENING_MODE.OnGoing);
                    
                    connectionState.set(CONNECTION_STATE.CONNECTED);

                    new Thread(AirTCPClient.this).start();

                } catch (Throwable e) {
                    connectionState.set(CONNECTION_STATE.DISCONNECTED);
                }
            }
            // Clearing the task under the lock lets a later request() start a new one.
            synchronized (mConnectionTaskLock) {
                mConnectionTask = null;
            }
            return null;
        }

    }

    /**
     * Races connect() against a 20 s timer, and whichever flips isTimeOutHandled first wins. If
     * the timer wins, it calls disconnect() and the result becomes DISCONNECTED even if connect()
     * later returns. If connect() finishes first, the timer is cancelled.
     */
    private int initConnection() {
                
        final AtomicBoolean isTimeOutHandled = new AtomicBoolean(false);
        
        TimerTask connectionTimeOutTask = new TimerTask(){

            @Override
            public void run() {
                if (isTimeOutHandled.getAndSet(true) == false) {
                    disconnect();
                }
            }
            
        };
        
        Timer connectionTimeOutTimer = new Timer();
        
        connectionTimeOutTimer.schedule(connectionTimeOutTask, REQUEST_TIMEOUT);
        
        int result = CONNECTION_STATE.CONNECTING;
        
        // A throw leaves result as CONNECTING, which the task treats as a failure.
        try{
        	result = connect();
        }catch(Throwable t){
        }
        
        // NOTE 연결시도 도중에 disconnect 되었을 때는 더 이상의 처리를 하지 않는다.
        if(isTimeOutHandled.getAndSet(true)){
            result = CONNECTION_STATE.DISCONNECTED;
        } else{ 
            connectionTimeOutTimer.cancel();
        }
        
        return result;
    }

    /**
     * Reads the host, port and token from preferences on every call; the token is later used to
     * decode replies. It closes any existing socket first and resets the try count on success. Any
     * failure raises the count by one and is rethrown.
     */
    public int connect() throws Throwable {
        try {
          
            String host = AirPreferenceManager.getInstance().getWASTCPHost();
            
            int port = AirPreferenceManager.getInstance().getWASTCPPort();
            
            mToken = AirPreferenceManager.getInstance().getWASTCPToken();
            
            InetSocketAddress serverAddress = new InetSocketAddress(host, port);

            // NOTE Clean up old connection if exists.
            if (mSocket != null) {
                // Going through disconnect() also fails any requests still waiting on the old
                // socket.
                disconnect();
            }

            mSocket = new Socket();

            mSocket.connect(serverAddress, REQUEST_TIMEOUT);
            
            mConnectTryCount.set(0);
            
            return CONNECTION_STATE.CONNECTED;

        } catch (Throwable e) {
            
            // NOTE 실패시 재시도 횟수를 증가시킨다.
            mConnectTryCount.getAndIncrement();
            
            throw e;
        }
    }
    
    public void cancelDisconnectSchedule(){
    	if (mDisconnectTimer != null){
    		mDisconnectTimer.cancel();
    	}
    }

    /**
     * Closes the connection after mills ms on a new Timer. It checks for a socket and a state
     * other than DISCONNECTED both when scheduling and when the timer fires, so a connection
     * already dropped is left alone. The connectivity receiver passes 0 to drop the socket at
     * once.
     */
    public void scheduleDisconnect(int mills) {
        if (mSocket != null && connectionState.get() != CONNECTION_STATE.DISCONNECTED) {
            
            mDisconnectTimer = new Timer();
            
            mDisconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                	if (mSocket != null && connectionState.get() != CONNECTION_STATE.DISCONNECTED){
                		disconnect();
                		mDisconnectTimer = null;
                	}
                }
            }, mills);
        }
    }

    /**
     * Synchronized on this, the lock request() holds while writing, so the streams are not closed
     * partway through a write. The state is set first so pollers stop seeing CONNECTED. Next come
     * cancelling any connection task, stopping the reader loop and closing resources. Last, every
     * registered sequence is marked RESULT_FAIL, so its waiting request() stops early.
     */
    public synchronized void disconnect() {

        connectionState.set(CONNECTION_STATE.DISCONNECTED);

        synchronized (mConnectionTaskLock) {
            if (mConnectionTask != null) {
                mConnectionTask.cancel(true);
            }
            mConnectionTask=null;
        }

        try {

            listeningMode.set(LISTENING_MODE.OnStop);

            useConnectivityChangeIntentReceiver(false);

            if (mSocket != null) {
                mSocket.close();
            }
            mSocket = null;

            if (mInputStream != null) {
                mInputStream.close();
            }
            mInputStream = null;

            if (mOutputStream != null) {
                mOutputStream.close();
            }
            mOutputStream = null;

        } catch (Throwable e) {
        }

        synchronized (requestList) {
            for (int no : requestList) {
                resultMap.put(no, RESULT_FAIL);
            }
        }
    }

    /**
     * Returns the decoded reply, or null when blocked by the retry limit, when no connection or
     * reply comes in time, or on any failure. One budget of 200 polls of 100 ms covers both
     * waiting for the connection and waiting for the reply, so the wait stays near 20 s. Example:
     * if connecting takes 50 polls (about 5 s), 150 polls (about 15 s) remain for the reply.
     */
    public String request(AirTCPRequest tcpRequest) {

        String resultStr = null;
        
        // In the blocked state the call returns null at once. It only arms the one timer that
        // resets the try count after 30 s, and a non-null reconnectTask stops a second timer from
        // being armed.
        if (mConnectTryCount.get() >= RETRY_COUNT) {
            
            synchronized (reconnectLock) {
                
                if (reconnectTask == null) {
                    
                    reconnectTask = new TimerTask() {
                        @Override
                        public void run() {
                            mConnectTryCount.set(0);
                            reconnectTask = null;
                        }
                    };
                    
                    try {
                        
                        new Timer().schedule(reconnectTask, RECONNECTION_TIME);
                        
                    } catch (IllegalStateException e) {    
                    }
                    
                }
            }
            
        } else {

            // A task starts only if none is running; the caller then waits for it by polling the
            // state instead of joining the task.
            if (mSocket == null || connectionState.get() == CONNECTION_STATE.DISCONNECTED) {
                
                synchronized (mConnectionTaskLock) {
                    
                    if (mConnectionTask == null) {
                        
                        mConnectionTask = new AirTCPConnectionTask();
                        
                        mConnectionTask.execute();
                    }
                }
            }

            boolean isConnected = false;
            
            // NOTE the response wait below continues from the count used while waiting for the connection
            int count = 0;
            int maxCount = 200;
            
            int delay = 100;

            if (connectionState.get() == CONNECTION_STATE.CONNECTED) {
                isConnected = true;
            }

            if (isConnected == false) {

                count = 0;

                while (count < maxCount) {
                    
                    if (mSocket != null && connectionState.get() == CONNECTION_STATE.CONNECTED) {

                        isConnected = true;

                        break;

                    } else {

                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                        }
                        count++;
                    }
                }
            }
            
            if (isConnected) {

                try {

                    // The sequence is registered before the write, so a reply that arrives at once
                    // is kept. The reader keeps replies only for sequences in this set.
                    synchronized (requestList) {
                        requestList.add(tcpRequest.getSeq());
                    }

                    // Writing and flushing under this lock stops concurrent requests from
                    // interleaving their frames on the shared stream.
                    synchronized (this) {
                    	mOutputStream.write(tcpRequest.encodedBuffer());
                        mOutputStream.flush();
                    }

                    while (count < maxCount) {

                        resultStr = resultMap.get(tcpRequest.getSeq());

                        // Empty means no reply yet; RESULT_FAIL, stored by disconnect(), ends the
                        // wait early.
                        if (ValidationUtils.isEmpty(resultStr)) {

                            Thread.sleep(delay);

                            count++;
                            
                            continue;
                        } else if (ValidationUtils.isSame(resultStr, RESULT_FAIL)) {
                            break;
                        } else {
                            // The reply is removed so it does not stay in resultMap; the sequence
                            // itself leaves requestList through the reader and the finally block.
                            resultMap.remove(tcpRequest.getSeq());
                            
                            return resultStr;
                        }
                    }

                    // NOTE 응답 시간 초과 또는 실패시 재시도 횟수를 증가시킨다.
                    mConnectTryCount.incrementAndGet();

                } catch (Throwable e) {

                    // Any exception while writing or waiting, such as an interrupted sleep, tears
                    // down the connection, which also fails every other pending request.
                    disconnect();

                } finally {

                    synchronized (requestList) {

                        requestList.remove(tcpRequest.getSeq());
                    }
                }

            }
        }

        return null;
    }

    /**
     * Reader loop run on the thread the connection task starts. Each frame is a big-endian 4-byte
     * sequence number, a 4-byte length, then that many payload bytes. Every frame is decoded, but
     * one whose sequence nobody waits on is dropped. Any error, including end of stream or the
     * socket closed by disconnect(), ends the loop and calls disconnect().
     */
    public void run() {

        try {

            int no,len;

            byte[] recvBuffer;

            String recvString;

            while (listeningMode.get() == LISTENING_MODE.OnGoing) {

                no = mInputStream.readInt();
                len = mInputStream.readInt();

                recvBuffer = readPayload(mInputStream, len);

                recvString = MypEncriptionUtil.decode(recvBuffer, mToken);

                // The sequence leaves requestList before its reply is stored.
                if (requestList.contains(no)) {

                    synchronized (requestList) {

                        requestList.remove(no);
                    }
                    resultMap.put(no, recvString);
                }
            }

        } catch (Throwable e) {
            
        }
        disconnect();
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, because one read may return fewer bytes
     * than asked. Example: len 20000 can arrive as 8192, 8192 and 3616. A negative length is
     * rejected, and end of stream before len bytes throws EOFException. The buffer's starting size
     * is capped at 8192 so a large claimed length is not allocated up front.
     */
    private static byte[] readPayload(DataInputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid payload length: " + len);
        }
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
        int remaining = len;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Registers the connectivity receiver at most once while connected, recording the current
     * network first so the sticky broadcast delivered on registration does not drop the new
     * connection. Unregisters only if it is registered.
     */
    private void useConnectivityChangeIntentReceiver(boolean isUse) {

        if (isUse) {

            if (mAirTCPClientHandler == null) {

                mAirTCPClientHandler = new BroadcastReceiver() {
                    public void onReceive(Context context, android.content.Intent intent) {

                        NetworkInfo activeNetInfo = AirApplication.getInstance().getActiveConnectedNetworkInfo(
                                false);

                        if (activeNetInfo == null) {
                            // With no connected network, the socket is dropped at once and the
                            // recorded network cleared, so the next connected broadcast counts as
                            // a change.
                            scheduleDisconnect(0);
                            mActiveNetworkInfo = null;
                            
                        } else {

                            // Also disconnects when no network is recorded or the network type
                            // changed, then remembers the new one.
                            if (mActiveNetworkInfo == null
                                    || (mActiveNetworkInfo != null && mActiveNetworkInfo.getType() != activeNetInfo
                                            .getType())) {

                                // NOTE 즉시 소켓을 날린다.
                                scheduleDisconnect(0);
                                
                                mActiveNetworkInfo = activeNetInfo;
                            }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                mActiveNetworkInfo = AirApplication.getInstance().getActiveConnectedNetworkInfo(false);

                AirApplication.getInstance().getApplicationContext()
                        .registerReceiver(mAirTCPClientHandler, filter);
            }

        } else {

            // Unregistering only when a receiver exists lets disconnect() call this repeatedly
            // without error.
            if (mAirTCPClientHandler != null) {

                AirApplication.getInstance().getApplicationContext()
                        .unregisterReceiver(mAirTCPClientHandler);

                mAirTCPClientHandler = null;
            }
        }
    }

}
