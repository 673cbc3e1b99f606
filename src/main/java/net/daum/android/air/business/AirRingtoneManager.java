/*
 * Builds two cached catalogs of selectable sounds: one for message alerts and one for incoming
 * calls. Each catalog holds bundled app resources followed by the device's own notification or
 * ringtone entries, read through RingtoneManager cursors. Screens show a catalog's names, and a
 * chosen position is either turned into a playable Uri or stored as a Uri string in
 * AirPreferenceManager, from which the current sound is later read back. On construction, older
 * numeric preference codes are converted once into that Uri-string form. Lists are built lazily,
 * while the name-list getters rebuild them so device sounds stay current.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRingtone;
import net.daum.android.air.repository.dao.AirTalkRoomSettingDao;

public class AirRingtoneManager {

	/**
	 * Same resource string as one of the bundled alert catalog entries, so callers can use it
	 * without loading the list.
	 */
	public static final Uri ANONYM_SOUND_URI = Uri.parse("android.resource://net.daum.android.air/2131099664");
	
	/**
	 * Created when the class is first loaded, so AirApplication must already have its instance by
	 * then; every caller shares this object and its cached lists.
	 */
	private static final AirRingtoneManager mSingleton = createInstance();
	/**
	 * Alert catalog, null until first loaded; screens and getReceiveRingUri address it by
	 * position, so it must not be rebuilt between listing names and resolving a chosen position.
	 */
	private ArrayList<AirRingtone> mReceivedRingList;
	/**
	 * Call catalog, with the same lazy, cached lifecycle as the alert catalog.
	 */
	private ArrayList<AirRingtone> mCallRingList;
	private Context mContext;
	/**
	 * Fixed to notification sounds and feeds the device part of the alert catalog.
	 */
	private RingtoneManager mRingtoneManager;
	/**
	 * A second manager is needed because each RingtoneManager is set to a single type; this one
	 * lists device ringtones for the call catalog.
	 */
	private RingtoneManager mRingtoneManagerForRingtone;
	private AirPreferenceManager mPreferenceManager;

	/**
	 * Old numeric alert codes as stored in preferences, plus the catalog indexes that the custom
	 * and device-default choices are mapped to.
	 */
	public interface ReceiveRingTone {
		int CUSTOM_ALARMTONE = 101;
		int DEFAULT_ALARM = 4;
		int HORN = 6;
		int WHO_ARE_YOU = 5;
		int DING_DONG_DANG = 1;
		int DANG_G_RANG = 3;
		int COCKOO = 7;
		int MAPLE = 4;
		int DAUM_LOGO = 2;
		int DEVICE_ALARMTONE = 100;
		int CUSTOM_ALARMTONE_INDEX = 8;
		int DEVICE_ALARMTONE_INDEX = 9;
		int DEVICE_ALARM_DEFAULT = -1;
	}

	/**
	 * Old numeric call codes, plus the index of the device-default ringtone entry; device
	 * ringtones follow it at DEVICE_RINGTONE_INDEX + 1 and up.
	 */
	public interface ReceiveCallRingTone {
		int NONE = 0;
		int BASIC = 1;
		int MY_PEOPLE = 2;
		int LITTLE_BOY = 3;
		int TANGO = 4;
		int DEFAULT_RING = 2;
		int DEVICE_RINGTONE = 100;
		int DEVICE_RINGTONE_INDEX = 5;
		int DEVICE_RING_DEFAULT = -1;
	}

	private static AirRingtoneManager createInstance() {
		return new AirRingtoneManager(AirApplication.getInstance().getApplicationContext());
	}

	public static AirRingtoneManager getInstance() {
		return mSingleton;
	}

	private AirRingtoneManager(Context context) {
		mContext = context;
		// Both managers and the preference manager must be set before the migration call below,
		// which loads the lists and reads preferences through them.
		mRingtoneManager = new RingtoneManager(mContext);
		mRingtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

		mRingtoneManagerForRingtone = new RingtoneManager(mContext);
		mRingtoneManagerForRingtone.setType(RingtoneManager.TYPE_RINGTONE);

		mPreferenceManager = AirPreferenceManager.getInstance();

		migrationRingtoneIfNeedeed();
	}

	/**
	 * Runs once per instance and converts an old numeric setting into the Uri-string preference,
	 * then writes code 1000 so later starts skip the conversion. For alerts, codes 1000 and 0 with
	 * no device choice are left alone.
	 */
	private void migrationRingtoneIfNeedeed() {
		int receiveRingCode = mPreferenceManager.getReceiveRing();

		// 이전 방식의 알람음 설정값을 uri 설정으로 변환.
		if ((receiveRingCode != 1000 && receiveRingCode != 0)
				|| mPreferenceManager.getReceiveRingDevice() != ReceiveRingTone.DEVICE_ALARM_DEFAULT) {
			loadReceivedRingList();

			// Example: an old device choice of 2 maps to position 12, which the loop finds as the
			// third device cursor entry.
			int defaultSelect = getReceiveRingPositionByPreference();
			// For the custom choice the stored Uri string is already the setting, so only the code
			// is rewritten.
			if (defaultSelect != ReceiveRingTone.CUSTOM_ALARMTONE_INDEX) {
				for (AirRingtone ringtone : mReceivedRingList) {
					// A match rewrites all three preferences together; with no match nothing is
					// written, and the conversion is tried again the next time the singleton is
					// created.
					if (ringtone.getIndex() == defaultSelect) {
						mPreferenceManager.setReceiveRingCustom(ringtone.getResourceUri());
						mPreferenceManager.setReceiveRing(1000);
						mPreferenceManager.setReceiveRingDevice(ReceiveRingTone.DEVICE_ALARM_DEFAULT);
						break;
					}
				}
			} else {
				// 사용자 지정 알람음일 경우 uri를 저장시킬 필요가 없음.
				mPreferenceManager.setReceiveRing(1000);
			}
		}

		// Same conversion for call rings, but every code other than 1000 is converted, including
		// 0, which matches the no-sound entry; there is no custom case.
		int callRingCode = mPreferenceManager.getReceiveCallRing();

		// 이전 방식의 벨소리 설정값을 uri 설정으로 변환.
		if (callRingCode != 1000
				|| mPreferenceManager.getReceiveCallRingDevice() != ReceiveCallRingTone.DEVICE_RING_DEFAULT) {
			loadCallRingList();

			int defaultSelect = getCallRingPositionByPreference();
			for (AirRingtone ringtone : mCallRingList) {
				if (ringtone.getIndex() == defaultSelect) {
					mPreferenceManager.setReceiveCallRingCustom(ringtone.getResourceUri());
					mPreferenceManager.setReceiveCallRing(1000);
					mPreferenceManager.setReceiveCallRingDevice(ReceiveCallRingTone.DEVICE_RING_DEFAULT);
					break;
				}
			}
		}
	}

	/**
	 * 저장된 알람음 설정값을 목록의 인덱스 값으로 변환한다.
	 */
	private int getReceiveRingPositionByPreference() {
		int ring = mPreferenceManager.getReceiveRing();
		int deviceRing = mPreferenceManager.getReceiveRingDevice();
		// A device choice wins over the numeric code and is treated as a zero-based cursor row:
		// row d lands on DEVICE_ALARMTONE_INDEX + d + 1, which matches the load loop whose counter
		// starts at 1.
		if (deviceRing != ReceiveRingTone.DEVICE_ALARM_DEFAULT) {
			ring = deviceRing + ReceiveRingTone.DEVICE_ALARMTONE_INDEX + 1;
		} else {
			// Codes 100 and 101 become the fixed device-default and custom indexes; any other
			// code, such as 5, is returned unchanged and compared with getIndex() of the catalog
			// entries.
			if (ring == ReceiveRingTone.DEVICE_ALARMTONE) {
				ring = ReceiveRingTone.DEVICE_ALARMTONE_INDEX;
			} else if (ring == ReceiveRingTone.CUSTOM_ALARMTONE) {
				ring = ReceiveRingTone.CUSTOM_ALARMTONE_INDEX;
			}
		}
		return ring;
	}

	/**
	 * Call-side counterpart of the alert mapping: device row d becomes 5 + d + 1 (row 0 gives 6),
	 * code 100 becomes 5, and other codes pass through unchanged.
	 */
	private int getCallRingPositionByPreference() {
		int ring = mPreferenceManager.getReceiveCallRing();
		int deviceRing = mPreferenceManager.getReceiveCallRingDevice();

		if (deviceRing != ReceiveCallRingTone.DEVICE_RING_DEFAULT) {
			ring = deviceRing + ReceiveCallRingTone.DEVICE_RINGTONE_INDEX + 1;
		} else {
			if (ring == ReceiveCallRingTone.DEVICE_RINGTONE) {
				ring = ReceiveCallRingTone.DEVICE_RINGTONE_INDEX;
			}
		}
		return ring;
	}

	private void loadReceivedRingList() {
		loadReceivedRingList(false);
	}

	/**
	 * Rebuilds only when forced or not yet built. Entries are added in a fixed order: custom
	 * first, then bundled sounds, then the device default, then the cursor's sounds. Positions
	 * therefore shift whenever the device list changes.
	 */
	private void loadReceivedRingList(boolean force) {
		if (force || mReceivedRingList == null) {
			mReceivedRingList = new ArrayList<AirRingtone>();
			// Position 0 is the custom choice; it carries no Uri, and getReceiveRingUri returns
			// null for it.
			mReceivedRingList.add(new AirRingtone(
					2,
					ReceiveRingTone.CUSTOM_ALARMTONE_INDEX,
					mContext.getString(R.string.settings_receive_sound_custom),
					null));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new1),
					"android.resource://net.daum.android.air/2131099660"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new2),
					"android.resource://net.daum.android.air/2131099668"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new3),
					"android.resource://net.daum.android.air/2131099669"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new4),
					"android.resource://net.daum.android.air/2131099670"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new5),
					"android.resource://net.daum.android.air/2131099671"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new6),
					"android.resource://net.daum.android.air/2131099672"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new7),
					"android.resource://net.daum.android.air/2131099673"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new8),
					"android.resource://net.daum.android.air/2131099674"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new9),
					"android.resource://net.daum.android.air/2131099675"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new10),
					"android.resource://net.daum.android.air/2131099661"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new11),
					"android.resource://net.daum.android.air/2131099662"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new12),
					"android.resource://net.daum.android.air/2131099663"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new13),
					"android.resource://net.daum.android.air/2131099664"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new14),
					"android.resource://net.daum.android.air/2131099665"));
			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new15),
					"android.resource://net.daum.android.air/2131099666"));

			mReceivedRingList.add(new AirRingtone(
					1, mContext
							.getString(R.string.settings_receive_sound_new16),
					"android.resource://net.daum.android.air/2131099667"));

			mReceivedRingList.add(new AirRingtone(
					1, 1, mContext
							.getString(R.string.settings_receive_sound_nc_dingdong),
					"android.resource://net.daum.android.air/2131099648"));

			mReceivedRingList.add(new AirRingtone(
					1, 2, mContext
							.getString(R.string.settings_receive_sound_nc_chimebell),
					"android.resource://net.daum.android.air/2131099654"));

			mReceivedRingList.add(new AirRingtone(
					1, 3, mContext
							.getString(R.string.settings_receive_sound_nc_doorbell),
					"android.resource://net.daum.android.air/2131099685"));

			mReceivedRingList.add(new AirRingtone(
					1, 4, mContext
							.getString(R.string.settings_receive_sound_nc_mypeople),
					"android.resource://net.daum.android.air/2131099658"));

			mReceivedRingList.add(new AirRingtone(
					1, 5, mContext
							.getString(R.string.settings_receive_sound_nc_whoru),
					"android.resource://net.daum.android.air/2131099684"));

			mReceivedRingList.add(new AirRingtone(
					1, 6, mContext
							.getString(R.string.settings_receive_sound_nc_whistle),
					"android.resource://net.daum.android.air/2131099656"));

			mReceivedRingList.add(new AirRingtone(
					1, 7, mContext
							.getString(R.string.settings_receive_sound_nc_cuckoo),
					"android.resource://net.daum.android.air/2131099655"));

			// Added only when the system reports a default notification sound, so its absence
			// moves every later entry up by one position.
			if (RingtoneManager.getActualDefaultRingtoneUri(mContext,
					RingtoneManager.TYPE_NOTIFICATION) != null) {
				mReceivedRingList
						.add(new AirRingtone(
								3,
								ReceiveRingTone.DEVICE_ALARMTONE_INDEX,
								mContext.getString(R.string.settings_receive_sound_phone_basic),
								"android.resource://net.daum.android.air/device_default"));
			}

			// Device sounds get indexes 10, 11, 12 and so on, in cursor order, with Uri strings
			// taken from the manager for each cursor position.
			Cursor cs = mRingtoneManager.getCursor();
			int i = 1;
			while (cs.moveToNext()) {
				mReceivedRingList
						.add(new AirRingtone(
								3,
								(ReceiveRingTone.DEVICE_ALARMTONE_INDEX + i),
								cs.getString(RingtoneManager.TITLE_COLUMN_INDEX),
								mRingtoneManager.getRingtoneUri(cs.getPosition()).toString()));
				i++;
			}
		}
	}

	private void loadCallRingList() {
		loadCallRingList(false);
	}

	/**
	 * Same lazy rule as the alert list. Unlike the alert list, the device-default entry is always
	 * added at index 5, followed by device ringtones at 6, 7 and onward.
	 */
	private void loadCallRingList(boolean forced) {
		if (forced || mCallRingList == null) {
			mCallRingList = new ArrayList<AirRingtone>();

			// Position 0 is silence, so getCallRingUri yields null for it because its path is
			// empty.
			mCallRingList.add(new AirRingtone(1, 0,
					mContext.getString(R.string.settings_receive_call_nosound),
					""));
			mCallRingList.add(new AirRingtone(1,
					mContext.getString(R.string.settings_receive_call_new1),
					"android.resource://net.daum.android.air/2131099650"));
			mCallRingList.add(new AirRingtone(1,
					mContext.getString(R.string.settings_receive_call_new2),
					"android.resource://net.daum.android.air/2131099651"));
			mCallRingList.add(new AirRingtone(1,
					mContext.getString(R.string.settings_receive_call_new3),
					"android.resource://net.daum.android.air/2131099652"));
			mCallRingList.add(new AirRingtone(1,
					mContext.getString(R.string.settings_receive_call_new4),
					"android.resource://net.daum.android.air/2131099653"));
			mCallRingList.add(new AirRingtone(1, 1,
					mContext.getString(R.string.settings_receive_call_nc_basic),
					"android.resource://net.daum.android.air/2131099649"));
			mCallRingList.add(new AirRingtone(
					1, 2, mContext
							.getString(R.string.settings_receive_call_nc_mypeople),
					"android.resource://net.daum.android.air/2131099659"));
			mCallRingList.add(new AirRingtone(
					1, 3, mContext
							.getString(R.string.settings_receive_call_nc_littleboy),
					"android.resource://net.daum.android.air/2131099657"));
			mCallRingList.add(new AirRingtone(1, 4,
					mContext.getString(R.string.settings_receive_call_nc_tango),
					"android.resource://net.daum.android.air/2131099678"));
			mCallRingList.add(new AirRingtone(
					3, 5, mContext
							.getString(R.string.settings_receive_call_phone_basic),
					"android.resource://net.daum.android.air/device_default"));

			Cursor cs = mRingtoneManagerForRingtone.getCursor();
			int i = 1;
			while (cs.moveToNext()) {
				mCallRingList
						.add(new AirRingtone(
								3,
								(ReceiveCallRingTone.DEVICE_RINGTONE_INDEX + i),
								cs.getString(RingtoneManager.TITLE_COLUMN_INDEX),
								mRingtoneManagerForRingtone.getRingtoneUri(cs.getPosition())
										.toString()));
				i++;
			}
		}
	}

	/**
	 * Forces a rebuild so the names reflect the current device sounds. Positions in the returned
	 * array line up with getReceiveRingUri and getRecievedRing until the next forced rebuild.
	 */
	public String[] getReceiveRingList() {
		loadReceivedRingList(true);
		return getNameList(mReceivedRingList);
	}

	/**
	 * Forces a rebuild of the call catalog for the same reason, keeping its positions aligned with
	 * getCallRingUri and setCallRingPreferenceByPosition.
	 */
	public String[] getCallRingList() {
		loadCallRingList(true);
		return getNameList(mCallRingList);
	}

	/**
	 * Names are kept in list order, so an array position equals a list position.
	 */
	private String[] getNameList(ArrayList<AirRingtone> ringList) {
		String[] itemTitle = new String[ringList.size()];
		int index = 0;
		for (AirRingtone ringtone : ringList) {
			itemTitle[index++] = ringtone.getName();
		}

		return itemTitle;
	}

	/**
	 * Resolves a list position, not an entry index; a position outside the list throws from
	 * ArrayList.get. The custom entry returns null at once, the device-default entry asks the
	 * system, and the others parse their stored path.
	 */
	public Uri getReceiveRingUri(int index) {
		loadReceivedRingList();
		Uri uri = null;

		AirRingtone ringtoen = mReceivedRingList.get(index);

		switch (ringtoen.getIndex()) {
		case ReceiveRingTone.CUSTOM_ALARMTONE_INDEX:
			return null;
		case ReceiveRingTone.DEVICE_ALARMTONE_INDEX:
			uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
			break;
		default:
			String path = mReceivedRingList.get(index).getResourceUri();
			if (!ValidationUtils.isEmpty(path)) {
				uri = Uri.parse(mReceivedRingList.get(index).getResourceUri());
			}
			break;
		}

		// fall back to the device default when the uri is missing
		if (uri == null && ringtoen.getType() == 3) {
			uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
		}

		return uri;
	}

	/**
	 * Call counterpart without a custom case; the no-sound entry at position 0 gives null because
	 * its path is empty and the device fallback does not apply to it.
	 */
	public Uri getCallRingUri(int index) {
		loadCallRingList();
		Uri uri = null;

		AirRingtone ringtoen = mCallRingList.get(index);

		switch (ringtoen.getIndex()) {
		case ReceiveCallRingTone.DEVICE_RINGTONE_INDEX:
			uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
			break;
		default:
			String path = mCallRingList.get(index).getResourceUri();
			if (!ValidationUtils.isEmpty(path)) {
				uri = Uri.parse(mCallRingList.get(index).getResourceUri());
			}
			break;
		}

		// fall back to the device default when the uri is missing
		if (uri == null && ringtoen.getType() == 3) {
			uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
		}

		return uri;
	}

	/**
	 * Stores only the chosen entry's Uri string; the old numeric call codes are left as they are.
	 */
	public void setCallRingPreferenceByPosition(int index) {
		loadCallRingList();
		mPreferenceManager.setReceiveCallRingCustom(mCallRingList.get(index).getResourceUri());
	}

	/**
	 * Returns the cached entry at a list position without forcing a reload.
	 */
	public AirRingtone getRecievedRing(int index) {
		loadReceivedRingList();
		return mReceivedRingList.get(index);
	}
	
	/**
	 * Returns -1 for an empty Uri and the matching position when found. A non-empty Uri that
	 * matches nothing, such as a user-picked file, gives 0, which is the custom entry.
	 */
	public int getReceiveRingPosition(String resourceUri) {
		int index = 0;
		if (!ValidationUtils.isEmpty(resourceUri)) {
			loadReceivedRingList();
			
			for (AirRingtone ringtone : mReceivedRingList) {
				if (ValidationUtils.isSame(ringtone.getResourceUri(), resourceUri)) {
					return index;
				}
				index++;
			}
			
			return 0;
		}
		
		return -1;
	}

	public String getReceiveRingName(String resourceUri) {
		String ringName = null;
		
		if (!ValidationUtils.isEmpty(resourceUri)) {
			loadReceivedRingList();
			for (AirRingtone ringtone : mReceivedRingList) {
				if (ValidationUtils.isSame(ringtone.getResourceUri(), resourceUri)) {
					ringName = ringtone.getName();
					break;
				}
			}
			
			if (ringName == null) {
				// custom tone: show the file name
				ringName = mContext.getString(R.string.settings_receive_sound_custom) 
						+ "(" + resourceUri.substring(resourceUri.lastIndexOf('/') + 1) + ")";
			}
		}
		
		return ringName;
	}

	/**
	 * Has no empty check, unlike the alert lookup; an unmatched Uri gives 0, the no-sound entry.
	 */
	public int getCallRingPosition(String resourceUri) {
		int index = 0;
		loadCallRingList();
		for (AirRingtone ringtone : mCallRingList) {
			if (ValidationUtils.isSame(ringtone.getResourceUri(), resourceUri)) {
				return index;
			}
			index++;
		}

		return 0;
	}
	
	public String getCallRingName(String resourceUri) {
		String ringName = null;
		
		// default name when no ringtone matches
		ringName = mContext.getString(R.string.settings_receive_call_nc_mypeople);
		
		// A match replaces the preset default name, so a null or unknown Uri still yields a label.
		loadCallRingList();
		for (AirRingtone ringtone : mCallRingList) {
			if (ValidationUtils.isSame(ringtone.getResourceUri(), resourceUri)) {
				ringName = ringtone.getName();
				break;
			}
		}
		
		return ringName;
	}

	/**
	 * A non-empty per-room bell stored for gid takes precedence and is parsed as is; otherwise the
	 * global alert setting applies.
	 */
	public Uri getCurrentReceivedRingUri(String gid) {

		if (!ValidationUtils.isEmpty(gid)) {
			String bell = AirTalkRoomSettingDao.getInstance().getPushBell(gid);

			if (!ValidationUtils.isEmpty(bell)) {
				return Uri.parse(bell);
			}
		}

		return getCurrentReceivedRingUri();
	}

	/**
	 * An empty stored string gives null, meaning no sound. The device-default marker is resolved
	 * to the system notification sound at call time, so later system changes are followed.
	 * Anything else is parsed as stored.
	 */
	public Uri getCurrentReceivedRingUri() {
		loadReceivedRingList();
		String path = mPreferenceManager.getReceiveRingCustom();
		if (ValidationUtils.isEmpty(path)) {
			return null;
		} else {
			if (ValidationUtils.isSame(path, "android.resource://net.daum.android.air/device_default")) {
				return RingtoneManager.getActualDefaultRingtoneUri(
						mContext, RingtoneManager.TYPE_NOTIFICATION);
			} else {
				return Uri.parse(path);
			}
		}
	}

	/**
	 * Same rules as the alert lookup, except that the device-default marker resolves to the system
	 * ringtone.
	 */
	public Uri getCurrentCallRingUri() {
		loadCallRingList();
		String path = mPreferenceManager.getReceiveCallRingCustom();
		if (ValidationUtils.isEmpty(path)) {
			return null;
		} else {
			if (ValidationUtils.isSame(path, "android.resource://net.daum.android.air/device_default")) {
				return RingtoneManager.getActualDefaultRingtoneUri(
						mContext, RingtoneManager.TYPE_RINGTONE);
			} else {
				return Uri.parse(path);
			}
		}
	}
}
