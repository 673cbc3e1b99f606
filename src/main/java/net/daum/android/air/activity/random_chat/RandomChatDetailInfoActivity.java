/*
 * Shows one random-chat user's profile card, taken from the Parcelable "userInfo" extra: name with
 * age, distance, introduction, photo count and a swipeable photo gallery with a circle indicator.
 * The like and dislike buttons close the screen with a result code for the caller to read. The
 * "isAreadyMatched" extra picks the header style. onCreate binds the pager and indicator to an
 * empty list first, and loadData then fills in the user's photos and binds the indicator again.
 */
package net.daum.android.air.activity.random_chat;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseFragmentActivity;
import net.daum.android.air.activity.view.CircleFrameImageView;
import net.daum.android.air.activity.view.CustomFontTextView;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;

public class RandomChatDetailInfoActivity extends BaseFragmentActivity {
	
	private ViewPager mPager;
	private MyPagerAdapter mAdapter;
	private CircleIndicatorView mIndicator;
	
	private CustomFontTextView mNameView;
	private CustomFontTextView mDistance;
	private CustomFontTextView mPhotoCount;
	private CustomFontTextView mIntroduction;
	
	private AirRandomChatUser mUserInfo; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.random_chat_detail);
		
		// 0. 타이틀 바 설정
		
		Bundle extras = getIntent().getExtras();
		// A missing flag counts as false, so the not-yet-matched header is used.
		boolean isAreadyMatched = extras.getBoolean("isAreadyMatched", false);
		
		if(isAreadyMatched) {
			// 이미 서로간의 친구신청이 이루어졌다면,
			setHeaderTitle(R.string.random_chat_detail, 268435457);
		} else {
			// 친구신청이 이루어지지 않았다면,
			setHeaderTitle(R.string.random_chat_detail, 268435553);
		}
		
		// 1. 좋아요/싫어요
		findViewById(R.id.random_like_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choiceUser(true);
			}
		});
		findViewById(R.id.random_dislike_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choiceUser(false);
			}
		});
		
		// 2. 뷰페이저
		mPager = (ViewPager)findViewById(R.id.pager);

		// 3. 명함정보 뷰
		mNameView = (CustomFontTextView) findViewById(R.id.name);
		mDistance = (CustomFontTextView) findViewById(R.id.distance);
		mPhotoCount = (CustomFontTextView) findViewById(R.id.photoCount);
		mIntroduction = (CustomFontTextView) findViewById(R.id.introduction);
		
		// 4. 포토갤러리 어댑터
		mAdapter = new MyPagerAdapter();
		// The adapter gets an empty list before the pager is attached, because getCount
		// dereferences mPhotoList as soon as the pager asks for it.
		ArrayList<String> photoList = new ArrayList<String>();
		mAdapter.setPhotoList(photoList);
		mPager.setAdapter(mAdapter);
		

		// 5. 인디케이터
		mIndicator = (CircleIndicatorView) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager, R.drawable.viewpager_indicator_img);
		
		
		// 6. loadData
		mUserInfo = getIntent().getParcelableExtra("userInfo");
		loadData();
	}
	

	private void loadData() {
		// Without the extra, the views keep their layout defaults and the gallery stays empty.
		if(mUserInfo != null) {
			
			// For example, name "Min" with age 25 shows "Min, 25".
			mNameView.setText(mUserInfo.getName() + ", " + mUserInfo.getAge());
			
			String distance = mUserInfo.getDistance();
			// "3.2" becomes "3.2 km"; any value ValidationUtils reports as empty shows "0 km"
			// instead.
			if(!ValidationUtils.isEmpty(distance)) {
				distance = distance + " km";
				mDistance.setText(distance);
			} else {
				mDistance.setText("0 km");
			}
			
			mIntroduction.setText(mUserInfo.getIntroduction());
			// A null image list counts as 0, and appending "" turns the count into a String for
			// setText.
			mPhotoCount.setText((mUserInfo.getProfileImages() != null ? mUserInfo.getProfileImages().size() : 0)+"");
			
			// The photos are copied into a fresh list, so the adapter never holds the user
			// object's own list.
			ArrayList<String> photoList = new ArrayList<String>();
			ArrayList<String> pList = mUserInfo.getProfileImages();
			if(pList != null) {
				photoList.addAll(pList);
			}
			
			mAdapter.setPhotoList(photoList);
			mAdapter.notifyDataSetChanged();
			// The indicator is bound again because the page count has just changed from zero.
			mIndicator.setViewPager(mPager, R.drawable.viewpager_indicator_img);

		}
	}
	

	/**
	 * The caller reads the like or hate result code when this screen finishes.
	 */
	private void choiceUser(boolean isLike) {
		if(isLike) {
			setResult(C.ActivityResult.RESULT_RANDOM_CHAT_DETAIL_LIKE);
		} else {
			setResult(C.ActivityResult.RESULT_RANDOM_CHAT_DETAIL_HATE);
		}
		finish();
	}
	
	/**
	 * Each page is an inflated frame that also serves as its key object, so isViewFromObject
	 * compares by identity.
	 */
	class MyPagerAdapter extends PagerAdapter {

		private ArrayList<String> mPhotoList; 
		
		public void setPhotoList(ArrayList<String> photoList) {
			mPhotoList = photoList;
		}
	
		@Override
		public int getCount() {
			return mPhotoList.size();
		}
		
		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == obj;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pager = (ViewPager) container;
			View view = (View) object;
			pager.removeView(view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			LayoutInflater viewFactory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			FrameLayout photoFrame = (FrameLayout) viewFactory.inflate(R.layout.random_chat_detail_frame, null);
			
			CircleFrameImageView profileImage = (CircleFrameImageView)photoFrame.findViewById(R.id.profile_image);
			// The image at this position is loaded into the round image view with the
			// random-chat-user flag.
			AirProfileImageLoader.getInstance().setPhotoField(profileImage, null, mPhotoList.get(position), AirProfileImageLoader.FLAG_RANDOM_CHAT_USER);
			
			ViewPager pager = (ViewPager) container;
			// The frame is added at index 0 of the pager and returned as the key that destroyItem
			// later removes.
			pager.addView(photoFrame, 0);
			return photoFrame;
		}
	}
}
