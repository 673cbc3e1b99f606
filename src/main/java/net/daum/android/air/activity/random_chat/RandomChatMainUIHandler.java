/*
 * Drives the random-chat browsing screen, showing nearby candidates fetched from RandomChatDao
 * through two stacked profile layouts: the front one holds the current candidate and the back one
 * the next. mCrreuntIndex (1 or 2) names the layout on top. Like or dislike starts the front
 * layout's own action. changeOrderFrameLayout then swaps the layouts, reports the choice for the
 * list head, drops it and loads the following candidates. While a list is fetched, a "finding"
 * panel replaces the menu: startAnimation shows it, and stopAnimation hides it once a photo set
 * through setSecondImageProfile is available. An emptied list starts a fresh search through
 * onStart.
 */
package net.daum.android.air.activity.random_chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.CircleFrameImageView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.C;

public class RandomChatMainUIHandler {

    private static final String TAG = RandomChatMainUIHandler.class.getSimpleName();
    private final static boolean TR_LOG = false;
    private final static String FILTER = "mypeople";
	
	private RandomChatProfileFrameLayout mLayout1;	
	private RandomChatProfileFrameLayout mLayout2;
	private View mDislikeImage;
	private View mLikeImage;
	private ViewGroup mParent;
	private View mFrameImage;
	private ViewSwitcher mNameViewSwitcher;	
	/**
	 * Candidates in display order: index 0 is the user in the front layout and index 1 the one
	 * behind. A null or empty list makes onStart fetch a new one.
	 */
	private ArrayList<AirRandomChatUser> mUserList = null;	
	private ImageView mMyProfileView;
	private RandomChatActivity mActivity;	
	private AirProfileImageLoader mProfileImageLoader;
	/**
	 * 1 or 2, naming which of mLayout1 and mLayout2 is topmost; it starts at 2 and flips in
	 * changeOrderFrameLayout.
	 */
	private int mCrreuntIndex;
	private double mLatitude;
	private double mLongitude;
	/**
	 * A pending like or dislike stored by setSelectedAction; onStart replays it once and clears
	 * the flag.
	 */
	private boolean mSelectedAction;
	private boolean mIsLike;
	
	/**
	 * mMyProfileView must be looked up before refreshMyProfile uses it; initializeMainUI then
	 * binds the buttons and the stacked layouts.
	 */
	public RandomChatMainUIHandler(RandomChatActivity activity) {
		mActivity = activity;
		mProfileImageLoader = AirProfileImageLoader.getInstance();
		mMyProfileView = (ImageView) mActivity.findViewById(R.id.my_profile_image);
		
		refreshMyProfile();
		initializeMainUI();
	}
	
	
	/**
	 * Dropping the list makes onStart fetch a new one instead of reusing the remaining candidates,
	 * with the finding panel shown meanwhile.
	 */
	public void requestFindPersion() {
		if(mUserList != null) {
			mUserList.clear();			
		}
		mUserList = null;
		startAnimation(); 
	    onStart();
	}
	
	
	public void onStart() {
        
		// With no active network the fetch is skipped and an error dialog is shown, whose result
		// returns under NETWORK_ERROR_CONFIRM.
		if(AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
			mActivity.showMessageForResult(R.string.error_title_network, R.string.error_message_network, C.ActivityRequest.NETWORK_ERROR_CONFIRM);
		}
		else {
			if (mSelectedAction == true) {
				// The stored choice is replayed 100 ms later on the main handler. The flag is
				// cleared at once so a second onStart does not queue it again.
				AirApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {		
						selectedAction(mIsLike);	
					}
				}, 100);
				
				mSelectedAction = false;				
			}	
			else {
						
				// A non-empty list is kept, so returning to the screen does not replace the
				// candidates already on show.
				if(mUserList == null || mUserList.size() == 0) {		    
					new AsyncTask<Void, Void, Boolean>() {
		
						public Boolean doInBackground(Void... arg) {
							boolean result = true;
							try {
								mUserList = RandomChatDao.getInstance().getFriendList(mLatitude,mLongitude);
								// getFriendList answers a failed request with null.
								result = mUserList != null;
							} catch (Throwable e) {
								// Any exception, like a null list, ends up reported as a network
								// error.
								result = false;
							}	
							return result;
						}			
					
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							// Results that arrive after the activity has started finishing are
							// dropped.
							if(!mActivity.isFinishing()) {
								if(!result) {
									mActivity.showMessageForResult(R.string.error_title_network, R.string.error_message_network, C.ActivityRequest.NETWORK_ERROR_CONFIRM);
									return;
								}
								int size = mUserList != null ? mUserList.size() : 0;
								// A single candidate goes into the front layout through
								// setSecondImageProfile, whose load also closes the finding panel;
								// stopAnimation then shows only that layout.
								if(size == 1) {								
									final AirRandomChatUser user = mUserList.get(0);
									
									RandomChatProfileFrameLayout layout = null;
									if(mCrreuntIndex == 2) {
										layout = mLayout2;
									}
									else {
										layout = mLayout1;
									}
									
									setSecondImageProfile(user.getMainPhoto(), layout);
									updateUserInformation(user);
								}											
								else if(size < 2) {
									((TextView) mActivity.findViewById(R.id.find_view_text)).setText(R.string.random_chat_more_finding_text);
								}
								else {
									AirRandomChatUser user = mUserList.get(0);
									
									RandomChatProfileFrameLayout layout = null;
									if(mCrreuntIndex == 2) {
										layout = mLayout2;
									}
									else {
										layout = mLayout1;
									}								
									// The head goes into the front layout and the second user into
									// the back one; with mCrreuntIndex 2 that means mLayout2 in
									// front and mLayout1 behind.
									setImageProfile(user, layout);						
									updateUserInformation(user);
									
									// 2번째 사용자의 메인이미지는 뒤쪽 레이아웃에 노출
									user = null;
									if ( size > 1 )  {
										user = mUserList.get(1);
									}
									
									if (user != null) {
										layout = null;
										if(mCrreuntIndex == 2) {
											layout = mLayout1;
										}
										else {
											layout = mLayout2;
										}									
									
										setSecondImageProfile(user.getMainPhoto(), layout);
									}
								
								}
							}					
						}
		
					}.execute();
				}		
			}
		}
	}


	/**
	 * The key is set first so the asynchronous callback can check that the frame still wants this
	 * photo, since layouts are reused as the list advances.
	 */
	private void setSecondImageProfile(String key, final RandomChatProfileFrameLayout frame) {
		
		frame.setPhotoKey(key);

		Bitmap bitmap = mProfileImageLoader.loadPhoto(key, AirProfileImageLoader.FLAG_RANDOM_CHAT_USER, new AirProfileImageLoader.ImageLoadedListener() {

			public boolean isVisible(String filepath) {
				return true;
			}

			public void imageLoaded(String imageKey, Bitmap bitmap) {
				// An image for a key the frame no longer holds is not drawn, but the finding panel
				// is still closed.
				if(imageKey.equals(frame.getPhotoKey())) {
					setBitmap(frame, bitmap);
				}
				
				stopAnimation();
			}
		});
		
		// A bitmap returned directly by the loader is shown at once, and the panel closes without
		// waiting for the callback.
		if(bitmap != null) {
			setBitmap(frame, bitmap);
			stopAnimation();
		}		
	}
	
	
	
	public void refreshMyProfile() {
		mProfileImageLoader.setPhotoField(
				mMyProfileView,
				null,
				RandomChatManager.getInstance().getMyProfile().getMainPhoto(),
				AirProfileImageLoader.FLAG_RANDOM_CHAT_USER);
	}

	
	private void initializeMainUI() {
		mDislikeImage = mActivity.findViewById(R.id.button1Image);
		mDislikeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				selectedAction(false);							
			}
		});
		
		mLikeImage = mActivity.findViewById(R.id.button2Image);
		mLikeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedAction(true);				
			}
		});
					
		mParent = (ViewGroup) mActivity.findViewById(R.id.main);
		// Children are taken by position (frame image, then the two profile layouts), so the
		// layout must keep that order.
		mFrameImage = mParent.getChildAt(0);
		mLayout1 = (RandomChatProfileFrameLayout) mParent.getChildAt(1);
		mLayout1.setUIHandler(this);
		mLayout2 = (RandomChatProfileFrameLayout) mParent.getChildAt(2);
		mLayout2.setUIHandler(this);
		mCrreuntIndex = 2;
		
		mNameViewSwitcher = (ViewSwitcher) mActivity.findViewById(R.id.name_view_switcher);	
		
		ViewGroup layout = (ViewGroup) mActivity.findViewById(R.id.find_view_circle);
		Animation ani = AnimationUtils.loadAnimation(mActivity, R.anim.random_chat_find_friend_animation);
		layout.startAnimation(ani);
	}
			
	
	private void selectedAction(final boolean isLike) {		
		
		// The action always goes to the topmost layout, and the pressed button states show the
		// choice while it runs.
		RandomChatProfileFrameLayout currentView = mCrreuntIndex == 1 ? mLayout1 : mLayout2;
		updateButtonUI(true, isLike);
		currentView.selectedAction(0, isLike);
	}
	
	
	public void setSelectedAction(boolean selected, boolean isLike) {
		mSelectedAction = selected;
		mIsLike = isLike;
	}
	
	private void startAnimation() {
		
		ViewGroup layout_menu = (ViewGroup) mActivity.findViewById(R.id.main_layout);
		if(layout_menu != null) {
			ViewGroup layout_find = (ViewGroup) mActivity.findViewById(R.id.find_layout);
			
			Animation animationIn = AnimationUtils.loadAnimation(mActivity, R.anim.menu_animation_in);
			Animation findAnimationIn = AnimationUtils.loadAnimation(mActivity, R.anim.menu_animation_in);
			layout_find.startAnimation(findAnimationIn);
			Animation menuAnimationOut = AnimationUtils.loadAnimation(mActivity, R.anim.menu_animation_out);
			layout_menu.startAnimation(menuAnimationOut);		
			layout_menu.setVisibility(View.GONE);
			layout_find.setVisibility(View.VISIBLE);
		
			((TextView) mActivity.findViewById(R.id.find_view_text)).setText(R.string.random_chat_finding_text);
		}
	}

	private void stopAnimation() {		
		ViewGroup layout_menu = (ViewGroup) mActivity.findViewById(R.id.main_layout);
		if(layout_menu != null) {
			ViewGroup layout_find = (ViewGroup) mActivity.findViewById(R.id.find_layout);

			Animation animationIn = AnimationUtils.loadAnimation(mActivity, R.anim.menu_animation_in);
			Animation findAnimationOut = AnimationUtils.loadAnimation(mActivity, R.anim.menu_animation_out);		
			// The menu fades in over 1000 ms after a 500 ms delay, while the finding panel fades
			// out over 1000 ms.
			animationIn.setDuration(1000);
			animationIn.setStartOffset(500);
			layout_menu.startAnimation(animationIn);
			findAnimationOut.setDuration(1000);
			layout_find.startAnimation(findAnimationOut);	
			layout_menu.setVisibility(View.VISIBLE);
			layout_find.setVisibility(View.GONE);
			
			int size = mUserList != null ? mUserList.size() : 0;
			
			// With one candidate there is no one behind, so only the front layout stays visible
			// and the back layout and frame image are hidden.
			if(size == 1) {				
				ViewGroup currentView = mCrreuntIndex == 2 ? mLayout2 : mLayout1;
				ViewGroup backView = mCrreuntIndex == 2 ? mLayout1 : mLayout2;
				currentView.setVisibility(View.VISIBLE);
				backView.setVisibility(View.GONE);
				mFrameImage.setVisibility(View.GONE);
			}
			else {
				mLayout1.setVisibility(View.VISIBLE);
				mLayout2.setVisibility(View.VISIBLE);
				mFrameImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public synchronized void setEnableUI(boolean enable) {	
		mLikeImage.setEnabled(enable);
		mDislikeImage.setEnabled(enable);
		mLayout1.setEnabled(enable);
		mLayout2.setEnabled(enable);
	}
	
	public void updateButtonUI(boolean isSelected, boolean isLike) {
		
		if(isSelected) {
			mLikeImage.setPressed(isLike);
			mDislikeImage.setPressed(!isLike);		
		}
		else {
			mLikeImage.setPressed(false);
			mDislikeImage.setPressed(false);
		}
		
	}
	
	/**
	 * Example: with list [A, B, C, D] and mCrreuntIndex 2 (mLayout2 on top showing A), the index
	 * becomes 1 and mLayout1, holding B, is raised above mLayout2. A is reported and removed,
	 * leaving [B, C, D]. B's details are shown, C is loaded into mLayout2 (now behind), and D's
	 * photo is requested.
	 */
	public void changeOrderFrameLayout(boolean isLike) {
		setEnableUI(true);
		
		if(mUserList == null || mUserList.size() == 0) return;
		
		// The raise order leaves the new front layout topmost, the old front layout below it and
		// the frame image beneath both.
		mParent.bringChildToFront(mFrameImage);
		
		if(mCrreuntIndex == 1) {
			mCrreuntIndex = 2;
			mParent.bringChildToFront(mLayout1);			
			mParent.bringChildToFront(mLayout2);
		}
		else {			
			mCrreuntIndex = 1;
			mParent.bringChildToFront(mLayout2);			
			mParent.bringChildToFront(mLayout1);
		}
		
		// matchingUser reads index 0, so it must run before the head is removed.
		matchingUser(isLike);
	    mUserList.remove(0);
	    
	    int size = mUserList.size();
	    AirRandomChatUser user = null;
	    if(size > 0) {
	    	user = mUserList.get(0);
	    }
	    
	    updateUserInformation(user);
	    
	    user = null;
	    if(size > 1) {
	    	user = mUserList.get(1);
	    }
	    
		RandomChatProfileFrameLayout layout = null;
		if(mCrreuntIndex == 1) {
			layout = mLayout2;
		}
		else {
			layout = mLayout1;
		}
		
		if(user != null) {
			setImageProfile(user, layout);						
		}
		else {
			// With no second candidate, the back layout and frame are hidden instead of showing an
			// empty slot.
			layout.setVisibility(View.GONE);
			mFrameImage.setVisibility(View.GONE);
		}
		
	    user = null;
	    if(size > 2) {    
	        user = mUserList.get(2);
	    }
	    
	    if(user != null) {
	    	// The third candidate's photo is requested ahead of time without a listener; nothing
	    	// is displayed for it yet.
	    	mProfileImageLoader.loadPhoto(user.getMainPhoto(), AirProfileImageLoader.FLAG_RANDOM_CHAT_USER);
	    }
	    
	    // user list가 텅텅비었을경우에 처리해야 하는부분
	    if(mUserList.size() == 0) {
	    	// An exhausted list restarts the search behind the finding panel.
	    	startAnimation();
	    	onStart();			    	
	    }
	    else {
	    	mParent.invalidate();	    	
	    }
	    
	}
	
	public void setLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
	

	private void updateUserInformation(final AirRandomChatUser user) {
        		
		// The switcher's hidden view is filled and then shown, so the details change through the
		// switcher's transition. Age 25 and distance 3 display as ", 25" and "3km"; a null user
		// shows a blank name, "0km" and "0".
		View currentView = mNameViewSwitcher.getNextView();
		if (currentView != null) {
			TextView userName = (TextView) currentView.findViewById(R.id.user_name);
			TextView userAge = (TextView) currentView.findViewById(R.id.user_age);
			TextView userDistance = (TextView) currentView.findViewById(R.id.user_distance);
			TextView userImageCount = (TextView) currentView.findViewById(R.id.user_image_count);
			
			if (user == null) {
				userName.setText("");
				userDistance.setText("0km");
				userImageCount.setText("0");
				userAge.setText("");
			}
			else {
				userName.setText(user.getName());							
				userAge.setText(", " + user.getAge());
				userDistance.setText(user.getDistance()+"km");
				userImageCount.setText(String.valueOf(user.getProfileImagesCount()));
			}
			
	        mNameViewSwitcher.showNext();
		}
	}
	

	private void setImageProfile(AirRandomChatUser user, final RandomChatProfileFrameLayout frame) {
		Bitmap bitmap =  null;
		
		if(user != null) {
			String key = user.getMainPhoto();
	
			frame.setPhotoKey(key);
	
			bitmap = mProfileImageLoader.loadPhoto(key, AirProfileImageLoader.FLAG_RANDOM_CHAT_USER, new AirProfileImageLoader.ImageLoadedListener() {
	
				public boolean isVisible(String filepath) {
					return true;
				}
	
				public void imageLoaded(String imageKey, Bitmap bitmap) {
					if(imageKey.equals(frame.getPhotoKey())) {
						setBitmap(frame, bitmap);						
					}					
				}
			});
		}
		// A null bitmap puts the frame into its loading state, with the message and progress bar
		// shown, until the listener supplies the image.
		setBitmap(frame, bitmap);
	}


	private void setBitmap(ViewGroup currentFrame, Bitmap bitmap) {
		if(currentFrame != null) {
			CircleFrameImageView imageView = (CircleFrameImageView) currentFrame.findViewById(R.id.profile_image);
		    View messageView = currentFrame.findViewById(R.id.loading_message);
			ProgressBar progressBar = (ProgressBar) currentFrame.findViewById(R.id.progress_bar);
		    
			// All three child views must exist; otherwise the frame is left untouched.
			if(imageView != null && messageView != null && progressBar != null) {
				if(bitmap == null) {
					messageView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(null);
				}
				else {
					messageView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					imageView.setImageBitmap(bitmap);				
				}
			}
		}
	}	
	
	private void matchingUser(final boolean isLike) {	
	   
		AirRandomChatUser user = null; 
		if(mUserList != null && mUserList.size() > 0) {	    	
	    	user = mUserList.get(0);
	    }
		
	    if (user != null) {
	    	// A like registers the choice with a listener. When a match returns and the activity
	    	// is not finishing, the matched user is added to the matching list and the match popup
	    	// opens.
	    	if(isLike) {
	    		RandomChatManager.getInstance().choiceFriend(user.getPkKey(), true, new RandomChatManager.FriendMatchListener() {
	    			
					@Override
					public void onFriendMatched(AirRandomChatUser prevFriend) {
						if((mActivity == null || !mActivity.isFinishing()) && prevFriend != null) {
							mActivity.getMatchingListFragment().addMatchingUser(prevFriend);
							RandomChatMatchResultPopup.invokeActivity(mActivity, prevFriend);
						}
					}
				});
	    	}
	    	else {
	    		// A dislike registers the choice without a listener and removes that user's image
	    		// file.
	    		RandomChatManager.getInstance().choiceFriend(user.getPkKey(), false, null);
	    	    RandomChatManager.getInstance().removeImageFile(user);
	    	}	    	
	    }
	}
	
	
	/**
	 * Opens the detail screen for the front candidate; with no candidate, nothing is started.
	 */
	public void onSingleTapUp() {
		   
	    Intent intent = new Intent(mActivity, RandomChatDetailInfoActivity.class);    
	    AirRandomChatUser user = null; 
		if(mUserList != null && mUserList.size() > 0) {	    	
	    	user = mUserList.get(0);
	    }
	    
	    if (user != null) {
	    	intent.putExtra("userInfo", user);	   
	    	mActivity.startActivityForResult(intent, C.ActivityRequest.RANDOM_CHAT_DETAIL_INFO);	    	    	 
	    }
	}


	/**
	 * Passes the flag to the main_layout scroll view so that, while it is true, the scroll view
	 * does not take touch events from its children; nothing happens if that view is absent.
	 */
	public void requestDisallowInterceptTouchEvent (boolean disallowIntercept) {
		ScrollView layout = (ScrollView) mActivity.findViewById(R.id.main_layout);
		
		if(layout != null) {
			layout.requestDisallowInterceptTouchEvent(disallowIntercept);
		}
	}
}
