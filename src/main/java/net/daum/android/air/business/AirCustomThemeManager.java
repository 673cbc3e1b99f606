/*
 * Finds installed theme packages, resolves the current theme's resources and applies them to
 * views, falling back to the app's own resources whenever the theme lacks an item. A theme package
 * is recognised by declaring the AIR_THEME_PERMISSION permission, and the installed list is built
 * from the package manager with a default entry placed first. loadCurrentTheme must run before the
 * getTheme* lookups, because it sets the shared package name, theme type, theme Resources and name
 * table that every lookup reads. Each lookup maps an app resource id to a name through a table,
 * asks the theme package for that name, and uses the app resource with the original id when that
 * fails. The findViewByIdWith* helpers look up a child view and pass these results to its
 * background, image or text colour, and a separate thread reports the applied theme to a server.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.CustomTheme;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

/**
 * manage for installed custom theme
 *
 */
public final class AirCustomThemeManager {

	private static final boolean TR_LOG = false;
	
	/**
	 * Package name matched exactly by the deprecated list scan, which adds this package itself to
	 * the KAKAO list whenever it is installed.
	 */
	private static final String KAKAO_PACKAGE_NAME = "com.kakao.talk";
	/**
	 * Built from KAKAO_PACKAGE_NAME plus a suffix; a package declaring this permission is put in
	 * the KAKAO list by the deprecated scan only.
	 */
	private static final String KAKAO_THEME_PERMISSION = KAKAO_PACKAGE_NAME+".theme.V1";
	/**
	 * Declared permission that marks a package as an AIR theme; the installed-theme list and
	 * loadCurrentTheme both accept a package only when one of its declared permissions has exactly
	 * this name.
	 */
	private static final String AIR_THEME_PERMISSION = "net.daum.mypeople.theme";
	/**
	 * Built when the class is initialised, from the application object's context, so that object
	 * must already exist the first time any member of this class is touched.
	 */
	private static final AirCustomThemeManager mSingleton = AirCustomThemeManager.createInstance();
	/**
	 * Orders themes newest first; used only when the SDK level is at least GINGERBREAD, since the
	 * times are 0 below it.
	 */
	private static final Comparator<CustomTheme> mComparator = new Comparator<CustomTheme>() {

		private final Collator collator = Collator.getInstance();

		/**
		 * 내림차순
		 */
		@Override
		public int compare(CustomTheme lhs, CustomTheme rhs) {
			// Arguments are swapped (rhs before lhs) to get descending order, and the times are
			// compared as decimal strings through the Collator; for example, with 1300000000000
			// and 1200000000000, the theme with 1300000000000 sorts first.
			return collator.compare(Long.toString(rhs.getLastUpdateTime()), Long.toString(lhs.getLastUpdateTime()));
		}
	};
	/**
	 * Application context taken in the constructor; it supplies the PackageManager and the app's
	 * own Resources used for every fallback.
	 */
	private Context mContext;
	/**
	 * Resources of the current AIR theme package, set only by loadCurrentTheme when that package
	 * declares AIR_THEME_PERMISSION; until then it stays null, and lookups that reach it fall into
	 * their catch blocks.
	 */
	private Resources mThemeResource = null;
	/**
	 * Last theme package name read from preferences by loadCurrentTheme; an empty or null value
	 * makes every lookup go straight to the app's own resources.
	 */
	private String mThemePackageName;
	/**
	 * One of the ThemeType values; it selects the name table in getResourceName and is reset to
	 * DEFAULT each time loadCurrentTheme sees a new package name.
	 */
	private int mThemeType = 0;
	/**
	 * Maps an app resource id to the resource name an AIR theme package uses for it; null until
	 * loadAirThemeTable first runs.
	 */
	private HashMap<Integer, String> mAirThemeTable;
	/**
	 * Same kind of map as mAirThemeTable, but with the names used by KAKAO themes; it is read only
	 * when mThemeType is KAKAO.
	 */
	private HashMap<Integer, String> mKakaoThemeTable;
	
	// 애니메이션 테마.
	public static final String ANIMATION_THEME_SNOW1 = "net.daum.mypeople.theme.animationsnow1";
	/**
	 * Compared with mThemePackageName by getAnimationThemeType; either one of these two names
	 * yields SNOW_FALL.
	 */
	public static final String ANIMATION_THEME_SNOW2 = "net.daum.mypeople.theme.animationsnow2";

	/**
	 * Private so that the single instance in mSingleton is the only one.
	 */
	private AirCustomThemeManager(Context context) {
		mContext = context;
	}

	/**
	 * Called only from the mSingleton initialiser, so it runs once, when the class is initialised.
	 */
	private static AirCustomThemeManager createInstance() {

		return new AirCustomThemeManager(AirApplication.getInstance().getApplicationContext());
	}

	/**
	 * Returns the same instance on every call; its theme state is shared by all callers.
	 */
	public static AirCustomThemeManager getInstance() {
		return mSingleton;
	}

	/**
	 * Reads the package name stored by the last loadCurrentTheme, so it gives the snow animation
	 * only after that call has picked one of the two snow theme packages.
	 */
	public int getAnimationThemeType() {
		if( (ValidationUtils.isSame(mThemePackageName, ANIMATION_THEME_SNOW1))
				|| (ValidationUtils.isSame(mThemePackageName, ANIMATION_THEME_SNOW2)) ) {
			return AnimationThemeType.SNOW_FALL;
		}
		
		return AnimationThemeType.NONE;
	}
	
	/**
	 * Values for mThemeType; DEFAULT means no theme resources are used, and AIR and KAKAO choose
	 * which name table getResourceName reads.
	 */
	public abstract interface ThemeType {		
		public static final int DEFAULT = 0;
		public static final int AIR = 1;
		@SuppressWarnings("unused")
		public static final int KAKAO = 2;
	}
	
	/**
	 * NONE has the same value as ThemeType.DEFAULT, which is 0.
	 */
	public abstract interface AnimationThemeType {		
		public static final int NONE = ThemeType.DEFAULT;
		public static final int SNOW_FALL = 1;
	}
	
	/**
	 * One instruction for findViewByIdWithRules: mType picks which property of the view to set,
	 * and mResId is the app resource id to resolve through the theme.
	 */
	public static final class ThemeSetRule {
		public static final int TYPE_BG_DRAWABLE = 1;
		public static final int TYPE_BG_COLOR = 2;
		public static final int TYPE_IMAGEVIEW_SRC = 3;
		public static final int TYPE_TEXTVIEW_FONT_COLOR = 4;
		public static final int TYPE_TEXTVIEW_FONT_COLOR_STATE_LIST = 5;
		public static final int TYPE_LISTVIEW_DIVIDER = 6;
		public static final int TYPE_EXPANDABLE_LISTVIEW_CHILD_DIVIDER = 7;
		
		/**
		 * One of the TYPE_* constants above; any other value makes findViewByIdWithRules skip the
		 * rule.
		 */
		public int mType;
		public int mResId;
		public ThemeSetRule(int type, int resId) {
			mType = type;
			mResId = resId;
		}
	}

	/**
	 * Resource type names passed to Resources.getIdentifier when searching the theme package.
	 */
	public abstract interface ResourceType {
		public static final String DRAWABLE = "drawable";
		public static final String COLOR = "color";
 	}

	/**
	 * Fills the given lists with package names instead of building CustomTheme objects; a null
	 * list is skipped, and a package that declares both theme permissions is added to both lists.
	 */
	@Deprecated
	public void getInstalledPackageThemeList(ArrayList<String> airThemeList, ArrayList<String> kakaoThemeList) {
		PackageManager pacman = mContext.getPackageManager();
		// Permission information is needed to check each package's declared permissions; the two
		// flag bits are distinct, so adding them gives the same value as OR-ing them.
		List<PackageInfo> pkgList = pacman.getInstalledPackages(PackageManager.GET_PERMISSIONS + PackageManager.GET_SIGNATURES);

		Iterator<PackageInfo> i = pkgList.iterator();
		while (i.hasNext()) {
			PackageInfo p =i.next();

			// kakao
			if (p.packageName.equals(KAKAO_PACKAGE_NAME) && kakaoThemeList != null) {
				// The KAKAO package itself counts as a KAKAO theme, whether or not it declares the
				// theme permission.
				kakaoThemeList.add(KAKAO_PACKAGE_NAME);
			}

			// has permission
			if (p.permissions != null) {
				// Each declared permission is checked, so a package that declares the same
				// permission name twice would be added twice.
				for (PermissionInfo permName : p.permissions) {
					if (permName.name.equals(AIR_THEME_PERMISSION)) {
						if (airThemeList != null) {
							airThemeList.add(p.packageName);
						}
					} else if (permName.name.equals(KAKAO_THEME_PERMISSION)) {
						if (kakaoThemeList != null) {
							kakaoThemeList.add(p.packageName);
						}
					}
				}

			}

		}
	}

	/**
	 * Builds the list shown for theme selection: every installed package that declares
	 * AIR_THEME_PERMISSION, newest first on GINGERBREAD and later, with the default theme at index
	 * 0.
	 */
	public ArrayList<CustomTheme> getInstalledPackageThemeList() {
		List<PackageInfo> packageList = getPackageInfoThemeList();
		return getInstalledPackageThemeList(packageList);
	}

	/**
	 * Returns every installed package with its declared permissions and signatures; filtering for
	 * themes happens in the caller.
	 */
	private List<PackageInfo> getPackageInfoThemeList() {
		// Bits are distinct, so the sum equals the bitwise OR of the two flags.
		final int FLAG = PackageManager.GET_PERMISSIONS + PackageManager.GET_SIGNATURES;

		PackageManager pacman = mContext.getPackageManager();
		return pacman.getInstalledPackages(FLAG);
	}

	/**
	 * Walks the packages once and, for each that declares AIR_THEME_PERMISSION, reads its title
	 * and thumbnail from the package's own Resources to build a CustomTheme; then it sorts and
	 * puts the default theme first.
	 */
	private ArrayList<CustomTheme> getInstalledPackageThemeList(List<PackageInfo> packageList) {
		Iterator<PackageInfo> i = packageList.iterator();
		ArrayList<CustomTheme> themeList = new ArrayList<CustomTheme>();
		PackageManager pm = mContext.getPackageManager();
		while (i.hasNext()) {
			PackageInfo p = i.next();

			// Packages that declare no permissions have null here and are skipped.
			if (p.permissions != null) {
				for (PermissionInfo permName : p.permissions) {
					// Only the AIR permission is checked here; KAKAO theme packages never appear
					// in this list.
					if (permName.name.equals(AIR_THEME_PERMISSION)) {
						if (themeList != null) {
							try {
								// Throws NameNotFoundException if the package cannot be resolved,
								// which skips only this package.
								Resources themeResources = pm.getResourcesForApplication(p.packageName);

								// 테마 리소스 스펙의 theme_title
								String title = p.packageName;
								// getIdentifier returns 0 when the theme does not define
								// theme_title, and the package name is then kept as the title.
								int resId = themeResources.getIdentifier("theme_title", "string", p.packageName);
								if (resId != 0) {
									title = themeResources.getString(resId);
								}

								// 테마 리소스 스펙의 theme_common_splash_thumbnail
								Drawable image = null;
								// When no thumbnail is defined, the CustomTheme is built with a
								// null image.
								resId = themeResources.getIdentifier("theme_common_splash_thumbnail", ResourceType.DRAWABLE, p.packageName);
								if (resId != 0) {
									image = themeResources.getDrawable(resId);
								}

								// 업데이트 시간 처리는 SDK 9 이상에서만.
								if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.GINGERBREAD) {
									// PackageInfo.lastUpdateTime exists only from API level 9, so
									// older devices get 0, and the list is then left unsorted
									// below.
									themeList.add(new CustomTheme(p.packageName, title, image, p.versionName, 1, p.lastUpdateTime));
								} else {
									themeList.add(new CustomTheme(p.packageName, title, image, p.versionName, 1, 0));
								}

							} catch (PackageManager.NameNotFoundException e) {
								// A package that fails to resolve is logged and left out; the loop
								// goes on with the next permission and package.
								e.printStackTrace();
							}
						}

					}
				}

			}

		}

		// 업데이트 시간 처리는 SDK 9 이상에서 만.
		if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.GINGERBREAD) {
			// Sorting before the default theme is inserted keeps that entry out of the comparison.
			Collections.sort(themeList, mComparator);
		}

		// 기본 테마가 최상위로.
		themeList.add(0, CustomTheme.getDefaultTheme());
		// The list is never empty: it holds at least the default theme at index 0, even when no
		// theme packages are installed.
		return themeList;
	}

	/**
	 * 테마 등록시 먼저호출. theme packageName로부터 theme resource를 get. 테마별로 테이블 생성.
	 */
	public void loadCurrentTheme() {
		// The preference is the source of truth; this method only updates the cached state when
		// the stored name differs from the cached one.
		String themePackageName = AirPreferenceManager.getInstance().getCustomTheme();
		// With an unchanged name, the earlier Resources and table stay in use and nothing is
		// reloaded.
		if (!ValidationUtils.isSame(mThemePackageName, themePackageName)) {
			mThemePackageName = themePackageName;
			// Reset before checking the package, so a package that is missing or that lacks the
			// AIR permission leaves the theme type at DEFAULT.
			mThemeType = ThemeType.DEFAULT;

			// An empty name selects the default theme; only the name and type change, and
			// mThemeResource keeps whatever it held before.
			if (!ValidationUtils.isEmpty(mThemePackageName)) {
				PackageManager pm = mContext.getPackageManager();

				try {
					// GET_PERMISSIONS fills p.permissions, which is the only thing inspected to
					// decide whether this is an AIR theme.
					PackageInfo p = pm.getPackageInfo(mThemePackageName, PackageManager.GET_PERMISSIONS);

					// packageName의 테마 존재여부 체크
					if (p != null && p.permissions != null) {
						// The first declared permission that matches sets the type, resources and
						// table, then stops the scan; with no match the type stays DEFAULT.
						for (PermissionInfo permName : p.permissions) {
							if (permName.name.equals(AIR_THEME_PERMISSION)) {
								mThemeType = ThemeType.AIR;
								// Can throw NameNotFoundException if the package is no longer
								// installed, which lands in the catch below.
								mThemeResource = pm.getResourcesForApplication(mThemePackageName);
								loadAirThemeTable();
								break;
							}
						}
						// Returns whether or not a match was found; the catch below runs only when
						// the package lookup itself fails.
						return;
					}

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					// The table is built even though the type stays DEFAULT, since getResourceName
					// reads mAirThemeTable for DEFAULT as well.
					loadAirThemeTable();
					// Clearing the preference makes the next loadCurrentTheme see a different name
					// (empty), which resets the cached name and the type to the default theme.
					AirPreferenceManager.getInstance().setCustomTheme("");
				}
			}
		}
	}

	/**
	 * Also true after loadCurrentTheme picked a package that lacks AIR_THEME_PERMISSION or could
	 * not be found.
	 */
	public boolean isDefaultTheme() {
		return (mThemeType == ThemeType.DEFAULT);
	}
	
	/**
	 * 에어 테마용 리소스 테이블
	 */
	private void loadAirThemeTable() {
		// 기본이미지
		mAirThemeTable = new HashMap<Integer, String>();
		
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
		mAirThemeTable.put(R.drawable.splash, "splash");
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
		mAirThemeTable.put(R.drawable.theme_common_bg, "theme_common_bg");
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
		mAirThemeTable.put(R.drawable.theme_common_list_item_bg, "theme_common_list_item_bg");
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
		mAirThemeTable.put(R.drawable.theme_common_list_item_font_color, "theme_common_list_item_font_color");
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
		mAirThemeTable.put(R.drawable.theme_common_list_div_bg, "theme_common_list_div_bg");
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
		mAirThemeTable.put(R.drawable.theme_common_list_section_bg, "theme_common_list_section_bg");
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
		mAirThemeTable.put(R.color.theme_common_list_section_font_color, "theme_common_list_section_font_color");
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
		mAirThemeTable.put(R.drawable.theme_common_list_item_arrow, "theme_common_list_item_arrow");
								
		// Keys are the app's own R ids and values are the names looked up in the theme package; an
		// id missing from this table always falls back to the app resource with that id.
		mAirThemeTable.put(R.drawable.theme_common_blue_button_bg, "theme_common_blue_button_bg");
		mAirThemeTable.put(R.drawable.theme_common_blue_button_font_color, "theme_common_blue_button_font_color");
		mAirThemeTable.put(R.drawable.theme_common_gray_button_bg, "theme_common_gray_button_bg");
		mAirThemeTable.put(R.drawable.theme_common_gray_button_font_color, "theme_common_gray_button_font_color");
		mAirThemeTable.put(R.drawable.theme_common_red_button_bg, "theme_common_red_button_bg");
		mAirThemeTable.put(R.drawable.theme_common_red_button_font_color, "theme_common_red_button_font_color");
		
		mAirThemeTable.put(R.drawable.theme_common_searchbox_bg, "theme_common_searchbox_bg");
		mAirThemeTable.put(R.drawable.theme_common_searchbox_icon, "theme_common_searchbox_icon");
		mAirThemeTable.put(R.color.theme_common_searchbox_font_color, "theme_common_searchbox_font_color");
		mAirThemeTable.put(R.color.theme_common_searchbox_hint_font_color, "theme_common_searchbox_hint_font_color");
		
		// 메뉴
		mAirThemeTable.put(R.drawable.theme_option_menu_edit_friend_icon, "theme_option_menu_edit_friend_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_make_group_icon, "theme_option_menu_make_group_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_write_icon, "theme_option_menu_write_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_profile_icon, "theme_option_menu_profile_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_delete_icon, "theme_option_menu_delete_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_account_sync_icon, "theme_option_menu_account_sync_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_alarm_off_icon, "theme_option_menu_alarm_off_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_alarm_on_icon, "theme_option_menu_alarm_on_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_block_friend_icon, "theme_option_menu_block_friend_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_chatroom_addfriend_icon, "theme_option_menu_chatroom_addfriend_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_chatroom_backup_icon, "theme_option_menu_chatroom_backup_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_chatroom_exit_icon, "theme_option_menu_chatroom_exit_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_chatroom_setting_icon, "theme_option_menu_chatroom_setting_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_group_delete_icon, "theme_option_menu_group_delete_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_group_edit_icon, "theme_option_menu_group_edit_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_homescreen_icon, "theme_option_menu_homescreen_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_remove_message_icon, "theme_option_menu_remove_message_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_report_spam_icon, "theme_option_menu_report_spam_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_set_background_icon, "theme_option_menu_set_background_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_cloud_icon, "theme_option_menu_cloud_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_favorite_icon, "theme_option_menu_favorite_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_gallery_icon, "theme_option_menu_gallery_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_show_profile_icon, "theme_option_menu_show_profile_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_send_icon, "theme_option_menu_send_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_unfavorite_icon, "theme_option_menu_unfavorite_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_invite_kakao_icon, "theme_option_menu_invite_kakao_icon");
		mAirThemeTable.put(R.drawable.theme_option_menu_contact, "theme_option_menu_contact");


		// 타이틀바
		mAirThemeTable.put(R.drawable.theme_common_title_bg, "theme_common_title_bg");
		mAirThemeTable.put(R.color.theme_common_title_text_color, "theme_common_title_text_color");
		mAirThemeTable.put(R.drawable.theme_common_title_back_button_bg, "theme_common_title_back_button_bg");
		mAirThemeTable.put(R.drawable.theme_common_title_setting_button_bg, "theme_common_title_setting_button_bg");
		mAirThemeTable.put(R.drawable.theme_common_title_button_bg, "theme_common_title_button_bg");
		mAirThemeTable.put(R.drawable.theme_common_title_button_color, "theme_common_title_button_color");
		mAirThemeTable.put(R.drawable.theme_common_title_refresh_button_bg, "theme_common_title_refresh_button_bg");
		mAirThemeTable.put(R.drawable.theme_common_title_cancel_button_bg, "theme_common_title_cancel_button_bg");
		mAirThemeTable.put(R.drawable.theme_common_title_addfriend_button_bg, "theme_common_title_addfriend_button_bg");

// 하단탭
		mAirThemeTable.put(R.drawable.theme_common_tab_bg, "theme_common_tab_bg");
		mAirThemeTable.put(R.drawable.theme_common_tab_item_bg, "theme_common_tab_item_bg");
		mAirThemeTable.put(R.drawable.theme_common_tab_font_color, "theme_common_tab_font_color");
		mAirThemeTable.put(R.drawable.theme_common_tab_friend_icon, "theme_common_tab_friend_icon");
		mAirThemeTable.put(R.drawable.theme_common_tab_chat_icon, "theme_common_tab_chat_icon");
		mAirThemeTable.put(R.drawable.theme_common_tab_addfriend_icon, "theme_common_tab_addfriend_icon");
		mAirThemeTable.put(R.drawable.theme_common_tab_more_icon, "theme_common_tab_more_icon");
		
		mAirThemeTable.put(R.drawable.theme_common_tab_badge_icon, "theme_common_tab_badge_icon");
		mAirThemeTable.put(R.color.theme_common_tab_badge_font_color, "theme_common_tab_badge_font_color");
		mAirThemeTable.put(R.color.theme_common_tab_div_line_color, "theme_common_tab_div_line_color");
// 친구 탭
		mAirThemeTable.put(R.drawable.theme_friendtab_bg, "theme_friendtab_bg");
		
		mAirThemeTable.put(R.color.theme_friendtab_update_color, "theme_friendtab_update_color");
		mAirThemeTable.put(R.color.theme_friendtab_update_font_color, "theme_friendtab_update_font_color");
		mAirThemeTable.put(R.drawable.theme_friendtab_update_icon, "theme_friendtab_update_icon");
		mAirThemeTable.put(R.drawable.theme_friendtab_group_chat_bg, "theme_friendtab_group_chat_bg");

		mAirThemeTable.put(R.drawable.theme_friendtab_status_bubble_bg, "theme_friendtab_status_bubble_bg");
		mAirThemeTable.put(R.color.theme_friendtab_status_bubble_font_color, "theme_friendtab_status_bubble_font_color");
		mAirThemeTable.put(R.color.theme_friendtab_info_font_color, "theme_friendtab_info_font_color");
		mAirThemeTable.put(R.drawable.theme_friendtab_add_button_font_color, "theme_friendtab_add_button_font_color");
		mAirThemeTable.put(R.drawable.theme_friendtab_add_button_bg, "theme_friendtab_add_button_bg");
		mAirThemeTable.put(R.drawable.theme_friendtab_add_button_icon, "theme_friendtab_add_button_icon");
		
		mAirThemeTable.put(R.drawable.theme_friendtab_default_thumbnail_icon, "theme_friendtab_default_thumbnail_icon");
		mAirThemeTable.put(R.drawable.theme_friendtab_default_group_thumbnail_icon, "theme_friendtab_default_group_thumbnail_icon");
// 대화 탭

		mAirThemeTable.put(R.drawable.theme_chattab_bg, "theme_chattab_bg");
		mAirThemeTable.put(R.drawable.theme_chattab_newmessage_font_color, "theme_chattab_newmessage_font_color");
		mAirThemeTable.put(R.drawable.theme_chattab_newmessage_bg, "theme_chattab_newmessage_bg");
		mAirThemeTable.put(R.drawable.theme_chattab_newmessage_icon, "theme_chattab_newmessage_icon");
		
		mAirThemeTable.put(R.drawable.theme_chattab_unread_badge_bg, "theme_chattab_unread_badge_bg");
		mAirThemeTable.put(R.color.theme_chattab_unread_badge_font_color, "theme_chattab_unread_badge_font_color");
		mAirThemeTable.put(R.drawable.theme_chattab_message_font_color, "theme_chattab_message_font_color");
		mAirThemeTable.put(R.drawable.theme_chattab_unread_message_font_color, "theme_chattab_unread_message_font_color");
		mAirThemeTable.put(R.color.theme_chattab_message_time_font_color, "theme_chattab_message_time_font_color");
				
// 친구추가 탭
		mAirThemeTable.put(R.drawable.theme_addfriendtab_bg, "theme_addfriendtab_bg");
		
		mAirThemeTable.put(R.drawable.theme_addfriendtab_invite_bg, "theme_addfriendtab_invite_bg");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_plus_bg, "theme_addfriendtab_plus_bg");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_facebook_bg, "theme_addfriendtab_facebook_bg");
		mAirThemeTable.put(R.color.theme_addfriendtab_status_font_color, "theme_addfriendtab_status_font_color");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_item_bg, "theme_addfriendtab_item_bg");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_item_font_color, "theme_addfriendtab_item_font_color");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_sms_icon, "theme_addfriendtab_sms_icon");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_facebook_icon, "theme_addfriendtab_facebook_icon");

		mAirThemeTable.put(R.drawable.theme_addfriendtab_share_icon, "theme_addfriendtab_share_icon");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_kakao_icon, "theme_addfriendtab_kakao_icon");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_phonebook_icon, "theme_addfriendtab_phonebook_icon");		
		mAirThemeTable.put(R.color.theme_addfriendtab_div_line_color, "theme_addfriendtab_div_line_color");
		
		mAirThemeTable.put(R.drawable.theme_addfriendtab_list_ranchat_icon, "theme_addfriendtab_list_ranchat_icon");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_list_search_icon, "theme_addfriendtab_list_search_icon");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_list_qrcode_icon, "theme_addfriendtab_list_qrcode_icon");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_list_recommend_buddy_icon, "theme_addfriendtab_list_recommend_buddy_icon");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_list_channel_icon, "theme_addfriendtab_list_channel_icon");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_list_bot_icon, "theme_addfriendtab_list_bot_icon");
		mAirThemeTable.put(R.drawable.theme_addfriendtab_list_facebook_icon, "theme_addfriendtab_list_facebook_icon");
		
// 설정 탭
		mAirThemeTable.put(R.drawable.theme_moretab_bg, "theme_moretab_bg");
		
		mAirThemeTable.put(R.drawable.theme_moretab_item_bg, "theme_moretab_item_bg");
		mAirThemeTable.put(R.drawable.theme_moretab_item_font_color, "theme_moretab_item_font_color");
		
		mAirThemeTable.put(R.drawable.theme_moretab_noti_icon, "theme_moretab_noti_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_setting_icon, "theme_moretab_setting_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_sticker_icon, "theme_moretab_sticker_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_channel_icon, "theme_moretab_channel_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_theme_icon, "theme_moretab_theme_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_gift_icon, "theme_moretab_gift_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_game_icon, "theme_moretab_game_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_lab_icon, "theme_moretab_lab_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_pc_icon, "theme_moretab_pc_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_font_icon, "theme_moretab_font_icon");
		mAirThemeTable.put(R.drawable.theme_moretab_mypoint_icon, "theme_moretab_mypoint_icon");
		
		mAirThemeTable.put(R.color.theme_moretab_div_line_color, "theme_moretab_div_line_color");
		
// 대화창	
		mAirThemeTable.put(R.drawable.theme_chatroom_bg, "theme_chatroom_bg");
		
		mAirThemeTable.put(R.drawable.theme_chatroom_input_bar_bg, "theme_chatroom_input_bar_bg");	
		mAirThemeTable.put(R.drawable.theme_chatroom_to_message_bubble_bg, "theme_chatroom_to_message_bubble_bg");
		mAirThemeTable.put(R.drawable.theme_chatroom_from_message_bubble_bg, "theme_chatroom_from_message_bubble_bg");
		
		mAirThemeTable.put(R.drawable.theme_chatroom_infobox_bg, "theme_chatroom_infobox_bg");
		mAirThemeTable.put(R.drawable.theme_chatroom_input_field_bg, "theme_chatroom_input_field_bg");
		mAirThemeTable.put(R.drawable.theme_chatroom_input_field_pen_icon, "theme_chatroom_input_field_pen_icon");
		mAirThemeTable.put(R.color.theme_chatroom_sender_name_font_color, "theme_chatroom_sender_name_font_color");
		mAirThemeTable.put(R.color.theme_chatroom_to_message_font_color, "theme_chatroom_to_message_font_color");
		mAirThemeTable.put(R.color.theme_chatroom_from_message_font_color, "theme_chatroom_from_message_font_color");
		mAirThemeTable.put(R.color.theme_chatroom_infobox_time_font_color, "theme_chatroom_infobox_time_font_color");
		mAirThemeTable.put(R.color.theme_chatroom_infobox_read_font_color, "theme_chatroom_infobox_read_font_color");
		
		mAirThemeTable.put(R.drawable.theme_chatroom_system_message_bg, "theme_chatroom_system_message_bg");
		mAirThemeTable.put(R.color.theme_chatroom_system_message_font_color, "theme_chatroom_system_message_font_color");
		mAirThemeTable.put(R.drawable.theme_chatroom_timeline_image, "theme_chatroom_timeline_image");
		mAirThemeTable.put(R.drawable.theme_chatroom_timeline_time_bg, "theme_chatroom_timeline_time_bg");
		mAirThemeTable.put(R.color.theme_chatroom_timeline_font_color, "theme_chatroom_timeline_font_color");
		mAirThemeTable.put(R.drawable.theme_chatroom_read_position_bg, "theme_chatroom_read_position_bg");
		mAirThemeTable.put(R.color.theme_chatroom_read_position_font_color, "theme_chatroom_read_position_font_color");
		
		mAirThemeTable.put(R.drawable.theme_chatroom_send_button_font_color, "theme_chatroom_send_button_font_color");
		mAirThemeTable.put(R.drawable.theme_chatroom_send_button_bg, "theme_chatroom_send_button_bg");
		
		mAirThemeTable.put(R.drawable.theme_chatroom_emoticon_button_bg, "theme_chatroom_emoticon_button_bg");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_button_bg, "theme_chatroom_media_button_bg");
		
		mAirThemeTable.put(R.drawable.theme_chatroom_pen_ico, "theme_chatroom_pen_ico");
		mAirThemeTable.put(R.color.theme_chatroom_input_field_font_color, "theme_chatroom_input_field_font_color");
		
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_camera_icon, "theme_chatroom_media_select_camera_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_camcorder_icon, "theme_chatroom_media_select_camcorder_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_voice_icon, "theme_chatroom_media_select_voice_icon");		
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_contact_icon, "theme_chatroom_media_select_contact_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_picture_icon, "theme_chatroom_media_select_picture_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_video_icon, "theme_chatroom_media_select_video_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_cloud_icon, "theme_chatroom_media_select_cloud_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_location_icon, "theme_chatroom_media_select_location_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_poll_icon, "theme_chatroom_media_select_poll_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_game_icon, "theme_chatroom_media_select_game_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_gift_icon, "theme_chatroom_media_select_gift_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_file_icon, "theme_chatroom_media_select_file_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_freecall_icon, "theme_chatroom_media_select_freecall_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_popchat_icon, "theme_chatroom_media_select_popchat_icon");
		mAirThemeTable.put(R.drawable.theme_chatroom_media_select_popphoto_icon, "theme_chatroom_media_select_popphoto_icon");
		
// 잠금
		mAirThemeTable.put(R.drawable.theme_password_bg, "theme_password_bg");
		mAirThemeTable.put(R.color.theme_password_title_font_color, "theme_password_title_font_color");
		mAirThemeTable.put(R.color.theme_password_description_font_color, "theme_password_description_font_color");
		mAirThemeTable.put(R.drawable.theme_password_code_image, "theme_password_code_image");
		mAirThemeTable.put(R.drawable.theme_password_code_image_checked, "theme_password_code_image_checked");
		mAirThemeTable.put(R.drawable.theme_password_keypad_bg, "theme_password_keypad_bg");
		mAirThemeTable.put(R.drawable.theme_password_keypad_0, "theme_password_keypad_0");
		mAirThemeTable.put(R.drawable.theme_password_keypad_1, "theme_password_keypad_1");
		mAirThemeTable.put(R.drawable.theme_password_keypad_2, "theme_password_keypad_2");
		mAirThemeTable.put(R.drawable.theme_password_keypad_3, "theme_password_keypad_3");
		mAirThemeTable.put(R.drawable.theme_password_keypad_4, "theme_password_keypad_4");
		mAirThemeTable.put(R.drawable.theme_password_keypad_5, "theme_password_keypad_5");
		mAirThemeTable.put(R.drawable.theme_password_keypad_6, "theme_password_keypad_6");
		mAirThemeTable.put(R.drawable.theme_password_keypad_7, "theme_password_keypad_7");
		mAirThemeTable.put(R.drawable.theme_password_keypad_8, "theme_password_keypad_8");
		mAirThemeTable.put(R.drawable.theme_password_keypad_9, "theme_password_keypad_9");
		mAirThemeTable.put(R.drawable.theme_password_keypad_del, "theme_password_keypad_del");
		
// 프로필
		mAirThemeTable.put(R.color.theme_profile_title_font_color, "theme_profile_title_font_color");
		mAirThemeTable.put(R.drawable.theme_profile_button_font_color, "theme_profile_button_font_color");
		
		mAirThemeTable.put(R.drawable.theme_profile_main_bg, "theme_profile_main_bg");
		mAirThemeTable.put(R.drawable.theme_profile_deco_bg, "theme_profile_deco_bg");
		mAirThemeTable.put(R.drawable.theme_profile_left_btn_bg, "theme_profile_left_btn_bg");
		mAirThemeTable.put(R.drawable.theme_profile_right_btn_bg, "theme_profile_right_btn_bg");
		mAirThemeTable.put(R.drawable.theme_profile_close_ico, "theme_profile_close_ico");
		mAirThemeTable.put(R.drawable.theme_profile_camera_ico, "theme_profile_camera_ico");
		mAirThemeTable.put(R.drawable.theme_profile_menu_ico, "theme_profile_menu_ico");
		mAirThemeTable.put(R.drawable.theme_profile_favorite_ico, "theme_profile_favorite_ico");
		mAirThemeTable.put(R.drawable.theme_profile_alarm_ico, "theme_profile_alarm_ico");
		mAirThemeTable.put(R.drawable.theme_profile_like_ico, "theme_profile_like_ico");
		mAirThemeTable.put(R.drawable.theme_profile_gift_ico, "theme_profile_gift_ico");
		mAirThemeTable.put(R.drawable.theme_profile_pconly_ico, "theme_profile_pconly_ico");
		mAirThemeTable.put(R.drawable.theme_profile_addfriend_ico, "theme_profile_addfriend_ico"); 

		mAirThemeTable.put(R.drawable.theme_profile_block_ico, "theme_profile_block_ico");
		mAirThemeTable.put(R.drawable.theme_profile_channel_ico, "theme_profile_channel_ico");
		mAirThemeTable.put(R.drawable.theme_profile_chat_ico, "theme_profile_chat_ico");
		mAirThemeTable.put(R.drawable.theme_profile_chlist_ico, "theme_profile_chlist_ico");
		mAirThemeTable.put(R.drawable.theme_profile_edit_ico, "theme_profile_edit_ico");
		mAirThemeTable.put(R.drawable.theme_profile_freecall_ico, "theme_profile_freecall_ico");
		mAirThemeTable.put(R.drawable.theme_profile_memo_ico, "theme_profile_memo_ico"); 
		mAirThemeTable.put(R.drawable.theme_profile_unblock_ico, "theme_profile_unblock_ico");
		
		// 대화방 애니메이션 블럭 테마들.
		mAirThemeTable.put(R.drawable.theme_animation_item_1, "theme_animation_item_1");
		mAirThemeTable.put(R.drawable.theme_animation_item_2, "theme_animation_item_2");
		mAirThemeTable.put(R.drawable.theme_animation_item_3, "theme_animation_item_3");
		mAirThemeTable.put(R.drawable.theme_animation_item_4, "theme_animation_item_4");
	}

	/**
	 * 카카오톡 테마용 리소스 테이블 
	 */
	private void loadKakaoThemeTable() {
		// Several app ids share one theme name here: for example, theme_chattab_bg,
		// theme_common_tab_bg and theme_chatroom_bg all resolve to thm_chatroom_bg, so one KAKAO
		// resource covers all three.
		mKakaoThemeTable = new HashMap<Integer, String>();

		mKakaoThemeTable.put(R.drawable.theme_common_tab_friend_icon, "thm_tab_friend_icon");
		mKakaoThemeTable.put(R.drawable.theme_common_tab_chat_icon, "thm_tab_chatting_icon");
		mKakaoThemeTable.put(R.drawable.theme_common_tab_addfriend_icon, "thm_tab_recommend_icon");
		mKakaoThemeTable.put(R.drawable.theme_common_tab_more_icon, "thm_tab_more_icon");

		mKakaoThemeTable.put(R.drawable.theme_common_tab_item_bg, "thm_tab_indicator_bg");
		mKakaoThemeTable.put(R.drawable.theme_common_tab_font_color, "thm_tab_text_font_color");

		mKakaoThemeTable.put(R.drawable.splash, "thm_general_splash_image");
		mKakaoThemeTable.put(R.drawable.theme_friendtab_default_thumbnail_icon, "thm_general_default_profile_image");

		mKakaoThemeTable.put(R.drawable.theme_friendtab_bg, "thm_friendlist_bg");

		mKakaoThemeTable.put(R.drawable.theme_friendtab_status_bubble_bg, "thm_friendlist_friend_status_bubble_bg");
		mKakaoThemeTable.put(R.color.theme_friendtab_status_bubble_font_color, "thm_friendlist_message_font_color");

		mKakaoThemeTable.put(R.drawable.theme_chattab_bg, "thm_chatroom_bg");

		mKakaoThemeTable.put(R.drawable.theme_addfriendtab_bg, "thm_recommend_bg");

		mKakaoThemeTable.put(R.drawable.theme_moretab_bg, "thm_setting_bg");

		// Any id not put in this table, such as the option menu icons, gets a null name in
		// getResourceName and so falls back to the app's own resource.
		mKakaoThemeTable.put(R.drawable.theme_common_tab_bg, "thm_chatroom_bg");

		// 대화방
		mKakaoThemeTable.put(R.drawable.theme_chatroom_bg, "thm_chatroom_bg");
		mKakaoThemeTable.put(R.drawable.theme_chatroom_input_bar_bg, "thm_chatroom_input_bar_bg");	
		mKakaoThemeTable.put(R.drawable.theme_chatroom_to_message_bubble_bg, "thm_chatroom_message_bubble_me_bg");
		mKakaoThemeTable.put(R.drawable.theme_chatroom_from_message_bubble_bg, "thm_chatroom_message_bubble_you_bg");
		mKakaoThemeTable.put(R.drawable.theme_chatroom_infobox_bg, "thm_chatroom_message_info_bg");
		mKakaoThemeTable.put(R.drawable.theme_chatroom_input_field_bg, "thm_chatroom_input_message_bg");
		mKakaoThemeTable.put(R.color.theme_chatroom_to_message_font_color, "thm_chatroom_my_message_font_color");
		mKakaoThemeTable.put(R.color.theme_chatroom_from_message_font_color, "thm_chatroom_other_message_font_color");
		mKakaoThemeTable.put(R.color.theme_chatroom_infobox_time_font_color, "thm_chatroom_infobox_time_font_color");
		mKakaoThemeTable.put(R.color.theme_chatroom_infobox_read_font_color, "thm_chatroom_infobox_count_font_color");

		mKakaoThemeTable.put(R.drawable.theme_chatroom_system_message_bg, "thm_chatroom_navigation_bg");
		mKakaoThemeTable.put(R.color.theme_chatroom_system_message_font_color, "thm_chatroom_navigation_message_font_color");
		
		// minipf
		mKakaoThemeTable.put(R.drawable.theme_profile_main_bg, "thm_minipf_bg");
		mKakaoThemeTable.put(R.drawable.theme_profile_deco_bg, "thm_minipf_addon_box_bg");
		mKakaoThemeTable.put(R.color.theme_profile_title_font_color, "thm_friendlist_message_font_color");
		mKakaoThemeTable.put(R.drawable.theme_profile_left_btn_bg, "thm_minipf_button_bg");
		mKakaoThemeTable.put(R.drawable.theme_profile_right_btn_bg, "thm_minipf_button_bg");
		
		// 카메라 선택 메뉴
		mKakaoThemeTable.put(R.drawable.theme_chatroom_media_select_camera_icon, "thm_media_select_menu_camera_icon");
		mKakaoThemeTable.put(R.drawable.theme_chatroom_media_select_voice_icon, "thm_media_select_menu_recorder_icon");
		mKakaoThemeTable.put(R.drawable.theme_chatroom_media_select_contact_icon, "thm_media_select_menu_contact_icon");
		mKakaoThemeTable.put(R.drawable.theme_chatroom_media_select_picture_icon, "thm_media_select_menu_picture_icon");
		mKakaoThemeTable.put(R.drawable.theme_chatroom_media_select_poll_icon, "thm_media_select_menu_scheduler_icon");
		mKakaoThemeTable.put(R.drawable.theme_chatroom_media_select_gift_icon, "thm_media_select_menu_gift_icon");
		
		// 잠금
		mKakaoThemeTable.put(R.drawable.theme_password_bg, "thm_setting_bg");
		mKakaoThemeTable.put(R.color.theme_password_title_font_color, "thm_passlock_title_font_color");
		mKakaoThemeTable.put(R.color.theme_password_description_font_color, "thm_passlock_description_font_color");
		mKakaoThemeTable.put(R.drawable.theme_password_code_image, "thm_passlock_code_image");
		mKakaoThemeTable.put(R.drawable.theme_password_code_image_checked, "thm_passlock_code_image_checked");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_bg, "thm_passlock_keypad_button_bg");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_0, "thm_passlock_keypad_0_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_1, "thm_passlock_keypad_1_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_2, "thm_passlock_keypad_2_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_3, "thm_passlock_keypad_3_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_4, "thm_passlock_keypad_4_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_5, "thm_passlock_keypad_5_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_6, "thm_passlock_keypad_6_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_7, "thm_passlock_keypad_7_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_8, "thm_passlock_keypad_8_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_9, "thm_passlock_keypad_9_button_icon");
		mKakaoThemeTable.put(R.drawable.theme_password_keypad_del, "thm_passlock_keypad_back_button_icon");
	}

	/**
	 * Translates an app resource id into the theme's resource name: KAKAO reads mKakaoThemeTable,
	 * and AIR, DEFAULT and any other value read mAirThemeTable. It returns null when the id is not
	 * in the table; for example, theme_chatroom_to_message_bubble_bg gives
	 * thm_chatroom_message_bubble_me_bg for KAKAO and the same name for AIR.
	 */
	private String getResourceName(int resId) {
		String resName = null;
		switch (mThemeType) {
			case ThemeType.KAKAO:
				resName = mKakaoThemeTable.get(resId);
				break;
			case ThemeType.AIR:
			default:
				resName = mAirThemeTable.get(resId);
				break;
		}
		return resName;
	}

	/**
	 * Resolves resId by name in the theme package and returns the app's own drawable when there is
	 * no theme, no mapped name, no matching identifier, or any Exception or Error while loading.
	 */
	public Drawable getThemeDrawable(int resId) {
		Drawable drawable = null;
		
		// Zero or negative ids return null with no lookup; the findViewByIdWith* helpers pass -1
		// to mean no background.
		if (resId <= 0) {
			return null;
		}
		if (!ValidationUtils.isEmpty(mThemePackageName)) {

			String resName = getResourceName(resId);
			if (!ValidationUtils.isEmpty(resName)) {
				try {
					// Returns 0 when the theme package has no drawable of that name, which leaves
					// drawable null and triggers the fallback below.
					int newResId = mThemeResource.getIdentifier(resName, ResourceType.DRAWABLE, mThemePackageName);
					if (newResId != 0) {
						drawable = mThemeResource.getDrawable(newResId);
					}
				} catch(Exception e) {
					
				} catch(Error e) {
					
				}
			}
		}
		
		// 예외상황을 대비하여, default 값도 리턴.
		if (drawable == null) {
			// The original app id is used here, not newResId, since the fallback comes from the
			// app's own Resources.
			drawable = mContext.getResources().getDrawable(resId);
		}
		
		return drawable;
	}
	
	/**
	 * Same flow as getThemeDrawable but returns a ColorStateList, and it has no check for ids of
	 * zero or below before the final fallback.
	 */
	public ColorStateList getThemeColorStateList(int resId) {
		ColorStateList colorList = null;
		
		if (!ValidationUtils.isEmpty(mThemePackageName)) {
			String resName = getResourceName(resId);
			if (!ValidationUtils.isEmpty(resName)) {
				try {
					// Searched under the drawable type, which matches the many *_font_color keys
					// that the tables register under R.drawable.
					int newResId = mThemeResource.getIdentifier(resName, ResourceType.DRAWABLE, mThemePackageName);
					if (newResId != 0) {
						colorList = mThemeResource.getColorStateList(newResId);
					}
				} catch(Exception e) {					
				} catch(Error e) {					
				}
			}
		}
				
		if (colorList == null) {
			// Used whenever the theme lookup produced nothing, including when it threw.
			colorList = mContext.getResources().getColorStateList(resId);
		}
		
		return colorList;
	}
	
	/**
	 * Returns a single resolved colour from the theme package under the color type, or else the
	 * app's own colour for resId.
	 */
	public int getThemeColor(int resId) {
		if (!ValidationUtils.isEmpty(mThemePackageName)) {
			String resName = getResourceName(resId);		
			if (!ValidationUtils.isEmpty(resName)) {
				try {
					// Only names declared as color resources in the theme match here; a 0 result
					// skips to the app colour at the end.
					int newResId = mThemeResource.getIdentifier(resName, ResourceType.COLOR, mThemePackageName);
					if (newResId != 0) {
						return mThemeResource.getColor(newResId);
					}
				} catch(Exception e) {					
				} catch(Error e) {					
				}
			}
		}
			
		// Reached when there is no theme, no mapped name, no match, or any Exception or Error
		// during the theme lookup.
		return mContext.getResources().getColor(resId);
	}

	/**
	 * Finds the child view and, when imageResId is positive, sets the themed drawable as its
	 * background; with zero or less the view is returned unchanged.
	 */
	public View findViewByIdWithBackground(View parentView, int subViewId, int imageResId) {
		
		View view = parentView.findViewById(subViewId);
		
		if (imageResId > 0) {
			Drawable drawable = getThemeDrawable(imageResId);
			view.setBackgroundDrawable(drawable);
		}
		
		return view;
	}
	
	/**
	 * The id is resolved as a colour through getThemeColor despite the parameter name; the child
	 * view must be a TextView or the cast fails.
	 */
	public TextView findViewByIdWithBackgroundColor(View parentView, int subViewId, int imageResId) {
		
		TextView view = (TextView)parentView.findViewById(subViewId);
		
		if (imageResId > 0) {
			int color = getThemeColor(imageResId);
			view.setBackgroundColor(color);
		}
		
		return view;
	}
	
	/**
	 * Passes -1 as the image id, so only the text colour is set.
	 */
	public TextView findViewByIdWithTextColorState(View parentView, int subViewId, int fontResId) {
		return findViewByIdWithTextColorState(parentView, subViewId, fontResId, -1);
	}
	
	/**
	 * Text colours come from getThemeColorStateList, so colours that change with pressed or
	 * selected state are kept; the background is changed only for a positive imageResId.
	 */
	public TextView findViewByIdWithTextColorState(View parentView, int subViewId, int fontResId, int imageResId) {
		TextView view = (TextView)parentView.findViewById(subViewId);
		
		ColorStateList colorStateList = getThemeColorStateList(fontResId);
		view.setTextColor(colorStateList);			
		
		if (imageResId > 0) {
			Drawable drawable = getThemeDrawable(imageResId);
			view.setBackgroundDrawable(drawable);
		}
		
		return view;
	}
	
	/**
	 * Passes -1 as the image id, so no background is set.
	 */
	public TextView findViewByIdWithTextColor(View parentView, int subViewId, int fontResId) {		
		return findViewByIdWithTextColor(parentView, subViewId, fontResId, -1);
	}
	
	/**
	 * Sets a single colour from getThemeColor, not a state list, so the text looks the same in
	 * every view state.
	 */
	public TextView findViewByIdWithTextColor(View parentView, int subViewId, int fontResId, int imageResId) {
		
		TextView view = (TextView)parentView.findViewById(subViewId);
		
		int color = getThemeColor(fontResId);
		view.setTextColor(color);			
		
		if (imageResId > 0) {
			Drawable drawable = getThemeDrawable(imageResId);
			view.setBackgroundDrawable(drawable);
		}
		
		return view;
	}
	
	/**
	 * The view must be an ImageView for the cast to succeed.
	 */
	public ImageView findViewByIdWithImage(View parentView, int subViewId, int imageResId) {
		
		ImageView view = (ImageView)parentView.findViewById(subViewId);
		
		// No id check is done here; an id of zero or less makes getThemeDrawable return null,
		// which clears the image.
		Drawable drawable = getThemeDrawable(imageResId);
		view.setImageDrawable(drawable);
		
		return view;
	}
	
	/**
	 * Applies each rule in list order to the one child view, so a later rule that sets the same
	 * property replaces an earlier one.
	 */
	public View findViewByIdWithRules(View parentView, int subViewId, ArrayList<ThemeSetRule> rules) {
		 	View convertView = parentView.findViewById(subViewId);
		 	// An empty list returns the view untouched.
		 	for(ThemeSetRule rule : rules) {
		 		try {
			 		// Unknown mType values match no case and leave the view as it is.
			 		switch(rule.mType) {
				 		case ThemeSetRule.TYPE_BG_DRAWABLE: convertView.setBackgroundDrawable(getThemeDrawable(rule.mResId));
				 			break;
				 		case ThemeSetRule.TYPE_BG_COLOR: convertView.setBackgroundColor(getThemeColor(rule.mResId));
				 			break;
				 		// Casts such as this throw ClassCastException when the view is of another
				 		// type; the catch below handles the exception for that rule only.
				 		case ThemeSetRule.TYPE_IMAGEVIEW_SRC: ((ImageView)convertView).setImageDrawable(getThemeDrawable(rule.mResId));
				 			break;
				 		case ThemeSetRule.TYPE_TEXTVIEW_FONT_COLOR: ((TextView)convertView).setTextColor(getThemeColor(rule.mResId));
				 			break;
				 		case ThemeSetRule.TYPE_TEXTVIEW_FONT_COLOR_STATE_LIST: ((TextView)convertView).setTextColor(getThemeColorStateList(rule.mResId));
				 			break;
				 		case ThemeSetRule.TYPE_LISTVIEW_DIVIDER: ((ListView)convertView).setDivider(getThemeDrawable(rule.mResId));
				 			break;
				 		case ThemeSetRule.TYPE_EXPANDABLE_LISTVIEW_CHILD_DIVIDER: ((ExpandableListView)convertView).setChildDivider(getThemeDrawable(rule.mResId));
				 			break;
			 		}
		 		} catch(Exception e) {
		 			// 규칙 하나가 실패해도 나머지 규칙은 계속 적용
		 		}
		 	}
		 	return convertView;
	}
	
	/**
	 * Returns at once; the request runs on a new thread, and its result is not reported back to
	 * the caller.
	 */
	public void sendCustomThemeApplyLog(final String themeName, final String version) {
		// A fresh thread is started for every call; nothing limits how many run at once.
		new Thread(new Runnable() {
			public void run() {
				String theme = themeName;
				String ver = version;
				// Empty or null inputs are sent as "default" and "1.0.0" so both parameters always
				// carry a value.
				if (ValidationUtils.isEmpty(theme)) {
					theme = "default";
				}
				if (ValidationUtils.isEmpty(ver)) {
					ver = "1.0.0";
				}
				
				try {
					// POST request to the theme-apply log endpoint, sent with the stored login
					// cookie.
					AirHttpClient http = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CUSTOM_THEME_APPLY_LOG, "POST");
					http.setCookie(AirPreferenceManager.getInstance().getCookie());
					http.setParameter("packageName", theme);
					http.setParameter("themeVersion", ver);
					// AirHttpException is swallowed; other runtime exceptions are not caught and
					// would end only this background thread.
					http.request();
				} catch (AirHttpException e) {}
			}
		}).start();
	}
}
