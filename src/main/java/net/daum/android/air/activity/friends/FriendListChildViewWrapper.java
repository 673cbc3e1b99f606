/*
 * Holds one friend-list row view and hands out its child views, finding each by id on first
 * request and caching it in a field so later calls skip the lookup. The group, guide and channel
 * views sit in the same wrapper as the person views, so one row class serves several row kinds.
 * The section header text is fetched through AirCustomThemeManager with the section font color
 * resource rather than by a plain lookup. Apart from the lazy getters, only
 * inflateBlueAndWhiteFlag and toggle change the row.
 */
package net.daum.android.air.activity.friends;

import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirCustomThemeManager;

/**
 * Each getter follows the same rule: a null field means the view has not been found yet. A view
 * missing from the current layout leaves the field null, so it is searched again on every call and
 * the getter returns null.
 */
public class FriendListChildViewWrapper {

    /**
     * Root of the row that every lookup searches. It is fixed at construction.
     */
    private View mBase;

    private FrameLayout mPhotoLayout;
    private RoundedImageView mPhotoImageViewBG;
    private RoundedImageView mPhotoImageView;
    private ImageView mPhotoImageViewFrame;
    private ImageView mBlueAndWhiteFlag;
    private ImageView mNewIconView;
    private ImageView mUpIconView;
    private TextView mGroupCount;
    private ImageView mFavoriteIcon;
    private ImageView mUserTypeView;

    private TextView mUsernameTextView;
    private TextView mBlockOrWithdrawUserText;
    private FrameLayout mUserStatusLayout;
    private TextView mUserStatusTextView;

    private View mLeftButton;
    private TextView mButton;

    private LinearLayout mSubIndexLayout;
    private TextView mSubIndex;

    private TextView mUserPnTextView;
    
    private CheckBox mCheckBox;

    // Guide Layout
    private LinearLayout mGuideLayout;
    private TextView mFunctionOnButton;
    private TextView mGuideText;
    private LinearLayout mNameAndStatusPanel;
    
    //Group
    private ImageView mGroupFoldingIcon;
    private ImageView mGroupMemberLeftIcon;
    private LinearLayout mRowLayout;
    private ImageView mGroupChatbutton;
    
    //Channel
    private ImageView mChannelView;

    public FriendListChildViewWrapper(View base) {
        this.mBase = base;
    }

    /**
     * A ViewStub can be inflated only once; afterwards it is replaced in the hierarchy, so a
     * second call finds no stub under this id. Call it at most once per row view.
     */
    public void inflateBlueAndWhiteFlag() {
        ViewStub stub = (ViewStub) mBase.findViewById(R.id.blueandwhite_flag_stub);
        stub.inflate();
    }
    
    public View getBaseView() {
        return mBase;
    }
    /**
     * Background and foreground photo are separate RoundedImageViews, each cached on its own.
     */
    public RoundedImageView getPhotoImageBG() {
        if (mPhotoImageViewBG == null) {
            mPhotoImageViewBG = (RoundedImageView) mBase.findViewById(R.id.photoImageViewBG);
        }
        return mPhotoImageViewBG;
    }
    public RoundedImageView getPhotoImage() {
        if (mPhotoImageView == null) {
            mPhotoImageView = (RoundedImageView) mBase.findViewById(R.id.photoImageView);
        }
        return mPhotoImageView;
    }

    public ImageView getPhotoImageFrame() {
        if (mPhotoImageViewFrame == null) {
            mPhotoImageViewFrame = (ImageView) mBase.findViewById(R.id.photoImageViewFrame);
        }
        return mPhotoImageViewFrame;
    }

    public ImageView getNewIconView() {
        if (mNewIconView == null) {
            mNewIconView = (ImageView) mBase.findViewById(R.id.newIcon);
        }
        return mNewIconView;
    }
    
    public ImageView getUpIconView() {
        if(mUpIconView == null) {
            mUpIconView = (ImageView) mBase.findViewById(R.id.upIcon);
        }
        return mUpIconView;
    }

    public TextView getGroupCount() {
        if(mGroupCount == null) {
            mGroupCount = (TextView) mBase.findViewById(R.id.groupCount);
        }
        return mGroupCount;
    }
    public TextView getNameText() {
        if (mUsernameTextView == null) {
            mUsernameTextView = (TextView) mBase.findViewById(R.id.usernameTextView);
        }
        return mUsernameTextView;
    }

    public TextView getBlockOrWithdrawUserText() {
        if (mBlockOrWithdrawUserText == null) {
            mBlockOrWithdrawUserText = (TextView) mBase.findViewById(R.id.blockOrWithdrawUserText);
        }
        return mBlockOrWithdrawUserText;
    }

    public FrameLayout getStatusLayout() {
        if (mUserStatusLayout == null) {
            mUserStatusLayout = (FrameLayout) mBase.findViewById(R.id.userStatusLayout);
        }
        return mUserStatusLayout;
    }

    public TextView getStatusText() {
        if (mUserStatusTextView == null) {
            mUserStatusTextView = (TextView) mBase.findViewById(R.id.userStatusTextView);
        }
        return mUserStatusTextView;
    }

    public LinearLayout getSubIndexLayout() {
        if (mSubIndexLayout == null) {
            mSubIndexLayout = (LinearLayout) mBase.findViewById(R.id.friend_item_headerLayout);
        }
        return mSubIndexLayout;
    }

    public TextView getSubIndex() {
        if (mSubIndex == null) {
            // Found through AirCustomThemeManager.findViewByIdWithTextColor with the section font
            // color resource instead of findViewById. The returned view is cached like the others.
            mSubIndex = AirCustomThemeManager.getInstance().findViewByIdWithTextColor(
                    mBase, R.id.friend_item_header, R.color.theme_common_list_section_font_color);
        }
        return mSubIndex;
    }

    public ImageView getFavoriteIcon() {
        if (mFavoriteIcon == null) {
            mFavoriteIcon = (ImageView) mBase.findViewById(R.id.favoriteIcon);
        }
        return mFavoriteIcon;
    }

    public FrameLayout getPhotoLayout() {
        if (mPhotoLayout == null) {
            mPhotoLayout = (FrameLayout) mBase.findViewById(R.id.friend_item_photoLayout);
        }
        return mPhotoLayout;
    }

    public View getLeftButton() {
        if (mLeftButton == null) {
            mLeftButton = mBase.findViewById(R.id.left_button);
        }
        return mLeftButton;
    }

    public TextView getButton() {
        if (mButton == null) {
            mButton = (TextView) mBase.findViewById(R.id.button);
        }
        return mButton;
    }

    public ImageView getUserTypeView() {
        if (mUserTypeView == null) {
            mUserTypeView = (ImageView) mBase.findViewById(R.id.userTypeView);
        }
        return mUserTypeView;
    }

    public TextView getUserPnTextView() {
        if (mUserPnTextView == null) {
            mUserPnTextView = (TextView) mBase.findViewById(R.id.userPnTextView);
        }
        return mUserPnTextView;
    }

    /**
     * The cached field is a CheckBox but is handed out typed as a TextView, so callers see only
     * TextView methods unless they cast. toggle uses the field directly.
     */
    public TextView getCheckBox() {
        if (mCheckBox == null) {
            mCheckBox = (CheckBox) mBase.findViewById(R.id.checkBox);
        }
        return mCheckBox;
    }
    
    public LinearLayout getNameAndStatusPanel() {
        if (mNameAndStatusPanel == null) {
            mNameAndStatusPanel = (LinearLayout) mBase.findViewById(R.id.nameAndStatusPanel);
        }
        return mNameAndStatusPanel;
    }
    
    /**
     * A null lookup is not cached, so calling this again after inflateBlueAndWhiteFlag searches
     * the row anew.
     */
    public ImageView getBlueAndWhiteFlagImage() {
        if (mBlueAndWhiteFlag == null) {
            mBlueAndWhiteFlag = (ImageView) mBase.findViewById(R.id.blueandwhite_flag_img);
        }        
        return mBlueAndWhiteFlag;
    }
    
    //GROUP
    public ImageView getGroupFoldingIcon() {
        if (mGroupFoldingIcon == null) {
            mGroupFoldingIcon = (ImageView) mBase.findViewById(R.id.groupFoldingIcon);
        }        
        return mGroupFoldingIcon;
    }
    
    public ImageView getGroupMemberLeftIcon() {
        if (mGroupMemberLeftIcon == null) {
            mGroupMemberLeftIcon = (ImageView) mBase.findViewById(R.id.groupMemberLeftIcon);
        }        
        return mGroupMemberLeftIcon;
    }
    
    
    public LinearLayout getRowLayout() {
        if (mRowLayout == null) {
            mRowLayout = (LinearLayout) mBase.findViewById(R.id.rowLayout);
        }
        return mRowLayout;
    }
    
    
    
    public ImageView getGroupChatButton() {
        if (mGroupChatbutton == null) {
            mGroupChatbutton = (ImageView) mBase.findViewById(R.id.groupChatbutton);
        }        
        return mGroupChatbutton;
    }
    
    /**
     * mCheckBox is assigned only in getCheckBox, so that getter must have run on this wrapper
     * before toggle. The checked state is then set to isSelected.
     */
    public void toggle(boolean isSelected) {
        if(isSelected) {
            mCheckBox.setChecked(true);
        } else {
            mCheckBox.setChecked(false);
        }
    }
    
    
    public LinearLayout getGuideLayout() {
        if (mGuideLayout == null) {
            mGuideLayout = (LinearLayout) mBase.findViewById(R.id.guideLayout);
        }
        return mGuideLayout;
    }
    
    public TextView getFunctionOnButton() {
        if (mFunctionOnButton == null) {
            mFunctionOnButton = (TextView) mBase.findViewById(R.id.functionOnButton);
        }
        return mFunctionOnButton;
    }
    
    public TextView getGuideText() {
        if (mGuideText == null) {
            mGuideText = (TextView) mBase.findViewById(R.id.guide_text);
        }
        return mGuideText;
    }
    
    public ImageView getChannelView() {
        if(mChannelView == null) {
            mChannelView = (ImageView) mBase.findViewById(R.id.channelIcon);
        }
        return mChannelView;
    }
}
