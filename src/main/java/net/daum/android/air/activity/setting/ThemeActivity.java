/*
 * Lets the user pick a wallpaper skin from a grid. On the first resume, ThemeListLoadTask builds
 * mThemeList in the background, and updateView then binds it to the grid. Tapping a theme with
 * state 2 does one of two things: if the launching intent set the chat boolean extra, it returns
 * the theme's name as the result; otherwise it saves the name in preferences and sends a log call
 * in the background. Tapping a theme with state 1 starts ThemeDownloadTask, which stores the file
 * and marks the theme as downloaded. The UI callbacks of both tasks check mActivityDistroyed, and
 * onDestroy cancels both tasks.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirWallpaperSkinManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirWallpaperSkin;
import net.daum.android.air.network.was.api.ThemeDao;
import net.daum.android.air.repository.dao.AirThemeDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class ThemeActivity extends BaseActivity {

	private static final boolean TR_LOG = false;

	private static final String TAG = ThemeActivity.class.getSimpleName();
	private static final String FILTER = "mypeople";

	private Activity mThis = this;
	private AirPreferenceManager mPreferenceManager = null;
	private AirWallpaperSkinManager mThemeManager = null;
	private Context mContext;
	/**
	 * Makes the theme list load only on the first onResume, so coming back from another screen
	 * does not rebuild it.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Set at the start of onDestroy; task callbacks that run after that return early instead of
	 * touching views or dialogs.
	 */
	private boolean mActivityDistroyed = false;
	/**
	 * Filled on the background thread of ThemeListLoadTask and read by the adapter and the click
	 * handler; it stays null until that task assigns it.
	 */
	private ArrayList<AirWallpaperSkin> mThemeList;
	private ThemeListLoadTask mThemeListLoadTask;
	private ThemeAdapter mThemeAdapter;
	private GridView mThemeGrid;
	private ThemeDownloadTask mThemeDownloadTask;
	private boolean mIsInvokedFromTalkActivity;
	/**
	 * Set only in chat mode with a non-empty gid; the adapter checks it for null before using its
	 * theme name and wallpaper path.
	 */
	private AirTopic mTopic;

	/*
	 * ActivityLifeCycleMethods
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_theme);
		setHeaderTitle(R.string.select_background_skin, 1);
		// Cancelled is the default result, so leaving by any other route reports no choice; only a
		// tap on a downloaded theme in chat mode replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		mActivityDistroyed = false;
		
		mContext = this;
		mThemeGrid = (GridView) findViewById(R.id.themeGrid);

		mPreferenceManager = AirPreferenceManager.getInstance();
		mThemeManager = AirWallpaperSkinManager.getInstance();

		mIsInvokedFromTalkActivity = getIntent()
				.getBooleanExtra(
						"INVOKE_FROM_CHAT_ACTIVITY",
						false);
		if (mIsInvokedFromTalkActivity) {
			String gid = getIntent().getStringExtra(
					"gid");
			
			if (!ValidationUtils.isEmpty(gid)) {
				mTopic = AirTopicDao.getInstance().selectByGid(gid);
			}
		}
		
		// Without a usable sdcard this notice is shown, and the list task then offers only the
		// default themes.
		if (ValidationUtils.canUseSdcard() == false) {
			findViewById(R.id.sdcard_need_message).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// The flag is raised before the cancels so that any task callback already queued on the UI
		// thread bails out.
		mActivityDistroyed = true;
		mThemeAdapter = null;
		// Cancelling dismisses each task's progress dialog and, for the list task, also tells the
		// theme manager to stop its download.
		if (mThemeListLoadTask != null)
			mThemeListLoadTask.downloadCancel();
		if (mThemeDownloadTask != null)
			mThemeDownloadTask.downloadCancel();

		super.onDestroy();

		AirWallpaperSkinManager.getInstance().clearCache(1);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the list load once; the flag is cleared right after, so later resumes keep the
		// existing grid.
		if (isFirstLoad) {
			mThemeListLoadTask = new ThemeListLoadTask();
			mThemeListLoadTask.execute();
			isFirstLoad = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Runs from ThemeListLoadTask.onPostExecute; it makes a fresh adapter over the current
	 * mThemeList, so grid positions index that list directly.
	 */
	private void updateView() {
		mThemeAdapter = new ThemeAdapter(this, 1, mThemeList);
		mThemeGrid.setAdapter(mThemeAdapter);
		mThemeGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						AirWallpaperSkin theme = mThemeList.get(position);
						if (theme != null) {
							// 2: already downloaded, 1: download required
							if (theme.getThemeState() == 2) {
								// Chat mode hands the name back to the caller and leaves the
								// global wallpaper preference unchanged.
								if (mIsInvokedFromTalkActivity) {
									Intent resultIntent = new Intent();
									resultIntent
											.putExtra(
													"theme_name",
													theme.getThemeName());
									
									setResult(RESULT_OK, resultIntent);
									finish();
									
								} else {
									mPreferenceManager
											.setWallpaperSkin(theme
													.getThemeName());
									// The check mark in getView is read from preferences, so a
									// redraw moves it onto the newly chosen theme.
									mThemeAdapter.notifyDataSetChanged();
									// A non-empty album picture path hides every check mark in
									// getView, so it is cleared to let the chosen theme show as
									// selected.
									mPreferenceManager
											.setAlbumPictureThemePath(null);
									
									// The log request is a network call, so it runs off the UI
									// thread; it reads back the skin name that was just stored.
									new AsyncTask<Void, Void, Void>() {
										@Override
										protected Void doInBackground(Void... arg0) {											
											ThemeDao.sendThemeLog(mPreferenceManager.getCookie(), true, mPreferenceManager.getWallpaperSkin(), null);
											
											return null;
										}
									}.execute();
									
								}
								
								// Shown in both branches, including chat mode where finish() has
								// already been called.
								AirToastManager
										.showToastMessageCustom(
												getString(
														R.string.select_theme_with,
														theme.getThemeName()),
												Toast.LENGTH_SHORT);
							} else if (theme.getThemeState() == 1) {
								// Any other state value is ignored; a new task replaces the field,
								// so onDestroy cancels only the latest download.
								mThemeDownloadTask = new ThemeDownloadTask(
										theme);
								mThemeDownloadTask.execute();
							}
						}
					}
				});
	}

	/*
	 * Adapters
	 */
	public class ThemeAdapter extends ArrayAdapter<AirWallpaperSkin> {

		private LayoutInflater mInflater = null;
		private ArrayList<AirWallpaperSkin> mItems = null;

		/**
		 * mItems keeps the same list that was passed to super, so getView and the click handler
		 * see the same theme at each position.
		 */
		public ThemeAdapter(Context context, int textViewResourceId,
				ArrayList<AirWallpaperSkin> objects) {

			super(context, textViewResourceId, objects);
			mItems = objects;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewWrapper wrapper;
			// A recycled cell reuses the ViewWrapper stored in its tag, which avoids repeated view
			// lookups.
			if (v == null) {
				v = mInflater.inflate(R.layout.setting_theme_item, null);
				wrapper = new ViewWrapper(v);
				v.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) v.getTag();
			}

			AirWallpaperSkin theme = mItems.get(position);
			if (theme != null) {
				wrapper.getPhotoImage().setImageDrawable(
						mThemeManager.getScreenThumb(theme.getThemeName()));
				wrapper.getNameText().setText(theme.getThemeName());
				// State 2 hides the "not downloaded" overlay and download icon; any other state
				// shows them.
				if (theme.getThemeState() == 2) {
					wrapper.getNotDownloded().setVisibility(View.GONE);
					wrapper.getDownImage().setVisibility(View.GONE);
				} else {
					wrapper.getNotDownloded().setVisibility(View.VISIBLE);
					wrapper.getDownImage().setVisibility(View.VISIBLE);
				}
				
				// The selection defaults to the global preference. In chat mode, a topic with its
				// own theme name overrides it with the topic's name and wallpaper path. For
				// example, with a non-empty path no cell gets a check mark; with an empty path
				// only the cell whose name equals themeName gets one.
				String albumPicturePath = mPreferenceManager
				.getAlbumPictureThemePath();
				String themeName = mPreferenceManager.getWallpaperSkin();
				if(mIsInvokedFromTalkActivity && null != mTopic && !ValidationUtils.isEmpty(mTopic.getThemeName())) {
					themeName = mTopic.getThemeName();
					albumPicturePath = mTopic.getThemeWallpaperPath();
				}
				
				
				if (!ValidationUtils.isEmpty(albumPicturePath)) {
					wrapper.getCheckImage().setVisibility(View.INVISIBLE);
				} else {
					if (themeName.equals(theme.getThemeName())) {
						wrapper.getCheckImage().setVisibility(View.VISIBLE);
					} else {
						wrapper.getCheckImage().setVisibility(View.INVISIBLE);
					}
				}
			}
			return v;
		}

		/**
		 * Looks up each child view lazily on first access and caches it for later calls on the
		 * same cell.
		 */
		private class ViewWrapper {
			private View base;
			private View mCheckImage;
			private View mDownImage;
			private ImageView mPhotoImage;
			private TextView mNameText;
			private LinearLayout mNotDownloaded;

			ViewWrapper(View base) {
				this.base = base;
			}

			public ImageView getPhotoImage() {
				if (mPhotoImage == null) {
					mPhotoImage = (ImageView) base
							.findViewById(R.id.grid_item_photoImage);
				}
				return mPhotoImage;
			}

			public View getCheckImage() {
				if (mCheckImage == null) {
					mCheckImage = base
							.findViewById(R.id.grid_item_checkImage);
				}
				return mCheckImage;
			}

			public View getDownImage() {
				if (mDownImage == null) {
					mDownImage = base
							.findViewById(R.id.grid_item_downImage);
				}
				return mDownImage;
			}

			public TextView getNameText() {
				if (mNameText == null) {
					mNameText = (TextView) base.findViewById(R.id.grid_item_name);
				}
				return mNameText;
			}

			public LinearLayout getNotDownloded() {
				if (mNotDownloaded == null) {
					mNotDownloaded = (LinearLayout) base
							.findViewById(R.id.grid_item_not_downloded);
				}
				return mNotDownloaded;
			}
		}
	}

	/*
	 * Threads
	 */
	public class ThemeListLoadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Created only when createThumbNailDownloadProgress runs; it is null otherwise, and
		 * progressUpdate does nothing while it is null.
		 */
		private ProgressDialog mProgressDialog = null;
		private ProgressBar mProgressBar;
		private TextView mProgressPercent;
		private TextView mProgressCount;

		/**
		 * Stops the manager's theme download and dismisses the dialog if one is open. A failing
		 * dismiss is ignored and the reference is cleared either way.
		 */
		public void downloadCancel() {

			mThemeManager.newThemeDownloadCancel();
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				mProgressDialog = null;
			}
		}

		@Override
		protected void onPreExecute() {
			if (mActivityDistroyed)
				return;
			// The busy indicator stays up until onPostExecute, or until
			// createThumbNailDownloadProgress swaps it for a counting dialog.
			beginBusy(R.string.message_build_list);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// With no sdcard, only the built-in themes are listed, all marked as downloaded.
			// add(0, …) puts each one at the front, so DEFAULT_THEME {A, B} yields [B, A] ahead of
			// any other entries.
			if (ValidationUtils.canUseSdcard() == false) {
				mThemeList = new ArrayList<AirWallpaperSkin>();
				for (String themeName : AirWallpaperSkin.DEFAULT_THEME) {
					AirWallpaperSkin basicTheme = new AirWallpaperSkin();
					basicTheme.setThemeName(themeName);
					basicTheme
							.setThemeState(2);
					mThemeList.add(0, basicTheme);
				}
			} else {
				// Passes this task to the manager, which gives the manager access to the public
				// progress methods below.
				Pair<ArrayList<String>, ArrayList<AirWallpaperSkin>> themePair = mThemeManager
						.updateThemeList(this);
				// A null pair leaves mThemeList as it was, which is null on the first load.
				if (themePair != null) {
					mThemeList = themePair.second;
					for (String themeName : AirWallpaperSkin.DEFAULT_THEME) {
						AirWallpaperSkin basicTheme = new AirWallpaperSkin();
						basicTheme.setThemeName(themeName);
						basicTheme
								.setThemeState(2);
						mThemeList.add(0, basicTheme);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mActivityDistroyed)
				return;
			// endBusy runs here even if the counting dialog already ended the busy state; the
			// dialog, if open, is dismissed afterwards.
			endBusy();
			
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				mProgressDialog = null;
			}

			updateView();
		}

		/**
		 * Posts to the UI thread, so it may be called from the background thread. It replaces the
		 * busy indicator with a dialog that starts at "0/count" and offers Cancel.
		 */
		public void createThumbNailDownloadProgress(final int count) {
			mThis.runOnUiThread(new Runnable() {
				public void run() {

					if (mActivityDistroyed)
						return;

					endBusy();
					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.show();
					mProgressDialog
							.setContentView(R.layout.friends_user_info_update_progress);
					mProgressBar = (ProgressBar) mProgressDialog
							.findViewById(R.id.photoUpdateProgress);
					TextView progressTitle = (TextView) mProgressDialog
							.findViewById(R.id.photoUpdateTitle);
					mProgressPercent = (TextView) mProgressDialog
							.findViewById(R.id.photoUpdatePercent);
					mProgressCount = (TextView) mProgressDialog
							.findViewById(R.id.photoUpdateCount);
					Button progressCancel = (Button) mProgressDialog
							.findViewById(R.id.photoUpdateCancel);
					progressTitle.setText(R.string.downloading);
					mProgressPercent.setText("0%");
					mProgressCount.setText("0/" + count);
					progressCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							downloadCancel();
						}
					});
					mProgressDialog
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									boolean ret = false;
									// Back cancels the download and returns true to consume the
									// key, so the dialog is not just dismissed; other keys pass
									// through.
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										downloadCancel();
										ret = true;
									}
									return ret;
								}
							});
				}
			});
		}

		/**
		 * The null check runs on the calling thread before posting. Percent uses integer division:
		 * count 3 of totalCount 8 gives 300 / 8 = 37%.
		 */
		public void progressUpdate(final int count, final int totalCount) {
			if (mProgressDialog != null) {
				mThis.runOnUiThread(new Runnable() {
					public void run() {
						if (mActivityDistroyed)
							return;
						int percent = count * 100 / totalCount;
						mProgressBar.setProgress(percent);
						mProgressPercent.setText(String.valueOf(percent)
								+ "%");
						mProgressCount.setText(count + "/"
								+ totalCount);
					}
				});
			}
		}
	}

	/**
	 * Downloads the wallpaper file of one theme under a modal dialog. On success it marks the
	 * theme as downloaded in the database and then in memory.
	 */
	public class ThemeDownloadTask extends AsyncTask<Void, Integer, Integer> {

		private ProgressDialog mProgressDialog = null;
		private ProgressBar mProgressBar;
		/**
		 * Only onPostExecute reads this flag; doInBackground does not check it, so cancelling
		 * skips the result handling but not the transfer itself.
		 */
		private boolean mDownloadCancel = false;
		private AirWallpaperSkin mTheme;

		public ThemeDownloadTask(AirWallpaperSkin theme) {
			mTheme = theme;
		}

		public void downloadCancel() {

			mDownloadCancel = true;
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				mProgressDialog = null;
			}
		}

		@Override
		protected void onPreExecute() {

			mDownloadCancel = false;
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			mProgressDialog
					.setContentView(R.layout.friends_user_info_update_progress);

			mProgressBar = (ProgressBar) mProgressDialog
					.findViewById(R.id.photoUpdateProgress);
			TextView progressTitle = (TextView) mProgressDialog
					.findViewById(R.id.photoUpdateTitle);
			TextView progressPercent = (TextView) mProgressDialog
					.findViewById(R.id.photoUpdatePercent);
			TextView progressCount = (TextView) mProgressDialog
					.findViewById(R.id.photoUpdateCount);
			Button progressCancel = (Button) mProgressDialog
					.findViewById(R.id.photoUpdateCancel);
			progressTitle.setText(getString(R.string.start_download_theme,
					mTheme.getThemeName()));
			// The only progress value this task publishes is a single 100 at the end, so the
			// percent and count labels are hidden.
			progressPercent.setVisibility(View.GONE);
			progressCount.setVisibility(View.GONE);
			progressCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					downloadCancel();
				}
			});
			mProgressDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							boolean ret = false;
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								downloadCancel();
								ret = true;
							}
							return ret;
						}
					});

		}

		@Override
		// 0 : success, 1 fail
		protected Integer doInBackground(Void... params) {

			int result = 0;

			String url = mPreferenceManager.getThemeDownloadUrl();
			// An empty URL fails with 1 without any network call.
			if (ValidationUtils.isEmpty(url) == true)
				return 1;
			else {
				// The existing 0/1 convention is kept: any non-zero result from downloadThemeFile
				// becomes 1.
				result = ThemeDao.downloadThemeFile(url, mTheme.getThemeName(),
						"wallpaper.jpg");
				if (result != 0)
					return 1;
			}
			// Fills the bar just before onPostExecute dismisses the dialog.
			publishProgress(100);
			result = 0;
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The dialog is dismissed whether or not the user cancelled, since downloadCancel may
			// already have set it to null.
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				mProgressDialog = null;
			}

			if (mDownloadCancel)
				return;

			// The adapter is null after onDestroy, so the refresh is skipped then.
			if (mThemeAdapter != null) {
				mThemeAdapter.notifyDataSetChanged();
			}

			if (result == 0) {

				// A copy with state 2 is written first; the in-memory theme changes only if the
				// database update succeeds, so a later tap never skips a download that was not
				// recorded.
				AirWallpaperSkin dbTheme = new AirWallpaperSkin(mTheme);
				dbTheme.setThemeState(2);

				if (AirThemeDao.getInstance().update(dbTheme)) {
					mTheme.setThemeState(2);
				} else {
					AirToastManager.showThreadToastMessageCustom(
							R.string.db_error, Toast.LENGTH_SHORT);
				}
			} else if (result == 1) {
				// Covers both an empty URL and a failed download.
				showMessage(R.string.fail_download_theme_title,
						R.string.fail_download_theme_text);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Guards against the dialog having been cleared by a cancel before this update
			// arrives.
			if (mProgressDialog != null) {
				int percent = values[0];
				mProgressBar.setProgress(percent);
			}
		}
	}
}
