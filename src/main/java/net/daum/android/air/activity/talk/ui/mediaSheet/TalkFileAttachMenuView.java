/*
 * Builds the attachment menu shown inside a TalkMediaSheetPopup and routes taps on its items back
 * to the popup's action handler. The constructor takes the handler from the popup, inflates the
 * menu layout into this view, and then asks the handler for groups of item ids. Each id becomes a
 * MenuItem with icon, label, enabled and new flags, and each group becomes its own non-scrolling
 * grid in items_layout, with a divider between groups. A tap reads the item id from the cell's tag
 * and may record an action count, block the action during a visible VoIP call, or require login.
 * It then calls doFileAttachMenuAction and usually dismisses the popup.
 */
package net.daum.android.air.activity.talk.ui.mediaSheet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.voip20.AirVoipCallManager;

/**
 * A FrameLayout that owns the whole menu; it is built once in the constructor, and nothing here
 * rebuilds the item list afterwards.
 */
public final class TalkFileAttachMenuView extends FrameLayout {
    /**
     * The popup that hosts this menu; it supplies the context, the inflater and the action
     * handler, and every click path that closes the menu calls dismiss on it.
     */
    private TalkMediaSheetPopup mMediaSheepPopup;
    private LinearLayout mItemListView;
    /**
     * Receives the chosen item id; it is also the source of the grouped id lists, so it must be
     * set before initialization runs.
     */
    private TalkMediaSheetPopup.MediaSheetActionHandler mActionHandler;
    private MenuItemListAdapter mListAdapter;
    
    /**
     * These item ids are matched in both initFileAttachView and onClick, so the id lists the
     * handler returns must use these values. Ids 0 to 15 each have a case when the items are
     * built.
     */
    public static final int    ITEM_ID_TAKE_PICTURE     = 0;
    public static final int    ITEM_ID_TAKE_VIDEO       = 1;
    public static final int    ITEM_ID_VOICE_MSG        = 2;
    public static final int    ITEM_ID_VCARD            = 3;
    public static final int    ITEM_ID_SELECT_PICTURE   = 4;
    public static final int    ITEM_ID_SELECT_VIDEO     = 5;
    public static final int    ITEM_ID_CLOUD            = 6;
    public static final int    ITEM_ID_LOCATION         = 7;
    public static final int    ITEM_ID_GIFT             = 8;
    public static final int    ITEM_ID_VOTE             = 9;
    public static final int    ITEM_ID_GAME             = 10;
    public static final int    ITEM_ID_COMMON_FILE      = 11;
    public static final int    ITEM_ID_FREECALL         = 12;
    public static final int    ITEM_ID_POP_CHAT         = 13;
    public static final int    ITEM_ID_POP_PHOTO        = 14;
    public static final int    ITEM_ID_MYSTICKER        = 15;
    
    
    /**
     * The handler is read before initialization because initFileAttachView calls it to learn which
     * items to show.
     */
    public TalkFileAttachMenuView(TalkMediaSheetPopup mediaSheetPopup) {
        super(mediaSheetPopup.getContext());
        
        this.mMediaSheepPopup = mediaSheetPopup;
        this.mActionHandler   = mMediaSheepPopup.getActionHandler();
        
        initialization();
    }
    
    private void initialization() {
        // inflate
        LayoutInflater layoutInflater = mMediaSheepPopup.getLayoutInflater();
        // Inflating with this as the root attaches the layout's children to this view, so the
        // later findViewById for items_layout can find the container.
        layoutInflater.inflate(R.layout.talk_file_attach_menu_popup, this);
        
        // View Initialization
        initFileAttachView(this);
    }
    
    /**
    * 다양한 첨부 아이템을 보여주는 뷰
    */
    private void initFileAttachView(View contentView) {
        // The outer list holds groups and each inner list holds item ids in display order. For
        // example, [[0,4],[7,13]] gives two grids: take picture and select picture first, then
        // location and pop chat, with one divider between them.
        ArrayList<ArrayList<Integer>>       tabMenuItemIds = mActionHandler.initFileAttachMenuItems();
        ArrayList<ArrayList<MenuItem>>      lists          = new ArrayList<ArrayList<MenuItem>>();
        for (ArrayList<Integer> menuItemIds : tabMenuItemIds) {
            ArrayList<MenuItem> menuList = new ArrayList<MenuItem>();
            for (Integer id : menuItemIds) {
                // An id with no case here, such as 99, is skipped without error, so a group can
                // come out smaller than its id list or empty.
                switch (id) {
                case ITEM_ID_TAKE_PICTURE:
                    menuList.add(new MenuItem(ITEM_ID_TAKE_PICTURE, R.drawable.theme_chatroom_media_select_camera_icon, R.string.photo_capture)) ;
                    break;
                case ITEM_ID_TAKE_VIDEO:
                    menuList.add(new MenuItem(ITEM_ID_TAKE_VIDEO, R.drawable.theme_chatroom_media_select_camcorder_icon, R.string.video_capture)) ;
                    break;
                case ITEM_ID_SELECT_PICTURE:
                    menuList.add(new MenuItem(ITEM_ID_SELECT_PICTURE, R.drawable.theme_chatroom_media_select_picture_icon, R.string.photo_album)) ;
                    break;
                case ITEM_ID_SELECT_VIDEO:
                    menuList.add(new MenuItem(ITEM_ID_SELECT_VIDEO, R.drawable.theme_chatroom_media_select_video_icon, R.string.video_album)) ;
                    break;
                case ITEM_ID_VOICE_MSG:
                    menuList.add(new MenuItem(ITEM_ID_VOICE_MSG, R.drawable.theme_chatroom_media_select_voice_icon, R.string.voice_msg)) ;
                    break;
                case ITEM_ID_VCARD:
                    menuList.add(new MenuItem(ITEM_ID_VCARD, R.drawable.theme_chatroom_media_select_contact_icon, R.string.send_vcard_attach)) ;
                    break; 
                case ITEM_ID_CLOUD:
                    menuList.add(new MenuItem(ITEM_ID_CLOUD, R.drawable.theme_chatroom_media_select_cloud_icon, R.string.send_cloud_file)) ;
                    break;
                case ITEM_ID_LOCATION:
                    menuList.add(new MenuItem(ITEM_ID_LOCATION, R.drawable.theme_chatroom_media_select_location_icon, R.string.send_location));
                    break;
                case ITEM_ID_GIFT:
                    menuList.add(new MenuItem(ITEM_ID_GIFT, R.drawable.theme_chatroom_media_select_gift_icon, R.string.send_gift)) ;
                    break; 
                case ITEM_ID_VOTE:
                    // Vote is the only item whose enabled state depends on a stored preference
                    // flag; when the flag is false the cell is drawn dimmed and disabled.
                    menuList.add(new MenuItem(ITEM_ID_VOTE, R.drawable.theme_chatroom_media_select_poll_icon, R.string.attach_tab_vote_schedule, AirPreferenceManager.getInstance().getFlagValue(524288), false)) ;
                    break;
                case ITEM_ID_GAME:
                    // The game item is enabled only when a game button URL is stored; a null or
                    // empty URL leaves it disabled.
                    menuList.add(new MenuItem(ITEM_ID_GAME, R.drawable.theme_chatroom_media_select_game_icon, R.string.attach_tab_play_game, !ValidationUtils.isEmpty(AirPreferenceManager.getInstance().getTalkFileAttachTabGameButtonUrl()), false)) ;
                    break;
                case ITEM_ID_COMMON_FILE:
                    menuList.add(new MenuItem(ITEM_ID_COMMON_FILE, R.drawable.theme_chatroom_media_select_file_icon, R.string.attach_common_file)) ;
                    break;
                case ITEM_ID_FREECALL:
                    menuList.add(new MenuItem(ITEM_ID_FREECALL, R.drawable.theme_chatroom_media_select_freecall_icon, R.string.free_call)) ;
                    break;
                case ITEM_ID_POP_CHAT:
                    menuList.add(new MenuItem(ITEM_ID_POP_CHAT, R.drawable.theme_chatroom_media_select_popchat_icon, R.string.secret_message)) ;
                    break;
                case ITEM_ID_POP_PHOTO:
                    menuList.add(new MenuItem(ITEM_ID_POP_PHOTO, R.drawable.theme_chatroom_media_select_popphoto_icon, R.string.secret_image)) ;
                    break;
                case ITEM_ID_MYSTICKER:
                    menuList.add(new MenuItem(ITEM_ID_MYSTICKER, R.drawable.talk_ico_menu_mysticker, R.string.mysticker)) ;
                    break;
                }
            }

            lists.add(menuList);
        }

        // setList must come before generateView, because generateView reads the group list to
        // decide how many grids to create.
        mListAdapter = new MenuItemListAdapter();
        mItemListView = (LinearLayout)findViewById(R.id.items_layout);
        mListAdapter.setList(lists);
        mListAdapter.generateView(mItemListView);
    }
    
    /**
     * Only VISIBLE counts as showing; INVISIBLE and GONE both return false.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * A plain holder for one cell's id, icon and text resources and two display flags; the short
     * constructor yields an enabled item that is not marked new.
     */
    private static class MenuItem {
        public int     mItemId;
        public int     mIconId;
        public int     mTextId;
        public boolean mEnable;
        public boolean mIsNew;
        
        public MenuItem(int itemId, int iconId, int textId) {
            this(itemId, iconId,  textId, true, false);
        }
        
        public MenuItem(int itemId, int iconId, int textId, boolean isEnable, boolean isNew) {
            this.mItemId = itemId;
            this.mIconId = iconId;
            this.mTextId = textId;
            this.mEnable = isEnable;
            this.mIsNew  = isNew;
        }
    }
    
    /**
     * Not an Android adapter: it turns the list of groups into a stack of grids inside a
     * LinearLayout in a single pass.
     */
    private class MenuItemListAdapter {
        private ArrayList<ArrayList<MenuItem>> mList;
        /**
         * Cell size in pixels from dimension resources. onMeasure uses it to find the column count
         * and the row height.
         */
        private int mThumbWidth  = getResources().getDimensionPixelSize(R.dimen.menuitem_width);
        private int mThumbHeight = getResources().getDimensionPixelSize(R.dimen.menuitem_height);
        /**
         * Both spacings are 0, so the measure math reduces to width / thumbWidth columns and rows
         * × thumbHeight height.
         */
        private int mHorizontalSpacing = 0;
        private int mVerticalSpacing = 0;

        public MenuItemListAdapter() {
        }

        /**
         * A GridView that sets its own height to fit all of its rows, so several grids can be
         * stacked in one layout without each scrolling on its own.
         */
        private class AutoResizeGridView extends GridView {
            public AutoResizeGridView(Context context) {
                super(context);
            }
            
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                MenuItemContentAdapter adapter =  (MenuItemContentAdapter)getAdapter();
                
                int height = 0;
                if (adapter.getCount() > 0) {
                    // Column count as GridView's AUTO_FIT would compute it. With a width of 720
                    // px, a 180 px cell and 0 spacing, it gives 720 / 180 = 4 columns.
                    int colSize = (MeasureSpec.getSize(widthMeasureSpec) + mHorizontalSpacing) / (mThumbWidth + mHorizontalSpacing);
                    // If the width is smaller than one cell, colSize is 0. Height then stays 0,
                    // which also avoids dividing by zero below.
                    if (colSize > 0) {
                        int itemHeight = mThumbHeight;
                        int rowHeight = itemHeight + mVerticalSpacing;
                        // Despite its name, column holds the row count, rounded up. With 6 items
                        // and 4 columns it is 6 / 4 = 1, plus 1 for the remainder of 2, so 2 rows.
                        int   column  = adapter.getCount() / colSize + (adapter.getCount() % colSize > 0 ? 1: 0);
                        // Adds one spacing for the top padding and one for the bottom padding set
                        // in newView. With 2 rows, a 200 px cell and 0 spacing, the height is 400
                        // px.
                        height = (column * rowHeight + mVerticalSpacing * 2);
                    }
                }
                
                // AT_MOST lets the grid take up to the computed height. With no items, the limit
                // is 0 and the grid collapses.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }

        /**
         * 그룹마다 그리드 뷰를 하나씩 만들고, 그룹 사이에 구분선을 넣는다.
         */
        public void generateView(LinearLayout parent) {
            // Clears earlier children so that calling this again does not duplicate grids.
            parent.removeAllViews();
            int size = mList.size();
            for(int i=0; i < size; i++) {
                View view = newView();
                bindView(view, i);
                parent.addView(view);
                // Adds a divider only between groups. Three groups give grid, divider, grid,
                // divider, grid; an empty group list adds nothing.
                if (i+1 < size) {
                    // Group Divider
                    view = getGroupView(i, parent);
                    // The divider is inflated without a parent, so layout params are set here to
                    // make it fill the width of the vertical LinearLayout.
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    parent.addView(view);
                }
            }
        }

        public void setList(ArrayList<ArrayList<MenuItem>> list) {
            mList = list;
        }
        
        /**
         * Each group gets a new grid and its own MenuItemContentAdapter; the items come later in
         * bindView.
         */
        private View newView() {
            GridView gridView = new AutoResizeGridView(getContext());
            gridView.setHorizontalSpacing(mHorizontalSpacing);
            gridView.setVerticalSpacing(mVerticalSpacing);
            // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many cell-width columns as the width
            // allows and spreads the leftover space across them, the same column count onMeasure
            // computes.
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setColumnWidth(mThumbWidth);
            gridView.setNumColumns(GridView.AUTO_FIT);
            // Together with the height from onMeasure, this keeps the grid from scrolling on its
            // own.
            gridView.setScrollContainer(false);
            // Top and bottom padding equal mVerticalSpacing, which is why onMeasure adds it twice.
            gridView.setPadding(0, mVerticalSpacing, 0, mVerticalSpacing);
            gridView.setSelector(getResources().getDrawable(R.drawable.selector_gridview));
            gridView.setAdapter(new MenuItemContentAdapter());
            return gridView;
        }
        
        private void bindView(View view, int groupPosition) {
            GridView  gridView = (GridView)view;
            // Tags the grid with its group index; the item tags set later are separate, because
            // they sit on the cells.
            view.setTag(groupPosition);
            MenuItemContentAdapter adapter = (MenuItemContentAdapter)gridView.getAdapter();
            // The grid's adapter reads this group's list directly, with no copy.
            adapter.setList(mList.get(groupPosition));
        }
        
        public View getGroupView(int groupPosition, ViewGroup parent) {
            // The group position and parent are not used; every divider is the same inflated row.
            return View.inflate(getContext(), R.layout.attach_file_popup_row_divider, null);
        }
        
    }
    
    /**
     * Supplies the cells of one grid and also serves as the click listener for every cell it
     * binds.
     */
    private class MenuItemContentAdapter extends BaseAdapter implements OnClickListener {    
        private ArrayList<MenuItem> mList;
        /**
         * The item layout's default text colors, taken once from the first inflated cell before
         * any dimming, so enabled cells can be reset to them.
         */
        private ColorStateList mDefaultTextColors;
        
        public MenuItemContentAdapter() {
        }
        
        public void setList(ArrayList<MenuItem> list) {
            mList = list;
        }
    
        /**
         * Inflates a new item cell. The first cell also fills mDefaultTextColors, which bindView
         * needs when it re-enables a cell.
         */
        private View newView() {
            View baseView = View.inflate(getContext(), R.layout.attach_file_popup_item, null);
            if (mDefaultTextColors == null) {
                mDefaultTextColors = ((TextView)baseView.findViewById(R.id.text)).getTextColors();
            }
            return baseView;
        }
        
        /**
         * Cells can be reused through convertView, so each branch below sets every piece of state
         * (enabled, filter, text color, new badge). This keeps state from a cell's previous item
         * from showing.
         */
        private void bindView(View view, int position) {
            MenuItem menuItem = mList.get(position);
            AirCustomThemeManager  airCustomThemeManager = AirCustomThemeManager.getInstance();
            view.setOnClickListener(this);
            // The tag carries the item id to onClick, which does not look at the position.
            view.setTag(menuItem.mItemId);
            ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(airCustomThemeManager.getThemeDrawable(menuItem.mIconId));
            ((TextView)view.findViewById(R.id.text)).setText(menuItem.mTextId);
            
            // Cells are always made visible here; hidden or disabled items are shown dimmed
            // instead.
            view.setVisibility(View.VISIBLE);

            if (!menuItem.mEnable) {
                // A disabled view normally gets no click callbacks, so onClick is not reached for
                // dimmed items.
                view.setEnabled(false);
                ((ImageView)view.findViewById(R.id.icon)).getDrawable().setColorFilter(getResources().getColor(R.color.talk_attach_menu_img_dim_filter), PorterDuff.Mode.SRC_ATOP);
                ((TextView)view.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.talk_attach_menu_text_dim));
            } else {
                // Clearing the filter and restoring the default colors undoes any dimming left
                // from an earlier bind of this cell.
                view.setEnabled(true);
                ((ImageView)view.findViewById(R.id.icon)).getDrawable().clearColorFilter();
                ((TextView)view.findViewById(R.id.text)).setTextColor(mDefaultTextColors);
            }
            
            // The new badge is GONE rather than INVISIBLE when unset, so it takes no space. No
            // item built in initFileAttachView sets this flag.
            if (menuItem.mIsNew) {
                view.findViewById(R.id.isNew).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.isNew).setVisibility(View.GONE);
            }
        }
    
        @Override
        public void onClick(View v) {
            // The tag is the item id set in bindView; a view without a tag is ignored.
            Integer itemId = (Integer) v.getTag();
            
            if (itemId == null) return;
            
            // Most cases follow the same order: record an action count for some items, dispatch to
            // the handler, then dismiss the popup.
            switch (itemId) {
            // Camera capture is blocked while a VoIP call is connected with its UI visible. In
            // that case a toast is shown and the handler is not called, but the popup is still
            // dismissed.
            case ITEM_ID_TAKE_PICTURE:
                ActionStatManager.getInstance().increaseActionCnt(12008);
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);                    
                } else {
                    if(mActionHandler != null)
                        mActionHandler.doFileAttachMenuAction(itemId);
                }
                // Exceptions from dismiss are swallowed, so a popup that is already closing or
                // detached does not crash the click.
                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception ignore){}
                break;
                
            // Same rule as taking a picture, with its own action count.
            case ITEM_ID_SELECT_PICTURE:
                ActionStatManager.getInstance().increaseActionCnt(12009);
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);                    
                } else {
                    if(mActionHandler != null)
                        mActionHandler.doFileAttachMenuAction(itemId);
                }
                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception ignore){}
                break;
    
            // Video capture follows the same VoIP check and dismiss order as the picture cases.
            case ITEM_ID_TAKE_VIDEO:
                ActionStatManager.getInstance().increaseActionCnt(12010);
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);                    
                } else {
                    if(mActionHandler != null)
                        mActionHandler.doFileAttachMenuAction(itemId);
                }
                
                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception ignore){}
                break;
                
            // Same rule as video capture, with its own action count.
            case ITEM_ID_SELECT_VIDEO:
                ActionStatManager.getInstance().increaseActionCnt(12011);
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);                    
                } else {
                    if(mActionHandler != null)
                        mActionHandler.doFileAttachMenuAction(itemId);
                }
                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception ignore){}
                break;
                
            // Voice messages are blocked during a visible VoIP call but record no action count.
            case ITEM_ID_VOICE_MSG:
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);                    
                } else {
                    if(mActionHandler != null)
                        mActionHandler.doFileAttachMenuAction(itemId);
                }

                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception ignore){}
                break;

            // The contact card has no VoIP check; it always dispatches and dismisses.
            case ITEM_ID_VCARD:
                if(mActionHandler != null)
                    mActionHandler.doFileAttachMenuAction(itemId);
                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception ignore){}
                break;
                
            case ITEM_ID_CLOUD:
                // If showLoginPageIfNeeded returns true, the handler is not called and the popup
                // stays open. The action and the dismiss happen only when it returns false.
                if(!AirAccountManager.getInstance().showLoginPageIfNeeded(mMediaSheepPopup.getContext())){
                    if(mActionHandler != null)
                        mActionHandler.doFileAttachMenuAction(itemId);
                    try {
                        mMediaSheepPopup.dismiss();
                    } catch (Exception ignore){}
                }
                break;

            // Location has no VoIP check and always dispatches, then dismisses.
            case ITEM_ID_LOCATION:               
                if(mActionHandler != null)
                    mActionHandler.doFileAttachMenuAction(itemId);
                
                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception ignore){}
                break;
            // Pop chat and pop photo share the VoIP block. Both still dismiss when blocked.
            case ITEM_ID_POP_CHAT:
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);                    
                } else {
                    if(mActionHandler != null)
                        mActionHandler.doFileAttachMenuAction(itemId);
                    }
                
                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception e){}
                break;
            case ITEM_ID_POP_PHOTO:
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);                    
                } else {
                    if(mActionHandler != null)
                        mActionHandler.doFileAttachMenuAction(itemId);
                    }

                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception e){}
                break;
            // Covers gift, vote, game, common file, freecall and mysticker, which go straight to
            // the handler with no checks, then dismiss.
            default:
                if(mActionHandler != null)
                    mActionHandler.doFileAttachMenuAction(itemId);
                
                try {
                    mMediaSheepPopup.dismiss();
                } catch (Exception ignore){}
                break;
            }
        }
        
        @Override
        public Object getItem(int position) {
            // Returns null rather than throwing while no list is set. With a list set, an index
            // out of range still throws.
            return (mList != null)? mList.get(position) : null;
        }
    
        @Override
        public long getItemId(int position) {
            // Items have no stable ids, so the position serves as the id.
            return position;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated only when GridView has none to reuse. bindView then resets
            // the recycled cell fully.
            if (convertView == null) {
                convertView = newView();
            }
            
            bindView(convertView, position);
            return convertView;
        }
    
        @Override
        public int getCount() {
            // Returns 0 before setList, so a grid without items measures to height 0 in onMeasure.
            return (mList != null)? mList.size(): 0;
        }
    }
}
