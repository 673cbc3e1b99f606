package net.daum.android.air.activity.multimedia.mediastore.preview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.daum.android.air.activity.multimedia.imagegallery.BaseImageGallery;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryIndividualPanel;
import net.daum.android.air.common.ValidationUtils;

/**
 * 이미지들의 미리보기 화면을 위한 custom image gallery의 파생
 */
public class SendPreviewImageGallery extends BaseImageGallery {
	/**
	 * Null until setAdapter is called; getGalleryCount then reports 0 and both view getters return
	 * null.
	 */
	private SendPreviewImageGalleryActivity.PriviewImageGalleryAdapter mAdapter = null;
	
	public SendPreviewImageGallery(Context context) {
		super(context);
	}
	
	@Override
	public int getGalleryCount() {
		return (mAdapter == null ? 0 : mAdapter.getCount());
	}
	
	public void setAdapter(SendPreviewImageGalleryActivity.PriviewImageGalleryAdapter adapter) {
		setAdapter(adapter, 0);	//initial position
	}
	
	/**
	 * initializePosition runs after mAdapter is replaced, so counts and views come from the new
	 * adapter.
	 */
	public void setAdapter(SendPreviewImageGalleryActivity.PriviewImageGalleryAdapter adapter, int initialPosition) {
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
		// The checks go current, then previous, then next, and stop at the first match. A loaded
		// image outside these three slots causes no refresh.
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
		// The adapter must return ImageGalleryIndividualPanel views or the cast fails. Without an
		// adapter, null is returned.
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
