/*
 * Lists the device's images from the MediaStore grouped by folder, shows one row per folder with
 * its first image's thumbnail and its image count, and returns the files picked in a second screen
 * to the caller. Each onResume starts an asynchronous query. A worker thread groups the cursor
 * rows into a folder list and a folder-to-files map, then hands them to the adapter on the UI
 * thread. The volatile isCancel flag and the identity of mQueryHandler are shared between the UI
 * thread and that worker. onPause and the back key set the flag and drop the handler, so a load in
 * progress is stopped and its results are discarded.
 */
package net.daum.android.air.activity.random_chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseFragmentActivity;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreFileInfo;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreThumbnailLoader;
import net.daum.android.air.activity.view.RoundedBitmapDrawable;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;

public final class RandomChatFolderPickerActivity extends BaseFragmentActivity {
	private ListView mListView;
	private FolderPickerAdapter mAdapter;

	// Loading
	private volatile boolean isCancel = false;
	/**
	 * Handler of the query currently in progress. The UI-thread callback compares its own handler
	 * with this field, so results from a cancelled or replaced query are never published.
	 */
	private AsyncQueryHandler mQueryHandler;
	/**
	 * Busy dialog returned by beginBusy; the back-key listener cancels it directly.
	 */
	private ProgressDialog mProgressDialog;

	/********************************************************************************
	 * Public Interface
	 ********************************************************************************/
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.random_chat_folder_picker_main);
		initialize();
		wireUpControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before every reload so the new worker loop can run; the list is rebuilt each
		// time the activity resumes, including on return from the file picker.
		isCancel = false;
		loadMediaData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Setting the flag stops the worker's row loop at the next row. Token 0 matches the token
		// passed to startQuery. Nulling the field makes the worker's handler == mQueryHandler
		// check fail.
		isCancel = true;
		if (mQueryHandler != null) {
			mQueryHandler.cancelOperation(0);
			mQueryHandler = null;
		}
	}

	/********************************************************************************
	 * Helper
	 ********************************************************************************/
	private void initialize() {
		setHeaderTitle(R.string.media_store_image, 268435457);

		mListView = (ListView) findViewById(R.id.folderPickerListView);
	}

	private void loadMediaData() {
		// New containers on each load. Folders enter folderList in the order they are first seen,
		// and the query sorts by DATE_MODIFIED DESC, so folders appear ordered by their newest
		// image and each folder's files are newest first.
		final ArrayList<String> folderList = new ArrayList<String>();
		final HashMap<String, ArrayList<MediaStoreFileInfo>> filePathMap = new HashMap<String, ArrayList<MediaStoreFileInfo>>();
		// The worker resolves its column indexes through proj: 0 is the folder name, 1 the image
		// id, 2 the file path.
		final String[] proj = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };
		// Detaches the old adapter so stale rows are not shown or clicked while the new list is
		// built.
		mListView.setAdapter(null);
		// Back is consumed on both key-down and key-up but acts only on ACTION_UP, so one press
		// cancels once: it closes the dialog, stops the load and finishes the activity.
		mProgressDialog = beginBusy(R.string.media_build_list, new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean consumed = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					consumed = true;
					if (event.getAction() == KeyEvent.ACTION_UP) {
						try {
							mProgressDialog.cancel();
						} catch (Exception ignore) {
						}
						isCancel = true;
						if (mQueryHandler != null) {
							mQueryHandler.cancelOperation(0);
							mQueryHandler = null;
						}
						finish();
					}
				}
				return consumed;
			}
		});
		// onQueryComplete is delivered on the thread that created the handler, here the UI thread,
		// so the row-by-row grouping is moved to a new thread.
		mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, final Cursor cursor) {
				final AsyncQueryHandler handler = this;
				// Group the images by folder off the UI thread
				new Thread(new Runnable() {
					public void run() {
						// A null or empty cursor skips grouping and leaves both containers empty,
						// which leads to the no-gallery toast.
						if (!isCancel && cursor != null && cursor.moveToFirst()) {
							int folderColumn = cursor.getColumnIndex(proj[0]);
							int thumbNailIDColumn = cursor.getColumnIndex(proj[1]);
							int filePathColumn = cursor.getColumnIndex(proj[2]);
							String folderName, thumbNailID, filePath;
							do {
								folderName = cursor.getString(folderColumn);
								thumbNailID = cursor.getString(thumbNailIDColumn);
								filePath = cursor.getString(filePathColumn);
								// Rows lacking a folder name or a path are skipped. Example: rows
								// (A,1,p1), (B,2,p2), (A,3,p3) give folderList [A, B] and a map
								// with A holding p1 and p3 and B holding p2.
								if (folderName != null && filePath != null) {
									ArrayList<MediaStoreFileInfo> filePathList = filePathMap.get(folderName);
									if (filePathList == null) {
										folderList.add(folderName);
										filePathList = new ArrayList<MediaStoreFileInfo>();
										filePathList.add(new MediaStoreFileInfo(thumbNailID, filePath, 0));
										filePathMap.put(folderName, filePathList);
									} else {
										filePathList.add(new MediaStoreFileInfo(thumbNailID, filePath, 0));
									}
								}
							} while (!isCancel && cursor.moveToNext());
						}
						// Closed on every path, including a cancelled or empty load.
						if (cursor != null) {
							cursor.close();
						}
						runOnUiThread(new Runnable() {
							public void run() {
								// Publishes only if no cancel happened and this handler is still
								// current. A load that finishes after a pause and a new resume
								// therefore cannot overwrite the newer load.
								if (!isCancel && handler == mQueryHandler) {
									endBusy();

									// The adapter survives across resumes. setData only swaps
									// references, so calling setAdapter again is what refreshes
									// the list.
									if (mAdapter == null) {
										mAdapter = new FolderPickerAdapter(getApplicationContext(), folderList, filePathMap);
									} else {
										mAdapter.setData(folderList, filePathMap);
									}
									mListView.setAdapter(mAdapter);

									// 사용자는 갤러리 선택 폴더가 없습니다.
									if (folderList.size() == 0) {
										// No folder was found: a long toast shows the no-gallery
										// message, with the history-image string filled into it.
										int historyStringID = R.string.media_history_image;
										String noGallerDataMessage = getString(R.string.media_no_gallery_data, getString(historyStringID));
										AirToastManager.showToastMessageCustom(noGallerDataMessage, Toast.LENGTH_LONG);
									}

								} else if (isCancel) {
									// Reached after a back-key or pause cancel; it finishes the
									// activity unless it is already finishing.
									if (!isFinishing()) {
										finish();
									}

								}
							}
						});
					}
				}).start();
			}
		};
		mQueryHandler.startQuery(0, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
	}

	private void wireUpControls() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Sends the tapped folder's name and its file list to the file picker; its answer
				// arrives in onActivityResult under PICK_FILES.
				RandomChatFilePickerActivity.invokeActivity(RandomChatFolderPickerActivity.this, mAdapter.getItem(position), mAdapter.getMediaStoreFileInfoList(position),
						C.RequestCodes.PICK_FILES);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case C.RequestCodes.PICK_FILES:
			// On success, copies MEDIA_FILE_LIST into this activity's own launch intent and
			// returns that intent, so the caller receives its original extras plus the picked
			// files. A cancel leaves the user on the folder list.
			if (resultCode == Activity.RESULT_OK && data != null) {
				Intent intent = getIntent();
				intent.putExtra("MEDIA_FILE_LIST", (Parcelable) data.getParcelableExtra("MEDIA_FILE_LIST"));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	/********************************************************************************
	 * Inner Class
	 ********************************************************************************/
	private final class FolderPickerRow extends LinearLayout {
		/**
		 * Row view that inflates its layout into itself. The preview, name and count views are
		 * looked up once and reused on each bind.
		 */
		private ImageView mPhotoPreviewField;
		private TextView mCategoryField;
		private TextView mCountField;

		public FolderPickerRow(Context context) {
			super(context);
			inflate(context);
			initialize();
		}

		private void inflate(Context context) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.random_chat_folder_picker_row, this);
		}

		/********************************************************************************
		 * Helpers
		 ********************************************************************************/
		private void initialize() {
			mPhotoPreviewField = (ImageView) findViewById(R.id.photoPreviewField);
			mPhotoPreviewField.setVisibility(View.VISIBLE);
			mCategoryField = (TextView) findViewById(R.id.categoryField);
			mCountField = (TextView) findViewById(R.id.countField);
		}

		/********************************************************************************
		 * Public Interface
		 ********************************************************************************/
		public void bind(String mediaStoreFolderName) {
			mCategoryField.setText(mediaStoreFolderName);
			// The file list comes from the enclosing activity's mAdapter by folder name, not from
			// the row's caller.
			ArrayList<MediaStoreFileInfo> filePathList = mAdapter.getMediaStoreFileInfoList(mediaStoreFolderName);

			mCountField.setVisibility(View.VISIBLE);
			if (filePathList != null && filePathList.size() > 0) {
				// Tag the view with the first file so late loads for recycled rows are ignored
				String filePath = filePathList.get(0).getFilePath();
				// The tag records which file this row currently wants. A recycled row gets a new
				// tag, so a late image for its previous folder fails isVisible.
				mPhotoPreviewField.setTag(filePath);
				MediaStoreThumbnailLoader thumbNailLoader = MediaStoreThumbnailLoader.getInstance();
				// A non-null return is shown at once. A null return shows the placeholder, and
				// imageLoaded may replace it later.
				Drawable bitmap = thumbNailLoader.loadPhoto(filePathList.get(0), new MediaStoreThumbnailLoader.ImageLoadedListener() {
					@Override
					public boolean isVisible(MediaStoreFileInfo fileInfo) {
						// True only when the loaded file's path is non-empty and equals the row's
						// current tag.
						return fileInfo != null && !ValidationUtils.isEmpty(fileInfo.getFilePath()) && fileInfo.getFilePath().equals(mPhotoPreviewField.getTag()) ? true
								: false;
					}

					@Override
					public void imageLoaded(MediaStoreFileInfo fileInfo, Drawable imageDrawable) {
						if (isVisible(fileInfo)) {
							// A failed load shows the failure image, unlike the loading
							// placeholder used further down.
							if (imageDrawable == null) {
								mPhotoPreviewField.setImageResource(R.drawable.common_img_photo_fail);
							} else {
								// The loaded drawable is cast to BitmapDrawable and its bitmap is
								// wrapped in rounded corners.
								Bitmap previewBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
								RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(getResources(), previewBitmap);
								mPhotoPreviewField.setImageDrawable(drawable);
							}
						}
					}
				});

				if (bitmap == null) {
					mPhotoPreviewField.setImageResource(R.drawable.img_file_photo_v3);
				} else {
					Bitmap previewBitmap = ((BitmapDrawable) bitmap).getBitmap();
					RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(getResources(), previewBitmap);
					mPhotoPreviewField.setImageDrawable(drawable);
				}
				// The count is the number of images grouped under this folder.
				mCountField.setText(String.valueOf(filePathList.size()));
			} else {
				// Folders built by loadMediaData always start with one file, so this branch covers
				// only a name that has no map entry.
				mCountField.setText("0");
			}

		}

	}

	/**
	 * Serves rows from the folder list in its order and looks up each folder's files in the map.
	 * Both are held by reference, exactly as passed in.
	 */
	private class FolderPickerAdapter extends BaseAdapter {
		private ArrayList<String> mMediaStoreFolderList;
		private HashMap<String, ArrayList<MediaStoreFileInfo>> mMediaStoreFilePathMap;
		protected Context mContext;

		public FolderPickerAdapter(Context context, ArrayList<String> mediaStoreFolderList, HashMap<String, ArrayList<MediaStoreFileInfo>> mediaStoreFilePathMap) {
			super();
			mContext = context;
			setData(mediaStoreFolderList, mediaStoreFilePathMap);
		}

		/**
		 * Sends no change notification; the activity calls setAdapter again after calling this.
		 */
		public void setData(ArrayList<String> mediaStoreFolderList, HashMap<String, ArrayList<MediaStoreFileInfo>> mediaStoreFilePathMap) {
			mMediaStoreFolderList = mediaStoreFolderList;
			mMediaStoreFilePathMap = mediaStoreFilePathMap;
		}

		public ArrayList<MediaStoreFileInfo> getMediaStoreFileInfoList(int position) {
			// Position resolves to a folder name, then to that folder's file list.
			return getMediaStoreFileInfoList(getItem(position));
		}

		public ArrayList<MediaStoreFileInfo> getMediaStoreFileInfoList(String mediaStoreFolderName) {
			return mMediaStoreFilePathMap.get(mediaStoreFolderName);
		}

		@Override
		public int getCount() {
			return mMediaStoreFolderList.size();
		}

		@Override
		public String getItem(int position) {
			return mMediaStoreFolderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given. This adapter only ever returns
			// FolderPickerRow instances, so the cast matches.
			FolderPickerRow row = (FolderPickerRow) convertView;
			if (row == null) {
				// New rows are built with the context the adapter was given, which is the
				// application context.
				row = new FolderPickerRow(mContext);
			}
			String item = mMediaStoreFolderList.get(position);
			row.bind(item);
			return row;
		}

	}
}
