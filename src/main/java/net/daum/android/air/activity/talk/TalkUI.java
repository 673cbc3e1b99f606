/*
 * Builds and drives the chat screen's views for a TalkActivity. It finds the title bar, history
 * list and message panel, inflates the other panels on first use, and forwards show, hide and
 * refresh calls to them. Message history loads off the UI thread: reloadTalkListView fetches the
 * newest messages, optionally reaching back to a last-read seq, and hands them to a Handler that
 * fills the shared TalkAdapter. The nested scroll listener pages older messages in when the user
 * scrolls near the top. A second adapter can replace the main one to filter by sender, and the
 * mBusyScroll and mScrollFlag flags let the touch and scroll listeners tell taps from scrolls.
 */
package net.daum.android.air.activity.talk;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.activity.talk.ui.ChannelEditCommandPanel;
import net.daum.android.air.activity.talk.ui.TalkAlertBar;
import net.daum.android.air.activity.talk.ui.TalkEditCommandPanel;
import net.daum.android.air.activity.talk.ui.TalkGroupNoticePanel;
import net.daum.android.air.activity.talk.ui.TalkHistoryListView;
import net.daum.android.air.activity.talk.ui.TalkMessageTicker;
import net.daum.android.air.activity.talk.ui.TalkMyMessagePanel;
import net.daum.android.air.activity.talk.ui.TalkTitleBar;
import net.daum.android.air.activity.talk.ui.ThemeAppliable;
import net.daum.android.air.activity.talk.ui.TransparentBackground;
import net.daum.android.air.activity.talk.ui.secret.SecretView;
import net.daum.android.air.activity.task.WasGetMessagesTask;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirWallpaperSkinManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirReceivedSecretMessage;
import net.daum.android.air.repository.dao.AirMessageDao;

/**
 * Must be constructed after the activity's layout is set, because the constructor looks up its
 * views with findViewById; as a ThemeAppliable, applyTheme swaps the chat wallpaper.
 */
@SuppressLint("NewApi")
public final class TalkUI implements ThemeAppliable {
	private static final String TAG = TalkUI.class.getSimpleName();
	/**
	 * When the first visible row index drops below this during a user scroll, older messages are
	 * loaded; for example, row 3 triggers a load and row 4 does not.
	 */
	private static final int MIN_SCROLL_ITEM_POSITION = 4;
	public static final int WHAT_SELECT_LAST_20_MESSAGES = 1000;
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	private TalkAdapter mAdapter;
	private TalkMyMessagePanel mMessagePanel;
	private TalkTitleBar mTitleBar;
	private TalkHistoryListView mHistoryListView;
	private View mTimeLine;
	private TalkMessageTicker mMessageTicker;
	private TalkGroupNoticePanel mGroupNoticePanel;
	private TalkAlertBar mAlertBar;
	private TalkEditCommandPanel mEditCommandPanel;
	private ChannelEditCommandPanel mChannelEditCommandPanel;
	private TransparentBackground mTransparentBackground;
	private HistoryListScrollListener mScrollListener;

	private final TalkActivity mTalkActivity;
	private final TalkState mTalkState;
	private Display mDisplay;

	/**
	 * Set once a history page comes back shorter than 50 entries, which stops further top-of-list
	 * loads for the main adapter; each reloadTalkListView resets it to false.
	 */
	private boolean mIsGotAllMessage = false;

	/**
	 * True from touch down or scroll start until touch up or idle; onScroll pages only while it is
	 * true, so setSelection calls made by the code itself never start a load.
	 */
	public boolean mBusyScroll = false;

	/**
	 * Set by a touch scroll or fling and cleared on touch up; a touch up with it still false is
	 * treated as a tap, which hides the keypad and the suggestion popup.
	 */
	public boolean mScrollFlag = false;

	private View mBodyView;
	private SecretView mSecretView;
	private WebView mWebViewBg = null;
	private FrameLayout mHistoryListBackground;

	/**
	 * Created only on Ice Cream Sandwich and later, and stays null on older devices; it forwards
	 * each dropped clip item to sendDropItem.
	 */
	private SMultiWindowDropListener mMultiWindowDL;

	/**
	 * Pages older history into the list as the user nears the top, either for the main adapter or,
	 * after setSelectedSenderInfo, for a sender-filtered adapter.
	 */
	private class HistoryListScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Prevents a second load thread from starting before the first one's UI-thread callback
		 * clears this flag.
		 */
		private boolean mIsProcessing = false;
		/**
		 * Both fields are null in normal mode; setSelectedSenderMode fills or clears them.
		 */
		private TalkAdapter mSelectedSenderAdapter = null;
		private String mSelectedSenderPkKey = null;

		public void setSelectedSenderInfo(TalkAdapter selectedSenderAdapter, String pkKey) {
			mSelectedSenderAdapter = selectedSenderAdapter;
			mSelectedSenderPkKey = pkKey;
		}

		/**
		 * In sender mode the end of history is inferred from the total row count: a filtered
		 * adapter holding 12 rows counts as complete, one holding 25 keeps paging.
		 */
		private boolean isGotAllMessage() {
			return mSelectedSenderAdapter != null ? mSelectedSenderAdapter.getCount() < 20 : mIsGotAllMessage;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Both branches use the same trigger and differ only in the adapter loaded; the main
			// branch resolves getAdapter on the UI thread before the thread starts, creating the
			// adapter if needed.
			if (mSelectedSenderAdapter != null) {
				if (!mIsProcessing && !isGotAllMessage() && mBusyScroll && firstVisibleItem < MIN_SCROLL_ITEM_POSITION) {
					mTitleBar.setProgressVisible(true);
					mIsProcessing = true;
					// The database query runs on a fresh thread, and its results reach the adapter
					// through runOnUiThread inside reloadMessages.
					new Thread(new Runnable() {
						public void run() {
							reloadMessages(mSelectedSenderAdapter);
						}
					}).start();
				}
			} else {
				if (!mIsProcessing && !isGotAllMessage() && mBusyScroll && firstVisibleItem < MIN_SCROLL_ITEM_POSITION) {
					mTitleBar.setProgressVisible(true);
					mIsProcessing = true;
					final TalkAdapter adapter = getAdapter();
					new Thread(new Runnable() {
						public void run() {
							reloadMessages(adapter);
						}
					}).start();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, final int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

				// Once scrolling settles, the adapter currently in use is refreshed, since rows
				// may have been drawn while the scroll was busy.
				mBusyScroll = false;
				if (mSelectedSenderAdapter != null) {
					mSelectedSenderAdapter.notifyDataSetChanged();
				} else {
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

				// Both touch drags and flings count as scrolls, so the following touch up will not
				// be taken as a tap.
				mScrollFlag = true;
				mBusyScroll = true;
				break;
			}
		}

		/**
		 * Runs on a worker thread and takes one of three paths: sender mode queries the DAO
		 * directly, a null adapter only resets the progress state, and the main mode asks the
		 * adapter for its older page.
		 */
		private void reloadMessages(final TalkAdapter adapter) {
			// Reads the shared field once, because the UI thread can change it while this thread
			// runs.
			final TalkAdapter selectedAdapter = mSelectedSenderAdapter;
			if (selectedAdapter != null) {
				// The oldest filtered message's sendAt is the query boundary; an empty filtered
				// list passes null.
				String sendAt = null;
				if (!selectedAdapter.getTalkContents().isEmpty()) {
					sendAt = selectedAdapter.getTalkContents().get(0).getSendAt();
				}

				// Fetches up to 50 messages from this sender in this chat, older than the
				// boundary.
				final List<AirMessage> contents = mTalkActivity.getSharedMember().messageDao.reverseSelectByGidAndSenderPkkey(mTalkActivity.getState().getGid(), mSelectedSenderPkKey, sendAt, 50);
				processUnreadMessageMismatch(contents);
				mTalkActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Checked again on the UI thread because sender mode may have been left
						// meanwhile; the progress state is reset either way.
						if (mSelectedSenderAdapter != null) {
							int count = mSelectedSenderAdapter.addContentsToReverse(contents);
							mSelectedSenderAdapter.notifyDataSetChanged();
							// Shifting the selection by the inserted count keeps the same rows on
							// screen; for example, first visible row 2 plus 50 new rows selects
							// row 52.
							if (count > 0)
								mHistoryListView.setSelection(mHistoryListView.getFirstVisiblePosition() + count);
						}
						mIsProcessing = false;
						mTitleBar.setProgressVisible(false);
					}
				});

			} else if (adapter == null) {
				// Selected-sender mode was left before this thread started, so there is nothing
				// to load.
				mTalkActivity.runOnUiThread(new Runnable() {
					public void run() {
						mIsProcessing = false;
						mTitleBar.setProgressVisible(false);
					}
				});
			} else {
				// In main mode the adapter produces its own next older page.
				final List<AirMessage> contents = adapter.getReverseContents();
				processUnreadMessageMismatch(contents);

				// A page shorter than 50 entries is taken as the end of history for the main list.
				if (contents.size() < 50) {
					mIsGotAllMessage = true;
				}
				mTalkActivity.runOnUiThread(new Runnable() {
					public void run() {
						int count = adapter.addContentsToReverse(contents);
						adapter.notifyDataSetChanged();
						if (count > 0)
							mHistoryListView.setSelection(mHistoryListView.getFirstVisiblePosition() + count);
						mIsProcessing = false;
						mTitleBar.setProgressVisible(false);
					}
				});
			}
		}
	}

	/**
	 * initialize must run before wireUpControls, because the listeners need the views and the drop
	 * listener that initialize creates.
	 */
	public TalkUI(TalkActivity talkActivity) {
		mTalkActivity = talkActivity;
		mTalkState = mTalkActivity.getState();
		mDisplay = ((WindowManager) talkActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		initialize();
		wireUpControls();
	}

	private void initialize() {
		mTitleBar = (TalkTitleBar) mTalkActivity.findViewById(R.id.titleBar);
		mHistoryListBackground = (FrameLayout) mTalkActivity.findViewById(R.id.historyListBackground);

		// The timeline view gets its themed background image from the theme manager.
		mTimeLine = AirCustomThemeManager.getInstance().findViewByIdWithBackground(mHistoryListBackground, R.id.timeline, R.drawable.theme_chatroom_timeline_image);
		mHistoryListView = (TalkHistoryListView) mHistoryListBackground.findViewById(R.id.historyListView);
		mHistoryListView.setHistoryListBackground(mHistoryListBackground);
		mBodyView = mTalkActivity.findViewById(R.id.body);
		mMessagePanel = (TalkMyMessagePanel) mTalkActivity.findViewById(R.id.messagePanel);

		loadWebViewTheme();
		mMessagePanel.applyState(mTalkState);

		// Drag events and ClipData need API 14 or later, so the drop listener exists only on those
		// versions.
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= AirDeviceManager.getInstance().getSDKVersion()) {
			mMultiWindowDL = new SMultiWindowDropListener() {
				@Override
				public void onDrop(DragEvent event) {
					ClipData clipData = event.getClipData();

					if (clipData != null) {
						int countItem = clipData.getItemCount();

						// Each clip item is sent on its own, so a drop of three items makes three
						// sendDropItem calls.
						for (int i = 0; i < countItem; i++) {
							ClipData.Item item = clipData.getItemAt(i);
							sendDropItem(item);
						}
					}
				}
			};
		}
	}

	/**
	 * Installs the touch and scroll listeners on the list and title bar.
	 */
	private void wireUpControls() {
		mHistoryListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A touch down marks the list as busy, so a scroll reported before the first
					// scroll-state change can already trigger paging.
					mBusyScroll = true;
					break;
				case MotionEvent.ACTION_UP:
					mBusyScroll = false;
					if (mScrollFlag == false) {
						mMessagePanel.hideSuggestPopup();
						hideKeypad();
					}
					// On every touch up, whether it was a tap or a scroll, attach popups, alert
					// and notice bars and the context menu are dismissed.
					hideAllAttachPopup();
					hideAllBar();
					mTalkActivity.hideContextMenu();
					mScrollFlag = false;
					break;
				}
				// Returning false leaves the event to the list itself, so scrolling and item
				// clicks still work.
				return false;
			}
		});

		mTitleBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the title bar only dismisses the context menu and does not consume the
				// event.
				mTalkActivity.hideContextMenu();
				return false;
			}
		});

		mScrollListener = new HistoryListScrollListener();
		mHistoryListView.setOnScrollListener(mScrollListener);

		// Same API guard as in initialize, so the drag listener is set only when it was created.
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= AirDeviceManager.getInstance().getSDKVersion()) {
			mHistoryListView.setOnDragListener(mMultiWindowDL);
		}
	}


	/**
	 * Turns a dropped clip item into an ACTION_SEND intent and passes it, with the type pair from
	 * AirCustomSchemeManager.getType, to sendFileContents. Text is checked first, so an item with
	 * both text and a URI is sent as text.
	 */
	@SuppressLint("NewApi")
	public void sendDropItem(ClipData.Item item) {
		if (item.getText() != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, item.getText().toString());
			Pair<Integer, Integer> t = AirCustomSchemeManager.getType(intent);
			mTalkActivity.sendFileContents(intent, t);
		} else if (item.getUri() != null) {
			int mediaType = AirCustomSchemeManager.getMediaTypeFromUri(item.getUri().toString());
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Media types 0, 1, 2, 3 and 6 map to text, image, video, audio and application MIME
			// types; any other value leaves the intent without a type or stream, yet it is still
			// sent on.
			switch (mediaType) {
			case 0:
				intent.setType("text/*");
				intent.putExtra(Intent.EXTRA_STREAM, item.getUri());
				break;
			case 1:
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, item.getUri());
				break;
			case 2:
				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_STREAM, item.getUri());
				break;
			case 3:
				intent.setType("audio/*");
				intent.putExtra(Intent.EXTRA_STREAM, item.getUri());
				break;
			case 6:
				// Only this case also sets the URI as the intent's data, besides the stream extra.
				intent.setDataAndType(item.getUri(), "application/*");
				intent.putExtra(Intent.EXTRA_STREAM, item.getUri());
				break;
			}

			Pair<Integer, Integer> t = AirCustomSchemeManager.getType(intent);
			mTalkActivity.sendFileContents(intent, t);
		}
	}


	/**
	 * A lastSeq of -1 turns off last-read positioning, and no finish listener is notified.
	 */
	public void reloadTalkListView(AirMessageDao.NewMessageListener newMessageListener, boolean scrollToEnd) {
		reloadTalkListView(newMessageListener, scrollToEnd, -1, null);
	}

	/**
	 * Applies only to one-to-one chats and runs on the loader threads. Among the user's own sent
	 * messages that are not system or call messages, lastReadSeq becomes the seq of the last one
	 * in list order whose send result is 3. Those with result 2 and a positive seq are collected.
	 * For example, seqs 10(2), 11(2), 12(3), 13(2) give lastReadSeq 12 and collect 10, 11 and 13;
	 * 10 and 11 become 3, and the walk stops at 13.
	 */
	private void processUnreadMessageMismatch(final List<AirMessage> msgList) {
		if (!mTalkState.isGroupTalk()) {
			if (msgList != null) {
				long lastReadSeq = 0;
				List<AirMessage> unReadMsgList = new ArrayList<AirMessage>();

				for (AirMessage item : msgList) {
					if (item != null && item.isSentMessage() && !item.isSystemMessage() && !item.isCallMessage()) {
						if (item.getSendResult() == 3) {
							lastReadSeq = item.getSeq();
						} else if (item.getSendResult() == 2
								&& item.getSeq() > 0) {
							unReadMsgList.add(item);
						}
					}
				}

				if (unReadMsgList.size() > 0) {
					// Only the first collected entry is compared; if it is not below lastReadSeq,
					// nothing is rewritten.
					if (unReadMsgList.get(0).getSeq() < lastReadSeq) {
						AirMessageDao messageDao = AirMessageDao.getInstance();
						// All updates share one transaction, and the list items themselves are
						// changed, so the adapter shows the new result without reloading.
						SQLiteDatabase db = messageDao.beginTransaction();
						for (AirMessage item : unReadMsgList) {
							if (item.getSeq() >= lastReadSeq) {
								break;
							}
							item.setSendResult(3);
							messageDao.updateBySeq(item);
						}
						messageDao.endTransaction(db);
					}
				}
			}
		}
	}

	/**
	 * Clears the main adapter, then loads on a worker thread and hands the results to a Handler.
	 * The Handler binds to the calling thread here, so the method must be called from a thread
	 * with a Looper, normally the UI thread. When lastSeq is positive, older pages are loaded
	 * until the last-read message sits near the top, and the list opens at that position.
	 */
	public void reloadTalkListView(final AirMessageDao.NewMessageListener newMessageListener, final boolean scrollToEnd, final long lastSeq, final MessageLoadFinishListener mFinishListener) {
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}

		// Filled by the worker just before it sends the message and read only in handleMessage,
		// which runs after the message arrives, so the handler always sees the full list.
		final List<AirMessage> contents = new ArrayList<AirMessage>();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Position 0 means no last-read boundary was found.
				int mPosition = msg.getData().getInt("position");

				final TalkAdapter adapter = getAdapter();
				if (contents != null && contents.size() > 0) {
					// Inserted at index 0, ahead of anything added to the adapter since it was
					// cleared.
					adapter.addAll(0, contents);
					adapter.notifyDataSetChanged();

					// A found last-read position takes precedence over scrollToEnd.
					if (mPosition > 0) {
						scrollToPosition(mPosition);
					} else if (scrollToEnd) {
						scrollToEnd();
					}

					AirMessage firstMessage = contents.get(0);
					// Attach type 39 on the oldest loaded message makes TalkAlertBarManager record
					// this gid.
					if (firstMessage.getAttachType() == 39) {
						TalkAlertBarManager.getInstance().addSpamOrPcOnlyNotiBarShown(mTalkActivity.getState().getGid());
					}
				}

				// For this single gid the progress indicator stays on while a WasGetMessagesTask
				// is running; in every other case it is hidden here.
				boolean isMemo = mTalkActivity.getState().getGid().equals("PU_O8HXAvR38hQ0");
				if (!(isMemo & mTalkActivity.isRunningTask(WasGetMessagesTask.class.getName()))) {
					mTitleBar.setProgressVisible(false);
				}

				// The listener runs on the Handler's thread and receives the loaded list, which
				// may be empty.
				if (mFinishListener != null) {
					mFinishListener.onMessageLoadFinished(contents);
				}
			}
		};

		// Reset before the worker starts, so the padding loop below can page again after an
		// earlier load reached the end.
		mTitleBar.setProgressVisible(true);
		mIsGotAllMessage = false;

		Thread t = new Thread(new Runnable() {
			// Index in results of the first message newer than lastSeq, or 0 if none is found.
			private int mPosition = 0;

			@Override
			public void run() {
				String gid = mTalkActivity.getState().getGid();

				List<AirMessage> results = mTalkActivity.getSharedMember().messageDao.selectLastTwentyMessages(gid, newMessageListener, false);


				if (lastSeq > 0 && results != null) {
					int size = results.size();
					// Padding with older pages happens only when a full page of 20 came back.
					if (size >= 20) {
						int offset = 50;
						// Load older messages until the last read message is no longer near the top
						while (!mIsGotAllMessage && results.get(4).getSeq() > lastSeq) {
							AirMessage topMessage = results.get(0);
							List<AirMessage> contents = mTalkActivity.getSharedMember().messageDao.reverseSelectByGid(gid, topMessage.getSendAt(), offset);

							// A short page means the start of history was reached, which ends the
							// loop even if the seq test still holds.
							if (contents.size() < offset) {
								mIsGotAllMessage = true;
							}

							// Walks the fetched page from its newest end and drops entries until
							// ValidationUtils.isPrevRecievedMessage accepts one against the
							// current top message; entries older than that one are kept.
							for (int i = contents.size() - 1; i >= 0; i--) {
								AirMessage message = contents.get(i);
								boolean isPrevReceivedMessage = ValidationUtils.isPrevRecievedMessage(message, topMessage);
								if (isPrevReceivedMessage) {
									break;
								} else {
									contents.remove(i);
								}
							}
							// The page is prepended, so results keeps the same ordering as before.
							results.addAll(0, contents);
						}
						size = results.size();
					}


					// Looks for the boundary where the previous seq is at most lastSeq and the
					// next is greater, skipping the newest 10 rows. With 20 results, i runs from 1
					// to 10: seqs 105 at index 6 and 108 at index 7 with lastSeq 105 give position
					// 7 and topic last-read seq 105. A boundary among the newest 10 is ignored.
					for (int i = 1; i <= size - 10; i++) {
						if (results.get(i - 1).getSeq() <= lastSeq && lastSeq < results.get(i).getSeq()) {
							mPosition = i;
							mTalkActivity.setTopicLastReadSeq(results.get(i - 1).getSeq());
							break;
						}
					}

					// With no boundary found, the topic's last-read seq is reset to 0.
					if (mPosition == 0) {
						mTalkActivity.setTopicLastReadSeq(0);
					}
				}

				processUnreadMessageMismatch(results);
				// Copied into the shared list only after the unread correction, so the UI gets the
				// corrected send results.
				contents.addAll(results);

				// The position travels in the message's Bundle under the key the Handler reads.
				Bundle bundle = new Bundle();
				bundle.putInt("position", mPosition);
				Message message = handler.obtainMessage();
				message.setData(bundle);
				message.sendToTarget();
			}
		});
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}

	public void scrollToStart() {
		mHistoryListView.setSelection(0);
	}

	public void scrollToPosition(int position) {
		// Offsets the target row by a quarter of the display height from the top, so it appears
		// somewhat below the top edge.
		mHistoryListView.setSelectionFromTop(position, mDisplay.getHeight() / 4);
	}

	public void scrollToEnd() {
		hideMessageTicker();
		// Selecting getCount, one past the last row, lands at the bottom; the ticker is hidden
		// first because the newest messages become visible.
		mHistoryListView.setSelection(mHistoryListView.getCount());
	}

	public boolean listviewInLastPosition() {
		return mHistoryListView.inLastPosition();
	}

	public TalkTitleBar getTitleBar() {
		return mTitleBar;
	}

	public TalkHistoryListView getListView() {
		return mHistoryListView;
	}

	public void showKeypad() {
		mMessagePanel.showKeypad();
	}

	public void hideKeypad() {
		mMessagePanel.hideKeypad();
	}

	public boolean sendInputMessage() {
		return mMessagePanel.sendInputMessage();
	}

	public void showContentAttachPopup(int selectedPage) {
		mMessagePanel.showContentAttachPopup(selectedPage);
	}

	public void showAndRefreshContentAttachPopup(int selectedPage) {
		mMessagePanel.showContentAttachPopup(selectedPage);
		mMessagePanel.refreshContentAttachPopup(selectedPage);
	}

	public void showContentAttachPopupMyStickerTab(String stickerCode) {
		mMessagePanel.showContentAttachPopupMyStickerTab(stickerCode);
	}

	public void refreshContentAttachPopup(int selectedPage) {
		mMessagePanel.refreshContentAttachPopup(selectedPage);
	}

	public boolean isAttachPopupShowing() {
		return mMessagePanel.isAttachPopupShowing();
	}

	public boolean isContextMenuShowing() {
		return mTalkActivity.isContextMenuShowing();
	}

	public void hideAllAttachPopup() {
		mMessagePanel.hideAllAttachPopup();
	}

	public void showMuteSign() {
		mTitleBar.showMuteSign();
	}

	public void hideMuteSign() {
		mTitleBar.hideMuteSign();
	}

	public void initializeInputField(String str) {
		mMessagePanel.initializeInputField(str);
	}

	public String getInputFieldString() {
		return mMessagePanel.getInputFieldString();
	}

	public void showMessageTicker(AirMessage message) {
		// The ticker is shown only while the main adapter is on the list, not a sender-filtered
		// one.
		if (mAdapter == mHistoryListView.getAdapter()) {
			TalkMessageTicker view = getMessageTicker();
			if (view != null) {
				view.show(message);
			}
		}
	}

	public void hideMessageTicker() {
		if (mMessageTicker != null) {
			mMessageTicker.hide();
		}
	}

	public void showAlertBarPcOnly() {
		TalkAlertBar view = getTalkAlertBar();
		if (view != null) {
			view.showPcOnly();
		}
	}

	public void showAlertBarSpamBlock(TalkActivity talkAct, String gid) {
		TalkAlertBar view = getTalkAlertBar();
		if (view != null) {
			view.showSpamBlock(talkAct, gid);
		}
	}

	public void showAlertBarPhiShing(String gid) {
		TalkAlertBar view = getTalkAlertBar();
		if (view != null) {
			view.showPhiShing(gid);
		}
	}

	public void showAlertBarBirthday() {
		TalkAlertBar view = getTalkAlertBar();
		if (view != null) {
			view.showBirthday();
		}
	}

	public void showNotAuthUser() {
		TalkAlertBar view = getTalkAlertBar();
		if (view != null) {
			view.showNotAuthUser();
		}
	}

	public void hideAlertBar() {
		// Does nothing if the alert bar was never inflated.
		if (mAlertBar != null) {
			mAlertBar.hide(false);
		}
	}

	/**
	 * Hides the alert bar and only the notice panel's command button, not the whole notice panel.
	 */
	public void hideAllBar() {
		hideAlertBar();
		hideGroupNoticeButton();
	}

	public void refresh() {
		mTitleBar.applyState(mTalkState);
		mMessagePanel.applyState(mTalkState);
	}

	public void refreshListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Swaps in the updated message first, then redraws; a null message just redraws.
	 */
	public void refreshListView(AirMessage message) {
		if (mAdapter != null) {
			if (message != null) {
				mAdapter.replace(message);
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Acts on whichever adapter the list is showing, which may be the sender-filtered one instead
	 * of mAdapter.
	 */
	public void refreshModeListView(AirMessage newStateMessage) {
		ListAdapter adapter = mHistoryListView.getAdapter();

		if (adapter != null && adapter instanceof TalkAdapter) {
			TalkAdapter modeAdapter = (TalkAdapter) adapter;
			if (newStateMessage != null) {
				modeAdapter.replace(newStateMessage);
			}

			modeAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies a batch of updated messages to the main adapter, then redraws.
	 */
	public void refreshListView(List<AirMessage> messages) {
		if (mAdapter != null) {
			if (messages != null) {
				mAdapter.update(messages);
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	public void refreshGroupNoticePanel() {
		if (mGroupNoticePanel != null) {
			mGroupNoticePanel.refreshInfo();
		}
	}

	public void refreshUserInfo() {
		mTitleBar.applyState(mTalkState);
		refreshGroupNoticePanel();
	}

	/**
	 * Creates the main adapter on first call and attaches it to the list at that moment; later
	 * calls return the same instance.
	 */
	public TalkAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new TalkAdapter(mTalkActivity);
			mHistoryListView.setAdapter(mAdapter);
		}
		return mAdapter;
	}

	public void checkAllItems(boolean isCheckAll) {
		if (mAdapter != null) {
			mAdapter.checkAllItems(isCheckAll);
		}
	}

	/**
	 * Reports whether any message chosen for deletion is older than the server's media-delete base
	 * time. When not all are checked, it scans the adapter's checked rows; when all are checked,
	 * it tests only the chat's first stored message. Each sendAt goes through Long.parseLong,
	 * which throws NumberFormatException on non-numeric text.
	 */
	public boolean checkOldDataIncluded(boolean isCheckAll) {
		final long modificationTimeWithGMT = DateTimeUtils.getServerMediaFileDeleteBaseTime();

		if (!isCheckAll) {
			TalkAdapter talkAdapter = getAdapter();
			List<AirMessage> messages = talkAdapter.getTalkContents();

			for (AirMessage airMessage : messages) {
				// A row counts as checked if it appears in either the seq map or the client-seq
				// map.
				if (!talkAdapter.getAllCheckedSequenceMap().containsKey(airMessage.getSeq())
						&& !talkAdapter.getAllCheckedClientSequenceMap().containsKey(airMessage.getClientSeq())) {
					continue;
				}

				final long messageLongTimeWithGMT = Long.parseLong(airMessage.getSendAt());
				if (messageLongTimeWithGMT < modificationTimeWithGMT)
					return true;
			}
			return false;
		} else {
			final long firstMessageSeq = AirMessageDao.getInstance().getFirstMessageSeq(mTalkState.getGid());
			// A negative first seq is treated as an empty chat and yields false.
			if (firstMessageSeq >= 0) {
				final AirMessage fistMessage = AirMessageDao.getInstance().selectBySeq(mTalkState.getGid(), firstMessageSeq);
				if (fistMessage != null) {
					final long messageLongTimeWithGMT = Long.parseLong(fistMessage.getSendAt());
					if (messageLongTimeWithGMT < modificationTimeWithGMT) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Returns true only if every message considered is older than the base time, so an empty
	 * selection or empty chat yields true. With all checked, it loads every message of the chat
	 * from the database.
	 */
	public boolean checkOnlyOldMessage(boolean isCheckAll) {
		final long modificationTimeWithGMT = DateTimeUtils.getServerMediaFileDeleteBaseTime();

		if (isCheckAll) {
			List<AirMessage> messages = AirMessageDao.getInstance().selectByGid(mTalkState.getGid());
			for (AirMessage airMessage : messages) {
				final long messageLongTimeWithGMT = Long.parseLong(airMessage.getSendAt());
				if (messageLongTimeWithGMT >= modificationTimeWithGMT)
					return false;
			}
			return true;
		} else {
			TalkAdapter talkAdapter = getAdapter();
			List<AirMessage> messages = talkAdapter.getTalkContents();

			for (AirMessage airMessage : messages) {
				if (!talkAdapter.getAllCheckedSequenceMap().containsKey(airMessage.getSeq())
						&& !talkAdapter.getAllCheckedClientSequenceMap().containsKey(airMessage.getClientSeq())) {
					continue;
				}

				final long messageLongTimeWithGMT = Long.parseLong(airMessage.getSendAt());
				if (messageLongTimeWithGMT >= modificationTimeWithGMT)
					return false;
			}

			return true;
		}
	}

	/**
	 * Puts the title bar, message panel, edit command panel, notice panel, timeline margin and
	 * adapter into or out of delete mode together. While it is on, tapping a row toggles its
	 * check.
	 */
	public void toggleDeleteMode(boolean deleteModeOn) {
		if (deleteModeOn) {
			mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tap position is applied to mAdapter, the main adapter.
					mAdapter.toggle(position);
				}
			});
		} else {
			mHistoryListView.setOnItemClickListener(null);
		}

		mTitleBar.toggleDeleteMode(deleteModeOn);
		mMessagePanel.toggleDeleteMode(deleteModeOn);

		TalkEditCommandPanel talkEditCommandPanel = getTalkEditCommandPanel();
		if (talkEditCommandPanel != null) {
			talkEditCommandPanel.toggleDeleteMode(deleteModeOn);
		}

		if (mGroupNoticePanel != null) {
			mGroupNoticePanel.toggleDeleteMode(deleteModeOn);
		}

		setTimelineMargin(deleteModeOn);
		getAdapter().toggleDeleteMode(deleteModeOn);
		hideAllBar();

		// In channel chats the channel panel is switched off during delete mode and back on
		// afterwards.
		if (ValidationUtils.isChannelTalk(mTalkState.getGid())) {
			if (deleteModeOn) {
				toggleChannelMode(false);
			} else {
				toggleChannelMode(true);
			}
		}
	}

	/**
	 * Changes the timeline's left margin in its existing layout params, choosing the edit-mode
	 * margin while deleting and the normal one otherwise.
	 */
	private void setTimelineMargin(boolean deleteModeOn) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mDisplay.getMetrics(displayMetrics);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTimeLine.getLayoutParams();
		int marginLeft = deleteModeOn ? (int) mTimeLine.getResources().getDimension(R.dimen.talk_timeline_margin_for_editmode) : (int) mTimeLine.getResources().getDimension(R.dimen.talk_timeline_margin);

		params.leftMargin = marginLeft;

	}

	/**
	 * Passes the flag on to the channel panel; when it is true, the message panel is also put into
	 * its delete-mode state.
	 */
	public void toggleChannelMode(boolean deleteModeOn) {
		ChannelEditCommandPanel channelPanel = getChannelEditCommandPanel();
		if (channelPanel != null) {
			channelPanel.toggleChannelMode(deleteModeOn);
		}
		if (deleteModeOn) {
			mMessagePanel.toggleDeleteMode(true);
		}
	}

	public void insertEmoticon(AirEmoticon emoticon) {
		mMessagePanel.insertEmoticon(emoticon);
	}

	public void appendCharcon(String charcon) {
		mMessagePanel.appendCharcon(charcon);
	}

	/**
	 * Sets the body's wallpaper from the skin manager; the wallpaper branch always runs because
	 * webClient is false. If no wallpaper loads, the default chat theme background is used and a
	 * long toast is shown. Channel chats then switch channel mode back on.
	 */
	@Override
	public void applyTheme(String themeTalkWallpaperName, String themeTalkWallpaperPath) {
		boolean webClient = false;
		if (!webClient) {
			ListBackgroundFrameLayout bodyView = (ListBackgroundFrameLayout) mTalkActivity.findViewById(R.id.body);
			Drawable wallpaper = AirWallpaperSkinManager.getInstance().getWallpaper(themeTalkWallpaperName, themeTalkWallpaperPath);
			if (wallpaper != null) {
				bodyView.setBackgroundDrawable(wallpaper);
			} else {
				bodyView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_chatroom_bg));
				AirToastManager.showToastMessageCustom(R.string.error_toast_failed_to_read_skin, Toast.LENGTH_LONG);
			}
		}

		if (ValidationUtils.isChannelTalk(mTalkState.getGid())) {
			toggleChannelMode(true);
		}
	}

	/**
	 * Inflates the alert bar from its ViewStub on first use. An inflated stub is removed from the
	 * layout, so later lookups fall back to the bar's own id. The result is cached, and applyState
	 * runs once, when it is first found.
	 */
	public TalkAlertBar getTalkAlertBar() {
		if (mAlertBar == null) {
			ViewStub viewStub = (ViewStub) mTalkActivity.findViewById(R.id.alert_bar_stub);
			if (viewStub != null) {
				mAlertBar = (TalkAlertBar) viewStub.inflate();
			} else {
				mAlertBar = (TalkAlertBar) mTalkActivity.findViewById(R.id.alertBar);
			}
			if (mAlertBar != null) {
				mAlertBar.applyState(mTalkState);
			}
		}
		return mAlertBar;
	}

	/**
	 * Same stub-or-id lookup and caching as getTalkAlertBar, for the delete command panel.
	 */
	public TalkEditCommandPanel getTalkEditCommandPanel() {
		if (mEditCommandPanel == null) {
			ViewStub viewStub = (ViewStub) mTalkActivity.findViewById(R.id.edit_command_viewstub);
			if (viewStub != null) {
				mEditCommandPanel = (TalkEditCommandPanel) viewStub.inflate();
			} else {
				mEditCommandPanel = (TalkEditCommandPanel) mTalkActivity.findViewById(R.id.deleteCommandPanel);
			}

			if (mEditCommandPanel != null) {
				mEditCommandPanel.applyState(mTalkState);
			}
		}
		return mEditCommandPanel;
	}

	/**
	 * Same stub-or-id lookup and caching, for the channel command panel.
	 */
	public ChannelEditCommandPanel getChannelEditCommandPanel() {
		if (mChannelEditCommandPanel == null) {
			ViewStub viewStub = (ViewStub) mTalkActivity.findViewById(R.id.channel_command_viewstub);
			if (viewStub != null) {
				mChannelEditCommandPanel = (ChannelEditCommandPanel) viewStub.inflate();
			} else {
				mChannelEditCommandPanel = (ChannelEditCommandPanel) mTalkActivity.findViewById(R.id.channelCommandPanel);
			}

			if (mChannelEditCommandPanel != null) {
				mChannelEditCommandPanel.applyState(mTalkState);
			}
		}
		return mChannelEditCommandPanel;
	}

	/**
	 * Same stub-or-id lookup and caching, but no state is applied to the secret view.
	 */
	public SecretView getSecretView() {
		if (mSecretView == null) {
			ViewStub viewStub = (ViewStub) mTalkActivity.findViewById(R.id.secret_view_stub);
			if (viewStub != null) {
				mSecretView = (SecretView) viewStub.inflate();
			} else {
				mSecretView = (SecretView) mTalkActivity.findViewById(R.id.secret_view);
			}
		}
		return mSecretView;
	}

	/**
	 * Adds the transparent layer at child index 0 of the body, behind its other children, or
	 * removes it when turned off. The null checks make repeated calls with the same flag do
	 * nothing. Exceptions in either path are caught and ignored.
	 */
	public void setTransparentBackground(boolean transparent) {
		if (transparent && mTransparentBackground == null) {
			try {
				ListBackgroundFrameLayout backgroundFrameLayout = (ListBackgroundFrameLayout) mTalkActivity.findViewById(R.id.body);
				mTransparentBackground = new TransparentBackground(mTalkActivity, backgroundFrameLayout);
				backgroundFrameLayout.addView(mTransparentBackground, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			} catch (Exception e) {
			}
		} else if (!transparent && mTransparentBackground != null) {
			try {
				mTransparentBackground.transparentOff();
				((FrameLayout) mTalkActivity.findViewById(R.id.body)).removeView(mTransparentBackground);
				mTransparentBackground = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both toggles do nothing until setTransparentBackground(true) has added the layer.
	 */
	public void transparentOff() {
		if (mTransparentBackground != null) {
			mTransparentBackground.transparentOff();
		}
	}

	public void transparentOn() {
		if (mTransparentBackground != null) {
			mTransparentBackground.transparentOn();
		}
	}

	public TalkMessageTicker getMessageTicker() {
		if (mMessageTicker == null) {
			ViewStub viewStub = (ViewStub) mTalkActivity.findViewById(R.id.message_ticker_stub);
			if (viewStub != null) {
				mMessageTicker = (TalkMessageTicker) viewStub.inflate();
			} else {
				mMessageTicker = (TalkMessageTicker) mTalkActivity.findViewById(R.id.messageTicker);
			}
			if (mMessageTicker != null) {
				mMessageTicker.applyState(mTalkState);
			}
		}
		return mMessageTicker;
	}

	private void loadWebViewTheme() {
	}

	/**
	 * Inflates the notice panel on first use through the same stub-or-id lookup, then shows the
	 * given notice if the panel was found.
	 */
	public void showGroupNotice(AirGroupNotice groupNotice) {
		if (mGroupNoticePanel == null) {
			ViewStub viewStub = (ViewStub) mTalkActivity.findViewById(R.id.group_notice_viewstub);
			if (viewStub != null) {
				mGroupNoticePanel = (TalkGroupNoticePanel) viewStub.inflate();
			} else {
				mGroupNoticePanel = (TalkGroupNoticePanel) mTalkActivity.findViewById(R.id.group_notice_panel);
			}

			if (mGroupNoticePanel != null) {
				mGroupNoticePanel.applyState(mTalkState);
			}
		}

		if (mGroupNoticePanel != null) {
			mGroupNoticePanel.show(groupNotice);
		}
	}

	public void hideGroupNotice() {
		if (mGroupNoticePanel != null) {
			mGroupNoticePanel.hide();
		}
	}

	/**
	 * Only the panel's command button is hidden; the notice itself stays.
	 */
	public void hideGroupNoticeButton() {
		if (mGroupNoticePanel != null) {
			mGroupNoticePanel.setCommandVisible(false);
		}
	}

	/**
	 * Updates the bars and message panel for the given sender key, then swaps adapters. An empty
	 * key clears the scroll listener's sender and restores the main adapter. A non-empty key with
	 * a null adapter updates the bars but leaves the list's adapter unchanged. The list is then
	 * scrolled to its end.
	 */
	public void setSelectedSenderMode(TalkAdapter adapter, String selectedSenderPkKey) {
		mTitleBar.setSelectedSenderMode(selectedSenderPkKey);
		mMessagePanel.setSelectedSenderMode(selectedSenderPkKey);
		if (mGroupNoticePanel != null) {
			mGroupNoticePanel.setSelectedSenderMode(selectedSenderPkKey);
		}

		if (ValidationUtils.isEmpty(selectedSenderPkKey)) {
			mScrollListener.setSelectedSenderInfo(null, null);
			mHistoryListView.setAdapter(mAdapter);
		} else {
			if (adapter != null) {
				mScrollListener.setSelectedSenderInfo(adapter, selectedSenderPkKey);
				mHistoryListView.setAdapter(adapter);
			}
		}

		hideAllBar();
		scrollToEnd();
	}

	public boolean isBusyScroll() {
		return mBusyScroll;
	}

	/**
	 * Hides the whole chat body before showing the secret view; if there is no secret view, it
	 * returns false and the body stays hidden.
	 */
	public boolean showSecretMessage(final AirReceivedSecretMessage receivedSecretMessage) {
		mBodyView.setVisibility(View.GONE);
		SecretView secretView = getSecretView();
		if (secretView != null) {
			secretView.setVisibility(View.VISIBLE);
			return secretView.showSecret(mTalkActivity, receivedSecretMessage);
		}
		return false;
	}

	public void hideSecretMessage() {
		SecretView secretView = getSecretView();
		if (secretView != null) {
			secretView.hideSecret();
		}
		mBodyView.setVisibility(View.VISIBLE);
	}

	public boolean isBodyViewShown() {
		return mBodyView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Masking the action ignores pointer-index bits. An up or cancel anywhere hides the secret, so
	 * it stays visible only while the touch is held.
	 */
	public void checkSecretMessage(MotionEvent event) {
		SecretView secretView = getSecretView();
		if (secretView != null && secretView.getVisibility() == View.VISIBLE) {
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				hideSecretMessage();
				break;
			}
			}
		}
	}

	/**
	 * Acts only if the secret view already exists, so rotation never inflates it; a visible secret
	 * is closed on rotation.
	 */
	private void handleSecretOrientation(boolean bLandscapeMode) {
		if (mSecretView != null) {
			SecretView secretView = getSecretView();

			if (secretView != null) {
				secretView.handleOrientation(bLandscapeMode);

				if (secretView.getVisibility() == View.VISIBLE) {
					hideSecretMessage();
				}
			}
		}
	}

	public void handleOrientation(boolean bLandscapeMode) {
		handleSecretOrientation(bLandscapeMode);
	}

	/**
	 * Closes a visible secret, which may inflate the secret view here, before releasing the
	 * message panel.
	 */
	public void release() {
		SecretView secretView = getSecretView();
		if (secretView != null && secretView.getVisibility() == View.VISIBLE) {
			hideSecretMessage();
		}

		mMessagePanel.release();
	}

	/**
	 * Implemented by callers of the four-argument reloadTalkListView to learn when loaded messages
	 * have reached the adapter.
	 */
	public static interface MessageLoadFinishListener {
		void onMessageLoadFinished(List<AirMessage> messages);
	}
}
