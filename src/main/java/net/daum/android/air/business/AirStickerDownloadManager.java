/*
 * Keeps a single manager for downloading and removing stickers. Single items go into a queue that
 * one worker thread drains in order. Whole themes go to a background task that fetches each pack's
 * sticker list by POST, parses the JSON, downloads the missing images and writes stickers and
 * packs to the database in one transaction. A second task deletes one pack, or resets every
 * sticker, and removes the image files. Each task shows a progress dialog on the owner activity
 * and reports through CompleteListener and StickerUpdateListener. Its manager field is non-null
 * only while it runs, which blocks a second task and signals cancellation.
 */
package net.daum.android.air.business;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.setting.StickerPackInfo;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirStickerPack;
import net.daum.android.air.domain.IDownloadable;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirStickerDownloadManager {
	private static final String	TAG               = AirStickerDownloadManager.class.getSimpleName();
	/**
	 * Controls both user cancel paths of the download dialog, the cancel button and the back key;
	 * if false, the dialog cannot be closed by the user.
	 */
	private static final boolean ENABLE_DOWNLOAD_CANCEL = true;
	
	private static final boolean  TR_LOG = false;
	
	/**
	 * Built eagerly when the class loads, from the application's context, so AirApplication must
	 * already have an instance the first time this class is touched.
	 */
	private static final AirStickerDownloadManager mSingleton = createInstance();

	public static final String DEFAULT_DOWNLOAD_URL = "http://air21.daum.net/images/sticker/big/";
	public static final String DEFAULT_PLAY_DOWNLOAD_URL = "http://i1.daumcdn.net/air21.sticker/pls/";

	/**
	 * Holds the application context; the tasks use it only to load string resources from their
	 * background threads.
	 */
	private Context                        mContext;
	private AirPreferenceManager           mPreferenceManager;
	/**
	 * Guarded by synchronizing on the list itself. The single-download path and the per-sticker
	 * path iterate a snapshot from copyDownloadListeners, not the live list.
	 */
	private ArrayList<StickerUpdateListener> mDownloadListeners;
	/**
	 * Pending single downloads. The item being downloaded stays at the head until it finishes, so
	 * contains() also rejects a request for an item that is still in progress.
	 */
	private LinkedBlockingQueue<IDownloadable> mSingleDownloadQueue;

	/**
	 * Non-null while a worker thread is draining the queue; hasPendingSingleDownload sets it back
	 * to null when it finds the queue empty.
	 */
	private Thread                         mSingleDownloadThread;
	/**
	 * Non-null while a theme download runs. Both cancel() and onPostExecute set it to null;
	 * doInBackground reads that as a cancel, and downloadStickerTheme then allows a new task.
	 */
	private StickerThemeDownloadTask       mDownloadTask;
	/**
	 * Same contract as mDownloadTask, for the remove or reset task.
	 */
	private StickerThemeRemoveTask         mRemoveTask;
	
	private final static String  FILTER = "mypeople";
	
	private static AirStickerDownloadManager createInstance()
	{
	    return new AirStickerDownloadManager(AirApplication.getInstance().getApplicationContext());
	}

	public static AirStickerDownloadManager getInstance() {
		return mSingleton;
	}

	private AirStickerDownloadManager(Context context) {
		mContext = context;
		mPreferenceManager = AirPreferenceManager.getInstance();
		mDownloadListeners = new ArrayList<StickerUpdateListener>();
		mSingleDownloadQueue = new LinkedBlockingQueue<IDownloadable>();
	}

	public void addDownloadListener(StickerUpdateListener listener) {
		synchronized (mDownloadListeners) {
			mDownloadListeners.add(listener);
		}
	}

	public void removeDownloadListener(StickerUpdateListener listener) {
		synchronized (mDownloadListeners) {
			mDownloadListeners.remove(listener);
		}
	}

	/**
	 * Copies the list under its lock, so the callbacks run without the lock held and a listener
	 * may add or remove itself meanwhile.
	 */
	private ArrayList<StickerUpdateListener> copyDownloadListeners() {
		synchronized (mDownloadListeners) {
			return new ArrayList<StickerUpdateListener>(mDownloadListeners);
		}
	}

	/**
	 * Synchronized on the manager, the same monitor as downloadSingleSticker. A caller that
	 * enqueues after this returns false therefore sees a null thread field and starts a new
	 * worker, so an item can't be left in the queue with no worker.
	 */
	private synchronized boolean hasPendingSingleDownload() {
		if (mSingleDownloadQueue.size() > 0) {
			return true;
		}
		mSingleDownloadThread = null;
		return false;
	}

	/**
	 * Callbacks may arrive on background threads: onDownloadComplete(true) comes from the
	 * single-download worker and onDownloadComplete(false) after each sticker of a theme download.
	 * The pack callbacks come from the tasks' onPostExecute or from onPackUpdate.
	 */
	public interface StickerUpdateListener {
		public void onDownloadComplete(final boolean isSend);

		public void onPackDownloadComplete();
		
		public void onPackInitializeComplete();

		public void onPackUpdateComplete();
	}

	/**
	 * 다운로드 아이템을 큐에 넣고, 백그라운드 스레드에서 순서대로 다운로드한다.
	 * @param downloadItem 다운로드 받을 아이템.
	 */
	public synchronized void downloadSingleSticker(IDownloadable downloadItem)
	{
		// Without a usable SD card the request is dropped, not queued for later.
		if(!ValidationUtils.canUseSdcard())
		{
			return;
		}
		
		// Duplicates are detected through IDownloadable.equals. A repeat request while the item is
		// queued or downloading does nothing.
		if(!mSingleDownloadQueue.contains(downloadItem))
		{
			mSingleDownloadQueue.add(downloadItem);
			if(mSingleDownloadThread == null)
			{
				mSingleDownloadThread = new Thread() {
					@Override
					public void run() {
						IDownloadable downloadItem;
						boolean isSuccess;
						do
						{
							// Uses peek instead of poll so the item stays in the queue, visible to
							// contains(), until its download finishes.
							downloadItem = mSingleDownloadQueue.peek();
							if (downloadItem != null)
							{
								// Listeners hear only about successes. A failed item is still
								// removed below and is not retried.
								isSuccess = downloadItem.download();
								if(isSuccess)
								{
									for(StickerUpdateListener listener : copyDownloadListeners())
									{
										listener.onDownloadComplete(true);
									}
								}
							}
							// Drops the head whether or not it succeeded, so one failing item
							// cannot block the queue.
							mSingleDownloadQueue.remove();
						} while (hasPendingSingleDownload());
						
						// When the queue is seen empty, hasPendingSingleDownload clears the field
						// under the same lock, so the next downloadSingleSticker call starts a
						// new worker thread.
					}
				};
				mSingleDownloadThread.start();
			}
		}
	}
	
	/**
	 * 해당 테마의 모든 스티커를 다운로드한다.
	 * @param ownerActivity BaseActivity 정보
	 * @param themeInfo 선택한 스티커 테마 정보
	 * @param listener 완료시 콜백 받을 리스너
	 */
	public void downloadStickerTheme(BaseActivity ownerActivity, StickerPackInfo themeInfo, CompleteListener listener)
	{
		// Wraps the single pack in a one-element list and passes isAllDownload as false, so game
		// and limited packs are not skipped on this path.
		ArrayList<StickerPackInfo> infos = new ArrayList<StickerPackInfo>(1);
		infos.add(themeInfo);
		
		downloadStickerTheme(ownerActivity, infos, listener, false);
	}
	
	/**
	 * 주어진 테마들의 모든 스티커를 다운로드한다.
	 * @param ownerActivity BaseActivity 정보
	 * @param themeInfo 선택한 스티커 테마 정보
	 * @param listener 완료시 콜백 받을 리스너
	 */
	public void downloadStickerTheme(BaseActivity ownerActivity, ArrayList<StickerPackInfo> themeInfo, CompleteListener listener, boolean isAllDownload)
	{
		// While a task is running the call is ignored, and this listener is never called.
		if (mDownloadTask == null) {
			mDownloadTask = new StickerThemeDownloadTask(ownerActivity, listener, isAllDownload);
			mDownloadTask.execute(themeInfo);
		}
	}
		
	/**
	 * 스티커 테마를 삭제하거나 초기화
	 * @param ownerActivity
	 * @param theme, 초기화 시 null
	 */
	public void initilizeStickerTheme(BaseActivity ownerActivity, String theme, CompleteListener listener)
	{
		// A null theme means reset all stickers rather than delete one pack. The call is ignored
		// while a removal is running.
		if (mRemoveTask == null) {
			mRemoveTask = new StickerThemeRemoveTask(ownerActivity, theme, listener);
			mRemoveTask.execute();
		}
	}
	
	public void cancelDownload()
	{
		// cancel() clears mDownloadTask and closes the dialog. The background loop stops at its
		// next check, and onPostExecute returns early, so the CompleteListener is not called after
		// a cancel.
		if ( mDownloadTask != null )
		{
			mDownloadTask.cancel();
			//다운로드 취소 메세지는 토스트로 띄운다.
			AirToastManager.showThreadToastMessageCustom(R.string.sticker_cancel_downloading, Toast.LENGTH_SHORT);
		}
	}
	
	public void cancelRemove()
	{
		// Only clears the field and closes the dialog. The removal keeps running in the
		// background, but its onPostExecute then skips the message and all callbacks.
		if (mRemoveTask != null)
			mRemoveTask.cancel();
	}
	
	/**
	 * json object를 파싱해서 스티커 정보를 리턴해준다.
	 * @param packInfo
	 * @param jsonData
	 * @return
	 */
	public static ArrayList<AirSticker> parseStickerInfo(StickerPackInfo packInfo, String jsonData)
	{
		// Returns null when the JSON has no "stickerInfo" array, which the caller treats as a
		// network failure. An empty array gives an empty list.
		ArrayList<AirSticker> list = null;
		JSONArray array = JsonUtil.optJSONArray(jsonData, "stickerInfo");
		// Read once so every sticker parsed in this call gets the same downloadAt value. The
		// download task later reuses it as the pack's download time.
		long downloadTime = System.currentTimeMillis();
		if (array != null) {
			int count = array.length();
			list = new ArrayList<AirSticker>(count);
			JSONObject object;
			for (int i=0; i<count; i++) {
				object = array.optJSONObject(i);
				// An entry that makes JsonUtil.getString throw for "content" or "image" is skipped
				// silently and the rest are still parsed. Null (non-object) entries are skipped
				// too.
				try {
					if (object != null) {
						String content = JsonUtil.getString(object, "content");
						String image = JsonUtil.getString(object, "image");
						AirSticker sticker = new AirSticker();
						sticker.setContent(content);
						sticker.setImage(image);
						sticker.setPack(packInfo.getPack());
						sticker.setOrders(JsonUtil.optInt(object, "orders", 0));
						sticker.setAnimation(JsonUtil.optString(object, "animation", "drop"));
						sticker.setKeyword(JsonUtil.optString(object, "keyword", ""));
						sticker.setReplyKeyword(JsonUtil.optString(object, "replyKeyword", ""));
						sticker.setKeywordGlobal(JsonUtil.optString(object, "keywordGlobal", ""));
						sticker.setPtime(JsonUtil.optString(object, "ptime", "0"));
						// The pack end date must use the yyyyMMddHHmmss pattern; when it is empty,
						// no expire date is set.
						if (!ValidationUtils.isEmpty(packInfo.getEndDate())) {
							sticker.setExpireDate(DateTimeUtils.convertStringToDate(packInfo.getEndDate(), "yyyyMMddHHmmss").getTime());
						}
						// Type 4 marks event-pack stickers and 1 normal ones. The download task
						// sets type 2 on database stickers the server no longer lists.
						if (packInfo.isEvent()) {
							sticker.setType(4);
						} else {
							sticker.setType(1);
						}
						sticker.setDownloadAt(downloadTime);
						sticker.setLocale(AirStickerManager.getCurrentLocale());
						
						list.add(sticker);
					}
				} catch (JSONException e) {
				}
			}
		}
		return list;
	}
	
	/**
	 * Calls every listener synchronously on the caller's thread.
	 */
	public void onPackUpdate() {
		for(StickerUpdateListener listener : mDownloadListeners) {
			listener.onPackUpdateComplete();
		}
	}
	
	/**
	 * title, the three image fields, pack and stickerCount are read with getString/getInt, so a
	 * JSONException from them reaches the caller. Every other field falls back to a default, for
	 * example type "N".
	 */
	public static StickerPackInfo getPackInfoByJSONObject(JSONObject object) throws JSONException {
		String title = JsonUtil.getString(object, "title");
		String listImage = JsonUtil.getString(object, "listImage");
		String listImageLarge = JsonUtil.getString(object, "listImageLarge");
		String iconImage = JsonUtil.getString(object, "iconImage");
		String pack = JsonUtil.getString(object, "pack");
		int stickerCount = JsonUtil.getInt(object, "stickerCount");
		
		StickerPackInfo info = new StickerPackInfo();
		info.setTitle(title);
		info.setListImage(listImage);
		info.setListImageLarge(listImageLarge);
		info.setIconImage(iconImage);
		info.setPack(pack);
		info.setStickerCount(stickerCount);
		
		info.setDetailImage(JsonUtil.optString(object, "detailImage", ""));
		info.setDescription(JsonUtil.optString(object, "description", ""));
		// Stored as the end date that parseStickerInfo later turns into each sticker's expire
		// date.
		info.setEndDate(JsonUtil.optString(object, "endDt", ""));
		info.setNew(JsonUtil.optBoolean(object, "new", false));
		info.setStartDate(JsonUtil.optString(object, "startDt", ""));
		info.setType(JsonUtil.optString(object, "type", "N"));
		info.setUpdateDate(JsonUtil.optString(object, "updateDt", ""));

		info.setAppName(JsonUtil.optString(object, "appName", ""));
		info.setCheckUrl(JsonUtil.optString(object, "checkUrl", ""));
		info.setDownloadUrl(JsonUtil.optString(object, "downloadUrl", ""));
		info.setQualified(JsonUtil.optString(object, "downloadable", ""));
		info.setEventEndDate(JsonUtil.optString(object, "eventEndDt", ""));
		info.setLandingUrl(JsonUtil.optString(object, "eventUrl", ""));
		info.setLocale(AirStickerManager.getCurrentLocale());
		
		info.setPricePolicy(JsonUtil.optString(object, "policy", ""));
		info.setPrice(JsonUtil.optString(object, "price", ""));
		
		return info;
	}

	public interface CompleteListener {
		/**
		 * 작업이 끝났을 때 실행
		 * @param isSuccess 성공여부
		 */
		public void onComplete(boolean isSuccess);
	}
	
	/**
	 * Takes the list of packs to fetch, publishes completed-sticker counts and returns overall
	 * success. It runs at most once per manager at a time, guarded by mDownloadTask.
	 */
	private class StickerThemeDownloadTask extends AsyncTask<ArrayList<StickerPackInfo>, Integer, Boolean> {
		private ProgressDialog mProgressDialog;
		private ProgressBar mProgressBar;
		private TextView mProgressCount;
		private BaseActivity mOwnerActivity;
		private CompleteListener mListener;
		/**
		 * Set on failure paths to a message shown in onPostExecute; it stays null on success, on
		 * cancel and on server-handled HTTP errors.
		 */
		private String mResultText;
		
		private boolean mEnableCancel;
		private int mTotalStickerCnt;
		private int mDownloadStickerCnt;
		private ArrayList<StickerPackInfo> mPackInfos;
		/**
		 * Comma-joined pack ids that were actually fetched, for example "a,b" for two packs,
		 * posted to the log endpoint after a success.
		 */
		private String mDownLogString = null;
		/**
		 * When true, game and limited packs are skipped.
		 */
		private Boolean mIsAllDownload = false;
		

		/**
		 * Set by the dialog's cancel button or back key and checked before each image download.
		 * The constructor replaces the field's initial instance.
		 */
		private TransmitCancelChecker mCancelChecker = new TransmitCancelChecker();
		
		public StickerThemeDownloadTask(BaseActivity ownerActivity, CompleteListener listener, Boolean isAllDownload) {
			mOwnerActivity = ownerActivity;
			mListener = listener;
			mIsAllDownload = isAllDownload;
			mCancelChecker = new TransmitCancelChecker();
		}
		
		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(mOwnerActivity);
				// Not cancelable, so the back key reaches the OnKeyListener below, which consumes
				// it and applies the same cancel rules as the button.
				mProgressDialog.setCancelable(false); // back키 방지
				mProgressDialog.show();
				mProgressDialog.setContentView(R.layout.friends_user_info_update_progress);
				mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.photoUpdateProgress);

				TextView title = (TextView) mProgressDialog.findViewById(R.id.photoUpdateTitle);
				title.setText(R.string.sticker_download_progress_title);

				TextView comment = (TextView) mProgressDialog.findViewById(R.id.popup_comment);
				comment.setText(R.string.sticker_download_progress_comment);
				comment.setVisibility(View.VISIBLE);
				
				View percent = mProgressDialog.findViewById(R.id.photoUpdatePercent);
				percent.setVisibility(View.GONE);
				
				mProgressCount = (TextView) mProgressDialog.findViewById(R.id.photoUpdateCount);
				
				// Moves the count label from the right edge to the horizontal center of the shared
				// progress layout.
				RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) mProgressCount.getLayoutParams();
				layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				mProgressCount.setLayoutParams(layoutParam);
				
				Button button = (Button) mProgressDialog.findViewById(R.id.photoUpdateCancel);
				button.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if( ENABLE_DOWNLOAD_CANCEL )
						{
							// Cancel works only while mEnableCancel is true. doInBackground turns
							// it off when the last sticker is about to be processed.
							if(mEnableCancel)
							{
								StickerThemeDownloadTask.this.cancel();
								//다운로드 중인 스티커 이미지도 중지시킨다.
								mCancelChecker.setCancelled(true);
							}
						}
					}
				});
				
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if( ENABLE_DOWNLOAD_CANCEL )
							{
								if(mEnableCancel)
								{
									StickerThemeDownloadTask.this.cancel();
									//다운로드 중인 스티커 이미지도 중지시킨다.
									mCancelChecker.setCancelled(true);
								}
								
							}
							return true;
						}
						return false;
					}
				});
			}
			// Runs on every call, including when the dialog already existed, so cancel is enabled
			// again for each run.
			mEnableCancel = true;
		}
		
		/**
		 * A sticker counts as downloaded when a file named by its image value exists in the
		 * watermark folder. Such stickers are not fetched again but are still written to the
		 * database.
		 */
		private ArrayList<AirSticker> getAlreadyDownloadStickerList(ArrayList<AirSticker> serverStickerList)
		{
			ArrayList<AirSticker> downloadedStickerList = new ArrayList<AirSticker>();
			for(AirSticker serverSticker : serverStickerList)
			{
				String stickerFolderString = C.Value.INVISIBLE_STICKER_FOLDER_WATERMARK_PATH;
				File file = new File(stickerFolderString + "/" + serverSticker.getImage());

				if(file.exists())
				{
					downloadedStickerList.add(serverSticker);
				}
			}
			
			return downloadedStickerList;
		}
		
		@Override
		protected Boolean doInBackground(ArrayList<StickerPackInfo>... params) {
			mResultText = null;
			if(!ValidationUtils.canUseSdcard()) {
				mResultText = mContext.getResources().getString(R.string.error_message_sdcard_is_not_mounted);
				return false;
			}
			// Only the first varargs element is used; execute() always passes one list.
			mPackInfos = params[0];
			if(mPackInfos != null) {
				ArrayList<AirSticker> result;
				ArrayList<AirSticker> serverStickerList = new ArrayList<AirSticker>();
				ArrayList<StickerPackInfo> serverPackList = new ArrayList<StickerPackInfo>();
				ArrayList<AirSticker> dbStickerList = new ArrayList<AirSticker>();
				AirStickerDao dao = AirStickerDao.getInstance();
				boolean existGameSticker = false;
				StringBuilder downLogString = null;
				
				//// 1. 서버에서 최신 리스트 받아오기.
				for(StickerPackInfo info : mPackInfos) {
					// A null mDownloadTask means cancel() ran on the UI thread; no message is set.
					if (mDownloadTask == null) //취소가 된 경우 return false;
					{
						return false;
					}
					
					// Skips packs already downloaded with no update available, and expired packs.
					if (info.isDownloaded() && !info.isUpdateEnable()) continue;
					if (info.isExpired()) continue;
					
					// 전체 다운로드 시 게임 스티커는 제외한다.
					if (info.isGame() && mIsAllDownload) {
						// Remembered so that if nothing is left to download, the message can say
						// everything except game stickers was downloaded.
						existGameSticker = true;
						continue;
					}
 					
					// 전체 다운로드 시 한정 스티커는 제외한다.
					if (info.isLimited() && mIsAllDownload) {
						continue;
					}
					
					final String pack = info.getPack();
					result = null;
					
					// A server-handled AirHttpException returns false with no message. Any other
					// AirHttpException leaves result null and falls through to the network error
					// below.
					try {
						result = getStickerPackInfo(info, pack);
					} catch (AirHttpException e) {
						if (e.isServerHandledWasErrorCode()) {
							return false;
						}
					}
					if (result == null) {
						mResultText = mContext.getResources().getString(R.string.error_message_network);
						return false;
					}
					serverPackList.add(info);
					serverStickerList.addAll(result);
					if (downLogString == null) {
						downLogString = new StringBuilder(info.getPack());
					} else {
						downLogString.append(",").append(info.getPack());
					}
					
					// db 정보 추가
					try {
						// Collects this pack's current database rows. Rows matched by the server
						// list are removed from this list below, and whatever is left is expired.
						dbStickerList.addAll(dao.selectByPack(pack));
					} catch (Exception e) {
						mResultText = mContext.getResources().getString(R.string.sticker_initialize_fail);
						return false;
					}
				}
				
				// Nothing left to fetch, because every pack was skipped or the lists were empty;
				// report it as a failure with an explanatory message.
				if(serverStickerList.size() == 0){
					mResultText = mContext.getResources().getString(existGameSticker ? R.string.alert_complete_download_all_sticker_except : R.string.alert_need_not_downlaod_all_sticker);
					return false;
				}
				mResultText = null;

				// cnt counts finished stickers and starts with those already on disk. For example,
				// with total 20 and 5 files present, progress starts at 5 and 15 downloads bring
				// it to 20.
				int cnt = 0;
				int total = serverStickerList.size();
				
				mTotalStickerCnt = total;
				mProgressBar.setMax(total);
				
				//2. 서버 최신 리스트의 스티커가 이미 다운로드 돼 있는지 확인 후 Progress 실행.
				ArrayList<AirSticker> downloadedStickerList = getAlreadyDownloadStickerList(serverStickerList);
				
				if(downloadedStickerList.size() > 0)
				{
					cnt += downloadedStickerList.size();
					mDownloadStickerCnt = cnt;
					publishProgress(cnt);
				}
				else {
					mDownloadStickerCnt = 0;
					publishProgress(0);
				}
				
				//3. 스티커 다운로드
				SQLiteDatabase db = dao.beginTransaction();
				
				for(AirSticker serverSticker : serverStickerList) {
					if (mDownloadTask == null) 
					{
						dao.cancelTransaction(db);
						return false;
					}
					
					// With total 20, this turns cancel off once cnt reaches 19, before the final
					// sticker, so the user cannot cancel during the last step.
					if (cnt == total-1) {
						mEnableCancel = false;
					}
					
					//DB에 저장, 정보 업데이트
					int oldStickerIndex = dbStickerList.indexOf(serverSticker);
					boolean needDownload = downloadedStickerList.indexOf(serverSticker) < 0;
					// A sticker already on disk is written at once. A new download is written only
					// after its image succeeds, and only if it had no database row.
					if(!needDownload) //이미 다운로드한 데이터는 insertOrReplace, 업데이트는 필요 없다.
					{
						if(!dao.insertOrReplace(serverSticker))
						{
							dao.cancelTransaction(db);
							mResultText = mContext.getResources().getString(R.string.sticker_initialize_fail);
							return false;
						}
					}
					//서버 리스트에 있는 스티커는 만료 처리 대상에서 제거.
					if (oldStickerIndex >= 0) {
						dbStickerList.remove(oldStickerIndex);
					}
					
					//이미지 다운로드
					if(needDownload) {
						//취소가 된 경우 return false;
						if(mEnableCancel && mCancelChecker.getCancelled() )
						{
							dao.cancelTransaction(db);
							return false;
						}
												
						serverSticker.setDownloading(true);
						// 0 means success, 1 selects the network message, and any other code
						// selects the generic failure message.
						int result_code = serverSticker.downloadStickerImage();
						if (result_code != 0) {
							dao.cancelTransaction(db);
							if (result_code == 1) {
								mResultText = mContext.getResources().getString(R.string.error_message_network);
							} else {
								mResultText = mContext.getResources().getString(R.string.sticker_initialize_fail);
							}
							return false;
						}
						
						serverSticker.setDownloading(false);
						
						serverSticker.setNeedRedownloadImage(false);
						serverSticker.clearBitmapCache();
						
						if(oldStickerIndex < 0 && !dao.insertOrReplace(serverSticker)) {
							dao.cancelTransaction(db);
							mResultText = mContext.getResources().getString(R.string.sticker_initialize_fail);
							return false;
						}
						
						//리스너에 스티커 다운로드 완료를 알린다.
						for(StickerUpdateListener listener : copyDownloadListeners()) {
							listener.onDownloadComplete(false);
						}
							
						cnt += 1;
						mDownloadStickerCnt = cnt;
						publishProgress(cnt);
					}
				}
								
				// 다운로드 되지 않은 스티커 만료 처리 
				for (AirSticker sticker : dbStickerList) {
					sticker.setType(2);
					if(!dao.update(sticker)) {
						dao.cancelTransaction(db);
						mResultText = mContext.getResources().getString(R.string.sticker_initialize_fail);
						return false;
					}
				}
				
				// 다운로드한 팩 정보 저장
				long downloadTime =  serverStickerList.get(0).getDownloadAt();
				for (StickerPackInfo info : serverPackList) {
					AirStickerPack pack = info.generateStickerPackForDB();
					// A failed icon download cancels the whole transaction, stickers included.
					byte[] icon = MediaDao.downloadImageByUrl(info.getIconImage());
					if (icon == null)
					{
						dao.cancelTransaction(db);
						mResultText = mContext.getResources().getString(R.string.error_message_network);
						return false;
					}
					pack.setIcon(icon);
					pack.setDownloadAt(downloadTime);
					if(!dao.insertOrUpdate(pack)) {
						dao.cancelTransaction(db);
						mResultText = mContext.getResources().getString(R.string.sticker_initialize_fail);
						return false;
					}
				}
				
				// Commits everything; a failed commit is reported like any other database failure.
				if (!dao.endTransaction(db)) {
					mResultText = mContext.getResources().getString(R.string.sticker_initialize_fail);
					return false;
				}
				
				if (total <= cnt) {
					AirStickerManager.getInstance().clearCache();
				}
				
				// The last-downloaded theme is recorded only when exactly one pack was requested,
				// counting requested packs, including any that were skipped.
				if(mPackInfos.size() == 1)
				{
					mPreferenceManager.setLastDownloadedStickerTheme(mPackInfos.get(0).getPack());
					mPreferenceManager.setLastDownloadedStickerThemeName(mPackInfos.get(0).getTitle());
				}

				mPreferenceManager.setLastAttachType(0);
				
				if (downLogString != null) {
					mDownLogString = downLogString.toString();
				}
				return true;		
				
			} else {
				mResultText = mContext.getResources().getString(R.string.sticker_initialize_fail);
				return false;
			}
		}
				
		/**
		 * Posts the pack ids with the session cookie and returns whether the request completed
		 * without AirHttpException. The caller ignores the result.
		 */
		private boolean sendStickerPackDownLog(String packString)
		{
			boolean result = false;
			try {
				AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.STICKER_PACK_DOWN_LOG, "POST");
				httpClient.setCookie(mPreferenceManager.getCookie());
				httpClient.setParameter("pack", packString);
				
				httpClient.request();
				result = true;
			} catch (AirHttpException e) {
			}

			return result;
		}
		
		/**
		 * Posts the pack id with the session cookie and parses the response. It returns null when
		 * the response has no stickerInfo array, and lets AirHttpException reach doInBackground.
		 */
		private ArrayList<AirSticker> getStickerPackInfo(StickerPackInfo info, final String pack) throws AirHttpException
		{
			AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.STICKER_PACK_INFO, "POST");
			httpClient.setCookie(mPreferenceManager.getCookie());
			httpClient.setParameter("pack", pack);

			String result = httpClient.request();
			
			return parseStickerInfo(info, result);
		}
		
		@Override
		protected void onPostExecute(Boolean b) {
			// 강제 취소의 경우 콜백 리스너가 동작되면 안된다.
			if ( mDownloadTask == null )
			{
				return;
			}
			
			if (b && !ValidationUtils.isEmpty(mDownLogString)) {
				// The log request runs on its own thread because onPostExecute is on the UI
				// thread.
				new Thread(new Runnable() {
					
					public void run() {
						sendStickerPackDownLog(mDownLogString);
					}
				}).start();
			}
			
			if (mProgressDialog != null) {
				try {
					// dismiss can throw when the activity is already gone, so the exception is
					// swallowed and the field is still cleared.
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				mProgressDialog = null;
			}
			
			// A message appears only when mResultText was set, so cancels and server-handled
			// errors show nothing.
			if (!ValidationUtils.isEmpty(mResultText)) {
				mOwnerActivity.showMessage(mOwnerActivity.getString(R.string.sticker_download), mResultText, true);
			}
			
			if (mListener != null) {
				mListener.onComplete(b);
			}
			
			for(StickerUpdateListener listener : mDownloadListeners) {
				listener.onPackDownloadComplete();
			}
			
			// Cleared last so that a new download can start only after all callbacks have run.
			mDownloadTask = null;
		}
		
	    /**
	     * Not AsyncTask.cancel: it leaves doInBackground running. The cleared field makes the
	     * background loops stop at their next check and makes onPostExecute skip its work.
	     */
	    public void cancel()
	    {
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				mProgressDialog = null;
			}

			mDownloadTask = null;
	    }

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (mProgressDialog != null) {
				int value = progress[0];
				mProgressBar.setProgress(value);
			}
			
			// The count label is updated even after the dialog has been closed by cancel().
			mProgressCount.setText("(" + mDownloadStickerCnt + "/" + mTotalStickerCnt + ")");
		}
	}
	
	/**
	 * Deletes one pack when mTheme is set, or resets all sticker data when it is null, then
	 * removes the image files. The dialog has no cancel control.
	 */
	private class StickerThemeRemoveTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog mProgressDialog;
		private ProgressBar mProgressBar;
		private BaseActivity mOwnerActivity;
		private CompleteListener mListener;
		private String mTheme;
		private String mResultText;
		
		public StickerThemeRemoveTask(BaseActivity ownerActivity, String theme, CompleteListener listener) {
			mOwnerActivity = ownerActivity;
			mListener = listener;
			mTheme = theme;
		}
		
		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(mOwnerActivity);
				mProgressDialog.setCancelable(false); // back키 방지
				mProgressDialog.show();
				mProgressDialog.setContentView(R.layout.friends_user_info_update_progress);
				
				TextView title = (TextView) mProgressDialog.findViewById(R.id.photoUpdateTitle);
				// A full reset shows an extra comment line; deleting one pack shows only the
				// title.
				if (mTheme == null) {
					title.setText(R.string.sticker_initialize_progress_title);
					TextView comment = (TextView) mProgressDialog.findViewById(R.id.popup_comment);
					comment.setText(R.string.sticker_initialize_progress_comment);
					comment.setVisibility(View.VISIBLE);
				} else {
					title.setText(R.string.sticker_delete_progress_title);
				}
				
				View percent = mProgressDialog.findViewById(R.id.photoUpdatePercent);
				percent.setVisibility(View.GONE);
				View count = mProgressDialog.findViewById(R.id.photoUpdateCount);
				count.setVisibility(View.GONE);
				// Hides the cancel area, so this dialog offers the user no way to cancel.
				View cancel = mProgressDialog.findViewById(R.id.bottom_layout);
				cancel.setVisibility(View.GONE);
				
				mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.photoUpdateProgress);
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			mResultText = null;
			
			if(!ValidationUtils.canUseSdcard()) {
				mResultText = mContext.getResources().getString(R.string.error_message_sdcard_is_not_mounted);
				return false;
			}
			
			AirStickerDao dao = AirStickerDao.getInstance();
			int cnt = 0;
			int total = 0;
			ArrayList<AirSticker> list = null;
			
			try {
				if (mTheme != null) {
					// The pack's stickers are selected before the delete, so their image files can
					// still be located afterwards.
					list = dao.selectByPack(mTheme);
					dao.deleteStickerPack(mTheme);
				} else {
					// Setting the success text here routes a full reset to the message dialog in
					// onPostExecute instead of the toast.
					mResultText = mContext.getResources().getString(R.string.sticker_initialize_success);
					list = dao.selectDownloadSticker();
					dao.initializeStickerDB();
					// A full reset clears all history at once, while deleting one pack removes
					// history per sticker below and then commits it.
					AirStickerManager.getInstance().removeAllHistory();
				}
			} catch (Exception e) {
				mResultText = mContext.getResources().getString(R.string.sticker_initialize_fail);
				return false;
			}
			
			// Progress runs from 1 to total as each image is deleted. For example, 8 stickers give
			// progress 1 through 8.
			if (list != null && list.size() > 0) {
				total = list.size();
				mProgressBar.setMax(total);
				
				try {
					for (AirSticker sticker : list) {
						AirStickerManager.getInstance().deleteStickerImage(sticker);
						if (mTheme != null) {
							AirStickerManager.getInstance().removeHistory(sticker);
						}
						cnt++;
						publishProgress(cnt);
					}
					
					if (total <= cnt) {
						AirStickerManager.getInstance().clearCache();
						
						if (mTheme != null) {
							AirStickerManager.getInstance().commitHistory();
						}
					}
				} catch (Exception e) {}
				publishProgress(total);
			} else {
				// With nothing to delete, the bar shows 1 of 1 so it appears complete.
				mProgressBar.setMax(1);
				publishProgress(1);
			}

			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean b) {
			// A null mRemoveTask means cancel() ran, so no message and no callbacks.
			if (mRemoveTask == null) {
				return;
			}
			
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				mProgressDialog = null;
			}
			
			// A toast is shown only for a successful pack delete with no message; a reset or an
			// error shows a message dialog instead.
			if (ValidationUtils.isEmpty(mResultText)) {
				if (b)
				{
					Toast.makeText(mOwnerActivity, R.string.toast_delete_sticker_complete, Toast.LENGTH_SHORT).show();
				}
			} else {
				mOwnerActivity.showMessage(mOwnerActivity.getString(R.string.button_reset), mResultText);
			}
			
			if (mListener != null) {
				mListener.onComplete(b);
			}
			
			for(StickerUpdateListener listener : mDownloadListeners) {
				listener.onPackInitializeComplete();
			}
			
			// Cleared last so a new removal can start only after all callbacks have run.
			mRemoveTask = null;
		}
		
		/**
		 * Closes the dialog and clears the field, but does not stop the background deletion.
		 */
		public void cancel() {
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				mProgressDialog = null;
			}
			
			mRemoveTask = null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (mProgressDialog != null) {
				int value = progress[0];
				mProgressBar.setProgress(value);
			}
		}
	}
}
