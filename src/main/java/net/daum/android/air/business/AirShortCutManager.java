/*
 * Places home-screen shortcuts by broadcasting launcher install and uninstall intents, and turns
 * comma-joined member strings into display names or sorted key strings. One instance is built when
 * the class loads, from the application context, and getInstance returns it. When asked, the app
 * shortcut path first removes older shortcut forms, and it switches the icon badge off around the
 * install. Conversation shortcuts carry a composed bitmap icon: a photo or theme fallback inset in
 * a frame, with a small app mark in the lower-left corner. The string helpers look members up
 * through the user manager and skip or mark the ones they cannot resolve.
 */
package net.daum.android.air.business;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import net.daum.android.air.R;
import net.daum.android.air.activity.main.SplashActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirTopicDao;

public class AirShortCutManager {
    private static final String TAG = AirShortCutManager.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private static final String ACTION_SHORT_CUT = "net.daum.android.air.intent.action.SHORTCUT";
    private static final String FILTER = "mypeople";

    /**
     * Built eagerly when the class loads, so AirApplication must already have an instance by the
     * first use of this class.
     */
    private static final AirShortCutManager mSingleton = createInstance();

    /**
     * Holds the application context, which supplies resources and sends every broadcast from this
     * class.
     */
    private Context mContext;

    private static AirShortCutManager createInstance() {
        Context applicationContext = AirApplication.getInstance().getApplicationContext();
        return new AirShortCutManager(applicationContext);
    }

    public static AirShortCutManager getInstance() {
        return mSingleton;
    }

    public AirShortCutManager(Context context) {
        mContext = context;
    }

    @SuppressWarnings("deprecation")
    public void insertAppShortCutToHome(boolean isDeleteOldShortcut) {
        /*
         * 기존부터 있던 다른 형태의 APP SHORTCUT 지움.
         */
        if (isDeleteOldShortcut) {
            // Two uninstall broadcasts are sent, one naming the splash activity by a string class
            // path and one by the SplashActivity class, so a shortcut pointing at either component
            // can be removed. Any exception is ignored so the install below still runs.
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                Intent result = new Intent();
                result.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getResources().getString(R.string.app_name));

                intent.setComponent(new ComponentName(mContext, "net.daum.android.air.activity.SplashActivity"));
                result.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                mContext.sendBroadcast(result);

                // The same result intent is reused; putExtra replaces the earlier shortcut intent
                // extra, so the second broadcast carries only the new component.
                intent.setComponent(new ComponentName(mContext, SplashActivity.class));
                result.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                mContext.sendBroadcast(result);
            } catch (Exception e) {
            }
        }

        // The badge is turned off before the install broadcast and back on after it, whatever the
        // outcome, because both try blocks swallow their exceptions.
        AirNotificationManager.getInstance().setAppIconBadgeEnable(false);

        /* APP SHORTCUT을 만듬. */
        try {
            String pkgName = mContext.getPackageName();
            // If getLaunchIntentForPackage returns null, the next call throws, the catch below
            // absorbs it and no shortcut is made.
            Intent appShortCutIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
            appShortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            appShortCutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent createShortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            createShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getString(R.string.app_name));
            createShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appShortCutIntent);

            Intent.ShortcutIconResource iconResource = new Intent.ShortcutIconResource();
            iconResource.packageName = pkgName;
            // The icon is passed as a resource name in this package rather than as a bitmap.
            iconResource.resourceName = mContext.getResources().getResourceName(R.drawable.mypeople_icon);
            createShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            // The duplicate extra is set to false on this app shortcut.
            createShortCutIntent.putExtra("duplicate", false);
            mContext.sendBroadcast(createShortCutIntent);
        } catch (Resources.NotFoundException e) {
        } catch (Exception e) {
        }

        AirNotificationManager.getInstance().setAppIconBadgeEnable(true);
    }

    public void insertShortCutToHome(String name, String gid, String gpk) {

        // The shortcut fires the app's custom action, carrying fixed launch-type and start-screen
        // values plus gid and gpk, the latter under the extra name gpn.
        Intent intent = new Intent(ACTION_SHORT_CUT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("main_launch_type", 1);
        intent.putExtra("start_screen", 3);
        intent.putExtra("gid", gid);
        intent.putExtra("gpn", gpk);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        int iconSize = (int) mContext.getResources().getDimension(android.R.dimen.app_icon_size);
        // The photo is inset to 64/74 of the icon and centred; a 72 px icon gives 4608/74 = 62
        // inner pixels and a start of (72-62)/2 = 5.
        int innnerSize = iconSize * 64 / 74;
        int innerStart = (iconSize - innnerSize) / 2;

        Bitmap bitmap = PhotoUtils.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        // If the bitmap cannot be created, the shortcut is still sent, only without an icon extra.
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            Drawable drawable;
            // The icon source is picked in order: a group gid uses the topic's stored thumbnail,
            // else a group gpk uses the group manager's thumbnail, else gpk is looked up as a
            // single user's key for a profile photo; each branch falls back to a theme default
            // drawable.
            if (ValidationUtils.isGroupTalk(gid)) {
                Bitmap groupPhoto = this.loadTopicThumbnail(mContext, gid);

                if (groupPhoto != null)
                    drawable = new BitmapDrawable(mContext.getResources(), groupPhoto);
                else
                    drawable = AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon);
            } else if (ValidationUtils.isGroupTalk(gpk)) {
                Bitmap groupPhoto = AirGroupManager.getInstance().getThumbNail(gpk);

                if (groupPhoto != null)
                    drawable = new BitmapDrawable(mContext.getResources(), groupPhoto);
                else
                    drawable = AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon);
            } else {
                Bitmap photo = AirProfileImageLoader.getInstance().loadPhoto(gpk, AirProfileImageLoader.FLAG_PKKEY);
                if (photo == null)
                    drawable = AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon);
                else
                    drawable = new BitmapDrawable(mContext.getResources(), photo);
            }

            // Drawing order matters: the photo first, then the frame over the full icon, then the
            // app mark, so each later layer covers the earlier ones.
            drawable.setDither(true);
            drawable.setFilterBitmap(true);
            drawable.setBounds(innerStart, innerStart, innerStart + innnerSize, innerStart + innnerSize);
            drawable.draw(canvas);

            drawable = mContext.getResources().getDrawable(R.drawable.box_photo);
            drawable.setDither(true);
            drawable.setFilterBitmap(true);
            drawable.setBounds(0, 0, iconSize, iconSize);
            drawable.draw(canvas);

            drawable = mContext.getResources().getDrawable(R.drawable.mypeople_icon_noti);
            drawable.setDither(true);
            drawable.setFilterBitmap(true);
            // The mark fills the lower-left third, inset by one pixel; a 72 px icon gives bounds
            // (1, 48, 24, 71).
            drawable.setBounds(1, iconSize * 2 / 3, iconSize / 3, iconSize - 1);
            drawable.draw(canvas);

            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        }

        // One device model gets duplicate set to true; every other device gets false.
        if (AirDeviceManager.getInstance().getDeviceID() == AirDeviceManager.DEVICE.LG_OPTIMUS_Q_LGT)
            resultIntent.putExtra("duplicate", true);
        else
            resultIntent.putExtra("duplicate", false);

        // The install action is set after all extras, and the broadcast goes out whether or not an
        // icon was attached.
        resultIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        mContext.sendBroadcast(resultIntent);
    }

    /**
     * Returns null when the topic is absent, has an empty thumbnail path, or no stream can be
     * opened; otherwise returns whatever the density-aware decode yields.
     */
    private Bitmap loadTopicThumbnail(Context context, String gid) {
        Bitmap bitmap = null;
        AirTopic topic = AirTopicDao.getInstance().selectByGid(gid);
        if (topic == null)
            return null;

        if (ValidationUtils.isEmpty(topic.getThumbnailLocalPath()))
            return null;

        InputStream is = FileUtils.getStreamFromFileUri(context, topic.getThumbnailLocalPath());
        if (is != null) {
            try {
                bitmap = PhotoUtils.decodeStreamByDeviceDensity(context, is);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * 내 친구의 pk를 가지고 있을때는 pk로 name을 가져오고... 아니면... unknown user로 보내버림.
     */
    public String buildGroupName(String gpk) {
        StringBuffer gpkList = new StringBuffer();
        AirUserManager userManager = AirUserManager.getInstance();

        // gpk must be non-empty, since its first character is dropped before splitting on commas;
        // for "Ga,b,me" with my key "me", the result is the names for a and b, joined as
        // "NameA,NameB".
        String gpkStr = (gpk.substring(1));
        String[] gpkSplit = gpkStr.split(",");

        String myPkKey = AirPreferenceManager.getInstance().getPkKey();

        int i = 0;
        for (String pk : gpkSplit) {
            // The current user's own key is skipped; because i counts only appended names,
            // skipping never leaves a stray comma.
            if ((myPkKey).equals(pk))
                continue;

            if (i > 0)
                gpkList.append(",");
            i++;

            // Keys not found among my people are shown as the unknown-user string, so every other
            // member still gets one entry.
            AirUser airUser = userManager.getMyPeople(pk);
            if(airUser != null){
                gpkList.append(airUser.getName());
            }else{
                gpkList.append(mContext.getResources().getString(R.string.unknown_user));
            }
        }
        return gpkList.toString();
    }

    /**
     * Returns whether a topic with the given gid exists.
     */
    public boolean isExistTopicByGid(String gid) {
        AirTopicDao topicDao = AirTopicDao.getInstance();
        AirTopic topic = topicDao.selectByGid(gid);
        return topic != null;
    }

    /**
     * Returns the key of the user that getMyPeopleByPn matches, or null when there is no match.
     */
    public String convertPkKey(String gpn) {
        String pkKey = null;
        AirUserManager userManager = AirUserManager.getInstance();
        AirUser airUser = userManager.getMyPeopleByPn(gpn);

        if (airUser != null)
            pkKey = airUser.getPkKey();

        return pkKey;
    }

    public String convertGpkKey(String gpn) {
        String GPK = null;
        StringBuffer gpkList = new StringBuffer();
        AirUserManager userManager = AirUserManager.getInstance();
        // As in buildGroupName, the first character is dropped and the rest is split on commas, so
        // gpn must be non-empty.
        String gpnStr = (gpn.substring(1));
        String[] gpnSplit = gpnStr.split(",");

        int i = 0;
        for (String pn : gpnSplit) {

            AirUser airUser = userManager.getMyPeopleByPn(pn);
            // A matched user whose key is empty is dropped entirely, while an unmatched entry is
            // kept as "PN_" plus the raw entry.
            if (airUser != null) {
                String pkKey = airUser.getPkKey();
                if (!ValidationUtils.isEmpty(pkKey)) {

                    if (i > 0)
                        gpkList.append(",");
                    gpkList.append(pkKey);
                    i++;
                }

            } else {
                if (i > 0)
                    gpkList.append(",");
                gpkList.append("PN_");
                gpkList.append(pn);
                i++;
            }
        }
        // The G prefix and the SortUtil sort apply only when at least one entry was appended,
        // otherwise null is returned; entries x,y where x matches key k1 and y matches nobody give
        // "Gk1,PN_y" before sorting.
        if (i > 0) {
            gpkList.insert(0, "G");
            GPK = SortUtil.GpkKeySort(gpkList.toString());
        }
        return GPK;
    }
}
