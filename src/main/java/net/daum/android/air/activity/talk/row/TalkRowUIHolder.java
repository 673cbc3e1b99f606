/*
 * Holds the views of one chat-list row and binds them on demand: the views always in the layout
 * are found in the constructor, while each optional panel (from, to, system, gift, sticker
 * download, invite, app link, phishing, channel, vote, event and others) is inflated from its
 * ViewStub the first time its initialize method runs. A caller resets the row with
 * initializePanel, which hides whatever was inflated. It then calls the initialize methods for the
 * parts the message needs and setClickActionInfo to record the row state, message, delete mode and
 * position. One shared click/long-click listener and one touch listener compare the event's view
 * against the stored fields and forward the event, with the current message, to the matching
 * TalkRowState action.
 */
package net.daum.android.air.activity.talk.row;

import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.activity.view.CircleFrameImageView;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasManager;

/**
 * There is one instance per row view, created with the row and reused as the row is bound to other
 * messages. Each initialize method therefore has to reset anything an earlier message may have
 * left visible, filled or tagged.
 */
final public class TalkRowUIHolder {
    /**
     * This single instance is set as the click and long-click listener on every clickable view.
     * onClick and onLongClick tell the views apart only by identity against the fields below, so a
     * view must be stored in its field before its events can be routed.
     */
    private TalkRowClickListener mRowClickListener = new TalkRowClickListener();
    /**
     * Only touches on mFromSecretLayout do anything in this listener; for every other view it
     * returns false.
     */
    private TalkRowTouchListener mRowTouchListener = new TalkRowTouchListener();

    /**
     * Both managers are singletons fetched once in initialize. Every later lazy inflation uses
     * them for theme colours and the preferred font size.
     */
    private AirCustomThemeManager mCustomThemeManager;

    private AirPreferenceManager mPreferenceManager;

    public TextView mTimelineText;
    public TextView mSystemNotiText;

    /**
     * This is the row view given to the constructor. Row-level stubs (from, to, system, last-read,
     * matching) are looked up from it, while sub-panel stubs are looked up inside mFromPanel or
     * mToPanel.
     */
    private View mParentView;

    public CheckBox mDeleteCheckBox;

    /**
     * The row divider receives a horizontally tiled bitmap background in initialize.
     */
    public ImageView mRowDividerField;

    /**
     * This is replaced on every setClickActionInfo call. While true, onClick toggles the row's
     * selection instead of running its action, and onLongClick declines every view.
     */
    private boolean mIsDeleteMode;

    /**
     * This holds the display density, for example 1.5 or 2.0. getPixelFromDip uses it to turn the
     * dip widths chosen in this class into pixels.
     */
    private float mScaleFactor;

    /**
     * mFromProgressMainPanel is the visibility switch, and mFromProgressPanel is the container
     * that showFromProgressBar fills with a ProgressBar supplied by the caller.
     */
    private View mFromProgressMainPanel;
    private LinearLayout mFromProgressPanel;
    public ImageView mFromRedialButton;
    private ImageView mFromMediaCancelBtn;
    public View mWidgetReplyButton;
    public ImageView mFromStickerImageView;
    public ImageView mFromStickerPlayImageView;
    public ImageView mFromStickerPlayImageView2;
    public FrameLayout mFromStickerLayout;
    private View mFromStickerDownloadPanel;
    private ImageView mFromStickerDownloadDefaultImageView;
    public FrameLayout mFromBubbleField;
    /**
     * This stays null until initializeFromPanel first runs. hideFromPanel and hideFromButtons test
     * it so they can run on a row that never showed an incoming message.
     */
    private View mFromPanel;
    public View mFromProfilePanel;
    public RoundedImageView mFromProfilePhotoField;
    public RoundedImageView mFromProfilePhotoFieldBG;
    /**
     * This stays null until initializeToPanel first runs. Its null check guards every to-side hide
     * method.
     */
    private View mToPanel;
    public RoundedImageView mFromMediaContentField;
    public TextView mFromMediaTopContentField;
    public TextView mFromMediaSubContentField;
    public TextView mFromTextContentField;
    public LinearLayout mFromButtonPannel;
    private View mSystemPanel;
    public TextView mSystemTextContentField;
    public View mToBubbleField;
    public TextView mToTextContentField;
    public TextView mFromTalkAtField;
    public TextView mFromTalkUnreadCntField;
    public View mFromTalkAtPanel;
    public TextView mToTalkAtField;
    public TextView mToTalkUnreadCntField;
    public View mToTalkAtPanel;
    private LinearLayout mToProgressPanel;
    private View mToProgressMainPanel;
    public RoundedImageView mToMediaContentField;
    public TextView mToMediaTopContentField;
    public TextView mToMediaSubContentField;
    public View mToRedialButton;
    public View mToRetryButton;
    public View mToCallLogSign;
    public ImageView mFromCallLogSign;
    private ImageView mToMediaCancelBtn;
    /**
     * This is hidden on each initializeToPanel call. It gets a theme-tinted indeterminate drawable
     * only when pending messages are enabled.
     */
    public ProgressBar mToSendingIndicator;

    public TextView mFromAdditionalInfoButton;
    public TextView mToAdditionalInfoButton;
    public View mFromAdditionalInfoLayout;
    private View mToAdditionalInfoLayout;

    public ImageView mToStickerImageView;
    public ImageView mToStickerPlayImageView;
    public ImageView mToStickerPlayImageView2;
    public FrameLayout mToStickerLayout;
    private View mToStickerDownloadPanel;
    public ImageView mToStickerDownloadDefaultImageView;

    public ImageView mFromGiftContentField;
    public View mFromGiftContentLayout;
    public ImageView mToGiftContentField;
    public View mToGiftContentLayout;

    /**
     * mTalkState is stored first because the lazily called init methods read it later for group
     * flags, the gid and the theme. initialize must run before wireUpControls because
     * wireUpControls uses mFromProfilePhotoField, which initialize looks up.
     */
    public TalkRowUIHolder(View rowView, TalkState talkState) {
        mTalkState = talkState;

        initialize(rowView);
        wireUpControls();
    }

    /**
     * This binds only the views that exist directly in the row layout (checkbox, divider,
     * timeline, from-profile block, system notice). Optional panels are left null so they are not
     * inflated for rows that never need them.
     */
    private void initialize(View rowView) {
        mCustomThemeManager = AirCustomThemeManager.getInstance();
        mPreferenceManager = AirPreferenceManager.getInstance();

        mParentView = rowView;
        // A new holder starts out of delete mode. setClickActionInfo sets the real value on each
        // bind.
        mIsDeleteMode = false;

        mScaleFactor = AirApplication.getInstance().getResources().getDisplayMetrics().density;

        mDeleteCheckBox = (CheckBox) rowView.findViewById(R.id.checkBox);

        mRowDividerField = (ImageView) rowView.findViewById(R.id.rowDividerField);
        // The divider bitmap is set to REPEAT along X, so a narrow image tiles across the full row
        // width instead of being stretched. The Y axis keeps the default clamp.
        BitmapDrawable dividerDrawable = (BitmapDrawable) mRowDividerField.getResources().getDrawable(R.drawable.talk_div_chat_edit);
        if (dividerDrawable != null) {
            dividerDrawable.setTileModeX(Shader.TileMode.REPEAT);
        }
        mRowDividerField.setBackgroundDrawable(dividerDrawable);

        //common
        mTimelineText = mCustomThemeManager.findViewByIdWithTextColor(rowView, R.id.timelineDateSignField,
                R.color.theme_chatroom_timeline_font_color, R.drawable.theme_chatroom_timeline_time_bg);

        // From
        mFromProfilePanel = rowView.findViewById(R.id.fromProfilePanel);
        mFromProfilePhotoField = (RoundedImageView) rowView.findViewById(R.id.fromProfilePhotoField);
        mFromProfilePhotoFieldBG = (RoundedImageView) rowView.findViewById(R.id.fromProfilePhotoFieldBG);
        // The sender name and the timeline text are fetched through the theme manager together
        // with their theme colour resource ids, not with a plain findViewById.
        mFromProfileUserNameField = mCustomThemeManager.findViewByIdWithTextColor(rowView, R.id.fromProfileUserNameField,
                R.color.theme_chatroom_sender_name_font_color);
        mFromProfileFrame = rowView.findViewById(R.id.fromPhotoImageViewFrame);

        // System Noti
        mSystemNotiText = (TextView) rowView.findViewById(R.id.system_noti_text);
    }

    /**
     * This inflates the incoming-message panel or finds it if already inflated, binds its
     * children, wires the shared listeners, applies the preferred font size and, when no unread
     * count is shown, drops that field and sets a minimum width on the button panel.
     */
    private void initFromPanel() {
        ViewStub fromStub = (ViewStub) mParentView.findViewById(R.id.talk_row_content_from_stub);
        if (fromStub != null) {
            // ViewStub.inflate removes the stub from the hierarchy, so a later lookup of the stub
            // id returns null. The else branch then finds the panel that was already inflated
            // under its own id.
            mFromPanel = fromStub.inflate();
        } else {
            mFromPanel = mParentView.findViewById(R.id.fromPanel);
        }

        // Every child lookup below is scoped to mFromPanel. This matters because ids such as
        // mediaCancelBtn are also used inside the to panel, and scoping makes them resolve to the
        // from-side copy.
        if (mFromPanel != null) {
            mFromBubbleField = (FrameLayout) mCustomThemeManager.findViewByIdWithBackground(mFromPanel, R.id.fromBubbleField,
                    R.drawable.theme_chatroom_from_message_bubble_bg);
            mFromTextContentField = mCustomThemeManager.findViewByIdWithTextColor(mFromPanel, R.id.fromTextContentField,
                    R.color.theme_chatroom_from_message_font_color);
            mFromMediaContentField = (RoundedImageView) mFromPanel.findViewById(R.id.fromMediaContentField);
            mFromMediaSubContentField = mCustomThemeManager.findViewByIdWithTextColor(mFromPanel, R.id.fromMediaSubContentField,
                    R.color.theme_chatroom_from_message_font_color);
            mFromMediaTopContentField = mCustomThemeManager.findViewByIdWithTextColor(mFromPanel, R.id.fromMediaTopContentField,
                    R.color.theme_chatroom_from_message_font_color);
            mFromTalkAtPanel = mCustomThemeManager.findViewByIdWithBackground(mFromPanel, R.id.fromTalkAtPanel,
                    R.drawable.theme_chatroom_infobox_bg);
            // The time field is searched inside mFromTalkAtPanel, not the whole from panel. The
            // unread count field is searched in the whole panel.
            mFromTalkAtField = mCustomThemeManager.findViewByIdWithTextColor(mFromTalkAtPanel, R.id.fromTalkAtField,
                    R.color.theme_chatroom_infobox_time_font_color);
            mFromTalkUnreadCntField = mCustomThemeManager.findViewByIdWithTextColor(mFromPanel, R.id.fromTalkUnreadCntField,
                    R.color.theme_chatroom_infobox_read_font_color);

            mFromRedialButton = (ImageView) mFromPanel.findViewById(R.id.fromRedialButton);
            mFromCallLogSign = (ImageView) mFromPanel.findViewById(R.id.fromCallLogSign);

            mFromProgressMainPanel = mFromPanel.findViewById(R.id.fromProgressMainPanel);
            mFromProgressPanel = (LinearLayout) mFromPanel.findViewById(R.id.fromProgressPanel);
            mFromMediaCancelBtn = (ImageView) mFromPanel.findViewById(R.id.mediaCancelBtn);

            // The secret layout uses the same from-bubble background drawable resource as the
            // normal bubble. Its two children are fetched from inside it.
            mFromSecretLayout = (LinearLayout) mCustomThemeManager.findViewByIdWithBackground(mFromPanel, R.id.fromSecretLayout,
                    R.drawable.theme_chatroom_from_message_bubble_bg);
            mFromSecretImageView = (TextView) mFromSecretLayout.findViewById(R.id.fromSecretField);
            mFromSecretTextView = mCustomThemeManager.findViewByIdWithTextColor(mFromSecretLayout, R.id.fromSecretContentField,
                    R.color.theme_chatroom_from_message_font_color);

            mFromStickerLayout = (FrameLayout) mFromPanel.findViewById(R.id.fromStickerLayout);
            mFromStickerImageView = (ImageView) mFromStickerLayout.findViewById(R.id.fromStickerField);
            mFromStickerPlayImageView = (ImageView) mFromStickerLayout.findViewById(R.id.fromStickerPlayField);
            // The ids are used exactly as spelled in the layout resources.
            mFromStickerPlayImageView2 = (ImageView) mFromStickerLayout.findViewById(R.id.fromSitckerPlayField2);

            mFromButtonPannel = (LinearLayout) mFromPanel.findViewById(R.id.fromButtonPannel);

            mWidgetReplyButton = mFromPanel.findViewById(R.id.widgetReplyButton);


            // The bubble, the sticker image and the text field each get both click and long click.
            // In onLongClick any of them opens the bubble long-click action, while on click the
            // text field does nothing.
            mFromBubbleField.setOnClickListener(mRowClickListener);
            mFromBubbleField.setOnLongClickListener(mRowClickListener);

            mFromStickerImageView.setOnClickListener(mRowClickListener);
            mFromStickerImageView.setOnLongClickListener(mRowClickListener);

            mFromTextContentField.setOnClickListener(mRowClickListener);
            mFromTextContentField.setOnLongClickListener(mRowClickListener);

            mFromRedialButton.setOnClickListener(mRowClickListener);
            mFromMediaCancelBtn.setOnClickListener(mRowClickListener);
            mWidgetReplyButton.setOnClickListener(mRowClickListener);

            // The secret layout gets a touch listener instead of a click listener, so a press
            // reaches performSecretMessageTouchDownAction at ACTION_DOWN. It is also given the
            // shared long-click listener.
            mFromSecretLayout.setOnTouchListener(mRowTouchListener);
            mFromSecretLayout.setOnLongClickListener(mRowClickListener);
            // The font size is applied here, once per inflation, after every text field of the
            // panel has been bound.
            applyFromPanelTheme(mTalkState.getThemeName(), mTalkState.getThemeWallpaperPath());

            // In one-to-one talks, or in group talks with unread counts disabled, the unread count
            // is hidden. A 55dip minimum width then keeps the button panel from collapsing; at
            // density 1.5 that is 1.5 × 55 + 0.5 = 83 px.
            if (!mTalkState.isGroupTalk() || mTalkState.getGroupChatUnreadCountDisabled()) {
                int minWidth = getPixelFromDip(55.f);
                mFromButtonPannel.setMinimumWidth(minWidth);
                mFromTalkUnreadCntField.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This inflates the outgoing-message panel and binds it like the from side. It also picks the
     * widths of the retry panel and the unread count field from the read-receipt flag, the talk
     * type and the locale.
     */
    private void initToPanel() {
        ViewStub toStub = (ViewStub) mParentView.findViewById(R.id.talk_row_content_to_stub);
        // The flag is only worked out while the stub still exists, that is at first inflation. If
        // the to panel is found already inflated, the flag stays false and the width choice below
        // falls through to the locale rule.
        boolean isToImageSign = false;

        if (toStub != null) {
            // In a group talk the flag simply mirrors the group's unread-count-disabled setting.
            if (mTalkState.isGroupTalk() == true) {
                isToImageSign = mTalkState.getGroupChatUnreadCountDisabled();
            } else {
                // In a one-to-one talk the peer is looked up by the talk's gid, and the flag comes
                // from that user's isIgnoreRead.
                AirUser air = mTalkState.getSharedMembers().userManager.getMyPeople(mTalkState.getGid());

                if (air != null) {
                    isToImageSign = air.isIgnoreRead();
                } else {
                    String gid = mTalkState.getGid();
                    // If no user is found, the flag is set only for a non-null gid that starts
                    // with "PS_". A null gid leaves it false.
                    if (gid != null && gid.startsWith("PS_")) {
                        isToImageSign = true;
                    }
                }
            }

            mToPanel = toStub.inflate();
        } else {
            mToPanel = mParentView.findViewById(R.id.toPanel);
        }

        if (mToPanel != null) {

            // Lookups are scoped to mToPanel, so shared ids such as mediaCancelBtn and
            // giftContentLayout resolve to the to-side copies.
            mToBubbleField = mCustomThemeManager.findViewByIdWithBackground(mToPanel, R.id.toBubbleField, R.drawable.theme_chatroom_to_message_bubble_bg);
            mToTextContentField = mCustomThemeManager.findViewByIdWithTextColor(mToPanel, R.id.toTextContentField,
                    R.color.theme_chatroom_to_message_font_color);
            mToMediaContentField = (RoundedImageView) mToPanel.findViewById(R.id.toMediaContentField);
            mToMediaSubContentField = mCustomThemeManager.findViewByIdWithTextColor(mToPanel, R.id.toMediaSubContentField,
                    R.color.theme_chatroom_to_message_font_color);
            mToMediaTopContentField = mCustomThemeManager.findViewByIdWithTextColor(mToPanel, R.id.toMediaTopContentField,
                    R.color.theme_chatroom_to_message_font_color);
            mToTalkAtPanel = mCustomThemeManager.findViewByIdWithBackground(mToPanel, R.id.toTalkAtPanel,
                    R.drawable.theme_chatroom_infobox_bg);
            // Both the time field and the unread count field are searched inside mToTalkAtPanel.
            mToTalkAtField = mCustomThemeManager.findViewByIdWithTextColor(mToTalkAtPanel, R.id.toTalkAtField,
                    R.color.theme_chatroom_infobox_time_font_color);
            mToTalkUnreadCntField = mCustomThemeManager.findViewByIdWithTextColor(mToTalkAtPanel, R.id.toTalkUnreadCntField,
                    R.color.theme_chatroom_infobox_read_font_color);
            mToProgressRetryPanel = mToPanel.findViewById(R.id.toProgressRetryPanel);
            mToRetryButton = mToPanel.findViewById(R.id.toRetryButton);
            mToRedialButton = mToPanel.findViewById(R.id.toRedialButton);
            mToCallLogSign = mToPanel.findViewById(R.id.toCallLogSign);

            mToProgressMainPanel = mToPanel.findViewById(R.id.toProgressMainPanel);
            mToProgressPanel = (LinearLayout) mToPanel.findViewById(R.id.toProgressPanel);
            mToMediaCancelBtn = (ImageView) mToPanel.findViewById(R.id.mediaCancelBtn);
            mToSendingIndicator = (ProgressBar) mToPanel.findViewById(R.id.sendingIndicator);
            // When pending messages are enabled, the sending indicator's spinner drawable is
            // tinted with the theme's read-count colour. SRC_IN keeps the drawable's own alpha
            // shape and replaces its colour.
            if (WasManager.getInstance().getEnablePendingMessage()) {
                Drawable progressDrawable = mToSendingIndicator.getResources().getDrawable(R.drawable.progress_send_msg);
                progressDrawable.setColorFilter(mCustomThemeManager.getThemeColor(R.color.theme_chatroom_infobox_read_font_color),
                        PorterDuff.Mode.SRC_IN);
                mToSendingIndicator.setIndeterminateDrawable(progressDrawable);
            }

            mToSecretLayout = (LinearLayout) mCustomThemeManager.findViewByIdWithBackground(mToPanel, R.id.toSecretLayout,
                    R.drawable.theme_chatroom_to_message_bubble_bg);
            mToSecretImageView = (ImageView) mToSecretLayout.findViewById(R.id.toSecretField);
            mToSecretTextView = mCustomThemeManager.findViewByIdWithTextColor(mToSecretLayout, R.id.toSecretContentField,
                    R.color.theme_chatroom_to_message_font_color);

            mToStickerLayout = (FrameLayout) mToPanel.findViewById(R.id.toStickerLayout);
            mToStickerImageView = (ImageView) mToStickerLayout.findViewById(R.id.toStickerField);
            mToStickerPlayImageView = (ImageView) mToStickerLayout.findViewById(R.id.toStickerPlayField);
            mToStickerPlayImageView2 = (ImageView) mToStickerLayout.findViewById(R.id.toSitckerPlayField2);

            // The retry button is wired only on this side. Unlike the from side, the secret layout
            // here gets only a long-click listener, with no touch listener.
            mToRetryButton.setOnClickListener(mRowClickListener);
            mToBubbleField.setOnClickListener(mRowClickListener);
            mToBubbleField.setOnLongClickListener(mRowClickListener);
            mToStickerImageView.setOnClickListener(mRowClickListener);
            mToStickerImageView.setOnLongClickListener(mRowClickListener);
            mToTextContentField.setOnClickListener(mRowClickListener);
            mToTextContentField.setOnLongClickListener(mRowClickListener);
            mToRedialButton.setOnClickListener(mRowClickListener);
            mToSecretLayout.setOnLongClickListener(mRowClickListener);
            mToMediaCancelBtn.setOnClickListener(mRowClickListener);

            final int timeWidth;
            float minWidth;

            applyToPanelTheme(mTalkState.getThemeName(), mTalkState.getThemeWallpaperPath());

            // Three width pairs are possible, in dip. With the read-receipt flag set it is 62 and
            // 5. A one-to-one talk in the "ko" locale gets 92 and 35. Anything else gets 77 and
            // 20.
            if (isToImageSign == true) {
                minWidth = 62;
                timeWidth = 5;
            } else if (!mTalkState.isGroupTalk() && ValidationUtils.isSame(AirLocaleManager.getInstance().getCurrentLocale(), "ko")) {
                minWidth = 92;
                timeWidth = 35;
            } else {
                minWidth = 77;
                timeWidth = 20;
            }

            // Worked example at density 2.0 in the "ko" case: 92 dip becomes 2 × 92 + 0.5 = 184.5,
            // cast to 184 px. The time width 35 becomes 70.5, cast to 70 px.
            final int minWidthPx = getPixelFromDip(minWidth);
            mToProgressRetryPanel.setMinimumWidth(minWidthPx);

            // This edits the width on the field's existing LayoutParams object in place instead of
            // passing new params.
            mToTalkUnreadCntField.getLayoutParams().width = getPixelFromDip(timeWidth);
        }
    }

    /**
     * This inflates or finds the system-message panel and binds its single text field with a theme
     * font colour and background.
     */
    private void initSystemPanel() {
        ViewStub systemStub = (ViewStub) mParentView.findViewById(R.id.talk_row_system_stub);
        if (systemStub != null) {
            mSystemPanel = systemStub.inflate();
        } else {
            mSystemPanel = mParentView.findViewById(R.id.systemPanel);
        }

        if (mSystemPanel != null) {
            mSystemTextContentField = mCustomThemeManager.findViewByIdWithTextColor(mSystemPanel, R.id.systemTextContentField,
                    R.color.theme_chatroom_system_message_font_color, R.drawable.theme_chatroom_system_message_bg);
        }
    }

    /**
     * Only the from-profile photo is wired here, because it is part of the base layout. Lazily
     * inflated views get their listeners in their own init methods.
     */
    private void wireUpControls() {
        mFromProfilePhotoField.setOnClickListener(mRowClickListener);
    }

    /**
     * This hides every part of the row. Each helper touches only panels that were inflated, so
     * calling it does not inflate anything.
     */
    private void hideAllPanels() {
        mFromProfilePanel.setVisibility(View.GONE);
        mFromProfileUserNameField.setVisibility(View.GONE);
        mSystemNotiText.setVisibility(View.GONE);
        hideFromPanel();
        hideToPanel();
        hideSystemPanel();
        hideLastReadPosition();
        hideMatchPanel();
    }

    /**
     * Each half does nothing if its panel was never inflated.
     */
    public void hideAllButtons() {
        hideFromButtons();
        hideToButtons();
    }

    /**
     * The additional-info layout is hidden as part of the buttons.
     */
    private void hideFromButtons() {
        if (mFromPanel != null) {
            mFromRedialButton.setVisibility(View.GONE);
            mWidgetReplyButton.setVisibility(View.GONE);
            hideFromAdditionalButtonLayout();
        }
    }

    private void hideToButtons() {
        if (mToPanel != null) {
            mToRetryButton.setVisibility(View.GONE);
            mToRedialButton.setVisibility(View.GONE);
            hideToAdditionalButtonLayout();
        }
    }

    //---------- Begin Call Back Methods ----------
    // Non-active attached rows.. for call back entity
    private TalkState mTalkState;
    /**
     * These two fields and mPosition are set by setClickActionInfo on every bind. The listeners
     * forward them to the row state, so they must describe the message currently shown in this
     * row.
     */
    private TalkRowState mCurrentRowState;
    private AirMessage mCurrentMessage;// current message entity

    /**
     * Call this first when binding a row. Afterwards only the panels the caller initializes again
     * are visible.
     */
    public void initializePanel() {
        hideAllPanels();
    }

    /**
     * This records what the listeners act on. position is the value passed to the adapter's toggle
     * in delete mode, and a negative value turns that toggle off.
     */
    public void setClickActionInfo(TalkRowState rowState, AirMessage message, boolean isDeleteMode, int position) {
        mCurrentRowState = rowState;
        mCurrentMessage = message;
        mIsDeleteMode = isDeleteMode;
        mPosition = position;
    }

    /**
     * Only onClick reads this, and only in delete mode and when it is zero or more.
     */
    private int mPosition;

    private void hideFromPanel() {
        if (mFromPanel != null) {
            mFromPanel.setVisibility(View.GONE);
        }
    }

    /**
     * This inflates the from panel on first use and shows it with its bubble and button panel. It
     * then hides and clears every variable part (secret, sticker, text, media, call log, progress)
     * and every lazily inflated sub-panel. The caller shows whichever part fits the message type
     * afterwards.
     */
    public void initializeFromPanel() {
        if (mFromPanel == null) {
            initFromPanel();
        }
        mFromPanel.setVisibility(View.VISIBLE);
        mFromBubbleField.setVisibility(View.VISIBLE);
        // This restores the bubble background to full opacity, so an alpha set while showing an
        // earlier message in this reused row does not carry over.
        if (mFromBubbleField.getBackground() != null) {
            mFromBubbleField.getBackground().setAlpha(255);
        }
        mFromButtonPannel.setVisibility(View.VISIBLE);

        mFromSecretLayout.setVisibility(View.GONE);
        mFromSecretImageView.setVisibility(View.GONE);
        // Drawable, text and tag are cleared along with visibility, so data from the previous
        // message cannot show through or be read back from the tag.
        mFromSecretImageView.setBackgroundDrawable(null);
        mFromSecretImageView.setText(null);
        mFromSecretImageView.setTag(null);
        mFromSecretTextView.setVisibility(View.GONE);

        mFromStickerLayout.setVisibility(View.GONE);
        mFromStickerImageView.setVisibility(View.GONE);
        mFromStickerImageView.setImageDrawable(null);
        mFromStickerImageView.setBackgroundDrawable(null);
        mFromStickerImageView.setTag(null);
        mFromStickerPlayImageView.setVisibility(View.GONE);
        mFromStickerPlayImageView2.setVisibility(View.GONE);

        mFromTextContentField.setVisibility(View.GONE);
        mFromMediaContentField.setVisibility(View.GONE);
        // Round clipping is reset to off, and a caller that needs it turns it on again for the
        // current media.
        mFromMediaContentField.applyRoundClipping(false);
        mFromMediaSubContentField.setVisibility(View.GONE);
        mFromMediaTopContentField.setVisibility(View.GONE);
        mFromCallLogSign.setVisibility(View.GONE);
        mFromProgressMainPanel.setVisibility(View.GONE);

        hideFromGiftContentLayout();

        hideFromStickerDownloadPanel();

        hideFromInvitePanel();
        hideFromPhishingLayout();

        hideFromAppLinkPanel();

        hideFromButtons();

        hideFromChannelLayout();

        hideFromChannelExtLayout();

        hideFromVoteLayout();

        hideFromMyStickerPresentPanel();

        hideEventLayout();
    }

    /**
     * A View can have only one parent, and addView throws if the progress bar is still attached
     * elsewhere. This method therefore first empties the bar's current parent, which also removes
     * any siblings in it, then replaces the contents of this row's progress container. The
     * time/unread panel is hidden while the progress shows.
     */
    public void showFromProgressBar(ProgressBar progress) {
        if (progress != null && mFromProgressPanel != null) {
            ViewGroup vg = (ViewGroup) progress.getParent();
            if (vg != null) {
                vg.removeAllViews();
            }

            mFromProgressPanel.removeAllViews();
            mFromProgressPanel.addView(progress);
            mFromProgressMainPanel.setVisibility(View.VISIBLE);
            mFromTalkAtPanel.setVisibility(View.GONE);
        }
    }

    /**
     * This only toggles visibility back. The progress bar stays in the container until another
     * showFromProgressBar call replaces it.
     */
    public void hideFromProgressBar() {
        if (mFromProgressPanel != null) {
            mFromProgressMainPanel.setVisibility(View.GONE);
            mFromTalkAtPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The lookup runs inside mFromPanel, so the from panel must already be initialized.
     * giftContentLayout is found in that panel even though the to panel uses the same id.
     */
    private void initFromGiftContentLayout() {
        ViewStub giftContentStub = (ViewStub) mFromPanel.findViewById(R.id.from_gift_content_stub);
        if (giftContentStub != null) {
            mFromGiftContentLayout = giftContentStub.inflate();
        } else {
            mFromGiftContentLayout = mFromPanel.findViewById(R.id.giftContentLayout);
        }
        if (mFromGiftContentLayout != null) {
            mFromGiftContentField = (ImageView) mFromGiftContentLayout.findViewById(R.id.giftContentField);
        }
    }

    /**
     * This needs mFromPanel to be inflated, which in practice means initializeFromPanel was called
     * first for this bind.
     */
    public void initializeFromGiftContentLayout() {
        if (mFromGiftContentLayout == null) {
            initFromGiftContentLayout();
        }
        mFromGiftContentLayout.setVisibility(View.VISIBLE);
    }

    private void hideFromGiftContentLayout() {
        if (mFromGiftContentLayout != null) {
            mFromGiftContentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both panels use the same stub and layout ids. Scoping the lookup to mFromPanel keeps this
     * the incoming copy, and its button is routed to performAdditionalButtonClickAction.
     */
    private void initFromAdditionalButtonLayout() {
        ViewStub fromAdditionalButtonStub = (ViewStub) mFromPanel.findViewById(R.id.talk_row_additional_button_stub);
        if (fromAdditionalButtonStub != null) {
            mFromAdditionalInfoLayout = fromAdditionalButtonStub.inflate();
        } else {
            mFromAdditionalInfoLayout = mFromPanel.findViewById(R.id.additionalInfoLayout);
        }
        if (mFromAdditionalInfoLayout != null) {
            mFromAdditionalInfoButton = (TextView) mFromAdditionalInfoLayout.findViewById(R.id.additionalInfoButton);
            mFromAdditionalInfoButton.setOnClickListener(mRowClickListener);
        }
    }

    private void hideFromAdditionalButtonLayout() {
        if (mFromAdditionalInfoLayout != null) {
            mFromAdditionalInfoLayout.setVisibility(View.GONE);
        }
    }

    public void initializeFromAdditionalInfoLayout() {
        if (mFromAdditionalInfoLayout == null) {
            initFromAdditionalButtonLayout();
        }

        mFromAdditionalInfoLayout.setVisibility(View.VISIBLE);
    }

    private void initFromStickerDownloadPanel() {
        ViewStub stub = (ViewStub) mFromPanel.findViewById(R.id.from_sticker_download_stub);
        if (stub != null) {
            mFromStickerDownloadPanel = stub.inflate();
        } else {
            mFromStickerDownloadPanel = mFromPanel.findViewById(R.id.fromStickerDownloadPanel);
        }
        if (mFromStickerDownloadPanel != null) {
            mFromStickerDownloadDefaultImageView = (ImageView) mFromStickerDownloadPanel.findViewById(R.id.fromStickerDownloadDefault);
        }
    }

    /**
     * This inflates the panel if needed, shows it and resets its placeholder image, so the
     * placeholder is set again on every call rather than once at inflation.
     */
    public void setFromStickerDownloadPanel() {
        if (mFromStickerDownloadPanel == null) {
            initFromStickerDownloadPanel();
        }
        mFromStickerDownloadPanel.setVisibility(View.VISIBLE);

        // 기본 아이콘으로 바꿈
        mFromStickerDownloadDefaultImageView.setImageResource(R.drawable.sticker_img_download_default);
    }

    private void hideFromStickerDownloadPanel() {
        if (mFromStickerDownloadPanel != null) {
            mFromStickerDownloadPanel.setVisibility(View.GONE);
        }
    }

    private View mFromMyStickerPresentPanel;
    public TextView mFromMyStickerPresentMessage;
    public TextView mFromMyStickerPresentCount;
    public TextView mFromMyStickerPresentButton;

    private void hideFromMyStickerPresentPanel() {
        if (mFromMyStickerPresentPanel != null) {
            mFromMyStickerPresentPanel.setVisibility(View.GONE);
        }
    }

    public void initializeFromMyStickerPresentPanel() {
        if (mFromMyStickerPresentPanel == null) {
            initFromMyStickerPresentPanel();
        }
        mFromMyStickerPresentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The message text takes the sender-name theme colour. Only on this side is the present button
     * wired to the click listener, which routes it to performMyStickerPresentOpenClickAction.
     */
    private void initFromMyStickerPresentPanel() {
        ViewStub stub = (ViewStub) mFromPanel.findViewById(R.id.talk_row_mysticker_present_panel_stub);
        if (stub != null) {
            mFromMyStickerPresentPanel = stub.inflate();
        } else {
            mFromMyStickerPresentPanel = mFromPanel.findViewById(R.id.myStickerPresentPanel);
        }
        if (mFromMyStickerPresentPanel != null) {
            mFromMyStickerPresentMessage = mCustomThemeManager.findViewByIdWithTextColor(mFromMyStickerPresentPanel, R.id.presentMessage,
                    R.color.theme_chatroom_sender_name_font_color);
            mFromMyStickerPresentCount = (TextView) mFromMyStickerPresentPanel.findViewById(R.id.presentCount);
            mFromMyStickerPresentButton = (TextView) mFromMyStickerPresentPanel.findViewById(R.id.presentButton);

            mFromMyStickerPresentButton.setOnClickListener(mRowClickListener);
        }
    }

    // To.
    private void hideToPanel() {
        if (mToPanel != null) {
            mToPanel.setVisibility(View.GONE);
        }
    }

    /**
     * This mirrors initializeFromPanel for outgoing messages. It also hides the sending indicator
     * and the to-side profile panel, which the from side keeps in the base layout instead.
     */
    public void initializeToPanel() {
        if (mToPanel == null) {
            initToPanel();
        }
        mToPanel.setVisibility(View.VISIBLE);
        mToBubbleField.setVisibility(View.VISIBLE);
        if (mToBubbleField.getBackground() != null) {
            mToBubbleField.getBackground().setAlpha(255);
        }

        mToSecretLayout.setVisibility(View.GONE);
        mToSecretImageView.setVisibility(View.GONE);
        mToSecretTextView.setVisibility(View.GONE);

        mToStickerLayout.setVisibility(View.GONE);
        mToStickerImageView.setVisibility(View.GONE);
        mToStickerImageView.setImageDrawable(null);
        mToStickerImageView.setBackgroundDrawable(null);
        mToStickerPlayImageView.setVisibility(View.GONE);
        mToStickerPlayImageView2.setVisibility(View.GONE);

        mToTextContentField.setVisibility(View.GONE);
        mToMediaContentField.setVisibility(View.GONE);
        mToMediaContentField.applyRoundClipping(false);
        mToMediaSubContentField.setVisibility(View.GONE);
        mToMediaTopContentField.setVisibility(View.GONE);
        mToCallLogSign.setVisibility(View.GONE);
        mToProgressMainPanel.setVisibility(View.GONE);
        mToSendingIndicator.setVisibility(View.GONE);

        hideToGiftContentLayout();

        hideToStickerDownloadPanel();

        hideToButtons();

        // The to-side profile block lives inside the to panel, so it is hidden here and shown
        // again only by initializeToProfilePanel.
        hideToProfilePanel();

        hideToAppLinkPanel();

        hideToVoteLayout();

        hideToMyStickerPresentPanel();

        hideEventLayout();
    }

    /**
     * This works the same way as showFromProgressBar: it detaches the bar from any old parent by
     * clearing that parent, puts it in this row's container, and hides the time/unread panel.
     */
    public void showToProgressBar(ProgressBar progress) {
        if (progress != null && mToProgressPanel != null) {
            ViewGroup vg = (ViewGroup) progress.getParent();
            if (vg != null) {
                vg.removeAllViews();
            }

            mToProgressPanel.removeAllViews();
            mToProgressPanel.addView(progress);
            mToProgressMainPanel.setVisibility(View.VISIBLE);
            mToTalkAtPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The time/unread panel comes back only when the message's sequence number is not -1. With -1
     * it stays hidden even after the progress is gone. message must not be null.
     */
    public void hideToProgressBar(AirMessage message) {
        if (mToProgressPanel != null) {
            mToProgressMainPanel.setVisibility(View.GONE);
            if (message.getSeq() != -1) {
                mToTalkAtPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The same giftContentLayout id as the from side is found here, scoped to mToPanel.
     */
    private void initToGiftContentLayout() {
        ViewStub giftContentStub = (ViewStub) mToPanel.findViewById(R.id.to_gift_content_stub);
        if (giftContentStub != null) {
            mToGiftContentLayout = giftContentStub.inflate();
        } else {
            mToGiftContentLayout = mToPanel.findViewById(R.id.giftContentLayout);
        }
        if (mToGiftContentLayout != null) {
            mToGiftContentField = (ImageView) mToGiftContentLayout.findViewById(R.id.giftContentField);
        }
    }

    public void initializeToGiftContentLayout() {
        if (mToGiftContentLayout == null) {
            initToGiftContentLayout();
        }

        mToGiftContentLayout.setVisibility(View.VISIBLE);
    }

    private void hideToGiftContentLayout() {
        if (mToGiftContentLayout != null) {
            mToGiftContentLayout.setVisibility(View.GONE);
        }
    }

    private void hideToAdditionalButtonLayout() {
        if (mToAdditionalInfoLayout != null) {
            mToAdditionalInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Despite the local variable's name, this looks up the stub inside mToPanel and fills the
     * to-side fields.
     */
    private void initToAdditionalButtonLayout() {
        ViewStub fromAdditionalButtonStub = (ViewStub) mToPanel.findViewById(R.id.talk_row_additional_button_stub);
        if (fromAdditionalButtonStub != null) {
            mToAdditionalInfoLayout = fromAdditionalButtonStub.inflate();
        } else {
            mToAdditionalInfoLayout = mToPanel.findViewById(R.id.additionalInfoLayout);
        }
        if (mToAdditionalInfoLayout != null) {
            mToAdditionalInfoButton = (TextView) mToAdditionalInfoLayout.findViewById(R.id.additionalInfoButton);
            mToAdditionalInfoButton.setOnClickListener(mRowClickListener);
        }
    }

    public void initializeToAdditionalInfoLayout() {
        if (mToAdditionalInfoLayout == null) {
            initToAdditionalButtonLayout();
        }

        mToAdditionalInfoLayout.setVisibility(View.VISIBLE);
    }

    private void initToStickerDownloadPanel() {
        ViewStub stub = (ViewStub) mToPanel.findViewById(R.id.to_sticker_download_stub);
        if (stub != null) {
            mToStickerDownloadPanel = stub.inflate();
        } else {
            mToStickerDownloadPanel = mToPanel.findViewById(R.id.toStickerDownloadPanel);
        }
        if (mToStickerDownloadPanel != null) {
            mToStickerDownloadDefaultImageView = (ImageView) mToStickerDownloadPanel.findViewById(R.id.toStickerDownloadDefault);
        }
    }

    /**
     * This behaves the same as setFromStickerDownloadPanel, but uses the to panel, which must
     * already be inflated.
     */
    public void setToStickerDownloadPanel() {
        if (mToStickerDownloadPanel == null) {
            initToStickerDownloadPanel();
        }
        mToStickerDownloadPanel.setVisibility(View.VISIBLE);

        // 기본 아이콘으로 바꿈
        mToStickerDownloadDefaultImageView.setImageResource(R.drawable.sticker_img_download_default);
    }

    private void hideToStickerDownloadPanel() {
        if (mToStickerDownloadPanel != null) {
            mToStickerDownloadPanel.setVisibility(View.GONE);
        }
    }

    public View mToProgressRetryPanel;
    public View mToProfileFrame;
    private View mToProfilePanel;
    public RoundedImageView mToProfilePhotoField;
    public RoundedImageView mToProfilePhotoFieldBG;
    public TextView mToProfileUserNameField;

    /**
     * mToPanel must be inflated first. Both the profile panel and the name field are made visible
     * on each call.
     */
    public void initializeToProfilePanel() {
        if (mToProfilePanel == null) {
            initToProfilePanel();
        }
        mToProfilePanel.setVisibility(View.VISIBLE);
        mToProfileUserNameField.setVisibility(View.VISIBLE);
    }

    /**
     * The photo, background and frame are searched inside the profile panel. The user name is
     * searched from the whole row view (mParentView), so it is found wherever the layout places
     * it.
     */
    private void initToProfilePanel() {
        ViewStub profileStub = (ViewStub) mToPanel.findViewById(R.id.to_profile_panel_stub);
        if (profileStub != null) {
            mToProfilePanel = profileStub.inflate();
        } else {
            mToProfilePanel = mToPanel.findViewById(R.id.toProfilePanel);
        }
        if (mToProfilePanel != null) {
            mToProfilePhotoField = (RoundedImageView) mToProfilePanel.findViewById(R.id.toProfilePhotoField);
            mToProfilePhotoFieldBG = (RoundedImageView) mToProfilePanel.findViewById(R.id.toProfilePhotoFieldBG);
            mToProfileFrame = (ImageView) mToProfilePanel.findViewById(R.id.toPhotoImageViewFrame);
            mToProfileUserNameField = mCustomThemeManager.findViewByIdWithTextColor(mParentView, R.id.toProfileUserNameField,
                    R.color.theme_chatroom_sender_name_font_color);
            mToProfileUserNameField.setVisibility(View.VISIBLE);

            mToProfilePhotoField.setOnClickListener(mRowClickListener);
        }
    }

    /**
     * This is public and checks each view separately. It does nothing for parts that were never
     * inflated.
     */
    public void hideToProfilePanel() {
        if (mToProfilePanel != null) {
            mToProfilePanel.setVisibility(View.GONE);
        }
        if (mToProfileUserNameField != null) {
            mToProfileUserNameField.setVisibility(View.GONE);
        }
    }

    private View mToMyStickerPresentPanel;
    public TextView mToMyStickerPresentMessage;
    public TextView mToMyStickerPresentCount;

    private void hideToMyStickerPresentPanel() {
        if (mToMyStickerPresentPanel != null) {
            mToMyStickerPresentPanel.setVisibility(View.GONE);
        }
    }

    public void initializeToMyStickerPresentPanel() {
        if (mToMyStickerPresentPanel == null) {
            initToMyStickerPresentPanel();
        }
        mToMyStickerPresentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * On the to side the present button is hidden and never gets a listener, so only the from-side
     * button reaches the click handler.
     */
    private void initToMyStickerPresentPanel() {
        ViewStub stub = (ViewStub) mToPanel.findViewById(R.id.talk_row_mysticker_present_panel_stub);
        if (stub != null) {
            mToMyStickerPresentPanel = stub.inflate();
        } else {
            mToMyStickerPresentPanel = mToPanel.findViewById(R.id.myStickerPresentPanel);
        }
        if (mToMyStickerPresentPanel != null) {
            mToMyStickerPresentMessage = mCustomThemeManager.findViewByIdWithTextColor(mToMyStickerPresentPanel, R.id.presentMessage,
                    R.color.theme_chatroom_sender_name_font_color);
            mToMyStickerPresentCount = (TextView) mToMyStickerPresentPanel.findViewById(R.id.presentCount);

            mToMyStickerPresentPanel.findViewById(R.id.presentButton).setVisibility(View.GONE);
        }
    }

    private void hideSystemPanel() {
        if (mSystemPanel != null) {
            mSystemPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The system panel hangs off the row view, so it does not depend on the from or to panel
     * having been inflated.
     */
    public void initializeSystemPanel() {
        if (mSystemPanel == null) {
            initSystemPanel();
        }
        mSystemPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The field names are used as they stand. The panel is inflated from a row-level stub by
     * initMatchingPanel and hidden by hideAllPanels.
     */
    private View mMachingMessagePanel;
    public TextView mMachingMessageField;

    public CircleFrameImageView mMachingMyImageView;
    public CircleFrameImageView mMachingYouImageView;

    private void hideMatchPanel() {
        if (mMachingMessagePanel != null) {
            mMachingMessagePanel.setVisibility(View.GONE);
        }
    }

    public void initializeMatchPanel() {
        if (mMachingMessagePanel == null) {
            initMatchingPanel();
        }
        mMachingMessagePanel.setVisibility(View.VISIBLE);
    }

    /**
     * The panel is looked up from the row view. Its message field and two profile images are bound
     * right after it is found.
     */
    private void initMatchingPanel() {
        ViewStub stub = (ViewStub) mParentView.findViewById(R.id.talk_row_matching_message_stub);
        if (stub != null) {
            mMachingMessagePanel = stub.inflate();
        } else {
            mMachingMessagePanel = mParentView.findViewById(R.id.matchPanel);
        }
        mMachingMessageField = (TextView) mMachingMessagePanel.findViewById(R.id.match_message);

        mMachingMyImageView = (CircleFrameImageView) mMachingMessagePanel.findViewById(R.id.profile_image_my);
        mMachingYouImageView = (CircleFrameImageView) mMachingMessagePanel.findViewById(R.id.profile_image_you);
    }

    public TextView mFromProfileUserNameField;
    public View mFromProfileFrame;

    public LinearLayout mFromSecretLayout;

    public TextView mFromSecretImageView;

    public TextView mFromSecretTextView;

    public LinearLayout mToSecretLayout;

    public ImageView mToSecretImageView;

    public TextView mToSecretTextView;

    private View mLastReadLocationPanel;

    /**
     * The label text is set once at inflation, because it is the same string resource for every
     * bind.
     */
    private void initLastReadPosition() {
        ViewStub lastReadStub = (ViewStub) mParentView.findViewById(R.id.last_read_location_panel_stub);
        if (lastReadStub != null) {
            mLastReadLocationPanel = lastReadStub.inflate();
        } else {
            mLastReadLocationPanel = mParentView.findViewById(R.id.last_read_location_panel);
        }
        if (mLastReadLocationPanel != null) {
            TextView text = mCustomThemeManager.findViewByIdWithTextColor(mLastReadLocationPanel, R.id.text,
                    R.color.theme_chatroom_read_position_font_color, R.drawable.theme_chatroom_read_position_bg);
            text.setText(R.string.label_last_read_message);
        }
    }

    public void hideLastReadPosition() {
        if (mLastReadLocationPanel != null) {
            mLastReadLocationPanel.setVisibility(View.GONE);
        }
    }

    /**
     * hideAllPanels hides this again, so the caller has to call it on each bind where the marker
     * belongs.
     */
    public void initializeLastReadPosition() {
        if (mLastReadLocationPanel == null) {
            initLastReadPosition();
        }
        mLastReadLocationPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The invite panel exists only inside the from panel. Its accept and ignore buttons are routed
     * by identity in onClick.
     */
    public View mInvitePanel;
    public RoundedImageView mFromInviteImageField;
    public TextView mFromInviteTextContentField;
    public View mInviteMessageContentLayout;
    public TextView mFromInviteDaumIdField;
    public View mFromInviteDaumIdLine;
    public TextView mFromInviteMessageContentField;
    public View mInviteAcceptButton;
    public View mInviteIgnoreButton;

    private void initFromInvitePanel() {
        ViewStub stub = (ViewStub) mFromPanel.findViewById(R.id.talk_row_invite_stub);
        if (stub != null) {
            mInvitePanel = stub.inflate();
        } else {
            mInvitePanel = mFromPanel.findViewById(R.id.invitePanel);
        }

        if (mInvitePanel != null) {
            mFromInviteImageField = (RoundedImageView) mInvitePanel.findViewById(R.id.fromInviteImageField);
            mFromInviteTextContentField = mCustomThemeManager.findViewByIdWithTextColor(mInvitePanel, R.id.fromInviteTextContentField,
                    R.color.theme_chatroom_from_message_font_color);
            mInviteMessageContentLayout = mInvitePanel.findViewById(R.id.inviteMessageContentLayout);
            mFromInviteDaumIdField = (TextView) mInvitePanel.findViewById(R.id.fromInviteMessageIdField);
            mFromInviteDaumIdLine = mInvitePanel.findViewById(R.id.fromInviteMessageIdLine);
            mFromInviteMessageContentField = (TextView) mInvitePanel.findViewById(R.id.fromInviteMessageContentField);
            mInviteAcceptButton = mInvitePanel.findViewById(R.id.inviteAcceptButton);
            mInviteIgnoreButton = mInvitePanel.findViewById(R.id.inviteIgnoreButton);

            mInviteAcceptButton.setOnClickListener(mRowClickListener);
            mInviteIgnoreButton.setOnClickListener(mRowClickListener);

            // The preferred font size is read once, at inflation. A panel inflated earlier keeps
            // the size that was current then.
            mFromInviteTextContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPreferenceManager.getFontSize());
        }
    }

    public void initializeFromInvitePanel() {
        if (mInvitePanel == null) {
            initFromInvitePanel();
        }
        mInvitePanel.setVisibility(View.VISIBLE);
    }

    private void hideFromInvitePanel() {
        if (mInvitePanel != null) {
            mInvitePanel.setVisibility(View.GONE);
        }
    }

    public View mFromAppLinkPanel;
    public TextView mFromAppLinkTextContentField;
    public View mFromAppLinkButtonPanel;
    public View mFromAppLinkButton;
    public TextView mFromAppLinkAcceptSettingTextField;

    public View mToAppLinkPanel;
    public TextView mToAppLinkTextContentField;
    public View mToAppLinkButtonPanel;
    public View mToAppLinkButton;

    /**
     * The app link panel is the from-side copy under a stub id it shares with the to panel. It
     * also exposes an accept-setting text field that routes to its own action.
     */
    private void initFromAppLinkPanel() {
        ViewStub stub = (ViewStub) mFromPanel.findViewById(R.id.talk_row_app_link_stub);
        if (stub != null) {
            mFromAppLinkPanel = stub.inflate();
        } else {
            mFromAppLinkPanel = mFromPanel.findViewById(R.id.app_link_pannel);
        }

        if (mFromAppLinkPanel != null) {
            mFromAppLinkTextContentField = mCustomThemeManager.findViewByIdWithTextColor(mFromAppLinkPanel, R.id.appLinkEditContentField,
                    R.color.theme_chatroom_from_message_font_color);
            mFromAppLinkButtonPanel = mFromAppLinkPanel.findViewById(R.id.appLinkButtonPanel);
            mFromAppLinkButton = mFromAppLinkPanel.findViewById(R.id.appLinkButton);
            mFromAppLinkButton.setOnClickListener(mRowClickListener);
            mFromAppLinkAcceptSettingTextField = (TextView) mFromAppLinkPanel.findViewById(R.id.appLinkAcceptSettingEdit);
            mFromAppLinkAcceptSettingTextField.setOnClickListener(mRowClickListener);
            mFromAppLinkTextContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPreferenceManager.getFontSize());
        }
    }

    public void initializeFromAppLinkPanel() {
        if (mFromAppLinkPanel == null) {
            initFromAppLinkPanel();
        }
        mFromAppLinkPanel.setVisibility(View.VISIBLE);
    }

    private void hideFromAppLinkPanel() {
        if (mFromAppLinkPanel != null) {
            mFromAppLinkPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The to-side copy of the app link panel wires only the main button. It has no accept-setting
     * field.
     */
    private void initToAppLinkPanel() {
        ViewStub stub = (ViewStub) mToPanel.findViewById(R.id.talk_row_app_link_stub);
        if (stub != null) {
            mToAppLinkPanel = stub.inflate();
        } else {
            mToAppLinkPanel = mToPanel.findViewById(R.id.app_link_pannel);
        }

        if (mToAppLinkPanel != null) {
            mToAppLinkTextContentField = mCustomThemeManager.findViewByIdWithTextColor(mToAppLinkPanel, R.id.appLinkEditContentField,
                    R.color.theme_chatroom_to_message_font_color);
            mToAppLinkButtonPanel = mToAppLinkPanel.findViewById(R.id.appLinkButtonPanel);
            mToAppLinkButton = mToAppLinkPanel.findViewById(R.id.appLinkButton);

            mToAppLinkButton.setOnClickListener(mRowClickListener);

            mToAppLinkTextContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPreferenceManager.getFontSize());
        }
    }

    public void initializeToAppLinkPanel() {
        if (mToAppLinkPanel == null) {
            initToAppLinkPanel();
        }
        mToAppLinkPanel.setVisibility(View.VISIBLE);
    }

    private void hideToAppLinkPanel() {
        if (mToAppLinkPanel != null) {
            mToAppLinkPanel.setVisibility(View.GONE);
        }
    }

    public View mFromPhishingLayout;
    public View mFromPhishingButtonLayout;
    public TextView mFromPhishingContentField;
    public TextView mFromPhishingReportButton;

    /**
     * The phishing panel exists only on the from side. Its report button click is acted on only
     * when the current message's attach type is 25.
     */
    private void initFromPhishingLayout() {
        ViewStub stub = (ViewStub) mFromPanel.findViewById(R.id.talk_row_phishing_panel_stub);
        if (stub != null) {
            mFromPhishingLayout = stub.inflate();
        } else {
            mFromPhishingLayout = mFromPanel.findViewById(R.id.phishing_panel);
        }

        if (mFromPhishingLayout != null) {
            mFromPhishingButtonLayout = mFromPhishingLayout.findViewById(R.id.button_layout);
            mFromPhishingContentField = mCustomThemeManager.findViewByIdWithTextColor(mFromPhishingLayout, R.id.content,
                    R.color.theme_chatroom_from_message_font_color);
            mFromPhishingReportButton = (TextView) mFromPhishingLayout.findViewById(R.id.phishing_report_button);

            mFromPhishingReportButton.setOnClickListener(mRowClickListener);

            mFromPhishingContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPreferenceManager.getFontSize());
        }
    }

    private void hideFromPhishingLayout() {
        if (mFromPhishingLayout != null) {
            mFromPhishingLayout.setVisibility(View.GONE);
        }
    }

    public void initializeFromPhishingLayout() {
        if (mFromPhishingLayout == null) {
            initFromPhishingLayout();
        }
        mFromPhishingLayout.setVisibility(View.VISIBLE);
    }

    public View mFromChannelPanel;
    public TextView mFromChannelContentField;

    public View mFromChannelAdditionalPanel;
    public View mFromChannelImageLayout;
    public ImageView mFromChannelImageField;
    public TextView mFromChannelImageCount;
    public TextView mFromChannelLinkButton;

    /**
     * The channel panel's image layout and link button are inside its additional panel. The
     * content text gets the long-click listener, so it can open the bubble action.
     */
    private void initFromChannelLayout() {
        ViewStub stub = (ViewStub) mFromPanel.findViewById(R.id.talk_row_channel_panel_stub);
        if (stub != null) {
            mFromChannelPanel = stub.inflate();
        } else {
            mFromChannelPanel = mFromPanel.findViewById(R.id.channelPanel);
        }

        if (mFromChannelPanel != null) {
            mFromChannelContentField = mCustomThemeManager.findViewByIdWithTextColor(mFromChannelPanel, R.id.channelContentField,
                    R.color.theme_chatroom_from_message_font_color);
            mFromChannelAdditionalPanel = mFromChannelPanel.findViewById(R.id.channelAdditionalPanel);

            mFromChannelImageLayout = mFromChannelAdditionalPanel.findViewById(R.id.channelImageLayout);
            mFromChannelImageLayout.setOnClickListener(mRowClickListener);
            mFromChannelImageField = (ImageView) mFromChannelAdditionalPanel.findViewById(R.id.channelImageField);
            mFromChannelImageCount = (TextView) mFromChannelAdditionalPanel.findViewById(R.id.channelImageBadge);
            mFromChannelLinkButton = (TextView) mFromChannelAdditionalPanel.findViewById(R.id.channelLinkButton);
            mFromChannelLinkButton.setOnClickListener(mRowClickListener);

            mFromChannelContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPreferenceManager.getFontSize());
            mFromChannelContentField.setOnLongClickListener(mRowClickListener);
        }
    }

    private void hideFromChannelLayout() {
        if (mFromChannelPanel != null) {
            mFromChannelPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Each bind starts with the additional panel, image layout and link button hidden. The caller
     * shows what the message carries.
     */
    public void initializeFromChannelLayout() {
        if (mFromChannelPanel == null) {
            initFromChannelLayout();
        }
        mFromChannelPanel.setVisibility(View.VISIBLE);

        mFromChannelAdditionalPanel.setVisibility(View.GONE);
        mFromChannelImageLayout.setVisibility(View.GONE);
        mFromChannelLinkButton.setVisibility(View.GONE);
    }

    public View mFromChannelExtPanel;
    public TextView mFromChannelExtContentField;
    public View mFromChannelExtVideoLayout;
    public ImageView mFromChannelExtVideoThumbField;
    public ImageView mFromChannelExtVideoPlayButton;

    public View mFromChannelExtAdditionalPanel;
    public View mFromChannelExtImageLayout;
    public ImageView mFromChannelExtImageField;
    public TextView mFromChannelExtImageCount;
    public TextView mFromChannelExtLinkButton;

    /**
     * The extended channel panel adds a video layout whose play button routes to
     * performChannelExtVideoClickAction, alongside image and link controls like those of the plain
     * channel panel.
     */
    private void initFromChannelExtLayout() {
        ViewStub stub = (ViewStub) mFromPanel.findViewById(R.id.talk_row_channel_ext_panel_stub);
        if (stub != null) {
            mFromChannelExtPanel = stub.inflate();
        } else {
            mFromChannelExtPanel = mFromPanel.findViewById(R.id.channelExtPanel);
        }

        if (mFromChannelExtPanel != null) {
            mFromChannelExtContentField = mCustomThemeManager.findViewByIdWithTextColor(mFromChannelExtPanel, R.id.channelExtContentField,
                    R.color.theme_chatroom_from_message_font_color);
            mFromChannelExtVideoLayout = mFromChannelExtPanel.findViewById(R.id.channelExtVideoLayout);
            mFromChannelExtVideoThumbField = (ImageView) mFromChannelExtPanel.findViewById(R.id.channelExtVideoThumbField);
            mFromChannelExtVideoPlayButton = (ImageView) mFromChannelExtPanel.findViewById(R.id.channelExtVideoPlayButton);
            mFromChannelExtVideoPlayButton.setOnClickListener(mRowClickListener);

            mFromChannelExtAdditionalPanel = mFromChannelExtPanel.findViewById(R.id.channelExtAdditionalPanel);

            mFromChannelExtImageLayout = mFromChannelExtAdditionalPanel.findViewById(R.id.channelExtImageLayout);
            mFromChannelExtImageLayout.setOnClickListener(mRowClickListener);
            mFromChannelExtImageField = (ImageView) mFromChannelExtAdditionalPanel.findViewById(R.id.channelExtImageField);
            mFromChannelExtImageCount = (TextView) mFromChannelExtAdditionalPanel.findViewById(R.id.channelExtImageBadge);
            mFromChannelExtLinkButton = (TextView) mFromChannelExtAdditionalPanel.findViewById(R.id.channelExtLinkButton);
            mFromChannelExtLinkButton.setOnClickListener(mRowClickListener);

            mFromChannelExtContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPreferenceManager.getFontSize());
            mFromChannelExtContentField.setOnLongClickListener(mRowClickListener);

        }
    }

    private void hideFromChannelExtLayout() {
        if (mFromChannelExtPanel != null) {
            mFromChannelExtPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The video layout, additional panel, image layout and link button are all hidden on every
     * call, ready for the caller to show the parts that apply.
     */
    public void initializeFromChannelExtLayout() {
        if (mFromChannelExtPanel == null) {
            initFromChannelExtLayout();
        }
        mFromChannelExtPanel.setVisibility(View.VISIBLE);

        mFromChannelExtVideoLayout.setVisibility(View.GONE);
        mFromChannelExtAdditionalPanel.setVisibility(View.GONE);
        mFromChannelExtImageLayout.setVisibility(View.GONE);
        mFromChannelExtLinkButton.setVisibility(View.GONE);
    }

    public View mEventPanel;
    public TextView mEventContentField;
    public ImageView mEventImageField;
    public TextView mEventLinkButton;

    /**
     * There is a single event panel for the holder. It is inflated inside mFromPanel whenever that
     * panel exists, otherwise inside mToPanel, and it stays in whichever host it got on first use.
     * Its text uses the from-message font colour in both cases.
     */
    private void initEventLayout() {
        if (mFromPanel != null) {
            ViewStub stub = (ViewStub) mFromPanel.findViewById(R.id.talk_row_event_panel_stub);
            if (stub != null) {
                mEventPanel = stub.inflate();
            } else {
                mEventPanel = mFromPanel.findViewById(R.id.eventPanel);
            }
        } else {
            ViewStub stub = (ViewStub) mToPanel.findViewById(R.id.talk_row_event_panel_stub);
            if (stub != null) {
                mEventPanel = stub.inflate();
            } else {
                mEventPanel = mToPanel.findViewById(R.id.eventPanel);
            }
        }

        if (mEventPanel != null) {
            mEventContentField = mCustomThemeManager.findViewByIdWithTextColor(mEventPanel, R.id.eventContentField,
                    R.color.theme_chatroom_from_message_font_color);
            mEventImageField = (ImageView) mEventPanel.findViewById(R.id.eventImageField);
            mEventImageField.setOnClickListener(mRowClickListener);
            mEventLinkButton = (TextView) mEventPanel.findViewById(R.id.eventLinkButton);
            mEventLinkButton.setOnClickListener(mRowClickListener);

            mEventContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPreferenceManager.getFontSize());
            mEventContentField.setOnLongClickListener(mRowClickListener);
        }
    }

    private void hideEventLayout() {
        if (mEventPanel != null) {
            mEventPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Either mFromPanel or mToPanel must already be inflated. The image and link button start
     * hidden on each call.
     */
    public void initializeEventLayout() {
        if (mEventPanel == null) {
            initEventLayout();
        }
        mEventPanel.setVisibility(View.VISIBLE);

        mEventImageField.setVisibility(View.GONE);
        mEventLinkButton.setVisibility(View.GONE);
    }

    public View mFromVotePanel;
    public TextView mFromVoteContentField;
    public LinearLayout mFromVoteBtnLayout;
    public TextView mFromVoteLinkButton;

    private void initFromVoteLayout() {
        ViewStub stub = (ViewStub) mFromPanel.findViewById(R.id.talk_row_vote_panel_stub);
        if (stub != null) {
            mFromVotePanel = stub.inflate();
        } else {
            mFromVotePanel = mFromPanel.findViewById(R.id.votePanel);
        }

        if (mFromVotePanel != null) {
            mFromVoteBtnLayout = (LinearLayout) mFromVotePanel.findViewById(R.id.vote_btn_layout);
            mFromVoteContentField = mCustomThemeManager.findViewByIdWithTextColor(mFromVotePanel, R.id.voteContentField,
                    R.color.theme_chatroom_from_message_font_color);
            mFromVoteLinkButton = (TextView) mFromVotePanel.findViewById(R.id.voteLinkButton);

            mFromVoteLinkButton.setOnClickListener(mRowClickListener);

            mFromVoteContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPreferenceManager.getFontSize());
        }
    }

    /**
     * The vote button layout is hidden on each call, and the content field keeps the font size set
     * at inflation.
     */
    public void initializeFromVoteLayout() {
        if (mFromVotePanel == null) {
            initFromVoteLayout();
        }
        mFromVotePanel.setVisibility(View.VISIBLE);

        mFromVoteBtnLayout.setVisibility(View.GONE);
    }

    public void hideFromVoteLayout() {
        if (mFromVotePanel != null) {
            mFromVotePanel.setVisibility(View.GONE);
        }
    }

    public View mToVotePanel;
    public TextView mToVoteContentField;
    public LinearLayout mToVoteBtnLayout;
    public TextView mToVoteLinkButton;

    private void initToVoteLayout() {
        ViewStub stub = (ViewStub) mToPanel.findViewById(R.id.talk_row_vote_panel_stub);
        if (stub != null) {
            mToVotePanel = stub.inflate();
        } else {
            mToVotePanel = mToPanel.findViewById(R.id.votePanel);
        }

        if (mToVotePanel != null) {
            mToVoteBtnLayout = (LinearLayout) mToVotePanel.findViewById(R.id.vote_btn_layout);
            mToVoteContentField = mCustomThemeManager.findViewByIdWithTextColor(mToVotePanel, R.id.voteContentField,
                    R.color.theme_chatroom_to_message_font_color);
            mToVoteLinkButton = (TextView) mToVotePanel.findViewById(R.id.voteLinkButton);

            mToVoteLinkButton.setOnClickListener(mRowClickListener);

            mToVoteContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mPreferenceManager.getFontSize());
        }
    }

    /**
     * This mirrors initializeFromVoteLayout using the to panel's copy, which is coloured with the
     * to-message font colour.
     */
    public void initializeToVoteLayout() {
        if (mToVotePanel == null) {
            initToVoteLayout();
        }
        mToVotePanel.setVisibility(View.VISIBLE);

        mToVoteBtnLayout.setVisibility(View.GONE);
    }

    public void hideToVoteLayout() {
        if (mToVotePanel != null) {
            mToVotePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Routes each event by comparing the view to the holder's fields in a fixed order. The first
     * match wins, and fields of panels never inflated are null, so they match nothing.
     */
    class TalkRowClickListener implements View.OnClickListener, View.OnLongClickListener {
        public void onClick(View view) {
            // Any click first closes an open context menu, even in delete mode and even on views
            // with no action.
            mTalkState.getTalkActivity().hideContextMenu();
            // In delete mode with a non-negative position, every click in the row toggles that
            // row's selection in the adapter, and no view-specific action runs.
            if (mIsDeleteMode && mPosition >= 0) {
                mTalkState.getTalkActivity().getUI().getAdapter().toggle(mPosition);
            } else if (view == mFromTextContentField || view == mToTextContentField) {
                // text content has no click action
            } else if (view == mFromProfilePhotoField || view == mToProfilePhotoField) {
                // A tap on the profile photo of either side goes to the same row-state method.
                mCurrentRowState.performFromProfilePhotoClickAction(mCurrentMessage);
            } else if (view == mFromBubbleField || view == mToBubbleField) {
                // Bubble and sticker taps pass this holder as well as the message, so the row
                // state can act on this row's views.
                mCurrentRowState.performMediaIconClickAction(TalkRowUIHolder.this, mCurrentMessage);
            } else if (view == mFromStickerImageView || view == mToStickerImageView) {
                mCurrentRowState.performStickerClickAction(TalkRowUIHolder.this, mCurrentMessage);
            } else if (view == mFromRedialButton || view == mToRedialButton) {
                mCurrentRowState.performRedialButtonClickAction(mCurrentMessage);
            } else if (view == mToRetryButton) {
                // Retry and media cancel also pass the holder, like the bubble and sticker
                // branches.
                mCurrentRowState.performRetryButtonClickAction(TalkRowUIHolder.this, mCurrentMessage);
            } else if (view == mWidgetReplyButton) {
                mCurrentRowState.performWidgetReplyButtonClickAction(mCurrentMessage);
            } else if (view == mFromAdditionalInfoButton || view == mToAdditionalInfoButton) {
                mCurrentRowState.performAdditionalButtonClickAction(mCurrentMessage);
            } else if (view == mInviteAcceptButton) {
                mCurrentRowState.performInviteAcceptButtonClickAction(mCurrentMessage);
            } else if (view == mInviteIgnoreButton) {
                mCurrentRowState.performInviteIgnoreButtonClickAction(mCurrentMessage);
            } else if (view == mFromAppLinkButton || view == mToAppLinkButton) {
                mCurrentRowState.performAppLinkButtonClickAction(mCurrentMessage);
            } else if (view == mFromAppLinkAcceptSettingTextField) {
                mCurrentRowState.performAppLinkAcceptSettingButtonClickAction(mCurrentMessage);
            } else if (view == mToMediaCancelBtn || view == mFromMediaCancelBtn) {
                mCurrentRowState.performMediaCancelTransmittingClickAction(TalkRowUIHolder.this, mCurrentMessage);
            } else if (view == mFromChannelImageLayout || view == mEventImageField) {
                mCurrentRowState.performChannelImageClickAction(mCurrentMessage);
            } else if (view == mFromChannelLinkButton || view == mEventLinkButton) {
                if (view == mEventLinkButton) {
                    mCurrentRowState.performChannelEventButtonClickAction(mCurrentMessage);
                } else {
                    mCurrentRowState.performChannelEventButtonClickAction(mCurrentMessage);
                }
            } else if (view == mFromChannelExtImageLayout) {
                mCurrentRowState.performChannelExtImageClickAction(mCurrentMessage);
            } else if (view == mFromChannelExtVideoPlayButton) {
                mCurrentRowState.performChannelExtVideoClickAction(mCurrentMessage);
            } else if (view == mFromChannelExtLinkButton) {
                mCurrentRowState.performChannelExtEventButtonClickAction(mCurrentMessage);
            } else if (view == mFromVoteLinkButton || view == mToVoteLinkButton) {
                mCurrentRowState.performVoteLinkButtonClickAction(mCurrentMessage);
            } else if (mCurrentMessage.getAttachType().intValue() == 25 && view == mFromPhishingReportButton) {
                mCurrentRowState.performPhiShingClickAction(mCurrentMessage);
            } else if (view == mFromMyStickerPresentButton) {
                mCurrentRowState.performMyStickerPresentOpenClickAction(mCurrentMessage);
            }
        }

        /**
         * Returning false leaves the long press unconsumed, so Android still delivers a click when
         * the finger is lifted. In delete mode that click toggles the row.
         */
        public boolean onLongClick(View view) {
            if (mIsDeleteMode) {
                return false;
            }

            // Only these content views open the bubble menu: text, bubble, sticker, channel and
            // event content, and the secret layouts. Before that it closes the context menu and
            // every attach popup.
            if (view == mFromTextContentField || view == mToTextContentField || view == mFromBubbleField || view == mToBubbleField
                    || view == mFromStickerImageView || view == mToStickerImageView || view == mFromChannelContentField
                    || view == mFromChannelExtContentField || view == mEventContentField || view == mFromSecretLayout || view == mToSecretLayout) {
                mTalkState.getTalkActivity().hideContextMenu();
                mTalkState.getTalkActivity().getUI().hideAllAttachPopup();
                mCurrentRowState.performBubbleLongClickAction(mCurrentMessage);
                return true;
            }

            return false;
        }
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel. At density 1.5,
     * 77 dip gives 115.5 + 0.5 = 116 px, where truncation alone would give 115.
     */
    private int getPixelFromDip(float dipValue) {
        return (int) (mScaleFactor * dipValue + 0.5f);
    }

    /**
     * Only the from-side secret layout is registered with this listener, and only its ACTION_DOWN
     * is handled.
     */
    class TalkRowTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent event) {
            if (view == mFromSecretLayout) {
                // Masking with ACTION_MASK removes the pointer-index bits, so a down event still
                // matches ACTION_DOWN when other pointers are involved.
                int action = event.getAction() & MotionEvent.ACTION_MASK;

                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // If the row state returns true, the touch is consumed and the layout's own
                    // touch handling is skipped for that press. That includes the long-click
                    // detection wired in initFromPanel.
                    return mCurrentRowState.performSecretMessageTouchDownAction(mCurrentMessage);
                }
            }
            // Every other action or view returns false, so normal view handling, including long
            // click, goes ahead.
            return false;
        }
    }

    /**
     * Sets the preferred font size, in dip, on the four from-side text fields that initFromPanel
     * creates. Called once per inflation, so a later preference change reaches only newly inflated
     * panels.
     */
    private void applyFromPanelTheme(String themeName, String wallpaperPath) {
        int fontSize = mPreferenceManager.getFontSize();
        mFromTextContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mFromMediaSubContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mFromMediaTopContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mFromSecretTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    /**
     * Does the same for the four to-side text fields. Called from initToPanel after they are bound
     * and before the width choice.
     */
    private void applyToPanelTheme(String themeName, String wallpaperPath) {
        int fontSize = mPreferenceManager.getFontSize();
        mToTextContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mToMediaSubContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mToMediaTopContentField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mToSecretTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }
}
