/*
 * Sends one message to several recipients at once. The key passed in GPKKEY becomes a recipient
 * list, which is shown in a list above a text box that has a file attach popup and a content
 * attach popup. A message this screen sends, whether typed, picked from an attach menu, returned
 * through onActivityResult or forwarded from the launching intent, ends in broadcastMessage,
 * broadcastMedia or broadcastSecretMedia, and each of those starts a BroadcastTask subclass. Media
 * tasks first prepare and upload the file to get a media key; then every task posts the message
 * once for all recipients through MessageDao and stores one local copy per recipient. Running
 * tasks share mProgressDialog and mRunningTaskCount, and a retryable failure opens MessagePopup,
 * whose answer comes back under request code 4120.
 */
package net.daum.android.air.activity.talk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.friends.GroupEditPopup;
import net.daum.android.air.activity.map.ShareLocationActivity;
import net.daum.android.air.activity.multimedia.AudioRecorderDialog;
import net.daum.android.air.activity.talk.media.SendMediaActivity;
import net.daum.android.air.activity.talk.secret.SecretMessageActivity;
import net.daum.android.air.activity.talk.ui.MessageEditText;
import net.daum.android.air.activity.talk.ui.TalkContentAttachMenuPopup;
import net.daum.android.air.activity.talk.ui.mediaSheet.TalkFileAttachMenuView;
import net.daum.android.air.activity.talk.ui.mediaSheet.TalkMediaSheetPopup;
import net.daum.android.air.activity.talk.vcard.PreviewVcardActivity;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirGiftManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirCharcon;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirSecretMessage;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.domain.User;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.voip20.AirVoipCallManager;

/**
 * Needs a non-empty GPKKEY extra, or onCreate finishes at once. The three static invoke helpers
 * always set that extra and FLAG_ACTIVITY_CLEAR_TOP, so reopening this screen over an existing
 * instance in the task clears the activities above it.
 */
public final class TalkBroadcastActivity extends BaseActivity {
	
	private static final String TAG = TalkBroadcastActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	/**
	 * Recipient keys parsed from GPKKEY. For a group key the current user's key is removed; any
	 * other key becomes a one-element array. This is null when the group key holds nobody besides
	 * the current user, or when either key is empty. The adapter, the menu actions and every
	 * task's doInBackground read it.
	 */
	private String[] mRecipientsArray;
	
	private View mFileAttachButton; 
	private View mContentAttachButton;
	private ImageView mSearchButton;
	private View mSendButton;
	private View mWriteIcon;
	private MessageEditText mMessageEditBox;
	private TalkMediaSheetPopup mTalkMediaSheetPopup;
	private TalkContentAttachMenuPopup mContentAttachMenuPopup;
	
	/**
	 * Null whenever no broadcast task is running. onDestroy also dismisses it and resets it to
	 * null.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Number of tasks between onPreExecute and onPostExecute. Both callbacks run on the main
	 * thread, so the count only changes there. It decides when the shared dialog closes and
	 * whether a successful task may finish the activity.
	 */
	private int mRunningTaskCount;
	
	/**
	 * Opens the screen for the recipients encoded in gpkKey, with nothing queued to send.
	 */
	public static void invokeActivity(Activity activity, String gpkKey) {
		Intent intent = new Intent(activity.getApplicationContext(), TalkBroadcastActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("GPKKEY", gpkKey);
		activity.startActivity(intent);
	}
	
	/**
	 * After setup, forwardIfNeeded sees INVOKE_WITH_MESSAGE, and forwardByMessage re-stamps
	 * message for the current user before broadcasting it.
	 */
	public static void invokeActivityWithMessage(Activity activity, String gpkKey, AirMessage message) {
		Intent intent = new Intent(activity.getApplicationContext(), TalkBroadcastActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("INVOKE_WITH_MESSAGE", true);
		intent.putExtra("GPKKEY", gpkKey);
		intent.putExtra("MESSAGE", message);
		activity.startActivity(intent);
	}	
	
	/**
	 * Retargets the caller's intent, or a new empty one, at this class while keeping its data and
	 * extras, so forwardByIntent can parse shared content from it. setFlags replaces any flags the
	 * intent already carried.
	 */
	public static void invokeActivityWithIntent(Activity activity, String gpkKey, Intent intent) {
		if (intent == null) {
			intent = new Intent();
		}
		
		intent.setClass(activity.getApplicationContext(), TalkBroadcastActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("GPKKEY", gpkKey);
		intent.putExtra("INVOKE_WITH_INTENT", true);
		activity.startActivity(intent);
	}
	
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        
		// increase action stat count.
		ActionStatManager.getInstance().increaseActionCnt(17203);
		
		// The layout must be set before initView looks up views, and wireUpControls relies on the
		// fields initView fills. forwardIfNeeded runs last because forwarded sends start tasks
		// that show a dialog over this window and read mRecipientsArray.
		if (initialize()) {
			setContentView(R.layout.talk_broadcast_main);
			
	        initView();
	        wireUpControls();
	        decorate();
	        requestFocus();
	        
	        forwardIfNeeded();
		}
		else {
			finish();
		}
    }
	
	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		// Dismissing here keeps a still-showing dialog from outliving the activity window. Errors
		// from a dialog whose window is already gone are ignored.
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (final Exception e) {}
			mProgressDialog = null;
		}
		
		if (isAttachMenuPopupShowing()) {
			hideAllAttachMenuPopup();
		}
		super.onDestroy();
	};
	
	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results come from the attach commands below, the vCard flow and the retry popup. Each
		// message that arrives is handed to its own task.
		switch (requestCode) {
		
		// Relays a nested launch. The result carries another intent in EXTRA_INTENT and the
		// request code to use for it in REQUEST_CODE. With the default of -1,
		// startActivityForResult delivers no result back here.
		case 403:
			if( data != null && resultCode == Activity.RESULT_OK) {
				Intent intent = data.getParcelableExtra(Intent.EXTRA_INTENT);
				if (intent != null) {
					startActivityForResult( intent, data.getIntExtra("REQUEST_CODE", -1));
				}
			
			}
			break;
			
		// Results of captureImage, pickImage, captureVideo and pickVideo, which all pass through
		// SendMediaActivity.
		case 4097:
		case 4098:
		case 4100:
		case 4101:

				if (resultCode == RESULT_OK) {

					// A multi-select returns MULTIPLE_MESSAGES, and each entry gets its own upload
					// task. Otherwise the single MESSAGE extra is used.
					@SuppressWarnings("unchecked")
					ArrayList<AirMessage> lists = data.getParcelableArrayListExtra("MULTIPLE_MESSAGES");
					
					if (lists != null) {
						for (AirMessage item : lists) {
							broadcastMedia(item);
						}						
					}
					else {
						AirMessage message = data.getParcelableExtra("MESSAGE");
						broadcastMedia(message);
					}

				}
			
			break;
			
		// Result of pickCommonFile. The picked content URI is resolved to a local file path, then
		// the MIME type and the file extension are reconciled before the message is built.
		case 502:
			if (resultCode == RESULT_OK) {
				Uri selectedFileUri = data.getData();
				String selectedSdCardFilePath 
					= FileUtils.convertImageContentUriToFilePath(this, selectedFileUri, FileUtils.generateAudioFilePath());				
				String selectedFileType = data.getType();
				
				// With no MIME type in the result, the type is looked up from the lower-cased text
				// after the last dot. An unknown extension leaves it null, and the file is then
				// sent as a generic file.
				if(ValidationUtils.isEmpty(selectedFileType)){
					int dotIndex = selectedSdCardFilePath.lastIndexOf('.');
					String ext = selectedSdCardFilePath.substring(dotIndex + 1);
					if (!ValidationUtils.isEmpty(ext)) {
						ext = ext.toLowerCase();
						MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
						selectedFileType = mimeTypeMap.getMimeTypeFromExtension(ext);
					}
				}
				else {
					// When the result has a MIME type whose usual extension differs from the
					// file's, the file is renamed to carry that extension. For example, type
					// image/png with path /x/a.jpg gives ext png, so the file becomes /x/a.png and
					// the path follows it.
					MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
					String ext = mimeTypeMap.getExtensionFromMimeType(selectedFileType);
					int dotIndex = selectedSdCardFilePath.lastIndexOf('.');
					String extp = selectedSdCardFilePath.substring(dotIndex + 1);
					if(ext != null && !ext.equalsIgnoreCase(extp)){
						// a path without any extension keeps its whole name
						String basePath = dotIndex != -1 ? selectedSdCardFilePath.substring(0, dotIndex) : selectedSdCardFilePath;
						String newSelectedSdCardFilePath = basePath + '.' + ext;
						File f1 = new File(selectedSdCardFilePath);
						File f2 = new File(newSelectedSdCardFilePath);
						f1.renameTo(f2);
						selectedSdCardFilePath = newSelectedSdCardFilePath;
					}
				}
				
				if(!ValidationUtils.isEmpty(selectedSdCardFilePath)){
					
					final File file = new File(selectedSdCardFilePath);
					// Files of 209715200 bytes or more are refused with a toast, and the break
					// leaves the switch without sending.
					if(file != null && file.length() >= 209715200L){
						AirToastManager.showToastMessageCustom(R.string.error_message_file_size_exceeded, Toast.LENGTH_LONG);
						break;	
					}
					
					// The display name is the last path segment, URL-decoded so that a%20b.txt
					// shows as a b.txt. On a decoding error the raw segment is kept.
					String originFileName = selectedSdCardFilePath.substring(selectedSdCardFilePath.lastIndexOf("/")+1, selectedSdCardFilePath.length());
					try {
						originFileName = URLDecoder.decode(originFileName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					} catch (IllegalArgumentException e) {
					e.printStackTrace();
					}
					
					AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
					AirMessage message;				
					// Types starting with image/ go out as attach type 1, which
					// BroadcastMediaMessageTask rotates and crops before upload. Anything else
					// goes out as type 6 with the message_view_pc_only text as content.
					if( !ValidationUtils.isEmpty(selectedFileType) && selectedFileType.startsWith("image/")){
						message = AirMessage.buildMediaMessageForSend(
																			preferenceManager.getPkKey(),
																			null,
																			Uri.fromFile(file).toString(),
																			1,
																			preferenceManager.getClientSequence(), 
																			originFileName);
					}else{
						message = AirMessage.buildMediaMessageForSend(
																			preferenceManager.getPkKey(),
																			null,
																		    Uri.fromFile(file).toString(),
																			6,
																			preferenceManager.getClientSequence(), 
																			originFileName);
						message.setContent(getResources().getString((R.string.message_view_pc_only)));
					}
					broadcastMedia(message);
				} else {
					break;						
				}
			}
			break;
	
		// Result of captureAudio. The recording arrives as a ready message that still needs
		// uploading.
		case 4103:
			if (resultCode == RESULT_OK) {
				AirMessage message = data.getParcelableExtra("MESSAGE");
				broadcastMedia(message);
			}
			break;
			
		// Result of takeLocation. A location carries no file, so it goes straight to the text
		// task.
		case 4104:
			if (resultCode == RESULT_OK) {
				AirMessage message = data.getParcelableExtra("MESSAGE");
				broadcastMessage(message);
			}
			break;
		// Result of sendSecretMsg. The display time and text are wrapped into attach metadata of a
		// secret message, which needs no upload. A missing time falls back to
		// AirSecretMessage.TIME_DEFAULT_SEC.
		case 4352:
			if (resultCode == RESULT_OK) {
					int showTime = data.getIntExtra("SECRET_SHOW_TIME", AirSecretMessage.TIME_DEFAULT_SEC);
					String content = data.getStringExtra("SECRET_SHOW_MESSAGE");
							
					AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
					AirMessage message = AirMessage.buildSecretMessageForSend(
							preferenceManager.getPkKey(), null, null, 
							AirSecretMessage.buildTextAttachMetaData(showTime, content),
							preferenceManager.getClientSequence(), null);
					broadcastMessage(message);
			}
			break;
		// Result of pickSecretImage. Each picked image goes through the secret-media task, which
		// uploads it and attaches the returned key.
		case 4353:
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<AirMessage> lists = data.getParcelableArrayListExtra("MULTIPLE_MESSAGES");
				
				if (lists != null) {
					for (AirMessage item : lists) {
						broadcastSecretMedia(item);
					}						
				}
				else {
					AirMessage message = data.getParcelableExtra("MESSAGE");
					broadcastSecretMedia(message);
				}
			}
			break;
		// Choice from the vCard menu opened by pickContactInfo. Id 0 opens the preview directly
		// with type 0. Id 1 first picks a contact from the address book under 4116. Ids equal the
		// positions in send_vcard_menu_list.
		case 4115:
			if (resultCode == RESULT_OK) {
				int seletedId = data.getIntExtra("context_menu_selected_id", -1);
				switch(seletedId) {
					case 0: {
						Intent intent = new Intent(this,  PreviewVcardActivity.class);
						intent.putExtra("PREVIEW_VCARD_TYPE", seletedId);
						startActivityForResult(intent, 4117);
					}
					break;
					
					case 1: {
						try {
							Intent contactIntent = new Intent(Intent.ACTION_PICK);
							contactIntent.setData(ContactsContract.Contacts.CONTENT_URI);
							startActivityForResult(contactIntent, 4116);
						}
						catch (ActivityNotFoundException exception) {
							AirToastManager.showToastMessageCustom(R.string.error_toast_not_exist_pick_contacts, Toast.LENGTH_SHORT);
						}
					}
					break;
				}

			}
			break;
		// The picked contact's URI goes to the preview with type 1, and the preview answers under
		// 4117.
		case 4116 :
			if (resultCode == RESULT_OK) {
				
				Intent intent = new Intent(this,  PreviewVcardActivity.class);
				intent.setData(data.getData());
				intent.putExtra("PREVIEW_VCARD_TYPE", 1);
				startActivityForResult(intent, 4117);
			
			}
			break;
		// A vCard message from either preview path is sent through the media task.
		case 4117: {
			if (resultCode == RESULT_OK) {
				AirMessage message = data.getParcelableExtra("MESSAGE");
				broadcastMedia(message);
			}
		}
		break;
		// Only refreshes menu 2 of the content attach popup; nothing is sent.
		case 4118:
		case 4119: {
			if (resultCode == RESULT_OK) {
				mContentAttachMenuPopup.refreshMenu(2);
			}
			break;
		}
		// Answer of the retry popup that BroadcastTask opens after a failure. Confirming resends
		// the returned message: one with a local attachment URI goes through the media task again,
		// otherwise through the text task. Declining closes the screen.
		case 4120:
		{
			if (resultCode == RESULT_OK) {
				AirMessage message = data.getParcelableExtra("MESSAGE");
				
				if (message != null) {
					if (!ValidationUtils.isEmpty(message.getAttachLocalUri())) {
						broadcastMedia(message);
					}
					else {
						broadcastMessage(message);
					}
				}
			}
			else {
				finish();
			}
		}
		break;
		
		default:
			break;
		}
	}

	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// The first back press only closes an open attach popup; the next one leaves the screen.
		if (isAttachMenuPopupShowing()) {
			hideAllAttachMenuPopup();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 86 and 95 are matched in onMenuItemSelected, and 86 is looked up again in
		// onPrepareOptionsMenu.
		menu.add(0, 86, 1, R.string.make_group).setIcon(getThemeDrawable(R.drawable.theme_option_menu_make_group_icon));
		menu.add(0, 95, 2, R.string.menu_edit_recipients).setIcon(getThemeDrawable(R.drawable.theme_option_menu_chatroom_addfriend_icon));
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Make group is enabled only when AirGroupManager has no group under this key. buildGpkKey
		// includes the current user here, so the lookup uses the full member set.
		String gpkKey = buildGpkKey(mRecipientsArray, true);
		AirGroup group = AirGroupManager.getInstance().getGroup(gpkKey);
		MenuItem item = menu.findItem(86);
		
		if (group == null) {
			item.setEnabled(true);
		}
		else {
			item.setEnabled(false);
		}
		
		// Always true here, since onCreateOptionsMenu added two items.
		return menu.size() > 0;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 86:
			performMakeGroupMenuClickAction();
			break;
		case 95:
			performEditBroadcastRecipientsMenuClickAction();
			break;
		}
		return true;
	}

	/**
	 * Succeeds only when the launching intent has a non-empty GPKKEY. mRecipientsArray may still
	 * end up null for a group key with no other members.
	 */
	private boolean initialize() {
		boolean result = false;
		
		String gpkKey = getIntent().getStringExtra("GPKKEY");
		if (!ValidationUtils.isEmpty(gpkKey)) {
			mRecipientsArray = parseGpkKey(gpkKey);
			result = true; 
		}
		
		return result;
	}
	
	private void initView() {
		ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout) this.findViewById(R.id.body);
		bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_bg));
		
		ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
		
		ListView listView = (ListView) this.findViewByIdWithRules(R.id.recipientsListView, ruleList);
		// The default theme uses the opaque default list color as scroll cache hint. Other themes
		// use transparent, so their own background stays visible while the list scrolls.
		if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
			listView.setCacheColorHint(this.getResources().getColor(R.color.default_list_bg));
		}
		else {
			listView.setCacheColorHint(getResources().getColor(R.color.transparent));
		}
		listView.setAdapter(new RecipientsAdapter(mRecipientsArray));
		// Touching the list hides the keyboard, both attach popups and the suggest panel.
		// Returning false lets the list still handle the touch itself.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeypad();
				hideAllAttachMenuPopup();
				mMessageEditBox.hideSuggestPanel();
				
				return false;
			}
		});
				
		findViewByIdWithTextColor(R.id.headerTitle, R.color.theme_common_list_section_font_color ,R.drawable.theme_common_list_section_bg);

		View messagePanel = findViewByIdWithBackground(R.id.send_message_panel, R.drawable.theme_chatroom_input_bar_bg);
		
		// These lookups only apply theme backgrounds and colors. wireUpControls looks the same ids
		// up again from the activity root before attaching listeners.
		mFileAttachButton = messagePanel.findViewById(R.id.attachButton);
		mContentAttachButton = messagePanel.findViewById(R.id.contentButton);
		mSendButton = messagePanel.findViewById(R.id.sendButton);
		
		findViewByIdWithBackground(mFileAttachButton, 
				R.id.media_button_inner, R.drawable.theme_chatroom_media_button_bg);		
		findViewByIdWithBackground(mContentAttachButton, 
				R.id.emoticon_button_inner, R.drawable.theme_chatroom_emoticon_button_bg);
		AirCustomThemeManager.getInstance().findViewByIdWithTextColorState(mSendButton, 
				R.id.send_button_inner, R.drawable.theme_chatroom_send_button_font_color, R.drawable.theme_chatroom_send_button_bg);
		
		View inputField = findViewByIdWithBackground(R.id.input_filed_bg, R.drawable.theme_chatroom_input_field_bg);
		mMessageEditBox = (MessageEditText) inputField.findViewById(R.id.messageEditBox);
		mWriteIcon =  AirCustomThemeManager.getInstance().findViewByIdWithBackground(inputField, 
				R.id.write_icon, R.drawable.theme_chatroom_input_field_pen_icon); 
	}
	
	private void wireUpControls() {
		// Enter sends only when the send-by-enter preference is on; otherwise the key falls
		// through to the edit box. Tab is always consumed, and on key down it moves focus to the
		// send button when that button is visible.
		mMessageEditBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if(AirPreferenceManager.getInstance().getSendMessageByEnter()) {
						mSendButton.performClick();
						result = true;
					}
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_TAB && event.getAction() == 0) {
					if (mSendButton.getVisibility() == View.VISIBLE) {						
						mSendButton.requestFocus();
					}
					result = true;
				}
				
				return result;
			}
		});
		
		// The keyboard's Done action sends the same way the send button does.
		mMessageEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mSendButton.performClick();
					result = true;
				}
				
				return result;
			}
		});
		
		// for getting action performed by suggest panel
		mMessageEditBox.setActionListener(new MessageEditText.ActionListener() {
			
			@Override
			public void onStickerSelected(AirSticker item, boolean isReplyStick) {
				hideAllAttachMenuPopup();
				broadcastStickerMessage(item);
			}
			
			@Override
			public void onMyStickerSelected(AirMySticker item,
					boolean isShowRecentSticker) {
				hideAllAttachMenuPopup();
				broadcastMyStickerMessage(item);
			}
		});
		
		// Swaps the send button and the pen icon. The button shows only while the text is
		// non-empty after trimming, so spaces alone keep the pen icon.
		mMessageEditBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				boolean isEnable = false; 
				
				if (s != null ) { 
					isEnable = !ValidationUtils.isEmpty(s.toString().trim());
				}
	
				if (isEnable) {
					mSendButton.setVisibility(View.VISIBLE);
					mWriteIcon.setVisibility(View.GONE);
				}
				else {
					mSendButton.setVisibility(View.GONE);
					mWriteIcon.setVisibility(View.VISIBLE);
				}
			}
		});

		mFileAttachButton = findViewById(R.id.attachButton);
		// Each attach button toggles its own popup. Opening either popup hides the other first.
		mFileAttachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFileAttachMenuPopupShowing()) {
					hideFileAttachMenuPopup();
				} else {
					showFileAttachMenuPopup();
				}
			}
		});

		mContentAttachButton = findViewById(R.id.contentButton);
		mContentAttachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isContentAttachMenuPopupShowing()) {
					hideContentAttachMenuPopup();
				} else {
					showContentAttachMenuPopup();
				}
			}
		});
					
		mSendButton = findViewById(R.id.sendButton);
		mSendButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The box is cleared only after the text is handed to a task, and focus returns to
    			// it for the next message.
    			if ( hasGotUserTypedMessage()) {
    				hideAllAttachMenuPopup();
    				broadcastTextMessage(getUserTypedMessage());					
					mMessageEditBox.setText("");
					if (!mMessageEditBox.isFocused()) {
						mMessageEditBox.requestFocus();
					}
    			}
    		}
    	});
		// Mirrors focus into the selected state, so the button's state drawable highlights when
		// Tab moves focus onto it.
		mSendButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setSelected(hasFocus);
			}
		});
		
		mSearchButton = (ImageView) findViewById(R.id.searchButton);
		// Visibility follows the mobile web search preference; the listener is attached either
		// way.
		if (AirPreferenceManager.getInstance().getMobileWebSearchEnable()) {
			mSearchButton.setVisibility(View.VISIBLE);
		} else {
			mSearchButton.setVisibility(View.GONE);
		}
		
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With text typed, that text is URL-encoded as UTF-8 into the search query and the
				// box is cleared. With an empty box, the plain mobile page opens instead.
				if ( hasGotUserTypedMessage()) {
					try {
    					String text = URLEncoder.encode(getUserTypedMessage(), "UTF-8");
    					hideAllAttachMenuPopup();
    					mMessageEditBox.setText("");
    					LinkifyWrappingActivity.invokeActivity(TalkBroadcastActivity.this, getString(R.string.title_daum), "http://m.search.daum.net/search?q=" + text);	
					} catch (UnsupportedEncodingException e) {}
				} else {
					LinkifyWrappingActivity.invokeActivity(TalkBroadcastActivity.this, getString(R.string.title_daum), "http://m.daum.net");
				}
			}
		});
	}

	private void decorate() {
		// Title is the broadcast label followed by the recipient count: three recipients give
		// label(3), and a null array shows (0).
		setHeaderTitle(
				new StringBuilder(getResources().getString(R.string.label_send_broadcast))
				.append(String.format("(%d)", mRecipientsArray != null ? mRecipientsArray.length : 0))
				.toString(), 
					1);
	}
	
	/**
	 * INVOKE_WITH_MESSAGE wins when both flags are set. With neither flag, nothing is sent.
	 */
	private void forwardIfNeeded() {
		if (getIntent().getBooleanExtra("INVOKE_WITH_MESSAGE", false)) {
			forwardByMessage();
		}
		else if (getIntent().getBooleanExtra("INVOKE_WITH_INTENT", false)) {
			forwardByIntent(getIntent());
		}
	}
	
	private void forwardByMessage() {
		AirMessage message = getIntent().getParcelableExtra("MESSAGE");
		if (message != null) {
			// initForForward re-stamps the message with the current user's key and a fresh client
			// sequence before the text task sends it to every recipient.
			message = AirMessage.initForForward(message, AirPreferenceManager.getInstance().getPkKey(), null, AirPreferenceManager.getInstance().getClientSequence(), true);
			broadcastMessage(message);
		}
	}
	
	private void sendFileContents(Intent intent, Pair<Integer, Integer> type) {
		boolean bHandled = false;
		// The media type from AirCustomSchemeManager selects the path. 0 sends text, 1 and 2 send
		// media, 6 sends a generic file, and 22 opens the vCard preview. Any other type, or a case
		// that finds no usable content, ends in the fault_data toast.
		int mediaType = AirCustomSchemeManager.getMediaType(intent, type);
		switch (mediaType) {
		case 0 :
			String talkContentInfo = AirCustomSchemeManager.parseUriToTextMessage(intent, type);
			if (!ValidationUtils.isEmpty(talkContentInfo)) {
				broadcastTextMessage(talkContentInfo);
				bHandled = true;
			}
			break;
		case 1:
		case 2: {
			String photo = AirCustomSchemeManager.parseUriToMediaFilename(intent, mediaType, type);
			if (!ValidationUtils.isEmpty(photo)) {
				final File file = new File(photo);
				// An oversized file gets its own toast and still counts as handled, so the
				// fault_data toast is not shown as well.
				if(file != null && file.length() >= 209715200L){
					AirToastManager.showToastMessageCustom(R.string.error_message_file_size_exceeded, Toast.LENGTH_LONG);	
				}else{								
					AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
					AirMessage message;				
					message = AirMessage.buildMediaMessageForSend(preferenceManager.getPkKey(),
																  null, photo, mediaType, preferenceManager.getClientSequence() );
					// For attach type 1, the flag makes the media task keep the source extension
					// for its upload copy and pass the flag to the rotation step.
					if (message != null && message.getAttachType().intValue() == 1) {
						message.setImageOriginFileUse(true);
					}
					broadcastMedia(message);
				}
				bHandled = true;
			}
			break;	
		}					
		case 6: 
		{
			String filePath = AirCustomSchemeManager.parseUriToMediaFilename(intent, mediaType, type);
			if (!ValidationUtils.isEmpty(filePath)) {
				final File file = new File(filePath);
				if(file != null && file.length() >= 209715200L){
					AirToastManager.showToastMessageCustom(R.string.error_message_file_size_exceeded, Toast.LENGTH_LONG);	
				}else{
					AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
					AirMessage message;				
					// Generic files carry their last path segment as file name and the
					// message_view_pc_only text as content, the same as files picked through
					// onActivityResult.
					message = AirMessage.buildMediaMessageForSend(preferenceManager.getPkKey(),
																  null, filePath, mediaType,
																  preferenceManager.getClientSequence(),
																  filePath.substring(filePath.lastIndexOf("/")+1, filePath.length()));
					message.setContent(getResources().getString((R.string.message_view_pc_only)));
					broadcastMedia(message);
				}
				bHandled = true;
			}
			break;
		}
		case 22: {
			// A vCard needs external storage. Without it, this toast replaces the fault_data one.
			if(!ValidationUtils.canUseSdcard()) {
				AirToastManager.showToastMessageCustom(R.string.error_message_sdcard_is_not_mounted, Toast.LENGTH_LONG);
				bHandled = true;
				break;
			}
			
			Uri fileUri = AirCustomSchemeManager.parseUriToVCardFileUri(intent, type);
			if( fileUri != null) {
				Intent sendIntent = new Intent(this, PreviewVcardActivity.class);
				sendIntent.setData(fileUri);
				sendIntent.putExtra("PREVIEW_VCARD_TYPE", 1);
				startActivityForResult(sendIntent, 4117);
				bHandled = true;
			}
			break;
		}	
		default:
			break;
		}
		
		if (!bHandled) {
			AirToastManager.showToastMessageCustom(R.string.fault_data, Toast.LENGTH_LONG);
		}
	}
	
	private void sendMapContents(Intent intent, Pair<Integer, Integer> type) {
		boolean bHandled = false;
		
		// The parsed result holds a text and a flag in first and two numbers in second. Only a set
		// flag produces a location message.
		Pair<Pair<String,Boolean> , Pair<Double, Double> > mapReturn =  AirCustomSchemeManager.parseUriToMapContents(intent, type);
		if( mapReturn != null) {
			// Any exception while building or sending is swallowed and reported through the
			// fault_data toast below.
			try {
				if(mapReturn.first.second) {
					AirMessage sendMsg = AirMessage.buildLocationMessageForSend(AirPreferenceManager.getInstance().getPkKey(),
							null, mapReturn.first.first, mapReturn.second.first,
							mapReturn.second.second,
							AirPreferenceManager.getInstance().getClientSequence()
							);
					broadcastMessage(sendMsg);
					bHandled = true;
					
				}
			} catch(Exception e){}
		}

		if (!bHandled) {
			AirToastManager.showToastMessageCustom(R.string.fault_data, Toast.LENGTH_LONG);
		}
		
	}
	
	// from common intent scheme data
	private void forwardByIntent(Intent intent) {
		if (intent != null) {
			// type.first picks the kind of shared content, and for kind 3 type.second narrows it.
			// Kind 2 is sent as text directly. Kinds not listed are ignored without any message.
			Pair<Integer, Integer> type = AirCustomSchemeManager.getType(intent);
			switch (type.first) {
			case 1 : {
    			sendFileContents(intent, type);
				break;
			}
			case 2 : {
				String smsInfo = AirCustomSchemeManager.parseUriToTextMessage(intent, type);
				broadcastTextMessage(smsInfo);
				break;
			}
			case 3: {
				switch(type.second) {
				case 11:
					sendFileContents(intent, type);
					break;
				
				case 12:
					sendMapContents(intent, type);
					break;
					
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}
	/** Event Handler section ************************************************************************************************/

	private void performMakeGroupMenuClickAction() {
		// The key includes the current user, so the count checked against 3 is taken from a key
		// that holds the current user as well as the recipients.
		String sortedGpkKey = buildGpkKey(mRecipientsArray, true);
		if (!ValidationUtils.isEmpty(sortedGpkKey)) {
			if(ValidationUtils.getMemberCountInGroupTalk(sortedGpkKey) < 3) {
				showMessage(R.string.error_title_group_update
						, R.string.error_message_group_member_at_least_2);
			}
			else {
				GroupEditPopup.invokeActivity(this, sortedGpkKey);
			}
		}
	}

	
	private void performEditBroadcastRecipientsMenuClickAction() {
		// The recipient picker gets the key without the current user.
		String gpkKeyExceptMe = buildGpkKey(mRecipientsArray, false);
		PickRecipientsActivity.invokeActivityToEditBroadcastRecipients(this, gpkKeyExceptMe);
	}
	
	/** Inner Class section ************************************************************************************************/
	private final class RowHolder {
		/**
		 * Caches the two text views of a recipient row. getView stores it as the row's tag, so
		 * recycled rows skip the lookups.
		 */
		public RowHolder(View row) {
			this.mNameField = (TextView) row.findViewById(R.id.nameField);
			this.mPhoneNumberField = (TextView) row.findViewById(R.id.phoneNumberField);
		}
		
		public TextView mNameField;
		public TextView mPhoneNumberField;
	}
	
	private boolean hasGotUserTypedMessage()
	{
		return getUserTypedMessage().length() > 0;
	}
	
	private String getUserTypedMessage() {
		return mMessageEditBox.getText().toString();
	}

	/** Attach Menu Popup section ************************************************************************************************/
	
	public boolean isFileAttachMenuPopupShowing() {
		// False until showFileAttachMenuPopup first builds the sheet.
		if (mTalkMediaSheetPopup != null) {
			return mTalkMediaSheetPopup.isShowing();
		} else {
			return false;
		}
	}
	
	public boolean isContentAttachMenuPopupShowing() {
		if (mContentAttachMenuPopup != null) {
			return mContentAttachMenuPopup.isShowing();
		} else {
			return false;
		}
	}
	
	public boolean isAttachMenuPopupShowing() {
		return isFileAttachMenuPopupShowing() || isContentAttachMenuPopupShowing();
	}
	
    public void showFileAttachMenuPopup() {
    	hideContentAttachMenuPopup();	// 상호작용

		// The sheet and its handler are built once and reused. The handler supplies the menu rows
		// and carries out the chosen item.
		if (mTalkMediaSheetPopup == null) {
			TalkMediaSheetPopup.MediaSheetActionHandler mediaSheetActionHandler = new TalkMediaSheetPopup.MediaSheetActionHandler() {

				@Override
				public  ArrayList<ArrayList<Integer>> initFileAttachMenuItems() {
					ArrayList<ArrayList<Integer>> result = new ArrayList<ArrayList<Integer>>();

					ArrayList<Integer> line1 = new ArrayList<Integer>();
					boolean isOnlyOtherServiceUser = false;

					// isOnlyOtherServiceUser ends up true only when every recipient is a known
					// PC-only user, as decided by isNonPcOnlyUserExist.
					if (!isNonPcOnlyUserExist()) {
						isOnlyOtherServiceUser = true;
					}
					line1.add(TalkFileAttachMenuView.ITEM_ID_SELECT_PICTURE);
					line1.add(TalkFileAttachMenuView.ITEM_ID_TAKE_PICTURE);
					line1.add(TalkFileAttachMenuView.ITEM_ID_SELECT_VIDEO);
					line1.add(TalkFileAttachMenuView.ITEM_ID_TAKE_VIDEO);
					
					result.add(line1);

					ArrayList<Integer> line2 = new ArrayList<Integer>();
					line2.add(TalkFileAttachMenuView.ITEM_ID_VOICE_MSG);
					line2.add(TalkFileAttachMenuView.ITEM_ID_VCARD);
					// Location and gift appear only when domestic functions are enabled. Gift also
					// needs at least one recipient who is not PC-only.
					if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
						line2.add(TalkFileAttachMenuView.ITEM_ID_LOCATION);
					}					
					line2.add(TalkFileAttachMenuView.ITEM_ID_COMMON_FILE);
			
					if (AirLocaleManager.getInstance().isDomesticFunctionEnabled() 
							&& !isOnlyOtherServiceUser) {
						// 다른 서비스 사용자와 채팅 할 경우 선물보내기 버튼을 보여주지 않음
						line2.add(TalkFileAttachMenuView.ITEM_ID_GIFT);
					}
					
					result.add(line2);
					
					ArrayList<Integer> line3 = new ArrayList<Integer>();
					line3.add(TalkFileAttachMenuView.ITEM_ID_POP_CHAT);
					line3.add(TalkFileAttachMenuView.ITEM_ID_POP_PHOTO);
					result.add(line3);	
					
					ArrayList<Integer> line4 = new ArrayList<Integer>();
					line4.add(TalkFileAttachMenuView.ITEM_ID_MYSTICKER);
					
					result.add(line4);
					
					return result;
				}
				

				@Override
				public void doFileAttachMenuAction(int type) {
					switch (type) {
					case TalkFileAttachMenuView.ITEM_ID_TAKE_PICTURE:
						// Taking a picture is refused with a toast while a VoIP call is connected
						// with its UI showing.
						if (AirVoipCallManager.getIsVoipConnectedWithUIVisible() == false) {
							captureImage();
						} else {
							AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);
						}
						break;
					case TalkFileAttachMenuView.ITEM_ID_SELECT_PICTURE:
						pickImage();
						break;
					case TalkFileAttachMenuView.ITEM_ID_COMMON_FILE:
						pickCommonFile();
						break;
					case TalkFileAttachMenuView.ITEM_ID_VOICE_MSG:
						captureAudio();
						break;
					case TalkFileAttachMenuView.ITEM_ID_LOCATION:
						takeLocation();
						break;
					case TalkFileAttachMenuView.ITEM_ID_SELECT_VIDEO:
						pickVideo();
						break;
					case TalkFileAttachMenuView.ITEM_ID_TAKE_VIDEO:
						captureVideo();
						break;
					case TalkFileAttachMenuView.ITEM_ID_CLOUD:
						takeCloudFile();
						break;
					case TalkFileAttachMenuView.ITEM_ID_GIFT:
						sendGift();
						break;
					case TalkFileAttachMenuView.ITEM_ID_POP_CHAT:
						sendSecretMsg();
						break;
					case TalkFileAttachMenuView.ITEM_ID_VCARD:
						pickContactInfo();
						break;
					case TalkFileAttachMenuView.ITEM_ID_POP_PHOTO:
						pickSecretImage();
						break;
					case TalkFileAttachMenuView.ITEM_ID_MYSTICKER: {
						AirMyStickerManager.getInstance().gotoMyStickerApp(TalkBroadcastActivity.this);
						break;
					}
					}
				}

				@Override
				public void doQuickPhotoSendAction(
						ArrayList<String> filePathList) {
					// Quick send builds one image message per path, and a separate task uploads
					// and broadcasts each one.
					ArrayList<AirMessage> lists = new ArrayList<AirMessage>(10);
	
					for(String filePath : filePathList) {
						lists.add(AirMessage.buildMediaMessageForSend(
								AirPreferenceManager.getInstance().getPkKey(),
								null, filePath, 1,
								AirPreferenceManager.getInstance().getClientSequence()
								));
					}
					
					for (AirMessage item : lists) {
						broadcastMedia(item);
					}										
				}

			};
			
			mTalkMediaSheetPopup = new TalkMediaSheetPopup(this, mediaSheetActionHandler
					 , TalkMediaSheetPopup.InvokeType.FROM_TALK_BROADCAST_ACTIVITY );

			mTalkMediaSheetPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mFileAttachButton.setSelected(false);
				}
			});
		}
		// The sheet is a view inside R.id.body. Removing it first lets it be re-added as the top
		// child, since adding a view that already has a parent throws.
		ViewGroup parentView = (ViewGroup) findViewById(R.id.body);
		parentView.removeView(mTalkMediaSheetPopup);
		parentView.addView(mTalkMediaSheetPopup, parentView.getChildCount());
		mTalkMediaSheetPopup.show();
		mFileAttachButton.setSelected(true);
		hideKeypad();
	}
	
	public void hideFileAttachMenuPopup() {
		if (mTalkMediaSheetPopup != null) {
			// Dismiss errors are ignored, so this can be called whatever state the sheet is in.
			try {
				mTalkMediaSheetPopup.dismiss();
			} catch (Exception ex) {}
		}
	}
	
	public void showContentAttachMenuPopup() {
		hideFileAttachMenuPopup();		// 상호작용

		if (mContentAttachMenuPopup == null) {
			mContentAttachMenuPopup = new TalkContentAttachMenuPopup(this);
			mContentAttachMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mContentAttachButton.setSelected(false);
				}
			});
		}

		// The content popup lives under R.id.popup_parent and is re-added on top the same way. It
		// opens on the last attach type saved in preferences.
		ViewGroup parentView = (ViewGroup) findViewById(R.id.popup_parent);
		parentView.removeView(mContentAttachMenuPopup);
		parentView.addView(mContentAttachMenuPopup, parentView.getChildCount());
		mContentAttachMenuPopup.show(determineAttachMenuPopupType());
		mContentAttachButton.setSelected(true);
	}
	
	public void hideContentAttachMenuPopup() {
		if (mContentAttachMenuPopup != null) {
			try {
				mContentAttachMenuPopup.dismiss();
			}
			catch (Exception ex) {}
		}
	}
	
	/**
	 * Called from the touch, send, back and destroy paths. Each half does nothing when its popup
	 * was never built.
	 */
	public void hideAllAttachMenuPopup() {
		hideFileAttachMenuPopup();
		hideContentAttachMenuPopup();
	}
	
	public int determineAttachMenuPopupType() {
		return AirPreferenceManager.getInstance().getLastAttachType();
	}

	/** utility methods section ************************************************************************************************/
	
	private String[] parseGpkKey(String gpkKey) {
		String[] result = null;
		
		// A group key loses the current user's key and is split on commas. Any other key is
		// treated as a single recipient.
		if ( ValidationUtils.isGroupTalk( gpkKey ) ) {
			result = getGpkKeyExceptMeByList(gpkKey);
		}
		else { // 1:1 talk room
			result = new String[]{gpkKey};
		}
		
		return result;
	}
	
	private String[] getGpkKeyExceptMeByList(String gpkKey) {
		String[] result = null;
		String gpkKeyExceptMe = getGpkKeyExceptMe( gpkKey );
		if (!ValidationUtils.isEmpty(gpkKeyExceptMe)) {
			// substring(1) drops the leading character before splitting. For example, own key M
			// and gpkKey GM,A: GM,A becomes GA, then A, giving {A}.
			result = gpkKeyExceptMe.substring( 1 ).split( "," );			
		}
		return result;
	}
	
	private String getGpkKeyExceptMe(String gpkKey) {
		String result = null;
		String myPkKey = AirPreferenceManager.getInstance().getPkKey();
		
		if (!ValidationUtils.isEmpty(gpkKey) && !ValidationUtils.isEmpty(myPkKey)) {
			// Removing the key together with the comma after it keeps the list well formed. When
			// the own key is last, no comma follows it, so only the key goes: GA,M becomes GA, and
			// split later drops the trailing empty part.
			if( ValidationUtils.isContains( gpkKey, myPkKey + "," ) ) {
				result = gpkKey.replace( myPkKey + "," , "" );
			}
			else {
				result = gpkKey.replace( myPkKey, "" );
			}			

			// A key that held only the current user leaves G. That becomes empty, so
			// getGpkKeyExceptMeByList returns null.
			if (result.equals("G")) {
				result = "";
			}
		}	
		return result;
	}
	
	/**
	 * Joins the optional own key and the recipients with commas, prefixes G and passes the result
	 * to SortUtil.GpkKeySort. For example, own key M and {B,A} give GM,B,A before that call.
	 * Returns null if the own key is needed but empty, and an empty string when there is nothing
	 * to join.
	 */
	private String buildGpkKey(String[] recipients, boolean includeMe) {
		StringBuilder builder = new StringBuilder();
		
		if (includeMe) {
			String myPkKey = AirPreferenceManager.getInstance().getPkKey();
			if (ValidationUtils.isEmpty(myPkKey)) return null;
			builder.append(myPkKey);			
			builder.append(",");
		}
		
		for (String singleRecipients : recipients) {
			builder.append(singleRecipients);
			builder.append(",");
		}
		
		String result = builder.toString();
		// Every part is followed by a comma, so exactly one trailing comma is cut when anything
		// was joined.
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		if (result.length() > 0) {
			result =  SortUtil.GpkKeySort("G" + result) ;
		}
		
		return result;
	}
	
	public void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the edit box's window token, since the keyboard is attached to that box.
		imm.hideSoftInputFromWindow(mMessageEditBox.getWindowToken(), 0);
	}
	
	private void requestFocus() {
		mMessageEditBox.requestFocus();
	}
	
	/** Attach command section ************************************************************************************************/
	public void captureImage() {
		// Each attach command opens a screen whose result returns to onActivityResult under the
		// request code passed here.
		SendMediaActivity.invokeActivityByCaptureImageMode(this, null, 4097);
	}
	

	public void pickImage() {
		SendMediaActivity.invokeActivityByPickImageMode(this, null, 4098);
	}
	
	public void captureVideo() {
		SendMediaActivity.invokeActivityByCaptureVideoMode(this, null, 4100);
	}
	

	public void pickVideo() {
		SendMediaActivity.invokeActivityByPickVideoMode(this, null, 4101);
	}
	
	public void sendSecretMsg() {
		SecretMessageActivity.invokeActivity(this, null, 4352);
	}
	
	public void pickSecretImage() {
		SendMediaActivity.invokeActivityByPickSecretImageMode(this, null, 4353);
	}
	
	public void pickCommonFile() {
		// Accepts any openable content type. Without a picker app, the toast is shown instead of a
		// launch.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		
		try {
			startActivityForResult(intent, 502);
		} catch (ActivityNotFoundException e) {
			AirToastManager.showToastMessageCustom(R.string.error_toast_not_exist_take_file, Toast.LENGTH_SHORT);
		}
	}
	
	public void captureAudio() {
		AudioRecorderDialog.invokeDialogFromTalkActivity(this, null, 4103);
	}
	
	public void takeLocation() {
		ShareLocationActivity.invokeActivityToSendMyLocationFromTalkActivity(this, null, 4104);
	}
	
	public void takeCloudFile() {
	}
	
	public void sendGift() {
		// The gift web view gets the recipients' key without the current user, with the first
		// character of the built key dropped.
		AirGiftManager.getInstance().launchSendGiftWebView(this, buildGpkKey(mRecipientsArray, false).substring(1));
	}
	
	public boolean isNonPcOnlyUserExist() {
		
		// Returns true when the array is null or any recipient is unknown locally or not PC-only.
		// Returns false when every listed recipient is a known PC-only user, which includes an
		// empty array.
		boolean result = true;
		
		if (mRecipientsArray != null) {
			for (int i = 0; i < mRecipientsArray.length; i ++) {
				String pkKey = mRecipientsArray[i];
				AirUser user = AirUserManager.getInstance().getMyPeople(pkKey);
				if (user == null || user.isPcOnly() == false){
					return true;
				}
			} 			
			
			result = false;
		}

		return result;
	}
	
	public void pickContactInfo() {
    	if (!ValidationUtils.canUseSdcard()) {
    		AirToastManager.showToastMessageCustom(R.string.error_message_sdcard_is_not_mounted, Toast.LENGTH_SHORT);
    	}
    	else {
        	String title = this.getResources().getString(R.string.send_vcard);
    		String[] itemsTitleString = this.getResources().getStringArray(R.array.send_vcard_menu_list);
    		// Menu ids are the item positions 0 to n-1. Case 4115 in onActivityResult acts on ids
    		// 0 and 1.
    		int[] itemsIdInt = new int[itemsTitleString.length];
    		for(int i = 0 ; i < itemsIdInt.length ; i ++){
    			itemsIdInt[i] = i;
    		}
    		Intent intent = new Intent();
    		intent.setClass(this, CustomContextMenu.class);
    		intent.putExtra("context_menu_position", 0);
    		intent.putExtra("context_menu_title", title);
    		intent.putExtra("context_menu_item_id", itemsIdInt);
    		intent.putExtra("context_menu_item_title", itemsTitleString);
    		startActivityForResult(intent, 4115);
    	}
	}
	
	public void broadcastTextMessage(String messageToSend) {
			// Wraps plain text in a text message with the current user's key and a new client
			// sequence, then hands it to the text task.
			AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
			AirMessage message = AirMessage.buildTextMessageForSend(preferenceManager.getPkKey(),
																	null,
																	messageToSend,
																	preferenceManager.getClientSequence());
			broadcastMessage(message);
	}

	public void broadcastStickerMessage (AirSticker sticker) {
		// The sticker is added to the recent history, and the history is committed before sending.
		// The message is flagged as animated when getAnimation equals play.
		AirStickerManager.getInstance().addHistory(sticker);
		AirStickerManager.getInstance().commitHistory();
		
		AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();

		AirMessage message = AirMessage.buildStickerMessageForSend(preferenceManager.getPkKey(), 
				null, 
				getResources().getString(R.string.sticker_text_format),
				sticker.buildAttachMetaData(),
				preferenceManager.getClientSequence(),
				ValidationUtils.isSame(sticker.getAnimation(), "play"));
		broadcastMessage(message);
	}
	
	public void broadcastMyStickerMessage(AirMySticker mySticker) {
		// The same history steps as for stickers, using the my-sticker manager and the
		// my_sticker_text_format text.
		AirMyStickerManager.getInstance().addHistory(mySticker);
		AirMyStickerManager.getInstance().commitHistory();

		AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
		
		AirMessage message = AirMessage.buildMyStickerMessageForSend(preferenceManager.getPkKey(), 
				null, 
				getResources().getString(R.string.my_sticker_text_format),
				mySticker.buildAttachMetaData(),
				preferenceManager.getClientSequence());
		broadcastMessage(message);
	}
	
	/**
	 * Each call runs its own task, and tasks running together share mProgressDialog.
	 */
	private void broadcastMessage(AirMessage message) {
		BroadcastTextMessageTask task =  new BroadcastTextMessageTask(message);
		task.execute();
	}
	
	private void broadcastMedia(AirMessage message) {
		// Media tasks upload the file first and then send the same way the text task does.
		BroadcastMediaMessageTask task =  new BroadcastMediaMessageTask(message);
		task.execute();
	}
	
	private void broadcastSecretMedia(AirMessage message) {
		BroadcastSecretMediaMessageTask task =  new BroadcastSecretMediaMessageTask(message);
		task.execute();
	}
	
	public void insertCharcon( AirCharcon charcon ){
		mMessageEditBox.appendCharcon(charcon.getContent());
		
	}
	
	public void insertEmoticon( AirEmoticon item ){
		mMessageEditBox.insertEmoticon(item);
		
	}
	
	
	private final class RecipientsAdapter extends BaseAdapter {
		
		private List<AirUser> mRecipientsList = new ArrayList<AirUser>();
		
		/**
		 * One entry per key, in array order. Keys unknown to AirUserManager add null entries,
		 * which getView shows as unknown users with an empty phone field.
		 */
		public RecipientsAdapter(String[] gpkKey) {
			AirUserManager userManager = AirUserManager.getInstance();
			for (String pkKey : gpkKey) {
				mRecipientsList.add(userManager.getMyPeople(pkKey));
			}
		}
		
		@Override
		public int getCount() {
			return mRecipientsList != null ? mRecipientsList.size() : 0;
		}

		@Override
		public AirUser getItem(int position) {
			return mRecipientsList != null ? mRecipientsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.talk_broadcast_row, null);
				
				row.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_item_bg));
				
				row.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				
				RowHolder holder = new RowHolder(row);
				holder.mNameField.setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));
				holder.mPhoneNumberField.setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_chattab_message_font_color));
				row.setTag(holder);
			}
			
			// The tag is set when the row is inflated, so a recycled row reuses its holder.
			RowHolder holder = (RowHolder) row.getTag();
			if (holder != null) {
				AirUser user = getItem(position);
				holder.mNameField.setText(user != null ? user.getName() : getResources().getString(R.string.unknown_user));
				holder.mPhoneNumberField.setText(user != null ? user.getPn() : "");
			}
			
			return row;
		}
	} 
	
	/**
	 * Shared base of the three send tasks. doInBackground returns 0 on success, 1 for a failure
	 * worth retrying, 8 when there is nothing to send, and 11 when the server reported its own
	 * error code.
	 */
	private abstract class BroadcastTask extends AsyncTask<Void, Integer, Integer> {
		private final static int MAX_PROGRESS_PERCENTAGE = 100; 
		private ProgressBar mProgressBar;
		protected String mFailedRecipientsNames;
		protected AirMessage mMessageToSend;

		
	    public BroadcastTask(AirMessage message) {
	       super();
	       mMessageToSend = message;
	    }
	    
		@Override
		protected void onPreExecute() {
			// Tasks running together share one dialog, which the first of them shows.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(TalkBroadcastActivity.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				
				// The dialog's layout is replaced after show(). Each task then looks up the
				// progress bar from that layout.
				mProgressDialog.setContentView(R.layout.audio_recorder_progress_dialog);
				((TextView) mProgressDialog.findViewById(R.id.labelField)).setText(R.string.message_sending);
			}
			mRunningTaskCount++;
			
			// Every running task holds the same progress bar, so uploads of tasks running together
			// report into one bar.
			mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.progressBar);
			mProgressBar.setMax(MAX_PROGRESS_PERCENTAGE);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The count drops before the result is handled, so case 0 can tell whether this was
			// the last running task.
			mRunningTaskCount--;
			if (mRunningTaskCount == 0) {
				if (mProgressDialog != null) {
					try {
						mProgressDialog.dismiss();
					} catch (final Exception e) {}
				}
				mProgressDialog = null;
			}
			// 0 finishes the activity and 1 offers a retry. 8 and 11 only close the dialog. A
			// task that returns 0 calls finish() only when no other task is still running.
			switch (result){
			case -1:
				showWasSendErrorDialog(mFailedRecipientsNames);
				break;
			case 0:
				if (mRunningTaskCount == 0) {
					finish();
				}
				break;
			case 1:
				showNetworkErrorDialog();
				break;
			default:
				break;
			}
		}

		protected void showNetworkErrorDialog() {
			Intent intent = new Intent(TalkBroadcastActivity.this, MessagePopup.class);
			intent.putExtra("message_popup_title", getString(R.string.app_name));
			intent.putExtra("message_popup_message", getString(R.string.confirm_retry_broadcast_by_network_error));
			intent.putExtra("message_popup_buttontype", 2);
			// The failed message is passed as the MESSAGE extra. Case 4120 in onActivityResult
			// resends the MESSAGE it receives back.
			intent.putExtra("MESSAGE", mMessageToSend);
			TalkBroadcastActivity.this.startActivityForResult(intent, 4120);
		}	
				
		protected void showWasSendErrorDialog(String failedRecipients) {
			String confirmMessage = null;
			
			if (!ValidationUtils.isEmpty(failedRecipients)) {
				String nineLengthString = failedRecipients;
				// Names longer than 9 characters are cut to 9, and a trailing comma is removed.
				// For example, aaa,bbbb,cc becomes aaa,bbbb, and then aaa,bbbb.
				if (failedRecipients.length() > 9) {
					nineLengthString = failedRecipients.substring(0, 9);
				}
				if (nineLengthString.endsWith(",")) {
					nineLengthString = nineLengthString.substring(0, nineLengthString.length() - 1);
				}
				confirmMessage = getString(R.string.confirm_retry_broadcast, nineLengthString);
			}
			else {
				confirmMessage = getString(R.string.confirm_retry_broadcast);
			}
			
			Intent intent = new Intent(TalkBroadcastActivity.this, MessagePopup.class);
			intent.putExtra("message_popup_title", getString(R.string.app_name));
			intent.putExtra("message_popup_message", confirmMessage);
			intent.putExtra("message_popup_buttontype", 2);
			intent.putExtra("MESSAGE", mMessageToSend);
			TalkBroadcastActivity.this.startActivityForResult(intent, 4120);
		}
		
		/**
		 * Pairs each recipient with the current client sequence as key:seq, joined by commas. If
		 * getClientSequence returns 7 both times, {A,B} gives A:7,B:7. An empty array gives an
		 * empty string.
		 */
		protected String buildRecipientsList(final String[] recipients) {
			StringBuilder builder = new StringBuilder();
			for (String singleRecipient : recipients) {
				builder.append(singleRecipient);	
				builder.append(":");	
				builder.append(AirPreferenceManager.getInstance().getClientSequence()); // Client Sequence
				builder.append(",");
			}
			
			String result = builder.toString();
			if (result.endsWith(",")) {
				result = result.substring(0, result.length() - 1);
			}

			return result;
		}
		
		/**
		 * Sends the message once for the whole recipient list through MessageDao, on the task's
		 * background thread. On success the bar jumps to full, a server timestamp replaces the
		 * send time when one is given, and one local copy per recipient is stored with the
		 * server's sequence numbers.
		 */
		protected int broadcastTextMessage(final String[] recipients, AirMessage message) {
			int result = 8;
			if (recipients != null && message != null) {

				String recipientsList = buildRecipientsList(recipients);
				// An empty list leaves result at 8, so nothing is sent and no retry is offered.
				if (!ValidationUtils.isEmpty(recipientsList)) {
					try {
						Pair< List<User>, String >resultPair = null;
												
						resultPair = MessageDao.sendMsg(AirPreferenceManager.getInstance().getCookie(),
								recipientsList, message.getContentRawData(), message.getAttachMetadata(), 
								message.getAttachTypeByString(), message.getFilename(), message.getExtraField() ,
								message.getForwardingMessage());
						mProgressBar.setProgress(mProgressBar.getMax());
						
						List<User>userList = null;
						String serverTimestamp = null;
						
						if (resultPair != null) {
							userList = resultPair.first;
							serverTimestamp = resultPair.second;
						}

						if (!ValidationUtils.isEmpty(serverTimestamp)) {
							message.setSendAt(serverTimestamp);
						}
						
						addMessageIntoLocalStorageWithMultipleRecipients(
								recipients, message, getResultSeqList(userList));						
						
						result = 0;
						
					} catch (Exception e) {
						// A server-handled error code returns 11 at once. Every other exception
						// returns 1, which offers a retry.
						if (e instanceof AirHttpException) {
							AirHttpException httpException = (AirHttpException) e;
							if (httpException.isServerHandledWasErrorCode()) {
								return 11;
							} 
						}
						result = 1;
					}
				}
			}
			
			return result;
		}

		protected String uploadMedia(AirMessage message) {
			String mediaKey = null;
			if (message != null && !ValidationUtils.isEmpty(message.getAttachLocalUri())) {
				
				// A message that already carries attach metadata reuses it as the media key and
				// skips the upload.
				mediaKey = message.getAttachMetadata();
				if (ValidationUtils.isEmpty(mediaKey)) {
					mediaKey = null;

					try {
						// Uploads under the file's last path segment as a generic binary and
						// reports into the shared progress bar. Any failure leaves the key null,
						// which the media tasks turn into result 1.
						mediaKey = MediaDao.uploadToMypeopleFarm(AirPreferenceManager.getInstance().getCookie(),  
								message.getAttachLocalPath()
									.substring(message.getAttachLocalPath().lastIndexOf("/")+1),
								"N"	,
								"application/octet-stream", 
								message.getAttachLocalPath(),
								mProgressBar,
								null
								);
					} catch(Exception e) {
					}

				}
			}
			return mediaKey;
		}

		protected String uploadSecretMedia(AirMessage message) {
			String mediaKey = null;
			if (message != null && !ValidationUtils.isEmpty(message.getAttachLocalUri())) {
				mediaKey = null;

				// Unlike uploadMedia, existing metadata is not reused, and a message that is not
				// secret media gets null.
				if (!AirSecretMessage.isSecretMedia(message)) return mediaKey;

				try {
					mediaKey = MediaDao.uploadToMypeopleFarm(AirPreferenceManager.getInstance().getCookie(),  
							message.getAttachLocalPath()
								.substring(message.getAttachLocalPath().lastIndexOf("/")+1),
							"N"	,
							"application/octet-stream", 
							message.getAttachLocalPath(),
							mProgressBar,
							null
							);
				} catch(Exception e) {
				}
			}
			return mediaKey;
		}
		
		// Map<pkKey : Pair<seq,cseq>>
		private Map<String, Pair<Long, Long>> getResultSeqList(List<User> userList) {
			// A null or empty list gives an empty map. A later user with the same key overwrites
			// the earlier entry.
			Map<String, Pair<Long, Long>> resultMap = new HashMap<String, Pair<Long, Long>>();
			if( userList != null && userList.size() > 0) {
				for(User user : userList) {
				// pkKey, seq, cseq
					resultMap.put(user.getPkKey(), new Pair<Long, Long>(user.getSeq(), user.getCseq()));
				}
			}
			return resultMap;
		}
		
		private void addMessageIntoLocalStorageWithMultipleRecipients(final String[] recipients,
				final AirMessage message, Map<String, Pair<Long, Long>> seqMap) {
			if (recipients != null && message != null && seqMap != null) {
				List<AirMessage> messages = new ArrayList<AirMessage>();
				
				for (String singleRecipient : recipients) {
					// Each recipient gets its own copy, with gid set to its key and seq and client
					// seq taken from seqMap, or -1 when the server returned nothing for it. All
					// copies are stored in one call.
					AirMessage newMessage = new AirMessage(message);
					newMessage.setGid(singleRecipient);
					Pair<Long, Long> seqPair = seqMap.get(singleRecipient);
					newMessage.setSeq(seqPair != null && seqPair.first != null? seqPair.first : -1L);
					newMessage.setClientSeq(seqPair != null && seqPair.second != null? seqPair.second : -1L);
					messages.add(newMessage);
				}
				
				WasManager.getInstance().addMessagesIntoLocalStorage(messages);
			}
		}
		
	}
	
	

	private final class BroadcastTextMessageTask extends BroadcastTask {
		
	    public BroadcastTextMessageTask(AirMessage message) {
	    	super(message);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// A null message returns 8 without sending, which only closes the dialog.
			if (mMessageToSend == null){
				return 8;
			}
			return broadcastTextMessage(mRecipientsArray, mMessageToSend);
		}
	}
	
	private final class BroadcastMediaMessageTask extends BroadcastTask {
		
	    public BroadcastMediaMessageTask(AirMessage message) {
	    	super(message);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 8;
			if (mMessageToSend != null) {
			
				// Only attach type 1 images are rewritten before upload.
				if (mMessageToSend.getAttachType().intValue() == 1) {
					String localPath = mMessageToSend.getAttachLocalPath();
					String filePathToUpload = localPath;
					// && binds tighter than ||, so a new upload path is generated in two cases:
					// the local path is non-null and does not contain mypeople/, or the crop range
					// has non-zero width and height. Otherwise the source path itself is passed as
					// the target.
					if (localPath != null && ValidationUtils.isContains(localPath, "mypeople/") == false || 
							mMessageToSend.getImageCropRange().width() != 0 && mMessageToSend.getImageCropRange().height() != 0) {
						String extension = null;
						// The source extension is kept only when the original file is used;
						// otherwise generateImageFilePath gets null.
						if (mMessageToSend.getImageOriginFileUse()) {
							try { 
								int pos = localPath.lastIndexOf(".");
								if (pos != -1) {
									extension = localPath.substring(pos + 1);
								}
							} catch (Exception e) {}
						}
						filePathToUpload = FileUtils.generateImageFilePath(extension);						
					}
					
					// The message points at the new file only when rotation and crop succeed. On
					// failure the original URI is uploaded.
					if (PhotoUtils.rotateImageFileToZeroForUpload(TalkBroadcastActivity.this, 
							localPath, 
							filePathToUpload, 
							mMessageToSend.getImageOriginFileUse(),	
							mMessageToSend.getImageRotate(),
							mMessageToSend.getImageCropRange())) {
						Uri newImageUri = FileUtils.convertFilePathToUri(filePathToUpload);
						mMessageToSend.setAttachLocalUri(newImageUri.toString());
					}			
				}
				
				String mediaKey = uploadMedia(mMessageToSend); 
				if (!ValidationUtils.isEmpty(mediaKey)) {
					mMessageToSend.setAttachMetadata(mediaKey);
					// A generic file's local URI is cleared once it has a media key. A retry of
					// that message then takes the text path in case 4120.
					if (mMessageToSend.getAttachType().intValue() == 6) {
						mMessageToSend.setAttachLocalUri("");
					}
					
					result = broadcastTextMessage(mRecipientsArray, mMessageToSend);
				}
				else {
					// A failed upload counts as retryable and opens the network error popup.
					result = 1;
				}
			}
			
			return result;
		}
	}	

	private final class BroadcastSecretMediaMessageTask extends BroadcastTask {
		
	    public BroadcastSecretMediaMessageTask(AirMessage message) {
	    	super(message);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 8;
			if (mMessageToSend != null) {
			
				// Only secret images are rewritten, using the same path and crop rules as
				// BroadcastMediaMessageTask.
				if (AirSecretMessage.isSecretImage(mMessageToSend)) {
					String localPath = mMessageToSend.getAttachLocalPath();
					String filePathToUpload = localPath;
					if (localPath != null && ValidationUtils.isContains(localPath, "mypeople/") == false ||
					mMessageToSend.getImageCropRange().width() != 0 && mMessageToSend.getImageCropRange().height() != 0) {
						String extension = null;
						if (mMessageToSend.getImageOriginFileUse()) {
							try { 
								int pos = localPath.lastIndexOf(".");
								if (pos != -1) {
									extension = localPath.substring(pos + 1);
								}
							} catch (Exception e) {}
						}
						filePathToUpload = FileUtils.generateImageFilePath(extension);						
					}
					
					if (PhotoUtils.rotateImageFileToZeroForUpload(TalkBroadcastActivity.this, 
							localPath, 
							filePathToUpload, 
							mMessageToSend.getImageOriginFileUse(),	
							mMessageToSend.getImageRotate(),
							mMessageToSend.getImageCropRange())) {
						Uri newImageUri = FileUtils.convertFilePathToUri(filePathToUpload);
						mMessageToSend.setAttachLocalUri(newImageUri.toString());
					}	
				}
								
				String mediaKey = uploadSecretMedia(mMessageToSend);
				
				if (!ValidationUtils.isEmpty(mediaKey)) {
					
					// Unlike the media task, the key goes through
					// AirSecretMessage.addSecretPhotoKey rather than setAttachMetadata before the
					// same send step.
					AirSecretMessage.addSecretPhotoKey(mMessageToSend, mediaKey);
					result = broadcastTextMessage(mRecipientsArray, mMessageToSend);
				}
				else {
					result = 1;					
				}
			}
			
			return result;
		}
	}	
	
}
