/*
 * Builds the "more" tab panel and routes taps on it to screens, web pages or external apps. The
 * panel has a profile header, a grid of themed menu tiles chosen by locale, and a row of shortcut
 * tiles for related apps. Construction inflates the layout, fills four-slot rows and pads them
 * with blank tiles, then records each real tile by item id in mItems. That map is shared state:
 * updateBadge and setNew look tiles up in it to toggle their new-marker, and onClick reads the
 * item id back from each tile's tag. Several click handlers clear preference flags and broadcast a
 * badge-sync intent.
 */
package net.daum.android.air.activity.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.setting.theme.CustomThemeStoreActivity;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirGiftManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.network.NetworkC;

/**
 * Lint suppressions: the view has only a constructor taking IBaseActivity, so it is built in code
 * rather than from XML, and it keys tiles in a HashMap by Integer.
 */
@SuppressLint({ "ViewConstructor", "UseSparseArrays" })
public final class MoreItemsMenuLayout extends FrameLayout implements View.OnClickListener {
    // Item ids double as view tags and mItems keys, and onClick switches on them, so each must be
    // distinct, including from the family ids below.
    public static final int ITEM_ID_CHANNEL = 0;
    public static final int ITEM_ID_NOTICE = 1;
    public static final int ITEM_ID_SETTINGS = 2;
    public static final int ITEM_ID_STICKER = 3;
    public static final int ITEM_ID_FONT = 4;
    public static final int ITEM_ID_GIFT_BOX = 5;
    public static final int ITEM_ID_LAB = 7;
    public static final int ITEM_ID_PC = 8;
    public static final int ITEM_ID_CUSTOM_THEME = 9;
    public static final int ITEM_ID_MYPOINT = 10;
    // Marks a padding tile; such tiles get no tag, no listener and no map entry.
    public static final int ITEM_EMPTY = 11;
    
    // Family ids start at 100 so they never collide with the menu ids in the shared tag switch and
    // map.
    public static final int FAMILY_ITEM_MYSTICKER = 100;
    public static final int FAMILY_ITEM_WITH = 101;
    public static final int FAMILY_ITEM_SOLMAIL = 102;
    public static final int FAMILY_ITEM_SOLCALENDAR = 103;
    public static final int FAMILY_ITEM_SIZE = 1;
    
    // Number of tile slots per row, menu_1 to menu_4; both grid loops and the padding math depend
    // on it.
    public static final int MAX_ROW_TIEMS = 4;
    
    private Activity mActivity;
    private IBaseActivity mBaseActivity;
    private AirPreferenceManager mPreferenceManager;
    
    private ImageView mProfileImageFrame;
    private RoundedImageView mProfileImage;
    private RoundedImageView mProfileImageBg;
    
    // Filled only during initView, and only with real tiles; an id absent here (for instance the
    // lab item in the overseas list) makes setNew a no-op.
    private HashMap<Integer, View> mItems = new HashMap<Integer, View>(); //<id, view>
    
    // getActivityContext supplies both the Context for the FrameLayout and the Activity used for
    // inflation and for launching screens.
    public MoreItemsMenuLayout(IBaseActivity activity) {
        super(activity.getActivityContext());
        initialize(activity);
    }
    // The views must be built before updateProfile and updateBadge run, because those read
    // mProfileImage and mItems.
    private void initialize(IBaseActivity activity) {
        mBaseActivity = activity;
        mActivity = activity.getActivityContext();
        mPreferenceManager = AirPreferenceManager.getInstance();
        
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflating with this as root attaches the layout to this FrameLayout, so the returned
        // view is this layout and later lookups search its children.
        View view = inflater.inflate(R.layout.more_items_layout, this);
        initView(view);
        updateProfile();
        updateBadge();
    }
    // Wires the profile header, then lays out the main grid and the family row into items_layout.
    // Example of the slot math: the domestic list has nine items, (9+1)%4 is 2, so two blanks are
    // added to make eleven tiles.
    private void initView(View view) {
        AirCustomThemeManager themeManager = AirCustomThemeManager.getInstance();
        View menuProfile = themeManager.findViewByIdWithBackground(view, R.id.menu_profile, R.drawable.theme_moretab_item_bg);
        menuProfile.setOnClickListener(this);
        themeManager.findViewByIdWithTextColorState(menuProfile, R.id.menu_profile_text, R.drawable.theme_moretab_item_font_color);

        ImageView bottomDivLine = (ImageView) view.findViewById(R.id.profile_bottom_div_line);
        bottomDivLine.setImageDrawable(new ColorDrawable(themeManager.getThemeColor(R.color.theme_moretab_div_line_color)));

        // Kept as fields for updateProfile and checkProfilePhotoFrame.
        mProfileImage = (RoundedImageView) menuProfile.findViewById(R.id.photoImageView);
        mProfileImageBg = (RoundedImageView) menuProfile.findViewById(R.id.photoImageViewBG);
        mProfileImageFrame = (ImageView) menuProfile.findViewById(R.id.photoImageViewFrame);
        
        ViewGroup itemsLayout = (ViewGroup) view.findViewById(R.id.items_layout);
        
        //국내용인지 해외용인지 구분해서 메뉴를 그려준다.
        ArrayList<MenuItem> items = new ArrayList<MoreItemsMenuLayout.MenuItem>();
        
        AirLocaleManager localeMgr = AirLocaleManager.getInstance();
        // The order of adds here is the order of tiles on screen.
        if(localeMgr.isDomesticFunctionEnabled()){
            items.add(new MenuItem(ITEM_ID_NOTICE, R.drawable.theme_moretab_noti_icon, R.string.settings_menu_notice));
            items.add(new MenuItem(ITEM_ID_SETTINGS, R.drawable.theme_moretab_setting_icon, R.string.tab_setting));
            items.add(new MenuItem(ITEM_ID_CHANNEL, R.drawable.theme_moretab_channel_icon, R.string.tab_channel));
            items.add(new MenuItem(ITEM_ID_STICKER, R.drawable.theme_moretab_sticker_icon, R.string.settings_menu_sticker));
            items.add(new MenuItem(ITEM_ID_CUSTOM_THEME, R.drawable.theme_moretab_theme_icon, R.string.custom_theme));
            items.add(new MenuItem(ITEM_ID_FONT, R.drawable.theme_moretab_font_icon, R.string.settings_menu_font));
            items.add(new MenuItem(ITEM_ID_GIFT_BOX, R.drawable.theme_moretab_gift_icon, R.string.gift_store));
            items.add(new MenuItem(ITEM_ID_LAB, R.drawable.theme_moretab_lab_icon, R.string.settings_menu_laboratory));
            items.add(new MenuItem(ITEM_ID_PC, R.drawable.theme_moretab_pc_icon, R.string.settings_menu_pc_status));
            
        }else{ // 해외
            items.add(new MenuItem(ITEM_ID_NOTICE, R.drawable.theme_moretab_noti_icon, R.string.settings_menu_notice));
            items.add(new MenuItem(ITEM_ID_SETTINGS, R.drawable.theme_moretab_setting_icon, R.string.tab_setting));
            items.add(new MenuItem(ITEM_ID_STICKER, R.drawable.theme_moretab_sticker_icon, R.string.settings_menu_sticker));
            items.add(new MenuItem(ITEM_ID_CUSTOM_THEME, R.drawable.theme_moretab_theme_icon, R.string.custom_theme));
            // Country code "+62" adds the font tile here and the mypoint tile below, so the
            // overseas list has five items without it and seven with it.
            if("+62".equals(AirPreferenceManager.getInstance().getCountryCode())){
                items.add(new MenuItem(ITEM_ID_FONT, R.drawable.theme_moretab_font_icon, R.string.settings_menu_font));
            }
            items.add(new MenuItem(ITEM_ID_PC, R.drawable.theme_moretab_pc_icon, R.string.settings_menu_pc_status));
            if("+62".equals(AirPreferenceManager.getInstance().getCountryCode())){
                items.add(new MenuItem(ITEM_ID_MYPOINT, R.drawable.theme_moretab_mypoint_icon, R.string.settings_menu_mypoint));
            }
        }

        //아이템이 모자라는 경우 empty 항목 추가
        int remainingCount = (items.size()+1) % MAX_ROW_TIEMS;
        // The +1 counts the first row's menu_1 slot, which this loop never fills, so the item
        // count plus one must be a multiple of four. Example: five overseas items give (5+1)%4 =
        // 2, and two blanks bring the count to seven, three in the first row and four in the next.
        // Seven items give (7+1)%4 = 0 and no padding.
        if (remainingCount > 0) {
            for (int i=0; i < MAX_ROW_TIEMS-remainingCount; i++) {
                items.add(new MenuItem(ITEM_EMPTY, 0, 0));                
            }
        }
        
        // The first three items go straight into slots found in items_layout itself; from i=3 on,
        // every fourth item starts a freshly inflated row.
        View childView = itemsLayout;
        int size = items.size();
        for(int i=0; i < size; i++){
            MenuItem item = items.get(i);

            // True at i=3, 7, 11 and so on; with eleven items this adds rows at i=3 and i=7.
            if ((i + 1) % MAX_ROW_TIEMS == 0) {
                childView = LayoutInflater.from(getContext()).inflate(R.layout.more_items_row, null);
                itemsLayout.addView(childView);
                // findViewById returns the first matching left divider in the new row, so only
                // that one is hidden; the per-tile code below sets its color but not its
                // visibility.
                childView.findViewById(R.id.left_div_line).setVisibility(View.GONE);
            }
            
            int id = R.id.menu_1;
            // The slot index is (i+1)%4, so i=0 lands in menu_2, and i=3, the start of a new row,
            // lands in menu_1.
            switch ((i + 1) % MAX_ROW_TIEMS) {
                case 0: id = R.id.menu_1; break;
                case 1: id = R.id.menu_2; break;
                case 2: id = R.id.menu_3; break;
                case 3: id = R.id.menu_4; break;
            }
            final View menuView = childView.findViewById(id);
            menuView.setBackgroundDrawable(themeManager.getThemeDrawable(R.drawable.theme_moretab_item_bg));
            // Only real tiles get a listener, a tag and a map entry; blank tiles keep the themed
            // background but are made unclickable.
            if (item.mItemId != ITEM_EMPTY) {
                menuView.setOnClickListener(this);
                menuView.setTag(item.mItemId);
                ((ImageView)menuView.findViewById(R.id.icon)).setBackgroundDrawable(
                        themeManager.getThemeDrawable(item.mIconId));
                ((TextView)menuView.findViewById(R.id.text)).setText(item.mTextId);
                ((TextView)menuView.findViewById(R.id.text)).setTextColor(themeManager.getThemeColorStateList(R.drawable.theme_moretab_item_font_color));
                
                // Stored so updateBadge can find this tile's isNew marker.
                mItems.put(item.mItemId, menuView);
            } else {
                menuView.setClickable(false);
            }
            
            ((ImageView)menuView.findViewById(R.id.bottom_div_line)).setImageDrawable(new ColorDrawable(themeManager.getThemeColor(R.color.theme_moretab_div_line_color)));
            ((ImageView)menuView.findViewById(R.id.left_div_line)).setImageDrawable(new ColorDrawable(themeManager.getThemeColor(R.color.theme_moretab_div_line_color)));
        }
        
        // 가족 앱 바로가기 연결 아이템들 추가 
        ArrayList<MenuItem> familyItems = new ArrayList<MoreItemsMenuLayout.MenuItem>();
        familyItems.add(new MenuItem(FAMILY_ITEM_MYSTICKER, R.drawable.moretab_mysticker_icon, R.string.mysticker));
        familyItems.add(new MenuItem(FAMILY_ITEM_WITH, R.drawable.moretab_with_icon, R.string.family_app_with));
        familyItems.add(new MenuItem(FAMILY_ITEM_SOLMAIL, R.drawable.moretab_solmail_icon, R.string.family_app_solmail));
        familyItems.add(new MenuItem(FAMILY_ITEM_SOLCALENDAR, R.drawable.moretab_solcal_icon, R.string.family_app_solcal));
        
        //아이템이 모자라는 경우 empty 항목 추가
        remainingCount = familyItems.size() % MAX_ROW_TIEMS;
        // Family rows start at slot menu_1 with no offset, so only the item count is padded; four
        // family items give 4%4 = 0, one full row and no blanks.
        if (remainingCount > 0) {
            for (int i=0; i < MAX_ROW_TIEMS-remainingCount; i++) {
                familyItems.add(new MenuItem(ITEM_EMPTY, 0, 0));                
            }
        }
        
        size = familyItems.size();
        for(int i=0; i < size; i++){
            MenuItem item = familyItems.get(i);
        
            // Unlike the main grid, a new row starts at i=0, 4, 8 and so on.
            if (i % MAX_ROW_TIEMS == 0) {
                childView = LayoutInflater.from(getContext()).inflate(R.layout.more_items_row, null);
                itemsLayout.addView(childView);
                childView.findViewById(R.id.left_div_line).setVisibility(View.GONE);
            }
            int id = R.id.menu_1;
            switch (i % MAX_ROW_TIEMS) {
                case 0: id = R.id.menu_1; break;
                case 1: id = R.id.menu_2; break;
                case 2: id = R.id.menu_3; break;
                case 3: id = R.id.menu_4; break;
            }
            final View menuView = childView.findViewById(id);
            // Family tiles keep their fixed icons through setImageResource rather than theme
            // drawables. They get no themed background and take only the default color of the
            // theme's text color list.
            if (item.mItemId != ITEM_EMPTY) {
                menuView.setOnClickListener(this);     
                menuView.setTag(item.mItemId);
                ((ImageView)menuView.findViewById(R.id.icon)).setImageResource(item.mIconId);
                ((TextView)menuView.findViewById(R.id.text)).setText(item.mTextId);
                ((TextView)menuView.findViewById(R.id.text)).setTextColor(themeManager.getThemeColorStateList(R.drawable.theme_moretab_item_font_color).getDefaultColor());

                mItems.put(item.mItemId, menuView);
            } else {
                menuView.setClickable(false);
            }
        }

    }
    // Dispatches by view id for the profile header and by the Integer tag for every tile; most
    // branches record an action count before opening their target.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_profile : {
                ActionStatManager.getInstance().increaseActionCnt(13001);
                
                UserInfoDialog.invokeActivity(mActivity, mPreferenceManager.getPkKey());
                break;
            }
            default: {
                Integer id = (Integer) v.getTag();
                // Views without a tag stop here; without the check, unboxing null in the switch
                // below would throw.
                if (id == null) return;
                switch (id) {
                    case ITEM_ID_CHANNEL: {
                        ActionStatManager.getInstance().increaseActionCnt(13028);
                        
                        LinkifyWrappingActivity.invokeActivity(
                            mActivity, 
                            mActivity.getString(R.string.channel_title_list),
                            mPreferenceManager.getChannelListUrl(), 
                            3);
                        break;
                    }
                    case ITEM_ID_NOTICE: {
                        ActionStatManager.getInstance().increaseActionCnt(13011);
                        
                        // The query carries the stored announcement date before it is replaced
                        // below, so the notice page receives the time of the previous visit.
                        final String additionalParam = "lastUpdated="+mPreferenceManager.getAnnouncementDate();
                        WebViewActivity.invokeActivityForNOTICE(
                                mActivity, 
                                R.string.settings_menu_notice,
                                additionalParam);
                        mPreferenceManager.setAnnouncementDate(DateTimeUtils.getCurrentYmdHms());
                        // The flag is cleared and the sync broadcast sent only when the flag was
                        // set, so later visits send nothing.
                        if (mPreferenceManager.getNewAnnouncementUpdated()) {
                            mPreferenceManager.setNewAnnouncementUpdated(false);
                            mActivity.sendBroadcast(new Intent("net.daum.air.SYNC_SETTING_BADGE_COUNT"));
                        }
                        break;
                    }
                    case ITEM_ID_SETTINGS: {
                        ActionStatManager.getInstance().increaseActionCnt(13018);
                        
                        Intent intent = new Intent(mActivity, MainSettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mActivity.startActivity(intent);
                        break;
                    }
                    case ITEM_ID_STICKER: {
                        ActionStatManager.getInstance().increaseActionCnt(13019);
                        
                        mActivity.startActivity(new Intent(mActivity, StickerTabActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        break;
                    }
                    case ITEM_ID_CUSTOM_THEME: {
                        ActionStatManager.getInstance().increaseActionCnt(13027);

                        mActivity.startActivity(new Intent(mActivity, CustomThemeStoreActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        mPreferenceManager.setNewThemeDate(DateTimeUtils.getCurrentYmdHms());
                        // This is the same flag updateBadge reads for the theme tile, so clearing
                        // it hides that badge on the next updateBadge.
                        if (mPreferenceManager.getFlagValue(4194304)) {
                            mPreferenceManager.setFlagValue(4194304, false);
                            mActivity.sendBroadcast(new Intent("net.daum.air.SYNC_SETTING_BADGE_COUNT"));
                        }
                        break;
                    }
                    case ITEM_ID_FONT: {
                        mActivity.startActivity(new Intent(mActivity, DownloadFontListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        break;
                    }
                    case ITEM_ID_GIFT_BOX: {
                        ActionStatManager.getInstance().increaseActionCnt(13002);
                        
                        AirGiftManager.getInstance().launchGiftShopWebView(mBaseActivity);
                        break;
                    }
                    case ITEM_ID_LAB: {                        
                        Intent intent = new Intent(mActivity, LaboratorySettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mActivity.startActivity(intent);
                        // Setting flag 4096 makes the lab condition in updateBadge false, so the
                        // lab badge goes away after the first visit; the broadcast is sent only on
                        // that first visit.
                        if (!mPreferenceManager.getFlagValue(4096)) {
                            mPreferenceManager.setFlagValue(4096, true);
                            mActivity.sendBroadcast(new Intent("net.daum.air.SYNC_SETTING_BADGE_COUNT"));
                        }
                        break;
                    }
                    case ITEM_ID_PC: {
                        ActionStatManager.getInstance().increaseActionCnt(13020);
                        
                        Intent intent = new Intent(mActivity, PCSettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mActivity.startActivity(intent);
                        break;
                    }
                    case ITEM_ID_MYPOINT : {
                        final String url = "https://app.portal.example/app/levelup/myPoint.do";
                        LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(
                                mActivity, mActivity.getString(R.string.settings_menu_mypoint), url, "portal.example", 
                                11, 0);
                        break;
                    }
                    case FAMILY_ITEM_MYSTICKER : {
                        // This branch passes a literal scheme and type, while the other family
                        // apps use the constants below.
                        launchFamilyApp(mBaseActivity, "mysticker://open", "MYSTICKER_DOWN");                        
                        break;
                    }
                    case FAMILY_ITEM_WITH : {
                        launchFamilyApp(mBaseActivity, WITH_APP_SCHEME, WITH_DOWN_TYPE);      
                        break;
                    }
                    case FAMILY_ITEM_SOLMAIL : {
                        launchFamilyApp(mBaseActivity, SOLMAIL_APP_SCHEME, SOLMAIL_DOWN_TYPE);
                        break;
                    }
                    case FAMILY_ITEM_SOLCALENDAR : {
                        launchFamilyApp(mBaseActivity, SOLCAL_APP_SCHEME, SOLCAL_DOWN_TYPE);
                        break;
                    }
                }
            }
        } //end of switch
    }
    
    // Pairs of app URI and download type, passed together to launchFamilyApp.
    public static final String WITH_APP_SCHEME = "daumwith://";
    public static final String WITH_DOWN_TYPE = "WITH_DOWN";
    public static final String SOLMAIL_APP_SCHEME = "solmail://";
    public static final String SOLMAIL_DOWN_TYPE = "SOLMAIL_DOWN";
    public static final String SOLCAL_APP_SCHEME = "solcal://view";
    public static final String SOLCAL_DOWN_TYPE = "SOLCAL_DOWN";
    /**
     * 가족 앱 체크 및 다운로드 URL 연결 
     */
    public static void launchFamilyApp(IBaseActivity baseActivity, String appUri, String type) {
        // On API level 9 and below this only shows a message. Otherwise it opens appUri with
        // ACTION_VIEW in a new task. If startActivity throws, as Android does when no installed
        // app handles the URI, it falls back to the connection-assist page.
        if (Build.VERSION.SDK_INT <= 9) {
            baseActivity.showMessage(R.string.error_title_noti, R.string.error_goto_mysticker_app_description, true);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(appUri));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                baseActivity.getActivityContext().startActivity(intent);
            } catch (Exception e) {
                // Builds WEBVIEW_CONNECTION_ASSIST?dType=…&lang=…&country=… with each value
                // URL-encoded as UTF-8; for SOLCAL_DOWN the first parameter reads
                // dType=SOLCAL_DOWN. Any failure in this fallback is swallowed, so the tap then
                // has no visible effect.
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(NetworkC.Url_Pnokeyo.WEBVIEW_CONNECTION_ASSIST)
                    .append("?").append("dType")
                    .append("=").append(URLEncoder.encode(type, "UTF-8"))
                    .append("&").append("lang")
                    .append("=").append(URLEncoder.encode(AirLocaleManager.getInstance().getCurrentLocale(), "UTF-8"))
                    .append("&").append("country")
                    .append("=").append(URLEncoder.encode(AirLocaleManager.getInstance().getCountryCode(), "UTF-8"));

                    Intent intentDown = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(sb.toString()));
                    baseActivity.getActivityContext().startActivity(intentDown);
                } catch (Exception e1) {}
            } 
        }
    }
    
    // More than one stored profile photo selects the multi-photo frame; zero or one selects the
    // single frame.
    public void checkProfilePhotoFrame() {
        if (AirPreferenceManager.getInstance().getProfilePhotoCount() > 1) {
            mProfileImageFrame.setBackgroundResource(R.drawable.talk_img_photo_multi);
        } else {
            mProfileImageFrame.setBackgroundResource(R.drawable.talk_img_photo);
        }
    }
    
    // Loads the user's own photo, keyed by their pk key, into both the image and its background
    // view.
    public void updateProfile() {
        AirProfileImageLoader.getInstance().setPhotoField(mProfileImage, mProfileImageBg, mPreferenceManager.getPkKey(), AirProfileImageLoader.FLAG_PKKEY);
    }
    
    // Re-reads preference state on each call; tiles not built for this locale are skipped by
    // setNew. Settings and font both follow flag 8388608, and the lab badge shows only while flags
    // 128 and 4096 are both false.
    public void updateBadge() {
        setNew(ITEM_ID_NOTICE, mPreferenceManager.getNewAnnouncementUpdated());
        setNew(ITEM_ID_STICKER, mPreferenceManager.getStickerUpdateStatus() == 1);
        setNew(ITEM_ID_LAB, !mPreferenceManager.getFlagValue(128) && !mPreferenceManager.getFlagValue(4096));
        setNew(ITEM_ID_SETTINGS, mPreferenceManager.getFlagValue(8388608));
        setNew(ITEM_ID_CUSTOM_THEME, mPreferenceManager.getFlagValue(4194304));
        setNew(ITEM_ID_FONT, mPreferenceManager.getFlagValue(8388608));
    }
    
    // Toggles the tile's isNew child; GONE rather than INVISIBLE means a hidden marker takes no
    // space.
    private void setNew(int id, boolean show) {
        View view = mItems.get(id); 
        if (view != null) {
            view.findViewById(R.id.isNew).setVisibility(show ? VISIBLE : GONE);
        }
    }
    
    // Plain holder for one tile before it is laid out; blank tiles carry 0 for icon and text, and
    // the grid code never reads those fields for them.
    private static class MenuItem {
        public int mItemId;
        public int mIconId;
        public int mTextId;
        
        public MenuItem(int itemId, int iconId, int textId) {
            mItemId = itemId;
            mIconId = iconId;
            mTextId = textId;
        }
    }
}
