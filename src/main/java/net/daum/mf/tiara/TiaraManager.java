/*
 * Keeps one process-wide tracker that turns analytics actions into request URLs, queues them on a
 * TiaraEventTrackHandler and follows whether the app is in front. initializeEventTrack must run
 * first, since it creates the handler and stores the application context, package name and version
 * that later calls read. initializeTiara can add one start-up DOWNLOAD, UPDATE or LIVE log chosen
 * from the saved version. The base activities feed onTiaraResume, onTiaraStop and onTiaraDestroy,
 * which share currentTaskState: a task check that finds another app on top sends EXIT, and a later
 * return sends LIVE.
 */
package net.daum.mf.tiara;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.daum.mf.MobileLibrary;
import net.daum.mf.common.PermissionUtils;
import net.daum.mf.common.net.impl.Cookie;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TiaraManager {

	private static final Log log = LogFactory.getLog(TiaraManager.class);

	public static final int TASK_STATE_FOREGROUND = 0;
	public static final int TASK_STATE_BACKGROUND = 1;
	/**
	 * Intent extra read by onTiaraResume. When it is true, that resume counts as foreground
	 * without sending LIVE, and the extra is reset to false on the same intent.
	 */
	public static final String IGNORE_TIARA_KEY = "ignoreTiara"; //$NON-NLS-1$

	/**
	 * Set by initializeEventTrack and initializeTiara, and both are cleared by uninitializeTiara;
	 * the lifecycle callbacks do nothing until initialized is true.
	 */
	private boolean initEventTrack = false;
	private boolean initialized = false;

	/**
	 * Starts as foreground, so the first resume after initialization sends no LIVE log; only a
	 * recorded move to background makes the next resume or task check send one.
	 */
	private int currentTaskState = TASK_STATE_FOREGROUND;

	/**
	 * Filled by initializeEventTrack; packageName and versionName stay null if the package lookup
	 * fails.
	 */
	private String appName;
	private String versionName;
	private String packageName;

	private Context context;
	/**
	 * Extra query parameters whose values are already URL-encoded, appended to every URL that
	 * buildTiaraUrl makes; null until the first addParameter.
	 */
	private Map<String, String> parameterMap;

	private static final TiaraManager instance = new TiaraManager();

	private boolean DEBUG_ENABLE = false;
	/**
	 * Null until initializeEventTrack; while it is null, execute and the track methods drop their
	 * events without sending anything.
	 */
	private TiaraEventTrackHandler analysticsEventHandler;
	private BroadcastReceiver systemDialogReceiver;

	public static TiaraManager getInstance(){
		return instance;
	}

	private void createCookieSyncManagerIfNeeded(Context context) {
		// CookieSyncManager.getInstance throws IllegalStateException until createInstance has run,
		// so the exception serves as the test for whether one exists; any other exception is
		// handled the same way.
		try {
			CookieSyncManager.getInstance();
		} catch (IllegalStateException e) {
			log.info("CookieSyncManager is not created, so we call createInstance here");
			CookieSyncManager.createInstance(context);
		} catch (Exception e){
			log.info("CookieSyncManager is not created, so we call createInstance here");
			CookieSyncManager.createInstance(context);
		}

	}

	/**
	 * Builds the URL for the action and queues it through addFirstTrackEvent, whereas the track
	 * methods below use addTrackEvent; nothing is built before initializeEventTrack.
	 */
	private void execute(String actionType, TiaraParams tiaraParams) {
		if ( analysticsEventHandler != null ) {
			String trackUrl = buildTiaraUrl(actionType, tiaraParams);
			TiaraEventTrackRunnable trackRunnable=  new TiaraEventTrackRunnable(trackUrl);
			analysticsEventHandler.addFirstTrackEvent(trackRunnable);
		}
	}

	/**
	 * Only ACTION_CLOSE_SYSTEM_DIALOGS is acted on, and ACTION_USER_PRESENT is received but
	 * ignored. The running task is checked, so EXIT is sent only when the task state changes to
	 * background.
	 */
	private void registerSystemDialogReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					if (currentTaskState != TASK_STATE_BACKGROUND) {
						log.info("close system dialogs");
						checkRunningTaskInfo(context);
					}
				}
			}
		};
		// Registered on the stored application context, which uninitializeTiara also uses to
		// unregister it; the field keeps the receiver for that call.
		context.registerReceiver(receiver, filter);
		systemDialogReceiver = receiver;
	}
	
	public boolean addParameter(String name, String value) {
		boolean result = false;
		
		// An empty or null name or value is rejected with false; a repeated name replaces the
		// earlier value.
		if( TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
			log.info("The prameter name or value is empty");
		} else {
			try {
				if( parameterMap == null) {
					parameterMap = new HashMap<String, String>();
				}
				// The value is encoded here and the name is not, because buildTiaraUrl appends
				// both as stored; for example, the value "a b" is kept as "a+b".
				parameterMap.put(name, URLEncoder.encode(value, "utf-8"));
				result = true;
			} catch (UnsupportedOperationException e) {
				log.error("Failed to add Prameter", e);
			} catch (ClassCastException e) {
				log.error("Failed to add Prameter", e);
			} catch (IllegalArgumentException e) {
				log.error("Failed to add Prameter", e);
			} catch (NullPointerException e) {
				log.error("Failed to add Prameter", e);
			} catch (UnsupportedEncodingException e) {
				log.error("Failed to encode url", e);
			}
		}
		
		return result;
	}

    /**
     * 포그라운드
     * 
     * 타스크의 top activity패키지 명이 어플리케이션의 패키지명 일치할경우
     * 
     * 백그라운드
     * 
     * top activity패키지 명이 다를경우
     * 
     * @param context
     */
	public void checkRunningTaskInfo(Context context) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Needs the GET_TASKS permission checked during initialization; up to five tasks are asked
		// for, but only the first, the most recent one, is examined.
		List<RunningTaskInfo> runTasks = manager.getRunningTasks(5);

		if (runTasks != null && runTasks.size() > 0) {

			RunningTaskInfo info = runTasks.get(0);
			ComponentName topActivity = info.topActivity;

			if (topActivity != null && topActivity.getPackageName().equals(this.packageName)) { // 자신의 어플리케이션이 최상위일 경우
				log.info("Current task status is foreground.");
				// LIVE is sent only on a change from background to foreground, so repeated checks
				// while the app is in front send nothing.
				if (currentTaskState == TASK_STATE_BACKGROUND) {
					currentTaskState = TASK_STATE_FOREGROUND;
					log.info("Send tiara LIVE log.");
					execute("LIVE", TiaraParams.getDefaultTiaraParams());
					if (DEBUG_ENABLE) {
						Toast.makeText(context, "BACKGROUND->FOREGROUND (LIVE LOG)", Toast.LENGTH_SHORT).show();
					}
				}
			} else { // 다른 어플리케이션이 최상위이거나 top activity가 없는 경우
				// EXIT is sent once per move to background; later checks while already in
				// background are ignored.
				if (currentTaskState != TASK_STATE_BACKGROUND) {
					currentTaskState = TASK_STATE_BACKGROUND;
					log.info("Current task status is background.");
					if (DEBUG_ENABLE) {
						Toast.makeText(context, "BACKGROUND", Toast.LENGTH_SHORT).show();
					}
					execute("EXIT", TiaraParams.getDefaultTiaraParams());
				}
			}
		} else {
			if (currentTaskState != TASK_STATE_BACKGROUND) {
				currentTaskState = TASK_STATE_BACKGROUND;
				log.info("Current task status is background.");
				if (DEBUG_ENABLE) {
					Toast.makeText(context, "BACKGROUND", Toast.LENGTH_SHORT).show();
				}
				execute("EXIT", TiaraParams.getDefaultTiaraParams());
			}
		}
	}
	
	/**
     * 이벤트 트래킹 초기화 (배치로그는 전송하지 않는다)
     * @param context 어플리케이션 컨텍스트
     * @param appName 어플리케이션 이름
     */
    public void initializeEventTrack(Context context, String appName) {
        
        // The flag is set before the rest of the work, so a later call returns at once even if
        // this one failed part-way.
        if (initEventTrack) {
            return;
        }
        initEventTrack = true;
        
        PermissionUtils.checkMandatoryPermission(context, "android.permission.INTERNET");
        PermissionUtils.checkMandatoryPermission(context, "android.permission.GET_TASKS");
        PermissionUtils.checkMandatoryPermission(context, "android.permission.ACCESS_WIFI_STATE");
        
        analysticsEventHandler = new TiaraEventTrackHandler();
        analysticsEventHandler.init();

        this.context = context.getApplicationContext();
        this.appName = appName;
        
        try {
            createCookieSyncManagerIfNeeded(this.context); // WebView 쿠키 설정이 이루어지려면 SyncManager가 생성되어있어야 한다.

            // If this lookup fails, the error is only logged, and packageName and versionName stay
            // null.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.packageName = info.packageName;
            this.versionName = info.versionName;
            
        } catch (PackageManager.NameNotFoundException e) {
            log.error(null, e);
        } catch (Exception e) {
            log.error(null, e);
        }   
    }

	/**
     * 초기화
     * LIVE/UPDATE/DOWNLOAD 3가지 배치로그만 전송한다.
     * @param context 어플리케이션 컨텍스트
     * @param appName 어플리케이션 이름
     */
	public void initializeTiara(Context context, final String appName, boolean checkBatch) {

		if (initialized) {
			return;
		}
		//기본 초기화 수행
		initializeEventTrack(context, appName);

		// Set before the batch step, so an exception there is only logged and a second call still
		// returns early.
		initialized = true;
		
		// With checkBatch false, no batch log is sent and no system-dialog receiver is registered,
		// so EXIT then comes only from onTiaraStop.
		if ( checkBatch ) {
    		try {
				String action = null;
				// The last seen version name is stored under the appName key; a missing key means
				// a first run.
				final SharedPreferences preference = context.getSharedPreferences("net.daum.android.tiara", 0);
				boolean isNeedToSaveVersionName = false;
	
				if (preference.contains(appName)) {
					String oldVersionName = preference.getString(appName, "0.0");
					log.info(String.format("Old version = %s / New version = %s", oldVersionName, this.versionName));
					// For example, stored "1.0" and current "1.1" give UPDATE and save "1.1",
					// while equal names give LIVE and save nothing.
					if (this.versionName.equals(oldVersionName)) { // version nams 가 같은 경우
						log.info("######## Send tiara LIVE log.");
						action = "LIVE";
						if (DEBUG_ENABLE) {
							Toast.makeText(context, "LIVE LOG", Toast.LENGTH_SHORT).show();
						}
					} else { // version name 이 다른 경우
						log.info("######## Send tiara UPDATE log.");
						if (DEBUG_ENABLE) {
							Toast.makeText(context, "UPDATE LOG", Toast.LENGTH_SHORT).show();
						}
						action = "UPDATE";
						isNeedToSaveVersionName = true;
					}
				} else {
					log.info("######## Send tiara DOWNLOAD log.");
					action = "DOWNLOAD";
					isNeedToSaveVersionName = true;
					if (DEBUG_ENABLE) {
						Toast.makeText(context, "DOWNLOAD LOG", Toast.LENGTH_SHORT).show();
					}
				}
				
				if (isNeedToSaveVersionName) {
					Thread versionSavingThread = new Thread(new Runnable() {
						@Override
						public void run() {
							final SharedPreferences.Editor edit = preference.edit();
							edit.putString(appName, versionName);
							edit.commit();
						}
					});
					versionSavingThread.start();
				}	
				registerSystemDialogReceiver();
				// Runs after the receiver is set up; action is not null here because every branch
				// above assigns one.
				execute(action, TiaraParams.getDefaultTiaraParams());
			} catch (Exception e) {
				log.error(null, e);
			}
    	}
	}

	private String buildTiaraUrl(String action, TiaraParams params) {
		// Params are appended in a fixed order: param1 is the device id, param2
		// "Android|<release>", param3 the action, param4 "<service name or
		// appName>|<versionName>", param5 the device model, then the library version.
		StringBuilder builder = new StringBuilder();

		try {
			String internalParam1 = getDeviceId(context);
			String internalParam2 = String.format("Android|%s", Build.VERSION.RELEASE);
			String internalParam3 = action;
			String internalParam4 = TextUtils.isEmpty(params.getServiceName()) ? appName : params.getServiceName();
			String internalParam5 = Build.MODEL;
			String libraryVersion = MobileLibrary.getInstance().getVersion();
			
			String baseUrl = "http://track.analytics.example/queen/footsteps?url=%s";
			String url = baseUrl.format(baseUrl, URLEncoder.encode( params.getUrl(), "utf-8"));
			builder.append(url);
			builder.append("&param1=");
			builder.append(internalParam1);
			builder.append("&param2=");
			builder.append( URLEncoder.encode(internalParam2,"utf-8"));
			builder.append("&param3=");
			// The action is appended without encoding, unlike the other params.
			builder.append(internalParam3);
			builder.append("&param4=");
			// For example, service name "news" and version "2.0" give "news%7C2.0", since the bar
			// is encoded.
			builder.append(URLEncoder.encode((String.format("%s|%s", internalParam4, this.versionName)), "utf-8"));
			builder.append("&param5=");
			builder.append(URLEncoder.encode(internalParam5,"utf-8"));
			builder.append("&version=");
			builder.append(URLEncoder.encode(libraryVersion, "utf-8") );
			
			// Extra parameters follow in HashMap iteration order, which is not the order in which
			// they were added.
			if(parameterMap != null && parameterMap.isEmpty() == false) {
				Iterator<String> iter = parameterMap.keySet().iterator();
				while(iter.hasNext()) {	
					String name = iter.next();
					String value = parameterMap.get(name);
					builder.append('&');
					builder.append(name);
					builder.append('=');
					builder.append(value);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// On either failure the URL built so far is returned, which may be empty or cut off
			// part-way.
			log.error("Failed to build url", e);
		} catch (NullPointerException e) {
			log.error("Failed to build url", e);
		}

		return builder.toString();
	}

	public String getAppName() {
		return this.appName;
	}

	public String getAppVersionName() {
		return this.versionName;
	}

	public Context getApplicationContext() {
		return this.context;
	}

	public int getCurrentTaskState() {
		return this.currentTaskState;
	}

    /**
     * Memory cache of the id; it is filled only when the id is read back from the preferences, not
     * when it is first computed.
     */
    private String savedDeviceId;

    /**
     * Wi-Fi MAC 주소의 MD5 해시로 만든 기기 id (저장된 값이 있으면 재사용). Where the platform gives
     * only the placeholder MAC, a random value made once per install is hashed instead.
     */
	public String getDeviceId(Context context){
        String deviceId = "0";

        // The lookup order is this cache, then the "tiara.param1" preference, then a new hash,
        // which is stored for later calls.
        if (!TextUtils.isEmpty(savedDeviceId)) {
            deviceId = savedDeviceId;
        }else {
            SharedPreferences preference = context.getSharedPreferences("net.daum.android.tiara", 0);
            deviceId = preference.getString("tiara.param1", null);
            if(!TextUtils.isEmpty(deviceId)){
                savedDeviceId = deviceId;
            }else {

                try {
                    String mac = getMacAddress(context);
                    // Current platforms give every app the same placeholder MAC, so a random
                    // value is hashed instead; the id stored below keeps it for this install.
                    if ("02:00:00:00:00:00".equals(mac))
                        mac = UUID.randomUUID().toString();
                    // With no MAC at all, "0" is returned and nothing is stored, so the next call
                    // tries again.
                    if (TextUtils.isEmpty(mac))
                        return "0";
                    else {

                        String str = String.format("%s%s", mac, "tiara");

                        MessageDigest md = MessageDigest.getInstance("MD5");
                        md.update(str.getBytes(), 0, str.length());
                        // MD5 gives 16 bytes, printed as 32 zero-padded uppercase hex digits after
                        // "MO", so the id is 34 characters long.
                        deviceId = String.format("%s%032X", "MO", new BigInteger(1, md.digest()));
                    }
                } catch (NoSuchAlgorithmException e) {
                    log.error(null, e);
                }
                // After a digest failure, deviceId is still null from the preference lookup, so
                // "0" is returned and not stored.
                if (!TextUtils.isEmpty(deviceId)) {
                    SharedPreferences.Editor edit = preference.edit();
                    edit.putString("tiara.param1", deviceId);
                    edit.commit();
                } else {
                    deviceId = "0";
                }
            }
        }
        return deviceId;
	}
	
	private String getMacAddress(Context context) {
		String wlanMac = null;
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			wlanMac = info == null ? null : info.getMacAddress();
		} catch (NullPointerException ex) {
			log.error(null, ex);
		}

		return wlanMac;
	}

	public String[] getTiaraCookies() {
		// Reads through the stored application context, so initializeEventTrack must have run; the
		// key is the app name followed by "WebTransferCookies".
		SharedPreferences preference = context.getSharedPreferences("net.daum.android.tiara", Context.MODE_PRIVATE);
		String cookies = preference.getString(getAppName() + "WebTransferCookies", "");
		// The pattern matches one backslash, the separator between cookies; an empty stored value
		// yields a one-element array holding an empty string.
		return cookies.split("\\\\");
	}

    /**
     * EventTrack 초기화 여부 리턴
     * @return
     */
	public boolean isInitEventTrack(){
		return initEventTrack;
	}

    /**
     * 초기화 여부 리턴
     * @return
     */
	public boolean isInitialized() {
		return initialized;
	}

	public void onTiaraDestroy(Context context, boolean isMainActivity) {
		if (initialized) {
			// Only a finishing main activity marks the app as background; no EXIT is sent here,
			// but the next resume will send LIVE.
			if (isMainActivity) {
				TiaraManager.getInstance().setCurrentTaskState(TiaraManager.TASK_STATE_BACKGROUND);
				if (DEBUG_ENABLE) {
					Toast.makeText(context, "BACKGROUND", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void onTiaraResume(Context context, Intent intent) {
		if (initialized) {
			// The ignore extra forces foreground first, so the check below sends nothing; it is
			// cleared so that a later resume of the same activity is tracked normally.
			if (intent != null && intent.getBooleanExtra(IGNORE_TIARA_KEY, false)) {
				currentTaskState = TiaraManager.TASK_STATE_FOREGROUND;
				intent.putExtra(IGNORE_TIARA_KEY, false);
			}
			// Reached with a non-foreground state after onTiaraDestroy, after a task check that
			// found another app on top, or after setCurrentTaskState was called from outside.
			if (currentTaskState != TiaraManager.TASK_STATE_FOREGROUND) {
				currentTaskState = TiaraManager.TASK_STATE_FOREGROUND;
				log.info("Send tiara LIVE log.");
				execute("LIVE", TiaraParams.getDefaultTiaraParams());
				if (DEBUG_ENABLE) {
					Toast.makeText(context, "LIVE LOG", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void onTiaraStop(Context context) {
		if (initialized) {
			// Stop runs when this app may be leaving the screen, so the top task is checked and
			// EXIT is sent if another app is now in front.
			checkRunningTaskInfo(context);
		}
	}

	public boolean removeParameter(String name) {
		boolean result = false;
		
		if(TextUtils.isEmpty(name) ) {
			log.info("The prameter name is empty");
		} else {
			// Returns true only when the name was present and removed; empty names and unknown
			// names give false.
			if( parameterMap != null && parameterMap.containsKey(name) ) {
				try {
					parameterMap.remove(name);
					result	= true;
				}catch(UnsupportedOperationException e) {
					log.error("Failed to remove Prameter",e);
				}
			}	
		}
		return result;
	}

	/**
     * @see TiaraManager#sendCustom(String action, TiaraParams params)
     * action을 직접 지정한 커스텀 호출
     * @param action 액션명
     * @param params 파라메터
     */
	public void sendCustom(String action, TiaraParams params) {
		execute(action, params);
	}

	/**
     * @see TiaraManager#sendDownload() 
     * action을 DOWNLOAD로 호출
     */
	public void sendDownload() {
		execute("DOWNLOAD", TiaraParams.getDefaultTiaraParams());
	}

	/**
     * @see TiaraManager#sendLive() 
     * action을 LIVE로 호출
     */
	public void sendLive() {
		execute("LIVE", TiaraParams.getDefaultTiaraParams());
	}

	/**
     * @see TiaraManager#sendUpdate() 
     * action을 UPDATE로 호출
     */
	public void sendUpdate() {
		execute("UPDATE", TiaraParams.getDefaultTiaraParams());
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setCurrentTaskState(int state) {
		currentTaskState = state;
		if (currentTaskState == TASK_STATE_FOREGROUND) {
			log.info("TASK_TATE_FOREGROUND");
		} else if (currentTaskState == TASK_STATE_BACKGROUND) {
			log.info("TASK_TATE_BACKGROUND");
		}
	}

    /**
     * Tiara WebView 쿠키 설정
     */
	public void setTiaraCookies() {
    	// Each stored cookie string is set on the WebView CookieManager under its own domain;
    	// entries that do not parse or have no domain are skipped.
    	String[] cookies = getTiaraCookies();
    	if (cookies != null) {
    		CookieManager cookieManager = CookieManager.getInstance();
    		for (int i = 0; i < cookies.length; i++) {
    			Cookie cookie = Cookie.parseCookie(cookies[i]);
    			if (cookie != null && !TextUtils.isEmpty(cookie.getDomain())) {
    				String domain = cookie.getDomain();
    				if (domain.startsWith(".")) {
    					domain = domain.substring(1);
    				}
    				if (cookie.isSecure()) {
    					domain = "https://" + domain;
    				}
    				cookieManager.setCookie(domain, cookies[i]);
    			}
    		}
    	}

	}

	/**
	 * App to App 경유 로그 전송
	 */
	public void trackAppToAppEvent() {
		if ( analysticsEventHandler != null ) {
			try {
				String url = "http://click.analytics.example/tiara.front/front/click/" + //
						String.format("?%s=%s", "referer", "http://dummy.analytics.example/mapp/") + //
						String.format("&%s=%s", "url", String.format("t__nil_logo=%s", getAppName()));
				TiaraEventTrackRunnable trackRunnable = new TiaraEventTrackRunnable(url);
				analysticsEventHandler.addTrackEvent(trackRunnable);
			} catch (Exception ex) {
				log.error("tiara app tp app url error", ex);
			}
		}
	}

	/**
	 * 캠페인에 의한 App 호출 및 Tiara로그 남기기
	 * 
	 * @param refererValue
	 *            referer 값
	 */
	public void trackCompaignEvent(String refererValue) {
		if ( analysticsEventHandler != null  && refererValue!= null) {
			try {
				TiaraCampaignTrackParamsBuilder paramBuilder = new TiaraCampaignTrackParamsBuilder();
				// The builder parses the referer; an empty resulting URL sends nothing, and the
				// builder's ruid is attached to the queued request.
				paramBuilder.resolveRefererParameters(refererValue);
				String trackUrl = paramBuilder.build();
				if ( !TiaraParams.isEmptyString(trackUrl) ) {
					TiaraEventTrackRunnable trackRunnable = new TiaraEventTrackRunnable(trackUrl);
					trackRunnable.setRuid(paramBuilder.getRuid());
					analysticsEventHandler.addTrackEvent(trackRunnable);
				}
				
			} catch (IllegalArgumentException e) {
				log.error(null, e);
			}
		}
	}


	/**
	 * Campaign에 의한 App 호출 및 Tiara 로그 전송
	 * @param trackBuilder
	 */
	public void trackCompaignEvent(TiaraCampaignTrackParamsBuilder trackBuilder) {
		if ( analysticsEventHandler != null && trackBuilder !=null) {
			try {
				String trackUrl = trackBuilder.build();
				if ( !TiaraParams.isEmptyString(trackUrl) ) {
					TiaraEventTrackRunnable trackRunnable = new TiaraEventTrackRunnable(trackUrl);
					trackRunnable.setRuid(trackBuilder.getRuid());
					analysticsEventHandler.addTrackEvent(trackRunnable);
				}
			} catch (IllegalArgumentException e) {
				log.error(null, e);
			}
		}
	}

	/**
	 * TA, 버튼 클릭,클릭 좌표 측정 로그 남기기
	 * @param trackBuilder
	 */
	public void trackEvent(TiaraEventTrackParamsBuilder trackBuilder) {
		if ( analysticsEventHandler != null && trackBuilder !=null) {
			try {
				
				String trackUrl = trackBuilder.build();
				TiaraEventTrackRunnable trackRunnable = new TiaraEventTrackRunnable(trackUrl);
				analysticsEventHandler.addTrackEvent(trackRunnable);
			} catch (IllegalArgumentException e) {
				log.error(null, e);
			}
		}
	}	

	public void uninitializeTiara(Context context ) {
		// Clearing both flags lets initializeEventTrack and initializeTiara run again; the
		// receiver is unregistered through the same application context it was registered on.
		if ( analysticsEventHandler != null ) {
			analysticsEventHandler.destroyEventHandler();
		}
		if ( systemDialogReceiver != null ) {
			this.context.unregisterReceiver(systemDialogReceiver);
			systemDialogReceiver = null;
		}
		initialized		= false;
		initEventTrack  = false;
	}

}
