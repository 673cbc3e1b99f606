/*
 * Caches and persists the app's settings in the default SharedPreferences, and addresses each
 * setting by the resource id of its key string. One instance is built when the class loads. It
 * keeps an in-memory map from resource id to value; every getter fills the map on its first read,
 * and every setter updates the map before anything reaches disk. Setters take one of two paths:
 * setValueImmediately puts the value into the shared editor and commits on the caller's thread,
 * while setValueAsynchronously only queues the id for PreferenceQueueRunner. That background
 * thread copies queued values into the same editor and commits once the queue has stayed empty for
 * 0.3 s. A few values are wrapped with DaumEncryption or a marker prefix, and the cookie getter
 * applies an expiry.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.daum.android.air.R;
import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DaumEncryption;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.voip20.AirVoipAudioManager;

public class AirPreferenceManager {
	/**
	 * 3 * 60 * 60 * 1000 = 10,800,000 ms. getDaumCookie adds this to the stored update time to
	 * decide whether the cookie is still returned.
	 */
	private static final long DAUM_COOKIE_VALIDATION_PERIOD = 3 * 60 * 60 * 1000; // 3H
	private static final String FILTER = "mypeople";
	private static final String TAG = AirPreferenceManager.class.getSimpleName();
	private static final boolean TR_LOG = false;
	/**
	 * Built during class initialization through createInstance. AirApplication.getInstance() must
	 * therefore already return the application before any code first touches this class.
	 */
	private static final AirPreferenceManager mSingleton = createInstance();
	/**
	 * Guards only the read-then-increment pair in getClientSequence. The cache map has its own
	 * guard, the instance lock, which each helper takes separately inside this lock.
	 */
	private final Object mClientSeqLock = new Object();

	/**
	 * Turns each integer resource id into the key string stored in SharedPreferences, and gives
	 * access to system services.
	 */
	private Context mContext;
	private SharedPreferences mSharedPreference;
	/**
	 * One Editor serves every write path. Immediate setters commit it directly, and the queue
	 * runner stages puts on it and commits later, so a commit from either side also writes
	 * whatever the other side has staged.
	 */
	private SharedPreferences.Editor mEditor;

	/**
	 * Keyed by the string resource id of the preference key. It holds the latest value set or
	 * read, null included, and is read and written only inside blocks synchronized on this
	 * instance.
	 */
	private final HashMap<Integer, Object> mPreferenceContainer = new HashMap<Integer, Object>();
	/**
	 * Holds resource ids of values changed by setValueAsynchronously that have not yet been copied
	 * into the editor. The same id can appear more than once, and each entry writes whatever the
	 * map holds at the moment it is taken.
	 */
	private final LinkedBlockingQueue<Integer> mPreferenceQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * Each construction starts its own runner thread, which loops forever on mPreferenceQueue.
	 * getInstance hands out only the instance made at class load.
	 */
	public AirPreferenceManager(Context context) {
		mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mSharedPreference.edit();
		mContext = context;

		// Started after mEditor and mContext are assigned, because the runner uses both whenever
		// it writes out a queued value. Thread.start makes those assignments visible to the new
		// thread.
		new Thread(new PreferenceQueueRunner()).start();
	}

	/**
	 * Uses the application context, since this runs from the static initializer and has no caller
	 * to supply a context.
	 */
	private static AirPreferenceManager createInstance() {
		return new AirPreferenceManager(AirApplication.getInstance().getApplicationContext());
	}

	public static AirPreferenceManager getInstance() {
		return mSingleton;
	}

	/**
	 * Wipes every stored preference except the seven listed in getCurrentKeepValues. Keep values
	 * are read through the getters, so a key that was never stored is written back with its getter
	 * default; for example, an unset app version becomes "0.0.0". Pending queued ids are dropped.
	 * After a 0.5 s pause the cache is emptied and the editor cleared, the keep values are put
	 * back, and a single commit applies both the clear and the puts.
	 */
	public void fullResetPreferences() {
		// Must run before the cache is cleared, because the getters answer from the cache first
		// and would otherwise fall back to disk or defaults.
		ArrayList<Pair<Integer, Object>> values = getCurrentKeepValues();
		// Queued ids for asynchronous changes made before the reset are discarded here, so those
		// changes are not written out.
		mPreferenceQueue.clear();
		// The pause is longer than the 0.3 s the runner sleeps after draining the queue before it
		// commits.
		SystemClock.sleep(500); // 0.5sec
		synchronized (this) {
			mPreferenceContainer.clear();
		}
		// At commit time Editor.clear() is applied before any puts, whatever the call order, so
		// the keep values put by setKeepValues survive the clear.
		mEditor.clear();

		setKeepValues(values);
		// The only commit in this method; it removes the old file contents and writes the keep
		// values in one step.
		mEditor.commit();

		// After the commit, state held by two other managers is reset too: the app icon badge is
		// re-enabled and the cached friend recommendation list is emptied.
		AirNotificationManager.getInstance().setAppIconBadgeEnable(true);
		RecommendFriendsCacheManager.getInstance().clearRecommendList();
	}

	/**
	 * Clears the account and session values tied to a phone number registration, without the full
	 * wipe of fullResetPreferences. Phone number, key, auth, PIN, Daum id and password, email id,
	 * cookie and channel id are committed at once. The country code, badge counts, login time,
	 * location clause, WAS TCP settings and the remaining values go through the queue, so the
	 * cache shows them at once and the disk gets them at the runner's next commit.
	 */
	public void resetPreferencesForPhoneAuth() {
		setPn(null);
		setCountryCode(null);
		setKey(null);
		setAuth(null);
		// A null PIN is stored as null, because setPin maps any empty PIN to null before any
		// encoding.
		setPin(null);
		setDaumId(null);
		// With no encryptor available this stores null. With an encryptor, whatever Encryt returns
		// for null is stored.
		setDaumpw(null);
		setEmailId(null);
		setCookie(null);
		setChannelId(null);
		setDaumCookie(null);
		setFriendBadgeCount(0);
		setMessageBadgeCount(0);
		setAddFriendBadgeCount(0);
		setLastLoginTime(0);
		setLocationInfoClauseAgree(false);
		// Restores the retry interval to 30,000 ms, the same value getGCMRegistrationRetryInterval
		// returns as its default.
		setGCMRegistrationRetryInterval(30 * 1000); //30sec
		AirNotificationManager.getInstance().setAppIconBadgeEnable(true);
		RecommendFriendsCacheManager.getInstance().clearRecommendList();
		setInvitePopupDt(null);
		setBuddyStatusLastSyncVer(null);
		setWASTCPHost(null);
		setWASTCPPort(0);
		setWASTCPToken(null);
		setWASTCPUse(false);
		setMarketReferrer(null);
	}

	/**
	 * Lists the preferences that fullResetPreferences preserves, as pairs of key resource id and
	 * current value. Values come from the public getters, so a pair holds the getter's default
	 * when nothing is stored yet. The boxed type of each value later decides which put method
	 * setKeepValues uses.
	 */
	private ArrayList<Pair<Integer, Object>> getCurrentKeepValues() {
		ArrayList<Pair<Integer, Object>> list = new ArrayList<Pair<Integer, Object>>();
		list.add(new Pair<Integer, Object>(R.string.preference_key_app_version, getAppVersion()));
		list.add(new Pair<Integer, Object>(R.string.preference_key_message_sync_migration_complete, getMessageSyncMigrationComplete()));
		list.add(new Pair<Integer, Object>(R.string.preference_key_group_talkroom_migration, getGroupTalkroomMigrationFlag()));
		list.add(new Pair<Integer, Object>(R.string.preference_key_home_launcher_shortcut_installed, getHomeLauncherShortcutInstalled()));
		list.add(new Pair<Integer, Object>(R.string.preference_key_contact_account_process, getContactAccountProcess()));
		list.add(new Pair<Integer, Object>(R.string.preference_key_contact_account_sync_item_list_flag, getContactSyncItemListFlag()));
		list.add(new Pair<Integer, Object>(R.string.preference_key_font_type, getFontType()));
		return list;
	}

	/**
	 * Writes each pair into both the cache and the editor without committing; the caller must
	 * commit. A null value is put as a String. A value of any type other than String, Integer,
	 * Long or Boolean is cached but never put into the editor.
	 */
	private synchronized void setKeepValues(ArrayList<Pair<Integer, Object>> keepValues) {
		for (Pair<Integer, Object> item : keepValues) {
			final int key = item.first;
			final Object value = item.second;
			mPreferenceContainer.put(key, value);

			// Resources.getString throws if an id is not a string resource, so every key id here
			// must be one.
			final String keyString = mContext.getResources().getString(key);
			if (value instanceof String || value == null) {
				mEditor.putString(keyString, (String) value);
			} else if (value instanceof Integer) {
				mEditor.putInt(keyString, (Integer) value);
			} else if (value instanceof Long) {
				mEditor.putLong(keyString, (Long) value);
			} else if (value instanceof Boolean) {
				mEditor.putBoolean(keyString, (Boolean) value);
			}
		}
	}

	/**
	 * Updates the cache and commits this one value on the caller's thread. If the cache already
	 * holds an equal value, the method returns without writing, so repeatedly setting the same
	 * value costs no disk write. Strings and null are compared with ValidationUtils.isSame;
	 * Integer, Long and Boolean are compared as primitives. A value of any other type is neither
	 * cached nor written.
	 */
	private synchronized void setValueImmediately(int key, Object value) {
		if (mPreferenceContainer.containsKey(key)) {
			Object savedValue = mPreferenceContainer.get(key);
			if ((value instanceof String) || value == null) {
				// The saved value must itself be null or a String before it is compared, so a
				// cached number never counts as equal to a new string or null, and the write goes
				// ahead.
				if ((savedValue == null || savedValue instanceof String) && ValidationUtils.isSame((String) savedValue, (String) value)) {
					return;
				}
			} else if (savedValue != null) {
				// Compares unboxed values, so two different Integer objects that both hold 7 count
				// as equal and the write is skipped.
				if ((value instanceof Integer) && ((Integer)savedValue).intValue() == ((Integer)value).intValue()) {
					return;
				} else if ((value instanceof Long) && ((Long)savedValue).longValue() == ((Long)value).longValue()) {
					return;
				} else if ((value instanceof Boolean) && ((Boolean)savedValue).booleanValue() == ((Boolean)value).booleanValue()) {
					return;
				}
			}
		}

		// instanceof is false for null, so null takes this branch and is written with putString,
		// which removes the stored entry. Later numeric reads of that key then fall back to their
		// defaults.
		if ((value instanceof String) || value == null) {
			mPreferenceContainer.put(key, value);
			String keyString = mContext.getResources().getString(key);
			mEditor.putString(keyString, (String)value);
			// commit() writes synchronously. It also flushes any puts the queue runner has staged
			// on the shared editor but not yet committed.
			mEditor.commit();
		} else if (value instanceof Integer) {
			mPreferenceContainer.put(key, value);
			String keyString = mContext.getResources().getString(key);
			mEditor.putInt(keyString, (Integer)value);
			mEditor.commit();
		} else if (value instanceof Long) {
			mPreferenceContainer.put(key, value);
			String keyString = mContext.getResources().getString(key);
			mEditor.putLong(keyString, (Long)value);
			mEditor.commit();
		} else if (value instanceof Boolean) {
			mPreferenceContainer.put(key, value);
			String keyString = mContext.getResources().getString(key);
			mEditor.putBoolean(keyString, (Boolean) value);
			mEditor.commit();
		}
	}

	/**
	 * Updates the cache at once and leaves the disk write to PreferenceQueueRunner by queueing the
	 * key id. Getters see the new value immediately, but it reaches disk only at the runner's
	 * batched commit. The same equal-value check as setValueImmediately keeps no-op changes out of
	 * the queue. The cache is updated for a value of any type, but the runner writes only String,
	 * null, Integer, Long and Boolean values.
	 */
	private synchronized void setValueAsynchronously(int key, Object value) {
		if (mPreferenceContainer.containsKey(key)) {
			Object savedValue = mPreferenceContainer.get(key);
			if ((value instanceof String) || value == null) {
				if (ValidationUtils.isSame((String)savedValue, (String)value)) {
					return;
				}
			} else if (savedValue != null) {
				if ((value instanceof Integer) && ((Integer)savedValue).intValue() == ((Integer)value).intValue()) {
					return;
				} else if ((value instanceof Long) && ((Long)savedValue).longValue() == ((Long)value).longValue()) {
					return;
				} else if ((value instanceof Boolean) && ((Boolean)savedValue).booleanValue() == ((Boolean)value).booleanValue()) {
					return;
				}
			}
		}
		// The cache is updated before the id is queued. The runner reads the cache when it takes
		// the id, so it always writes the newest value, even when the id was queued several times.
		mPreferenceContainer.put(key, value);
		// The LinkedBlockingQueue is created without a capacity bound, so add does not block the
		// setter.
		mPreferenceQueue.add(key);
	}

	/**
	 * Returns the cached value, null included, once the key has been read or set. Otherwise it
	 * reads SharedPreferences with the given default and caches the result, so the default lives
	 * in the cache but is not written to disk. A cached null wins over defaultValue: after
	 * setStatus(null), getStatus returns null rather than "".
	 */
	private synchronized String getStringValue(int key, String defaultValue) {
		String value;
		if (mPreferenceContainer.containsKey(key)) {
			// The cast assumes the key has only ever held String values or null.
			value = (String) mPreferenceContainer.get(key);
		} else {
			value = mSharedPreference.getString(mContext.getResources().getString(key), defaultValue);
			mPreferenceContainer.put(key, value);
		}
		return value;
	}

	/**
	 * Unlike getStringValue, this treats a cached null as a miss. The value is read again from
	 * SharedPreferences with defaultValue, and the result replaces the null, so an int key that
	 * was set to null reads back as its default.
	 */
	private synchronized int getIntValue(int key, int defaultValue) {
		int value;
		if (mPreferenceContainer.containsKey(key)) {
			Object containedValue = mPreferenceContainer.get(key);
			if (containedValue != null) {
				value = (Integer) containedValue;
				return value;
			}
		}
		// The value read, default included, is cached. Later calls therefore skip
		// SharedPreferences, even if the file is changed by other code.
		value = mSharedPreference.getInt(mContext.getResources().getString(key), defaultValue);
		mPreferenceContainer.put(key, value);
		return value;
	}

	/**
	 * Follows the same miss rules as getIntValue. Example: setAuthInfoExpireTime(null) caches null
	 * and removes the stored entry, so getAuthInfoExpireTime then reads again and returns 0.
	 */
	private synchronized long getLongValue(int key, long defaultValue) {
		long value;
		if (mPreferenceContainer.containsKey(key)) {
			Object containedValue = mPreferenceContainer.get(key);
			if (containedValue != null) {
				value = (Long) containedValue;
				return value;
			}
		}
		value = mSharedPreference.getLong(mContext.getResources().getString(key), defaultValue);
		mPreferenceContainer.put(key, value);
		return value;
	}

	/**
	 * Follows the same miss rules as getIntValue. The default passed by each Boolean getter is
	 * cached on the first read.
	 */
	private synchronized boolean getBooleanValue(int key, boolean defaultValue) {
		boolean value;
		if (mPreferenceContainer.containsKey(key)) {
			Object containedValue = mPreferenceContainer.get(key);
			if (containedValue != null) {
				value = (Boolean) containedValue;
				return value;
			}
		}
		value = mSharedPreference.getBoolean(mContext.getResources().getString(key), defaultValue);
		mPreferenceContainer.put(key, value);
		return value;
	}

	/**
	 * Stores the Daum password in encoded form and commits it at once. With no encryptor, a
	 * non-null password is kept as "nonencrypted:" followed by the plain text, and null stays
	 * null. With an encryptor, Encryt's output is stored with no marker in front.
	 */
	public void setDaumpw(String daumpw) {
		DaumEncryption encriptor = AirApplication.getInstance().getDaumEncryption();
		String encrptedDaumPw;
		if (encriptor == null) {
			encrptedDaumPw = (daumpw == null) ? null : "nonencrypted:" + daumpw;
		} else {
			encrptedDaumPw = encriptor.Encryt(daumpw);
		}
		setValueImmediately(R.string.preference_key_daumpw, encrptedDaumPw);
	}

	/**
	 * Undoes setDaumpw. Text carrying the "nonencrypted:" marker loses its first 13 characters,
	 * which is the marker's length, so "nonencrypted:abc" gives "abc". Any other text is passed to
	 * Decryt, or yields "DecryptionFailed" when no encryptor is available. Nothing stored gives
	 * null.
	 */
	public String getDaumpw() {
		String result = null;
		String strEncrypedText = getStringValue(R.string.preference_key_daumpw, null);
		if (strEncrypedText != null) {
			if (ValidationUtils.isContains(strEncrypedText, "nonencrypted:")) {
				result = strEncrypedText.substring(13);
			} else {
				DaumEncryption encriptor = AirApplication.getInstance().getDaumEncryption();
				if (encriptor == null) {
					result = "DecryptionFailed";
				} else {
					result = encriptor.Decryt(strEncrypedText);
				}
			}
		}

		return result;
	}

	public void setPn(String pn) {
		setValueImmediately(R.string.preference_key_pn, pn);
	}

	public String getPn() {
		return getStringValue(R.string.preference_key_pn, null);
	}
	
	public void setPkKey(String pkKey) {
		setValueImmediately(R.string.preference_key_pk_key, pkKey);
	}

	public String getPkKey() {
		return getStringValue(R.string.preference_key_pk_key, null);
	}

	/**
	 * Unlike setDaumpw, an encrypted PIN also carries an "encrypted:" prefix. An empty or null PIN
	 * is stored as null instead of being encoded.
	 */
	public void setPin(String pin) {
		String encryptedPin;
		if(ValidationUtils.isEmpty(pin)) {
			encryptedPin = null;
		} else {
			DaumEncryption encryptor = AirApplication.getInstance().getDaumEncryption();
			if (encryptor == null) {
				encryptedPin = "nonencrypted:" + pin;
			} else {
				encryptedPin = "encrypted:" + encryptor.Encryt(pin);
			}
		}
		setValueImmediately(R.string.preference_key_pin, encryptedPin);
	}

	/**
	 * Reverses setPin by looking at the marker. The "nonencrypted:" test comes first because that
	 * marker itself contains the text "encrypted:". A stored value with neither marker is returned
	 * unchanged. With no encryptor, an encrypted value becomes "DecryptionFailed".
	 */
	public String getPin() {
		String result = null;

		String encryptedPin = getStringValue(R.string.preference_key_pin, null);
		if (encryptedPin != null) {
			if (ValidationUtils.isContains(encryptedPin, "nonencrypted:")) {
				result = encryptedPin.substring("nonencrypted:".length());
			} else if (ValidationUtils.isContains(encryptedPin, "encrypted:")) {
				// Strips the 10-character "encrypted:" prefix so that only the cipher text is
				// passed to Decryt.
				encryptedPin = encryptedPin.substring("encrypted:".length());
				DaumEncryption encryptor = AirApplication.getInstance().getDaumEncryption();
				if (encryptor == null) {
					result = "DecryptionFailed";
				} else {
					result = encryptor.Decryt(encryptedPin);
				}
			} else {
				result = encryptedPin;
			}
		}

		return result;
	}
	
	public void setName(String name) {
		setValueAsynchronously(R.string.preference_key_name, name);
	}

	/**
	 * When no name is stored, the phone number from getPn is saved as the name through the queue.
	 */
	public String getName() {
		String name = getStringValue(R.string.preference_key_name, null);
		if (ValidationUtils.isEmpty(name)) {
			setName(getPn());
		}
		return name;
	}

	public void setKey(String key) {
		setValueImmediately(R.string.preference_key_key, key);
	}

	public String getKey() {
		return getStringValue(R.string.preference_key_key, null);
	}

	public void setAuth(String auth) {
		setValueImmediately(R.string.preference_key_auth, auth);
	}

	public String getAuth() {
		return getStringValue(R.string.preference_key_auth, null);
	}

	public void setCookie(String cookie) {
		setValueImmediately(R.string.preference_key_cookie, cookie);
	}

	public String getCookie() {
		return getStringValue(R.string.preference_key_cookie, null);
	}
	
	public void setChannelId(String channelId) {
		setValueImmediately(R.string.preference_key_channel_id, channelId);
	}

	public String getChannelId() {
		return getStringValue(R.string.preference_key_channel_id, null);
	}

	/**
	 * Sequence values are queued. getLastSequence sees them at once, but they reach disk only
	 * after the runner's next commit.
	 */
	public void setLastSequence(long lastSequence) {
		setValueAsynchronously(R.string.preference_key_last_sequence, lastSequence);
	}

	public long getLastSequence() {
		return getLongValue(R.string.preference_key_last_sequence, 0);
	}

	public void setLastNotiSequence(long lastSequence) {
		setValueAsynchronously(R.string.preference_key_last_noti_sequence, lastSequence);
	}

	public long getLastNotiSequence() {
		return getLongValue(R.string.preference_key_last_noti_sequence, 0);
	}

	public void setWallpaperSkin(String theme) {
		setValueAsynchronously(R.string.preference_key_theme_name, theme);
	}

	public String getWallpaperSkin() {
		return getStringValue(R.string.preference_key_theme_name, "basic");
	}

	/**
	 * Written immediately, unlike most display settings in this class, and read with a default of
	 * 16.
	 */
	public void setFontSize(int fontSize) {
		setValueImmediately(R.string.preference_key_font_size, fontSize);
	}

	public int getFontSize() {
		return getIntValue(R.string.preference_key_font_size, 16);
	}

	public void setFontType(String value) {
		setValueAsynchronously(R.string.preference_key_font_type, value);
	}

	/**
	 * Font type is one of the values kept across fullResetPreferences.
	 */
	public String getFontType() {
		return getStringValue(R.string.preference_key_font_type, null);
	}

	public void setFontListDate(String value) {
		setValueAsynchronously(R.string.preference_key_font_list_date, value);
	}

	public String getFontListDate() {
		return getStringValue(R.string.preference_key_font_list_date, null);
	}

	public void setStartScreen(int startScreen) {
		setValueAsynchronously(R.string.preference_key_start_screen, startScreen);
	}

	public int getStartScreen() {
		return getIntValue(R.string.preference_key_start_screen, 0);
	}

	public void setReceiveRing(int receiveRing) {
		setValueAsynchronously(R.string.preference_key_receive_ring, receiveRing);
	}

	public int getReceiveRing() {
		return getIntValue(R.string.preference_key_receive_ring, 1000);
	}

	/**
	 * The deprecated ring settings keep their own keys. The two device getters default to -1 and
	 * the two ring getters default to 1000.
	 */
	@Deprecated
	public void setReceiveRingDevice(int receiveRing) {
		setValueAsynchronously(R.string.preference_key_receive_ring_device, receiveRing);
	}

	@Deprecated
	public int getReceiveRingDevice() {
		return getIntValue(R.string.preference_key_receive_ring_device, -1);
	}

	@Deprecated
	public void setReceiveCallRing(int receiveCallRing) {
		setValueAsynchronously(R.string.preference_key_receive_call_ring, receiveCallRing);
	}

	@Deprecated
	public int getReceiveCallRing() {
		return getIntValue(R.string.preference_key_receive_call_ring, 1000);
	}
	
	@Deprecated
	public void setReceiveCallRingDevice(int receiveCallRing) {
		setValueAsynchronously(R.string.preference_key_receive_call_ring_device, receiveCallRing);
	}
	
	@Deprecated
	public int getReceiveCallRingDevice() {
		return getIntValue(R.string.preference_key_receive_call_ring_device, -1);
	}
	
	public void setReceiveRingCustom(String receiveRing) {
		setValueAsynchronously(R.string.preference_key_receive_ring_custom, receiveRing);
	}

	/**
	 * The default is an android.resource URI inside this app's package; the call ring getter below
	 * has its own URI default.
	 */
	public String getReceiveRingCustom() {
		return getStringValue(R.string.preference_key_receive_ring_custom, "android.resource://net.daum.android.air/2131099662");
	}
	
	public void setReceiveCallRingCustom(String receiveCallRing) {
		setValueAsynchronously(R.string.preference_key_receive_call_ring_custom, receiveCallRing);
	}
	
	public String getReceiveCallRingCustom() {
		return getStringValue(R.string.preference_key_receive_call_ring_custom, "android.resource://net.daum.android.air/2131099653");
	}

	public void setReceiveVibrate(Boolean receiveVibrate) {
		setValueAsynchronously(R.string.preference_key_receive_vibrate, receiveVibrate);
	}

	public Boolean getReceiveVibrate() {
		return getBooleanValue(R.string.preference_key_receive_vibrate, true);
	}

	public void setDeviceNotificationMode(Boolean value) {
		setValueAsynchronously(R.string.preference_key_device_notification_mode, value);
	}

	public Boolean getDeviceNotificationMode() {
		return getBooleanValue(R.string.preference_key_device_notification_mode, false);
	}

	public void setReceivePreview(Boolean receivePreview) {
		setValueAsynchronously(R.string.preference_key_receive_preview, receivePreview);
	}

	public Boolean getReceivePreview() {
		return getBooleanValue(R.string.preference_key_receive_preview, true);
	}

	public void setNotificationPopup(Boolean notificationPopup) {
		setValueAsynchronously(R.string.preference_key_notification_popup, notificationPopup);
	}

	public Boolean getNotificationPopup() {
		return getBooleanValue(R.string.preference_key_notification_popup, true);
	}
	
	public void setNotificationPopupSleepMode(Boolean notificationPopup) {
		setValueAsynchronously(R.string.preference_key_notification_popup_sleep_mode, notificationPopup);
	}
	
	public Boolean getNotificationPopupSleepMode() {
		return getBooleanValue(R.string.preference_key_notification_popup_sleep_mode, true);
	}

	public void setNotificationStyle(int style) {
		setValueAsynchronously(R.string.preference_key_notification_type, style);
	}

	public int getNotificationStyle() {
		return getIntValue(R.string.preference_key_notification_type, 0);
	}

	public void setGroupChatNoti(Boolean groupChatNoti) {
		setValueAsynchronously(R.string.preference_key_groupchat_noti, groupChatNoti);
	}

	public Boolean getGroupChatNoti() {
		return getBooleanValue(R.string.preference_key_groupchat_noti, true);
	}

	public void setDaumAddrBookAutoBackup(Boolean daumAddrBookAutoBackup) {
		setValueAsynchronously(R.string.preference_key_daum_addrbook_auto_backup, daumAddrBookAutoBackup);
	}

	public Boolean getDaumAddrBookAutoBackup() {
		return getBooleanValue(R.string.preference_key_daum_addrbook_auto_backup, false);
	}
	
	public void setStatus(String status) {
		setValueAsynchronously(R.string.preference_key_status, status);
	}

	public String getStatus() {
		return getStringValue(R.string.preference_key_status, "");
	}

	public void setProfilePhotoMediaKey(String profilePhotoMediaKey) {
		setValueAsynchronously(R.string.preference_key_profile_photo_media_key, profilePhotoMediaKey);
	}

	public String getProfilePhotoMediaKey() {
		return getStringValue(R.string.preference_key_profile_photo_media_key, null);
	}

	public void setProfilePhotoFilePath(String profilePhotoFilePath) {
		setValueAsynchronously(R.string.preference_key_profile_photo_filepath, profilePhotoFilePath);
	}

	public String getProfilePhotoFilePath() {
		return getStringValue(R.string.preference_key_profile_photo_filepath, null);
	}

	public void setProfilePhotoCount(int count) {
		setValueAsynchronously(R.string.preference_key_profile_photo_count, count);
	}

	public int getProfilePhotoCount() {
		return getIntValue(R.string.preference_key_profile_photo_count, 1);
	}

	public void setLastScreen(int lastScreen) {
		setValueAsynchronously(R.string.preference_key_last_screen, lastScreen);
	}

	public int getLastScreen() {
		return getIntValue(R.string.preference_key_last_screen, 1);
	}

	public void setLastAttachType(int lastType) {
		setValueAsynchronously(R.string.preference_key_last_attach_type, lastType);
	}

	public int getLastAttachType() {
		return getIntValue(R.string.preference_key_last_attach_type, 0);
	}

	public void setLastMediaSheetType(int lastType) {
		setValueAsynchronously(R.string.preference_key_last_mediasheet_type, lastType);
	}

	/**
	 * The default is the ordinal of SHEET_QUICKPHOTO, so reordering that enum changes both the
	 * default and the meaning of already stored numbers.
	 */
	public int getLastMediaSheetType() {
		return getIntValue(R.string.preference_key_last_mediasheet_type, C.TalkMediaSheetType.SHEET_QUICKPHOTO.ordinal());
	}

	public void setNewVersion(String newVersion) {
		setValueAsynchronously(R.string.preference_key_new_version, newVersion);
	}

	public String getNewVersion() {
		return getStringValue(R.string.preference_key_new_version, "1.0.0");
	}
	
	/**
	 * These private helpers exist only for getClientSequence, which wraps them in its lock.
	 */
	private void internalSetClientSequence(long clientSequence) {
		setValueAsynchronously(R.string.preference_key_client_sequence, clientSequence);
	}

	private long internalGetClientSequence() {
		return getLongValue(R.string.preference_key_client_sequence, 1);
	}

	/**
	 * Hands out client sequence numbers. It returns the current value and stores that value + 1,
	 * so a fresh install returns 1, then 2, and so on. The lock stops two threads from reading the
	 * same number. The increment is queued, but the cache already holds it, so the next caller
	 * sees it before it reaches disk.
	 */
	public long getClientSequence() {
		synchronized (mClientSeqLock) {
			long lastClientSequence = internalGetClientSequence();
			internalSetClientSequence(lastClientSequence + 1);
			return lastClientSequence;
		}
	}

	public void setLastAirUserDBUpdatedTime(long lastAirUserDBUpdatedTime) {
		setValueAsynchronously(R.string.preference_key_air_user_db_updated, lastAirUserDBUpdatedTime);
	}

	public long getLastAirUserDBUpdatedTime() {
		return getLongValue(R.string.preference_key_air_user_db_updated, 0);
	}

	public void setNotificationForPcLogin(Boolean isActive) {
		setValueImmediately(R.string.preference_key_notification_for_pc_login, isActive);
	}

	public Boolean getNotificationForPcLogin() {
		return getBooleanValue(R.string.preference_key_notification_for_pc_login, false);
	}

	public void setAutoRestart(Boolean autoRestart) {
		setValueAsynchronously(R.string.preference_key_auto_restart, autoRestart);
	}

	public Boolean getAutoRestart() {
		return getBooleanValue(R.string.preference_key_auto_restart, true);
	}

	public void setLastUpdateAlertTime(long lastUpdateAlertTime) {
		setValueAsynchronously(R.string.preference_key_last_update_alert_time, lastUpdateAlertTime);
	}

	public long getLastUpdateAlertTime() {
		return getLongValue(R.string.preference_key_last_update_alert_time, 0);
	}

	public void setPushNorification(Boolean pushNorification) {
		setValueAsynchronously(R.string.preference_key_push_notification, pushNorification);
	}

	public Boolean getPushNorification() {
		return getBooleanValue(R.string.preference_key_push_notification, true);
	}

	public void setPushNorificationOffBy(long time) {
		setValueAsynchronously(R.string.preference_key_push_notification_off_by, time);
	}

	/**
	 * Returns a boxed Long, which is 0 when nothing is stored.
	 */
	public Long getPushNorificationOffBy() {
		return getLongValue(R.string.preference_key_push_notification_off_by, 0);
	}

	/**
	 * An empty or null lock password is ignored, and the previous one stays stored. A non-empty
	 * password gets the same encoding as setDaumpw, but is written through the queue.
	 */
	public void setLockPassword(String lockPassword) {
		if (ValidationUtils.isEmpty(lockPassword) == false) {
			String encryptedLockPassword;
			DaumEncryption encriptor = AirApplication.getInstance().getDaumEncryption();
			if (encriptor == null) {
				encryptedLockPassword = "nonencrypted:" + lockPassword;
			} else {
				encryptedLockPassword = encriptor.Encryt(lockPassword);
			}
			setValueAsynchronously(R.string.preference_key_lock_password, encryptedLockPassword);
		}
	}

	/**
	 * Decodes the same way as getDaumpw: the 13-character marker is stripped, otherwise the text
	 * goes to Decryt, or the result is "DecryptionFailed" when no encryptor is available.
	 */
	public String getLockPassword() {
		String result = null;
		String strEncrypedText = getStringValue(R.string.preference_key_lock_password, null);
		if (strEncrypedText != null) {
			if (ValidationUtils.isContains(strEncrypedText, "nonencrypted:")) {
				result = strEncrypedText.substring(13);
			} else {
				DaumEncryption encriptor = AirApplication.getInstance().getDaumEncryption();
				if (encriptor == null) {
					result = "DecryptionFailed";
				} else {
					result = encriptor.Decryt(strEncrypedText);
				}
			}
		}
		return result;
	}

	public void setPasswordLocked(Boolean passwordLocked) {
		setValueAsynchronously(R.string.preference_key_is_password_locked, passwordLocked);
	}
	
	public Boolean getPasswordLocked() {
		return getBooleanValue(R.string.preference_key_is_password_locked, false);
	}

	public void setInviteConfirm(Boolean inviteConfirm) {
		setValueAsynchronously(R.string.preference_key_invite_confirm, inviteConfirm);
	}

	public Boolean getInviteConfirm() {
		return getBooleanValue(R.string.preference_key_invite_confirm, true);
	}

	public void setEmail(String email) {
		setValueAsynchronously(R.string.preference_key_email, email);
	}

	public String getEmail() {
		return getStringValue(R.string.preference_key_email, null);
	}

	public void setBirthDay(String birthDay) {
		setValueAsynchronously(R.string.preference_key_birthday, birthDay);
	}

	public String getBirthDay() {
		return getStringValue(R.string.preference_key_birthday, null);
	}

	public void setBirthDayYyyyMmDd(String birthDayYyyyMmDd) {
		setValueAsynchronously(R.string.preference_key_birthday_yyyymmdd, birthDayYyyyMmDd);
	}

	public String getBirthDayYyyyMmDd() {
		return getStringValue(R.string.preference_key_birthday_yyyymmdd, null);
	}

	public void setForceRegistrationErrorType(int forceRegistrationErrorType) {
		setValueAsynchronously(R.string.preference_key_force_registration_error_type, forceRegistrationErrorType);
	}

	public int getForceRegistrationErrorType() {
		return getIntValue(R.string.preference_key_force_registration_error_type, 0);
	}

	public void setCountryCode(String countryCode) {
		setValueAsynchronously(R.string.preference_key_country_code, countryCode);
	}

	public String getCountryCode() {
		return getStringValue(R.string.preference_key_country_code, null);
	}

	public void setFriendBadgeCount(int count) {
		setValueAsynchronously(R.string.preference_key_friend_badge_count, count);
	}

	public int getFriendBadgeCount() {
		return getIntValue(R.string.preference_key_friend_badge_count, 0);
	}

	public void setMessageBadgeCount(int count) {
		// Negative counts are clamped to zero, so setMessageBadgeCount(-3) stores 0.
		setValueAsynchronously(R.string.preference_key_message_badge_count, Math.max(count, 0));
	}

	public int getMessageBadgeCount() {
		return getIntValue(R.string.preference_key_message_badge_count, 0);
	}

	public void setAddFriendBadgeCount(int count) {
		setValueAsynchronously(R.string.preference_key_add_friend_badge_count, count);
	}

	public int getAddFriendBadgeCount() {
		return getIntValue(R.string.preference_key_add_friend_badge_count, 0);
	}

	public void setFirstLaunched(Boolean firstLaunched) {
		setValueAsynchronously(R.string.preference_key_first_launched, firstLaunched);
	}

	public Boolean getFirstLaunched() {
		return getBooleanValue(R.string.preference_key_first_launched, false);
	}

	public void setCall3GAlarm(boolean bSet) {
		setValueAsynchronously(R.string.preference_key_call_3g_alarm, bSet);
	}

	public boolean getCall3GAlarm() {
		return getBooleanValue(R.string.preference_key_call_3g_alarm, true);
	}

	public void setVideoCall3GAlarm(boolean bSet) {
		setValueAsynchronously(R.string.preference_key_video_call_3g_alarm, bSet);
	}

	public boolean getVideoCall3GAlarm() {
		return getBooleanValue(R.string.preference_key_video_call_3g_alarm, true);
	}

	public void setVideoCallCameraHelpFlag(boolean bShow) {
		setValueAsynchronously(R.string.preference_key_call_video_camera_help, bShow);
	}

	public boolean getVideoCallCameraHelpFlag() {
		return getBooleanValue(R.string.preference_key_call_video_camera_help, true);
	}

	/**
	 * resetPreferencesForPhoneAuth sets this back to 0 through the queue.
	 */
	public void setLastLoginTime(long lastLoginTime) {
		setValueAsynchronously(R.string.preference_key_last_login_time, lastLoginTime);
	}
	
	public long getLastLoginTime() {
		return getLongValue(R.string.preference_key_last_login_time, 0);
	}

	/**
	 * The multi-sync sequence is committed at once, whereas setLastSequence queues its writes.
	 */
	public void setLastMultiSyncSeq(long lastSyncSeq) {
		setValueImmediately(R.string.preference_key_last_multisync_seq_new, lastSyncSeq);
	}

	public long getLastMultiSyncSeq() {
		return getLongValue(R.string.preference_key_last_multisync_seq_new, 0);
	}

	public void setLastAttachFileUri(String uri) {
		setValueImmediately(R.string.preference_key_last_attach_file_uri, uri);
	}

	public String getLastAttachFileUri() {
		return getStringValue(R.string.preference_key_last_attach_file_uri, "");
	}

	public void setFriendsGroupBirthdayExpand(int birthdayExpand){
		setValueAsynchronously(R.string.preference_key_friends_group_birthday_expand, birthdayExpand);
	}

	public int getFriendsGroupBirthdayExpand() {
		return getIntValue(R.string.preference_key_friends_group_birthday_expand, 1);
	}
	
	public void setFriendsGroupFavoriteExpand(int favoriteExpand){
		setValueAsynchronously(R.string.preference_key_friends_group_favorite_expand, favoriteExpand);
	}

	public int getFriendsGroupFavoriteExpand() {
		return getIntValue(R.string.preference_key_friends_group_favorite_expand, 1);
	}
	
	public void setFriendsGroupGroupExpand(int groupExpand){
		setValueAsynchronously(R.string.preference_key_friends_group_group_expand, groupExpand);
	}

	public int getFriendsGroupGroupExpand() {
		return getIntValue(R.string.preference_key_friends_group_group_expand, 1);
	}
	
	public void setLockedOrientation(int lockedOrientation) {
		setValueAsynchronously(R.string.preference_key_locked_orientation, lockedOrientation);
	}

	public int getLockedOrientation() {
		return getIntValue(R.string.preference_key_locked_orientation, 0);
	}

	public void setMapMode(int mode) {
		setValueAsynchronously(R.string.preference_key_map_mode, mode);
	}

	public int getMapMode() {
		return getIntValue(R.string.preference_key_map_mode, 0);
	}

	public void setStickerDate(String stickerDate) {
		setValueAsynchronously(R.string.preference_key_sticker_date, stickerDate);
	}

	public String getStickerDate() {
		return getStringValue(R.string.preference_key_sticker_date, null);
	}

	public void setStickerUpdateStatus(int status) {
		setValueAsynchronously(R.string.preference_key_sticker_update_status, status);
	}

	public int getStickerUpdateStatus() {
		return getIntValue(R.string.preference_key_sticker_update_status, 0);
	}

	public void setSuggestStickerEnable(boolean enable) {
		setValueAsynchronously(R.string.preference_key_suggest_sticker_enable, enable);
	}

	public boolean getSuggestStickerEnable() {
		return getBooleanValue(R.string.preference_key_suggest_sticker_enable, true);
	}
	
	public String getLastUpdatePromotionSeq() {
		return getStringValue(R.string.preference_key_last_update_promotion_seq, null);
	}

	public void setLastUpdatePromotionSeq(String lastUpdatePromotionSeq) {
		setValueAsynchronously(R.string.preference_key_last_update_promotion_seq, lastUpdatePromotionSeq);
	}

	public String getLastUpdatePromotionWebViewSeq() {
		return getStringValue(R.string.preference_key_last_update_promotion_webview_seq, null);
	}

	public void setLastUpdatePromotionWebViewSeq(String lastUpdatePromotionWebviewSeq) {
		setValueAsynchronously(R.string.preference_key_last_update_promotion_webview_seq, lastUpdatePromotionWebviewSeq);
	}
	
	public void setRecommModTime(String time) {
		setValueAsynchronously(R.string.preference_key_recomm_mod_time, time);
	}

	public String getRecommModTime() {
		return getStringValue(R.string.preference_key_recomm_mod_time, null);
	}

	public void setLastUpdatePromotionData(String data) {
		setValueAsynchronously(R.string.preference_key_last_update_promotion_data, data);
	}

	public String getLastUpdatePromotionData() {
		return getStringValue(R.string.preference_key_last_update_promotion_data, null);
	}

	public void setPromotionExposeCount(int count) {
		setValueAsynchronously(R.string.preference_key_promotion_expose_count, count);
	}

	public int getPromotionExposeCount() {
		return getIntValue(R.string.preference_key_promotion_expose_count, 0);
	}

	public void setLastUpdatePromotionWebViewData(String data) {
		setValueAsynchronously(R.string.preference_key_last_update_promotion_webview_data, data);
	}

	public String getLastUpdatePromotionWebViewData() {
		return getStringValue(R.string.preference_key_last_update_promotion_webview_data, null);
	}
	
	public void setAnnouncementDate(String announcementDate) {
		setValueAsynchronously(R.string.preference_key_announcement_date, announcementDate);
	}

	public String getAnnouncementDate() {
		return getStringValue(R.string.preference_key_announcement_date, "20100101010101");
	}
	
	public void setNewGameDate(String newGameDate) {
		setValueAsynchronously(R.string.preference_key_new_game_date, newGameDate);
	}

	public String getNewGameDate() {
		return getStringValue(R.string.preference_key_new_game_date, null);
	}
	
	public void setNewThemeDate(String newThemeDate) {
		setValueAsynchronously(R.string.preference_key_new_theme_date, newThemeDate);
	}

	public String getNewThemeDate() {
		return getStringValue(R.string.preference_key_new_theme_date, null);
	}
	
	public void setNewAnnouncementUpdated(boolean newAnnouncementUpdated) {
		setValueAsynchronously(R.string.preference_key_new_announcement_updated, newAnnouncementUpdated);
	}

	public boolean getNewAnnouncementUpdated() {
		return getBooleanValue(R.string.preference_key_new_announcement_updated, false);
	}

	public void setAudioMode(int mode) {
		setValueImmediately(R.string.preference_key_audio_mode, mode);
	}

	public int getAudioMode() {
		return getIntValue(R.string.preference_key_audio_mode, 0);
	}

	/**
	 * Stored as an int, 1 for true and 0 for false. getIsSavedAudioState treats any non-zero value
	 * as true.
	 */
	public void setIsSavedAudioState(boolean saved) {
		setValueImmediately(R.string.preference_key_is_saved_audio_state, saved ? 1 : 0);
	}

	public boolean getIsSavedAudioState() {
		int isAudioStateSaved = getIntValue(R.string.preference_key_is_saved_audio_state, 0);
		return isAudioStateSaved != 0;
	}

	/**
	 * Uses the same 1/0 int encoding as setIsSavedAudioState and is also committed at once.
	 */
	public void setVoipNetworkLock(boolean lock) {
		setValueImmediately(R.string.preference_key_is_voip_network_lock, lock ? 1 : 0);
	}

	public boolean getVoipNetworkLock() {
		int isVoipNetworkLock = getIntValue(R.string.preference_key_is_voip_network_lock, 0);
		return isVoipNetworkLock != 0;
	}

	public void setVoipUserKey(String userKey) {
		setValueAsynchronously(R.string.preference_key_voip_user_key, userKey);
	}

	public String getVoipUserKey() {
		return getStringValue(R.string.preference_key_voip_user_key, null);
	}

	public void setAllowTalkBell(Boolean allowTalkBell) {
		setValueAsynchronously(R.string.preference_key_allow_talk_bell, allowTalkBell);
	}

	public Boolean getAllowTalkBell() {
		return getBooleanValue(R.string.preference_key_allow_talk_bell, false);
	}

	public void setSendMessageByEnter(Boolean sendMessageByEnter) {
		setValueAsynchronously(R.string.preference_key_send_message_by_enter, sendMessageByEnter);
	}

	public Boolean getSendMessageByEnter() {
		return getBooleanValue(R.string.preference_key_send_message_by_enter, false);
	}
	
	public void setThemeDownloadUrl(String themeDownloadUrl) {
		setValueAsynchronously(R.string.preference_key_theme_download_url, themeDownloadUrl);
	}

	public String getThemeDownloadUrl() {
		return getStringValue(R.string.preference_key_theme_download_url, null);
	}
	
	public void setAlbumPictureThemePath(String albumPictureThemePath) {
		setValueAsynchronously(R.string.preference_key_album_picture_theme_path, albumPictureThemePath);
	}

	public String getAlbumPictureThemePath() {
		return getStringValue(R.string.preference_key_album_picture_theme_path, null);
	}
	
	public void setVoipColorRingFilename(String filename) {
		setValueImmediately(R.string.preference_key_voip_color_ring_filename, filename);
	}

	public String getVoipColorRingFilename() {
		return getStringValue(R.string.preference_key_voip_color_ring_filename, "");
	}
	
	public void setVoipColorRingLastUpdateTime(long updateTime) {
		setValueImmediately(R.string.preference_key_voip_color_ring_update_time, updateTime);
	}

	public long getVoipColorRingLastUpdateTime() {
		return getLongValue(R.string.preference_key_voip_color_ring_update_time, 0);
	}
	
	public void setDaumOnKeepAliveInterval(long daumOnKeepAliveInterval) {
		setValueAsynchronously(R.string.preference_key_daum_on_keep_alive_interval, daumOnKeepAliveInterval);
	}

	/**
	 * Chooses the keep-alive interval. The default is 300,000 ms (5 min). With neither a GCM
	 * registration id nor an AOM token, the result is always 5 min. With only a GCM id, the stored
	 * interval is used only when the system background data setting is on. Whenever an AOM token
	 * is present, the stored interval is used, with 5 min as its default.
	 */
	public long getDaumOnKeepAliveInterval() {

		long interval = 5 * 60 * 1000; //5min
		// Both ids are read through the cache, so the repeated lookups in these two conditions
		// cost no disk access after the first read.
		if (!ValidationUtils.isEmpty(getGCMRegistrationID()) || !ValidationUtils.isEmpty(getAOMToken())) {

			if (!ValidationUtils.isEmpty(getGCMRegistrationID()) && ValidationUtils.isEmpty(getAOMToken())) {
				
				ConnectivityManager mgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				// With background data off, the 5 min default stays, whatever interval is stored.
				if(mgr.getBackgroundDataSetting()) {
					interval = getLongValue(R.string.preference_key_daum_on_keep_alive_interval, 5 * 60 * 1000);
				}
			} else {
				interval = getLongValue(R.string.preference_key_daum_on_keep_alive_interval, 5 * 60 * 1000);
			}
		}
		
		return interval;
	}
	
	public void setCloudBackup(Boolean cloudBackup) {
		setValueAsynchronously(R.string.preference_key_cloud_backup, cloudBackup);
	}

	public Boolean getCloudBackup() {
		return getBooleanValue(R.string.preference_key_cloud_backup, false);
	}

	public void setLocationInfoClauseAgree(Boolean agree) {
		setValueAsynchronously(R.string.preference_key_location_clause_agree, agree);
	}

	public Boolean getLocationInfoClauseAgree() {
		return getBooleanValue(R.string.preference_key_location_clause_agree, false);
	}

	public void setAgreeUsingLocationInfo(Boolean agree) {
		setValueAsynchronously(R.string.preference_key_agree_using_location_info, agree);
	}

	public Boolean getAgreeUsingLocationInfo() {
		return getBooleanValue(R.string.preference_key_agree_using_location_info, false);
	}

	public void setPrPopupCheckRequested(Boolean check) {
		setValueAsynchronously(R.string.preference_key_pr_popup_download_requested, check);
	}

	public Boolean getPrPopupCheckRequested() {
		return getBooleanValue(R.string.preference_key_pr_popup_download_requested, false);
	}

	public void setPrPopupActivated(Boolean active) {
		setValueAsynchronously(R.string.preference_key_pr_popup_activated, active);
	}

	public Boolean getPrPopupActivated() {
		return getBooleanValue(R.string.preference_key_pr_popup_activated, false);
	}

	/**
	 * The SIM serial is committed at once. getSimSerialNumber returns "SimSerialNone" while
	 * nothing is stored.
	 */
	public void setSimSerialNumber(String simSerialNumber) {
		setValueImmediately(R.string.preference_key_sim_serial_number, simSerialNumber);
	}

	public String getSimSerialNumber() {
		return getStringValue(R.string.preference_key_sim_serial_number, "SimSerialNone");
	}

	/**
	 * The WAS server choice and its two custom strings commit immediately, whereas the voip20
	 * server settings below are queued.
	 */
	public void setWasServer(int wasServer) {
		setValueImmediately(R.string.preference_key_was_server, wasServer);
	}

	public int getWasServer() {
		return getIntValue(R.string.preference_key_was_server, 0);
	}

	public void setWasServerTypeCustom(String customJson) {
		setValueImmediately(R.string.preference_key_was_server_custom_type, customJson);
	}

	public String getWasServerTypeCustom() {
		return getStringValue(R.string.preference_key_was_server_custom_type, "");
	}

	public void setWasServerDomainCustom(String customJson) {
		setValueImmediately(R.string.preference_key_was_server_custom_domain, customJson);
	}

	public String getWasServerDomainCustom() {
		return getStringValue(R.string.preference_key_was_server_custom_domain, "");
	}

	public void setVoip20Server(int voip20Server) {
		setValueAsynchronously(R.string.preference_key_voip20_server, voip20Server);
	}

	public int getVoip20Server() {
		return getIntValue(R.string.preference_key_voip20_server, 0);
	}

	public void setVoip20ServerCustomDomain(String customJson) {
		setValueAsynchronously(R.string.preference_key_voip20_server_custom_domain, customJson);
	}

	public String getVoip20ServerCustomDomain() {
		return getStringValue(R.string.preference_key_voip20_server_custom_domain, "");
	}

	public void setVoip20ServerCustomIp(String customJson) {
		setValueAsynchronously(R.string.preference_key_voip20_server_custom_ip, customJson);
	}

	public String getVoip20ServerCustomIp() {
		return getStringValue(R.string.preference_key_voip20_server_custom_ip, "");
	}

	public void setVoip20ServerCustomPort(String customJson) {
		setValueAsynchronously(R.string.preference_key_voip20_server_custom_port, customJson);
	}

	public String getVoip20ServerCustomPort() {
		return getStringValue(R.string.preference_key_voip20_server_custom_port, "");
	}

	public void setVoip20P2p(int p2pType) {
		setValueAsynchronously(R.string.preference_key_voip20_net_type, p2pType);
	}

	public int getVoip20P2p() {
		return getIntValue(R.string.preference_key_voip20_net_type, 0);
	}

	public void setVoip20Echo(int value) {
		setValueAsynchronously(R.string.preference_key_voip20_echo, value);
	}

	public int getVoip20Echo() {
		// The default comes from AirVoipAudioManager and is evaluated on every call, even when a
		// cached value is returned.
		return getIntValue(R.string.preference_key_voip20_echo, AirVoipAudioManager.getEchoCancelEnable() ? 1 : 0);
	}

	public void setVoip20Noise(int value) {
		setValueAsynchronously(R.string.preference_key_voip20_noise, value);
	}

	public int getVoip20Noise() {
		return getIntValue(R.string.preference_key_voip20_noise, AirVoipAudioManager.getNoiseCancelEnable() ? 1 : 0);
	}

	public void setVoip20HDVoice(int value) {
		setValueAsynchronously(R.string.preference_key_voip20_hd_voide, value);
	}

	public int getVoip20HDVoice() {
		return getIntValue(R.string.preference_key_voip20_hd_voide, AirVoipAudioManager.getHDVoiceEnable() ? 1 : 0);
	}

	public void setVoip20VideoCall(int value) {
		setValueAsynchronously(R.string.preference_key_voip20_video_call, value);
	}

	public int getVoip20VideoCall() {
		// Video call defaults to 1. The other voip20 switches default to 0 or to the audio
		// manager's capability, as 1 or 0.
		return getIntValue(R.string.preference_key_voip20_video_call, 1);
	}

	/**
	 * The app version is committed at once and survives fullResetPreferences.
	 */
	public void setAppVersion(String appVersion) {
		setValueImmediately(R.string.preference_key_app_version, appVersion);
	}

	public String getAppVersion() {
		return getStringValue(R.string.preference_key_app_version, "0.0.0");
	}

	public void setDaumId(String daumid) {
		setValueImmediately(R.string.preference_key_daumid, daumid);
	}

	public String getDaumId() {
		return getStringValue(R.string.preference_key_daumid, null);
	}

	public void setEmailId(String emailid) {
		setValueImmediately(R.string.preference_key_emailid, emailid);
	}

	public String getEmailId() {
		return getStringValue(R.string.preference_key_emailid, null);
	}

	public void setFacebookAccount(String facebookAccount) {
		setValueImmediately(R.string.preference_key_facebook_account, facebookAccount);
	}

	public String getFacebookAccount() {
		return getStringValue(R.string.preference_key_facebook_account, null);
	}

	public void setFacebookName(String facebookName) {
		setValueImmediately(R.string.preference_key_facebook_name, facebookName);
	}

	public String getFacebookName() {
		return getStringValue(R.string.preference_key_facebook_name, null);
	}


	public void setFacebookfriendsUpdateDate(String refreshDate){
		setValueAsynchronously(R.string.preference_key_facebook_friends_update_date,refreshDate);
	}

	public String getFacebookfriendsUpdateDate(){
		return getStringValue(R.string.preference_key_facebook_friends_update_date, null);
	}
	
	/**
	 * The message sync migration flag is committed at once and is among the values kept across a
	 * full reset.
	 */
	public void setMessageSyncMigrationComplete(boolean finished) {
		setValueImmediately(R.string.preference_key_message_sync_migration_complete, finished);
	}

	public boolean getMessageSyncMigrationComplete() {
		return getBooleanValue(R.string.preference_key_message_sync_migration_complete, false);
	}

	public void setDatabaseMigrationFlag(boolean migrated) {
		setValueImmediately(R.string.preference_key_database_migration, migrated);
	}

	/**
	 * Queued like most setters, yet also kept across fullResetPreferences together with the
	 * contact account values below.
	 */
	public void setGroupTalkroomMigrationFlag(int flag) {
		setValueAsynchronously(R.string.preference_key_group_talkroom_migration, flag);
	}
	
	public int getGroupTalkroomMigrationFlag() {
		return getIntValue(R.string.preference_key_group_talkroom_migration, 0);
	}	
	
	public void setHomeLauncherShortcutInstalled(boolean isInstalled) {
		setValueAsynchronously(R.string.preference_key_home_launcher_shortcut_installed, isInstalled);
	}

	public boolean getHomeLauncherShortcutInstalled() {
		// Below HONEYCOMB, initialValue is 1 and the default is false; on HONEYCOMB and later it
		// is 0 and the default is true.
		int initialValue = (AirDeviceManager.getInstance().getSDKVersion() < Build.VERSION_CODES.HONEYCOMB) ? 1 : 0;
		return getBooleanValue(R.string.preference_key_home_launcher_shortcut_installed, (initialValue == 0) ? true : false);
	}	

	public int getContactAccountProcess() {
		return getIntValue(R.string.preference_key_contact_account_process, 0);
	}

	public void setContactAccountProcess(int process) {
		setValueAsynchronously(R.string.preference_key_contact_account_process, process);
	}

	public int getContactSyncItemListFlag() {
		// A default of 2 applies until a value is stored. Because this key is kept across a full
		// reset, a reset writes 2 if nothing was stored.
		return getIntValue(R.string.preference_key_contact_account_sync_item_list_flag, 2);
	}

	public void setContactSyncItemListFlag(int syncItemListFlag) {
		setValueAsynchronously(R.string.preference_key_contact_account_sync_item_list_flag, syncItemListFlag);
	}
	
	
	public void setDaumOnRunningModeSKT(int daumOnRunningMode) {
		setValueAsynchronously(R.string.preference_key_daum_on_running_mode_skt, daumOnRunningMode);
	}

	public int getDaumOnRunningModeSKT() {
		return getIntValue(R.string.preference_key_daum_on_running_mode_skt, 0);
	}
	
	public void setDaumOnRunningModeKT(int daumOnRunningMode) {
		setValueAsynchronously(R.string.preference_key_daum_on_running_mode_kt, daumOnRunningMode);
	}

	public int getDaumOnRunningModeKT() {
		return getIntValue(R.string.preference_key_daum_on_running_mode_kt, 0);
	}	

	public void setDaumOnReConnTime(long daumOnReconnTime) {
		setValueAsynchronously(R.string.preference_key_daum_on_reconn_time, daumOnReconnTime); 
	}

	public long getDaumOnReConnTime() {
		// The default is 20 * 60 * 1000 = 1,200,000 ms.
		return getLongValue(R.string.preference_key_daum_on_reconn_time, 20 * 60 * 1000); //20min
	}
	
	/**
	 * Registration ids are queued. getDaumOnKeepAliveInterval sees a new id through the cache at
	 * once.
	 */
	public void setGCMRegistrationID(String registrationID) {
		setValueAsynchronously(R.string.preference_key_gcm_registration_id, registrationID);
	}

	public String getGCMRegistrationID() {
		return getStringValue(R.string.preference_key_gcm_registration_id, null);
	}
	
	public void setPrevGCMRegistrationID(String registrationID) {
		setValueAsynchronously(R.string.preference_key_gcm_prev_registration_id, registrationID);
	}

	public String getPrevGCMRegistrationID() {
		return getStringValue(R.string.preference_key_gcm_prev_registration_id, null);
	}

	public void setGCMRegistrationRetryInterval(long registrationRetryInterval) {
		setValueAsynchronously(R.string.preference_key_gcm_registration_retry_interval, registrationRetryInterval);
	}

	public long getGCMRegistrationRetryInterval() {
		return getLongValue(R.string.preference_key_gcm_registration_retry_interval, 30 * 1000); //30sec
	}
	
	public void setAOMToken(String aomToken) {
		setValueAsynchronously(R.string.preference_key_aom_token, aomToken);
	}

	public String getAOMToken() {
		return getStringValue(R.string.preference_key_aom_token, null);
	}
	
	public void setPrevAOMToken(String aomToken) {
		setValueAsynchronously(R.string.preference_key_aom_prev_token, aomToken);
	}

	public String getPrevAOMToken() {
		return getStringValue(R.string.preference_key_aom_prev_token, null);
	}
	
	/**
	 * The token-cleared flags here and for the other push services are committed at once, while
	 * the tokens themselves are queued.
	 */
	public void setAOMServerTokenCleared(boolean cleared) {
		setValueImmediately(R.string.preference_key_aom_server_token_cleared, cleared);
	}

	public boolean getAOMServerTokenCleared() {
		return getBooleanValue(R.string.preference_key_aom_server_token_cleared, false);
	}	

	public void setKTPNSToken(String ktpnsToken) {
		setValueAsynchronously(R.string.preference_key_ktpns_token, ktpnsToken);
	}

	public String getKTPNSToken() {
		return getStringValue(R.string.preference_key_ktpns_token, null);
	}

	public void setKTPNSServerTokenCleared(boolean cleared) {
		setValueImmediately(R.string.preference_key_ktpns_server_token_cleared, cleared);
	}

	public boolean getKTPNSServerTokenCleared() {
		return getBooleanValue(R.string.preference_key_ktpns_server_token_cleared, false);
	}

	public void setLGPNSToken(String lgpnsToken) {
		setValueAsynchronously(R.string.preference_key_lgpns_token, lgpnsToken);
	}

	public String getLGPNSToken() {
		return getStringValue(R.string.preference_key_lgpns_token, null);
	}

	public void setLGPNSServerTokenCleared(boolean cleared) {
		setValueImmediately(R.string.preference_key_lgpns_server_token_cleared, cleared);
	}

	public boolean getLGPNSServerTokenCleared() {
		return getBooleanValue(R.string.preference_key_lgpns_server_token_cleared, false);
	}
	
	/**
	 * The key is any string resource id chosen by the caller. It shares the cache and the
	 * equal-value skip with the named setters. Resources.getString throws for an id that is not a
	 * string resource.
	 */
	public void setLastestHistory(int key, String value) {
		setValueImmediately(key, value);
	}
	
	/**
	 * Returns null when the key has never been stored.
	 */
	public String getLastestHistory(int key) {
		return getStringValue(key, null);
	}
	
	public void setLastDownloadedStickerTheme(String value) {
		setValueImmediately(R.string.preference_key_last_downloaded_sticker_theme, value);
	}
	
	public String getLastDownloadedStickerTheme() {
		return getStringValue(R.string.preference_key_last_downloaded_sticker_theme, null);
	}
	
	public void setLastDownloadedStickerThemeName(String value) {
		setValueImmediately(R.string.preference_key_last_downloaded_sticker_theme_name, value);
	}
	
	public String getStickerDownPrefix() {
		
		// Returns a built-in prefix string when no prefix has been stored.
		return getStringValue(R.string.preference_key_sticker_down_prefix, "http://sticker.messenger.example/images/sticker/big/");
	}
	
	public void setStickerDownPrefix(String value) {
		setValueImmediately(R.string.preference_key_sticker_down_prefix, value);
	}
	public String getPlayStickerDownPrefix() {
		return getStringValue(R.string.preference_key_play_sticker_down_prefix, "http://cdn.messenger.example/sticker/pls/");
	}
	
	public void setPlayStickerDownPrefix(String value) {
		setValueImmediately(R.string.preference_key_play_sticker_down_prefix, value);
	}
	
	
	public String getLastDownloadedStickerThemeName() {
		return getStringValue(R.string.preference_key_last_downloaded_sticker_theme_name, null);
	}
	
	/**
	 * Sets or clears bits in one shared int. Example: with 0b0101 stored, type 0b0010 and value
	 * true stores 0b0111; type 0b0100 and value false stores ~0b0100 & 0b0101 = 0b0001.
	 * Synchronized on the instance so the read and the write cannot interleave with another flag
	 * update; setValueImmediately re-enters the same lock.
	 */
	public synchronized void setFlagValue(int type, boolean value) {
		int flag = getIntValue(R.string.preference_key_flag_value, 0);
		setValueImmediately(R.string.preference_key_flag_value, value ? Integer.valueOf(flag | type) : Integer.valueOf(~(type) & flag));
	}
	
	/**
	 * type may hold several bits, and the result is true if any of them is set: flag 0b0101 with
	 * type 0b0110 gives true.
	 */
	public boolean getFlagValue(int type) {
		int flag = getIntValue(R.string.preference_key_flag_value, 0);
		return (flag & type) != 0;
	}
	
	/**
	 * Uses the same bit logic as setFlagValue on a separate debug key, so the two sets of bits
	 * never overlap.
	 */
	public synchronized void setDebugFlagValue(int type, boolean value) {
		int flag = getIntValue(R.string.preference_key_debug_flag_value, 0);
		setValueImmediately(R.string.preference_key_debug_flag_value, value ? Integer.valueOf(flag | type) : Integer.valueOf(~(type) & flag));
	}
	
	public boolean getDebugFlagValue(int type) {
		int flag = getIntValue(R.string.preference_key_debug_flag_value, 0);
		return (flag & type) != 0;
	}

	public void setAllowMyIdSearch(Boolean allowMyIdSearch) {
		setValueAsynchronously(R.string.preference_key_allow_my_id_search, allowMyIdSearch);
	}

	public Boolean getAllowMyIdSearch() {
		return getBooleanValue(R.string.preference_key_allow_my_id_search, true);
	}

	public void setAllowBuddyRecommend(Boolean allow) {
		setValueAsynchronously(R.string.preference_key_allow_buddy_recommend, allow);
	}

	public Boolean getAllowBuddyRecommend() {
		return getBooleanValue(R.string.preference_key_allow_buddy_recommend, true);
	}

	public void setUseGetBuddyStatus(Boolean use) {
		setValueAsynchronously(R.string.preference_key_use_get_buddy_status, use);
	}

	public Boolean getUseGetBuddyStatus() {
		return getBooleanValue(R.string.preference_key_use_get_buddy_status, true);
	}
	
	public void setTalkUIKeepAliveInterval(long interval) {
		setValueAsynchronously(R.string.preference_key_talk_ui_keepalive_interval, interval);
	}

	public long getTalkUIKeepAliveInterval() {
		// The default is 20,000 ms.
		return getLongValue(R.string.preference_key_talk_ui_keepalive_interval, 20 * 1000); //20sec
	}
	
	public void setHideBirthdayYear(boolean hide) {
		setValueAsynchronously(R.string.preference_key_hide_birthday_year, hide);
	}

	public boolean getHideBirthdayYear() {
		return getBooleanValue(R.string.preference_key_hide_birthday_year, false);
	}	
	
	public void setSplashImagePath(String path) {
		setValueAsynchronously(R.string.preference_key_splash_image_path, path);
	}

	public String getSplashImagePath() {
		return getStringValue(R.string.preference_key_splash_image_path, null);
	}	

	public void setAutoReplyScript(String value) {
		setValueAsynchronously(R.string.preference_key_auto_reply_script, value);
	}

	public String getAutoReplyScript() {
		return getStringValue(R.string.preference_key_auto_reply_script, null);
	}	
	
	public void setGroupNotiExceptionString(String exception) {
		setValueAsynchronously(R.string.preference_key_group_noti_exception_string, exception);
	}

	public String getGroupNotiExceptionString() {
		return getStringValue(R.string.preference_key_group_noti_exception_string, null);
	}	
	
	public void setMobileWebSearchEnable(boolean enable) {
		setValueAsynchronously(R.string.preference_key_enable_mobile_web_search, enable);
	}

	public boolean getMobileWebSearchEnable() {
		return getBooleanValue(R.string.preference_key_enable_mobile_web_search, false);
	}		
	
	public void setChannelListUrl(String url) {
		setValueAsynchronously(R.string.preference_key_channel_list_url, url);
	}
	
	public String getChannelListUrl() {
		return getStringValue(R.string.preference_key_channel_list_url, "http://m.messenger.example/channel/page/channelList.do?fromApp=Y");
	}
	
	public void setChannelHomeUrl(String url) {
		setValueAsynchronously(R.string.preference_key_channel_home_url, url);
	}
	
	public String getChannelHomeUrl() {
		return getStringValue(R.string.preference_key_channel_home_url, "http://m.messenger.example/channel/page/channelHome.do?fromApp=Y&id=");
	}
	
	public void setChannelListNewBadge(boolean isNew) {
		setValueAsynchronously(R.string.preference_key_channel_list_new_badge, isNew);
	}
	
	public boolean getChannelListNewBadge() {
		return getBooleanValue(R.string.preference_key_channel_list_new_badge, true);
	}
	
	/**
	 * The cookie and its timestamp are queued together. The timestamp is the current wall-clock
	 * time in milliseconds, which getDaumCookie checks.
	 */
	public void setDaumCookie(String cookie) {
		setValueAsynchronously(R.string.preference_key_daum_cookie, cookie);
		setValueAsynchronously(R.string.preference_key_daum_cookie_update_time, Calendar.getInstance().getTimeInMillis());
	}
	
	/**
	 * Returns null once more than DAUM_COOKIE_VALIDATION_PERIOD has passed since the last
	 * setDaumCookie. A cookie set at time T is returned up to and including T + 10,800,000 ms.
	 * When no time was ever stored, the time reads as 0, so the cookie reads as null on any clock
	 * past 10,800,000 ms.
	 */
	public String getDaumCookie() {
		// Both times come from the system wall clock, so changing the device time also moves the
		// expiry.
		long setTime = getLongValue(R.string.preference_key_daum_cookie_update_time, 0);
		
		// 테무 쿠키는 3시간만 유효함 
		return (setTime + DAUM_COOKIE_VALIDATION_PERIOD) >= Calendar.getInstance().getTimeInMillis() ? 
				getStringValue(R.string.preference_key_daum_cookie, null) : null;
	}
	
	public void setLastCrashCnt(int count) {
		setValueAsynchronously(R.string.preference_key_exception_log_last_count, count);
	}
	
	public int getLastCrashCnt() {
		return getIntValue(R.string.preference_key_exception_log_last_count, 0);
	}
	
	public void setLastCrashTime(long time) {
		setValueAsynchronously(R.string.preference_key_exception_log_last_time, time);
	}
	
	public long getLastCrashTime() {
		return getLongValue(R.string.preference_key_exception_log_last_time, 0L);
	}	
	
	public void setCrashLogSendServer(boolean use) {
		setValueAsynchronously(R.string.preference_key_exception_log_send_server, use);	
	}
	
	public boolean getCrashLogSendServer() {
		return getBooleanValue(R.string.preference_key_exception_log_send_server, true);
	}
	
	public void setImageMultiSendBannerFlag(boolean flag) {
		setValueAsynchronously(R.string.preference_key_image_multi_send_banner, flag);	
	}
	
	public boolean getImageMultiSendBannerFlag() {
		return getBooleanValue(R.string.preference_key_image_multi_send_banner, false);
	}
	
	
	public void setImageProfileListBannerFlag(boolean flag) {
		setValueAsynchronously(R.string.preference_key_image_profile_list_banner, flag);
	}

	public boolean getImageProfileListBannerFlag() {
		return getBooleanValue(R.string.preference_key_image_profile_list_banner, false);
	}

	public void setCrashLogDbFileCrashFlag(boolean flag) {
		setValueImmediately(R.string.preference_key_exception_db_file_crash, flag);
	}

	public boolean getCrashLogDbFileCrashFlag() {
		return getBooleanValue(R.string.preference_key_exception_db_file_crash, false);
	}

	public void setActionStatLastSendTryTime(int lastTryTime){
		setValueAsynchronously(R.string.preference_key_lab_action_stat_last_send_try_time, lastTryTime);
	}

	public int getActionStatLastSendTryTime(){
		// A default of -1 is returned until a try time is stored.
		return getIntValue(R.string.preference_key_lab_action_stat_last_send_try_time, -1);
	}

	public void setActionStatLastSendSuccessTime(String lastSuccessTime){
		setValueAsynchronously(R.string.preference_key_lab_action_stat_last_send_success_time, lastSuccessTime);
	}

	public String getActionStatLastSendSuccessTime(){
		return getStringValue(R.string.preference_key_lab_action_stat_last_send_success_time,null);
	}

	public void setActionStat(String actionStat){
		setValueAsynchronously(R.string.preference_key_lab_action_stat, actionStat);
	}

	public String getActionStat(){
		return getStringValue(R.string.preference_key_lab_action_stat,null);
	}


	public void setFileCacheOptimizationCompleteTime(long completeTime){
		setValueAsynchronously(R.string.preference_key_last_file_cache_optimization_complete_time, completeTime);
	}

	public long getFileCacheOptimizationCompleteTime(){
		return getLongValue(R.string.preference_key_last_file_cache_optimization_complete_time, 0L);
	}

	public void setVolatileCacheOptimizationCompleteTime(long completeTime){
		setValueAsynchronously(R.string.preference_key_last_volatile_cache_optimization_complete_time, completeTime);
	}

	public long getVolatileCacheOptimizationCompleteTime(){
		return getLongValue(R.string.preference_key_last_volatile_cache_optimization_complete_time, 0L);
	}

	public void setMediaFileReferenceOptimizationCompleteTime(long completeTime){
		setValueAsynchronously(R.string.preference_key_last_media_file_reference_optimization_complete_time, completeTime);
	}

	public long getMediaFileReferenceOptimizationCompleteTime(){
		return getLongValue(R.string.preference_key_last_media_file_reference_optimization_complete_time, 0L);
	}

	public void setLabBlueAndWhiteEnabled(boolean blueandwhiteEnabled) {
		setValueAsynchronously(R.string.preference_key_blueandwhite_enabled, blueandwhiteEnabled);
	}
	
	public boolean getLabBlueAndWhiteEnabled() {
		return getBooleanValue(R.string.preference_key_blueandwhite_enabled, false);
	}

	public void setUseDaumOnSwift(boolean useSwift) {
		setValueAsynchronously(R.string.preference_key_daum_on_swift, useSwift);
	}

	public boolean getUseDaumOnSwift() {
		return getBooleanValue(R.string.preference_key_daum_on_swift, false);
	}

	public void setWASTCPToken(String token) {
		setValueAsynchronously(R.string.preference_key_was_tcp_token, token);
	}

	public String getWASTCPToken() {
		return getStringValue(R.string.preference_key_was_tcp_token, "");
	}

	public void setWASTCPUse(boolean useWASTCP) {
		setValueAsynchronously(R.string.preference_key_was_tcp_use, useWASTCP);
	}

	public boolean getWASTCPUse() {
		return getBooleanValue(R.string.preference_key_was_tcp_use, false);
	}

	public void setWASTCPHost(String host) {
		setValueAsynchronously(R.string.preference_key_was_tcp_host, host);
	}

	public String getWASTCPHost() {
		return getStringValue(R.string.preference_key_was_tcp_host, "");
	}


	public void setWASTCPPort(int port) {
		setValueAsynchronously(R.string.preference_key_was_tcp_port, port);
	}

	public int getWASTCPPort() {
		return getIntValue(R.string.preference_key_was_tcp_port, 0);
	}

	public void setTalkWebViewThemeUrl(String url) {
		setValueAsynchronously(R.string.preference_key_talk_webview_theme_url, url);
	}
	
	public String getTalkWebViewThemeUrl() {
		return getStringValue(R.string.preference_key_talk_webview_theme_url, "");
	}	
	
	public void setAutoMainTabHideEnable(boolean enable) {
		setValueAsynchronously(R.string.preference_key_auto_maintab_hide_enable, enable);
	}

	public boolean getAutoMainTabHideEnable() {
		return getBooleanValue(R.string.preference_key_auto_maintab_hide_enable, false);
	}
	
	public void setGroupTalkSyncOnceFor361(boolean synced) {
		setValueAsynchronously(R.string.preference_key_group_talk_sync_once_for_3_6_1, synced);
	}
	public boolean getGroupTalkSyncOnceFor361() {
		return getBooleanValue(R.string.preference_key_group_talk_sync_once_for_3_6_1, false);
	}

	public void setRecoveryMessageLastSeq(long seq) {
		setValueAsynchronously(R.string.preference_key_recovery_message_seq, seq);
	}

	public long getRecoveryMessageLastSeq() {
		// A default of -1 is returned until a recovery sequence is stored.
		return getLongValue(R.string.preference_key_recovery_message_seq, -1);
	}

	public void setCountryFunctionCode(String countryFunctionCode) {
		setValueAsynchronously(R.string.preference_key_application_country_function_code, countryFunctionCode);
	}

	public String getCountryFunctionCode() {
		return getStringValue(R.string.preference_key_application_country_function_code, null);
	}

	public void setLastSendedLanguageCode(String lastSendedLanguageCode) {
		setValueAsynchronously(R.string.preference_key_last_sended_language_code, lastSendedLanguageCode);
	}

	public String getLastSendedLanguageCode() {
		return getStringValue(R.string.preference_key_last_sended_language_code, null);
	}
	
	public void setInvitePopupDt(String timestamp) {
		setValueAsynchronously(R.string.preference_key_friend_invite_popup_dt, timestamp);
	}
	
	public String getInvitePopupDt() {
		return getStringValue(R.string.preference_key_friend_invite_popup_dt, null);
	}	
	
	public void setCustomTheme(String customTheme) {
		setValueAsynchronously(R.string.preference_key_custom_theme, customTheme);
	}
	
	public String getCustomTheme() {
		return  getStringValue(R.string.preference_key_custom_theme, "");
	}
	
	
	public void setBuddyStatusLastSyncVer(String lastSyncVer) {
		setValueAsynchronously(R.string.preference_key_get_buddy_status_last_sync, lastSyncVer);
	}

	public String getBuddyStatusLastSyncVer() {
		return getStringValue(R.string.preference_key_get_buddy_status_last_sync, null);
	}
	
	public void setFriendSuggestionCacheExpireIntervalHour(int hour) {
		setValueAsynchronously(R.string.preference_key_friend_suggestion_cache_expire_interval_hour, hour);
	}
	
	public int getFriendSuggestionCacheExpireIntervalHour() {
		return getIntValue(R.string.preference_key_friend_suggestion_cache_expire_interval_hour, 24); // 24시간
	}
		
	public String getTalkFileAttachTabGameButtonUrl() {
		return getStringValue(R.string.preference_key_file_attach_tab_game_btn_url, null);
	}

	public void setTalkFileAttachTabGameButtonUrl(String url) {
		setValueAsynchronously(R.string.preference_key_file_attach_tab_game_btn_url, url);
	}

	public int getAttachTypeMigrationFailedCnt() {
		return getIntValue(R.string.preference_key_attach_type_migration_failed_cnt, 0);
	}

	public void setAttachTypeMigrationFailedCnt(int failedCnt) {
		setValueAsynchronously(R.string.preference_key_attach_type_migration_failed_cnt, failedCnt);
	}
	
	public void setMarketReferrer(String referrer) {
		setValueAsynchronously(R.string.preference_key_market_referrer, referrer);
	}
	
	public String getMarketReferrer() {
		return getStringValue(R.string.preference_key_market_referrer, null);
	}
	
	public void setAdPopcornTraceLog(boolean flag) {
		setValueImmediately(R.string.preference_key_cpi_ad_popcorn_trace_log, flag);
	}

	public boolean getAdPopcornTraceLog() {
		return getBooleanValue(R.string.preference_key_cpi_ad_popcorn_trace_log, false);
	}	

	public void setAddFriendTabBannerUrl(String url) {
		setValueAsynchronously(R.string.preference_key_tab_banner_add_friend, url);
	}
	
	public String getAddFriendTabBannerUrl() {
		return getStringValue(R.string.preference_key_tab_banner_add_friend, null);
	}	

	public void setSettingTabBannerUrl(String url) {
		setValueAsynchronously(R.string.preference_key_tab_banner_setting, url);
	}
	
	public String getSettingTabBannerUrl() {
		return getStringValue(R.string.preference_key_tab_banner_setting, null);
	}	
	

	public void setShowsAlertWindowFor3GCall(boolean bSet) {
		setValueAsynchronously(R.string.preference_confirm_alert_for_3g_call, bSet);
	}

	public boolean getShowsAlertWindowFor3GCall() {
		return getBooleanValue(R.string.preference_confirm_alert_for_3g_call, true);
	}

	public void setHasMoreMemoMessagesStatus(boolean value) {
		setValueImmediately(R.string.preference_key_has_more_memo_messsage_status, value);
	}
	
	public boolean getHasMoreMemoMessagesStatus() {
		return getBooleanValue(R.string.preference_key_has_more_memo_messsage_status, false);
	}
	
	public void setCheckMemoMessage(boolean value) {
		setValueImmediately(R.string.preference_key_check_memo_message, value);
	}
	
	public boolean getCheckMemoMessage() {
		return getBooleanValue(R.string.preference_key_check_memo_message, false);
	}
	
	public void setLastUploadedMyStickerPack(String value) {
		setValueImmediately(R.string.preference_key_last_uploaded_mysticker_pack, value);
	}
	
	public String getLastUploadedMyStickerPack() {
		return getStringValue(R.string.preference_key_last_uploaded_mysticker_pack, null);
	}
	
	public void setShowMyBallGuide(boolean value) {
		setValueImmediately(R.string.preference_key_show_myball_guide, value);
	}

	public Boolean getShowMyBallGuide() {
		return getBooleanValue(R.string.preference_key_show_myball_guide, true);
	}
	
	/**
	 * Ball positions are queued, so frequent updates during a drag are merged into the runner's
	 * batched commit.
	 */
	public void setMyBallLastPositionX(int value) {
		setValueAsynchronously(R.string.preference_key_myball_last_position_x, value);
	}
	
	public int getMyBallLastPositionX() {
		return getIntValue(R.string.preference_key_myball_last_position_x, 0);
	}	
	
	public void setMyBallLastPositionY(int value) {
		setValueAsynchronously(R.string.preference_key_myball_last_position_y, value);
	}
	
	public int getMyBallLastPositionY() {
		return getIntValue(R.string.preference_key_myball_last_position_y, 0);
	}		
	
	public void setHistoryTalkRoomTab(int value) {
		setValueImmediately(R.string.preference_key_history_talkroom_tab, value);
	}

	public int getHistoryTalkRoomTab() {
		return getIntValue(R.string.preference_key_history_talkroom_tab, 0);
	}	
	
	public void setSmsSuggestionInvite(String pns) {
		setValueAsynchronously(R.string.preference_key_sms_suggestion_invite, pns);
	}

	public String getSmsSuggestionInvite() {
		return getStringValue(R.string.preference_key_sms_suggestion_invite, null);
	}

	public void setInviteInformMessage(String value) {
		setValueImmediately(R.string.preference_key_invtite_inform_message, value);
	}

	public String getInviteInformMessage() {
		return getStringValue(R.string.preference_key_invtite_inform_message, null);
	}

	// 실제 파일이 업로드된 팜(업로드 서버)의 주소 
	public String getAuthInfoUploadFarm() {
		return getStringValue(R.string.preference_key_auth_info_upload_farm, null);
	}

	/**
	 * synchronized here orders these setters with each other and with setFlagValue. It does not
	 * order them with queued writes.
	 */
	public synchronized void setAuthInfoUploadFarm(String authInfo) {
		setValueImmediately(R.string.preference_key_auth_info_upload_farm, authInfo);
	}

	// 업로드 팜 정보 만료 시간
	public Long getAuthInfoExpireTime() {
		return getLongValue(R.string.preference_key_auth_info_expire_time, 0L);
	}

	/**
	 * A null time takes the string branch of setValueImmediately and removes the stored entry;
	 * getAuthInfoExpireTime then returns 0.
	 */
	public synchronized void setAuthInfoExpireTime(Long time){
		setValueImmediately(R.string.preference_key_auth_info_expire_time, time);
	}

	public boolean getRegist01xPopupFlag() {
		return getBooleanValue(R.string.preference_key_01x_regist_popup_flag, false);
	}

	public synchronized void setRegist01xPopupFlag(boolean flag) {
		setValueImmediately(R.string.preference_key_01x_regist_popup_flag, flag);
	}

	public void setMaplePromoBlock(boolean bSet) {
		setValueAsynchronously(R.string.preference_key_maple_promo_block, bSet);
	}

	public Boolean getMaplePromoBlock() {
		return getBooleanValue(R.string.preference_key_maple_promo_block, true);
	}

    public synchronized void setRandomChatSetting(String settingInfo) {
        setValueImmediately(R.string.preference_key_random_chat_setting, settingInfo);
    }

    public String getRandomChatSetting() {
        return getStringValue(R.string.preference_key_random_chat_setting, null);
    }

    public synchronized void setNeedRandomChatRestore(boolean isNeedRestore) {
        setValueImmediately(R.string.preference_key_random_chat_need_restore, isNeedRestore);
    }

    /**
     * Defaults to true until a value is stored.
     */
    public Boolean getNeedRandomChatRestore() {
        return getBooleanValue(R.string.preference_key_random_chat_need_restore, true);
    }

    public boolean getRandomChatMyProfileGuideRead() {
        return getBooleanValue(R.string.preference_key_random_chat_myprofile_guide, false);
    }

    public synchronized void setRandomChatMyProfileGuideRead(boolean flag) {
        setValueImmediately(R.string.preference_key_random_chat_myprofile_guide, flag);
    }

	/**
	 * Background writer for setValueAsynchronously. It blocks on the queue and copies the current
	 * cached value for each id it takes into the shared editor. Once the queue drains it waits 0.3
	 * s and commits only if nothing new arrived. A burst of changes made within 0.3 s is therefore
	 * written out with one commit rather than one per change.
	 */
	private class PreferenceQueueRunner implements Runnable {
		@Override
		public void run() {
			synchronized (this) {
				while (true) {
					try {
						// take blocks while the queue is empty, so the thread idles without
						// polling.
						int modifyingPreference = mPreferenceQueue.take();
						putPreference(modifyingPreference);
					} catch (InterruptedException e) {
						// There will be no InterruptedException
					}
					// The thread sleeps only when the queue looks empty, so a busy queue is
					// drained without pauses.
					if (mPreferenceQueue.isEmpty()) {
						SystemClock.sleep(300); // 0.3sec
					}
					// Checked again after the pause: ids that arrived during the sleep are put
					// first, then committed together later.
					if (mPreferenceQueue.isEmpty()) {
						// The commit runs outside the outer instance lock, so setters and getters
						// are not held up while the file is written.
						mEditor.commit();
					}
				}
			}
		}

		/**
		 * Converts the resource id to its key string and copies the cached value into the editor
		 * by type. A null is put as a String, which removes the entry at commit.
		 */
		private void putPreference(int modifyingPreference) {
			String key = mContext.getResources().getString(modifyingPreference);
			Object value;
			synchronized (AirPreferenceManager.this) {
				// Reading under the outer lock gives the latest value set by any thread. An id
				// queued three times therefore writes the newest value three times.
				value = mPreferenceContainer.get(modifyingPreference);
			}

			if (value instanceof String || value == null) {
				mEditor.putString(key, (String) value);
			} else if (value instanceof Integer) {
				mEditor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				mEditor.putLong(key, (Long) value);
			} else if (value instanceof Boolean) {
				mEditor.putBoolean(key, (Boolean) value);
			}
		}
	}

}
