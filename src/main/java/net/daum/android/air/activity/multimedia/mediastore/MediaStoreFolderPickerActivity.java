/*
 * Lets the user pick a folder of device images or videos, hands that folder's files to
 * MediaStoreFilePickerActivity, and relays that picker's result back to the caller. Each resume
 * runs loadMediaData, which starts an asynchronous MediaStore query sorted newest-first. A worker
 * thread groups the returned rows by bucket name into an ordered folder list and a folder-to-files
 * map, and the UI thread then installs them in FolderPickerAdapter. The isCancel flag and the
 * mQueryHandler field are shared by the lifecycle methods, the busy-dialog key listener and the
 * worker. After a pause or back press, a load that was already running does not fill the list; it
 * finishes the activity instead. Each FolderPickerRow shows a folder's name, its file count and a
 * thumbnail of its newest file.
 */
package net.daum.android.air.activity.multimedia.mediastore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirSecretMessage;

public final class MediaStoreFolderPickerActivity extends BaseActivity {
	private static final String TAG = MediaStoreFolderPickerActivity.class.getSimpleName();

	private static final String FILTER = "mypeople";
    /**
     * Pickup modes passed on to the file picker; initialize chooses one from the media type and
     * the ALLOW_CONTENT_ATTACH extra.
     */
    public static final int PICKUP_SEND_FILE_VIDEO = 1;
    public static final int PICKUP_SEND_FILE_IMAGE = 2;
    public static final int PICKUP_SELECT_FILE_IMAGE = 3;
    private static final boolean TR_LOG = false;
    
	/**
	 * Lets anonymous listeners pass the activity as the caller when starting the file picker.
	 */
	private final BaseActivity mThis = this;
	private ProgressDialog mProgressDialog;
	private ListView mListView;
	private FolderPickerAdapter mAdapter;
	/**
	 * 0 selects images; any other value selects videos, both for the query and for the pickup
	 * mode.
	 */
	private int mMediaStoreType = 0;
	private int mMaxSelectCount = 1;
	private AsyncQueryHandler mQueryHandler;
	private int mPickupFileMode;
	private boolean mIsSecret = false;

	/**
	 * Set by onPause and the dialog's back key, cleared by onResume; the worker thread polls it to
	 * stop early, and the UI step reads it to decide between showing results and finishing.
	 */
	private boolean isCancel = false;

	/**
	 * Leaves out IS_SECRET, so initialize reads it as false.
	 */
	public static void invokeActivity(Activity activity, int mediaStoreType, int maxSelectCount, int requestCode,
			boolean allowContentImage) {
		final Intent intent = new Intent(activity.getApplicationContext(), MediaStoreFolderPickerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("MEDIA_STORE_TYPE", mediaStoreType);
		intent.putExtra("MAX_SELECT_COUNT", maxSelectCount);
		intent.putExtra("ALLOW_CONTENT_ATTACH", allowContentImage);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void invokeActivity(Activity activity, int mediaStoreType, int maxSelectCount, int requestCode,
			boolean allowContentImage, boolean isSecret) {
		final Intent intent = new Intent(activity.getApplicationContext(), MediaStoreFolderPickerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("MEDIA_STORE_TYPE", mediaStoreType);
		intent.putExtra("MAX_SELECT_COUNT", maxSelectCount);
		intent.putExtra("ALLOW_CONTENT_ATTACH", allowContentImage);
		intent.putExtra("IS_SECRET", isSecret);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_store_folder_picker_main);
		initialize();
		wireUpControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the new load starts, so that load's results are accepted rather than
		// treated as cancelled.
		isCancel = false;
		// Rebuilds the folder list from current MediaStore contents each time the activity comes
		// to the foreground.
		loadMediaData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isCancel = true;
		// Token 0 matches the token used in startQuery; clearing the field marks any outstanding
		// load as stale.
		if (mQueryHandler != null) {
			mQueryHandler.cancelOperation(0);
			mQueryHandler = null;
		}
	}

	private void initialize() {
		Intent intent = getIntent();
		mMediaStoreType = intent.getIntExtra("MEDIA_STORE_TYPE", 0);
		mMaxSelectCount = intent.getIntExtra("MAX_SELECT_COUNT", 1);
		boolean allowContentImage = intent.getBooleanExtra("ALLOW_CONTENT_ATTACH", false);

		int resID = 0;
		// For images, allowContentImage chooses between the send mode and the select-only mode;
		// videos always use the send mode.
		if (mMediaStoreType == 0) {
			resID = R.string.media_store_image;
			if (allowContentImage) {
				mPickupFileMode = PICKUP_SEND_FILE_IMAGE;
			} else {
				mPickupFileMode = PICKUP_SELECT_FILE_IMAGE;		
			}
		} else {
			resID = R.string.media_store_video;
			mPickupFileMode = PICKUP_SEND_FILE_VIDEO;						
		}
		setHeaderTitle(resID, 1);

		mIsSecret = intent.getBooleanExtra("IS_SECRET", false);

		mListView = (ListView) findViewById(R.id.folderPickerListView);
	}

	private void loadMediaData() {
    	// Fresh collections for each load: only the worker fills them, and only afterwards are
    	// they handed to the adapter, so the adapter's current data is never changed mid-scan.
    	final ArrayList<String> mediaStoreFolderList = new ArrayList<String>();
		final HashMap<String, ArrayList<MediaStoreFileInfo>> mediaStoreFilePathMap
		    	= new HashMap<String, ArrayList<MediaStoreFileInfo>>();
		// Detaches the old list while the new scan runs.
		mListView.setAdapter(null);
		mProgressDialog = beginBusy(R.string.media_build_list, new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
				// Consumes both halves of a back press but acts only on ACTION_UP: it cancels the
				// query and leaves the activity. Other keys fall through to the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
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
					return true;
				}
				return false;
			}
		});
		// Projection order matters: index 0 is the bucket name, 1 the row ID (kept as the
		// thumbnail ID), 2 the file path, and the worker looks up columns by these positions.
		final String ss[];
		if (mMediaStoreType == 0) {
			ss = new String[3];
			ss[0] = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
			ss[1] = MediaStore.Images.Media._ID;
			ss[2] = MediaStore.Images.Media.DATA;
		} else {
			ss = new String[3];
			ss[0] = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
			ss[1] = MediaStore.Images.Media._ID;
			ss[2] = MediaStore.Images.Media.DATA;
		}

        // The cursor is walked on a separate thread so that grouping a large gallery does not
        // block the UI thread.
        final AsyncQueryHandler queryHandler = new AsyncQueryHandler(getContentResolver()) {
        	@Override
        	protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
        		// Captured so the UI step can tell whether this handler is still the current one.
        		final AsyncQueryHandler handler = this;
        		new Thread(new Runnable() {
					@Override
					public void run() {
						if (!isCancel && cursor != null && cursor.moveToFirst()) {
							int folderCol = cursor.getColumnIndex(ss[0]);
							int thumbNailIDCol = cursor.getColumnIndex(ss[1]);
							int filePathCol = cursor.getColumnIndex(ss[2]);
							// Because rows arrive newest-first, folders are listed in order of
							// their newest file, and each folder's first entry is its newest file.
							// Example: rows (Camera,a), (Screenshots,b), (Camera,c) give folders
							// [Camera, Screenshots] with Camera mapped to [a, c].
							do {
								String folder = cursor.getString(folderCol);
								String thumbNailID = cursor.getString(thumbNailIDCol);
								String filePath = cursor.getString(filePathCol);
								// Rows without a bucket name or a path are skipped.
								if (folder != null && filePath != null) {
									ArrayList<MediaStoreFileInfo> mediaList = mediaStoreFilePathMap.get(folder);
									if (mediaList == null) {
										mediaStoreFolderList.add(folder);
										ArrayList<MediaStoreFileInfo> mediaListNew = new ArrayList<MediaStoreFileInfo>();
										mediaListNew.add(new MediaStoreFileInfo(thumbNailID, filePath, mMediaStoreType));
										mediaStoreFilePathMap.put(folder, mediaListNew);
									} else {
										mediaList.add(new MediaStoreFileInfo(thumbNailID, filePath, mMediaStoreType));
									}
								}
							} while (!isCancel && cursor.moveToNext());
						}
						// Closed whether the scan completed, was empty or was cancelled.
						if (cursor != null)
							cursor.close();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Drops results from a superseded handler, for example an older
								// load still finishing after a newer onResume replaced
								// mQueryHandler.
								if (handler != mQueryHandler && !isCancel)
									return;
								if (!isCancel) {
									endBusy();
									// The adapter is reused across loads. Setting it on the list
									// again (the list was detached at load start) makes the list
									// show the new data.
									if (mAdapter == null) {
									    mAdapter = new FolderPickerAdapter(getApplicationContext(), mediaStoreFolderList, mediaStoreFilePathMap);
									} else {
										mAdapter.setData(mediaStoreFolderList, mediaStoreFilePathMap);
									}
									mListView.setAdapter(mAdapter);
									// An empty result keeps the empty list and shows a toast; a
									// type of 1 picks the video wording, and any other value picks
									// the image wording.
									if (mediaStoreFolderList.size() == 0) {
					                    int ResID = R.string.media_history_image;
					                    if (mMediaStoreType == 1)
					                        ResID = R.string.media_history_video;
										String toastMessage = getString(R.string.media_no_gallery_data, getString(ResID));
				                        AirToastManager.showToastMessageCustom(toastMessage, 1);
					                } 
								} else {
								    // A cancelled load ends the activity unless it is already
								    // finishing.
								    if (!isFinishing())
								        finish();
								}
							}
						});
					}
        		}).start();
        	}
		};
		if (mMediaStoreType == 0) {
			queryHandler.startQuery(0, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ss, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		} else {
			queryHandler.startQuery(0, null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ss, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		}
		// Stored after startQuery; the callback compares against it only later, on the UI thread.
		mQueryHandler = queryHandler;
		return;
	}

    private void wireUpControls() {
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Sends the tapped folder's name and its file list along with the selection limit,
				// pickup mode and secret flag; the outcome comes back through onActivityResult
				// under PICK_FILES.
				MediaStoreFilePickerActivity.invokeActivity(mThis, mAdapter.getItem(position), mAdapter.getMediaStoreFileInfoList(position),
						C.RequestCodes.PICK_FILES, mMaxSelectCount, mPickupFileMode, mIsSecret);
			}
    	});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the file picker's outcome to this activity's caller. The result intent is this
        // activity's own launch intent, so its original extras travel along with MEDIA_FILE_LIST.
        switch(requestCode) {
        case C.RequestCodes.PICK_FILES:
        	// A select result without a file list is reported as a cancel.
        	if (resultCode == C.ActivityResult.PICK_IMAGE_SELECT && data != null) {
    	        ArrayList<AirMedia> mediaList = data.getParcelableArrayListExtra("MEDIA_FILE_LIST");
    	        if (mediaList != null) {
    	            Intent returnIntent = getIntent();
    	            returnIntent.putExtra("MEDIA_FILE_LIST", mediaList);
    	            setResult(C.ActivityResult.PICK_IMAGE_SELECT, returnIntent);
    	            finish();
    	        } else {
    	            setResult(C.ActivityResult.PICK_IMAGE_CANCEL, this.getIntent());
    	            finish();    	            
    	        }
        	} else if (resultCode == C.ActivityResult.PICK_IMAGE_SEND && data != null) {
    	        ArrayList<AirMedia> mediaList = data.getParcelableArrayListExtra("MEDIA_FILE_LIST");
    	        if (mediaList != null) {
    	            Intent returnIntent = getIntent();
    	            returnIntent.putExtra("MEDIA_FILE_LIST", mediaList);
    	            // The display time is forwarded only for secret sends; if the picker did not
    	            // supply one, AirSecretMessage.TIME_DEFAULT_SEC is used.
    	            if (mIsSecret) {
    	                int time = data.getIntExtra("SECRET_SHOW_TIME", AirSecretMessage.TIME_DEFAULT_SEC);
    	                returnIntent.putExtra("SECRET_SHOW_TIME", time);
    	            }
    	            setResult(C.ActivityResult.PICK_IMAGE_SEND, returnIntent);
    	            finish();
    	        } else {
    	            setResult(C.ActivityResult.PICK_IMAGE_CANCEL, this.getIntent());
    	            finish();    	            
    	        }
        	} else if (resultCode == C.ActivityResult.PICK_IMAGE_CANCEL) {
        		setResult(C.ActivityResult.PICK_IMAGE_CANCEL, this.getIntent());
        		finish();
        	}
        	break;
        default:
        	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Serves folder names by position from the ordered list and finds each folder's files through
     * the map; setData swaps both references without copying.
     */
    private class FolderPickerAdapter extends BaseAdapter  {
    	protected Context mContext;
    	private ArrayList<String> mMediaStoreFolderList;
    	private HashMap<String, ArrayList<MediaStoreFileInfo>> mMediaStoreFilePathMap;

    	public FolderPickerAdapter(Context context, ArrayList<String> mediaStoreFolderList, HashMap<String, ArrayList<MediaStoreFileInfo>> mediaStoreFilePathMap) {
    		mContext = context;
    		setData(mediaStoreFolderList, mediaStoreFilePathMap);
    	}

    	public void setData(ArrayList<String> mediaStoreFolderList, HashMap<String, ArrayList<MediaStoreFileInfo>> mediaStoreFilePathMap) {
    		mMediaStoreFolderList = mediaStoreFolderList;
    		mMediaStoreFilePathMap = mediaStoreFilePathMap;
    	}

    	/**
    	 * Resolves position to folder name, then folder name to its files.
    	 */
    	public ArrayList<MediaStoreFileInfo> getMediaStoreFileInfoList(int position) {
    		return getMediaStoreFileInfoList(getItem(position));
    	}

    	public ArrayList<MediaStoreFileInfo> getMediaStoreFileInfoList(String category) {
    		return mMediaStoreFilePathMap.get(category);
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
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// Recycled views are reused as FolderPickerRow, since this adapter creates no other
    		// row type.
    		FolderPickerRow row = (FolderPickerRow) convertView;
    		if (row == null)
                row = new FolderPickerRow(mContext);
    		row.bind(mMediaStoreFolderList.get(position));
    		return row;
    	}
    }

    private final class FolderPickerRow extends LinearLayout {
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
            inflater.inflate(R.layout.media_store_folder_picker_row, this);
    	}

        private void initialize() {
            mPhotoPreviewField = (ImageView) findViewById(R.id.photoPreviewField);
            mPhotoPreviewField.setVisibility(View.VISIBLE);
            mCategoryField = (TextView) findViewById(R.id.categoryField);
            mCountField = (TextView) findViewById(R.id.countField);
        }

        /**
         * Reads the file list through the activity's mAdapter rather than through a field of its
         * own.
         */
        public void bind(String category) {
        	mCategoryField.setText(category);
        	ArrayList<MediaStoreFileInfo> mediaStoreFileInfoList =  mAdapter.getMediaStoreFileInfoList(category);
        	mCountField.setVisibility(View.VISIBLE);

        	//setPhotoInfo
        	if (mediaStoreFileInfoList != null && mediaStoreFileInfoList.size() > 0) {
        		// The tag records which file this row currently shows. A recycled row gets a new
        		// tag, so a late thumbnail load for the old folder fails the isVisible check.
        		mPhotoPreviewField.setTag(mediaStoreFileInfoList.get(0).getFilePath());
                MediaStoreThumbnailLoader thumbnailLoader = MediaStoreThumbnailLoader.getInstance();
                Drawable bitmap = thumbnailLoader.loadPhoto(mediaStoreFileInfoList.get(0), new MediaStoreThumbnailLoader.ImageLoadedListener() {
                	@Override
                	public boolean isVisible(MediaStoreFileInfo mediaStoreFileInfo) {
                	    boolean result = false;
                	    try {
                	        if (mediaStoreFileInfo != null) {
                	            if (!ValidationUtils.isEmpty(mediaStoreFileInfo.getFilePath()) && 
                	                    mediaStoreFileInfo.getFilePath().equals(mPhotoPreviewField.getTag()))
                	                result = true;
                	          }
                	        }finally {
                	          return result;
                	        }
                	  }

                	@Override
                	public void imageLoaded(MediaStoreFileInfo mediaStoreFileInfo, Drawable bitmap) {
                		// Only a row still showing this file is updated; a failed load shows the
                		// failure image.
                		if (isVisible(mediaStoreFileInfo)) {
                			if (bitmap == null)
                				mPhotoPreviewField.setImageResource(R.drawable.common_img_photo_fail);
                			else
                				mPhotoPreviewField.setImageDrawable(bitmap);
                		}
                	}
                });
                // Without a ready drawable, the row shows a photo or video placeholder, which the
                // listener may replace later.
                if (bitmap == null) {
	                if (mMediaStoreType == 0) {
	                	mPhotoPreviewField.setImageResource(R.drawable.img_file_photo_v3);
	                } else {
	                	mPhotoPreviewField.setImageResource(R.drawable.img_file_video_v3);
	                }
                } else {
                	mPhotoPreviewField.setImageDrawable(bitmap);
                }
            	// The count is the number of files grouped under this folder.
            	mCountField.setText(String.valueOf(mediaStoreFileInfoList.size()));
        	} else {
            	// A folder with no entry in the map shows no thumbnail change and a count of 0.
            	mCountField.setText("0");
        	}
        }
    }
}
