/*
 * A dialog activity that shows one single-choice list for a setting picked by the integer extra
 * "list_preference_type", and checks the row that matches the value already stored. Row labels
 * come from string arrays, the ringtone manager, or the inner push-notification helper, and all of
 * them share list position as their index. Most types save the choice as soon as a row is tapped,
 * or return it in a result, and then finish. Ringtone types 1, 61 and 3 instead play a preview
 * through the shared mMediaPlayer and save only when the confirm button is pressed. For a receive
 * ringtone with no preset sound, the user picks an audio file with request 502, and
 * onActivityResult keeps that pick in mSelectedCustomRingtone until confirm.
 */
package net.daum.android.air.activity.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirRingtoneManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRingtone;

public class CustomListPreference extends BaseDialog {

	private final static boolean TR_LOG = false;
	
	/**
	 * Row labels copied from the chosen source array; the adapter holds this same list, so a row's
	 * position is the index used by every lookup in the click handlers.
	 */
	private ArrayList<String> mItemTitle = null;
	/**
	 * Type code from the launching intent; Bundle.getInt gives 0 when the key is absent, which
	 * selects the start-screen list.
	 */
	private int mPreferenceType = 0;
	private AirPreferenceManager mPreferenceManager = null;
	private Context mContext = null;
	/**
	 * Preview player, null whenever nothing is playing; each path that replaces it or leaves the
	 * dialog stops and releases the old one first.
	 */
	MediaPlayer mMediaPlayer = null;
	/**
	 * Content Uri of an audio file picked by the user that played successfully; it is read only by
	 * the confirm buttons of types 1 and 61.
	 */
	private Uri mSelectedCustomRingtone;

	/**
	 * Created only for type 9, so the type 9 branches are the only ones that may touch it.
	 */
	private PushNotificationSettingManager mNotificationSettingManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_list_preference);

		// Stored so the anonymous listeners and playMedia can reach the activity as a Context.
		mContext = this;
		mPreferenceManager = AirPreferenceManager.getInstance();

		String[] tempList = null;
		Bundle extras = getIntent().getExtras();
		// Any code not listed below returns after the layout is set, leaving an empty list with no
		// adapter or click handling.
		mPreferenceType = extras.getInt("list_preference_type");
		if (mPreferenceType == 0) {
			tempList = getResources().getStringArray(R.array.start_screen);
		} else if (mPreferenceType == 1) {
			tempList = AirRingtoneManager.getInstance().getReceiveRingList();
		} else if (mPreferenceType == 61) {
			extras.getString("pushBell");
			tempList = AirRingtoneManager.getInstance().getReceiveRingList();
		} else if (mPreferenceType == 3) {
			tempList = AirRingtoneManager.getInstance().getCallRingList();
		} else if (mPreferenceType == 4) {
			tempList = getResources().getStringArray(R.array.screen_orientation);
		} else if (mPreferenceType == 6) {
			tempList = getResources().getStringArray(R.array.font_size_list);
		} else if (mPreferenceType == 8) {
			tempList = getResources().getStringArray(R.array.notification_mode);
		} else if (mPreferenceType == 80) {
			tempList = getResources().getStringArray(R.array.notification_style);
		} else if (mPreferenceType == 7) {
			tempList = getResources().getStringArray(R.array.notification_popup_setting_menu_list);
		} else if (mPreferenceType == 9) {
			mNotificationSettingManager = new PushNotificationSettingManager();
			tempList = mNotificationSettingManager.getSettingList();
		} else
			return;

		// initView depends on this list, and for type 9 on mNotificationSettingManager, both being
		// filled before it runs.
		mItemTitle = new ArrayList<String>();
		for (int ii=0; ii<tempList.length; ii++) {
			mItemTitle.add(tempList[ii]);
		}

		initView();
	}

	@Override
	protected void onStop() {
		// Stops a preview that is still playing once the dialog is no longer visible; setting the
		// field to null makes later checks skip the release.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onStop();
	}

	/**
	 * Each type branch sets the title, shows or hides the confirm/cancel bar, and checks the
	 * current value's row; type 7 has no branch, so its title and checked row stay as the layout
	 * leaves them.
	 */
	private void initView() {
		ListView listView = (ListView)findViewById(R.id.listPreference_list);
		ListPreferenceAdapter adapter = new ListPreferenceAdapter(this, R.layout.setting_list_preference_row, mItemTitle);
		listView.setAdapter(adapter);
		// Single-choice mode is what lets setItemChecked and getCheckedItemPosition track exactly
		// one row, and the confirm buttons rely on that.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		initItemClickListener(listView);

		TextView titleTextView = (TextView)findViewById(R.id.listPreference_title);
		LinearLayout buttonBottom = (LinearLayout)findViewById(R.id.listPreference_buttonBottom);
		if (mPreferenceType == 0) {
			titleTextView.setText(R.string.settings_menu_start_screen);
			buttonBottom.setVisibility(View.GONE);
			int index = 0;
			// Stored values 1 and 2 both show row 1, while tapping row 1 saves 2; for example, a
			// stored 1 checks row 1 and is rewritten as 2 on the next tap. Unknown values leave
			// row 0 checked.
			switch(mPreferenceManager.getStartScreen()) {
			case 0:
				index = 0;
				break;
			case 1:
			case 2:
				index = 1;
				break;
			case 3:
				index = 2;
				break;
			default:
				break;
			}
			listView.setItemChecked(index, true);
		} else if (mPreferenceType == 4) {
			titleTextView.setText(R.string.settings_menu_lock_screen);
			buttonBottom.setVisibility(View.GONE);
			int index = 0;
			// Stored orientations 0 to 2 map to the row with the same number, and anything else
			// checks row 0.
			int orientation = mPreferenceManager.getLockedOrientation();
			switch(orientation) {
			case 0:
				index = 0;
				break;
			case 1:
				index = 1;
				break;
			case 2:
				index = 2;
				break;
			default:
				break;
			}
			listView.setItemChecked(index, true);
		} else if (mPreferenceType == 1) {
			titleTextView.setText(R.string.settings_menu_receive_sound);
			buttonBottom.setVisibility(View.VISIBLE);
			// The checked row is looked up from the saved ringtone string, so a ringtone the
			// manager does not know gets whatever position it returns.
			listView.setItemChecked(AirRingtoneManager.getInstance().getReceiveRingPosition(mPreferenceManager.getReceiveRingCustom()), true);
			Button okButton = (Button)findViewById(R.id.listPreference_confirmButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}

					String realFilePath = null;
					// The checked position indexes the ringtone manager's list; a null item leaves
					// realFilePath null, so nothing is saved.
					AirRingtone selectedItem = AirRingtoneManager.getInstance().getRecievedRing(listView.getCheckedItemPosition());
					if (selectedItem != null) {
						if (selectedItem.getType() == 2 && mSelectedCustomRingtone != null) {
							try {
								String localPath = FileUtils.convertImageContentUriToFilePath(mContext, mSelectedCustomRingtone, FileUtils.generateAudioFilePath());
								File file = new File(localPath);
								realFilePath = Uri.fromFile(file).toString();
								realFilePath = Uri.decode(realFilePath);
							} catch (Exception e) {
								realFilePath = null;
							}
						}
						else {
							realFilePath = selectedItem.getResourceUri();
						}
					}

					// Only a non-empty path replaces the setting; otherwise the earlier ringtone
					// stays.
					if (ValidationUtils.isEmpty(realFilePath) == false)
						mPreferenceManager.setReceiveRingCustom(realFilePath);
					finish();
				}
			});

			// Cancel drops both the preview and any picked file without saving.
			Button cancelButton = (Button)findViewById(R.id.listPreference_cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					finish();
				}
			});
		} else if (mPreferenceType == 61) {
			titleTextView.setText(R.string.settings_menu_receive_sound);
			buttonBottom.setVisibility(View.VISIBLE);
			// Type 61 starts from the "pushBell" extra and falls back to the global receive
			// ringtone when the extra is empty.
			String bellUri = getIntent().getStringExtra("pushBell");
			if(ValidationUtils.isEmpty(bellUri)) {
				bellUri = mPreferenceManager.getReceiveRingCustom();
			}
			listView.setItemChecked(AirRingtoneManager.getInstance().getReceiveRingPosition(bellUri), true);
			Button okButton = (Button)findViewById(R.id.listPreference_confirmButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}

					String realFilePath = null;
					AirRingtone selectedItem = AirRingtoneManager.getInstance().getRecievedRing(listView.getCheckedItemPosition());
					if (selectedItem != null) {
						if (selectedItem.getType() == 2 && mSelectedCustomRingtone != null) {
							try {
								String localPath = FileUtils.convertImageContentUriToFilePath(mContext, mSelectedCustomRingtone, FileUtils.generateAudioFilePath());
								File file = new File(localPath);
								realFilePath = Uri.fromFile(file).toString();
								realFilePath = Uri.decode(realFilePath);
							}
							catch(Exception e){
								realFilePath = null;
							}
						}
						else {
							realFilePath = selectedItem.getResourceUri();
						}
					}

					// The choice goes back to the caller in the reused launch intent under
					// "pushBell", and the global preference is untouched. If the path is empty,
					// setResult is never called, so the caller sees RESULT_CANCELED.
					if (ValidationUtils.isEmpty(realFilePath) == false) {
						Intent resultIntent = getIntent();
						resultIntent.putExtra("pushBell", realFilePath.toString());
						setResult(RESULT_OK, resultIntent);
					}
					finish();
				}
			});

			Button cancelButton = (Button)findViewById(R.id.listPreference_cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					finish();
				}
			});
		}
		else if (mPreferenceType == 3) {
			titleTextView.setText(R.string.settings_menu_receive_call_sound);
			buttonBottom.setVisibility(View.VISIBLE);
			// Call ringtones have no picked-file case; confirm hands the checked position to the
			// ringtone manager to store.
			listView.setItemChecked(AirRingtoneManager.getInstance().getCallRingPosition(mPreferenceManager.getReceiveCallRingCustom()), true);
			Button okButton = (Button)findViewById(R.id.listPreference_confirmButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					AirRingtoneManager.getInstance().setCallRingPreferenceByPosition(listView.getCheckedItemPosition());
					finish();
				}
			});

			Button cancelButton = (Button)findViewById(R.id.listPreference_cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					finish();
				}
			});
		} else if (mPreferenceType == 6) {
			titleTextView.setText(R.string.settings_menu_font_size);
			buttonBottom.setVisibility(View.GONE);
			final int fontSize = mPreferenceManager.getFontSize();
			// The same FontSizeMapper converts sizes to rows here, rows to sizes in the click
			// handler, and rows to preview sizes in the adapter, so all three stay aligned.
			int index = FontSizeMapper.getIndexBySize(fontSize);
			listView.setItemChecked(index, true);
		} else if (mPreferenceType == 8) {
			titleTextView.setText(R.string.settings_menu_notification_mode);
			buttonBottom.setVisibility(View.GONE);
			int index = 0;
			// Rows 0 to 3 encode sound and vibrate as sound adding 1 and vibrate adding 2, and row
			// 4 means device mode. For example, sound on with vibrate off gives row 1. Any
			// non-zero ring value counts as sound on.
			if (mPreferenceManager.getDeviceNotificationMode() == false) {
				boolean useSound = (mPreferenceManager.getReceiveRing() !=   0);
				boolean useVibrate = mPreferenceManager.getReceiveVibrate();
				if (useSound) {
					if (useVibrate)
						index = 3;
					else
						index = 1;
				} else {
					if (useVibrate)
						index = 2;
					else
						index = 0;
				}
			} else {
				index = 4;
			}
			listView.setItemChecked(index, true);
		} else if (mPreferenceType == 80) {
			titleTextView.setText(R.string.settings_menu_notification_style);
			buttonBottom.setVisibility(View.GONE);
			int index = 2;	// 기본은 설정안함
			if (mPreferenceManager.getNotificationPopup() == true) {
				// The stored style is used directly as the row, so only styles 0 and 1 match a
				// row.
				index = mPreferenceManager.getNotificationStyle();  /* 0:Alert Bell, 1:Custom Popup */
			} else {
				index = 2;
			}
			listView.setItemChecked(index, true);
			ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
			// For this type only, the list height is taken from a dimension resource instead of
			// the layout's value.
			layoutParams.height = (int)getResources().getDimension(R.dimen.notification_setting_height);
			listView.setLayoutParams(layoutParams);
		} else if (mPreferenceType == 9) {
			titleTextView.setText(R.string.settings_menu_push_notification);
			buttonBottom.setVisibility(View.GONE);
			// Only the on/off flag is read back, so only row 0 or row 4 is ever checked, never a
			// timed row.
			int index = mNotificationSettingManager.getSelectedIndex();
			listView.setItemChecked(index, true);
		}
	}

	private void initItemClickListener(ListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Row 1 saves start screen 2, matching the mapping in initView; the value is
				// stored right away and the dialog closes.
				if (mPreferenceType == 0) {
					switch(position) {
					case 0:
						mPreferenceManager.setStartScreen(0);
						break;
					case 1:
						mPreferenceManager.setStartScreen(2);
						break;
					case 2:
						mPreferenceManager.setStartScreen(3);
						break;
					default:
						mPreferenceManager.setStartScreen(0);
						break;
					}
					finish();
				} else if (mPreferenceType == 4) {
					// Orientation is not stored here; the caller receives the row position in the
					// "LOCK_SCREEN_ORIENTATION" extra.
					Intent resultIntent = getIntent();
					resultIntent.putExtra("LOCK_SCREEN_ORIENTATION", position);
					setResult(RESULT_OK, resultIntent);
					finish();
				} else if (mPreferenceType == 1 || mPreferenceType == 61) {
					// The previous preview is released before a new one starts, so only one player
					// is ever alive; the field is nulled even when nothing was playing.
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
					}
					mMediaPlayer = null;

					Uri receiveRingUri = AirRingtoneManager.getInstance().getReceiveRingUri(position);
					if (receiveRingUri != null) {
						playMedia(receiveRingUri, AudioManager.STREAM_NOTIFICATION);
					} else {
							// no preset sound at this position: let the user pick an audio file
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("audio/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);

							try {
								// Request code 502 is the one onActivityResult handles.
								startActivityForResult(intent, 502);
							} catch (ActivityNotFoundException ex) {
								// Shown when no installed app can handle ACTION_GET_CONTENT for
								// audio.
								AirToastManager.showToastMessageCustom(R.string.error_toast_not_exist_take_file, Toast.LENGTH_SHORT);
							}
					}
                } else if (mPreferenceType == 3) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
					}
					// Call ringtones preview on STREAM_RING, while receive ringtones use
					// STREAM_NOTIFICATION, so each one plays at its own stream's volume. A null
					// Uri plays nothing.
					Uri callRingUri = AirRingtoneManager.getInstance().getCallRingUri(position);
                    mMediaPlayer = null;
                    if (callRingUri != null)
                    	playMedia(callRingUri, AudioManager.STREAM_RING);
				} else if (mPreferenceType == 6) {
					int fontSize = FontSizeMapper.getSizeByIndex(position);
					// Tapping the size already in use reports RESULT_CANCELED; only a changed size
					// is stored and reported as RESULT_OK.
					if (fontSize == mPreferenceManager.getFontSize()) {
						setResult(RESULT_CANCELED);
					} else {
						mPreferenceManager.setFontSize(fontSize);
						setResult(RESULT_OK);
					}
					finish();
				} else if (mPreferenceType == 8) {
					// This is the reverse of the initView mapping: 1000 is stored for sound on and
					// 0 for sound off. An unlisted position changes nothing and just closes.
					switch(position) {
					case 0:
						mPreferenceManager.setReceiveVibrate(false);
						mPreferenceManager.setDeviceNotificationMode(false);
						mPreferenceManager.setReceiveRing(0);
						break;
					case 1:
						mPreferenceManager.setReceiveVibrate(false);
						mPreferenceManager.setDeviceNotificationMode(false);
						mPreferenceManager.setReceiveRing(1000);
						break;
					case 2:
						mPreferenceManager.setReceiveVibrate(true);
						mPreferenceManager.setDeviceNotificationMode(false);
						mPreferenceManager.setReceiveRing(0);
						break;
					case 3:
						mPreferenceManager.setReceiveVibrate(true);
						mPreferenceManager.setDeviceNotificationMode(false);
						mPreferenceManager.setReceiveRing(1000);
						break;
					case 4:
						mPreferenceManager.setReceiveVibrate(false);
						mPreferenceManager.setDeviceNotificationMode(true);
						mPreferenceManager.setReceiveRing(1000);
						break;
					}
					finish();
				} else if (mPreferenceType == 80) {
					// Rows 0 and 1 turn popups on with that style, and any other row turns popups
					// off, which initView shows as row 2.
					switch(position) {
					case 0:
						mPreferenceManager.setNotificationPopup(true);
						mPreferenceManager.setNotificationStyle(0);							/* 0:Alert Bell, 1:Custom Popup */
						break;
					case 1:
						mPreferenceManager.setNotificationPopup(true);
						mPreferenceManager.setNotificationStyle(1);							/* 0:Alert Bell, 1:Custom Popup */
						break;
					default:
						mPreferenceManager.setNotificationPopup(false);
						break;
					}
					finish();
				} else if (mPreferenceType == 9) {
					// The helper stores the option, and RESULT_OK is reported even if the value
					// did not change.
					mNotificationSettingManager.selectItem(position);
					setResult(RESULT_OK);
					finish();
				} else {
					finish();
				}
			}
		});
	}
	
	/**
	 * Builds and prepares a new player synchronously, then starts it. Any failure releases the
	 * partly built player, leaves the field null and returns false. Callers release an earlier
	 * player first, because this overwrites the field.
	 */
	private boolean playMedia(Uri uri, int streamType) {
		try {
		    mMediaPlayer = new MediaPlayer();
		    mMediaPlayer.setDataSource(mContext, uri);
		    mMediaPlayer.setAudioStreamType(streamType);
		    mMediaPlayer.prepare();
		} catch (Exception ex) {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			return false;
		}

		if (mMediaPlayer != null)
			mMediaPlayer.start();
		
		return true;		
	}

	/**
	 * Delegates with toPublic set to false.
	 */
	private String databaseBackupOrRestore(String dbName, boolean useBackup) {
		return databaseBackupOrRestore(dbName, useBackup, false);
	}

	/**
	 * Copies a database file between the app's database path and a ".backup/" folder under the
	 * external root. useBackup true copies app to backup, and false copies backup to app. It
	 * returns the backup file path on success and null on any failure, because every exception is
	 * swallowed.
	 */
	private String databaseBackupOrRestore(String dbName, boolean useBackup, boolean toPublic)
	{
		FileInputStream is = null;
		FileOutputStream os = null;
		FileChannel src = null;
		FileChannel dst = null;
		String path = null;

		String backupFolderPath = C.Value.EXTERNAL_ROOT_FOLDER_PATH + ".backup/";

		try {
			File file = new File(backupFolderPath);
			// The mkdirs result is not checked; a folder that could not be made shows up as an
			// exception when the output stream opens, and the method returns null.
			if (file != null && file.exists() == false) {
				file.mkdirs();
			}

			if (useBackup) {
				is = new FileInputStream(getDatabasePath(dbName));
				os = new FileOutputStream(backupFolderPath + dbName);
			} else {
				os = new FileOutputStream(getDatabasePath(dbName));
				is = new FileInputStream(backupFolderPath + dbName);
			}

			src = is.getChannel();
			dst = os.getChannel();
			long size = src.size();
			// The whole file is copied in one transferTo call from position 0 up to the source
			// size.
			src.transferTo(0, size, dst);

			// The path is set only after the copy returns, so a null result means some step
			// failed.
			path = backupFolderPath+ dbName;
		} catch (Exception e) {
		} finally {
			// Each channel and stream is closed on its own, so one close failure does not skip the
			// others.
			if (src != null) {
				try { src.close(); } catch (IOException ignored) { }
			}
			if (dst != null) {
				try { dst.close(); } catch (IOException ignored) { }
			}
			if (is != null) {
				try { is.close(); } catch (IOException ignored) { }
			}
			if (os != null) {
				try { os.close(); } catch (IOException ignored) { }
			}
		}

		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ListView listView;
		switch (requestCode) {
		case 502:
			if (resultCode == RESULT_OK) {
				// A picked file is remembered only if it previews successfully; otherwise a toast
				// is shown and any earlier pick stays. The checked row stays on the picker entry
				// either way.
				Uri selectedAudioUri = data.getData();
				if (playMedia(selectedAudioUri, AudioManager.STREAM_NOTIFICATION))
					mSelectedCustomRingtone = selectedAudioUri;
				else
					AirToastManager.showToastMessageCustom(R.string.error_toast_unsupported_media_type, Toast.LENGTH_SHORT);
			} else {
				// When the picker is cancelled, the check goes back to the saved ringtone's row,
				// using the same fallback for type 61 that initView uses.
				listView = (ListView)findViewById(R.id.listPreference_list);
				if (mPreferenceType == 1) {
					listView.setItemChecked(AirRingtoneManager.getInstance().getReceiveRingPosition(mPreferenceManager.getReceiveRingCustom()), true);
				} else if (mPreferenceType == 61) {
					String bellUri = getIntent().getStringExtra("pushBell");
					if(ValidationUtils.isEmpty(bellUri)) {
						bellUri = mPreferenceManager.getReceiveRingCustom();
					}
					listView.setItemChecked(AirRingtoneManager.getInstance().getReceiveRingPosition(bellUri), true);
				}
			}
			break;
		}
	}

	/**
	 * Shows each label in a row layout; for type 80, rows 0 and 1 get their own layouts.
	 */
	public class ListPreferenceAdapter extends ArrayAdapter<String> {

		private LayoutInflater mInflater;
		private ArrayList<String> mItems;
        
        public ListPreferenceAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
                super(context, textViewResourceId, items);
                mItems = items;
                mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
					// For type 80, a new row view is built from the layout for its position
					// instead of the shared row layout.
					if (mPreferenceType == 80) {
						v = getNotificationItemView(position);
					} else {                       
						v = mInflater.inflate(R.layout.setting_list_preference_row, null);
					}
                }
				else {
					if (mPreferenceType == 80) {
						// below ICS the row view is inflated again instead of being reused
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
							v = getNotificationItemView(position);
						}
					}
				}

               // The title view is looked up inside the row view, not in the dialog, even though
               // both use the same id.
               String item = mItems.get(position);
               if (item != null) {
                       TextView title = (TextView) v.findViewById(R.id.listPreference_title);
                       title.setText(item);
					   
					   // In the font-size list, each row is drawn at the size it stands for, in
					   // dp.
					   if (mPreferenceType == 6) {
							int fontSize = FontSizeMapper.getSizeByIndex(position);
							title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
					   }

               }
               return v;
        }

		/**
		 * Row 0 and row 1 have dedicated layouts, and every later row uses the plain one.
		 */
		private View getNotificationItemView(int position) {
			View v;
			if (position == 0) {
				v = mInflater.inflate(R.layout.setting_list_preference_row_myball, null);
			} else if (position == 1) {
				v = mInflater.inflate(R.layout.setting_list_preference_row_popup, null);
			} else {                       
				v = mInflater.inflate(R.layout.setting_list_preference_row, null);
			}
			return v;
		}
	}

	/**
	 * Holds five fixed push-notification options whose end times are worked out when the helper is
	 * constructed, that is when the dialog opens, not when an option is tapped.
	 */
	private class PushNotificationSettingManager {
		private PushNotificationSettingItem mList[];
		public PushNotificationSettingManager() {
			mList = new PushNotificationSettingItem[5];
			mList[0] = new PushNotificationSettingItem(PushNotificationSettingItem.TYPE_ON);
			// Rows 1 and 2 mean off for 1 and 3 hours, and row 3 means off until hour 8 of the
			// day.
			mList[1] = new PushNotificationSettingItem(PushNotificationSettingItem.TYPE_OFF_DURING, 1);
			mList[2] = new PushNotificationSettingItem(PushNotificationSettingItem.TYPE_OFF_DURING, 3);
			mList[3] = new PushNotificationSettingItem(PushNotificationSettingItem.TYPE_OFF_BY, 8);
			mList[4] = new PushNotificationSettingItem(PushNotificationSettingItem.TYPE_OFF);
		}

		public String[] getSettingList() {
			String[] ret = new String[mList.length];
			for (int ii=0; ii<mList.length; ii++) {
				ret[ii] = getItemString(mList[ii]);
			}
			return ret;
		}
		/**
		 * Timed labels show the end time, passed to DateTimeUtils as seconds, and timed-off labels
		 * also show the hour count; the ON and OFF labels are plain strings.
		 */
		private String getItemString(PushNotificationSettingItem item) {
			String ret = "";
			switch (item.getType()) {
			case PushNotificationSettingItem.TYPE_ON:
				ret = getString(R.string.settings_item_push_notification_on);
				break;
			case PushNotificationSettingItem.TYPE_OFF:
				ret = getString(R.string.settings_item_push_notification_off);
				break;
			case PushNotificationSettingItem.TYPE_OFF_DURING:
				ret = getString(R.string.settings_item_push_notification_off_during, String.valueOf(item.getValue()) , DateTimeUtils.convertToTime(String.valueOf(item.getTime()/1000)));
				break;
			case PushNotificationSettingItem.TYPE_OFF_BY:
				ret = getString(R.string.settings_item_push_notification_off_by, DateTimeUtils.convertToTime(String.valueOf(item.getTime()/1000)));
				break;
			}
			return ret;
		}
		private int getSelectedIndex() {
			int type = mPreferenceManager.getPushNorification() ? PushNotificationSettingItem.TYPE_ON : PushNotificationSettingItem.TYPE_OFF;
			for (int ii=0; ii<mList.length; ii++) {
				if (mList[ii].getType() == type)
					return ii;
			}
			return -1;
		}
		/**
		 * The position must be 0 to 4. The timed options keep push on and store their end time,
		 * while on and off reset that time to 0.
		 */
		public void selectItem(int position) {
			PushNotificationSettingItem item = mList[position];
			switch (item.getType()) {
			case PushNotificationSettingItem.TYPE_ON:
				mPreferenceManager.setPushNorification(true);
				mPreferenceManager.setPushNorificationOffBy(0);
				break;
			case PushNotificationSettingItem.TYPE_OFF:
				mPreferenceManager.setPushNorification(false);
				mPreferenceManager.setPushNorificationOffBy(0);
				break;
			case PushNotificationSettingItem.TYPE_OFF_BY:
			case PushNotificationSettingItem.TYPE_OFF_DURING:
				mPreferenceManager.setPushNorification(true);
				mPreferenceManager.setPushNorificationOffBy(item.getTime());
				break;
			}
		}

		private class PushNotificationSettingItem {
			public final static int TYPE_ON = 0;
			public final static int TYPE_OFF = 1;
			public final static int TYPE_OFF_DURING = 2;
			public final static int TYPE_OFF_BY = 3;

			private int mType;
			/**
			 * mValue holds hours for OFF_DURING, an hour of day for OFF_BY, and -1 otherwise;
			 * mTime stays 0 for ON and OFF.
			 */
			private int mValue;
			private long mTime;

			public PushNotificationSettingItem(int type, int value) {
				mType = type;
				mValue = value;

				Calendar cal;
				switch(mType) {
				case TYPE_OFF_DURING:
					// Adds the hours and zeroes only the seconds and milliseconds; for example,
					// 14:25:40.123 plus 1 hour gives 15:25:00.000.
					cal = new GregorianCalendar();

					cal.add(Calendar.HOUR, value);
					cal.clear(Calendar.SECOND);
					cal.clear(Calendar.MILLISECOND);

					mTime = cal.getTimeInMillis();
					break;
				case TYPE_OFF_BY:
					// HOUR 00이면 00:00까지이므로 다음날이 된 다음 후처리됨
					cal = new GregorianCalendar();
					// If the target hour has already been reached today, the time rolls to the
					// next day; for value 8, 07:30 gives today at 08:00, while 08:00 or 21:00
					// gives tomorrow at 08:00.
					if (cal.get(Calendar.HOUR_OF_DAY) >= value)
						cal.add(Calendar.DAY_OF_MONTH, 1);

					cal.set(Calendar.HOUR_OF_DAY, value);
					cal.clear(Calendar.MINUTE);
					cal.clear(Calendar.SECOND);
					cal.clear(Calendar.MILLISECOND);

					mTime = cal.getTimeInMillis();
					break;
				}
			}
			
			public int getType() {
				return mType;
			}
			public int getValue() {
				return mValue;
			}
			public long getTime() {
				return mTime;
			}

			/**
			 * Used for ON and OFF; value -1 matches no case, so mTime stays 0.
			 */
			public PushNotificationSettingItem(int type) {
				this(type, -1);
			}
		}

	}
}
