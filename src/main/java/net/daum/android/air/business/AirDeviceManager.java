/*
 * Detects, when the class is first used, which handset, operator and screen the app runs on, and
 * keeps the result for the rest of the app. A singleton built at class load runs init. init reads
 * Build fields, the telephony operator and the display metrics, then maps the manufacturer and
 * model strings onto numeric ids from the nested constant tables. Most getters return that stored
 * snapshot, while resetScreenSize and checkScreenSize refresh the screen fields when the display
 * changes. Quirk predicates such as isAbnormalPhotoTakingDevice branch on those ids, so model
 * strings, ids and init's branches must be kept in step.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;

/**
 * Fields are filled by init and by the screen methods and are read without any locking. The class
 * holds no Context of its own and reaches system services through AirApplication.getInstance() on
 * each use.
 */
public class AirDeviceManager {

	private static final String TAG    = AirDeviceManager.class.getSimpleName();
	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;

	/**
	 * Built eagerly during class initialization, so the first touch of AirDeviceManager runs init.
	 * AirApplication.getInstance() must already return the live application at that moment,
	 * because init dereferences it for services and resources. The JVM runs class initialization
	 * once, even when several threads touch the class at the same time.
	 */
	private static final AirDeviceManager mSingletone = createInstance();

	/**
	 * 1 means no Korean operator matched. 3, 4 and 5 are the codes init assigns from the operator
	 * id, and getCarrierName turns them into fixed labels.
	 */
	private int carrier_code;
	private String carrier_name;
	private String device_name;
	private String manufacturer_name;
	private String sdk_version_name;

	/**
	 * After a successful resetScreenSize, screenWidth is never larger than screenHeight. A value
	 * of 0 means the screen has not been measured yet or the measurement threw.
	 */
	private int densityDpi = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private boolean screenWideDevice = false;

	/**
	 * Snapshots taken once in init. maxMem is the heap ceiling from Runtime.maxMemory and freeMem
	 * is the free part of the current heap at that instant; neither is refreshed later.
	 */
	private long maxMem = 0;
	private long freeMem = 0;

	/**
	 * manufacturer_id starts at MANUFACTURER.NULL (0) and device_id at DEVICE.NULL (1), and both
	 * keep those values on unrecognized hardware.
	 */
	private int manufacturer_id = 0;
	private int device_id       = 1;
	private int sdk_version     = 0;

	/**
	 * The constructor runs first, setting the field defaults, and init then overwrites them. The
	 * static field therefore only ever holds an object that init has already filled.
	 */
	private static AirDeviceManager createInstance() {
		AirDeviceManager singletone = new AirDeviceManager();
		singletone.init();
		return singletone;
	}

	/**
	 * Returns the same eagerly built instance on every call. If init threw during class
	 * initialization, the class would fail to load rather than hand out a half-built object.
	 */
	public static AirDeviceManager getInstance() {
		return mSingletone;
	}

	/**
	 * Collects all device facts in a fixed order: Build strings, screen size, telephony operator,
	 * carrier fallback, density and memory, SDK level, and last the manufacturer/model lookup. It
	 * is public and can run again, which is why the ids are reset before matching.
	 */
	public void init() {
		// Resetting to the NULL ids first stops a second call from keeping a stale device_id when
		// no branch below matches.
		manufacturer_id   = 0;
		device_id         = 1;
		sdk_version       = 0;
		manufacturer_name = Build.MANUFACTURER;
		device_name       = Build.MODEL;
		// Example: SDK string "10" with release "2.3.3" gives "API10__2.3.3". Build.VERSION.SDK is
		// the string form of the API level, whereas sdk_version later takes the int form.
		sdk_version_name  = "API" + Build.VERSION.SDK + "__" + Build.VERSION.RELEASE;
		// Starting carrier_name at null and carrier_code at 1 means any operator not matched below
		// keeps code 1 and its own name.
		carrier_name      = null;
		carrier_code	  = 1;

		// Screen measuring reads no carrier or id fields, so it can run this early; it only needs
		// the window service and AirApplication's rotation.
		resetScreenSize();

		// getSystemService may return null, so both the operator name and the operator code are
		// read only inside this check.
		TelephonyManager tm = (TelephonyManager) AirApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// An empty name here is handled by the fallback after this block.
			carrier_name = tm.getNetworkOperatorName();

			// Korean networks (MCC 450)
			String carrier_code_name = tm.getNetworkOperator();
			// getNetworkOperator gives the MCC followed by the MNC, so the prefix check keeps
			// foreign networks at code 1 even when their digits end in a listed suffix. Example:
			// "45005" passes the prefix, ends with "05" and sets code 3, while "31005" keeps code
			// 1.
			if (carrier_code_name != null && carrier_code_name.startsWith("450")) {

				// Only the tail of the whole string is tested, so the digits after "450" decide
				// the code. Three different suffixes all give code 4, and an unlisted one such as
				// "45003" leaves code 1 and the operator's own name.
				if      (carrier_code_name.endsWith("02")) carrier_code = 4; // KT
				else if (carrier_code_name.endsWith("04")) carrier_code = 4; // KT
				else if (carrier_code_name.endsWith("08")) carrier_code = 4; // KT
				else if (carrier_code_name.endsWith("05")) carrier_code = 3; // SKTelecom
				else if (carrier_code_name.endsWith("06")) carrier_code = 5; // LGT
			}

		}

		// Whenever ValidationUtils.isEmpty accepts the name, it is replaced with "UNKNOWN", so the
		// default branch of getCarrierName returns that label instead of the raw value.
		if (ValidationUtils.isEmpty(carrier_name)) {
			carrier_name = "UNKNOWN";
		}

		// Screen density in dots per inch, as reported by the application's resources, read once
		// here.
		densityDpi = AirApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
		maxMem = Runtime.getRuntime().maxMemory();
		freeMem = Runtime.getRuntime().freeMemory();

		// sdk_version is assigned after resetScreenSize has already run, so it is still 0 during
		// that call. checkScreenSize does read it, so it only takes effect after init has
		// finished.
		sdk_version = Build.VERSION.SDK_INT;

		// The manufacturer is matched first, then the exact model within that maker's list.
		// Samsung, LGE, PANTECH, SK telesys, Sony Ericsson and HTC are compared ignoring case,
		// while the later makers use case-sensitive equals. A listed maker with an unlisted model
		// gets its manufacturer_id, but device_id stays DEVICE.NULL.
		if (manufacturer_name.equalsIgnoreCase(Manufacturers.SAMSUNG)) {
			manufacturer_id = MANUFACTURER.SAMSUNG;
			// Models are compared with equals, so Build.MODEL must match the DeviceModels string
			// exactly, including case, spaces and any vendor prefix. Each test pairs a
			// DeviceModels constant with the DEVICE constant of the same name.
			if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_S_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_K_KT))
				device_id = DEVICE.SAMSUNG_GALAXY_K_KT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_U_LGT))
				device_id = DEVICE.SAMSUNG_GALAXY_U_LGT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_A_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_A_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_TAB_WIFI))
				device_id = DEVICE.SAMSUNG_GALAXY_TAB_WIFI;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_TAB_LGT))
				device_id = DEVICE.SAMSUNG_GALAXY_TAB_LGT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_TAB_KT))
				device_id = DEVICE.SAMSUNG_GALAXY_TAB_KT;
			else if (device_name.equals(DeviceModels.SAMSUNG_NEXUS_S_KT))
				device_id = DEVICE.SAMSUNG_NEXUS_S_KT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_NEXUS_KT))
				device_id = DEVICE.SAMSUNG_GALAXY_NEXUS_KT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S2_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_S2_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S2_KT))
				device_id = DEVICE.SAMSUNG_GALAXY_S2_KT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S2_LGT))
				device_id = DEVICE.SAMSUNG_GALAXY_S2_LGT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S2_HD_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_S2_HD_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S2_HD_LGT))
				device_id = DEVICE.SAMSUNG_GALAXY_S2_HD_LGT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S2_LTE_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_S2_LTE_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_NOTE_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_NOTE_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_NOTE_LGT))
				device_id = DEVICE.SAMSUNG_GALAXY_NOTE_LGT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_NOTE_KT))
				device_id = DEVICE.SAMSUNG_GALAXY_NOTE_KT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_PLAYER))
				device_id = DEVICE.SAMSUNG_GALAXY_PLAYER;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_PLAYER_70))
				device_id = DEVICE.SAMSUNG_GALAXY_PLAYER_70;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_NEO_LGT))
				device_id = DEVICE.SAMSUNG_GALAXY_NEO_LGT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_ACE_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_ACE_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_GIO_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_GIO_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_GIO_KT))
				device_id = DEVICE.SAMSUNG_GALAXY_GIO_KT;
			else if (device_name.equals(DeviceModels.SAMSUNG_INFUSE_4G_ATnT))
				device_id = DEVICE.SAMSUNG_INFUSE_4G_ATnT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_TAB_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_TAB_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_TAB_10_WIFI))
				device_id = DEVICE.SAMSUNG_GALAXY_TAB_10_WIFI;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_TAB_10_KT))
				device_id = DEVICE.SAMSUNG_GALAXY_TAB_10_KT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_TAB_10_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_TAB_10_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S_HOPPIN_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_S_HOPPIN_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S4_KT))
				device_id = DEVICE.SAMSUNG_GALAXY_S4_KT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S4_SKT))
				device_id = DEVICE.SAMSUNG_GALAXY_S4_SKT;
			else if (device_name.equals(DeviceModels.SAMSUNG_GALAXY_S4_LGT))
				device_id = DEVICE.SAMSUNG_GALAXY_S4_LGT;
		} else if (manufacturer_name.equalsIgnoreCase(Manufacturers.LG)) {
			// Example: model "LG-SU660" selects LG_OPTIMUS_2X_SKT, which is 0x2000 + 0x0002 =
			// 0x2002.
			manufacturer_id = MANUFACTURER.LG;
			if (device_name.equals(DeviceModels.LG_OPTIMUS_2X_SKT))
				device_id = DEVICE.LG_OPTIMUS_2X_SKT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_ONE_SKT))
				device_id = DEVICE.LG_OPTIMUS_ONE_SKT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_ONE_KT))
				device_id = DEVICE.LG_OPTIMUS_ONE_KT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_ONE_LGT))
				device_id = DEVICE.LG_OPTIMUS_ONE_LGT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_Q_LGT))
				device_id = DEVICE.LG_OPTIMUS_Q_LGT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_MACH_LGT))
				device_id = DEVICE.LG_OPTIMUS_MACH_LGT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_CHIC_LGT))
				device_id = DEVICE.LG_OPTIMUS_CHIC_LGT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_BIG_LGT))
				device_id = DEVICE.LG_OPTIMUS_BIG_LGT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_BLACK_KT))
				device_id = DEVICE.LG_OPTIMUS_BLACK_KT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_3D_SKT))
				device_id = DEVICE.LG_OPTIMUS_3D_SKT;
			else if (device_name.equals(DeviceModels.LG_PRADA_30_SKT))
				device_id = DEVICE.LG_PRADA_30_SKT;
			else if (device_name.equals(DeviceModels.LG_ANDRO_ONE_KT))
				device_id = DEVICE.LG_ANDRO_ONE_KT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_Z_SKT))
				device_id = DEVICE.LG_OPTIMUS_Z_SKT;
			else if (device_name.equals(DeviceModels.LG_OPTIMUS_Z_KT))
				device_id = DEVICE.LG_OPTIMUS_Z_KT;
			else if (device_name.equals(DeviceModels.LG_PRADA_30_KT))
				device_id = DEVICE.LG_PRADA_30_KT;
			else if (device_name.equals(DeviceModels.LG_PRADA_30_LGT))
				device_id = DEVICE.LG_PRADA_30_LGT;
		} else if (manufacturer_name.equalsIgnoreCase(Manufacturers.SKY)) {
			// Build.MANUFACTURER "PANTECH", in any case, lands here under the SKY ids. Some model
			// strings in this group carry a "SKY " prefix and others do not, and each is matched
			// exactly as written.
			manufacturer_id = MANUFACTURER.SKY;
			if (device_name.equals(DeviceModels.SKY_VEGA_SKT))
				device_id = DEVICE.SKY_VEGA_SKT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_S_SKT))
				device_id = DEVICE.SKY_VEGA_S_SKT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_XPRESS_KT))
				device_id = DEVICE.SKY_VEGA_XPRESS_KT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_XPRESS_LGT))
				device_id = DEVICE.SKY_VEGA_XPRESS_LGT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_XPLUS_LGT))
				device_id = DEVICE.SKY_VEGA_XPLUS_LGT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_RACER_KT))
				device_id = DEVICE.SKY_VEGA_RACER_KT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_RACER_SKT))
				device_id = DEVICE.SKY_VEGA_RACER_SKT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_RACER_LGT))
				device_id = DEVICE.SKY_VEGA_RACER_LGT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_RACER2_KT))
				device_id = DEVICE.SKY_VEGA_RACER2_KT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_RACER2_SKT))
				device_id = DEVICE.SKY_VEGA_RACER2_SKT;
			else if (device_name.equals(DeviceModels.SKY_VEGA_RACER2_LGT))
				device_id = DEVICE.SKY_VEGA_RACER2_LGT;
			else if (device_name.equals(DeviceModels.SKY_MIRACH_LGT))
				device_id = DEVICE.SKY_MIRACH_LGT;
			else if (device_name.equals(DeviceModels.SKY_MIRACH_SKT))
				device_id = DEVICE.SKY_MIRACH_SKT;
			else if (device_name.equals(DeviceModels.SKY_MIRACH_A_SKT))
				device_id = DEVICE.SKY_MIRACH_A_SKT;
			else if (device_name.equals(DeviceModels.SKY_MIRACH_A_KT))
				device_id = DEVICE.SKY_MIRACH_A_KT;
			else if (device_name.equals(DeviceModels.SKY_IZAR_KT))
				device_id = DEVICE.SKY_IZAR_KT;
			else if (device_name.equals(DeviceModels.SKY_SIRIUS_SKT))
				device_id = DEVICE.SKY_SIRIUS_SKT;
		} else if (manufacturer_name.equalsIgnoreCase(Manufacturers.SK_TELESYS)) {
			// The only model listed for this maker; any other SK telesys model keeps DEVICE.NULL.
			manufacturer_id = MANUFACTURER.SK_TELESYS;
			if (device_name.equals(DeviceModels.SK_TELESYS_REACTION_SKT))
				device_id = DEVICE.SK_TELESYS_REACTION_SKT;
		} else if (manufacturer_name.equalsIgnoreCase(Manufacturers.SONY_ERICSSON)) {
			// Setting MANUFACTURER.SONY_ERICSSON here is what makes
			// isImageCapturingConfirmRequiredDevice return true, even for models not listed below.
			manufacturer_id = MANUFACTURER.SONY_ERICSSON;
			if (device_name.equals(DeviceModels.SONY_ERICSSON_XPERIA_X10_SKT))
				device_id = DEVICE.SONY_ERICSSON_XPERIA_X10_SKT;
			else if (device_name.equals(DeviceModels.SONY_ERICSSON_XPERIA_X10_MINI_PRO_SKT))
				device_id = DEVICE.SONY_ERICSSON_XPERIA_X10_MINI_PRO_SKT;
			else if (device_name.equals(DeviceModels.SONY_ERICSSON_XPERIA_X10_MINI_SKT))
				device_id = DEVICE.SONY_ERICSSON_XPERIA_X10_MINI_SKT;
		} else if (manufacturer_name.equalsIgnoreCase(Manufacturers.HTC)) {
			// Constants are paired by name, not by the text they hold; for example,
			// HTC_DESIRE_POP_SKT is tied to the model string "HTC Wildfire".
			manufacturer_id = MANUFACTURER.HTC;
			if (device_name.equals(DeviceModels.HTC_NEXUS_ONE_KT))
				device_id = DEVICE.HTC_NEXUS_ONE_KT;
			else if (device_name.equals(DeviceModels.HTC_DESIRE_SKT))
				device_id = DEVICE.HTC_DESIRE_SKT;
			else if (device_name.equals(DeviceModels.HTC_DESIRE_HD_KT))
				device_id = DEVICE.HTC_DESIRE_HD_KT;
			else if (device_name.equals(DeviceModels.HTC_DESIRE_POP_SKT))
				device_id = DEVICE.HTC_DESIRE_POP_SKT;
			else if (device_name.equals(DeviceModels.HTC_LEGEND_SKT))
				device_id = DEVICE.HTC_LEGEND_SKT;
			else if (device_name.equals(DeviceModels.HTC_EVO_4G_KT))
				device_id = DEVICE.HTC_EVO_4G_KT;
		} else if (manufacturer_name.equals(Manufacturers.MOTOROLA)) {
			// From this branch on, the manufacturer test is case-sensitive, so "motorola" matches
			// but "Motorola" reaches no branch and leaves both ids at their NULL values.
			manufacturer_id = MANUFACTURER.MOTOROLA;
			if (device_name.equals(DeviceModels.MOTOROLA_ATRIX_SKT))
				device_id = DEVICE.MOTOROLA_ATRIX_SKT;
			else if (device_name.equals(DeviceModels.MOTOROLA_ATRIX_KT))
				device_id = DEVICE.MOTOROLA_ATRIX_KT;
			else if (device_name.equals(DeviceModels.MOTOROLA_DEFY_SKT))
				device_id = DEVICE.MOTOROLA_DEFY_SKT;
			else if (device_name.equals(DeviceModels.MOTOROLA_MOTOROI_SKT))
				device_id = DEVICE.MOTOROLA_MOTOROI_SKT;
			else if (device_name.equals(DeviceModels.MOTOROLA_MOTOGLAM_SKT))
				device_id = DEVICE.MOTOROLA_MOTOGLAM_SKT;
			else if (device_name.equals(DeviceModels.MOTOROLA_MOTOQRTY_SKT))
				device_id = DEVICE.MOTOROLA_MOTOQRTY_SKT;
			else if (device_name.equals(DeviceModels.MOTOROLA_MOTOMIX_SKT))
				device_id = DEVICE.MOTOROLA_MOTOMIX_SKT;
			else if (device_name.equals(DeviceModels.MOTOROLA_XOOM_SKT))
				device_id = DEVICE.MOTOROLA_XOOM_SKT;
		} else if (manufacturer_name.equals(Manufacturers.KT_TECH)) {
			manufacturer_id = MANUFACTURER.KT_TECH;
			if (device_name.equals(DeviceModels.KT_TECH_TAKE_KT))
				device_id = DEVICE.KT_TECH_TAKE_KT;
			else if (device_name.equals(DeviceModels.KT_TECH_TAKE_2_KT))
				device_id = DEVICE.KT_TECH_TAKE_2_KT;
		} else if (manufacturer_name.equals(Manufacturers.DELL)) {
			// Matches the full string "Dell Inc.", punctuation included.
			manufacturer_id = MANUFACTURER.DELL;
			if (device_name.equals(DeviceModels.DELL_STREAK_KT))
				device_id = DEVICE.DELL_STREAK_KT;
		} else if (manufacturer_name.equals(Manufacturers.ASUS)) {
			// Last branch of the chain; any other maker falls through with manufacturer_id 0 and
			// device_id 1.
			manufacturer_id = MANUFACTURER.ASUS;
			if (device_name.equals(DeviceModels.ASUS_NEXUS_7))
				device_id = DEVICE.ASUS_NEXUS_7;
		}
	}

	/**
	 * The raw Build.MODEL captured in init, returned even when no device id matched.
	 */
	public String getDeviceName() {
		return device_name;
	}

	/**
	 * Returns DEVICE.NULL (1) for any model missing from the lookup, so callers comparing with a
	 * specific DEVICE constant simply get a mismatch.
	 */
	public int getDeviceID() {
		return device_id;
	}

	public String getManufacturerName() {
		return manufacturer_name;
	}

	public int getManufacturerID() {
		return manufacturer_id;
	}

	public String getSDKVersionName() {
		return sdk_version_name;
	}

	public int getSDKVersion() {
		return sdk_version;
	}

	/**
	 * Returns 1, 3, 4 or 5 as set by init; the value only changes if init runs again.
	 */
	public int getCarrierCode() {
		return carrier_code;
	}

	/**
	 * Maps the three matched Korean codes to fixed labels and otherwise returns the operator name
	 * stored by init. Example: code 4 returns "KT" whatever name the network reported, and code 1
	 * returns the reported name or "UNKNOWN".
	 */
	public String getCarrierName() {
		String name;
		switch (carrier_code) {
		case 3:  name = "SKTelecom";   break;
		case 4:  name = "KT";    	   break;
		case 5:	 name = "LGT";     	   break;
		default: name = carrier_name;  break;
		}
		return name;
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public long getMaxMemory() {
		return maxMem;
	}

	public long getFreeMemory() {
		return freeMem;
	}

	/**
	 * The shorter side of the display from the last resetScreenSize, whatever the current
	 * rotation.
	 */
	public int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * The longer side of the display from the last resetScreenSize; 0 if that measurement threw.
	 */
	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * True when the display's natural orientation is landscape. resetScreenSize derives it from
	 * the measured shape and the rotation at the time of measuring.
	 */
	public boolean isWideScreenDevice() {
		return screenWideDevice;
	}

	/**
	 * A cheap test for a change in display size, run only at API 11 and above; lower levels never
	 * re-measure through this method. Because the stored size is sorted, a plain rotation makes
	 * the current width equal to one of the stored sides, so no reset happens.
	 */
	public void checkScreenSize() {
		if (sdk_version >= SDK.HONEYCOMB_3_0) {
			WindowManager localWindowManager = (WindowManager) AirApplication.getInstance().getSystemService("window");
			int tempWidth = localWindowManager.getDefaultDisplay().getWidth();

			// Example: stored 800 x 1280. Turning to landscape gives width 1280, which equals
			// screenHeight, so nothing happens. A new width such as 600 matches neither side and
			// triggers a full re-measure.
			if (tempWidth != screenWidth && tempWidth != screenHeight) resetScreenSize();
		}
	}

	/**
	 * Measures the default display, sorts the two sides so that width is the shorter, and sets
	 * screenWideDevice from the shape and the current rotation. Called from init and from
	 * checkScreenSize.
	 */
	public void resetScreenSize() {
		// The rotation is read before the try block, so a failure here is not caught and reaches
		// the caller, unlike failures in the window lookups below.
		int orientation = AirApplication.getInstance().getWindowRotation();
		try {
			WindowManager localWindowManager = (WindowManager) AirApplication.getInstance().getSystemService("window");
			screenWidth   = localWindowManager.getDefaultDisplay().getWidth();
			screenHeight  = localWindowManager.getDefaultDisplay().getHeight();
			// Sorting makes the stored size independent of orientation, while the flag records
			// that the display was wider than tall in its current rotation.
			if (screenWidth > screenHeight) {
				int tempSize;
				tempSize     = screenWidth;
				screenWidth  = screenHeight;
				screenHeight = tempSize;
				screenWideDevice = true;
			} else {
				screenWideDevice = false;
			}

			// A rotated display swaps the natural orientation
			switch (orientation) {
			// Example: a phone turned sideways reports 800 x 480 at ROTATION_90. The swap stores
			// 480 x 800 with the flag true, and this case flips it back to false. ROTATION_0 and
			// ROTATION_180 keep the flag as derived, so a tablet in its natural landscape position
			// stays true.
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				screenWideDevice = (screenWideDevice ? false: true);
				break;
			}
		} catch (Exception exception) {
			// On any exception both sides become 0. screenWideDevice is not reset here, so it
			// keeps whatever value it had when the failure happened.
			screenHeight = 0;
			screenWidth  = 0;
		}
	}

	/**
	 * A quirk lookup by exact device id that is true only for SONY_ERICSSON_XPERIA_X10_SKT. It
	 * therefore depends on init having matched model "X10i" under the Sony Ericsson manufacturer
	 * name.
	 */
	public boolean isAbnormalPhotoTakingDevice() {
		boolean bRet = false;
		switch(device_id)
		{
		case DEVICE.SONY_ERICSSON_XPERIA_X10_SKT:
			bRet = true;
			break;
		}

		return bRet;
	}

	/**
	 * Returns true for every device without looking at the ids.
	 */
	@Deprecated
	public boolean isImagePickingConfirmRequiredDevice() {
		return true;
	}

	/**
	 * Decides by manufacturer_id rather than by model: any device whose maker matched SKY or
	 * SONY_ERICSSON returns true, unlisted models included, and every other maker returns false.
	 */
	@Deprecated
	public boolean isImageCapturingConfirmRequiredDevice() {
		boolean result = false;
		switch (manufacturer_id) {
		case MANUFACTURER.SKY:
			result = true;
			break;
		case MANUFACTURER.SONY_ERICSSON:
			result = true;
			break;
		}
		
		return result;
	}

	@Deprecated
	public boolean isVideoPickingConfirmRequiredDevice() {
		return true;
	}

	/**
	 * Like the picking variants, this returns true whatever device is detected.
	 */
	@Deprecated
	public boolean isVideoCapturingConfirmRequiredDevice() {
		return true;
	}

	/**
	 * API level constants compared with sdk_version, which holds Build.VERSION.SDK_INT;
	 * checkScreenSize uses HONEYCOMB_3_0 (11) as its threshold.
	 */
	public static interface SDK {
		public static final int NULL                       =  0;  // dummy
		public static final int BASE_1_0                   =  1;
		public static final int BASE_1_1                   =  2;
		public static final int CUPCAKE_1_5                =  3;  // Android 1.5, Cupcake
		public static final int DONUT_1_6                  =  4;  // Android 1.6
		public static final int ECLAIR_2_0                 =  5;  // Android 2.0
		public static final int ECLAIR_2_0_1               =  6;  // Android 2.0.1
		public static final int ECLAIR_MR1_2_1             =  7;  // Android 2.1
		public static final int FROYO_2_2                  =  8;  // Android 2.2
		public static final int GINGERBREAD_2_3            =  9;  // Android 2.3
		public static final int GINGERBREAD_2_3_4          =  10; // Android 2.3.4
		public static final int GINGERBREAD_MR1_2_3_3      =  10; // Android 2.3.3
		public static final int HONEYCOMB_3_0              =  11; // Android 3.0
		public static final int HONEYCOMB_MR1_3_1          =  12; // Android 3.1
		public static final int HONEYCOMB_MR2_3_2          =  13; // Android 3.2
		public static final int ICE_CREAM_SANDWICH_4_0     =  14; // Android 4.0
		public static final int ICE_CREAM_SANDWICH_MR1_4_0_3=  15; // Android 4.0.3
		public static final int JELLY_BEAN                 =  16;
		public static final int JELLY_BEAN_MR1             =  17;
	}

	/**
	 * Each maker owns a distinct 0x1000-wide block. These values are what manufacturer_id holds
	 * and what isImageCapturingConfirmRequiredDevice switches on, and NULL (0) marks an
	 * unrecognized maker.
	 */
	public static interface MANUFACTURER {
		public static final int NULL             = 0x00000000;
		public static final int SAMSUNG          = 0x00004000;
		public static final int LG               = 0x00002000;
		public static final int SKY              = 0x00006000;
		public static final int MOTOROLA         = 0x00003000;
		public static final int HTC              = 0x00001000;
		public static final int SONY_ERICSSON    = 0x00007000;
		public static final int SK_TELESYS       = 0x00005000;
		public static final int KT_TECH          = 0x00008000;
		public static final int DELL             = 0x00009000;
		public static final int ASUS             = 0x0000A000;
	}

	/**
	 * A device id is its maker's base plus a small offset. Every offset here is below 0x1000, so
	 * each id stays inside its maker's block and ids of different makers cannot collide. Example:
	 * SAMSUNG_GALAXY_S_SKT is 0x4000 + 0x000C = 0x400C.
	 */
	public static interface DEVICE {
		/**
		 * NULL is 1, lower than every maker-based id (the smallest is 0x1001), and it is the
		 * device_id left when no model matches.
		 */
		public static final int NULL                             = 0x00000001;

		/**
		 * Constants are listed by model family, not by offset. A new model must take an offset not
		 * yet used within its maker's block; two equal constants would give two devices the same
		 * id, and a switch on device_id would not compile with both as case labels.
		 */
		public static final int SAMSUNG_GALAXY_S_SKT             = MANUFACTURER.SAMSUNG + 0x000C;
		public static final int SAMSUNG_GALAXY_S2_SKT            = MANUFACTURER.SAMSUNG + 0x000E;
		public static final int SAMSUNG_GALAXY_S2_KT             = MANUFACTURER.SAMSUNG + 0x000F;
		public static final int SAMSUNG_GALAXY_S2_LGT            = MANUFACTURER.SAMSUNG + 0x0010;
		public static final int SAMSUNG_GALAXY_S2_HD_SKT         = MANUFACTURER.SAMSUNG + 0x0011;
	    public static final int SAMSUNG_GALAXY_S2_HD_LGT         = MANUFACTURER.SAMSUNG + 0x0012;
		public static final int SAMSUNG_GALAXY_S2_LTE_SKT        = MANUFACTURER.SAMSUNG + 0x0013;

		public static final int SAMSUNG_GALAXY_NOTE_SKT          = MANUFACTURER.SAMSUNG + 0x0007;
		public static final int SAMSUNG_GALAXY_NOTE_LGT          = MANUFACTURER.SAMSUNG + 0x0008;
		public static final int SAMSUNG_GALAXY_NOTE_KT           = MANUFACTURER.SAMSUNG + 0x0009;

		public static final int SAMSUNG_GALAXY_PLAYER            = MANUFACTURER.SAMSUNG + 0x000A;
	    public static final int SAMSUNG_GALAXY_PLAYER_70         = MANUFACTURER.SAMSUNG + 0x000B;

		public static final int SAMSUNG_GALAXY_A_SKT             = MANUFACTURER.SAMSUNG + 0x0001;
		public static final int SAMSUNG_GALAXY_K_KT              = MANUFACTURER.SAMSUNG + 0x0005;
		public static final int SAMSUNG_GALAXY_U_LGT             = MANUFACTURER.SAMSUNG + 0x001B;
		public static final int SAMSUNG_GALAXY_TAB_WIFI          = MANUFACTURER.SAMSUNG + 0x0017;
		public static final int SAMSUNG_GALAXY_TAB_LGT           = MANUFACTURER.SAMSUNG + 0x0015;
	    public static final int SAMSUNG_GALAXY_TAB_KT            = MANUFACTURER.SAMSUNG + 0x0016;
		public static final int SAMSUNG_NEXUS_S_KT               = MANUFACTURER.SAMSUNG + 0x001D;
		public static final int SAMSUNG_GALAXY_NEXUS_KT          = MANUFACTURER.SAMSUNG + 0x001E;

		public static final int SAMSUNG_GALAXY_NEO_LGT           = MANUFACTURER.SAMSUNG + 0x0006;

		public static final int SAMSUNG_GALAXY_ACE_SKT           = MANUFACTURER.SAMSUNG + 0x0002;
		public static final int SAMSUNG_GALAXY_GIO_SKT           = MANUFACTURER.SAMSUNG + 0x0003;
		public static final int SAMSUNG_GALAXY_GIO_KT            = MANUFACTURER.SAMSUNG + 0x0004;

		public static final int SAMSUNG_INFUSE_4G_ATnT           = MANUFACTURER.SAMSUNG + 0x001C;

	    public static final int SAMSUNG_GALAXY_TAB_SKT           = MANUFACTURER.SAMSUNG + 0x0014;

	    public static final int SAMSUNG_GALAXY_TAB_10_WIFI        = MANUFACTURER.SAMSUNG + 0x001A;
	    public static final int SAMSUNG_GALAXY_TAB_10_KT          = MANUFACTURER.SAMSUNG + 0x0019;
	    public static final int SAMSUNG_GALAXY_TAB_10_SKT         = MANUFACTURER.SAMSUNG + 0x0018;

	    public static final int SAMSUNG_GALAXY_S_HOPPIN_SKT       = MANUFACTURER.SAMSUNG + 0x000D;

	    public static final int SAMSUNG_GALAXY_S4_KT			  = MANUFACTURER.SAMSUNG + 0x0020;
	    public static final int SAMSUNG_GALAXY_S4_SKT			  = MANUFACTURER.SAMSUNG + 0x001F;
	    public static final int SAMSUNG_GALAXY_S4_LGT			  = MANUFACTURER.SAMSUNG + 0x0021;

		public static final int LG_OPTIMUS_2X_SKT                = MANUFACTURER.LG + 0x0002;
		public static final int LG_OPTIMUS_ONE_SKT               = MANUFACTURER.LG + 0x000A;
		public static final int LG_OPTIMUS_ONE_KT                = MANUFACTURER.LG + 0x0008;
		public static final int LG_OPTIMUS_ONE_LGT               = MANUFACTURER.LG + 0x0009;
		public static final int LG_OPTIMUS_Q_LGT                 = MANUFACTURER.LG + 0x000B;
		public static final int LG_OPTIMUS_MACH_LGT              = MANUFACTURER.LG + 0x0007;
		public static final int LG_OPTIMUS_CHIC_LGT              = MANUFACTURER.LG + 0x0006;
		public static final int LG_OPTIMUS_BIG_LGT               = MANUFACTURER.LG + 0x0004;
		public static final int LG_OPTIMUS_BLACK_KT              = MANUFACTURER.LG + 0x0005;
		public static final int LG_OPTIMUS_3D_SKT                = MANUFACTURER.LG + 0x0003;
		public static final int LG_PRADA_30_SKT                  = MANUFACTURER.LG + 0x000E;
		public static final int LG_PRADA_30_KT                   = MANUFACTURER.LG + 0x000F;
		public static final int LG_PRADA_30_LGT                  = MANUFACTURER.LG + 0x0010;
		public static final int LG_ANDRO_ONE_KT                  = MANUFACTURER.LG + 0x0001;
		public static final int LG_OPTIMUS_Z_SKT                 = MANUFACTURER.LG + 0x000C;
		public static final int LG_OPTIMUS_Z_KT                  = MANUFACTURER.LG + 0x000D;

		public static final int	SKY_VEGA_SKT                     = MANUFACTURER.SKY + 0x0007;
		public static final int	SKY_VEGA_S_SKT                   = MANUFACTURER.SKY + 0x000E;
		public static final int	SKY_VEGA_XPRESS_KT               = MANUFACTURER.SKY + 0x000F;
		public static final int	SKY_VEGA_XPRESS_LGT              = MANUFACTURER.SKY + 0x0010;
		public static final int	SKY_VEGA_XPLUS_LGT               = MANUFACTURER.SKY + 0x0011;
		public static final int	SKY_VEGA_RACER_KT                = MANUFACTURER.SKY + 0x0009;
		public static final int	SKY_VEGA_RACER_SKT               = MANUFACTURER.SKY + 0x0008;
		public static final int	SKY_VEGA_RACER_LGT               = MANUFACTURER.SKY + 0x000A;
		public static final int	SKY_VEGA_RACER2_KT               = MANUFACTURER.SKY + 0x000C;
		public static final int	SKY_VEGA_RACER2_SKT              = MANUFACTURER.SKY + 0x000B;
		public static final int	SKY_VEGA_RACER2_LGT              = MANUFACTURER.SKY + 0x000D;
		public static final int SKY_MIRACH_SKT                   = MANUFACTURER.SKY + 0x0003;
		public static final int SKY_MIRACH_LGT                   = MANUFACTURER.SKY + 0x0002;
		public static final int SKY_MIRACH_A_SKT                 = MANUFACTURER.SKY + 0x0005;
		public static final int SKY_MIRACH_A_KT                  = MANUFACTURER.SKY + 0x0004;
		public static final int SKY_IZAR_KT                      = MANUFACTURER.SKY + 0x0001;
		public static final int SKY_SIRIUS_SKT                   = MANUFACTURER.SKY + 0x0006;

		public static final int SK_TELESYS_REACTION_SKT          = MANUFACTURER.SK_TELESYS + 0x0001;

		public static final int SONY_ERICSSON_XPERIA_X10_MINI_PRO_SKT = MANUFACTURER.SONY_ERICSSON + 0x0001;
		public static final int SONY_ERICSSON_XPERIA_X10_MINI_SKT     = MANUFACTURER.SONY_ERICSSON + 0x0002;
		public static final int SONY_ERICSSON_XPERIA_X10_SKT          = MANUFACTURER.SONY_ERICSSON + 0x0003;

		public static final int HTC_NEXUS_ONE_KT                 = MANUFACTURER.HTC + 0x0006;
		public static final int HTC_DESIRE_SKT                   = MANUFACTURER.HTC + 0x0002;
		public static final int HTC_DESIRE_HD_KT                 = MANUFACTURER.HTC + 0x0001;
		public static final int HTC_DESIRE_POP_SKT               = MANUFACTURER.HTC + 0x0003;
		public static final int HTC_LEGEND_SKT                   = MANUFACTURER.HTC + 0x0005;
		public static final int HTC_EVO_4G_KT                    = MANUFACTURER.HTC + 0x0004;

		public static final int MOTOROLA_ATRIX_SKT               = MANUFACTURER.MOTOROLA + 0x0001;
		public static final int MOTOROLA_ATRIX_KT                = MANUFACTURER.MOTOROLA + 0x0002;
		public static final int MOTOROLA_DEFY_SKT                = MANUFACTURER.MOTOROLA + 0x0003;
		public static final int MOTOROLA_MOTOROI_SKT             = MANUFACTURER.MOTOROLA + 0x0005;
		public static final int MOTOROLA_MOTOGLAM_SKT            = MANUFACTURER.MOTOROLA + 0x0006;
		public static final int MOTOROLA_MOTOQRTY_SKT            = MANUFACTURER.MOTOROLA + 0x0007;
		public static final int MOTOROLA_MOTOMIX_SKT             = MANUFACTURER.MOTOROLA + 0x0004;
		public static final int MOTOROLA_XOOM_SKT                = MANUFACTURER.MOTOROLA + 0x0008;

		public static final int KT_TECH_TAKE_KT                  = MANUFACTURER.KT_TECH + 0x0001;
		public static final int KT_TECH_TAKE_2_KT                = MANUFACTURER.KT_TECH + 0x0002;

		public static final int DELL_STREAK_KT                   = MANUFACTURER.DELL + 0x0001;

		public static final int ASUS_NEXUS_7                     = MANUFACTURER.ASUS + 0x0001;
	}

	/**
	 * Exact Build.MODEL strings that init compares with equals. On a hit, init assigns the DEVICE
	 * constant that has the same name.
	 */
	public static interface DeviceModels {
		public static final String SAMSUNG_GALAXY_S_SKT             = "SHW-M110S";
		public static final String SAMSUNG_GALAXY_S2_SKT            = "SHW-M250S";
		public static final String SAMSUNG_GALAXY_S2_KT             = "SHW-M250K";
		public static final String SAMSUNG_GALAXY_S2_LGT            = "SHW-M250L";
		public static final String SAMSUNG_GALAXY_S2_HD_SKT         = "SHV-E120S";
	    public static final String SAMSUNG_GALAXY_S2_HD_LGT         = "SHV-E120L";
		public static final String SAMSUNG_GALAXY_S2_LTE_SKT        = "SHV-E110S";

		public static final String SAMSUNG_GALAXY_NOTE_SKT          = "SHV-E160S";
		public static final String SAMSUNG_GALAXY_NOTE_LGT          = "SHV-E160L";
		public static final String SAMSUNG_GALAXY_NOTE_KT           = "SHV-E160K";

		public static final String SAMSUNG_GALAXY_PLAYER            = "YP-GB1";
	    public static final String SAMSUNG_GALAXY_PLAYER_70         = "YP-GB70";

		public static final String SAMSUNG_GALAXY_A_SKT             = "SHW-M100S";
		public static final String SAMSUNG_GALAXY_K_KT              = "SHW-M130K";
		public static final String SAMSUNG_GALAXY_U_LGT             = "SHW-M130L";
		public static final String SAMSUNG_GALAXY_TAB_WIFI          = "SHW-M180W";
		public static final String SAMSUNG_GALAXY_TAB_LGT           = "SHW-M180L";
	    public static final String SAMSUNG_GALAXY_TAB_KT            = "SHW-M180K";
		public static final String SAMSUNG_NEXUS_S_KT               = "Nexus S";
		public static final String SAMSUNG_GALAXY_NEXUS_KT          = "Galaxy Nexus";

		public static final String SAMSUNG_GALAXY_NEO_LGT           = "SHW-M220L";

		public static final String SAMSUNG_GALAXY_ACE_SKT           = "SHW-M240S";
		public static final String SAMSUNG_GALAXY_GIO_SKT           = "SHW-M290S";
		public static final String SAMSUNG_GALAXY_GIO_KT            = "SHW-M290K";

		public static final String SAMSUNG_INFUSE_4G_ATnT           = "SAMSUNG-SGH-I997";

	    public static final String SAMSUNG_GALAXY_TAB_SKT           = "SHW-M180S";

	    public static final String SAMSUNG_GALAXY_TAB_10_WIFI        = "SHW-M380W";
	    public static final String SAMSUNG_GALAXY_TAB_10_KT          = "SHW-M380K";
	    public static final String SAMSUNG_GALAXY_TAB_10_SKT         = "SHW-M380S";

	    public static final String SAMSUNG_GALAXY_S_HOPPIN_SKT       = "SHW-M190S";

	    public static final String SAMSUNG_GALAXY_S4_KT         = "SHV-E300K";
	    public static final String SAMSUNG_GALAXY_S4_SKT           = "SHV-E300S";
	    public static final String SAMSUNG_GALAXY_S4_LGT          = "SHV-E300L";

		public static final String LG_OPTIMUS_2X_SKT                = "LG-SU660";
		public static final String LG_OPTIMUS_ONE_SKT               = "LG-SU370";
		public static final String LG_OPTIMUS_ONE_KT                = "LG-KU3700";
		public static final String LG_OPTIMUS_ONE_LGT               = "LG-LU3700";
		public static final String LG_OPTIMUS_Q_LGT                 = "LU2300";
		public static final String LG_OPTIMUS_MACH_LGT              = "LG-LU3000";
		public static final String LG_OPTIMUS_CHIC_LGT              = "LG-LU3100";
		public static final String LG_OPTIMUS_BIG_LGT               = "LG-LU6800";
		public static final String LG_OPTIMUS_BLACK_KT              = "LG-KU5900";
		public static final String LG_OPTIMUS_3D_SKT                = "LG-SU760";
		public static final String LG_PRADA_30_SKT                  = "LG-SU540";
		public static final String LG_PRADA_30_KT                   = "LG-KU5400";
		public static final String LG_PRADA_30_LGT                  = "LG-LU5400";
		public static final String LG_ANDRO_ONE_KT                  = "LG-KH5200";
		public static final String LG_OPTIMUS_Z_SKT                 = "SU950";
		public static final String LG_OPTIMUS_Z_KT                  = "KU9500";

		public static final String SKY_VEGA_SKT                     = "SKY IM-A650S";
		public static final String SKY_VEGA_S_SKT                   = "IM-A730S";
		public static final String SKY_VEGA_XPRESS_KT               = "IM-A710K";
		public static final String SKY_VEGA_XPRESS_LGT              = "IM-A720L";
		public static final String SKY_VEGA_XPLUS_LGT               = "IM-A725L";
		public static final String SKY_VEGA_RACER_KT                = "IM-A770K";
		public static final String SKY_VEGA_RACER_SKT               = "IM-A760S";
		public static final String SKY_VEGA_RACER_LGT               = "IM-A780L";
		public static final String SKY_VEGA_RACER2_KT               = "IM-A830K";
		public static final String SKY_VEGA_RACER2_SKT              = "IM-A830S";
		public static final String SKY_VEGA_RACER2_LGT              = "IM-A830L";
		public static final String SKY_IZAR_KT                      = "SKY IM-A630K";
		public static final String SKY_SIRIUS_SKT                   = "SKY IM-A600S";
		public static final String SKY_MIRACH_LGT                   = "IM-A690L";
		public static final String SKY_MIRACH_SKT                   = "IM-A690S";
		public static final String SKY_MIRACH_A_SKT                 = "IM-A740S";
		public static final String SKY_MIRACH_A_KT                  = "IM-A750K";

		public static final String SK_TELESYS_REACTION_SKT          = "SK-S100";

		public static final String SONY_ERICSSON_XPERIA_X10_MINI_PRO_SKT = "U20i";
		public static final String SONY_ERICSSON_XPERIA_X10_MINI_SKT     = "E10i";
		public static final String SONY_ERICSSON_XPERIA_X10_SKT          = "X10i";

		public static final String HTC_NEXUS_ONE_KT                 = "Nexus One";
		public static final String HTC_DESIRE_SKT                   = "HTC Desire";
		public static final String HTC_DESIRE_HD_KT                 = "Desire HD";
		public static final String HTC_DESIRE_POP_SKT               = "HTC Wildfire";
		public static final String HTC_LEGEND_SKT                   = "HTC Legend";
		public static final String HTC_EVO_4G_KT                    = "HTC_X515E";

		public static final String MOTOROLA_ATRIX_SKT               = "MB860";
		public static final String MOTOROLA_ATRIX_KT                = "MB861";
		public static final String MOTOROLA_DEFY_SKT                = "MB525";
		public static final String MOTOROLA_MOTOROI_SKT             = "XT720";
		public static final String MOTOROLA_MOTOGLAM_SKT            = "XT800W";
		public static final String MOTOROLA_MOTOQRTY_SKT            = "A853";
		public static final String MOTOROLA_MOTOMIX_SKT             = "MB501";
		public static final String MOTOROLA_XOOM_SKT                = "MZ601";

		public static final String KT_TECH_TAKE_KT                  = "EV-S100";
		public static final String KT_TECH_TAKE_2_KT                = "KM-S120";

		public static final String DELL_STREAK_KT                	= "Dell Streak";

		public static final String ASUS_NEXUS_7                 	= "Nexus 7";
	}

	/**
	 * Build.MANUFACTURER values tested by init. The first six are compared ignoring case, while
	 * MOTOROLA, KT_TECH, DELL and ASUS must match exactly, so their case and punctuation here must
	 * equal the value the device reports.
	 */
	public static interface Manufacturers {
		public static final String SAMSUNG       = "samsung";
		public static final String LG            = "LGE";
		public static final String SKY           = "PANTECH";
		public static final String MOTOROLA      = "motorola";
		public static final String HTC           = "HTC";
		public static final String SONY_ERICSSON = "Sony Ericsson";
		public static final String SK_TELESYS    = "SK telesys";
		public static final String KT_TECH       = "KTTech";
		public static final String DELL          = "Dell Inc.";
		public static final String ASUS          = "asus";
	}
}
