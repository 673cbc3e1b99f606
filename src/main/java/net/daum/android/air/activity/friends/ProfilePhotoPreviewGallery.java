package net.daum.android.air.activity.friends;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.daum.android.air.activity.multimedia.imagegallery.BaseImageGallery;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryIndividualPanel;
import net.daum.android.air.common.ValidationUtils;

/**
 * gallery view of profile photos preview
 * 프로필 사진들의 미리보기 화면의 갤러리 뷰
 */
public class ProfilePhotoPreviewGallery extends BaseImageGallery {
	/**
	 * Null until setAdapter is called; count and view lookups then act as if the gallery held no
	 * photos.
	 */
	private ProfilePhotoPreviewActivity.ProfilePhotoPreviewGalleryAdapter mAdapter = null;
	
	public ProfilePhotoPreviewGallery(Context context) {
		super(context);
	}
	
	@Override
	public int getGalleryCount() {
		return (mAdapter == null ? 0 : mAdapter.getCount());
	}
	
	public void setAdapter(ProfilePhotoPreviewActivity.ProfilePhotoPreviewGalleryAdapter adapter) {
		setAdapter(adapter, 0);	//initial position
	}
	
	/**
	 * Assign the adapter first, then reset the position, so the gallery positions itself against
	 * the new adapter.
	 */
	public void setAdapter(ProfilePhotoPreviewActivity.ProfilePhotoPreviewGalleryAdapter adapter, int initialPosition) {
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
		// Only one view is recycled per call. The visible slot wins over the previous and next
		// slots, and keys outside these three slots are ignored.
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
		// Null means no adapter yet. Adapter views are cast, so they must extend
		// ImageGalleryIndividualPanel.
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
