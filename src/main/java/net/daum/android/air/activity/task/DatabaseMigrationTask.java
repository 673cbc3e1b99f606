/*
 * Runs the splash-screen data migration as a chain of background tasks driven by the migrationStep
 * field. execute picks a starting step from the stored app version and preference flags, then
 * checkNextMigration launches the first pending AsyncTask, and each task's onPostExecute calls
 * checkNextMigration again. The chain runs either reset then final, or message sync, group-talk
 * topic repair, then final. A static partial wake lock is acquired in execute and released at the
 * final step or on the group-talk error path. One progress dialog is created lazily on the UI
 * thread and shared by the steps, and each step that shows it grows its maximum.
 */
package net.daum.android.air.activity.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.daum.android.air.R;
import net.daum.android.air.activity.main.SplashActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.VoipAuthDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;
import net.daum.android.air.repository.sqlite.AirTalkSqliteHelper;
import net.daum.android.air.repository.sqlite.AirUserSqliteHelper;

/**
 * 마이그레이션이 필요한 3가지 Task 처리 
 * 1. DB Sync가  필요한 경우
 * 2. 그룹톡 정보 수정이 필요한 경우 
 * 3. DB 리셋이  필요한 경우 
 */
public final class DatabaseMigrationTask {

	private static final String FILTER = "mypeople";

	private static final boolean TR_LOG = false;
	private static final String TAG = DatabaseMigrationTask.class.getSimpleName();

	/**
	 * Reset sits outside the 1..3 chain. checkNextMigration's switch falls through START,
	 * MESSAGE_SYNC, GROUPTALK_TOPIC_UPDATE and FINAL in that order, so the case order there must
	 * match these values' meaning.
	 */
	private static final int MIG_STEP_DATABASE_RESET = 100;
    private static final int MIG_STEP_START = -1;
	private static final int MIG_STEP_MESSAGE_SYNC = 1;
	private static final int MIG_STEP_GROUPTALK_TOPIC_UPDATE = 2;
	private static final int MIG_STEP_FINAL = 3;


	/**
	 * Static, so every instance shares one lock. It is created on first acquire and reused
	 * afterwards.
	 */
	private static PowerManager.WakeLock mWakeLock = null;
	/**
	 * This class only ever sets it to false: at the final step, or when the group-talk step fails.
	 */
	public static AtomicBoolean mIsOnMigration = new AtomicBoolean(false);

	/* 진행중인 작업의 번호 */
	int migrationStep = MIG_STEP_START;

	private ProgressDialog mProgressDialog = null;

	private ProgressBar mProgressBar;
	private TextView mPregressMessage;
	private TextView mProgressPercent;

	private SplashActivity mSplashActivity;

	private AirPreferenceManager mPreferenceManager;

	public DatabaseMigrationTask(SplashActivity splashActivity) {
		mSplashActivity = splashActivity;
		mPreferenceManager = AirPreferenceManager.getInstance();
	}

	/** 다음 마이그레이션 처리 */
	void checkNextMigration() {
		// Each case first stores the step it is now handling. If that step still has work it
		// starts a task and breaks, and the task's onPostExecute re-enters here; otherwise control
		// falls into the next case. Example: from START with sync already complete and the group
		// flag not yet 1, the step becomes MESSAGE_SYNC, then GROUPTALK_TOPIC_UPDATE, and
		// GroupTalkMigrationTask starts. On callback the switch enters at GROUPTALK_TOPIC_UPDATE
		// and falls through to FINAL.
		switch (migrationStep) {
		case MIG_STEP_DATABASE_RESET:
			new DatabaseResetTask().execute();
			break;
		// An unknown step value restarts the chain from the first step.
		default:
			migrationStep = MIG_STEP_START;
		case MIG_STEP_START:
			migrationStep = MIG_STEP_MESSAGE_SYNC;
			if (!mPreferenceManager.getMessageSyncMigrationComplete()) {
				new MessageSyncMigrationTask(5).execute();
				break;
			}
		case MIG_STEP_MESSAGE_SYNC:
			migrationStep = MIG_STEP_GROUPTALK_TOPIC_UPDATE;
			if (mPreferenceManager.getGroupTalkroomMigrationFlag() != GroupTalkMigrationTask.FLAG_SUCCESS) {
				new GroupTalkMigrationTask().execute();
				break;
			}
		case MIG_STEP_GROUPTALK_TOPIC_UPDATE:
			migrationStep = MIG_STEP_FINAL;
		case MIG_STEP_FINAL:
			// The final step closes the dialog, lets the splash continue, clears the migration
			// flag and releases the wake lock.
			dismissMigrationProgressDialog();
			mSplashActivity.dismissSplash(false);
			mIsOnMigration.set(false);
            wakeLockRelease();
            break;
		}
	}

	/** Version match rule:	
	 * 		1. 신규 유저일경우 마이그레이션 완료 처리
	 * 		2. 현재 버전이 DB RESET 버전보다 과거 버전일경우 RESET 수행 후 마이그레이션 완료 처리
	 * 		3. 그룹톡 마이그레이션이 완료된 경우 그 다음 단계부터 체크
	 * 		4. 메시지 싱크 마이그레이션이 완료된 경우 그룹톡 마이그레이션부터 체크
	 * 		5. 위 조건 해당이 없을경우 처음부터 마이그레이션 체크 
	 */
	public void execute() {
        // The lock is taken before any branch, because every path ends either at the final step or
        // on the group-talk error path, and both release it.
        wakeLockAcquire();

		String appVersion = AirPreferenceManager.getInstance().getAppVersion();
		// A stored version of "0.0.0" counts as a new user: all steps are marked done without
		// running any task.
		if (ValidationUtils.isSame(appVersion, "0.0.0")) { // 신규 유저
			finishMigration();
		} else if (ValidationUtils.isVersionUpdated("3.5.0", appVersion)) { // DB reset 버전
			migrationStep = MIG_STEP_DATABASE_RESET;
			checkNextMigration();
		} else if (mPreferenceManager.getGroupTalkroomMigrationFlag() == GroupTalkMigrationTask.FLAG_SUCCESS) {
			migrationStep = MIG_STEP_GROUPTALK_TOPIC_UPDATE;
			checkNextMigration();
		} else if (mPreferenceManager.getMessageSyncMigrationComplete()) {
			migrationStep = MIG_STEP_MESSAGE_SYNC;
			checkNextMigration();
		} else {
			migrationStep = MIG_STEP_START;
			checkNextMigration();
		}
	}

	/** 마이그레이션 완료 */
	private void finishMigration() {
		// Recording both flags makes the next execute resume at the final step instead of
		// rerunning sync or repair.
		mPreferenceManager.setMessageSyncMigrationComplete(true);
		mPreferenceManager.setGroupTalkroomMigrationFlag(GroupTalkMigrationTask.FLAG_SUCCESS);
		migrationStep = MIG_STEP_FINAL;
		checkNextMigration();
	}
	
	private void wakeLockAcquire() {
		if (mWakeLock == null) {
            PowerManager pm = (PowerManager)mSplashActivity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the migration tasks work.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DatabaseMigration");
        }
        mWakeLock.acquire();
	}
	
	private void wakeLockRelease() {
        // The isHeld guard lets both the final step and the error path call this without a
        // matching-acquire check.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
	}
	
	/**
	 * @param maxProgress	추가할 진행 단계 수.
	 * @param message		기존 메시지를 대체할 메시지. 값이 없으면 이전 메시지 그대로 이고, 있으면 새로운 메시지
	 * */
	private void showMigrationProgressDialog(final int maxProgress, final String message) {
		// Callers include doInBackground, so the view work is posted to the UI thread. Runnables
		// posted from one thread run in order, so the dialog is created before any progress update
		// posted after this call.
		mSplashActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// First call: builds a non-cancelable dialog from the layout, sets the maximum to
				// maxProgress and shows 0%.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(mSplashActivity);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					mProgressDialog.setContentView(R.layout.database_migration_progress);

					mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.photoUpdateProgress);
					mProgressBar.setMax(maxProgress);

					mProgressPercent = (TextView) mProgressDialog.findViewById(R.id.photoUpdatePercent);
					mProgressPercent.setText("0%");
					
					mPregressMessage = (TextView) mProgressDialog.findViewById(R.id.photoUpdateMessage);
					if (!ValidationUtils.isEmpty(message)) {
						mPregressMessage.setText(message);
					}

					// Consuming every key, including back, keeps the user from dismissing the
					// dialog mid-migration.
					mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true; // consume all key events.
						}
					});
				} else {
				    // Later calls enlarge the maximum and rescale the current progress so the
				    // shown percentage stays the same. Example: max 5, progress 2 (40%), add 5
				    // gives progress (10*2)/5 = 4 and max 10, still 40%. The message argument is
				    // not applied here, so the text from creation remains.
				    mProgressBar.setProgress((mProgressBar.getMax() + maxProgress) * mProgressBar.getProgress()
				            / mProgressBar.getMax());
				    mProgressBar.setMax(mProgressBar.getMax() + maxProgress);
				    // The cast covers only progress*100, and then an integer division by max
				    // follows: 4*100/10 gives "40%".
				    mProgressPercent.setText(String.valueOf((int) (mProgressBar.getProgress() * 100.0f)/mProgressBar.getMax()) + "%");
				}
			}
		});
	}

	private void dismissMigrationProgressDialog() {
		// Exceptions from dismiss are swallowed. Nulling the field makes the next show call build
		// a fresh dialog.
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {}
			mProgressDialog = null;
		}
	}

	/**
	 * Posted to the UI thread. It does nothing if no dialog exists, so steps that skipped showing
	 * the dialog can still call it.
	 */
	public void updateProgressDialog(final int increament) {
		mSplashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressBar.setProgress(mProgressBar.getProgress()+increament);
                    mProgressPercent.setText(String.valueOf((int) (mProgressBar.getProgress() * 100.0f)/mProgressBar.getMax()) + "%");
                }
            }
        });
	}

	/**
	 * Jumps the bar to its maximum, whatever count the step reached.
	 */
	public void updateCompleteProgressDialog() {
		mSplashActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressBar.setProgress(mProgressBar.getMax());
                    mProgressPercent.setText("100%");
                }
            }
        });
	}

	
	/** 그룹톡 토픽의 타이틀, 썸네일 정보 업데이트. */
	private final class GroupTalkMigrationTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * The value stored in preferences when repair succeeds. Any other stored value makes the
		 * step run again.
		 */
		public static final int FLAG_SUCCESS = 1;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ArrayList<AirTopic> allTopics = AirTopicDao.getInstance().selectAll();
			ArrayList<AirTopic> topicsForMigration = new ArrayList<AirTopic>();

			// A null topic list yields 4, which onPostExecute treats as a failure.
			if (null == allTopics) {
				return 4;
			}

			// Only group-talk topics missing a title or a local thumbnail path need repair.
			for (AirTopic topic : allTopics) {
				if (topic != null) {
					if (topic.isGroupTalk()) {
						if (ValidationUtils.isEmpty(topic.getTitle()) || ValidationUtils.isEmpty(topic.getThumbnailLocalPath())) {
							topicsForMigration.add(topic);
						}
					}
				}
			}

			int size = topicsForMigration.size();

			// With nothing to repair, no dialog is shown, and the result 0 still records success.
			if (size <= 0) {
				return 0;
			} else {
				showMigrationProgressDialog(size, mSplashActivity.getResources().getString(R.string.migration_message_2));
			}

			int failedCnt = 0;

			// The user's own key; buildGroupName uses it to leave the user out of generated
			// titles.
			String pk = AirPreferenceManager.getInstance().getPkKey();

			// All topic updates go into one DAO transaction, which is closed after the loop.
			SQLiteDatabase db = AirTopicDao.getInstance().beginTransaction();

			for (AirTopic topic : topicsForMigration) {
				failedCnt = 0;

				// A topic without a group key cannot be repaired. It only advances the progress
				// bar.
				if (ValidationUtils.isEmpty(topic.getGpkKey()) == false) {
					AirGroup group = AirGroupManager.getInstance().getGroup(topic.getGpkKey());

					// 타이틀이 엄는 경우라면 타이틀을 만들어 업데이트 한다. 
					if (ValidationUtils.isEmpty(topic.getTitle())) {
						// The group's stored name is preferred. Otherwise a name is built from the
						// members listed in the group key.
						if (group != null && ValidationUtils.isEmpty(group.getName()) == false) {
							topic.setTitle(group.getName());
						} else {
							String title = buildGroupName(topic.getGpkKey(), pk);
							topic.setTitle(title);
						}
					}

					// 썸네일이 없는 경우 groupSeq로 그룹 썸네일을 가져와 로컬에 저장한다.
					// 실패시 이미지 없음으로 처리
					if (ValidationUtils.isEmpty(topic.getThumbnailLocalPath())) {
						// 그룹톡에 대한 정보로 경로를 만든다.
						if (group != null) {
							//http 썸네일을 로컬로 바꾼다.
							if (AirUserManager.getInstance().existGroupThumbnail(group.getSeq())) {
								String groupTalkThumbnailLocalPath = FileUtils.getGroupTalkThumbnailFilePath();
	
								//최대 5회 새로운 path 생성.
								failedCnt = 0;
								// Generates a new path while the current one already exists, up to
								// five times with a 1 ms sleep between. failedCnt reaching 5 means
								// no free path was found, and the thumbnail is skipped.
								while (FileUtils.isExistFile(groupTalkThumbnailLocalPath)) { //존재 할경우
									failedCnt++;
	
									SystemClock.sleep(1); //1ms 지연
	
									if (failedCnt >= 5) {
										break;
									}
	
									groupTalkThumbnailLocalPath = FileUtils.getGroupTalkThumbnailFilePath();
								}
	
								if (failedCnt < 5) {
									byte[] thumbnail = AirUserManager.getInstance().getGroupThumbnail(group.getSeq());
									boolean thumbnailExist = false;
	
									if (thumbnail != null) {
										thumbnailExist = FileUtils.writeBytesToFile(groupTalkThumbnailLocalPath, thumbnail);
									}
	
									// The path is recorded only when the bytes were fetched and
									// written successfully.
									if (thumbnail != null && thumbnailExist) {
										// 썸네일 저장에 성공한 경우에만 경로를 기록한다.
										topic.setThumbnailLocalPath(groupTalkThumbnailLocalPath);
									}
								}
							}
						}

						// Any still-empty path is stored as null.
						if (ValidationUtils.isEmpty(topic.getThumbnailLocalPath())) {
							topic.setThumbnailLocalPath(null);
						}
					}

					// Each repaired topic is written and counts one unit of progress.
					AirTopicDao.getInstance().update(topic);
					updateProgressDialog(1);
				} else {
					// 데이터 전부가 비어있으면... 업데이트 할방법이 없다.
					updateProgressDialog(1);
					continue;
				}
			}

            AirTopicDao.getInstance().endTransaction(db);

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On success the flag is saved, the bar is filled and the chain continues. Any other
			// result stops the chain: it closes the dialog, shows an error, finishes the splash
			// and releases the wake lock.
			if (result == 0) {
				mPreferenceManager.setGroupTalkroomMigrationFlag(FLAG_SUCCESS);
				//업데이트가 완료 되였을때 프로그레스 완료
				updateCompleteProgressDialog();
				checkNextMigration();
			} else {
				dismissMigrationProgressDialog();
				mIsOnMigration.set(false);
				mSplashActivity.showMessage(R.string.app_name, R.string.migration_db_error);
				mSplashActivity.finish();
                wakeLockRelease();
			}
		}

		private String buildGroupName(String gpkKey, String pk) {
			String groupName = "";

			// A group key equal to "G" plus the user's own key has no other members, so the
			// generic group-talk label is used.
			if (gpkKey.equals("G" + pk)) {
				groupName = mSplashActivity.getString(R.string.label_group_talk);
			} else {
				// Otherwise the leading character is dropped and the rest is split on commas. Each
				// member except the user is named, or given the unknown-user label. ", " follows
				// every entry that is not last, and a trailing separator is trimmed. Example: key
				// "Ga,b,c" with pk "c" gives "A, B, ", which is trimmed to "A, B".
				String[] groupMemberPkKeyList = gpkKey.substring(1).split(",");
				int cnt = 0;
				for (String groupMemberPkKey : groupMemberPkKeyList) {
					cnt++;
					// Filter by Group Member List(gpkKey). 나 자시은 그룹 명에서 제외 시킨다.
					if (pk == null || (pk != null && pk.equals(groupMemberPkKey) == false)) {
						AirUser airUser = AirUserManager.getInstance().getMyPeople(groupMemberPkKey);

						if (airUser != null) {
							groupName += airUser.getName();
						} else {
							groupName += mSplashActivity.getResources().getString(R.string.unknown_user);
						}

						// 사람과 사람사이에 "," 를 붙여 준다.
						if (groupMemberPkKeyList.length > cnt) groupName += ", ";
					}
				}

				// 끝이 ", " 면 자른다.
				if (groupName.endsWith(", ")) {
					groupName = groupName.substring(0, groupName.length() - 2);
				}

			}
			// 길면 자른다.
			if (groupName.length() > 40) groupName = groupName.substring(0, 40) + "..";

			return groupName;
		}
	}

	/** DB Reset 처리  */
	private final class DatabaseResetTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The progress bar has three units, one for each database file recreated.
			showMigrationProgressDialog(3, mSplashActivity.getResources().getString(R.string.migration_message));
			AirTalkSqliteHelper.recreateDbFile();
			updateProgressDialog(1);
			AirUserSqliteHelper.recreateDbFile();
			updateProgressDialog(1);
			AirSqliteHelper.recreateDbFile();
			updateProgressDialog(1);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateCompleteProgressDialog();
			// finishMigration marks sync and repair as done, so the chain jumps straight to the
			// final step.
			finishMigration();
		}
	}

	/**
	 * 토픽이 있는 경우 VoIP 서버 정보를 갱신하고 runningSecond 동안 진행율을 표시한 뒤
	 * 메시지 싱크 마이그레이션 완료로 기록한다.
	 */
	private final class MessageSyncMigrationTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Used both as the progress maximum and as the number of one-second ticks, roughly. The
         * chain constructs it with 5.
         */
        private int runningSecond = 0;

        public MessageSyncMigrationTask(int runningSecond) {
            this.runningSecond = runningSecond;
        }

        @Override
		protected void onPreExecute() {
        }

        @Override
		protected Integer doInBackground(Void... params) {
        	ArrayList<AirTopic> topics = AirTopicDao.getInstance().selectAll();
        	// The dialog and waiting run only when topics exist. With 5, one initial increment
        	// plus four sleep-separated increments fill the bar in about four seconds.
        	if (topics.size() > 0) {
        		showMigrationProgressDialog(runningSecond, mSplashActivity.getResources()
    					.getString(R.string.migration_message_2));
    			updateProgressDialog(1);

        		VoipAuthDao.refreshVoipServerInfo(AirPreferenceManager.getInstance().getCookie(), AirPreferenceManager.getInstance().getPin(),
    					AirAuthManager.getInstance().getDeviceId(), Build.MODEL);

				for (int i = 1; i < runningSecond; i++) {
        			updateProgressDialog(1);
        			SystemClock.sleep(1000);
        		}
        	}
        	// Completion is recorded whether or not any topics existed.
        	mPreferenceManager.setMessageSyncMigrationComplete(true);
        	mPreferenceManager.setLastScreen(1);
            return 0;
        }

        @Override
		protected void onPostExecute(Integer result) {
        	//업데이트가 완료 되였을때 프로그레스 완료
 			updateCompleteProgressDialog();
 			// The result is ignored; the chain always moves on to the group-talk step.
 			checkNextMigration();
        }
    }
}
