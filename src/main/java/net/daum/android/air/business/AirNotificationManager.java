/*
 * Builds and posts the app's status-bar notifications for incoming chat messages, group notices,
 * random-chat matches and failed sends, and decides whether to also open a full-screen popup or
 * the floating ball service and play a ring sound. Message handling is two-phase: addNotification
 * records the latest message into shared fields (running count, last gid, pending info, block
 * type), and addNotificationDone turns that state into one notification with id 0 and then resets
 * the per-batch fields; setNotification runs both phases. Failed sends follow the same split on id
 * 6. A single shared instance is used, and most public entry points synchronize on it. The
 * launcher icon badge is kept in step through broadcasts.
 */
package net.daum.android.air.business;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.NotificationFullScreenPopup;
import net.daum.android.air.activity.common.TransparentNotificationFullScreenPopup;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.random_chat.AirRandomChatDao;
import net.daum.android.air.activity.random_chat.AirRandomChatUser;
import net.daum.android.air.activity.random_chat.RandomChatActivity;
import net.daum.android.air.activity.random_chat.RandomChatMatchResultPopup;
import net.daum.android.air.activity.setting.laboratory.AirAutoReplyManager;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.domain.multisync.AirRandomChatMatchMultiSync;
import net.daum.android.air.myball.MyBallService;
import net.daum.android.air.repository.dao.AirPushNotiBlockDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.voip20.AirVoipCallManager;

import org.json.JSONObject;

public class AirNotificationManager {
	private static final String TAG = AirNotificationManager.class.getSimpleName();
	private static final boolean TR_LOG = false;
    /**
     * Aggregate block state of the messages added since the last addNotificationDone or
     * addNotificationCancel; UNINIT means nothing has been classified yet in the current batch.
     */
    private static final int PUSH_NOTI_TYPE_UNINIT = -1;
    private static final int PUSH_NOTI_TYPE_NORMAL = 0;
    private static final int PUSH_NOTI_TYPE_BLOCK = 1;

	private static final String FILTER = "mypeople";
	/**
	 * Android vibration pattern: no initial delay, vibrate 400 ms, pause 250 ms, vibrate 400 ms,
	 * pause 500 ms.
	 */
	private static final long[] VIBRATION_PATTERN = new long[] {0, 400, 250, 400, 500 };

	/**
	 * Created eagerly when the class loads, so AirApplication.getInstance() must already return
	 * the running application by then.
	 */
	private static final AirNotificationManager mSingleton = AirNotificationManager.createInstance();

	private static AirNotificationManager createInstance() {
		return new AirNotificationManager(AirApplication.getInstance().getApplicationContext());

	}

	public static AirNotificationManager getInstance() {
		return mSingleton;
	}

	
	private Context mContext = null;
	private AirPreferenceManager mPreferenceManager = null;
	/**
	 * Running number of unread messages shown in the title and as the notification number; when it
	 * is 0, the next message seeds it from the stored badge count before incrementing.
	 */
	private int mNotificationCount = 0;
	/**
	 * Gid that a tap on the notification should open; it stays set only while every counted
	 * message came from the same chat.
	 */
	private String mLastNotificationGid = null;
	private NotificationManager mNotificationManager = null;
	private MediaPlayer mMediaPlayer = null;
	private Object mMediaPlayerLock = new Object();
	/**
	 * Latest message of any kind, used for the notification body; it survives addNotificationDone
	 * so that resetNotificationBadgeCount can repost it.
	 */
	private NotificationInfo mNotificationInfo = null;
	/**
	 * Latest message that is allowed to alert (sound, popup, ball); null means the current batch
	 * is silent. It is cleared at the end of each addNotificationDone.
	 */
	private NotificationInfo mLastNotiOnMessageInfo = null;
	private boolean mIsAppBadgeEnable = true;

	private Notification mFailedMessageNotification = null;
	private String mLastFailedGid = null;
	/**
	 * Client sequence numbers of distinct failed sends; its size drives the failure count text.
	 */
	private List<Long> mFailedClientSeqList = null;
	/**
	 * Pending intent of the last failure notification, kept so decreaseFailedNotificationCount can
	 * repost with the same tap target.
	 */
	private PendingIntent mLastFailedNotiContentIntent = null;
	
	private int mPushNotiType = PUSH_NOTI_TYPE_UNINIT;

	public AirNotificationManager(Context context) {
		mContext = context;
		mPreferenceManager = AirPreferenceManager.getInstance();
		mNotificationCount = 0;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE); 
		mFailedClientSeqList = new ArrayList<Long>();
		
		mIsAppBadgeEnable = true;
	}

	private void setAlarmLed(NotificationCompat.Builder notificationBuilder) {
        // Sets the LED color with 1000 ms on and 2000 ms off; addFailedMessageNotification writes
        // the same values directly into its Notification fields.
        notificationBuilder.setLights(0xFF00FFFF, 1000, 2000);
	}
	
	public synchronized void setNotification (AirGroupNotice groupNotice, boolean isNotiOff) {
		// With push notifications turned off, a group notice produces nothing at all, not even a
		// badge update.
		if (!mPreferenceManager.getPushNorification()) {
			return;
		}
		
		if (isNotificationOffTime()) {
		}
		
		// A blocked gid only sets BLOCK if nothing else set the batch type yet, while an unblocked
		// gid always forces NORMAL, so the batch counts as blocked only when every message in it
		// was blocked.
		if (AirPushNotiBlockDao.getInstance().select(groupNotice.getGid()) != null) {
		    if (mPushNotiType == PUSH_NOTI_TYPE_UNINIT) {
	            mPushNotiType = PUSH_NOTI_TYPE_BLOCK;
		    }
		} else {
			mPushNotiType = PUSH_NOTI_TYPE_NORMAL;
		}
		
		String chatMessage = groupNotice.getFormatedText(mContext);
		String senderPkKey = groupNotice.getWriterPkKey();
		String gid = groupNotice.getGid();
		
		// Notices that do not allow notification leave the count and pending info untouched.
		if (groupNotice.isAllowNoti()) {
		    if (!mPreferenceManager.getGroupChatNoti()) {
	            isNotiOff = true;
		    }
		    
			String notiLineText;
			String sender;
			
			// With preview disabled, the notification shows only generic text under the app name,
			// and a null pkKey makes createNotification use the default large icon instead of the
			// sender photo.
			if (!mPreferenceManager.getReceivePreview()) {
				chatMessage = mContext.getString(R.string.notification_group_notice_message);
				notiLineText = chatMessage;
				sender = mContext.getString(R.string.app_name);
				senderPkKey = null;
			} else {
				AirUser user = AirUserManager.getInstance().getMyPeople(senderPkKey);
				
				if (user != null && !ValidationUtils.isEmpty(user.getName())) {
					sender = String.format("(%s)%s", mContext.getString(R.string.label_group), user.getName());
				} else {
					sender = String.format("(%s)%s", mContext.getString(R.string.label_group), groupNotice.getWriterName());
				}
				notiLineText = sender + ": " + chatMessage;
			}
			// Example: stored badge count 3 and count 0 gives 3, then 4 after the increment; the
			// gid is remembered only when the count lands on 1, and a later message from another
			// chat clears it.
			if (mNotificationCount == 0) {
				mNotificationCount = mPreferenceManager.getMessageBadgeCount();
			}
			mNotificationCount++;
			if (mNotificationCount > 1) {
				if (!ValidationUtils.isSame(mLastNotificationGid, gid)) {
					mLastNotificationGid = null;
				}
			} else {
				mLastNotificationGid = gid;
			}
			mNotificationInfo = new NotificationInfo(chatMessage, notiLineText, sender, senderPkKey, gid, null, -1, -1);
			// This path never sets mLastNotiOnMessageInfo, so addNotificationDone posts the notice
			// silently unless an earlier addNotification left an alerting message pending.
			addNotificationDone();
		}	
	}
	
	public synchronized boolean addNotification(AirMessage message, boolean isNotiOff) {
		boolean result = false;

		// Messages flagged "N" for notification are dropped without touching the badge or any
		// state.
		if (ValidationUtils.isSame(message.getAllowNoti(), "N")) {
			return false;
		}
		else {
			// Push disabled: only the launcher badge is raised to the stored count plus one, and
			// false is returned so callers skip addNotificationDone.
			if (!mPreferenceManager.getPushNorification()) {
				int notifcationCount = 0;
				
				notifcationCount = mPreferenceManager.getMessageBadgeCount();
				updateAppIconBadgeCount(notifcationCount+1);
			} else {
			
				if (isNotificationOffTime()) {
					isNotiOff = true;
				}
				
				// Blocked chats are still counted and shown but never alert, because isNotiOff
				// forces them out of mLastNotiOnMessageInfo.
				if (AirPushNotiBlockDao.getInstance().select(message.getGid()) != null) {
				    if (mPushNotiType == PUSH_NOTI_TYPE_UNINIT) {
	                    mPushNotiType = PUSH_NOTI_TYPE_BLOCK;
				    }
				    
				    isNotiOff = true;
				} else {
					mPushNotiType = PUSH_NOTI_TYPE_NORMAL;
				}
				
				String chatMessage = message.getContent();
				String senderPkKey = message.getSenderPkKey();
				String gid = message.getGid();
				long seq = message.getSeq();
				long pSeq = message.getPseq();
				
				int attachType = message.getAttachType();
	
				// When group chat notifications are turned off, group messages still count toward
				// the notification but are marked silent.
				if (!mPreferenceManager.getGroupChatNoti() && gid != null) {
					if (ValidationUtils.isGroupTalk(gid)) {
					    isNotiOff = true;
					}
				}
				
				String stickerImage = null;
				// Attachments replace the text with a fixed description; cases not listed keep the
				// raw content.
				switch (attachType) {
				case AirMessage.ATTACH_TYPE_IMAGE:
				case AirMessage.ATTACH_TYPE_LOCKED_IMAGE:
					chatMessage = mContext.getString(R.string.notification_image_message);
					break;
				case AirMessage.ATTACH_TYPE_VIDEO:
				case AirMessage.ATTACH_TYPE_LOCKED_VIDEO:
					chatMessage = mContext.getString(R.string.notification_video_message);
					break;
				case AirMessage.ATTACH_TYPE_AUDIO:
				case AirMessage.ATTACH_TYPE_LOCKED_AUDIO:
					chatMessage = mContext.getString(R.string.notification_audio_message);
					break;
				case AirMessage.ATTACH_TYPE_LOCATION:
					chatMessage = mContext.getString(R.string.notification_location_message);
					break;
				case AirMessage.ATTACH_TYPE_PC:
					chatMessage = mContext.getString(R.string.notification_file_message);
					break;
				case AirMessage.ATTACH_TYPE_ITEM:
					// Sticker items keep their content text and pass the "image" value from the
					// attachment JSON to the popup; a parse failure just leaves stickerImage null.
					try {
						JSONObject obj = new JSONObject(message.getAttachMetadata());
						stickerImage = JsonUtil.getString(obj, "image");
					} catch (Exception e) {
					}
					
					break;
				case AirMessage.ATTACH_TYPE_VCARD:
					chatMessage = mContext.getString(R.string.notification_vcard_message);
					break;
				case AirMessage.ATTACH_TYPE_GIFT:
					chatMessage = mContext.getString(R.string.notification_gift_message);
					break;
				case AirMessage.ATTACH_TYPE_MYSTICKER_PRESENT:
					chatMessage = mContext.getString(R.string.notification_mysticker_present_message);
					break;
				case AirMessage.ATTACH_TYPE_SECRET_MESSAGE:
					chatMessage = mContext.getString(R.string.notification_secret_message);
					break;
				}
		
				String notiLineText;
				String sender;
				
				if (!mPreferenceManager.getReceivePreview()) {
					chatMessage = mContext.getString(R.string.notification_new_message);
					notiLineText = chatMessage;
					sender = mContext.getString(R.string.app_name);
					senderPkKey = null;
				} else {
					// Group senders are prefixed with the group label; one-to-one senders fall
					// back from the friend name to a special-number title and then to the
					// unknown-user string.
					if (gid != null && ValidationUtils.isGroupTalk(gid)) {
						AirUser user = AirUserManager.getInstance().getMyPeople(senderPkKey);
						
						if (user != null && !ValidationUtils.isEmpty(user.getName())) {
							sender = String.format("(%s)%s", mContext.getString(R.string.label_group), user.getName());
						} else {
							sender = String.format("(%s)%s", mContext.getString(R.string.label_group), mContext.getString(R.string.unknown_user));
						}
					} else {
						AirUser user = AirUserManager.getInstance().getMyPeople(senderPkKey);
						if (user != null && !ValidationUtils.isEmpty(user.getName())) {
							sender = user.getName();
						} else {
							AirSpecialNumber specialNumber = AirSpecialNumberDao.getInstance().selectByPkKey(senderPkKey); 
	
							if (specialNumber != null) {
								sender = specialNumber.getTitle();
							} else {
								sender = mContext.getString(R.string.unknown_user);
							}
						}
					}
					notiLineText = sender + ": " + chatMessage;
				}
				if (mNotificationCount == 0) {
					mNotificationCount = mPreferenceManager.getMessageBadgeCount();
				}
				mNotificationCount++;
				if (mNotificationCount > 1) {
					if (!ValidationUtils.isSame(mLastNotificationGid, gid)) {
						mLastNotificationGid = null;
					}
				} else {
					mLastNotificationGid = gid;
				}
				mNotificationInfo = new NotificationInfo(chatMessage, notiLineText, sender, senderPkKey, gid, stickerImage, seq, pSeq);
				
				// Only alerting messages become the popup/sound source; a silent message after an
				// alerting one in the same batch leaves the earlier alerting info in place.
				if (!isNotiOff) {
					mLastNotiOnMessageInfo = mNotificationInfo;
				}
				result = true;
			}
		}
		
		return result;
		
	}
	/**
	 * Builds, but does not post, the notification; isNotiOff suppresses vibration, LED and ticker,
	 * and gid decides whether a tap opens that chat or the main screen.
	 */
	private Notification createNotification(boolean isNotiOff, int notificationCount, NotificationInfo notificationInfo, String gid) {

		long when = System.currentTimeMillis();  //메세지 수신한 시간
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
		notificationBuilder.setSmallIcon(R.drawable.mypeople_icon_noti);
		// The ticker is dropped when a popup or ball will appear anyway, using the same screen and
		// preference checks as addNotificationDone.
		if (isNotiOff || isWillShowNotificationPopup(mPushNotiType)) {
			notificationBuilder.setTicker(null);
		} else {
		    notificationBuilder.setTicker(notificationInfo.mNotiText);
		}
		notificationBuilder.setWhen(when);
		
		Intent notificationIntent = null;
		
		// Message taps open TalkActivity for a known chat, or MainActivity when the messages span
		// chats; random matches open the chained match activities.
		if (notificationInfo.mType == NotificationType.MESSAGE) {
			notificationIntent = new Intent();

			if (!ValidationUtils.isEmpty(gid)) {
				TalkActivity.setIntent(notificationIntent, mContext, gid, null, false, null);
				notificationIntent.putExtra("main_launch_type", 2);
			} else {
				notificationIntent.setClass(mContext, MainActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notificationIntent.putExtra("main_launch_type", 2);
				notificationIntent.putExtra("start_screen", 3);
			}
		} else if (notificationInfo.mType == NotificationType.RANDOM_MATCH) {
			notificationIntent = createIntentForRandomChatPopup(notificationInfo);
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent slot, so each new
		// notification replaces the extras of the previous tap target.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The title reads mNotificationCount directly rather than the notificationCount parameter;
		// both are the same value in every caller here.
		notificationBuilder.setContentTitle(getNotificationTitleWithCount());
		notificationBuilder.setContentText(notificationInfo.mNotiText);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setNumber(notificationCount);
		notificationBuilder.setAutoCancel(true);
		
		if (!isNotiOff) {
			if (isEnableVibration()) {
			    notificationBuilder.setVibrate(VIBRATION_PATTERN);
			}
		        setAlarmLed(notificationBuilder);
		}
		
		// Any Exception or Error while building the expanded style or loading the large icon is
		// swallowed, so a basic notification is still built.
		try {
		    try {
		        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		        style.setBigContentTitle(notificationInfo.mSender);
		        style.bigText(notificationInfo.mChatMessage);
		        
		        if (!ValidationUtils.isEmpty(notificationInfo.mSenderPkKey)) {
                    final Bitmap photo = AirProfileImageLoader.getInstance().loadPhoto(notificationInfo.mSenderPkKey, AirProfileImageLoader.FLAG_PKKEY);
                    
                    if (photo != null) {
                        notificationBuilder.setLargeIcon(photo);
                    } else {
                        notificationBuilder.setLargeIcon(((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.mypeople_icon_large)).getBitmap());
                    }
                    // The summary line shows the app name only when a sender photo slot was
                    // attempted; otherwise it is blank.
                    style.setSummaryText(mContext.getResources().getString(R.string.app_name));
		        } else {
                    notificationBuilder.setLargeIcon(((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.mypeople_icon_large)).getBitmap());
                    style.setSummaryText("");
		        }
		        notificationBuilder.setStyle(style);
		        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		    } catch (Exception e) {
		    }
		} catch (Error e) {
		}

		
		return notificationBuilder.build();
	}
	
    /**
     * Builds a MainActivity intent that carries RandomChatActivity as "nextIntent", which in turn
     * carries RandomChatMatchResultPopup with the matched user; returns null when the pkKey has no
     * stored random-chat user.
     */
    private Intent createIntentForRandomChatPopup(NotificationInfo notificationInfo) {
        AirRandomChatUser randomchatUser = AirRandomChatDao.getInstance().selectRandomChatUserByPkKey(notificationInfo.mSenderPkKey);
        Intent intent = null;
        if (randomchatUser != null) {
            intent = new Intent();
    
            intent.setClass(mContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("main_launch_type", 2);
            intent.putExtra("start_screen", 4);
                    
            Intent nextIntent = new Intent();
            nextIntent.setClass(mContext, RandomChatMatchResultPopup.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nextIntent.putExtra("userInfo", randomchatUser);
            
            Intent grandNextIntent = new Intent();
            grandNextIntent.setClass(mContext, RandomChatActivity.class);
            grandNextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            grandNextIntent.putExtra("nextIntent", nextIntent);
            intent.putExtra("nextIntent", grandNextIntent);
        }
        return intent;
    }

    private CharSequence getNotificationTitleWithCount() {
        CharSequence title;
        // Example: count 4 renders the app name followed by a colored "4" via Html.fromHtml; count
        // 0 shows the plain name.
        if (mNotificationCount == 0) {
			title = Html.fromHtml(mContext.getString(R.string.app_name));
		} else {
			title = Html.fromHtml(mContext.getString(R.string.app_name) + "&nbsp;<font color=\"#FC5C5C\">" + mNotificationCount + "</font>");
		}
        
        return title;
    }

	/**
	 * Returns false only when custom ringing is on but no ring URI exists for the gid, which makes
	 * the caller fall back to the system default sound; every other case, including silent ringer
	 * mode or a failed prepare, returns true.
	 */
	private synchronized boolean playNotificationAlarm(String gid) {
		boolean isPlaySoundSucessed = true;
		// Any sound still playing from an earlier message is stopped and released first so only
		// one player exists.
		stopAlarm();
		
		// no ring while a regular phone call is in use
		if (!AirVoipCallManager.isOrigin3GCallUsing()) {
            AudioManager am = (AudioManager)AirApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Sound plays only in normal ringer mode; vibrate and silent modes rely on the
            // notification's own vibration settings.
            if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                int streamType = AudioManager.STREAM_NOTIFICATION;
                if (mPreferenceManager.getReceiveRing() != 0) {
                    Uri customUri = AirRingtoneManager.getInstance().getCurrentReceivedRingUri(gid);
                    if (customUri != null) {
                        prepareMediaPlayer(customUri, streamType);
                    } else {
                        isPlaySoundSucessed = false;
                    }
        
                    synchronized (mMediaPlayerLock) {
                        if (mMediaPlayer != null) {
                            // The completion listener releases the player under the same lock, so
                            // stopAlarm and a finishing playback cannot release it twice.
                            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    synchronized (mMediaPlayerLock) {
                                        if (mMediaPlayer != null) {
                                            mMediaPlayer.release();
                                            mMediaPlayer = null;
                                        }
                                    }
                                }
                            });
                            mMediaPlayer.start();
                        }
                    }
                }
            }
		}

		
		return isPlaySoundSucessed;
	}

	private void stopAlarm() {
		synchronized (mMediaPlayerLock) {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * Posts the state gathered by addNotification or the other entry points; popup choice, sound
	 * and badge all happen here, and the batch fields are reset at the end.
	 */
	public synchronized void addNotificationDone() {
		
		Notification notification = null;
		
		if (mNotificationInfo != null) {
			if (mNotificationInfo.mType == NotificationType.MESSAGE) {
				if (mLastNotiOnMessageInfo != null) {
					// In a fully blocked batch the notification still plays sound and shows, but
					// no popup or ball is opened.
					if (mPushNotiType != PUSH_NOTI_TYPE_BLOCK) {
							
						PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
						
						//디바이스가 구동중일 때
						if ( pm.isScreenOn() ) {
							// An already visible popup is refreshed in its current form (opaque or
							// transparent) regardless of preferences.
							if (AirActivityManager.getInstance().isTopActivity(NotificationFullScreenPopup.class.getName())) {
								startNotificationPopup(mLastNotiOnMessageInfo.mGid, mLastNotiOnMessageInfo.mSender, mLastNotiOnMessageInfo.mChatMessage, mLastNotiOnMessageInfo.mSeq, mLastNotiOnMessageInfo.mStickerImage, false);
							} else if (AirActivityManager.getInstance().isTopActivity(TransparentNotificationFullScreenPopup.class.getName())) {
								startNotificationPopup(mLastNotiOnMessageInfo.mGid, mLastNotiOnMessageInfo.mSender, mLastNotiOnMessageInfo.mChatMessage, mLastNotiOnMessageInfo.mSeq, mLastNotiOnMessageInfo.mStickerImage, true);
								
							} else {
								// Otherwise a popup or ball appears only if enabled and the app is
								// not already the base activity, with the style preference
								// choosing between the two.
								if (mPreferenceManager.getNotificationPopup() && !AirActivityManager.getInstance().isBaseActivityInMyPeople()) {
									switch (mPreferenceManager.getNotificationStyle()) {
									case C.NotificationStyle.MYBALL:
										startNotificationMyBall(mLastNotiOnMessageInfo.mGid, mLastNotiOnMessageInfo.mSender, mLastNotiOnMessageInfo.mChatMessage);
										
										break;
										
									case C.NotificationStyle.POPUP:
										startNotificationPopup(mLastNotiOnMessageInfo.mGid, mLastNotiOnMessageInfo.mSender, mLastNotiOnMessageInfo.mChatMessage, mLastNotiOnMessageInfo.mSeq, mLastNotiOnMessageInfo.mStickerImage, true);
										
										break;
									}
								}
								
							}
							
							//화면이 꺼져 있을 때
						} else {
							
							// 디바이스가 잠자기 모드에서 푸시 띄울지 여부값
							if (mPreferenceManager.getNotificationPopupSleepMode()) {
								// With the screen off, the sleep-mode preference wins and shows
								// the opaque popup; failing that, only the ball style is started.
								startNotificationPopup(mLastNotiOnMessageInfo.mGid, mLastNotiOnMessageInfo.mSender, mLastNotiOnMessageInfo.mChatMessage, mLastNotiOnMessageInfo.mSeq, mLastNotiOnMessageInfo.mStickerImage, false);
							} else if (mPreferenceManager.getNotificationPopup() && mPreferenceManager.getNotificationStyle() == C.NotificationStyle.MYBALL) {
								startNotificationMyBall(mLastNotiOnMessageInfo.mGid, mLastNotiOnMessageInfo.mSender, mLastNotiOnMessageInfo.mChatMessage);
								
							}
						}
					}

					// The body uses mNotificationInfo (latest message) while popup and sound use
					// mLastNotiOnMessageInfo (latest alerting message).
					notification = createNotification(false, mNotificationCount, mNotificationInfo, mLastNotificationGid);
					
					if (!playNotificationAlarm(mLastNotiOnMessageInfo.mGid)) {
	                    // Adding DEFAULT_SOUND lets the system play its default tone when no
	                    // custom ring could be found.
	                    notification.defaults |= Notification.DEFAULT_SOUND;
					}
				} else {
					notification = createNotification(true, mNotificationCount, mNotificationInfo, mLastNotificationGid);
				}
			} else if (mNotificationInfo.mType == NotificationType.RANDOM_MATCH) {
	            if (!AirActivityManager.getInstance().isBaseActivityInMyPeople()) {
	                // For random matches the sender pkKey goes in the ball's gid slot, which
	                // initializeProfileImage later reads as a random-chat pkKey.
	                startNotificationMyBall(mNotificationInfo.mSenderPkKey, mNotificationInfo.mSender, mNotificationInfo.mChatMessage, NotificationType.RANDOM_MATCH);
	            }
	            notification = createNotification(true, mNotificationCount, mNotificationInfo, mLastNotificationGid);
            }
		}
		if (notification != null) {
			try {
				mNotificationManager.notify(0, notification);
                // The badge follows the number set from mNotificationCount in createNotification.
                updateAppIconBadgeCount(notification.number);
			} catch (Exception e) {
			}
		}
		
		// Resetting here makes each batch start silent and unclassified, so stale alert info
		// cannot trigger a later popup.
		mLastNotiOnMessageInfo = null;
		mPushNotiType = PUSH_NOTI_TYPE_UNINIT;
	}
	
	/**
	 * Ends a batch without posting; the pending infos are kept.
	 */
	public synchronized void addNotificationCancel() {
		mPushNotiType = PUSH_NOTI_TYPE_UNINIT;
	}
	
	public synchronized void addRandomChatMatchNotification(final AirRandomChatMatchMultiSync randomChatSync) {
        if (randomChatSync.getUser() != null) {
            boolean isNotiOff = AirVoipCallManager.getIsVoipConnectedWithUIVisible();
            if (!isNotiOff && AirPreferenceManager.getInstance().getFlagValue(128)) {
                isNotiOff = AirAutoReplyManager.getInstance().isNotiDisableTime();
            }
    
            if (!mPreferenceManager.getPushNorification()) {
                return;
            }
    
            if (isNotificationOffTime()) {
            }
    
            String chatMessage = randomChatSync.getContents();
            String senderPkKey = randomChatSync.getUser().getPkKey();
            String sender = randomChatSync.getUser().getName();
            String notiLineText;
            notiLineText = sender + ": " + chatMessage;
    
            // The count is taken from the stored badge without incrementing, unlike message paths.
            mNotificationCount = mPreferenceManager.getMessageBadgeCount();
            mNotificationInfo = new NotificationInfo(chatMessage, notiLineText, sender, senderPkKey, null, null, -1, -1, NotificationType.RANDOM_MATCH);
        	addNotificationDone();
        }
	}
	
	/**
	 * Prepares, without posting, the failure notification; call addFailedMessageNotificationDone
	 * or use setFailedNotification to show it.
	 */
	public synchronized void addFailedMessageNotification (AirMessage message) {
		
		Long theWhen = System.currentTimeMillis();
		String gId = message.getGid(); 
		
		String notiLineText = mContext.getString(R.string.notification_fail_message);
		
		mFailedMessageNotification = new Notification(R.drawable.ico_i, notiLineText, theWhen);
		
		CharSequence contentTitle = mContext.getString(R.string.app_name);
		
		Intent notificationIntent = new Intent();
		
		notificationIntent.setClass(mContext, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("main_launch_type", 2);
		notificationIntent.putExtra("start_screen", 3);
		
		CharSequence contentText = notiLineText;
		
		// Duplicate failures of the same client sequence are counted once.
		if (!mFailedClientSeqList.contains(message.getClientSeq())) {
			mFailedClientSeqList.add(message.getClientSeq());
		}
		
		if (mFailedClientSeqList.size() > 1) {
			contentText = mContext.getString(R.string.exist_failed_message, mFailedClientSeqList.size());
			
			// The gid extra is kept only when this failure is in the same chat as the previous
			// one. Example: failures in A then A open chat A; A then B open the main screen; a
			// further B opens B again since mLastFailedGid is set to B at the end.
			if (mLastFailedGid != null && mLastFailedGid.equals(gId)) {
				notificationIntent.putExtra("gid", gId);
			} else {
				mLastFailedGid = null;
			}
		} else {
			notificationIntent.putExtra("gid", gId);
		}
		
		// Request code 6 keeps this pending intent separate from the message notification's slot
		// 0.
		mLastFailedNotiContentIntent = PendingIntent.getActivity(mContext, 6, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);;
		
		mFailedMessageNotification.setLatestEventInfo(mContext, contentTitle, contentText, mLastFailedNotiContentIntent);
		
		mFailedMessageNotification.ledARGB = 0xFF00FFFF; 
		mFailedMessageNotification.ledOnMS = 1000; 
		mFailedMessageNotification.ledOffMS = 2000; 
		mFailedMessageNotification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL; 
		
		mLastFailedGid = gId;
	}
	
	/**
	 * 
	 * addFailedMessageNotificationDone() mLastFailedNotiContentIntent 는 addFailedMessageNotification 에서 생성했다. 
	 *
	 */
	public synchronized void addFailedMessageNotificationDone() {
		if (mFailedMessageNotification != null) {
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			// The timed acquire wakes and dims the screen for up to 10 seconds and releases itself
			// when the timeout ends.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "my tag");
			wl.acquire(10000);
			
			try {
			    mNotificationManager.notify(6, mFailedMessageNotification);
			} catch (Exception e) {
			    
			}
		}

		// Cleared so a repeated call without a new addFailedMessageNotification posts nothing.
		mFailedMessageNotification = null;
	}
	
	public synchronized void setNotification(AirMessage message, boolean isNotiOff) {
		if (addNotification(message, isNotiOff)) {
			addNotificationDone();
		}
	}
	
	
	public synchronized void setFailedNotification (AirMessage message) {
		addFailedMessageNotification(message);
		addFailedMessageNotificationDone();
	}
	
	/**
	 * Recomputes the count from the stored badge, then either reposts the notification silently or
	 * cancels everything when nothing is unread.
	 */
	public synchronized void resetNotificationBadgeCount(String gid, long seq, boolean isIncludeNotification) {
		mNotificationCount = mPreferenceManager.getMessageBadgeCount();
		Notification notification = null;
		if (mNotificationCount > 0) {
			if (isIncludeNotification) { 
				// If the message just read (same gid and matching seq or pseq) is the one on
				// display, its text is replaced by a generic line with no sender, so its content
				// is not kept on screen.
				if (mNotificationInfo != null && !(ValidationUtils.isSame(gid, mNotificationInfo.mGid) && (mNotificationInfo.mSeq == seq || mNotificationInfo.mPSeq == seq))) {
					notification = createNotification(true, mNotificationCount, mNotificationInfo, mLastNotificationGid);
				} else {
					String message = mContext.getString(R.string.notification_new_message);
					NotificationInfo notificationInfo = new NotificationInfo(message, message, null, null, null, null, -1, -1);
					notification = createNotification(true, mNotificationCount, notificationInfo, mLastNotificationGid);
				} 
			} 
			
			try {
				if (notification != null) {
					mNotificationManager.notify(0, notification);
				}
				updateAppIconBadgeCount(mNotificationCount);
			} catch (Exception e) {
				
			}
		} else {
			cancelNotification();
		}
	}

	/**
	 * Removes one failed send; the remaining count is reposted without ticker or LED using the
	 * stored tap intent, and reaching zero cancels the failure notification.
	 */
	public synchronized void decreaseFailedNotificationCount(AirMessage message) {

		if (mFailedClientSeqList.contains(message.getClientSeq())) {
			mFailedClientSeqList.remove(message.getClientSeq());
			
			if (mFailedClientSeqList.size() > 0) {
				Notification notification = null;
				notification = new Notification(R.drawable.ico_i, null, System.currentTimeMillis());
				notification.setLatestEventInfo(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.exist_failed_message, mFailedClientSeqList.size()), mLastFailedNotiContentIntent);  
				
				try {
					mNotificationManager.notify(6, notification);
				} catch (Exception e) {
					
				}
			} else {
				cancelFailedMessageNotification();
			}
		}
	}

	/**
	 * Clears message state, removes notification 0, zeroes the badge, stops sound and stops the
	 * ball service; the failure notification on id 6 is left alone.
	 */
	public synchronized void cancelNotification() {

		mNotificationCount = 0;
		mNotificationInfo = null;
		mLastNotiOnMessageInfo = null;

		mNotificationManager.cancel(0);
        updateAppIconBadgeCount(0);
		stopAlarm();

		AirApplication.getInstance().stopMyBallService();
	}
	
	public synchronized void cancelFailedMessageNotification() {
		mFailedClientSeqList.clear();
		mLastFailedGid = null;
		
        mLastFailedNotiContentIntent = null;
        
		mNotificationManager.cancel(6);
	}
	
	/**
	 * On any setup failure the player is released and set to null, so playNotificationAlarm simply
	 * plays nothing.
	 */
	public synchronized void prepareMediaPlayer(Uri resourceUri, int streamType) {
		synchronized (mMediaPlayerLock) {
			try {
				mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(mContext, resourceUri);
                mMediaPlayer.setAudioStreamType(streamType);
                mMediaPlayer.prepare();
            } catch (Exception e) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }

		}
	}
	
	/**
	 * Mirrors the popup and ball decisions of addNotificationDone so the ticker is hidden whenever
	 * one of them will appear.
	 */
	private boolean isWillShowNotificationPopup(int notiType) {
	    boolean willShow = false;
	    if (notiType != PUSH_NOTI_TYPE_BLOCK) {
	        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
	        boolean isScreenOn = pm.isScreenOn();
	        if (isScreenOn) {
	            if (AirActivityManager.getInstance().isTopActivity(NotificationFullScreenPopup.class.getName())) {
	                willShow = true;
	            } else if (AirActivityManager.getInstance().isTopActivity(TransparentNotificationFullScreenPopup.class.getName())) {
	                willShow = true;
	            } else {
                    if (mPreferenceManager.getNotificationPopup() && !AirActivityManager.getInstance().isBaseActivityInMyPeople()) {
                        willShow = true;
                    }
	            }
	        } else {
	            // 디바이스가 잠자기 모드에서 푸시 띄울지 여부값
	            if (mPreferenceManager.getNotificationPopupSleepMode()) {
	                willShow = true;
	            } else if (mPreferenceManager.getNotificationPopup() && mPreferenceManager.getNotificationStyle() == C.NotificationStyle.MYBALL) {
	                willShow = true;
	            }
	        }
	    }
	    return willShow;
	}
	
	private void startNotificationMyBall(String gid, String sender, String message) {
        startNotificationMyBall(gid, sender, message, NotificationType.MESSAGE);
	}
	
    /**
     * Message and sender texts are passed to the ball only when preview is enabled and the
     * password lock is off; otherwise only gid and type are sent.
     */
    private void startNotificationMyBall(final String gid, final String sender, final String message, NotificationType nType) {
        final Intent myBallIntent = new Intent(mContext, MyBallService.class);
        myBallIntent.putExtra("gid", gid);
		if (mPreferenceManager.getReceivePreview() && !mPreferenceManager.getPasswordLocked()) {
    		myBallIntent.putExtra("notificationMessage", message);
    		myBallIntent.putExtra("notificationSender", sender);
		}
		if (nType != null) {
		    myBallIntent.putExtra("notificationType", nType);
		}
		mContext.startService(myBallIntent);
    }
	
	private void startNotificationPopup(final String gid, final String sender, final String message, final long seq, final String stickerImage, final boolean isTransparent) {
		Intent notificationPopup = null;
		
		if (isTransparent) {
			notificationPopup = new Intent(mContext, TransparentNotificationFullScreenPopup.class);
		} else {
			notificationPopup = new Intent(mContext, NotificationFullScreenPopup.class);
		}

		// NEW_TASK is needed because the application context, not an activity, starts the popup.
		notificationPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationPopup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationPopup.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		
		notificationPopup.putExtra("gid", gid);
		notificationPopup.putExtra("notificationSender", sender);
		notificationPopup.putExtra("notificationMessage", message);
		notificationPopup.putExtra("STICKER_IMAGE", stickerImage);
		notificationPopup.putExtra("seq", seq);

		mContext.startActivity(notificationPopup);
		
	}

	/**
	 * Immutable snapshot of one notification's content; seq and pSeq are -1 for entries not tied
	 * to a message. Note the constructor takes chatMessage before notiText.
	 */
	static final class NotificationInfo {
		public final String mNotiText;
		public final String mChatMessage;
		public final String mStickerImage;
		public final String mSender;
		public final String mSenderPkKey;
		public final String mGid;
		public final long mSeq;
		public final long mPSeq;
		public final NotificationType mType;

		public NotificationInfo(String chatMessage, String notiText, String sender, String senderPkKey, String gid, String stickerImage, long seq, long pSeq) {
		    this(chatMessage, notiText, sender, senderPkKey, gid, stickerImage, seq, pSeq, NotificationType.MESSAGE);
		}
		
		public NotificationInfo(String chatMessage, String notiText, String sender, String senderPkKey, String gid, String stickerImage, long seq, long pSeq, NotificationType nType) {
			mNotiText = notiText;
			mChatMessage = chatMessage;
			mStickerImage = stickerImage;
			mSender = sender;
			mSenderPkKey = senderPkKey;
			mGid = gid;
			mSeq = seq;
			mPSeq = pSeq;
			mType = nType;
		}
		
	}
    public enum NotificationType {
        MESSAGE, RANDOM_MATCH
    }
	
	public boolean isNotificationOffTime() {
		// Stored value is an off-until timestamp in milliseconds. Example: now plus 3600000
		// returns true for the next hour; zero or negative returns false.
		long offBy = mPreferenceManager.getPushNorificationOffBy();
		
		if (offBy > 0) {
			if (offBy >= System.currentTimeMillis()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		} 

	}
	
	public static boolean isEnableVibration() {
		AudioManager am = (AudioManager)AirApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return isEnableVibration(am);
	}
	
	/**
	 * In device-mode notification handling, vibration follows only a vibrate ringer mode;
	 * otherwise it needs the app's vibrate preference and any non-silent ringer mode.
	 */
	public static boolean isEnableVibration(AudioManager am) {
		if (AirPreferenceManager.getInstance().getDeviceNotificationMode()) {
			return (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
		} else {
			return AirPreferenceManager.getInstance().getReceiveVibrate().booleanValue() && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
		}
	}
	
	public void setAppIconBadgeEnable(boolean enable) {
		mIsAppBadgeEnable = enable;
		// Any change resets the badge to 0, so disabling clears it and enabling waits for the next
		// update.
		setAppIconBadgeCount(0);
	}
	
	public void updateAppIconBadgeCount(int badgeCount) {
		if (mIsAppBadgeEnable) {
			setAppIconBadgeCount(badgeCount);
		}
	}
	
	/**
	 * Sends two launcher badge broadcasts addressed to the app's launch activity, each in its own
	 * try so one failing (for example a null launch intent) does not stop the other.
	 */
	private void setAppIconBadgeCount(int badgeCount) {
		PackageManager pm = mContext.getPackageManager();
		
		try {
			ComponentName cn = pm.getLaunchIntentForPackage(mContext.getPackageName()).getComponent();
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", badgeCount);
			intent.putExtra("badge_count_package_name", cn.getPackageName());
			intent.putExtra("badge_count_class_name", cn.getClassName());
			mContext.sendBroadcast(intent);
		} catch (Exception e) {
		}
		
		try {
			// KakaoHome
			ComponentName cn = pm.getLaunchIntentForPackage(mContext.getPackageName()).getComponent();
			Intent intent = new Intent("com.kakao.home.action.KAKAO_HOME_BADGE");
			intent.putExtra("BadgeCount", badgeCount);
			intent.putExtra("PackageName", cn.getPackageName());
			intent.putExtra("ClassName", cn.getClassName());
			mContext.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Standalone helper that needs no singleton state; notifyId is both the notification id and
	 * the pending intent request code, so different ids keep separate tap targets.
	 */
	public static void showNotification(Context context, int notifyId, String notiString, Intent callBackIntent) {
	    
	    Bitmap icon = (((BitmapDrawable) context.getResources().getDrawable(R.drawable.mypeople_icon_large)).getBitmap());
        
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(notiString)
            .setTicker(notiString)
            .setSmallIcon(R.drawable.mypeople_icon_noti)
            .setLargeIcon(icon)
            .setSound(AirRingtoneManager.ANONYM_SOUND_URI)
            .setAutoCancel(true)
            .setLights(0xFF00FFFF, 1000, 2000)
            .setContentIntent(PendingIntent.getActivity(context, notifyId, callBackIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	    
        if (AirNotificationManager.isEnableVibration()) {
            builder.setVibrate(AirNotificationManager.VIBRATION_PATTERN);     
        }
        
        Notification notification = builder.build();
        
        NotificationManager notificationManaher = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManaher.notify(notifyId, notification);
	}
	
    /**
     * Fills a popup's image view; for messages gid is a chat id (group topic or one-to-one pkKey),
     * while for random matches it is the random-chat user's pkKey.
     */
    public void initializeProfileImage(Context context, final String gid, final ImageView view, NotificationType notiType) {
        Bitmap photo;
        if (notiType == null || notiType == NotificationType.MESSAGE) {
            Drawable drawable = null;
            AirTopic topic = AirTopicDao.getInstance().selectByGid(gid);
            
            if (ValidationUtils.isGroupTalk(gid)) {
                if (topic == null) {
                    drawable = null;
                }
                else if (!ValidationUtils.isEmpty(topic.getThumbnailLocalPath())) {
                    // A locally stored group thumbnail is decoded synchronously and its stream is
                    // always closed.
                    InputStream is = FileUtils.getStreamFromFileUri(context, topic.getThumbnailLocalPath());
                    if (is != null) {
                        try {
                            Bitmap bitmap = PhotoUtils.decodeStreamByDeviceDensity(context, is);
                            
                            if (bitmap != null) {
                                drawable = new BitmapDrawable(context.getResources(), bitmap);
                            }
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    // pass
                                }
                            }
                        }
                    }
                } else {
                    if (!ValidationUtils.isEmpty(topic.getPhotoKey())) {
                        // The returned bitmap is used right away if cached; the listener reports
                        // visible for every key and updates the view again when a load finishes.
                        final Bitmap groupPhoto = AirProfileImageLoader.getInstance().loadPhoto(topic, AirProfileImageLoader.FLAG_GROUP_TOPIC, new AirProfileImageLoader.ImageLoadedListener() {
                            public boolean isVisible(String key) {
                                return true;
                            }
            
                            public void imageLoaded(String key, Bitmap image) {
                                if (image != null) {
                                    view.setImageBitmap(image);
                                } else {
                                    view.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));  
                                }
                            }
                        });
                        
                        if (groupPhoto != null) {
                            drawable = new BitmapDrawable(mContext.getResources(), groupPhoto);
                        }
                    }
                }
                
                if (drawable != null) {
                    view.setImageDrawable(drawable);
                } else {
                    view.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));  
                }
    
            } else {
                // For one-to-one chats the gid is passed as a pkKey to the profile loader.
                photo = AirProfileImageLoader.getInstance().loadPhoto(gid, AirProfileImageLoader.FLAG_PKKEY);
                
                if (photo != null) {
                    view.setImageBitmap(photo);
                } else {
                    view.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon));  
                }
            }
        } else if (notiType == NotificationType.RANDOM_MATCH) {
            AirRandomChatUser randomchatUser = AirRandomChatDao.getInstance().selectRandomChatUserByPkKey(gid);
            photo = AirProfileImageLoader.getInstance().loadPhoto(randomchatUser.getMainPhoto(), AirProfileImageLoader.FLAG_RANDOM_CHAT_USER_THUMB, new AirProfileImageLoader.ImageLoadedListener() {
                    public boolean isVisible(String key) {
                        return true;
                    }

                    public void imageLoaded(String key, Bitmap image) {
                        if (image != null) {
                            view.setImageBitmap(image);
                        } else {
                            view.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon));
                        }
                    }
                });
            
            // The immediate result, or the default icon, is applied now; the listener may replace
            // it after an asynchronous load.
            if (photo == null) {
                view.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon));
            } else {
                view.setImageBitmap(photo);
            }
        }
    }
	
}
