/*
 * Catches uncaught Java exceptions and native-signal crashes and builds a plain-text device report
 * plus a stack trace for each. It posts both to a crash-log endpoint, or, when that post fails,
 * stores them in a hidden log folder as an encrypted info file and a plain stack file. Repeats of
 * the same trace within an hour are only counted, using a "last log" file pair under a debug
 * subfolder together with the last crash time and count kept in preferences. checkSendingCrashLog
 * later replays stored pairs and deletes the ones the server accepted. Each send runs on its own
 * thread, and the caller spins until that thread terminates.
 */
package net.daum.android.air.business;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DaumEncryption;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

/**
 * Only one instance exists, and the constructor reads the current default handler. That handler is
 * whatever was installed when getInstance first ran.
 */
public class AirExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = AirExceptionHandler.class.getSimpleName();

	/**
	 * INSTANCE ENGINE 
	 */
	static boolean isWifiConnected = false;
	/**
	 * Null until the first getDeviceInfo call, which probes the file system once and caches "true"
	 * or "false" for the rest of the process.
	 */
	private static String rootedFlag = null;

	private static AirExceptionHandler singleInstance = null;
	/**
	 * uncaughtException delegates to this handler after logging, so the handling that was in place
	 * before still runs.
	 */
	Thread.UncaughtExceptionHandler defaultHandler;
	Context mContext;

	/**
	 * CONSTANCES 
	 */
	private final static boolean TR_LOG = false;
	/**
	 * With TR_LOG false these come out as send true, file log true and wifi-only false.
	 * WRITE_FILE_LOG gates every fallback write to disk.
	 */
	private final static boolean SEND_SERVER_LOG = TR_LOG ? true : true;
	private final static boolean WRITE_FILE_LOG = TR_LOG ? false : true;
	private final static boolean WIFI_ONLY = TR_LOG ? false : false;

	/**
	 * processCustomException treats a trace as a database-file crash only if it contains
	 * DB_CRASH_TRACE_METHOD and at least one of the two titles.
	 */
	private final static String DB_CRASH_TRACE_TITLE = "android.database.sqlite.SQLiteException: file is encrypted or is not a database";
	private final static String DB_CRASH_TRACE_TITLE_2 = "android.database.sqlite.SQLiteException: unsupported file format";
	/**
	 * Used only as the header line of the report that sendDbCrashResult builds.
	 */
	private final static String DB_CRASH_LOG_TRACE_TITLE = "android.database.sqlite.SQLiteException - file is encrypted or is not a database - resolved";
	private final static String DB_CRASH_TRACE_METHOD = "android.database.sqlite.SQLiteDatabase.native_setLocale";
	/**
	 * Base name of the last-log pair, stored as last_log_info and last_log_stack inside the debug
	 * subfolder.
	 */
	private final static String LAST_LOG_FILE = "last_log";
	/**
	 * Example: a crash at time T is recorded, and the same trace at T+30 min only bumps the count.
	 * The same trace at T+2 h is sent with the old count and restarts the window.
	 */
	private final static long LOG_DUPLICATE_GAP = 3600000; //1 hr.
	
	public static AirExceptionHandler getInstance() {
		if (null == singleInstance) {
			// Needs the AirApplication instance to exist already, because its context is kept for
			// the rest of the process.
			singleInstance = new AirExceptionHandler(AirApplication.getInstance().getApplicationContext());
		}
		return singleInstance;
	}

	private AirExceptionHandler(Context context) {
		mContext = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * The report, including the blocking network send, finishes on the crashing thread before the
	 * previous handler gets the exception.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		processCustomException(ex, false);
		defaultHandler.uncaughtException(thread, ex);
	}

	/**
	 * Wraps the signal number in a RuntimeException, so the Java stack of the calling thread is
	 * what gets recorded. With isNativeCrash true, nothing is sent now; the report is only written
	 * to disk with a "JNI CRASH : true" line for checkSendingCrashLog to pick up.
	 */
	public void nativeCrashLog(int signal) {
		String crashLog = "crashed here by Signal [" + signal + "] (native trace should follow after the Java trace)";
		processCustomException(new RuntimeException(crashLog), true);
	}

	public static void processCrashLogSendServer(String response) {
		boolean isUseSendServer = false;
		try {
			// The first lookup returns the "stat" member as a string, and the second reads
			// "loggingUse" from it. Any parse failure leaves the flag false.
			String value = JsonUtil.getString(JsonUtil.getString(response, "stat"), "loggingUse");

			isUseSendServer = ValidationUtils.isSame(value, "Y");
		} catch (Exception e) {
			//NOP
		}
		// Only an exact "Y" enables server logging. Every other outcome stores false, which makes
		// later crashes skip both sending and file writing.
		AirPreferenceManager.getInstance().setCrashLogSendServer(isUseSendServer);
	}
	
	/**
	 * Reports a database recovery, and does nothing while server logging is disabled. Mask bits: 1
	 * adds the message-DB line, 2 the user-DB line, 0x10 the extra-DB line. For example, mask 3
	 * appends the first two lines.
	 */
	public  void sendDbCrashResult(int mask){
		AirPreferenceManager mPref = AirPreferenceManager.getInstance();

		if ( mPref.getCrashLogSendServer() ) {
			// The same instant is formatted twice: compactly for the file name, and with
			// milliseconds and zone for the report header.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.KOREA);
			long currentTimeMilis = System.currentTimeMillis();
			String timestampForFile = sdf.format(new Date(currentTimeMilis));
			String filename = timestampForFile + ".trace";
			sdf.applyPattern("yyyy.MM.dd HH:mm:ss.SSS Z");
			String timestamp = sdf.format(new Date(currentTimeMilis));
	
			String deviceInfo = getDeviceInfo(timestamp);
			
			String traceInfo = DB_CRASH_LOG_TRACE_TITLE + "\n\tat " + DB_CRASH_TRACE_METHOD + "\n";
			if ((mask & 1) != 0 ) {
				traceInfo += "\n\t- MESSAGE DB RESTORE OK";
			}
			if ((mask & 2) != 0 ) {
				traceInfo += "\n\t- USER DB RESTORE OK";
			}
			if ((mask & 0x10) != 0 ) {
				traceInfo += "\n\t- EXTRA DB RESTORE OK";
			}

			// The report is written to disk only when the post fails.
			if ( !sendToServer(deviceInfo, traceInfo) && WRITE_FILE_LOG) {
				writeToFile(deviceInfo, traceInfo, filename, false);
			}
		}
	}
	
	
	/**
	 * Order matters here: the previous trace is read before this method may overwrite the last-log
	 * files. The duplicate check then decides whether to count, send or also flush the previous
	 * crash. Every branch ends in unInitialize.
	 */
	private void processCustomException(Throwable ex, boolean isNativeCrash) {
		// 현재 시간을 시/분/초와 함께.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.KOREA);
		long currentTimeMilis = System.currentTimeMillis();
		String timestampForFile = sdf.format(new Date(currentTimeMilis));
		String filename = timestampForFile + ".trace";
		
		sdf.applyPattern("yyyy.MM.dd HH:mm:ss.SSS Z");
		String timestamp = sdf.format(new Date(currentTimeMilis));
	
		Writer stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		ex.printStackTrace(printWriter);
	
		String deviceInfo = getDeviceInfo(timestamp);
		// The stack text is taken from the StringWriter before the PrintWriter is closed.
		String traceInfo = stackTrace.toString();
		printWriter.close();
		
		// 이전 Crash 로그 얻어오기
		String traceInfoFile = getLastLogTrace();
	
		AirPreferenceManager mPref = AirPreferenceManager.getInstance();

		// This check applies only on the ECLAIR_MR1_2_1 SDK. It just sets a preference flag, and
		// the report itself still follows the normal path below.
		if ( AirDeviceManager.getInstance().getSDKVersion() == AirDeviceManager.SDK.ECLAIR_MR1_2_1
				&& ValidationUtils.isContains(traceInfo, DB_CRASH_TRACE_METHOD)
				&& (ValidationUtils.isContains(traceInfo, DB_CRASH_TRACE_TITLE) || ValidationUtils.isContains(traceInfo, DB_CRASH_TRACE_TITLE_2) ) ) {
			mPref.setCrashLogDbFileCrashFlag(true);
			
		}
	
		// Crash 파일을 보낼 것이냐?
		if (!mPref.getCrashLogSendServer()) {
			// With server logging off, nothing is sent or written. The argument is false when the
			// trace mentions SQLiteException and true otherwise, the same rule used at every
			// unInitialize call here.
			AirApplication.getInstance().unInitialize(ValidationUtils.isContains(traceInfo, "SQLiteException") ? false : true);
		} else {
			boolean bSetverSendResult = false;
	
			// same trace as the last crash
			if (ValidationUtils.isSame(traceInfoFile, traceInfo)) {
				// Within the hour the count is bumped and the method returns without sending or
				// writing. The stored time is not updated, so the window runs from the first crash
				// of the series.
				if (mPref.getLastCrashTime() + LOG_DUPLICATE_GAP >= currentTimeMilis) {
					int cnt = mPref.getLastCrashCnt();
					mPref.setLastCrashCnt(++cnt);
	
					AirApplication.getInstance().unInitialize(ValidationUtils.isContains(traceInfo, "SQLiteException") ? false : true);
					return;
				} else {
					// Past the window, this report carries the count of the earlier series, then
					// the count and time restart at 1 and now. Control falls through to the send
					// below.
					deviceInfo += "LOG COUNT : ";
					deviceInfo += mPref.getLastCrashCnt();
					deviceInfo += "\n";
	
					mPref.setLastCrashCnt(1);
					mPref.setLastCrashTime(currentTimeMilis);
				}
			}
			// 최종 Crash 시간과 달라도 Count가 1회 이상이면, 두번째 이전꺼의 Crash를 전송
			else {
				// A new trace arrives while the previous one had repeated, for example count 4.
				// The stored previous report is flushed first with "LOG COUNT : 4", before the
				// last-log files are replaced.
				if (mPref.getLastCrashCnt() > 1) {
					String deviceInfoFile = getLastLogDevice();
					// The "_dup" suffix keeps this file separate from the current crash's file,
					// which shares the same timestamp.
					String filenameDuplicate = timestampForFile + "_dup.trace";
	
					if (!ValidationUtils.isEmpty(deviceInfoFile) && !ValidationUtils.isEmpty(traceInfoFile)) {
						deviceInfoFile += "LOG COUNT : ";
						deviceInfoFile += mPref.getLastCrashCnt();
						deviceInfoFile += "\n";
	
						// Native crashes skip the send. Their copy gets the JNI marker and goes
						// only to disk.
						if (!bSetverSendResult && !isNativeCrash) {
							bSetverSendResult = sendToServer(deviceInfoFile, traceInfoFile);
						}
	
						if (isNativeCrash) {
							deviceInfoFile += "JNI CRASH : true" + "\n";
						}
						
						if (WRITE_FILE_LOG && !bSetverSendResult) {
							writeToFile(deviceInfoFile, traceInfoFile, filenameDuplicate, false);
						}
					}
				}
	
				// The current crash becomes the new reference for duplicate detection, with count
				// 1 starting now.
				writeLastLogToFile(deviceInfo, traceInfo);
	
				mPref.setLastCrashCnt(1);
				mPref.setLastCrashTime(currentTimeMilis);
				// The current report is always attempted on its own, whatever happened to the
				// flushed duplicate.
				bSetverSendResult = false;
			}
			
			if (!bSetverSendResult && !isNativeCrash) {
				bSetverSendResult = sendToServer(deviceInfo, traceInfo);
			}
	
			// The marker is added after the send attempt, so only the file copy carries it;
			// checkSendingCrashLog looks for it there.
			if (isNativeCrash) {
				deviceInfo += "JNI CRASH : true" + "\n";
			}
			if (WRITE_FILE_LOG && !bSetverSendResult) {
				writeToFile(deviceInfo, traceInfo, filename, false);
			}
			AirApplication.getInstance().unInitialize(ValidationUtils.isContains(traceInfo, "SQLiteException") ? false : true);
		}
	}

	/**
	 * Builds "KEY : value" lines ending with an ADDITIONAL INFO line. Most probes sit in their own
	 * try block, so a failed one leaves its default of 0 or an empty string. As side effects it
	 * updates isWifiConnected and fills the cached rootedFlag.
	 */
	public String getDeviceInfo(String timestamp) {
		StringBuffer infBuf = new StringBuffer();

		AirPreferenceManager preference = AirPreferenceManager.getInstance();
		String userId = preference.getDaumId();
		String phoneNo = preference.getPn();
		String countryCode = preference.getCountryCode();

		// With no stored number, the SIM line number is used with dashes removed. A leading "+82"
		// becomes "0", for example "+82-10-123-4567" gives "0101234567". Any other "+" number
		// leaves the field empty.
		if (ValidationUtils.isEmpty(phoneNo)) {
			try {
				// not found pn.
				TelephonyManager systemService = (TelephonyManager) mContext
				        .getSystemService(Context.TELEPHONY_SERVICE);
				String devicePhoneNumber = systemService.getLine1Number();

				if (!ValidationUtils.isEmpty(devicePhoneNumber)) {
					if (!devicePhoneNumber.startsWith("+")) {
						phoneNo = devicePhoneNumber.replace("-", "");
					} else if (devicePhoneNumber.startsWith("+82")) {
						phoneNo = devicePhoneNumber.replace("+82", "0").replace("-", "");
					}
				}
			} catch (Exception e) {
				// NOP.
			}

		} else {
			// A stored number gets its country code prefixed unless the code is empty or "+82".
			// For example, "+1" and "5551234" give "+15551234".
			if (!ValidationUtils.isEmpty(countryCode) &&
            	!ValidationUtils.isSame(countryCode, "+82")) {
				phoneNo = countryCode + phoneNo;
			}
		}

		// Device Information.
		String deviceId = "", sdkVersion = "", appVersion = "", carrier = "";
		long memoryLimit = 0, memoryTotal = 0, memoryFree = 0, memoryNative = 0, memoryNTotal = 0, memoryInternalFree = 0;
		int signature = 0, density = 0;

		deviceId = AirDeviceManager.getInstance().getManufacturerName() + "__"
				+ AirDeviceManager.getInstance().getDeviceName();
		sdkVersion = AirDeviceManager.getInstance().getSDKVersionName() + "__" + Build.DISPLAY;

		try {
			String packageName = mContext.getPackageName();
			PackageManager manager = mContext.getPackageManager();
			PackageInfo pi = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			appVersion = pi.versionName;

			Signature[] sigs = pi.signatures;
			if (sigs.length > 0) {
				// The hash of the first signing certificate is reported. It stays 0 when the
				// package has no signatures.
				signature = sigs[0].hashCode();
			} else {
				signature = 0;
			}
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "unknown";
		}
		// The literal suffix is appended even on lookup failure, which gives "unknown.5A191".
		appVersion += ".";
		appVersion += "5A191";
		carrier = AirDeviceManager.getInstance().getCarrierName();

		try {
			memoryNative = Debug.getNativeHeapAllocatedSize();
			memoryNTotal = Debug.getNativeHeapSize();
		} catch (Exception e) {
			// NOP
		}

		try {
			memoryTotal = Runtime.getRuntime().totalMemory();
			memoryFree = Runtime.getRuntime().freeMemory();
			memoryLimit = Runtime.getRuntime().maxMemory();
		} catch (Exception e) {
			// NOP
		}

		// getInternal Storage Free Space
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Free bytes are available blocks times block size, for example 1000 blocks of 4096
			// bytes give 4096000.
			memoryInternalFree = (availableBlocks * blockSize);
		} catch (Exception e) {
			// NOP
		}

		// Runs only while the cache is empty. The first listed path that exists as a regular file
		// marks the device as rooted.
		if (ValidationUtils.isEmpty(rootedFlag)) {
			boolean isRootingFlag = false;
			try {
				//Rooting Verification
				String[] RootFilesPath = {
						"/system/bin/su",
						"/system/xbin/su",
						"/system/app/SuperUser.apk",
						"/data/data/com.noshufou.android.su" };

				for (int i = 0; i < RootFilesPath.length; i++) {
					File rootingFile = new File(RootFilesPath[i]);
					if (rootingFile != null &&
					    rootingFile.exists() &&
					    rootingFile.isFile()) {
						isRootingFlag = true;
						break;
					}
				}
			} catch (Exception e) {
				// NOP.
			}

			if (isRootingFlag) {
				rootedFlag = "true";
			} else {
				rootedFlag = "false";
			}
		}

		density = mContext.getResources().getDisplayMetrics().densityDpi;
		String netType = "";
		// Reports the active network's type name, or "UnKnown" when there is none, and refreshes
		// isWifiConnected to match.
		NetworkInfo netInfo = AirApplication.getInstance().getActiveConnectedNetworkInfo();
		if (netInfo != null) {
			netType = netInfo.getTypeName();
			isWifiConnected = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
		} else {
			netType = "UnKnown";
			isWifiConnected = false;
		}
		String marketType = "am";
		String buildMode = "release";

		infBuf.append("DATE TIME : ");
		infBuf.append(timestamp);
		infBuf.append("\n");
		infBuf.append("USER ID : ");
		infBuf.append(userId);
		infBuf.append("\n");
		infBuf.append("PHONE NO : ");
		infBuf.append(phoneNo);
		infBuf.append("\n");
		infBuf.append("DEVICE : ");
		infBuf.append(deviceId);
		infBuf.append("\n");
		infBuf.append("SDK VERSION : ");
		infBuf.append(sdkVersion);
		infBuf.append("\n");
		infBuf.append("APP VERSION : ");
		infBuf.append(appVersion);
		infBuf.append("\n");
		infBuf.append("MARKET TYPE : ");
		infBuf.append(marketType);
		infBuf.append("\n");
		infBuf.append("CARRIER : ");
		infBuf.append(carrier);
		infBuf.append("\n");
		infBuf.append("NETWORK TYPE : ");
		infBuf.append(netType);
		infBuf.append("\n");
		infBuf.append("MEMORY LIMIT : ");
		infBuf.append(memoryLimit);
		infBuf.append("\n");
		infBuf.append("MEMORY TOTAL : ");
		infBuf.append(memoryTotal);
		infBuf.append("\n");
		infBuf.append("MEMORY FREE : ");
		infBuf.append(memoryFree);
		infBuf.append("\n");
		infBuf.append("MEMORY NATIVE : ");
		infBuf.append(memoryNative);
		infBuf.append("\n");
		infBuf.append("MEMORY N_TOTAL : ");
		infBuf.append(memoryNTotal);
		infBuf.append("\n");
		infBuf.append("SIGNATURE : ");
		infBuf.append(signature);
		infBuf.append("\n");
		infBuf.append("DENSITY DPI : ");
		infBuf.append(density);
		infBuf.append("\n");
		infBuf.append("BUILD MODE : ");
		infBuf.append(buildMode);
		infBuf.append("\n");
		infBuf.append("ADDITIONAL INFO : ");
		infBuf.append("[INTERNAL FREE] : ");
		infBuf.append(memoryInternalFree);
		infBuf.append(" , ");
		infBuf.append("[ROOTED] : ");
		infBuf.append(rootedFlag);
		infBuf.append(" , [lang] : ");
		// Locale and sub-locale are concatenated with no separator between them.
		infBuf.append("" + AirLocaleManager.getInstance().getCurrentLocale() + AirLocaleManager.getInstance().getCurrentLocaleSub());
		infBuf.append("\n");

		return infBuf.toString();
	}

	/*
	 * Hidden 파일 생성 Rule.
	 * ${TIMESTAMP}_info => device info file
	 * ${TIMESTAMP}_stack => stack trace INFO File  
	 */
	private static void writeToFile(String device, String trace, String filename, boolean isDebug) {
		// Silently does nothing without usable external storage or an encryption object from the
		// application.
		if (!ValidationUtils.canUseSdcard()) {
			return;
		}

		AirApplication mAirApplication = AirApplication.getInstance();
		DaumEncryption encriptor = mAirApplication.getDaumEncryption();
		if (null == encriptor) {
			return;
		}

		String filePath = null;
		String logFolderString = null;
		
		// The name gets "_info" and "_stack" suffixes, so "<timestamp>.trace" becomes
		// "<timestamp>.trace_info" and "<timestamp>.trace_stack".
		filePath = C.Value.INVISIBLE_LOG_FOLDER_PATH + filename;


		Writer writer = null;
		Writer writer2 = null;
		try {
			logFolderString = C.Value.INVISIBLE_LOG_FOLDER_PATH;
			File logFolder = new File(logFolderString);
			if (logFolder != null) {
				if (!logFolder.exists()) {
					logFolder.mkdirs();
				}
			}

			String encryptString = encriptor.Encryt(device);
			// An unchanged result is taken as a failed encryption, and then neither file is
			// created. When it succeeds, the device info is stored encrypted and the trace in
			// plain text, both overwriting any existing file.
			if (!encryptString.equals(device)) {
				//분리.
				writer = new BufferedWriter(new FileWriter(filePath+"_info", false));
				writer2 = new BufferedWriter(new FileWriter(filePath+"_stack", false));
				writer.write(encryptString);
				writer.flush();
				
				writer2.write(trace);
				writer2.flush();
			}
		} catch (IOException e) {
			//NOP
		} finally {
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException e) {
					//NOP
				}
			}
			if (null != writer2) {
				try {
					writer2.close();
				} catch (IOException e) {
					//NOP
				}
			}
		}
	}

	/**
	 * Starts SendLogRunner on a new thread and spins until its state is TERMINATED, then returns
	 * the runner's flag. The flag is true only if the request threw nothing.
	 */
	private static boolean sendToServer(String device, String trace) {
		boolean mResult = false;

		SendLogRunner sendLogRunner = new SendLogRunner(device, trace);
		Thread thread = new Thread(sendLogRunner);
		thread.start();

		// busy-wait until the sender thread finishes
		while (thread.getState() != Thread.State.TERMINATED) {
		}

		if (sendLogRunner.getResult()) {
			mResult = true;
		} else {
			mResult = false;
		}

		return mResult;
	}

	/**
	 * Keys read through Settings.System, while the next list is read through Settings.Secure.
	 */
	private final static String[] settingItemList = {
			"always_finish_activities" };

	private final static String[] settingItemListSecure = {
			"adb_enabled",
			"background_data",
			"default_input_method",
			"enabled_input_methods",
			"location_providers_allowed" };

	/**
	 * Each key becomes "key : [value]", and an absent value prints as null. Any Exception or Error
	 * replaces the whole output with a single message line.
	 */
	public static String getDeviceSettings() {
		String item, value;
		StringBuffer deviceSettings = new StringBuffer();

		try {
			ContentResolver cr = AirApplication.getInstance().getContentResolver();

			deviceSettings.append("[DEVICE SETTINGS]\n");
			for (String settingItem : settingItemList) {
				item = settingItem;
				value = Settings.System.getString(cr, item);

				deviceSettings.append(item);
				deviceSettings.append(" : [");
				deviceSettings.append(value);
				deviceSettings.append("]\n");
			}
			for (String settingItem : settingItemListSecure) {
				item = settingItem;
				value = Settings.Secure.getString(cr, item);

				deviceSettings.append(item);
				deviceSettings.append(" : [");
				deviceSettings.append(value);
				deviceSettings.append("]\n");
			}
		} catch (Exception e) {
			return "EXCEPTION : " + e.toString();
		} catch (Error e) {
			return "ERROR : " + e.toString();
		}

		return deviceSettings.toString();
	}

	/**
	 * Lists one system feature name per line under a header. Any failure returns only the
	 * exception text.
	 */
	public static String getDeviceFeatures() {
		StringBuffer availableFeatures = new StringBuffer();
		try {
			PackageManager manager = AirApplication.getInstance().getPackageManager();
			FeatureInfo[] featuresList = manager.getSystemAvailableFeatures();

			availableFeatures.append("[DEVICE FEATURES]\n");
			for (FeatureInfo f : featuresList) {
				availableFeatures.append(f.name);
				availableFeatures.append("\n");
			}
		} catch (Exception e) {
			return "EXCEPTION : " + e.toString();
		} catch (Error e) {
			return "ERROR : " + e.toString();
		}

		return availableFeatures.toString();
	}

	/**
	 * Counts and lists launcher activities rather than distinct packages, so an app with two
	 * launcher entries appears twice.
	 */
	public static String getDeviceApplications() {
		StringBuffer installedPackage = new StringBuffer();
		try {
			String version = "";
			PackageInfo info = null;
			PackageManager manager = AirApplication.getInstance().getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			CharSequence title;
			String pkgName;
			List<ResolveInfo> resolveInfos;

			resolveInfos = manager.queryIntentActivities(mainIntent, 0);

			installedPackage.append("Installed Package Count : ");
			installedPackage.append(resolveInfos.size());
			installedPackage.append("\n");

			for (int i = 0, iend = resolveInfos.size(); i < iend; i++) {
				ResolveInfo ri = resolveInfos.get(i);

				pkgName = ri.activityInfo.applicationInfo.packageName;
				title = ri.loadLabel(manager);

				// Entries without FLAG_SYSTEM are labelled "installed" and the rest "preloaded".
				// FLAG_EXTERNAL_STORAGE picks "external" over "internal".
				boolean thirdPartyFlag = ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
				boolean isExternalApp = ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);

				try {
					// A failed version lookup prints "null" for that entry and does not stop the
					// listing.
					info = manager.getPackageInfo(pkgName, 0);
					version = info.versionName;
				} catch (Exception e) {
					version = "null";
				}

				installedPackage.append("[");
				installedPackage.append(title);
				installedPackage.append("] - ");
				installedPackage.append(pkgName);
				installedPackage.append(" : ");
				installedPackage.append(version);
				installedPackage.append(" : ");
				if (thirdPartyFlag) {
					installedPackage.append(" installed ");
				} else {
					installedPackage.append(" preloaded ");
				}
				installedPackage.append(" : ");
				if (isExternalApp) {
					installedPackage.append(" external ");
				} else {
					installedPackage.append(" internal ");
				}
				installedPackage.append("\n");
			}
		} catch (Exception e) {
			return "EXCEPTION : " + e.toString();
		} catch (Error e) {
			return "ERROR : " + e.toString();
		}

		return installedPackage.toString();
	}

	/**
	 * Forces the wifi flag true, then scans only the top level of the log folder, which skips the
	 * debug subfolder and its last-log pair. Each pair that decrypts is sent with "FILE LOG :
	 * true" and deleted on success. Orphaned halves and files with unknown suffixes are deleted.
	 */
	public static void checkSendingCrashLog() {
		isWifiConnected = true;

		if (WRITE_FILE_LOG && isWifiConnected && ValidationUtils.canUseSdcard()) {
			AirApplication mAirApplication = AirApplication.getInstance();
			DaumEncryption encriptor = mAirApplication.getDaumEncryption();
			if (null == encriptor) {
				return;
			}

			File dir = new File(C.Value.INVISIBLE_LOG_FOLDER_PATH);
			File[] fileList = dir.listFiles();
			if (fileList == null) {
				return;
			}

			for (int i = 0; i < fileList.length; i++) {

				if (fileList[i].isDirectory() == false) {
					String infoFile = fileList[i].getAbsolutePath();
					
					if ( infoFile.endsWith("_info") ){
						// Stripping the five characters of "_info" turns "a.trace_info" into
						// "a.trace_stack".
						String stackFile = infoFile.substring(0,infoFile.length()-5) + "_stack";
						if(FileUtils.isExistFile(stackFile))
						{
							BufferedReader reader = null;
							BufferedReader reader2 = null;
							try {
								reader = new BufferedReader(new FileReader(infoFile));
								reader2 = new BufferedReader(new FileReader(stackFile));
	
								StringBuffer stack = new StringBuffer();
								//info랑 stack 분리.
								String line = "";
								String encryptString = "";
								
								while( (line = reader.readLine()) != null)
								{
									// Line breaks are dropped while joining the info file before
									// decryption.
									encryptString += line;
								}
								
								String info = encriptor.Decryt(encryptString);
								// Decryption that returns its input unchanged counts as failure.
								// The pair is then left on disk untouched.
								if (!info.equals(encryptString)) {
									while( (line = reader2.readLine()) != null)
									{
										stack.append(line);
										stack.append("\n");
									}
									
									if( ValidationUtils.isContains(info, "JNI CRASH")){// JNI 인경우, 얘들도 동기화 되어야 하지 않겠니? 파일에.
										int index = infoFile.lastIndexOf("/");
										if(index!=-1)
										{
											String logFileName = infoFile.substring(index+1);
											// The rewrite uses the same base name, so writeToFile
											// overwrites this pair in place with the decrypted
											// info, which still carries the JNI marker,
											// re-encrypted.
											logFileName = logFileName.substring(0,logFileName.length()-5);
											writeToFile(info, stack.toString(),logFileName, false);//파일생성.
										}
									}
									
									info +="FILE LOG : true" +"\n";
									
									// Both files are removed only after a successful send.
									// Otherwise they stay for the next call.
									if ( sendToServer(info, stack.toString()) ) {
										FileUtils.deleteFile(infoFile);
										FileUtils.deleteFile(stackFile);
									}
								}
							} catch (IOException e) {
								// NOP
							} finally {
								if (null != reader) {
									try {
										reader.close();
									} catch (IOException e) {
										// NOP
									}
								}
								if (null != reader2) {
									try {
										reader2.close();
									} catch (IOException e) {
										// NOP
									}
								}
							}
							
							
						}else{
							FileUtils.deleteFile(infoFile);
						}
					}else if ( infoFile.endsWith("_stack")){
						// Stripping the six characters of "_stack" finds the partner info file. A
						// stack file without one is deleted.
						if(!FileUtils.isExistFile(infoFile.substring(0,infoFile.length()-6) + "_info"))
						{
							FileUtils.deleteFile(infoFile);
						}
					}else{// files without a known suffix are deleted
						FileUtils.deleteFile(infoFile);
					}
				}
			}
		}
	}

	/*
	 * last_log_info File
	 * last_log_stack File 
	 */
	private static void writeLastLogToFile(String device, String trace) {
		// Works like writeToFile, but uses the fixed last_log name inside the debug subfolder and
		// creates both folder levels. Each call replaces the previous last-log pair.
		if (!ValidationUtils.canUseSdcard()) {
			return;
		}

		AirApplication mAirApplication = AirApplication.getInstance();
		DaumEncryption encriptor = mAirApplication.getDaumEncryption();
		if (null == encriptor) {
			return;
		}

		String filePath = null;
		String logFolderString = null;

		filePath = C.Value.INVISIBLE_LOG_FOLDER_PATH + "debug/" + LAST_LOG_FILE;

		Writer writer = null;
		Writer writer2 = null;
		try {
			logFolderString = C.Value.INVISIBLE_LOG_FOLDER_PATH;
			File logFolder = new File(logFolderString);
			if (logFolder != null) {
				if (!logFolder.exists()) {
					logFolder.mkdirs();
				}
			}

			logFolderString = C.Value.INVISIBLE_LOG_FOLDER_PATH + "debug/";
			logFolder = new File(logFolderString);
			if (logFolder != null) {
				if (!logFolder.exists()) {
					logFolder.mkdirs();
				}
			}			
			
			//암호화.
			String encryptString = encriptor.Encryt(device);

			if (!encryptString.equals(device)) {
				//분리.
				writer = new BufferedWriter(new FileWriter(filePath+"_info", false));
				writer2 = new BufferedWriter(new FileWriter(filePath+"_stack", false));
				
				writer.write(encryptString);
				writer.flush();
				
				writer2.write(trace);
				writer2.flush();				
			}
		} catch (IOException e) {
			//NOP
		} finally {
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException e) {
					//NOP
				}
			}
			if (null != writer2) {
				try {
					writer2.close();
				} catch (IOException e) {
					//NOP
				}
			}
		}
	}

	/*
	 * last_log File Read
	 * Device Info Line Only
	 */
	private String getLastLogDevice() {
		// Returns null when there is no encryption object, the file is missing, or decryption
		// returns its input unchanged.
		String filePath = C.Value.INVISIBLE_LOG_FOLDER_PATH + "debug/" + LAST_LOG_FILE;

		BufferedReader reader = null;
		String info = null;
		DaumEncryption encriptor = AirApplication.getInstance().getDaumEncryption();
		if (null == encriptor) {
			return null;
		}

		try {
			String encryptString = "";
			reader = new BufferedReader(new FileReader(filePath+"_info"));
			String line = "";
			while( (line = reader.readLine()) != null)
			{
				encryptString += line;
			}
					
			info = encriptor.Decryt(encryptString);			
			if (info.equals(encryptString)) {
				info = null;
			}		
		} catch (IOException e) {
			// NOP
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					// NOP
				}
			}
		}

		return info;
	}

	/*
	 * last_log File Read
	 * stack Trace Info Line Only 
	 */
	private String getLastLogTrace() {
		// Re-adds "\n" after every line. A missing or empty file yields null.
		String filePath = C.Value.INVISIBLE_LOG_FOLDER_PATH + "debug/" + LAST_LOG_FILE;

		BufferedReader reader = null;
		String info = null;

		try {
			String line = "";
			reader = new BufferedReader(new FileReader(filePath+"_stack"));
			StringBuffer trace = new StringBuffer();
			while( (line = reader.readLine()) != null)
			{
				trace.append(line);
				trace.append("\n");
			}
			
			if (trace.length() > 0) {
				info = trace.toString();
			}
		} catch (IOException e) {
			// NOP.
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					// NOP
				}
			}
		}

		return info;
	}

	/**
	 * INNER CLASSES 
	 */
	private static class SendLogRunner implements Runnable {
		/**
		 * Written on the sender thread. sendToServer reads it only after that thread has
		 * terminated.
		 */
		private boolean mResult = false;
		private String mDevice;
		private String mTrace;

		public SendLogRunner(String device, String trace) {
			this.mDevice = device;
			this.mTrace = trace;
		}

		public boolean getResult() {
			return mResult;
		}

		/**
		 * Posts the device report as "desc" and the trace as "trace". Success means only that
		 * request() returned without throwing, and the response is not inspected.
		 */
		@Override
    public void run() {
			try {
				AirHttpClient httpClient =
					AirHttpClientManager.getInstance().
					getHttpClient(NetworkC.Url_Pnokeyo.CLIENT_EXCEPTION_LOG, "POST");
				httpClient.setParameter("desc", mDevice);
				httpClient.setParameter("trace", mTrace);
				httpClient.request();

				mResult = true;
			} catch (Exception e) {
				// NOP
			}
		}
	}
}
