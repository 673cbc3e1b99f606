/*
 * Runs the message input bar at the bottom of a chat screen: a themed edit box, two attach
 * buttons, a send button and an optional search button. The media-sheet popup and the content
 * (sticker/emoticon) popup are created lazily, and opening one hides the other. A full-cover
 * "screen wall" blocks input when the chat cannot be answered, or while selected-sender mode
 * forces it down. onFinishInflate resolves views and then wires listeners, and applyState must run
 * before most public methods, since they read mTalkState. The inner listener drives send-button
 * visibility, typing notifications and reply-keyword suggestions.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.talk.DaumOnPrivateManager;
import net.daum.android.air.activity.talk.TalkAdapter;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.activity.talk.ui.mediaSheet.TalkFileAttachMenuView;
import net.daum.android.air.activity.talk.ui.mediaSheet.TalkMediaSheetPopup;
import net.daum.android.air.activity.task.GenerateVoteAuthTokenTask;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirUser;

import org.json.JSONException;
import org.json.JSONObject;

public final class TalkMyMessagePanel extends FrameLayout implements View.OnClickListener {
	private static final boolean TR_LOG = false;
	
	private MessageEditText mMessageEditBox;
	private View mFileAttachButton;
	private View mContentAttachButton;
	private View mSendButton;
	private View mWriteIcon;
	private TextView mScreenWall;
	
	/**
	 * Both popups are built on first show and reused afterwards; each show re-attaches the same
	 * instance to its parent view.
	 */
	private TalkContentAttachMenuPopup mTalkContentAttachPopup;
	private TalkMediaSheetPopup mTalkMediaSheepPopup;
	private ImageView mSearchButton;

	/**
	 * Set only by applyState and null until then; onTextChanged guards against null, but the other
	 * methods do not.
	 */
	private TalkState mTalkState;
	/**
	 * Counts every text-change callback across all messages and is never reset, so notifications
	 * keep a fixed cadence rather than restarting per message.
	 */
	private int mOnTypingCounter;
	/**
	 * While true, pullUpScreenWall does nothing, so applyState cannot lift the wall until
	 * setSelectedSenderMode clears this flag.
	 */
	private boolean mForcedScreenWall; // 친구목록에서 받은 사람 보기 모드인 경우 true
	
	public TalkMyMessagePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
    protected void onFinishInflate() {
    	// initialize must run before wireUpControls because the listeners are attached to fields
    	// that initialize assigns.
    	super.onFinishInflate();

    	initialize();
    	wireUpControls();
    }
	
    private void initialize() {
    	AirCustomThemeManager theme = AirCustomThemeManager.getInstance();
	    
	    // The theme helper finds the view, applies the theme background and returns it; the
	    // buttons below are then looked up inside this bar.
	    View input_bar_bg = theme.findViewByIdWithBackground(this, R.id.send_message_panel, R.drawable.theme_chatroom_input_bar_bg);
	    
    	// ui
	    mFileAttachButton = input_bar_bg.findViewById(R.id.attachButton);
		mContentAttachButton = input_bar_bg.findViewById(R.id.contentButton);
		mSendButton = input_bar_bg.findViewById(R.id.sendButton);
		
		mWriteIcon = theme.findViewByIdWithBackground(input_bar_bg, R.id.write_icon, R.drawable.theme_chatroom_input_field_pen_icon);
		mScreenWall = (TextView) this.findViewById(R.id.screenWall);
		
		// applies theme
		theme.findViewByIdWithBackground(mFileAttachButton, R.id.media_button_inner, R.drawable.theme_chatroom_media_button_bg);
		theme.findViewByIdWithBackground(mContentAttachButton, R.id.emoticon_button_inner, R.drawable.theme_chatroom_emoticon_button_bg);
		theme.findViewByIdWithTextColorState(mSendButton, R.id.send_button_inner, R.drawable.theme_chatroom_send_button_font_color, R.drawable.theme_chatroom_send_button_bg);

		View input_field_bg = theme.findViewByIdWithBackground(this, R.id.input_filed_bg, R.drawable.theme_chatroom_input_field_bg);
		// The cast requires the layout to declare this view as MessageEditText, whose
		// reply-keyword and sticker callbacks are used later.
		mMessageEditBox = (MessageEditText) theme.findViewByIdWithTextColor(input_field_bg, R.id.messageEditBox, R.color.theme_chatroom_input_field_font_color);

		
		mSearchButton = (ImageView) input_bar_bg.findViewById(R.id.searchButton);
		// Visibility is decided once at inflation, so a later change to this preference is not
		// reflected until the view is inflated again.
		if (AirPreferenceManager.getInstance().getMobileWebSearchEnable()) {
			mSearchButton.setVisibility(View.VISIBLE);
        } else {
        	mSearchButton.setVisibility(View.GONE);
        }		
    }

	private void wireUpControls() {
    	// events
		EditTextEventListener editTextEventListener = new EditTextEventListener();
		// A single listener instance handles editor actions, focus, sticker actions, text changes,
		// keys and touches for the edit box.
		mMessageEditBox.setOnEditorActionListener(editTextEventListener);
		mMessageEditBox.setOnFocusChangeListener(editTextEventListener);
		mMessageEditBox.setActionListener(editTextEventListener);
		mMessageEditBox.addTextChangedListener(editTextEventListener);
		mMessageEditBox.setOnKeyListener(editTextEventListener);
		mMessageEditBox.setOnTouchListener(editTextEventListener);
		mFileAttachButton.setOnClickListener(this);
		mContentAttachButton.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mSearchButton.setOnClickListener(this);
		
		mSendButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The send button's selected state mirrors its focus; the Tab key handler can move
				// focus here.
				v.setSelected(hasFocus);
			}
		});
    }	
	
	/**
	 * @return
	 *  true : 메시지 전송,
	 *  false : 문자열이 없어 전송하지 못한 경우.
	 */
	public boolean sendInputMessage() {
		// Text that trims to empty is not sent, as afterTextChanged treats it as empty.
		boolean isMessageSent = false;
		// The check uses the trimmed text, but the untrimmed string is what gets sent; for
		// example, "  hi " is sent with its spaces.
		String inputString = mMessageEditBox.getText().toString();
		if(inputString.trim().length() > 0) {
			hideFileAttachPopup();
			hideContentAttachPopup();
			
			// The text was already copied into inputString, so clearing the box before handing it
			// to sendTextMessage loses nothing.
			resetInputText();
			mTalkState.getTalkActivity().getActionProcessor().sendTextMessage(inputString);
			isMessageSent = true;
			
			// Focus returns to the box so the user can keep typing after tapping the send button.
			if (!mMessageEditBox.isFocused())
				mMessageEditBox.requestFocus();
		}
		
		return isMessageSent;
	}

	public void resetInputText() {
		// setText runs only when there is text, so an already empty box does not fire a
		// text-change callback that would bump the typing counter and toggle the keep-alive
		// receiver.
		if (mMessageEditBox.getText().length() > 0) {
			mMessageEditBox.setText("");
		}
		
		mMessageEditBox.resetReplyKeywords(true);
	}

	
	public void showKeypad() {
		// The list height lock set while typing is released before the keyboard changes the
		// layout.
		mTalkState.getTalkActivity().getUI().getListView().setLockListHeightForSlideAnimation(false);
	    // showSoftInput is posted rather than called directly so it runs after the current message
	    // completes; new Handler() binds to the calling thread's looper, so this must be called
	    // from a looper thread such as the UI thread.
	    new Handler().post(
	    	new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager)mTalkState.getSharedMembers().appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mMessageEditBox, 0);
			}
		});
	}
	
	public void hideKeypad() {
		mTalkState.getTalkActivity().getUI().getListView().setLockListHeightForSlideAnimation(false);
		
		InputMethodManager imm = (InputMethodManager)mTalkState.getSharedMembers().appContext.getSystemService(Context.INPUT_METHOD_SERVICE);	
		// The panel's own window token is used, so this works whichever view currently holds
		// focus.
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	public void showContentAttachPopup() {
		// Reopens the popup on the attach type stored in preferences.
		int lastShowType = AirPreferenceManager.getInstance().getLastAttachType();
		showContentAttachPopup(lastShowType);
	}

	/**
	 * Same flow as showContentAttachPopup(int), except the popup opens on the my-sticker tab for
	 * the given sid.
	 */
	public void showContentAttachPopupMyStickerTab(String sid) {
		hideFileAttachPopup();
		
		if (mTalkContentAttachPopup == null) {
			mTalkContentAttachPopup = new TalkContentAttachMenuPopup(mTalkState.getTalkActivity());
			mTalkContentAttachPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {		
				public void onDismiss() {
					mContentAttachButton.setSelected(false);
				}
			});
		}

		ViewGroup popupParent = (ViewGroup) mTalkState.getTalkActivity().findViewById(R.id.popup_parent);
		// addView throws if the view already has a parent, so it is removed first; removing a view
		// that is not a child is a no-op, and re-adding places the popup last, on top of its
		// siblings.
		popupParent.removeView(mTalkContentAttachPopup);
		popupParent.addView(mTalkContentAttachPopup);
		mTalkContentAttachPopup.showMyStickerTab(sid);
		mContentAttachButton.setSelected(true);
	}
	
	/**
	 * Hides the content popup first, so only one attach popup is visible at a time.
	 */
	public void showFileAttachPopup() {
		hideContentAttachPopup();
		
		if (mTalkMediaSheepPopup == null) {
			
			TalkMediaSheetPopup.MediaSheetActionHandler actionHandler = new TalkMediaSheetPopup.MediaSheetActionHandler() {
				
				// Names of group members who cannot receive a gift, filled while the menu is built
				// and read later by the gift action; only group chats append to it.
				StringBuffer mDisableGiftUser = new StringBuffer();
				
				@Override
				public ArrayList<ArrayList<Integer>> initFileAttachMenuItems() {
					boolean isDisableVote = false;
					boolean isDisableVoip = false;
					boolean isDisableNonGift = false;
					boolean isDisableGame = false;
					
					
					if(mTalkState.isGroupTalk()){
						// Each member except the current user is classified: an unknown member
						// adds one shared label once, a member whose user type is not 0 adds their
						// name, and a type-0 member who is not PC-only marks that a regular user
						// exists. For example, two unknown members plus one type-1 member named X
						// give "<unknown label>, X" with no regular user, so the gift item is
						// dropped.
						String[] gidPkList = mTalkState.getGpkKeyExceptMeByList();
						
						if(gidPkList != null)
						{
							boolean nonPcOnlyUserExist = false;
							boolean unknownUserExist = false;
							mDisableGiftUser.setLength(0);
							
							for(String userPkKey : gidPkList)
							{
								AirUser user = AirUserManager.getInstance().getMyPeople(userPkKey);
								
								if (user == null) {
									if (unknownUserExist == false) {
										if (mDisableGiftUser.length() > 0) {
											mDisableGiftUser.append(", ");										
										}
										mDisableGiftUser.append(getResources().getString(R.string.unknown_user));
										unknownUserExist = true;
									}									
								} else {
									if (user.getUserType() != 0) {
										if (mDisableGiftUser.length() > 0) {
											mDisableGiftUser.append(", ");										
										}
										mDisableGiftUser.append(user.getName());
									} else if (user.isPcOnly() == false) {
										nonPcOnlyUserExist = true;
									}
								}								
							}

							// If the member list is null this check is skipped, so in that case
							// only free call is disabled.
							if (nonPcOnlyUserExist == false) {
								isDisableNonGift = true; // 모두 PC lite 사용자
							}							
						}
						isDisableVoip = true; 	// 그룹방은 음성통화 허용 안함
					}
					else{
						// In a one-to-one chat the gid is used as the friend's key.
						AirUser friend = AirUserManager.getInstance().getMyPeople(mTalkState.getGid());
						if (friend != null && friend.getUserType() == 0) {
							if (friend.isPcOnly()) {
								isDisableNonGift = true;	// lite 사용자는 내 마음 선물하기 제외
							} else if (friend.isSpecialBuddy()) {
								// 특수 친구
								isDisableNonGift = true;
								isDisableVote = true;
								isDisableGame = true;
								isDisableVoip = true;
							}
						} else {
							// Reached when the friend is not found or has a user type other than
							// 0.
							isDisableNonGift = true;
							isDisableVoip = true;
							
							if(mTalkState.isSpecialTalk()){
								isDisableGame = true;
								isDisableVote = true;
							}
						}
					}
					
					ArrayList<ArrayList<Integer>> allFileAttachItems = new ArrayList<ArrayList<Integer>>();
					
					// 사진, 동영상 선택/촬영
					ArrayList<Integer> fileAttachItem1 = new ArrayList<Integer>(); 
					fileAttachItem1.add(TalkFileAttachMenuView.ITEM_ID_SELECT_PICTURE); 
					fileAttachItem1.add(TalkFileAttachMenuView.ITEM_ID_TAKE_PICTURE); 
					fileAttachItem1.add(TalkFileAttachMenuView.ITEM_ID_SELECT_VIDEO);
					fileAttachItem1.add(TalkFileAttachMenuView.ITEM_ID_TAKE_VIDEO);
					
					allFileAttachItems.add(fileAttachItem1);
					
					ArrayList<Integer> fileAttachItem2 = new ArrayList<Integer>();
					
					// Row two keeps a fixed order; items are only omitted, never reordered.
					if (isDisableVote == false) {
						fileAttachItem2.add(TalkFileAttachMenuView.ITEM_ID_VOTE);
					}
					fileAttachItem2.add(TalkFileAttachMenuView.ITEM_ID_VOICE_MSG);
					fileAttachItem2.add(TalkFileAttachMenuView.ITEM_ID_VCARD);
					
					// Location, cloud, gift and game each also require domestic functions to be
					// enabled.
					if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
						fileAttachItem2.add(TalkFileAttachMenuView.ITEM_ID_LOCATION);
					}
					fileAttachItem2.add(TalkFileAttachMenuView.ITEM_ID_COMMON_FILE);
					if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
						fileAttachItem2.add(TalkFileAttachMenuView.ITEM_ID_CLOUD);
						if (isDisableNonGift == false) {
							fileAttachItem2.add(TalkFileAttachMenuView.ITEM_ID_GIFT);
						}
					}
					
					if (isDisableGame == false && AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {						
						fileAttachItem2.add(TalkFileAttachMenuView.ITEM_ID_GAME);
					}
					
					if (isDisableVoip == false) {
						fileAttachItem2.add(TalkFileAttachMenuView.ITEM_ID_FREECALL);
					}
					
					allFileAttachItems.add(fileAttachItem2);
					
					// 비밀 메시지, 비밀 사진
					ArrayList<Integer> fileAttachItem3 = new ArrayList<Integer>();
					fileAttachItem3.add(TalkFileAttachMenuView.ITEM_ID_POP_CHAT);
					fileAttachItem3.add(TalkFileAttachMenuView.ITEM_ID_POP_PHOTO);
					allFileAttachItems.add(fileAttachItem3);

					ArrayList<Integer> fileAttachItem4 = new ArrayList<Integer>();
					fileAttachItem4.add(TalkFileAttachMenuView.ITEM_ID_MYSTICKER);
					allFileAttachItems.add(fileAttachItem4);

					return allFileAttachItems;
				}
				
				@Override
				public void doFileAttachMenuAction(int resId) {
					
					// Ids without a case fall through and do nothing.
					switch (resId) {
					case TalkFileAttachMenuView.ITEM_ID_TAKE_PICTURE:
						mTalkState.getTalkActivity().getActionProcessor().performCaptureImageButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_TAKE_VIDEO:
						mTalkState.getTalkActivity().getActionProcessor().performCaptureVideoButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_VOICE_MSG:
						mTalkState.getTalkActivity().getActionProcessor().performTakeAudioButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_VCARD:
						mTalkState.getTalkActivity().getActionProcessor().performSendVcardButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_SELECT_PICTURE:
						mTalkState.getTalkActivity().getActionProcessor().performPickImageButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_SELECT_VIDEO:
						mTalkState.getTalkActivity().getActionProcessor().performPickVideoButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_CLOUD:
						mTalkState.getTalkActivity().getActionProcessor().performTakeCloudFileButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_LOCATION:
						mTalkState.getTalkActivity().getActionProcessor().performTakeLocationButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_GIFT:
						// When some members cannot receive gifts, a background task shows a long
						// toast naming them twice, three seconds apart; the gift action below runs
						// immediately either way.
						if (mDisableGiftUser.length() > 0) {
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {
									String requestFriend = getResources().getString(R.string.gift_toast_request_friends, mDisableGiftUser.toString());

									AirToastManager.showThreadToastMessageCustom(requestFriend, Toast.LENGTH_LONG);
									SystemClock.sleep(3000);
									AirToastManager.showThreadToastMessageCustom(requestFriend, Toast.LENGTH_LONG);
									return null;
								}
							}.execute();							
						}
						mTalkState.getTalkActivity().getActionProcessor().performSendGift();
						break;
					case TalkFileAttachMenuView.ITEM_ID_VOTE:
						GenerateVoteAuthTokenTask task = new GenerateVoteAuthTokenTask(mTalkState.getTalkActivity(), mTalkState.getGid(), null);
						task.execute();
						
						break;
					case TalkFileAttachMenuView.ITEM_ID_GAME:
						// An empty preference URL makes the game item do nothing.
						String url = AirPreferenceManager.getInstance().getTalkFileAttachTabGameButtonUrl();
						if (ValidationUtils.isEmpty(url) == false) {
							int requestCode = -1;
							// The query separator depends on existing parameters: "base" becomes
							// "base?gid=7", while "base?a=1" becomes "base?a=1&gid=7".
							if (url.contains("?")) {
								url = url + "&";
							} else {
								url = url + "?";
							}
							
							if (mTalkState.isGroupTalk()) {
								url = url + "gid=" + mTalkState.getGid();
							} else {
								url = url + "pkkey=" + mTalkState.getGid();
								requestCode = 24579;
							}
							
							LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(mTalkState.getTalkActivity(), 
												getResources().getString(R.string.attach_tab_play_game), 
												url, 
												"daum.net", 
												11, 
												0, 
												requestCode);
						}
						break;
					case TalkFileAttachMenuView.ITEM_ID_COMMON_FILE:
						mTalkState.getTalkActivity().getActionProcessor().performPickCommonFileButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_FREECALL:
						mTalkState.getTalkActivity().getActionProcessor().performSelectFreeCall();
						break;
					case TalkFileAttachMenuView.ITEM_ID_POP_CHAT:
						mTalkState.getTalkActivity().getActionProcessor().performSendSecretMsgButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_POP_PHOTO:
						mTalkState.getTalkActivity().getActionProcessor().performPickSecretImageButtonClickAction();
						break;
					case TalkFileAttachMenuView.ITEM_ID_MYSTICKER:
						AirMyStickerManager.getInstance().gotoMyStickerApp(mTalkState.getTalkActivity());
						break;
					}
				}
				
				@Override
				public void doQuickPhotoSendAction(ArrayList<String> filePathList) {
					// Builds one outgoing media message per selected path, each with a fresh
					// client sequence from preferences; the capacity of 10 is only the list's
					// initial size.
					ArrayList<AirMessage> messages = new ArrayList<AirMessage>(10);
					for(String filePath : filePathList) {
						messages.add(AirMessage.buildMediaMessageForSend(mTalkState.getSharedMembers().preferenceManager.getPkKey(), mTalkState.getGid(), filePath,
								1, mTalkState.getSharedMembers().preferenceManager.getClientSequence()));
					}
					
					mTalkState.getTalkActivity().getActionProcessor().performQuickPhotoSendButtonClickAction(messages);
				}
				
			};
			
			mTalkMediaSheepPopup = new TalkMediaSheetPopup(mTalkState.getTalkActivity(), actionHandler, TalkMediaSheetPopup.InvokeType.FROM_TALK_ACTIVITY); 
			// Dismissing the sheet by any route clears the attach button's selected state.
			mTalkMediaSheepPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {		
				public void onDismiss() {
					mFileAttachButton.setSelected(false);
				}
			});
		}
		
		// The media sheet is attached under the body view, while the content popup goes under
		// popup_parent.
		ViewGroup popupParent = (ViewGroup) mTalkState.getTalkActivity().findViewById(R.id.body);
		
		popupParent.removeView(mTalkMediaSheepPopup);
		popupParent.addView(mTalkMediaSheepPopup);
		
		mTalkMediaSheepPopup.show();
		
		mFileAttachButton.setSelected(true);

		// The keypad is hidden after the sheet is shown, so the two do not share the screen.
		hideKeypad();
	}
	
	public void showContentAttachPopup(int showType) {
		hideFileAttachPopup();
		
		if (mTalkContentAttachPopup == null) {
			mTalkContentAttachPopup = new TalkContentAttachMenuPopup(mTalkState.getTalkActivity());
			mTalkContentAttachPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {		
				public void onDismiss() {
					mContentAttachButton.setSelected(false);
				}
			});
		}

		ViewGroup popupParent = (ViewGroup) mTalkState.getTalkActivity().findViewById(R.id.popup_parent);
		popupParent.removeView(mTalkContentAttachPopup);
		popupParent.addView(mTalkContentAttachPopup);

		mTalkContentAttachPopup.show(showType);
		mContentAttachButton.setSelected(true);
	}
	
	/**
	 * Does nothing until the content popup has been shown once.
	 */
	public void refreshContentAttachPopup(int showType) {
		if (mTalkContentAttachPopup != null) {
			mTalkContentAttachPopup.refreshMenu(showType);
		}
	}

	
	
	@Override
	public void onClick(View v) {
		if (v == mFileAttachButton) {
			// Each toggle first hides the activity's bars, then shows or hides its popup depending
			// on its current state.
			mTalkState.getTalkActivity().getUI().hideAllBar();
			if(isFileAttachPopupShowing()) {
				hideFileAttachPopup();
			}
			else {
				showFileAttachPopup();
			}
		}
		else if (v == mContentAttachButton) {
			mTalkState.getTalkActivity().getUI().hideAllBar();
			if(isContentAttachPopupShowing()) {
				hideContentAttachPopup();
			}
			else {
				showContentAttachPopup();
			}
		}
		else if (v == mSendButton) {
			sendInputMessage();
		}
		else if (v == mSearchButton) {
			// The keyword is not trimmed, so whitespace-only input still counts as a search term.
			String keyword = mMessageEditBox.getText().toString();
			if(keyword.length() > 0) {
				try {
					// UTF-8 is a required charset in Java, so the catch branch is not reached in
					// practice.
					String urlEncodedKeyword = URLEncoder.encode(keyword, "UTF-8");

					hideContentAttachPopup();
					// The input is cleared only when a search is launched, not when the main page
					// is opened.
					resetInputText();

					LinkifyWrappingActivity.invokeActivity(mTalkState.getTalkActivity(),
					mTalkState.getTalkActivity().getString(R.string.title_daum),
					"http://m.search.daum.net/search?q=" + urlEncodedKeyword);					
				} catch (UnsupportedEncodingException e) {
					// do nothing
				}
			}
			else {
				// Daum 메인 페이지 띄운다.
				LinkifyWrappingActivity.invokeActivity(mTalkState.getTalkActivity(),
					mTalkState.getTalkActivity().getString(R.string.title_daum),
					"http://m.daum.net");				
			}
		}
	}
	
	public boolean isFileAttachPopupShowing() {
		// Reports false until the popup has been created.
		return (mTalkMediaSheepPopup != null) ? mTalkMediaSheepPopup.isShowing() : false;
	}
	
	public boolean isContentAttachPopupShowing() {
		return (mTalkContentAttachPopup != null) ? mTalkContentAttachPopup.isShowing() : false;
	}
	
	public boolean isAttachPopupShowing() {
		return isFileAttachPopupShowing() || isContentAttachPopupShowing();
	}
	
	public void hideFileAttachPopup() {
		// Any exception from dismiss is swallowed so the context menu below is still hidden; this
		// also needs mTalkState to be set.
		if (mTalkMediaSheepPopup != null) {
			try {
				mTalkMediaSheepPopup.dismiss();
			} catch (Exception e) {
				
			}
		}
		mTalkState.getTalkActivity().hideContextMenu();
	}
	
	public void hideContentAttachPopup() {
		if (mTalkContentAttachPopup != null) {
			try {
				mTalkContentAttachPopup.dismiss();
			} catch (Exception e) {
				
			}
		}
		mTalkState.getTalkActivity().hideContextMenu();
	}
	
	public void hideAllAttachPopup() {
		hideFileAttachPopup();
		hideContentAttachPopup();
	}
	
	private void pullDownScreenWall() {
		pullDownScreenWall(null);
	}

	/**
	 * Clears the input, shows the wall with the given text (null shows none) and gives it a touch
	 * listener that consumes every event, so nothing beneath receives touches.
	 */
	private void pullDownScreenWall(CharSequence txt) {	
		resetInputText();
		
		mScreenWall.setText(txt);
		mScreenWall.setVisibility(View.VISIBLE);
		mScreenWall.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// The edit box cannot take focus while the wall is down.
		mMessageEditBox.setFocusable(false);
	}
	
	private void pullUpScreenWall() {
		// setFocusable(false) also clears touch-mode focusability, so both flags must be restored
		// here.
		if (!mForcedScreenWall) {
			mScreenWall.setVisibility(View.GONE);
			mMessageEditBox.setFocusable(true);
			mMessageEditBox.setFocusableInTouchMode(true);			
		}
	}

	public void toggleDeleteMode(boolean deleteMode) {
		// In delete mode the whole panel is hidden after the popups close and the reply keywords
		// reset.
		if (deleteMode) {
			hideAllAttachPopup();
			mMessageEditBox.resetReplyKeywords(true);
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSuggestPopup() {
		mMessageEditBox.hideSuggestPanel();
	}

    public void applyState(TalkState talkState) {
    	mTalkState = talkState;
    	
    	// The wall goes down when the chat cannot be answered or has been quit, otherwise it is
    	// lifted, subject to mForcedScreenWall.
    	if (mTalkState.isAnswerableTalk() && !mTalkState.isQuittedTalk()) {
    		pullUpScreenWall();
    	} else {
    		pullDownScreenWall();
    	}
    }

    public void initializeInputField(String textOnInputField) {
    	// Focuses and clears the box; the given text is appended only when non-empty, leaving the
    	// cursor at its end.
    	mMessageEditBox.requestFocus();
		resetInputText();

	    if (!ValidationUtils.isEmpty(textOnInputField)) {
			mMessageEditBox.getText().append(textOnInputField);
		}
    }

	public String getInputFieldString() {
		return mMessageEditBox.getText().toString();
	}

	public void appendCharcon(String emoticonId) {
    	mMessageEditBox.appendCharcon(emoticonId);
	}

	public void insertEmoticon(AirEmoticon emoticon) {
    	mMessageEditBox.insertEmoticon(emoticon);
	}

	public void removeCurrentPositionWord() {
    	mMessageEditBox.removeCurrentPositionWord();
	}

	private class EditTextEventListener implements TextView.OnEditorActionListener, OnFocusChangeListener, TextWatcher, OnKeyListener, OnTouchListener, MessageEditText.ActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			boolean handled = false;
			switch(actionId) {
			// performClick goes through onClick to sendInputMessage; the keypad is hidden even
			// when nothing was sent.
			case EditorInfo.IME_ACTION_DONE:
				// 전송버튼이 눌렸을 경우
				mSendButton.performClick();
				hideKeypad();
				handled = true;
				break;				
			}
			return handled;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus always hides the keypad.
			if (!hasFocus) {
				hideKeypad();
			}			
		}

		@Override
		public void onStickerSelected(AirSticker item, boolean isGroupReplyWriting) {
			// Counts a usage statistic whose id depends on whether a group reply is being written,
			// closes the popups and sends the sticker.
			ActionStatManager.getInstance().increaseActionCnt(isGroupReplyWriting ? 12050 : 12040);
			hideAllAttachPopup();
			mTalkState.getTalkActivity().getActionProcessor().performStickerSendAction(item, false);
		}
		
		@Override
		public void onMyStickerSelected(AirMySticker item, boolean isGroupReplyWriting) {
			ActionStatManager.getInstance().increaseActionCnt(30006);
			hideAllAttachPopup();
			mTalkState.getTalkActivity().getActionProcessor().performMyStickerSendAction(item, false);
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			boolean handled = false;
			// The key action is not checked, so with enter-to-send on, both key-down and key-up
			// call send; the second call finds the box empty and sends nothing. With it off, Enter
			// is left to the edit box's default handling.
			if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				
				if (mTalkState.useEnterKeyToSend()) {
					sendInputMessage();
					handled = true;
				} 
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_TAB && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mSendButton.getVisibility() == View.VISIBLE) {
					mSendButton.requestFocus();
				}
				handled = true;
			}
			
			return handled;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch event hides the activity's bars, not only the first touch.
			mTalkState.getTalkActivity().getUI().hideAllBar();
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Reply keywords are suggested only when the box is empty; if the adapter is empty
				// or missing, the current keywords are left unchanged.
				if(ValidationUtils.isEmpty(mMessageEditBox.getText().toString()))
				{
					TalkAdapter adapter = mTalkState.getTalkActivity().getUI().getAdapter();
					
					if(adapter != null && adapter.getCount() > 0)
					{
						AirMessage message = adapter.getItem(adapter.getCount()-1);
						
						// 마지막으로 받은 스티커의 답장 키워드를 제안한다
						if(message != null && message.isReceivedMessage() && message.getAttachType().intValue() == 21) {
							try
							{
								JSONObject stickerJson = new JSONObject(message.getAttachMetadata());
                                AirSticker sticker = AirStickerManager.getInstance().getSticker(JsonUtil.getString(stickerJson, "image"));
                                String[] replyKeywords = null;
                                if (sticker != null) {
                                	replyKeywords = sticker.getReplyKeywords();
                                }
                                if (replyKeywords == null || replyKeywords.length <= 0) {
                                	String replyKeyword = JsonUtil.optString(stickerJson, "replyKeyword", "");
                                	if (!ValidationUtils.isEmpty(replyKeyword)) {
                                		replyKeywords = replyKeyword.split(",");
                                	}
                                }
								if(replyKeywords != null && replyKeywords.length > 0)
								{
									mMessageEditBox.setReplyKeywords(replyKeywords);
								}
								else
									mMessageEditBox.resetReplyKeywords(false);
							}catch(JSONException e){
							}
						}
						else
							mMessageEditBox.resetReplyKeywords(false);
					}
				}
				else
					mMessageEditBox.resetReplyKeywords(false);
			}
				
			// Returning false lets the edit box still handle the touch, such as placing the
			// cursor.
			return false;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Whitespace-only text counts as empty: "   " hides the send button and shows the pen
			// icon.
			boolean isEnabled = ((s != null) && (ValidationUtils.isEmpty(s.toString().trim()) == false));
			
			if (isEnabled) {
				mSendButton.setVisibility(View.VISIBLE);
				mWriteIcon.setVisibility(View.GONE);
			} else {
				mSendButton.setVisibility(View.GONE);
				mWriteIcon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Text can change before applyState has supplied a state, such as when the layout
			// restores saved text.
			if (mTalkState == null) return;
			
			mOnTypingCounter++;

			// 30번 입력마다 타이핑 알림을 보낸다
			if(mOnTypingCounter % 30 == 1)
			{
				DaumOnPrivateManager dopm = mTalkState.getTalkActivity().getDaumOnPrivateManager();
				if(dopm != null){
					dopm.sendTypingNotification();
				}
			}

			// This runs on every change, so the lock and the receiver registration are re-applied
			// on each keystroke; clearing the text releases both.
			if (s != null && s.length() > 0) {
				mTalkState.getTalkActivity().getUI().getListView().setLockListHeightForSlideAnimation(true);
				mTalkState.getSharedMembers().broadcastReceiverManager.registerDaumOnKeepAliveBroadcastReceiver();
			} else {
				mTalkState.getTalkActivity().getUI().getListView().setLockListHeightForSlideAnimation(false);
				mTalkState.getSharedMembers().broadcastReceiverManager.unregisterDaumOnKeepAliveBroadcastReceiver();
			}
		}
	}

	public void setSelectedSenderMode(String pkKey) {
		// Clearing the mode drops the forced flag and reapplies the state, which may still keep
		// the wall down if the chat is not answerable.
		if (ValidationUtils.isEmpty(pkKey)) {
			mForcedScreenWall = false;
			
			applyState(mTalkState);
			mMessageEditBox.requestFocus();
		} else {
			// The flag is set before the wall is pulled down so that a later applyState cannot
			// lift it.
			mForcedScreenWall = true;
			
			String textForWall = getContext().getString(R.string.alert_back_for_show_only_selected_sender);		
			pullDownScreenWall(textForWall);
		}
	}
	
	public void release() {
		// Only the media sheet is released; the content popup is not touched here.
		if (mTalkMediaSheepPopup != null) {
			mTalkMediaSheepPopup.release();
		}
	}
}
