/*
 * Builds a grid of the newest device photos, with Cancel and Send buttons below it. Photos are
 * read on a worker thread and handed to the UI thread, which alone changes mPhotos, mChecked and
 * the adapter. Tapping a cell calls toggle, which keeps mChecked in step with each photo's
 * selected flag and caps the selection. Send passes the checked file paths, in the order they were
 * checked, to the sheet's action handler. After release, neither the loader nor thumbnail
 * callbacks touch the view again.
 */
package net.daum.android.air.activity.talk.ui.mediaSheet;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreFileInfo;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreThumbnailLoader;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;

/**
 * Media-sheet page of the newest photos on the device: check up to MAX_SELECT_COUNT of them and
 * send them at once through the sheet's action handler.
 */
public final class QuickPhotoView extends FrameLayout {
	/**
	 * Upper bound on grid cells read from the media store.
	 */
	private static final int MAX_PHOTO_COUNT = 100;
	private static final int MAX_SELECT_COUNT = 10;

	private final TalkMediaSheetPopup mMediaSheetPopup;
	/**
	 * Filled from the loader on the UI thread; its indexes are the grid positions.
	 */
	private final ArrayList<MediaStoreFileInfo> mPhotos = new ArrayList<MediaStoreFileInfo>();
	/**
	 * Checked photos in the order they were checked, which is also the order they are sent in.
	 */
	private final ArrayList<MediaStoreFileInfo> mChecked = new ArrayList<MediaStoreFileInfo>();
	/**
	 * Edge of each grid cell in pixels: 120 scaled by screen density.
	 */
	private final int mBoxSize;
	private final PhotoAdapter mAdapter = new PhotoAdapter();
	private final Button mSendButton;
	private final Button mCancelButton;
	/**
	 * volatile because the loader thread reads it while the UI thread sets it in release.
	 */
	private volatile boolean mReleased = false;

	public QuickPhotoView(TalkMediaSheetPopup mediaSheetPopup) {
		super(mediaSheetPopup.getContext());
		mMediaSheetPopup = mediaSheetPopup;
		mBoxSize = UIHelper.computePixelSizeByDeviceDensity(getContext(), 120);

		LinearLayout body = new LinearLayout(getContext());
		body.setOrientation(LinearLayout.VERTICAL);
		addView(body, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		GridView grid = new GridView(getContext());
		grid.setColumnWidth(mBoxSize);
		grid.setNumColumns(GridView.AUTO_FIT);
		// Columns keep the cell width, and spare width goes to the gaps between them.
		grid.setStretchMode(GridView.STRETCH_SPACING);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(mPhotos.get(position));
			}
		});
		// Zero height with weight 1 gives the grid all the height the button row leaves free.
		body.addView(grid, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(getContext());
		mCancelButton = new Button(getContext());
		mCancelButton.setText(R.string.cancel);
		mCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetCheckedItems();
			}
		});
		buttons.addView(mCancelButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		mSendButton = new Button(getContext());
		mSendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		buttons.addView(mSendButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		body.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Starts with both buttons disabled, since nothing is checked yet.
		refreshButtons();

		loadPhotos();
	}

	/**
	 * Reads the newest images off the UI thread and shows them when done.
	 */
	private void loadPhotos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<MediaStoreFileInfo> photos = new ArrayList<MediaStoreFileInfo>();
				Cursor cursor = null;
				try {
					// Newest first by modification time, reading only the id and file path
					// columns.
					cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
							MediaStore.Images.Media.DATE_MODIFIED + " DESC");
					// Stops at MAX_PHOTO_COUNT usable rows, or as soon as the view is released.
					while (cursor != null && cursor.moveToNext() && photos.size() < MAX_PHOTO_COUNT && !mReleased) {
						String filePath = cursor.getString(1);
						// Rows without a file path are skipped and do not count toward the limit.
						if (filePath != null) {
							photos.add(new MediaStoreFileInfo(cursor.getString(0), filePath, 0));
						}
					}
				} catch (Exception e) {
					// no media store access: the page stays empty
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// Posted even after a failed query, so the grid is then shown empty.
				post(new Runnable() {
					@Override
					public void run() {
						// A release during loading wins, and the results are dropped.
						if (mReleased) {
							return;
						}
						mPhotos.clear();
						mPhotos.addAll(photos);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private void toggle(MediaStoreFileInfo photo) {
		if (photo.getSelected()) {
			mChecked.remove(photo);
		} else if (mChecked.size() >= MAX_SELECT_COUNT) {
			AirToastManager.showToastMessageCustom(getContext().getString(R.string.error_toast_image_count_over, MAX_SELECT_COUNT), Toast.LENGTH_SHORT);
			return;
		} else {
			mChecked.add(photo);
		}
		// The flag flips only after mChecked has changed, so the list and the flags agree.
		photo.toggleSelection();
		mAdapter.notifyDataSetChanged();
		refreshButtons();
	}

	private void send() {
		if (mChecked.isEmpty()) {
			return;
		}
		// Paths are copied out first because resetCheckedItems below empties mChecked.
		ArrayList<String> filePaths = new ArrayList<String>();
		for (MediaStoreFileInfo photo : mChecked) {
			filePaths.add(photo.getFilePath());
		}
		resetCheckedItems();
		mMediaSheetPopup.dismiss();
		mMediaSheetPopup.getActionHandler().doQuickPhotoSendAction(filePaths);
	}

	private void refreshButtons() {
		String send = getContext().getString(R.string.button_send);
		// With three checked, the label reads the send text followed by " 3".
		mSendButton.setText(mChecked.isEmpty() ? send : send + " " + mChecked.size());
		mSendButton.setEnabled(!mChecked.isEmpty());
		mCancelButton.setEnabled(!mChecked.isEmpty());
	}

	public void resetCheckedItems() {
		for (MediaStoreFileInfo photo : mChecked) {
			// Clears the flags too, so the grid's check marks disappear along with the list.
			photo.setSelected(false);
		}
		mChecked.clear();
		mAdapter.notifyDataSetChanged();
		refreshButtons();
	}

	public void release() {
		mReleased = true;
		// Emptying both lists and notifying leaves the grid with no cells.
		mPhotos.clear();
		mChecked.clear();
		mAdapter.notifyDataSetChanged();
	}

	private final class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Only a new row is resized to mBoxSize; recycled rows already have that size.
			if (row == null) {
				row = mMediaSheetPopup.getLayoutInflater().inflate(R.layout.media_store_file_picker_item, null);
				for (int id : new int[] { R.id.grid_item_photoImage, R.id.grid_item_selected_mark }) {
					ViewGroup.LayoutParams layoutParams = row.findViewById(id).getLayoutParams();
					layoutParams.width = mBoxSize;
					layoutParams.height = mBoxSize;
				}
			}
			final ImageView photoImageView = (ImageView) row.findViewById(R.id.grid_item_photoImage);
			MediaStoreFileInfo photo = mPhotos.get(position);
			// the tag keeps a late thumbnail of a recycled cell from drawing here
			photoImageView.setTag(photo.getFilePath());
			// loadPhoto may return a ready drawable at once; otherwise it returns null and the
			// listener gets the image later.
			Drawable drawable = MediaStoreThumbnailLoader.getInstance().loadPhoto(photo, new MediaStoreThumbnailLoader.ImageLoadedListener() {
				@Override
				public boolean isVisible(MediaStoreFileInfo fileInfo) {
					// A late image counts only while the view is live and the image view's tag
					// still names this file.
					return !mReleased && fileInfo != null && !ValidationUtils.isEmpty(fileInfo.getFilePath()) && fileInfo.getFilePath().equals(photoImageView.getTag());
				}

				@Override
				public void imageLoaded(MediaStoreFileInfo fileInfo, Drawable imageDrawable) {
					if (isVisible(fileInfo)) {
						photoImageView.setImageDrawable(imageDrawable);
					}
				}
			});
			if (drawable == null) {
				// Placeholder tile until the thumbnail arrives.
				photoImageView.setImageResource(R.drawable.shape_image_select_tile);
			} else {
				photoImageView.setImageDrawable(drawable);
			}
			// The mark follows the photo's own flag, which toggle and resetCheckedItems keep in
			// step with mChecked.
			row.findViewById(R.id.grid_item_selected_mark).setVisibility(photo.getSelected() ? View.VISIBLE : View.GONE);
			return row;
		}
	}
}
