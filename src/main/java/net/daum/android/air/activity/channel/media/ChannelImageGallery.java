package net.daum.android.air.activity.channel.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.daum.android.air.activity.multimedia.imagegallery.BaseImageGallery;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryIndividualPanel;
import net.daum.android.air.common.ValidationUtils;

/**
 * ChannelImageGallery 
 * 채널 미디어 이미지 뷰어
 */
public class ChannelImageGallery extends BaseImageGallery {
	/**
	 * Null until setAdapter is called; getGalleryCount, getView and getInvalidView treat a null
	 * adapter as an empty gallery.
	 */
	private ChannelImageGalleryActivity.ChannelImageGalleryAdapter mAdapter = null;
	
	public ChannelImageGallery(Context context) {
		super(context);
	}
	
	@Override
	public int getGalleryCount() {
		return (mAdapter == null ? 0 : mAdapter.getCount());
	}
	
	public void setAdapter(ChannelImageGalleryActivity.ChannelImageGalleryAdapter adapter) {
		setAdapter(adapter, 0);
	}
	
	/**
	 * The adapter is stored before initializePosition, so getGalleryCount and getView already read
	 * the new adapter.
	 */
	public void setAdapter(ChannelImageGalleryActivity.ChannelImageGalleryAdapter adapter, int initialPosition) {
		mAdapter = adapter;
		
		// 초기화 작업
		initializePosition(initialPosition);
	}
	
	/**
	 * 새로운 이미지가 로딩되었다면,
	 * 이 함수를 통해 화면을 보여주고 있는 view에 적용한다. 
	 * 
	 * @param mediaKey 로딩된 이미지의 미디어 키
	 */
	public void refreshCurrentViewIfNeeded(String mediaKey) {
		// 파라메터 체크
		if (ValidationUtils.isEmpty(mediaKey)) return ;
		
		int targetPosition = getCurrentPosition();
		int targetViewNumber = getCurrentViewNumber();
		
		// 현재 보이고 있는 이미지의 미디어 키와 로딩된 이미지의 미디어 키가 같다면
		// 새로 로딩된 이미지를 보여기 위해 뷰를 새롭게 구성한다.
		String messageMediaKey = mAdapter.getItem(targetPosition);
		// Only the current, previous and next slots are checked, in that order, and at most one
		// view is rebuilt. A key that matches none of them leaves every view untouched.
		if (!ValidationUtils.isEmpty(messageMediaKey) && messageMediaKey.equals(mediaKey)) {
			recycleView(targetViewNumber, targetPosition);
		} else {
			// 이전 이미지가 대상이면 다시 로딩을 해준다.
			targetPosition = getPrevPosition(getCurrentPosition());
			targetViewNumber = getPrevViewNumber(getCurrentViewNumber());
			
			messageMediaKey = mAdapter.getItem(targetPosition);
			if (!ValidationUtils.isEmpty(messageMediaKey) && messageMediaKey.equals(mediaKey)) {
				recycleView(targetViewNumber, targetPosition);
			} else {
				// 다음 이미지가 대상이면 다시 로딩을 해준다.
				targetPosition = getNextPosition(getCurrentPosition());
				targetViewNumber = getNextViewNumber(getCurrentViewNumber());
				
				messageMediaKey = mAdapter.getItem(targetPosition);
				if (!ValidationUtils.isEmpty(messageMediaKey) && messageMediaKey.equals(mediaKey)) {
					recycleView(targetViewNumber, targetPosition);
				} 
			}
		}
	}
	
	@Override
	protected ImageGalleryIndividualPanel getView(int position, View convertView, ViewGroup parent) {
		// Returns null when no adapter is set. The adapter's views must be
		// ImageGalleryIndividualPanel instances or the cast fails.
		return (mAdapter != null ? (ImageGalleryIndividualPanel)mAdapter.getView(position, convertView, parent) : null);
	}
	
	@Override
	protected ImageGalleryIndividualPanel getInvalidView(int position, View convertView, ViewGroup parent) {
		return (mAdapter != null ? (ImageGalleryIndividualPanel)mAdapter.getInvalidView(position, convertView, parent) : null); 
	}
	
	@Override
	protected String getMediaKey(int position) {
		return mAdapter.getItem(position);
	}
}
