/*
 * Keeps a TLS push connection open from a sticky Android service. Start requests come through
 * runDaumOnService or onStartCommand. startCommunication tears down any earlier attempt and runs
 * DaumOnConnectionRunnable on a new thread; that thread logs in or refreshes the channel id, opens
 * the socket through initConnection and connect, then posts to the main handler to start a new
 * DaumOnCommunicator. The connection status held in AirApplication is the shared state that gates
 * repeated starts, and the failure paths shown set it back to disconnected, most of them also
 * scheduling a retry alarm. A repeating alarm and the one-shot retry alarm are received by a
 * DaumOnServiceReceiver that lives from onCreate to onDestroy.
 */
package net.daum.android.air.push.daumon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DaumTrustManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.push.PushC;

public class DaumOnService extends Service 
{
	private static final boolean TR_LOG = false;
	private static final String  TAG = DaumOnService.class.getSimpleName();
	private static final String FILTER = "mypeople";
	/**
	 * Exclusive upper bound of the random retry delay used in scheduleReCommunicate, so an early
	 * retry fires 0 to 29999 ms later.
	 */
	private static final int CONNECT_RETRY_MAX_MILLIS = 30000;  // 30 Sec	

	/**
	 * Back-off delays in minutes, read at mReCommunicationIntervalIndex once three attempts have
	 * piled up; the index stops at the last entry, so the delays run 5, 10, 20, then 30 until
	 * clearReCommunicationMode resets them.
	 */
	private static final int[]  RECOMMUNICATION_INTERVAL = {5, 10, 20, 30};
	
	private DaumOnService mContext;
	private AirPreferenceManager mPreferenceManager = null;
	private NetworkInfo mActiveNetworkInfo = null;
	private DaumOnConnectionRunnable mConnectionRunnable = null;
	private DaumOnCommunicator mDaumOnCommunicator;
	private DaumOnServiceReceiver mDaumOnServiceReceiver;
	/**
	 * Index into RECOMMUNICATION_INTERVAL; advanced only by scheduleReCommunicate and reset only
	 * by clearReCommunicationMode.
	 */
	private int mReCommunicationIntervalIndex = 0;
	/**
	 * Counts startCommunication attempts that found a network; reaching 3 switches
	 * scheduleReCommunicate from a random delay to the minute back-off table.
	 */
	private int mReCommunicationCount = 0;

	/**
	 * Set true by the connection thread after a login or a channel id refresh succeeds; reset only
	 * in onCreate.
	 */
	private boolean mLoginCompleted;

	/**
	 * Latest start id; stopSelf(mStartId) stops the service only if no newer start request has
	 * arrived since.
	 */
	private int mStartId;
	private Random mRandom;
	/**
	 * Remembers which alarm period is active, so scheduleConnectivityManageAlarm reschedules only
	 * when the foreground state changes.
	 */
	private int mDaumOnPingMode = DaumOnPingMode.UN_INITILIZED;
	/**
	 * Written and closed by the connection thread, the timeout timer thread and stopCommunication,
	 * each of which nulls it after closing.
	 */
	private SSLSocket mSSLSocket;

	/**
	 * Outcomes returned by initConnection; TIMEOUT means the timeout timer has already handled the
	 * failure.
	 */
	public interface CONNECT_RESULT
	{
		static final int TIMEOUT = 0;
		static final int FAIL = 1;
		static final int SUCCEED = 2;
	}

	public interface DaumOnPingMode 
	{
		public static final int UI_BACKGROUND = 2;
		public static final int UI_FOREGROUND = 1;
		public static final int UN_INITILIZED = 0;		
	}
	
	/**
	 * Trust managers passed to SSLContext.init in connect, so the checks below decide which server
	 * certificates the push socket accepts.
	 */
	public static final TrustManager[] DaumOnTrustCerts = new TrustManager[]
	{ new X509TrustManager ()
    {
		public X509Certificate[] getAcceptedIssuers()
		{
			return null;
		}

		public void checkClientTrusted ( X509Certificate[] xx509certificate, String s ) throws CertificateException
		{
		}

		// 검증하려는 List 와 일치하면 통과, 아니면 CertificateException
		public void checkServerTrusted ( X509Certificate[] xx509certificate, String s ) throws CertificateException
		{
			// An absent or empty chain is rejected before any key list is consulted.
			if ( xx509certificate == null || xx509certificate.length == 0 )
			{
				throw new CertificateException ( "Not Trusted." );
			}

			// With no DaumTrustManager on the application, the decision falls to the platform's
			// default trust manager.
			DaumTrustManager daumTrustManager = AirApplication.getInstance().getDaumTrustManager();
			if ( daumTrustManager == null )
			{
				defaultTrustManager().checkServerTrusted ( xx509certificate, s );
				return;
			}

			boolean trusted = false;
			// Walks the chain from the leaf. Each certificate after the first must verify the
			// signature of the one before it. The walk stops at a null certificate, a missing key
			// or a failed verification. The chain is accepted as soon as a reached key is known.
			// Example: for [leaf, intermediate, root], if the leaf's key is unknown but the
			// intermediate verifies the leaf and its key is known, the chain passes and the root
			// is never read.
			for ( int i = 0; i < xx509certificate.length; i++ )
			{
				X509Certificate cert = xx509certificate[i];
				if ( cert == null || cert.getPublicKey() == null )
				{
					break;
				}
				if ( i > 0 )
				{
					try
					{
						xx509certificate[i - 1].verify ( cert.getPublicKey() );
					}
					catch ( GeneralSecurityException e )
					{
						break;
					}
				}
				// Keys are matched by the text of PublicKey.toString(), not by encoded bytes.
				String key = cert.getPublicKey().toString();
				if ( key != null && daumTrustManager.daumOnServerTrust ( key ) == true )
				{
					trusted = true;
					break;
				}
			}
			if ( !trusted )
			{
				throw new CertificateException ( "Not Trusted." );
			}
		}

		// Returns the first X509TrustManager from the default factory initialised with a null
		// KeyStore, which means the platform's default CA set; setup errors are rethrown as
		// CertificateException.
		private X509TrustManager defaultTrustManager() throws CertificateException
		{
			try
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance ( TrustManagerFactory.getDefaultAlgorithm() );
				tmf.init ( (KeyStore) null );
				for ( TrustManager tm : tmf.getTrustManagers() )
				{
					if ( tm instanceof X509TrustManager )
					{
						return (X509TrustManager) tm;
					}
				}
			}
			catch ( GeneralSecurityException e )
			{
				throw new CertificateException ( e );
			}
			throw new CertificateException ( "Not Trusted." );
		}
	}
    };
	
	/**
	 * Returns false when the start is suppressed. IF_NOT_STARTED starts only when disconnected.
	 * HANDLE_PUSH starts unless a connect is in progress. UI_ACTIVATE is turned into
	 * IF_NOT_STARTED when disconnected, so the service does a full connect instead of a
	 * keep-alive. Any other or null action always starts.
	 */
	public static boolean runDaumOnService(Context context, String strAction){
		if(strAction != null && strAction.equals("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED")){
			if(AirApplication.getInstance().getDaumOnConnectionStatus() != PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED){
				return false;
			}
		} else if(strAction != null && strAction.equals("net.daum.air.DAUM_ON_SERVICE_START_HANDLE_PUSH")){
			if(AirApplication.getInstance().getDaumOnConnectionStatus() == PushC.DaumOnConnectionStatus.STATUS_CONNECTING){
				return false;
			}
		} else if(strAction != null && strAction.equals("net.daum.air.DAUM_ON_SERVICE_START_UI_ACTIVATE")){
			if(AirApplication.getInstance().getDaumOnConnectionStatus() == PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED){
				strAction = "net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED";
			}
		}
		
		Intent serviceIntent = new Intent();
		serviceIntent.setClass(context, net.daum.android.air.push.daumon.DaumOnService.class);
		serviceIntent.setAction(strAction);

		context.startService(serviceIntent);
		
		return true;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		mContext = this;
		mPreferenceManager = AirPreferenceManager.getInstance();
		// Resets shared application state, since status and sequence flags could still hold values
		// from an earlier connection.
		AirApplication.getInstance().setCanUpdateSequence(false);
		AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
		
		mLoginCompleted = false;

		mRandom = new Random();

		// Connectivity Manage Alarm 설정.
		scheduleConnectivityManageAlarm();
		// The receiver registered here delivers both alarms and connectivity changes; onDestroy
		// unregisters it first.
		useDaumOnServiceReceiver(true);
		
		AirPushManager.checkPrimaryPushServiceValidation();
	}

	@Override
	public void onDestroy() 
	{
		// Alarms and the receiver are stopped before the connection is torn down; missed pushes
		// are scheduled for handling only when the primary push service is fully active.
		useDaumOnServiceReceiver(false);
		stopConnectivityManageAlarm();
		stopCommunication();
		
		if ( AirPushManager.isPrimaryFullyActivated() ) {
			AirApplication.getInstance().scheduleHandleMissedPushMessages();
		}		
		super.onDestroy();
	}

	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) 
	{
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		return super.onUnbind(intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) 
	{
		onDaumOnServiceStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		onDaumOnServiceStart(intent, startId);
		// START_STICKY lets the system recreate the service with a null intent, which
		// onDaumOnServiceStart treats as a plain full start (login, then connect).
		return START_STICKY;
	}

	/**
	 * Routes CONNECTION_ONLY_START to a connect without login, UI_ACTIVATE to a keep-alive check,
	 * and every other action, including null, to a full start.
	 */
	private void onDaumOnServiceStart(Intent intent, int startId)
	{
		String action = null; 
		
		if ( intent != null && intent.getAction() != null ) {
			action = intent.getAction(); 
		}
		
		boolean connectionOnly = false;
		if ( intent != null && intent.getAction() != null && intent.getAction().equals("net.daum.air.DAUM_ON_SERVICE_CONNECTION_ONLY_START") )
		{
			connectionOnly = true;
		}
		
		mStartId = startId;
		if ( intent != null && intent.getAction() != null && intent.getAction().equals("net.daum.air.DAUM_ON_SERVICE_START_UI_ACTIVATE") )
		{
			// DaumOnConnection이 끊어진것을 방치하지 않기 위해,예외 처리하자.
			if ( mDaumOnCommunicator != null )
			{
				// On UI activation the ping is marked answered and a keep-alive is sent only while
				// connected; no reconnect happens on this path even if the socket is gone.
				mDaumOnCommunicator.setPingResponseSucceed(true);
				if ( AirApplication.getInstance().getDaumOnConnectionStatus() == PushC.DaumOnConnectionStatus.STATUS_CONNECTED )
				{
					mDaumOnCommunicator.sendKeepAlive();
				}
			}
			
			// Re-evaluated because the UI has just come forward, which may shorten the ping period
			// from 300 s to 30 s.
			scheduleConnectivityManageAlarm();
		}
		else
		{
			startCommunication(connectionOnly);
		}
	}
	
	/**
	 * Returns early, stopping the service, when registration is still needed, and also returns
	 * while another connect is in progress, so overlapping starts never run two connection
	 * threads.
	 */
	public void startCommunication(boolean connectionOnly)
	{
		AirAuthManager authManager =  AirAuthManager.getInstance();
		if ( authManager.needRegistration() )
		{
			AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
			stopSelf(mStartId);
			return;
		}
		else
		{
			if ( AirApplication.getInstance().getDaumOnConnectionStatus() == PushC.DaumOnConnectionStatus.STATUS_CONNECTING ) {
				return;
			}
		}
		
		PowerManager powerMgr = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DaumOnService");
		// Timed wake lock: it lapses on its own after 40 s, covering the login and the 20 s
		// connect timeout on the new thread.
		lock.acquire(40000);

		// Clears any earlier attempt first. This leaves the status disconnected, and it becomes
		// connecting below only if a connected network exists.
		stopCommunication();
		
		NetworkInfo networkInfo = AirApplication.getInstance().getActiveConnectedNetworkInfo(false);
		if ( networkInfo != null )
		{
			mActiveNetworkInfo = networkInfo;
			AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_CONNECTING);
			// Counted before the thread starts, so the third attempt since the last reset makes
			// the next retry use the minute back-off.
			mReCommunicationCount++;
			mConnectionRunnable = new DaumOnConnectionRunnable(connectionOnly);
			Thread thread = new Thread(mConnectionRunnable);
			thread.start();
		}
		else
		{
			mActiveNetworkInfo = null;
			AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
		}
	}

	/**
	 * Tears down in order: status, pending retry alarm, the running thread's cancel flag, the
	 * communicator, then the socket. Exceptions from stopping or closing are swallowed.
	 */
	public void stopCommunication()
	{
		AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
		AirApplication.getInstance().setCanUpdateSequence(false);
		cancelReCommunicate();
		
		if(mConnectionRunnable != null)
		{
			// The flag is checked by the thread only before and inside its main-handler post, so a
			// login or connect already in progress still runs to its end.
			mConnectionRunnable.cancel();
			mConnectionRunnable = null;
		}
		
		try 
		{
			if ( mDaumOnCommunicator != null )
			{
				mDaumOnCommunicator.daumOnListeningStop(true);
				mDaumOnCommunicator = null;
				AirApplication.getInstance().setDaumOnCommunicator(null);
			}
			
			if(mSSLSocket != null){
				mSSLSocket.close();
				mSSLSocket = null;
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Races connect against a 20 s timer. The AtomicBoolean's getAndSet lets only one side claim
	 * the outcome. If the timer wins, it marks the status disconnected, schedules a retry and
	 * closes the socket, and this method returns TIMEOUT whatever connect returned. The runnable
	 * then returns without scheduling a second retry. If connect finishes first, the timer is
	 * cancelled.
	 */
	private int initConnection() 
	{
		final AtomicBoolean isTimeOutHandled = new AtomicBoolean(false);

		TimerTask connectionTimeOutTask = new TimerTask() {
			@Override
			public void run() {
				if (!isTimeOutHandled.getAndSet(true)){
					AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
					scheduleReCommunicate(-1);
					try {
						if (mSSLSocket != null){
							mSSLSocket.close();
							mSSLSocket = null;
						}
					} catch (IOException e) {
					}
				}
			}
		};
		Timer connectionTimeOutTimer = new Timer();
		connectionTimeOutTimer.schedule(connectionTimeOutTask, 20000);

		int ret = CONNECT_RESULT.FAIL;
		try {
			// Any exception from address parsing, TLS setup, connect or handshake collapses into
			// FAIL.
			ret = connect();
		} catch (Exception e) {
		}

		boolean isTimeOut = isTimeOutHandled.getAndSet(true);
		if (isTimeOut){
			ret = CONNECT_RESULT.TIMEOUT;
		} else {
			connectionTimeOutTimer.cancel();
		}

		return ret;
	}

	/**
	 * Builds a fresh TLS context for each attempt with DaumOnTrustCerts, closes any socket left
	 * from before, connects with a 20 s timeout and starts the handshake at once, so certificate
	 * rejection surfaces here as an exception.
	 */
	private int connect() throws IOException, KeyManagementException, NoSuchAlgorithmException {

		InetSocketAddress serverAddress = getHostAddress();

		if (serverAddress == null){
			return CONNECT_RESULT.FAIL;
		}else {
			SSLContext ctx=null;
				
			ctx = SSLContext.getInstance ( "TLS" );
			ctx.init ( null, DaumOnService.DaumOnTrustCerts, new SecureRandom() );
			SSLSocketFactory f = ctx.getSocketFactory();
				
			if ( mSSLSocket != null )
			{	
				mSSLSocket.close();
				mSSLSocket = null;
			}
				
			mSSLSocket = (SSLSocket) f.createSocket();
			mSSLSocket.connect(serverAddress, 20000); // 20 seconds
			mSSLSocket.startHandshake();
			return CONNECT_RESULT.SUCCEED;
		}
	}

	/**
	 * Takes the text before the first '/' of the stored channel id and splits it on ':'. For
	 * example, host:1234/rest yields host and port 1234. A null channel id gives null, which
	 * connect reports as FAIL; a missing or non-numeric port throws, which initConnection also
	 * turns into FAIL.
	 */
	private InetSocketAddress getHostAddress()
	{
		String channelId = mPreferenceManager.getChannelId();
		if(channelId != null)
		{
			String[] channelIdParts = channelId.split("/");
			String[] hostAndPort = channelIdParts[0].split(":");
			return new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
		}
		else
			return null;
	}
	
	public int getDaumOnPingMode()
	{
		return mDaumOnPingMode;
	}
	
	// Repeating ping alarm: short interval while the UI is in the foreground, long otherwise.
	public void scheduleConnectivityManageAlarm()
	{
		// Stays 0 only when the method returns early; otherwise it holds 30000 or 300000 ms and is
		// used both as the first delay and as the repeat period.
		long pingTime = 0;
		
		if (AirActivityManager.getInstance().isUIRunningForeground()) {
			if (mDaumOnPingMode == DaumOnPingMode.UN_INITILIZED || mDaumOnPingMode == DaumOnPingMode.UI_BACKGROUND) {
				mDaumOnPingMode = DaumOnPingMode.UI_FOREGROUND;
				pingTime = 30000; // 30초
			} else return;
		} else {
			if (mDaumOnPingMode == DaumOnPingMode.UN_INITILIZED || mDaumOnPingMode == DaumOnPingMode.UI_FOREGROUND) {
				mDaumOnPingMode = DaumOnPingMode.UI_BACKGROUND;
				pingTime = 300000; // 300초
			} else return;
		}
		
		// The PendingIntent built here matches the one in stopConnectivityManageAlarm (same
		// action, request code 0), so the cancel removes the previous repeating alarm.
		stopConnectivityManageAlarm();

		Intent alarmIntent = new Intent();
		alarmIntent.setAction("net.daum.air.DAUM_ON_CONNECTIVITY_MANAGE_ALARM");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + pingTime, pingTime, pendingIntent);
	}
	
	private void stopConnectivityManageAlarm()
	{
		Intent alarmIntent = new Intent();
		alarmIntent.setAction("net.daum.air.DAUM_ON_CONNECTIVITY_MANAGE_ALARM");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		alarmMgr.cancel(pendingIntent);
	}

	/**
	 * One-shot retry alarm; cancelReCommunicate first means only one retry is ever pending. A
	 * positive delay resets the back-off and is used as is. Otherwise, with three or more
	 * attempts, the count resets and the table is used: at count 3 and index 0 the alarm is set
	 * for now + 5*60*1000 = 300000 ms and the index becomes 1. Below three attempts a random delay
	 * is used. Callers shown here pass -1.
	 */
	public void scheduleReCommunicate(int delay)
	{
		cancelReCommunicate();
		
		Intent alarmIntent = new Intent();
		alarmIntent.setAction("net.daum.air.DAUM_ON_SERVICE_COMMUNICATION_RETRY");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		long time = System.currentTimeMillis();
		
		if(delay > 0){
			clearReCommunicationMode();
			time = time + delay;
		}else if(mReCommunicationCount >= 3){
			mReCommunicationCount = 0;
			time = time + RECOMMUNICATION_INTERVAL[mReCommunicationIntervalIndex]*60*1000;
			if(mReCommunicationIntervalIndex < RECOMMUNICATION_INTERVAL.length-1) mReCommunicationIntervalIndex++;
		}else{
			time = time + mRandom.nextInt(CONNECT_RETRY_MAX_MILLIS);
		}

		alarmMgr.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	}
	
	public void cancelReCommunicate()
	{
		Intent alarmIntent = new Intent();
		alarmIntent.setAction("net.daum.air.DAUM_ON_SERVICE_COMMUNICATION_RETRY");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		alarmMgr.cancel(pendingIntent);
	}
	
	/**
	 * Registered on true; on false it unregisters only if a receiver is held, so a second false
	 * call does nothing.
	 */
	private void useDaumOnServiceReceiver(boolean use) 
	{
		if (use) 
		{
			mDaumOnServiceReceiver = new DaumOnServiceReceiver(this);

			IntentFilter filter = new IntentFilter("net.daum.air.DAUM_ON_CONNECTIVITY_MANAGE_ALARM");
			filter.addAction("net.daum.air.DAUM_ON_SERVICE_COMMUNICATION_RETRY");
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			filter.addAction("net.daum.air.SYNC_MESSAGE_BADGE_COUNT");
			
			registerReceiver(mDaumOnServiceReceiver, filter);
		} 
		else if (mDaumOnServiceReceiver != null) 
		{
			unregisterReceiver(mDaumOnServiceReceiver);
			mDaumOnServiceReceiver = null;
		}
	}

	// ========================================  getter / setter methods ======================================== //
	public NetworkInfo getActiveNetworkInfo() 
	{
		return mActiveNetworkInfo;
	}

	public void setActiveNetworkInfo(NetworkInfo mActiveNetworkInfo) 
	{
		this.mActiveNetworkInfo = mActiveNetworkInfo;
	}

	public DaumOnCommunicator getDaumOnCommunicator()
	{
		return mDaumOnCommunicator;
	}
	
	public boolean isLoginCompleted() 
	{
		return mLoginCompleted;
	}
	
	public SSLSocket getSocket()
	{
		return mSSLSocket;
	}
	
	/**
	 * Uses the latest start id, so a start request arriving after it keeps the service alive.
	 */
	public void forceStopDaumOnService() 
	{
		stopSelf(mStartId);
	}
	
	/**
	 * Resets both back-off counters so the next failure uses the random short delay again.
	 */
	public void clearReCommunicationMode(){
		mReCommunicationCount = 0;
		mReCommunicationIntervalIndex = 0;
	}
	
	/**
	 * Runs on its own thread: it logs in or refreshes the channel id, connects, then posts to the
	 * main thread to start the communicator. It returns early after scheduling a retry or stopping
	 * the service on failure.
	 */
	private class DaumOnConnectionRunnable implements Runnable
	{
		boolean mConnectionOnly = false;
		boolean mCancel = false;
		
		public DaumOnConnectionRunnable(boolean connectionOnly)
		{
			mConnectionOnly = connectionOnly;
		}
		
		public void cancel()
		{
			mCancel = true;
		}
		
		@Override
		public void run() 
		{
			// Connection-only starts skip both login and the channel id refresh and reuse the
			// stored channel id.
			if ( mConnectionOnly == false )
			{
				try 
				{
					long lastLoginTime = mPreferenceManager.getLastLoginTime();
					long nowTime = Calendar.getInstance().getTimeInMillis();
					
					// Log in again after 5 hours or when no cookie is stored
					boolean needLoginService = (nowTime - lastLoginTime) > 18000000L || ValidationUtils.isEmpty(mPreferenceManager.getCookie());
					
					// A login failure that throws no exception stops the service instead of
					// retrying. The other branch fetches a channel id with the stored cookie and
					// saves it for getHostAddress; an empty one schedules a retry.
					if (needLoginService) {
					
						AirAuthManager authManager =  AirAuthManager.getInstance();
						if (!authManager.login()) {
							AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
							stopSelf(mStartId);
							return;
						}
						
					} else {
						
						String channelId = MessageDao.getPublicChannelId(mPreferenceManager.getCookie());
			
						if (ValidationUtils.isEmpty(channelId)) {
							// insert ReCommunicate Request
							AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
							scheduleReCommunicate(-1);
							return;
						}
						
						mPreferenceManager.setChannelId(channelId);
					}
					mLoginCompleted = true;
						
				} catch (AirHttpException e) {
					AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
					// Only two HTTP errors count as authentication failures: 401 with "Invalid
					// PIN" and 403 with "Auth Error". They record an error type, remove the
					// contact account, clear push tokens, stop the service and force registration.
					// Any other HTTP error only schedules a retry.
					boolean authError = false;
				    // pin error
				    if(ValidationUtils.isContains(e.getErrorCode(), "401") && ValidationUtils.isContains(e.getErrorMessage(), "Invalid PIN")) {
				    	mPreferenceManager.setForceRegistrationErrorType(C.ForceRegistrationErrorType.MULTI_USER_REGISTRATION);
				    	authError = true;
				    } else if(ValidationUtils.isContains(e.getErrorCode(), "403") && ValidationUtils.isContains(e.getErrorMessage(), "Auth Error")){
				    	mPreferenceManager.setForceRegistrationErrorType(C.ForceRegistrationErrorType.INVALID_PASSWORD);
				    	authError = true;
				    } else {
				    	DaumOnService.this.scheduleReCommunicate(-1);
				    }
			    	if ( authError ) {
				    	try {
				    		AirContactAccountManager.getInstance().removeAccount(false, 100L);
				    	} catch (ContactSyncException ex) {
				    	}
				    	AirPushManager.clearAllPushTokens(false, false, " DaumOnService");
				    	stopSelf(mStartId);
				    	AirApplication.getInstance().forceRegistration();
				    }
					return;
				} catch (Exception e) {
					AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
					// insert ReCommunicate Request
					DaumOnService.this.scheduleReCommunicate(-1);
					return;
				}
			}
			
			// FAIL schedules a retry here; TIMEOUT returns quietly because the timer already
			// scheduled one.
			int connectResult = initConnection();
			if ( connectResult == CONNECT_RESULT.FAIL )
			{
				AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
				scheduleReCommunicate(-1);
				return;
			}  
			else if ( connectResult == CONNECT_RESULT.TIMEOUT ) 
			{
				return;
			}
			
			// Connect가 정상적으로 되었을 경우에만...
			if (connectResult == CONNECT_RESULT.SUCCEED) 
			{
				// Pending messages are processed on this thread after the socket is up and before
				// the communicator starts.
				WasManager.getInstance().processPendingMessage();
			}
			else
			{
				return;
			}
			
			if (!mCancel)
			{
				AirApplication.getInstance().getMainHandler().post(new Runnable()
				{
					@Override
					public void run() 
					{
						// Checked again because stopCommunication may have run between the post
						// and this run on the main thread.
						if (mCancel)
							return;
						try 
						{
							if (mDaumOnCommunicator != null) 
								mDaumOnCommunicator.daumOnListeningStop ( true );
							
							// A communicator left from before is stopped first, so at most one
							// listens on the socket; a failure to start marks the status
							// disconnected and schedules a retry.
							mDaumOnCommunicator = new DaumOnCommunicator(mContext);
							mDaumOnCommunicator.daumOnListeningStart();
							AirApplication.getInstance().setDaumOnCommunicator(mDaumOnCommunicator);
						}
						catch (Exception e) 
						{
							AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
							// insert ReCommunicate Request
							scheduleReCommunicate(-1);
						}
					}
				});
			}
		}
	}
}
