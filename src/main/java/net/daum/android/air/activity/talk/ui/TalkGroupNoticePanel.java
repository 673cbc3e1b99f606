/*
 * Shows a collapsible group notice above the talk, with the writer's name, photo, date and the
 * notice text with emoticons and links. After inflation the listeners are wired, and applyState
 * must run before show or refreshInfo, because rendering reads the shared members from the
 * TalkState without a null check. show renders a notice only when its sequence differs from the
 * one on screen. On first display it restores the saved fold state, and otherwise it blinks the
 * open button for a new unfolded notice. Folding and unfolding write the fold flag back through
 * the notice DAO, and the delete button removes the stored notice and hides the panel.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkRecipientsInfoQueryManager;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirGroupNoticeDao;

public final class TalkGroupNoticePanel extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
    /**
     * Line count of the notice text while the delete and memo buttons are hidden.
     */
    private static final int MIN_LINES = 2;

    /**
     * Line count of the notice text while the delete and memo buttons are shown.
     */
    private static final int MAX_LINES = 5;

    private TalkState mTalkState;

    private View mBody;

    private ImageView mPhoto;

    private TextView mWriter;

    private View mDeleteButton;

    private View mMemoButton;

    private TextView mText;

    private TextView mDate;

    private View mButtonLayout;

    private View mOpenButton;

    private View mCloseButton;

    private ImageView mOpenButtonShadow;

    /**
     * Notice currently on screen. hide resets it to null, so the next show is treated as a first
     * display and restores the saved fold state.
     */
    private AirGroupNotice mCurrentGroupNotice;

    /**
     * Blink animation, built on first use by getNewNoticeAnimation and reused for every later
     * blink.
     */
    private Animation mNewNoticeAnimation;

    public TalkGroupNoticePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initialize();
    }

    /**
     * Looks up the child views and wires them: a click on the body toggles the command buttons, a
     * touch on the text opens them, and the open and close buttons fold or unfold the body.
     */
    private void initialize() {
        mText = (TextView) findViewById(R.id.text);
        mWriter = (TextView) findViewById(R.id.writer);
        mDate = (TextView) findViewById(R.id.date);
        mPhoto = (ImageView) findViewById(R.id.photo);

        mBody = findViewById(R.id.group_notice_body);
        mBody.setClickable(true);
        mBody.setOnClickListener(this);
        mText.setOnTouchListener(this);

        mButtonLayout = findViewById(R.id.button_layout);
        mDeleteButton = mButtonLayout.findViewById(R.id.delete_button);
        mMemoButton = mButtonLayout.findViewById(R.id.memo_button);

        mDeleteButton.setOnClickListener(this);
        mMemoButton.setOnClickListener(this);

        mOpenButton = findViewById(R.id.group_notice_button_layout);
        mOpenButton.setOnClickListener(this);

        mCloseButton = findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(this);

        Drawable buttonBg = mOpenButton.findViewById(R.id.group_notice_button).getBackground();
        // Makes the open button background partly translucent (alpha 0xDD out of 255).
        buttonBg.setAlpha(0xDD);

        mOpenButtonShadow = (ImageView) findViewById(R.id.group_notice_button_blink);
        GradientDrawable drawable = (GradientDrawable) mOpenButtonShadow.getDrawable();
        // Sizes the blink glow from the button width using integer division: a 60 px wide
        // background gives 60/3 + 60/4 = 20 + 15 = 35 px.
        drawable.setGradientRadius(buttonBg.getIntrinsicWidth() / 3 + buttonBg.getIntrinsicWidth() / 4);
    }

    public void applyState(TalkState state) {
        mTalkState = state;
    }

    /**
     * Re-renders the notice already on screen and does nothing when none is shown.
     */
    public void refreshInfo() {
        if( mCurrentGroupNotice != null ) {
            refreshInfo(mCurrentGroupNotice);
        }
    }
    
    public void hide() {
        mBody.setVisibility(INVISIBLE);
        mOpenButton.setVisibility(GONE);
        
        this.setVisibility(GONE);
        // Clearing the current notice makes the next show take the first-display path.
        mCurrentGroupNotice = null;
    }

    public void show(AirGroupNotice groupNotice) {
        // The panel becomes visible before the null check, so show(null) reveals it again with its
        // previous content.
        this.setVisibility(VISIBLE);
        
        if (groupNotice == null) {
            return;
        }
        
        // Notices are compared by sequence number. A notice with the same sequence is neither
        // re-rendered nor blinked, and only the stored reference is replaced below.
        if (mCurrentGroupNotice == null || (groupNotice.getNoticeSeq() != mCurrentGroupNotice.getNoticeSeq())) {
            refreshInfo(groupNotice);
            
            if (mCurrentGroupNotice == null) {
                // On first display the body opens unless the notice was saved as folded.
                setBodyVisible(!groupNotice.isFold());
            }
            else if (mCurrentGroupNotice != groupNotice) { // current와 refresh대상이 다를 경우 blink 애니메이션...
                // Blinks only for an unfolded notice written by someone else while the body is
                // closed; the body itself is left closed here.
                if (!groupNotice.isFold() && !isBodyVisible() && !groupNotice.isMyNotice()) {
                    mOpenButtonShadow.setVisibility(VISIBLE);
                    mOpenButtonShadow.startAnimation(getNewNoticeAnimation());
                }
            }
        }
        
        mCurrentGroupNotice = groupNotice;

        // Outside normal mode the panel is hidden, but the notice was still recorded above so
        // later calls compare against it.
        if( mTalkState != null && ! mTalkState.getTalkActivity().isNormalMode()) {
            this.setVisibility(GONE);
        }
    }

    /**
     * Resolves the writer in three ways. The user's own notice uses the name and profile photo
     * from preferences. Otherwise a friend found in the user manager supplies the name and photo.
     * Failing that, the stored writer name and a default photo are used, and
     * TalkRecipientsInfoQueryManager is asked to look the writer up.
     */
    private void refreshInfo(AirGroupNotice groupNotice) {
        mText.setText(AirEmoticonManager.getInstance().getTextWithEmoticon(groupNotice.getText(), true));
        AirCustomSchemeManager.addLinkfy(mText);
        mText.setMovementMethod(LinkMovementMethod.getInstance());
        
        // The text view may still be scrolled from an earlier notice, so it returns to the top.
        scrollToTop();

        String writer;
        Drawable writerPhotoDrawable = null;

        AirPreferenceManager preferenceManager = mTalkState.getSharedMembers().preferenceManager;
        if (groupNotice.isMyNotice()) {
            writer = preferenceManager.getName();
            Bitmap bitmap = AirProfileImageLoader.getInstance().loadPhoto(preferenceManager.getPkKey(), AirProfileImageLoader.FLAG_PKKEY, R.drawable.theme_friendtab_default_thumbnail_icon);
            // When no photo bitmap is returned the drawable stays null, which clears the image
            // view.
            if (bitmap != null) {
                writerPhotoDrawable = new BitmapDrawable(getResources(), bitmap);
            }
        }
        else {
            AirUser user = mTalkState.getSharedMembers().userManager.getMyPeople(groupNotice.getWriterPkKey());
            if (user != null) {
                writer = user.getName();
                writerPhotoDrawable = PhotoUtils.getUserPhoto(getContext(),user);
            }
            else {
                writer = groupNotice.getWriterName();
                writerPhotoDrawable = PhotoUtils.getDefaultForSingle(getContext());
                TalkRecipientsInfoQueryManager.getInstance().query(groupNotice.getWriterPkKey());
            }
        }

        mPhoto.setImageDrawable(writerPhotoDrawable);

        mDate.setText(groupNotice.getWriterDateForDisplay());
        mWriter.setText(writer);
    }

    /**
     * Fades from 0.1 to full alpha over 400 ms, repeated twice in reverse, giving three passes
     * (in, out, in) of about 1200 ms that end fully opaque.
     */
    private Animation getNewNoticeAnimation() {
        if (mNewNoticeAnimation == null) {
            Animation newNoticeAnimation = new AlphaAnimation(0.1F, 1F);
            newNoticeAnimation.setDuration(400);
            newNoticeAnimation.setRepeatMode(Animation.REVERSE);
            newNoticeAnimation.setRepeatCount(2);

            mNewNoticeAnimation = newNoticeAnimation;
        }

        return mNewNoticeAnimation;
    }

    /**
     * Collapses the commands first, fades the body in or out only if its visibility actually
     * changes, and swaps the open and close buttons. It then stores the fold flag on the
     * TalkState's notice, which is not necessarily mCurrentGroupNotice.
     */
    private void setBodyVisible(boolean isVisible) {
        setCommandVisible(false);
        if (isVisible) {
            if (mBody.getVisibility() != VISIBLE) {
                mBody.setVisibility(VISIBLE);
                mBody.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            }
            
            // The open button is showing only while the body is closed, so after opening it gives
            // way to the close button.
            if (mOpenButton.getVisibility() == VISIBLE) {
                setOpenState(true);
            }
            
            if (mTalkState.getGroupNotice() != null) {
                mTalkState.getGroupNotice().setFold(false);
                AirGroupNoticeDao.getInstance().update(mTalkState.getGroupNotice());
            }
        }
        else {
            if (mBody.getVisibility() == VISIBLE) {
                mBody.setVisibility(INVISIBLE);
                mBody.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            }
            
            // After closing, the close button is replaced by the open button unless the open
            // button is already shown.
            if (mOpenButton.getVisibility() != VISIBLE) {
                setOpenState(false);
            }
            
            if (mTalkState.getGroupNotice() != null) {
                mTalkState.getGroupNotice().setFold(true);
                AirGroupNoticeDao.getInstance().update(mTalkState.getGroupNotice());
            }
        }
    }
    
    private void setOpenState(boolean isOpenState) {
        if (isOpenState) {
            mOpenButton.setVisibility(GONE);
            mCloseButton.setVisibility(VISIBLE);
        }
        else {
            mCloseButton.setVisibility(GONE);
            mOpenButton.setVisibility(VISIBLE);
        }
    }

    private boolean isBodyVisible() {
        return mBody.getVisibility() == VISIBLE;
    }

    /**
     * Expanded, the text allows MAX_LINES and shows the delete and memo buttons. Collapsed, it
     * drops to MIN_LINES and scrolls back to the top so the first lines stay in view.
     */
    public void setCommandVisible(boolean isVisible) {
        if (isVisible) {
            mText.setMaxLines(MAX_LINES);
            mButtonLayout.setVisibility(VISIBLE);

            // Asks for a new layout so the larger line limit takes effect.
            mText.requestLayout();
        }
        else {
            mText.setMaxLines(MIN_LINES);
            scrollToTop();
            mButtonLayout.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mOpenButton) {
            // Opening stops showing the new-notice glow.
            mOpenButtonShadow.setVisibility(INVISIBLE);
            setBodyVisible(true);
        }
        else if (v == mMemoButton) {
            if (mCurrentGroupNotice != null) {
                // Builds a text message for this group from the notice text, with a client
                // sequence taken from preferences, and hands it to the memo forwarder.
                AirMessage message = AirMessage.buildTextMessageForSend(
                        mTalkState.getOwnerPkKey(), // ownerPkkey
                        mTalkState.getGid(), // gid
                        mCurrentGroupNotice.getText(), // text
                        mTalkState.getSharedMembers().preferenceManager.getClientSequence() // clientSequence
                );
                mTalkState.getTalkActivity().getActionProcessor().forwardMessageToMemo(message);
            }
        }
        else if (v == mDeleteButton) {
            if( mTalkState.getGroupNotice() != null) {
                // Deletes every stored notice for the group id, clears it from the state, then
                // hides the panel.
                AirGroupNoticeDao.getInstance().deleteByGid(mTalkState.getGroupNotice().getGid());
                mTalkState.setGroupNotice( null );
                this.hide();
            } 
        }
        else if (v == mCloseButton) {
            setBodyVisible(false);
        }
        else {
            // Any other click, which means a body click, toggles the command buttons.
            setCommandVisible(mButtonLayout.getVisibility() != VISIBLE ? true : false);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch-down on the text opens the commands. Returning false leaves the event to
        // LinkMovementMethod, so links and scrolling still work.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mButtonLayout.getVisibility() != VISIBLE) {
                setCommandVisible(true);
            }
        }

        return false;
    }

    /**
     * The panel is hidden while delete mode is on and shown again when it ends.
     */
    public void toggleDeleteMode(boolean isDeleteMode) {
        setVisibility(isDeleteMode ? View.GONE : View.VISIBLE);
    }

    /**
     * A non-empty selected sender hides the panel, and an empty one shows it.
     */
    public void setSelectedSenderMode(String selectedSenderPkKey) {
        setVisibility(!ValidationUtils.isEmpty(selectedSenderPkKey) ? View.GONE : View.VISIBLE);
    }

    private void scrollToTop() {
        mText.scrollTo(0, 0);
        // Applies the scroll reset at once.
        mText.computeScroll();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change reflows the text, so the scroll returns to the top.
        if( w != oldw ) {
            scrollToTop();
        }
    }
}
