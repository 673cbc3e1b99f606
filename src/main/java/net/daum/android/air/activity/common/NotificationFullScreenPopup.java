/*
 * An Android activity, shown over the lock screen, that displays incoming message notifications
 * one at a time. It lets the user page through them, reply with text or stickers, and change the
 * popup preferences. onCreate and onNewIntent each turn intent extras into a MessageItem appended
 * to mMessageLists, and setCurrentMessage renders the item at mCurrentIndex into a two-child
 * ViewSwitcher. A reply goes through sendMessage, which hands the AirMessage to WasManager and
 * updates unread counts on a background thread; MessageSendingReceiver matches the result
 * broadcast by seq and switches the screen to a result line. The static mRefCount, together with
 * mIsStartMyBallService, decides which exit path starts MyBallService when the popup goes away.
 */
package net.daum.android.air.activity.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.dialogs.SlideOnTouchListener;
import net.daum.android.air.activity.talk.ui.MessageEditText;
import net.daum.android.air.activity.talk.ui.StickerImageView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.myball.MyBallService;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.mf.tiara.TiaraManager;

/**
 * Implements SlideOnTouchListener.Viewable so the swipe listener attached to the switcher, message
 * text and sticker views can report press and tap callbacks back here; View.OnClickListener
 * handles every button in one dispatcher.
 */
public class NotificationFullScreenPopup extends Activity implements SlideOnTouchListener.Viewable, View.OnClickListener {

    /**
     * Also used as the tag of both wake locks.
     */
    private static final String TAG = NotificationFullScreenPopup.class.getSimpleName();

    private ViewSwitcher mViewSwitcher = null;
    private View mExtendedPanel = null;
    private ImageView mLeftArrow = null;
    private ImageView mRightArrow = null;

    private TextView mNameTextView;
    private TextView mMessageCountTextView;
    private TextView mNotiMessageTextView;
    private MessageEditText mMessageEditBox;
    private Button mSendButton;
    private ImageView mProfileImageView;

    /**
     * Created lazily on the first settings tap, then reused; dismissed in onDestroy.
     */
    private SettingPopup mSettingPopup;

    /**
     * The reply still waiting for its server result; the receiver compares its seq with each
     * broadcast message, and processMessageResult clears it.
     */
    private AirMessage mSendingMessage;

    /**
     * Set by onPause when the screen is off, so that onStop does not post a second close request.
     */
    private boolean mClosePopupWorking = false;

    private static final boolean TR_LOG = false;

    private AirPreferenceManager mPreferenceManager;

    private View mMessagePanel;
    private View.OnTouchListener mSlideOnTouchListener;
    private ProgressBar mSendingIndicator;

    //Sticker
    private View mWriteIcon;

    /**
     * Only registered when preview is enabled, otherwise it stays null, which onDestroy checks
     * before unregistering.
     */
    private MessageSendingReceiver mMessageSendingReceiver;

    /**
     * Once the user interacts (taps the edit box, an arrow or settings), new notifications are
     * appended but the shown item and its screen wake-up stay as they are.
     */
    private boolean mMessageLock = false;
    /**
     * True while the views show a live notification; processMessageResult clears it so the next
     * onNewIntent rebuilds the list and the views.
     */
    private boolean mInitialize = false;

    private static final String FILTER = "mypeople";
    /**
     * Timeouts in milliseconds for the bright and dim screen wake locks, passed to acquire so each
     * lock releases itself.
     */
    protected static final int WAKELOCK_TIMEOUT = 5000;
    protected static final int DIM_WAKELOCK_TIMEOUT = 10000;

    /**
     * Static count of live popup instances, raised in onCreate and lowered in onDestroy;
     * MyBallService is started from onDestroy only when it drops to zero or below.
     */
    private static int mRefCount = 0;

    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mDimWakeLock;
    /**
     * Pixel heights computed in onCreate from 100dp and 150dp, e.g. at density 2.0 they become 200
     * and 300 pixels.
     */
    private static int SMALL_HEIGHT;
    private static int LARGE_HEIGHT;
    /**
     * The message TextView rendered last, kept so the other switcher child can be given the same
     * height.
     */
    private View mPrevMessageView;
    private ArrayList<MessageItem> mMessageLists;
    private int mCurrentIndex = 0;
    /**
     * Cleared by every exit path that already started MyBallService or opened the talk screen, so
     * onDestroy does not start it again.
     */
    private boolean mIsStartMyBallService = true;
    protected static final int CLOSE_NOTI_POPUP = 0;
    protected int mNotiStyle;

    /**
     * Closing is posted through this handler rather than done inline; if the task's base activity
     * is not in this app, MyBallService is started here and the flag cleared so onDestroy skips
     * it.
     */
    protected Handler mCloseNotiPopupHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLOSE_NOTI_POPUP:
                    if (AirActivityManager.getInstance().isBaseActivityInMyPeople() == false) {
                        mIsStartMyBallService = false;
                        startMyBallService();
                    }
                    finish();
                    break;
            }
        }
    };

    /**
     * Holds one notification's extras; mSeq defaults to -1 but Bundle.getLong yields 0 when the
     * extra is absent.
     */
    class MessageItem {
        public String mGid = null;
        public String mNotificationSender = null;
        public String mNotificationMessage = null;
        public long mSeq = -1;
        public String mStickerImage = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Asks the application to stop MyBallService while the popup is on screen; the exit paths
        // start it again through startMyBallService.
        AirApplication.getInstance().stopMyBallService();
        super.onCreate(savedInstanceState);
        // Counted before the branch, so the decrement in onDestroy stays balanced even when this
        // instance finishes at once.
        mRefCount++;

        // Launched again from the recent apps list: open the main screen instead of the popup.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, activities above an existing MainActivity in the task are closed
            // instead of a second one stacking on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.popup_notification);
            // Lets the window appear above the keyguard so the notification is visible without
            // unlocking.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            // Must be set before initView, which reads the preview preference to decide which
            // controls exist.
            mPreferenceManager = AirPreferenceManager.getInstance();

            final float SMALL_HEIGHT_DP = 100f;
            final float LARGE_HEIGHT_DP = 150f;
            // applyDimension multiplies dp by display density, e.g. 100dp at density 1.5 gives 150
            // pixels; the cast truncates any fraction.
            SMALL_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SMALL_HEIGHT_DP, getResources().getDisplayMetrics());
            LARGE_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LARGE_HEIGHT_DP, getResources().getDisplayMetrics());

            initView();
            mInitialize = true;

            mMessageLists = new ArrayList<MessageItem>();

            MessageItem item = new MessageItem();
            // The extras are read without a null check, so the launching intent is expected to
            // carry them.
            Bundle bundle = getIntent().getExtras();
            item.mGid = bundle.getString("gid");
            item.mNotificationSender = bundle.getString("notificationSender");
            item.mNotificationMessage = bundle.getString("notificationMessage");
            item.mStickerImage = bundle.getString("STICKER_IMAGE");
            item.mSeq = bundle.getLong("seq");

            mMessageLists.add(item);

            // Passing false renders into the switcher's current child with no animation, which
            // suits the first item.
            setCurrentMessage(0, false);

            // The result receiver only matters when the reply panel exists, which is only in
            // preview mode.
            if (mPreferenceManager.getReceivePreview()) {
                mMessageSendingReceiver = new MessageSendingReceiver();
                registerReceiver(mMessageSendingReceiver, new IntentFilter("net.daum.air.REFRESH_CHAT_LISTVIEW"));
            }
            // With one item the counter reads "1/1" and the arrows stay hidden.
            refreshCount();
            // Wakes the screen for the newly shown notification.
            acquireWakeLock();

            mNotiStyle = mPreferenceManager.getNotificationStyle();
        }
    }

    /**
     * Starts MyBallService for the current item, but only when the notification style is 0 and the
     * message badge count is non-zero. Sender and text are added only if preview is on and the
     * password lock is off.
     */
    public void startMyBallService() {
        // mPreferenceManager is null when onCreate took the launched-from-history branch, so this
        // guard also covers that path.
        if (mPreferenceManager != null && mPreferenceManager.getNotificationStyle() == 0 && mPreferenceManager.getMessageBadgeCount() != 0) {
            Intent myBallIntent = new Intent(this, MyBallService.class);

            MessageItem item = getCurrentMessageItem();

            myBallIntent.putExtra("gid", item.mGid);
            myBallIntent.putExtra("notificationType", AirNotificationManager.NotificationType.MESSAGE);

            if (mPreferenceManager.getReceivePreview() && mPreferenceManager.getPasswordLocked() == false) {
                myBallIntent.putExtra("notificationMessage", item.mNotificationMessage);
                myBallIntent.putExtra("notificationSender", item.mNotificationSender);
            }

            // Flags multiple senders when any item's gid differs from the current one, e.g. gids
            // A, A, B with A shown sets the extra; all A leaves it absent.
            for (MessageItem list : mMessageLists) {
                if (item.mGid.equals(list.mGid) == false) {
                    myBallIntent.putExtra("notificationMulitpleSender", true);
                    break;
                }
            }

            startService(myBallIntent);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the settings PopupWindow while the activity window still exists; dismissal
        // errors are swallowed there.
        dismissSettingPopup();

        super.onDestroy();

        if (mMessageSendingReceiver != null) {
            unregisterReceiver(mMessageSendingReceiver);
        }

        mRefCount--;

        // Only the last instance starts the service, and only if no exit path already did and the
        // task's base activity is not in this app.
        if (mIsStartMyBallService && mRefCount <= 0 && AirActivityManager.getInstance().isBaseActivityInMyPeople() == false) {
            startMyBallService();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MessageItem item = new MessageItem();
        Bundle bundle = intent.getExtras();

        item.mGid = bundle.getString("gid");
        item.mNotificationSender = bundle.getString("notificationSender");
        item.mNotificationMessage = bundle.getString("notificationMessage");
        item.mStickerImage = bundle.getString("STICKER_IMAGE");
        item.mSeq = bundle.getLong("seq");

        // After a send result has replaced the message views, the old list is dropped and the
        // views re-initialised, so the new message starts a fresh list at 1/1 with the lock
        // released.
        if (!mInitialize) {
            mMessageLock = false;

            if (mMessageLists == null) {
                mMessageLists = new ArrayList<MessageItem>();
            } else {
                mMessageLists.clear();
            }

            mCurrentIndex = 0;

            initView();

            mInitialize = true;
        }

        mMessageLists.add(item);

        // Unlocked: jump to the newest item and wake the screen. Locked: only the counter changes,
        // e.g. viewing 1 of 2 when a third arrives shows "1/3".
        if (!mMessageLock) {
            mCurrentIndex = mMessageLists.size() - 1;
            setCurrentMessage(mCurrentIndex, false);
            acquireWakeLock();
        }

        refreshCount();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // Leaving the foreground closes the popup through the handler unless onPause already
        // posted it; removeMessages keeps a single pending close.
        if (mClosePopupWorking == false) {
            Message m = new Message();
            m.what = CLOSE_NOTI_POPUP;
            mCloseNotiPopupHandler.removeMessages(CLOSE_NOTI_POPUP);
            mCloseNotiPopupHandler.sendMessage(m);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Screen turned off while shown: close at once and mark it so onStop does not repeat the
        // request.
        if (AirApplication.getInstance().isScreenOn() == false) {
            mClosePopupWorking = true;
            Message m = new Message();
            m.what = CLOSE_NOTI_POPUP;
            mCloseNotiPopupHandler.removeMessages(CLOSE_NOTI_POPUP);
            mCloseNotiPopupHandler.sendMessage(m);
        }

        super.onPause();
    }

    /**
     * Looks up and wires the views; called from onCreate and from onNewIntent after a send result.
     * Reply controls are only looked up in preview mode, so mMessageEditBox, mSendButton,
     * mMessagePanel and mNotiMessageTextView stay null otherwise.
     */
    protected void initView() {
        initBackgroundDrawable();

        mMessageCountTextView = (TextView) findViewById(R.id.notificationPopup_message_count);

        mViewSwitcher = (ViewSwitcher) findViewById(R.id.notificationPopup_viewSwitcher);
        // Made visible again because processMessageResult hides the switcher.
        mViewSwitcher.setVisibility(View.VISIBLE);
        mSlideOnTouchListener = new SlideOnTouchListener(this);
        mViewSwitcher.setOnTouchListener(mSlideOnTouchListener);

        mExtendedPanel = findViewById(R.id.notificationPopup_extend_panel);

        mNameTextView = (TextView) findViewById(R.id.notificationPopup_userName);
        mNameTextView.setOnClickListener(this);
        mProfileImageView = (ImageView) findViewById(R.id.myball_profile);
        mProfileImageView.setOnClickListener(this);

        if (mPreferenceManager.getReceivePreview()) {
            mExtendedPanel.setVisibility(View.VISIBLE);

            mNotiMessageTextView = (TextView) findViewById(R.id.notificationPopup_notify_message);
            // This line is used only to show the send result, so it starts hidden.
            mNotiMessageTextView.setVisibility(View.GONE);
            mNotiMessageTextView.setOnClickListener(this);

            mMessagePanel = findViewById(R.id.notificationPopup_message_panel);
            mMessagePanel.setVisibility(View.VISIBLE);

            mWriteIcon = mMessagePanel.findViewById(R.id.write_icon);

            mMessageEditBox = (MessageEditText) mMessagePanel.findViewById(R.id.notificationPopup_edit);
            mMessageEditBox.showSuggestPanelParent();
            // Kept unfocusable until the first tap (see onClick) so the soft keyboard does not pop
            // up when the popup appears.
            mMessageEditBox.setFocusable(false);

            mMessageEditBox.setOnClickListener(this);
            mMessageEditBox.setHint(R.string.direct_send_msg_text);
            mMessageEditBox.setSuggestPanelBackground(new ColorDrawable(0xe6eeeeee));

            // Adds the send action to the keyboard, which the listener below maps to a send-button
            // click.
            mMessageEditBox.setImeOptions(mMessageEditBox.getImeOptions() | EditorInfo.IME_ACTION_SEND);
            mMessageEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // mSendButton is assigned further down in initView, but this listener only
                        // runs on a later user action, by which time it is set.
                        mSendButton.performClick();
                                /* hide virtual keyboard */
                        InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mMessageEditBox.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            mMessageEditBox.setActionListener(new MessageEditText.ActionListener() {
                public void onStickerSelected(AirSticker sticker, boolean isExecuteSticker) {
                    // Picking a sticker in the suggest panel sends it immediately; no text is
                    // involved.
                    sendStickerMessage(sticker);
                }

                public void onMyStickerSelected(AirMySticker mySticker, boolean isExecuteSticker) {
                    sendMyStickerMessage(mySticker);
                }
            });


            mMessageEditBox.setOnKeyListener(new View.OnKeyListener() {
                // 전송 버튼 동작
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;

                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // Enter sends only when that preference is on; otherwise false lets the
                        // edit box handle the key normally.
                        if (mPreferenceManager.getSendMessageByEnter()) {
                            mSendButton.performClick();
                            result = true;
                        }
                    }

                    return result;
                }
            });

            mMessageEditBox.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    boolean enable;

                    // Whitespace-only text counts as empty, e.g. "  " keeps the write icon and
                    // hides the send button.
                    if (s != null && !ValidationUtils.isEmpty(s.toString().trim())) {
                        enable = true;
                    } else {
                        enable = false;
                    }

                    if (enable) {
                        mWriteIcon.setVisibility(View.GONE);
                        mSendButton.setVisibility(View.VISIBLE);
                    } else {
                        mWriteIcon.setVisibility(View.VISIBLE);
                        mSendButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            mSendingIndicator = (ProgressBar) findViewById(R.id.sendingIndicator);
            // Shown only while a reply is in flight; sendMessage turns it on.
            mSendingIndicator.setVisibility(View.GONE);

            mSendButton = (Button) findViewById(R.id.notificationPopup_sendButton);
            mSendButton.setOnClickListener(this);

        } else {
            mExtendedPanel.setVisibility(View.GONE);
        }

        findViewById(R.id.notificationPopup_closeButton).setOnClickListener(this);

        findViewById(R.id.settingsIcon).setOnClickListener(this);

        // Shared by both arrows: full opacity (255) while pressed, 204 otherwise; returning false
        // lets the click listener still fire.
        View.OnTouchListener touchLisntener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setAlpha(255);
                } else {
                    ((ImageView) v).setAlpha(204);
                }
                return false;
            }
        };

        mLeftArrow = (ImageView) findViewById(R.id.left_arrow);
        mLeftArrow.setOnTouchListener(touchLisntener);
        mLeftArrow.setOnClickListener(this);
        mLeftArrow.setAlpha(204);

        mRightArrow = (ImageView) findViewById(R.id.right_arrow);
        mRightArrow.setOnTouchListener(touchLisntener);
        mRightArrow.setOnClickListener(this);
        mRightArrow.setAlpha(204);
    }

    /**
     * Any failure setting the background colour is printed and ignored, so the popup still opens.
     */
    protected void initBackgroundDrawable() {
        // background color
        try {
            findViewById(R.id.background).setBackgroundColor(getResources().getColor(R.color.popup_notification_bg_color));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The counter is one-based, e.g. index 1 in a list of 3 reads "2/3"; arrows appear only with
     * more than one item.
     */
    private void refreshCount() {
        int size = mMessageLists.size();
        setArrowVisible(size > 1);

        mMessageCountTextView.setText(mCurrentIndex + 1 + "/" + size);
        mMessageCountTextView.setVisibility(View.VISIBLE);
    }

    private void setArrowVisible(boolean visible) {
        if (visible) {
            mLeftArrow.setVisibility(View.VISIBLE);
            mRightArrow.setVisibility(View.VISIBLE);
        } else {
            mLeftArrow.setVisibility(View.GONE);
            mRightArrow.setVisibility(View.GONE);
        }
    }

    private void sendTextMessage(String message) {
        MessageItem item = getCurrentMessageItem();
        // The reply goes to the current item's gid, stamped with the stored key and client
        // sequence.
        AirMessage airmessage = AirMessage.buildTextMessageForSend(mPreferenceManager.getPkKey(), item.mGid, message, mPreferenceManager.getClientSequence(), "simple");
        sendMessage(airmessage, item);
    }

    public void sendMyStickerMessage(AirMySticker mySticker) {
        // The sticker is recorded in recent history and committed before the message is built.
        AirMyStickerManager.getInstance().addHistory(mySticker);
        AirMyStickerManager.getInstance().commitHistory();

        MessageItem item = getCurrentMessageItem();
        AirMessage airmessage = AirMessage.buildMyStickerMessageForSend(mPreferenceManager.getPkKey(), item.mGid, getString(R.string.sticker_text_format), mySticker.buildAttachMetaData(), mPreferenceManager.getClientSequence());
        sendMessage(airmessage, item);
    }

    public void sendStickerMessage(AirSticker sticker) {
        AirStickerManager.getInstance().addHistory(sticker);
        AirStickerManager.getInstance().commitHistory();

        MessageItem item = getCurrentMessageItem();
        // The animated flag is true only when the sticker's animation value equals "play".
        AirMessage message = AirMessage.buildStickerMessageForSend(mPreferenceManager.getPkKey(), item.mGid, getString(R.string.sticker_text_format), sticker.buildAttachMetaData(), mPreferenceManager.getClientSequence(), ValidationUtils.isSame(sticker.getAnimation(), "play"));
        sendMessage(message, item);
    }

    /**
     * Clears and hides the reply panel, shows the spinner, and stores the message before handing
     * it to WasManager so the result receiver can match it. The background task then reports the
     * notified gid and seq, recomputes unread counts and resets the notification badge.
     */
    private void sendMessage(AirMessage message, final MessageItem item) {
        // 메시지 보내기 후...
        // edit box 의 내용 지우기
        mMessageEditBox.getText().clear();
        mMessageEditBox.hideSuggestPanelParent();
        mMessagePanel.setVisibility(View.INVISIBLE);
        mSendingIndicator.setVisibility(View.VISIBLE);

        // 키보드 보이는 경우 키보드 제거
        InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMessageEditBox.getWindowToken(), 0);

        mSendingMessage = message;

        // The second argument is passed as false; the result arrives later through
        // MessageSendingReceiver.
        WasManager.getInstance().sendMessage(mSendingMessage, false);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Context context = getApplicationContext();
                // Runs whatever the send outcome is, using the notified item's seq, not the new
                // reply's.
                MessageDao.messageAck(mPreferenceManager.getCookie(), item.mGid, item.mSeq);

                TiaraManager.getInstance().initializeTiara(context, "MyPeople", false);
                TiaraManager.getInstance().sendLive();

                AirTopicDao topicDao = AirTopicDao.getInstance();
                AirTopic topic = topicDao.selectByGid(item.mGid);
                if (topic != null) {
                    AirMessageDao messageDao = AirMessageDao.getInstance();
                    int originUnreadCount = topic.getUnreadCount();
                    int unreadCount = 0;

                    // Group and one-to-one topics count received messages with different DAO
                    // queries, both starting from the notified seq.
                    if (topic.isGroupTalk()) {
                        unreadCount = messageDao.getReceiveCountGroup(item.mGid, item.mSeq);
                    } else {
                        unreadCount = messageDao.getReceiveCount(item.mGid, item.mSeq);
                    }

                    // The topic row is written only when the count actually changed.
                    if (originUnreadCount != unreadCount) {
                        topic.setUnreadCount(unreadCount);
                        topicDao.update(topic);
                    }

                    // The badge is the sum over all topics, e.g. unread counts 2, 0 and 5 give a
                    // badge of 7.
                    int totalUnreadCount = 0;
                    ArrayList<AirTopic> topicList = topicDao.selectAll();
                    for (AirTopic topicItem : topicList) {
                        totalUnreadCount = totalUnreadCount + topicItem.getUnreadCount();
                    }

                    mPreferenceManager.setMessageBadgeCount(totalUnreadCount);

                    // Tells other screens to reload their topic list and badge after the counts
                    // above were stored.
                    sendBroadcast(new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW"));
                    sendBroadcast(new Intent("net.daum.air.SYNC_MESSAGE_BADGE_COUNT"));

                    boolean isPassNoti = true;
                    AirNotificationManager.getInstance().resetNotificationBadgeCount(item.mGid, item.mSeq, isPassNoti);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Replaces the whole message area with one result line: a seq of -1 shows the failure text,
     * anything else the success text. Tapping the line still opens the talk screen, and the
     * cleared mInitialize makes the next notification rebuild the views.
     */
    private void processMessageResult(AirMessage message) {
        mExtendedPanel.setVisibility(View.GONE);
        mViewSwitcher.setVisibility(View.GONE);
        mNotiMessageTextView.setVisibility(View.VISIBLE);
        mNotiMessageTextView.setText(message.getSeq() == -1 ? R.string.send_msg_fail : R.string.send_msg_success);

        mSendingMessage = null;

        mInitialize = false;

        mMessageCountTextView.setVisibility(View.INVISIBLE);

        setArrowVisible(false);
    }

    /**
     * Renders the item at index; an out-of-range index is ignored. With swipe true it fills the
     * switcher's next child before showNext, so the incoming view already has content during the
     * animation.
     */
    private void setCurrentMessage(int index, boolean swipe) {
        if (index < 0 || index >= mMessageLists.size()) return;
        MessageItem item = mMessageLists.get(index);
        View view = null;
        if (swipe) {
            view = mViewSwitcher.getNextView();
        } else {
            view = mViewSwitcher.getCurrentView();
        }

        TextView messageTextView = (TextView) view.findViewById(R.id.notificationPopup_message);
        mNameTextView.setText(item.mNotificationSender);

        if (mPreferenceManager.getReceivePreview()) {
            StickerImageView stickerImageView = (StickerImageView) view.findViewById(R.id.notificationPopup_sticker);

            AirSticker sticker = null;
            // A sticker is used only when the item names a sticker image that the manager can
            // resolve and that has a drawable.
            if (!ValidationUtils.isEmpty(item.mStickerImage)) {
                sticker = AirStickerManager.getInstance().getSticker(item.mStickerImage);
            }

            if (sticker != null) {
                Drawable drawable = sticker.getDrawable(this);

                // sticker 형식
                if (drawable != null) {
                    messageTextView.setVisibility(View.INVISIBLE);
                    stickerImageView.setVisibility(View.VISIBLE);
                    stickerImageView.setTag(sticker);
                    stickerImageView.setOnClickListener(this);
                    stickerImageView.setImageDrawable(drawable);
                    stickerImageView.resetAlpha();
                    // The sticker also gets the swipe listener, so swipes starting on it still
                    // page between messages.
                    stickerImageView.setOnTouchListener(mSlideOnTouchListener);
                } else {
                    // 일단 이모티콘은 버리고 텍스트만 보인다.
                    messageTextView.setVisibility(View.VISIBLE);
                    stickerImageView.setVisibility(View.GONE);
                    messageTextView.setText(item.mNotificationMessage);
                }

            } else {
                messageTextView.setVisibility(View.VISIBLE);
                stickerImageView.setVisibility(View.GONE);

                AirEmoticonManager emoticonManager = AirEmoticonManager.getInstance();
                // A message that is a single emoticon is shown as that emoticon; otherwise
                // emoticon codes inside the text are rendered inline.
                Spannable emoticon = emoticonManager.getSingleEmoticon(item.mNotificationMessage);
                if (emoticon != null) {
                    messageTextView.setText(emoticon);
                } else {
                    messageTextView.setText(emoticonManager.getTextWithEmoticon(item.mNotificationMessage, true));
                }
            }

            // Replies are off for a missing gid, a special number marked not answerable, a channel
            // talk, or a withdrawn or blocked contact.
            boolean re_answerable = true;
            int maxHeight = 0;

            if (item.mGid == null) {
                re_answerable = false;
            } else if (ValidationUtils.isSpecialTalk(item.mGid)) {
                AirSpecialNumber specialNumber = AirSpecialNumberDao.getInstance().selectByPkKey(item.mGid);

                if (specialNumber != null && !specialNumber.getAnswerable()) {
                    re_answerable = false;
                }
            } else if (ValidationUtils.isChannelTalk(item.mGid)) {
                re_answerable = false;
            } else {
                AirUser myPeople = AirUserManager.getInstance().getMyPeople(item.mGid);
                if (myPeople != null && (myPeople.isWithdrawedUser() || myPeople.isBlocked())) {
                    re_answerable = false;
                }
            }

            // Without the reply panel the text area grows from the small to the large height,
            // 100dp versus 150dp.
            if (re_answerable) {
                maxHeight = SMALL_HEIGHT;
                mExtendedPanel.setVisibility(View.VISIBLE);
            } else {
                maxHeight = LARGE_HEIGHT;
                mExtendedPanel.setVisibility(View.GONE);
            }


            messageTextView.getLayoutParams().height = maxHeight;

            // The other switcher child gets the same height, so both views match when the user
            // swipes.
            if (mPrevMessageView != null && mPrevMessageView != messageTextView) {
                mPrevMessageView.getLayoutParams().height = maxHeight;
            }

            mPrevMessageView = messageTextView;

            // layout param height가 바뀌어도 단독으로 호출해야 반영됨
            messageTextView.requestLayout();

            AirNotificationManager.getInstance().initializeProfileImage(this, item.mGid, mProfileImageView, AirNotificationManager.NotificationType.MESSAGE);
        } else {
            // Without preview the raw notification text is shown with the default thumbnail, and
            // no reply checks run.
            messageTextView.setText(item.mNotificationMessage);
            mProfileImageView.setImageResource(R.drawable.theme_friendtab_default_thumbnail_icon);
        }

        // Each switcher child gets scrolling and the swipe listener once, on its first render; the
        // null movement method marks a child not yet set up.
        if (messageTextView.getMovementMethod() == null) {
            messageTextView.setMovementMethod(new ScrollingMovementMethod());
            messageTextView.setOnTouchListener(mSlideOnTouchListener);
        }

        // Children are reused between items, so the scroll position is reset to the top.
        messageTextView.scrollTo(0, 0);
        messageTextView.computeScroll();
    }

    private MessageItem getCurrentMessageItem() {
        // No bounds check; the list always holds at least the item added in onCreate or
        // onNewIntent.
        return mMessageLists.get(mCurrentIndex);
    }

    /**
     * Listens for chat refresh broadcasts and reacts only to the one whose MESSAGE extra has the
     * seq of the pending reply; other broadcasts are ignored.
     */
    private class MessageSendingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            AirMessage message = (AirMessage) intent.getParcelableExtra("MESSAGE");

            if (mSendingMessage != null && message != null) {
                if (mSendingMessage.getSeq().equals(message.getSeq())) {
                    processMessageResult(message);
                }
            }
        }
    }

    protected void acquireWakeLock() {
        // Both locks are created once and reused; every call re-acquires them with their timeouts,
        // so each new notification wakes the screen again.
        if (mDimWakeLock == null || mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mDimWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        }

        mDimWakeLock.acquire(DIM_WAKELOCK_TIMEOUT);
        mWakeLock.acquire(WAKELOCK_TIMEOUT);
    }

    /**
     * Advances with wrap-around, e.g. index 2 of 3 goes to 0, and locks the view so later
     * notifications do not jump away from what the user chose.
     */
    public void next(View v) {
        if (mMessageLists.size() < 2) return;

        mMessageLock = true;

        mCurrentIndex++;

        if (mCurrentIndex >= mMessageLists.size()) {
            mCurrentIndex = 0;
        }

        setCurrentMessage(mCurrentIndex, true);
        // Animations are set before showNext so the new child slides in from the right and the old
        // one leaves to the left.
        mViewSwitcher.setInAnimation(SlideOnTouchListener.getAnimation(NotificationFullScreenPopup.this, R.anim.slide_in_right));
        mViewSwitcher.setOutAnimation(SlideOnTouchListener.getAnimation(NotificationFullScreenPopup.this, R.anim.slide_out_left));
        mViewSwitcher.showNext();
        refreshCount();
    }

    /**
     * Steps back with wrap-around, e.g. index 0 of 3 goes to 2, and sets the same lock as next.
     */
    public void prev(View v) {
        if (mMessageLists.size() < 2) return;

        mMessageLock = true;

        mCurrentIndex--;

        if (mCurrentIndex < 0) {
            mCurrentIndex = mMessageLists.size() - 1;
        }
        setCurrentMessage(mCurrentIndex, true);
        mViewSwitcher.setInAnimation(SlideOnTouchListener.getAnimation(NotificationFullScreenPopup.this, R.anim.slide_in_left));
        mViewSwitcher.setOutAnimation(SlideOnTouchListener.getAnimation(NotificationFullScreenPopup.this, R.anim.slide_out_right));
        mViewSwitcher.showPrevious();
        refreshCount();
    }

    @Override
    public void onPressed(View v) {
        if (mMessageEditBox != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessageEditBox.getWindowToken(), 0);
        }
    }

    @Override
    public void onReleased(View v) {

    }

    @Override
    public void onClicked(View v) {
        moveToTalkActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mIsStartMyBallService = false;
        startMyBallService();
    }

    @Override
    public void onClick(View v) {
        // The first tap on the edit box makes it focusable, shows the keyboard and locks the
        // current message so incoming notifications do not change the reply target.
        if (v == mMessageEditBox) {
            mMessageEditBox.setHint(null);
            mMessageEditBox.setFocusable(true);
            mMessageEditBox.setFocusableInTouchMode(true);
            mMessageEditBox.setOnClickListener(null); // 연속적으로 클릭했을 때,
            // show안되는 현상.
            mMessageEditBox.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mMessageEditBox, 0);

            mMessageLock = true;
        } else if (v == mSendButton) {

            String message = mMessageEditBox.getText().toString();
            // Whitespace-only input is never sent.
            if (message.trim().length() > 0) {
                sendTextMessage(message);
            }
        } else if (v == mProfileImageView || v == mNameTextView || v == mNotiMessageTextView) {
            moveToTalkActivity();
        } else if (v.getId() == R.id.notificationPopup_closeButton) {
            // The close button starts the service itself and clears the flag so onDestroy does not
            // repeat it.
            mIsStartMyBallService = false;
            startMyBallService();

            finish();
        } else if (v.getId() == R.id.settingsIcon) {
            // Opening settings locks the shown message; the popup is built once and shown centred
            // over the whole window.
            mMessageLock = true;
            if (mSettingPopup == null) {
                mSettingPopup = new SettingPopup(this);
            }

            mSettingPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else if (v == mLeftArrow) {
            prev(null);
        } else if (v == mRightArrow) {
            next(null);
        } else if (v.getId() == R.id.settingsIcon) {
            mMessageLock = true;
            if (mSettingPopup == null) {
                mSettingPopup = new SettingPopup(this);
            }

            mSettingPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Opens the talk screen for the current item's gid, passing any typed draft as the text
     * template, or null when empty. The flag is cleared so closing this popup does not start
     * MyBallService.
     */
    private void moveToTalkActivity() {
        // Notification Activity에 들어왔을 때는 main_launch_type을 지정해야한다.
        Intent notificationIntent = new Intent();
        String mTextTemplate = null;


        // 미리 입력된 내용이 있는지도 확인해야함
        if (mMessageEditBox != null) {
            mTextTemplate = mMessageEditBox.getText().toString();
        }

        TalkActivity.setIntent(notificationIntent, NotificationFullScreenPopup.this, getCurrentMessageItem().mGid, null, false, !ValidationUtils.isEmpty(mTextTemplate) ? mTextTemplate : null);
        // Marks the launch with type 2 for the receiving activity.
        notificationIntent.putExtra("main_launch_type", 2);
        startActivity(notificationIntent);

        mIsStartMyBallService = false;

        finish();
    }

    /**
     * Dismisses only when shown; an exception from dismiss is swallowed so onDestroy continues.
     */
    private void dismissSettingPopup() {
        if (mSettingPopup != null && mSettingPopup.isShowing()) {
            try {
                mSettingPopup.dismiss();
            } catch (Exception e) {
                // Ignored.
            }
        }
    }


    /**
     * A full-screen translucent popup with three toggle rows: a master switch and one each for
     * screen-on and screen-off popups. Each tap writes the preference immediately.
     */
    private class SettingPopup extends PopupWindow implements View.OnClickListener {

        private View mPopupUseButton;
        private View mPopupUseForScreenOnButton;
        private View mPopupUseForScreenOffButton;
        private CheckBox mPopupUseCheckBox;
        private CheckBox mPopupUseForScreenOnCheckBox;
        private CheckBox mPopupUseForScreenOffCheckBox;

        public SettingPopup(Context context) {
            super(context);
            // INPUT_METHOD_NOT_NEEDED keeps the popup from interacting with the soft keyboard.
            setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            FrameLayout frame = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;

            frame.setLayoutParams(params);
            // Passing frame as the root attaches the inflated layout to it and returns frame, so
            // the frame becomes the content view.
            View view = getLayoutInflater().inflate(R.layout.popup_setting_dialog, frame);

            setContentView(view);

            // A semi-transparent black background dims the notification behind the settings.
            setBackgroundDrawable(new ColorDrawable(0x90000000));

            // Assigns the outer activity's mPreferenceManager with the same singleton instance.
            mPreferenceManager = AirPreferenceManager.getInstance();

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            initView(context, view);

            // Focusable so the popup receives touches and the back key instead of the activity
            // beneath.
            setFocusable(true);
        }

        private void initView(Context context, View view) {
            mPopupUseButton = view.findViewById(R.id.popup_use);
            mPopupUseCheckBox = (CheckBox) mPopupUseButton.findViewById(R.id.checkBox);

            mPopupUseForScreenOnButton = view.findViewById(R.id.popup_use_for_screen_on);
            mPopupUseForScreenOnCheckBox = (CheckBox) mPopupUseForScreenOnButton.findViewById(R.id.checkBox_for_on);

            mPopupUseForScreenOffButton = view.findViewById(R.id.popup_use_for_screen_off);
            mPopupUseForScreenOffCheckBox = (CheckBox) mPopupUseForScreenOffButton.findViewById(R.id.checkBox_for_off);

            mPopupUseButton.setOnClickListener(this);
            mPopupUseForScreenOnButton.setOnClickListener(this);
            mPopupUseForScreenOffButton.setOnClickListener(this);

            boolean popupForActiveUse = mPreferenceManager.getNotificationPopup();
            boolean popupForSleepUse = mPreferenceManager.getNotificationPopupSleepMode();
            // The master box is checked when either mode is on, e.g. screen-on off and screen-off
            // on gives checked.
            boolean popupUse = popupForActiveUse || popupForSleepUse;

            mPopupUseCheckBox.setChecked(popupUse);
            mPopupUseForScreenOnCheckBox.setChecked(popupForActiveUse);
            mPopupUseForScreenOffCheckBox.setChecked(popupForSleepUse);
        }

        @Override
        public void onClick(View v) {
            if (v == mPopupUseButton) {
                // The new master state is the inverse of the box's current check state.
                boolean popupUse = !mPopupUseCheckBox.isChecked();

                if (popupUse) {
                    // Turning on with both sub-boxes unchecked turns both on, e.g. off/off becomes
                    // on/on and both preferences are written true.
                    if (!mPopupUseForScreenOnCheckBox.isChecked() && !mPopupUseForScreenOffCheckBox.isChecked()) {
                        mPopupUseForScreenOnCheckBox.setChecked(true);
                        mPopupUseForScreenOffCheckBox.setChecked(true);
                    }

                    if (mPopupUseForScreenOnCheckBox.isChecked()) {
                        mPreferenceManager.setNotificationPopup(true);
                    }

                    if (mPopupUseForScreenOffCheckBox.isChecked()) {
                        mPreferenceManager.setNotificationPopupSleepMode(true);
                    }
                } else {
                    // Turning off writes both preferences false, but the sub-boxes keep their
                    // check marks while their rows are disabled.
                    mPreferenceManager.setNotificationPopup(false);
                    mPreferenceManager.setNotificationPopupSleepMode(false);
                }

                setEnableButton(mPopupUseForScreenOnButton, popupUse);
                setEnableButton(mPopupUseForScreenOffButton, popupUse);

                mPopupUseCheckBox.setChecked(popupUse);
            } else if (v == mPopupUseForScreenOnButton) {
                // Toggles from the stored preference rather than the checkbox state; if both modes
                // end up off, the master is unchecked and both rows are disabled.
                boolean popupUseForScreenOn = !mPreferenceManager.getNotificationPopup();

                mPreferenceManager.setNotificationPopup(popupUseForScreenOn);

                mPopupUseForScreenOnCheckBox.setChecked(popupUseForScreenOn);

                if (!popupUseForScreenOn && !mPreferenceManager.getNotificationPopupSleepMode()) {
                    mPopupUseCheckBox.setChecked(false);
                    setEnableButton(mPopupUseForScreenOnButton, false);
                    setEnableButton(mPopupUseForScreenOffButton, false);
                }
            } else if (v == mPopupUseForScreenOffButton) {
                // Mirror of the screen-on branch for the screen-off preference.
                boolean popupUseForScreenOff = !mPreferenceManager.getNotificationPopupSleepMode();

                mPreferenceManager.setNotificationPopupSleepMode(popupUseForScreenOff);
                mPopupUseForScreenOffCheckBox.setChecked(popupUseForScreenOff);

                if (!popupUseForScreenOff && !mPreferenceManager.getNotificationPopup()) {
                    mPopupUseCheckBox.setChecked(false);
                    setEnableButton(mPopupUseForScreenOnButton, false);
                    setEnableButton(mPopupUseForScreenOffButton, false);
                }
            }
        }

        /**
         * Enables or disables a row and shows or hides the child view with id checkBox found
         * inside it.
         */
        private void setEnableButton(View view, boolean isEnabled) {
            view.setEnabled(isEnabled);
            view.findViewById(R.id.checkBox).setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }
    }

}
