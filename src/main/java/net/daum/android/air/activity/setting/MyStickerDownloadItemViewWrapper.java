/*
 * Caches the child views of one sticker download grid cell so each is found by id once per holder.
 * Every getter calls findViewById on the base view on first use and keeps the result in its field;
 * a lookup that returns null is repeated on the next call. position is a plain value the caller
 * sets, starting at 0.
 */
package net.daum.android.air.activity.setting;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.daum.android.air.R;

public class MyStickerDownloadItemViewWrapper {
	
	/**
	 * Root view of the cell; every lookup searches beneath it.
	 */
	private View mBase;
	/**
	 * Caller-maintained index of the cell's item; only setPosition changes it after construction.
	 */
	private int position;
	
	private ImageView imageView;
	private ProgressBar progressBar;
	
	private FrameLayout presentBadgeLayout;
	private ImageView presentBadgeImage;
	private TextView presentBadgeCount;
	
	private ImageView frameView;
	private ImageView giftLabel;
	private TextView senderText;
	private ImageView playView;

	private TextView stickerNameText;
	private ImageView downloadView;
	
	/**
	 * Binding the base view is all the constructor does; no child view is looked up until its
	 * getter is first called.
	 */
	public MyStickerDownloadItemViewWrapper(View base){
		this.mBase = base;
		this.position = 0;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public View getBaseView() {
		return mBase;
	}

	/**
	 * Pattern shared by all getters: a call that finds its field null runs findViewById and stores
	 * the result, and later calls return the stored view.
	 */
	public ImageView getImageView() {
		if (imageView == null) imageView = (ImageView)mBase.findViewById(R.id.grid_item_mystickerImage);
		return imageView;
	}

	public ProgressBar getProgressBar() {
		if (progressBar == null) progressBar = (ProgressBar)mBase.findViewById(R.id.progress_bar);
		return progressBar;
	}
	
	public FrameLayout getPresentBadgeLayout() {
		if (presentBadgeLayout == null) presentBadgeLayout = (FrameLayout)mBase.findViewById(R.id.presentBadgeLayout);
		return presentBadgeLayout;
	}

	public ImageView getPresentBadgeImage() {
		if (presentBadgeImage == null) presentBadgeImage = (ImageView)mBase.findViewById(R.id.presentBadgeImage);
		return presentBadgeImage;
	}

	public TextView getPresentBadgeCount() {
		if (presentBadgeCount == null) presentBadgeCount = (TextView)mBase.findViewById(R.id.presentBadgeCount);
		return presentBadgeCount;
	}

	public ImageView getFrameView() {
		if (frameView == null) frameView = (ImageView)mBase.findViewById(R.id.frame_view);
		return frameView;
	}

	public ImageView getGiftLabel() {
		if (giftLabel == null) giftLabel = (ImageView)mBase.findViewById(R.id.gift_label);
		return giftLabel;
	}

	public TextView getSenderText() {
		if (senderText == null) senderText = (TextView)mBase.findViewById(R.id.senderText);
		return senderText;
	}

	public ImageView getPlayView() {
		if (playView == null) playView = (ImageView)mBase.findViewById(R.id.playView);
		return playView;
	}	
	
	public TextView getStickerNameText() {
		if (stickerNameText == null) stickerNameText = (TextView)mBase.findViewById(R.id.stickerNameText);
		return stickerNameText;
	}

	public ImageView getDownloadView() {
		if (downloadView == null) downloadView = (ImageView)mBase.findViewById(R.id.downloadView);
		return downloadView;
	}
}
