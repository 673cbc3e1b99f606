/*
 * Implements the editing screen for the user's random-chat profile: up to six photos, a
 * name-and-age line and a status text. updateAllInfos takes the profile from RandomChatManager and
 * requests a thumbnail per image key. Each result posts to a Handler, which binds all slots once
 * every expected image has arrived. Touching a filled slot hides the static grid and shows a layer
 * of floating copies that follow the finger. Passing over another filled slot swaps the two
 * entries in bitmapDrawables, floatViews and the profile's key list together. Adding, deleting and
 * status edits go through child activities, and the profile is saved on a background task.
 */
package net.daum.android.air.activity.random_chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseFragmentActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.RoundedBitmapDrawable;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.mf.common.task.AsyncTask;

/**
 * Serves as both click listener (delete, add and status buttons) and touch listener (the six slot
 * layouts and the scroll view), so one onClick and one onTouch dispatch on the view's id or event
 * action.
 */
public class RandomChatMyProfileActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Length in milliseconds of the scale animation that animateDragged applies to the dragged
     * floating view.
     */
    private static int ANIMATION_DURATION = 200;
    /**
     * Message codes posted to mHandler by the thumbnail loaders: one for a slot that received a
     * bitmap and one for a failed load.
     */
    private static final int MESSAGE_LOAD_IMAGE = 1;
    private static final int MESSAGE_LOAD_FAIL = 2;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the status editor, image picker, delete confirmation and error popup apart.
     */
    private static final int REQUEST_CODE_STATUS_TEXT = 1;
    private static final int REQUEST_CODE_PICK_IMAGE = 2;
    private static final int REQUEST_CODE_DELETE_IMAGE = 3;
    private static final int REQUEST_CODE_NETWORK_ERROR = 4;

    /**
     * Per-slot drawables written by the loader callbacks in loadPhotos; updateAllInfos resets them
     * to null before each reload, so a non-null field means that slot has loaded.
     */
    private RoundedBitmapDrawable bitmapDrawable1;
    private RoundedBitmapDrawable bitmapDrawable2;
    private RoundedBitmapDrawable bitmapDrawable3;
    private RoundedBitmapDrawable bitmapDrawable4;
    private RoundedBitmapDrawable bitmapDrawable5;
    private RoundedBitmapDrawable bitmapDrawable6;
    /**
     * Slot-ordered view of the six drawables that the UI reads. After binding, drags reorder this
     * array through swapPosition while the six fields above keep their load order.
     */
    private RoundedBitmapDrawable[] bitmapDrawables;
    /**
     * Slot chosen in deleteConfirmPopup, kept here until the confirmation popup returns to
     * onActivityResult.
     */
    private int deletePhotoIndex;
    /**
     * Profile being edited; swaps, deletes and additions change its image key list in place before
     * it is saved.
     */
    AirRandomChatUser mMyProfile;
    RandomChatManager mChatManager = RandomChatManager.getInstance();
    /**
     * Replaced on every updateAllInfos, so each reload starts with a fresh failure flag.
     */
    private Handler mHandler;
    
    LinearLayout mGuideView;
    RelativeLayout mProfileLayout;
    RelativeLayout mFloatLayout;
    FrameLayout mProfile1Layout;
    FrameLayout mProfile2Layout;
    FrameLayout mProfile3Layout;
    FrameLayout mProfile4Layout;
    FrameLayout mProfile5Layout;
    FrameLayout mProfile6Layout;
    ImageView mProfile1Image;
    ImageView mProfile2Image;
    ImageView mProfile3Image;
    ImageView mProfile4Image;
    ImageView mProfile5Image;
    ImageView mProfile6Image;
    /**
     * Floating copies of the slot images inside mFloatLayout; during a drag they are positioned
     * directly with layout() instead of by the layout pass.
     */
    ImageView mProfile1Float;
    ImageView mProfile2Float;
    ImageView mProfile3Float;
    ImageView mProfile4Float;
    ImageView mProfile5Float;
    ImageView mProfile6Float;
    /**
     * Floating view under the finger while dragging; touchUp sets it back to null.
     */
    View mFloatView;
    /**
     * Slot layout that currently holds the dragged image; it changes on every swap so the next
     * displaced view knows where to go.
     */
    View mSourceView;
    View mTargetView;
    /**
     * Maps a slot index to the floating view shown in it. Swaps permute it during a drag, and
     * loadProfileImage restores the identity order afterwards.
     */
    private View[] floatViews;
    ImageView mProfile1Delete;
    ImageView mProfile2Delete;
    ImageView mProfile3Delete;
    ImageView mProfile4Delete;
    ImageView mProfile5Delete;
    ImageView mProfile6Delete;
    ImageView mProfile2AddPhoto;
    ImageView mProfile3AddPhoto;
    ImageView mProfile4AddPhoto;
    ImageView mProfile5AddPhoto;
    ImageView mProfile6AddPhoto;
    ScrollView mScrollView;
    TextView mNameText;
    TextView mStatusText;
    TextView mNameFloat;
    TextView mStatusFloat;
    /**
     * Number of slots whose drawable has loaded, compared by the handler against the profile's
     * image count.
     */
    private int photoLoadCount;
    
    /**
     * Left and top of the dragged floating view when the drag starts; moveDraggedView adds the
     * finger's displacement to them.
     */
    private int dragViewX;
    private int dragViewY;
    /**
     * Touch position relative to the touched view at ACTION_DOWN, used as the scale pivot when the
     * main photo is dragged.
     */
    private int initialX;
    private int initialY;
    private int lastTouchRawX;
    private int lastTouchRawY;
    /**
     * Screen coordinates at ACTION_DOWN, the baseline for the finger displacement computed in
     * touchMove.
     */
    private int initialRawX;
    private int initialRawY;
    /**
     * Slot index the dragged image currently occupies; it follows the image through each swap.
     */
    private int mDragViewIndex;
    
    /**
     * True from startDragging until touchUp; onTouch returns it so events are consumed only while
     * a drag is active.
     */
    boolean isNowMoving = false;
    /**
     * Snapshot taken on the first updateAllInfos only, because later calls find it non-null;
     * onBackPressed compares against it to decide whether to save.
     */
    private AirRandomChatUser mOriginUser = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.random_chat_myprofile);
        setHeaderTitle(R.string.settings_menu_myprofile, 268435457);
        initView();
        beginBusy(R.string.loading_photo);
        updateAllInfos();
    }

    /**
     * Reloads everything: clears the slot drawables, installs a new handler, re-reads the profile
     * and starts thumbnail loads. It runs on creation and again after a photo is added or a save
     * with view update succeeds.
     */
    private void updateAllInfos() {
        photoLoadCount = 0;
        bitmapDrawable1 = null;
        bitmapDrawable2 = null;
        bitmapDrawable3 = null;
        bitmapDrawable4 = null;
        bitmapDrawable5 = null;
        bitmapDrawable6 = null;
        
        mHandler = new Handler() {
            // Limits a batch of failing slots to one error popup per handler, and therefore per
            // reload.
            boolean isAlreadyFail = false;
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_LOAD_IMAGE) {
                	// Example with three images: messages raise the count to 1, 2, then 3. Only
                	// the message that moves it from 2 to 3 binds; a later duplicate sees
                	// wasComplete already true and is ignored.
                	boolean wasComplete = photoLoadCount == mMyProfile.getProfileImagesCount();
                	photoLoadCount = countLoadedPhotos();
                    // Binding runs once, when the count of loaded slots first equals the image
                    // count. With no images, no message is sent and this never runs. Each slot can
                    // send this message twice: once for a bitmap returned at once, once from its
                    // listener. A slot counts only once.
                    if (!wasComplete && photoLoadCount == mMyProfile.getProfileImagesCount()) {
                    	// bind drawables
                        endBusy();
                        // The grid stays hidden until every expected thumbnail is present, so the
                        // user never sees a partly filled set.
                        mProfileLayout.setVisibility(View.VISIBLE);
                        // Copies the freshly loaded fields into the slot array in key order,
                        // replacing whatever the array held before.
                        bitmapDrawables[0] = bitmapDrawable1;
                        bitmapDrawables[1] = bitmapDrawable2;
                        bitmapDrawables[2] = bitmapDrawable3;
                        bitmapDrawables[3] = bitmapDrawable4;
                        bitmapDrawables[4] = bitmapDrawable5;
                        bitmapDrawables[5] = bitmapDrawable6;
                        loadProfileImage();
                    }
                } else if (msg.what == MESSAGE_LOAD_FAIL) {
                    if (!isAlreadyFail) {
                        isAlreadyFail = true;
                        endBusy();
                        networkErrorPopup();
                    }
                }
            };
        };
        
        mMyProfile = mChatManager.getMyProfile();
        // 변경 전 파라미터들과 비교하기 위해(변경 전/변경 후에 변화가 있는지)
        if(mOriginUser == null){
        	mOriginUser = mChatManager.getMyProfile();
        }
        // Without a profile the screen closes and nothing else is loaded.
        if (mMyProfile == null) {
            finish();
        } else {
        	// A new array for each reload, so stale drawables from an earlier order cannot remain.
        	bitmapDrawables = new RoundedBitmapDrawable[6];
        	// Thumbnails already available are stored synchronously here. Their handler messages
        	// run only after this method returns on the main looper, so the copy at the end of
        	// this block already contains those slots.
        	loadPhotos();
            // The name comes from the stored preferences, while the age and introduction come from
            // the profile.
            setName(AirPreferenceManager.getInstance().getName(), mMyProfile.getAge());
            setStatus(mMyProfile.getIntroduction());
            bitmapDrawables[0] = bitmapDrawable1;
            bitmapDrawables[1] = bitmapDrawable2;
            bitmapDrawables[2] = bitmapDrawable3;
            bitmapDrawables[3] = bitmapDrawable4;
            bitmapDrawables[4] = bitmapDrawable5;
            bitmapDrawables[5] = bitmapDrawable6;
        }
    }
    
    /**
     * Counts the non-null slot fields rather than messages, so a slot reported both synchronously
     * and by its listener is counted once. Example: fields 1 and 3 set, others null, gives 2.
     */
    private int countLoadedPhotos() {
        RoundedBitmapDrawable[] loaded = { bitmapDrawable1, bitmapDrawable2, bitmapDrawable3,
                bitmapDrawable4, bitmapDrawable5, bitmapDrawable6 };
        int count = 0;
        for (RoundedBitmapDrawable drawable : loaded) {
            if (drawable != null) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Requests the thumbnail for each key index below the image count, up to six. A non-null
     * return is used at once; otherwise the listener fills the same field later. Every path
     * reports to mHandler, so counting and binding happen on the handler's thread.
     */
    private void loadPhotos(){
    	// Each block is guarded by count > i, so get(i) stays within the key list; with four keys
    	// only the blocks for indices 0 to 3 run.
    	if (mMyProfile.getProfileImagesCount() > 0) {
            Bitmap bitmap1 = WasMediaManager.getInstance().getVolatileThumbnail(mMyProfile.getProfileImages().get(0), new AirImageDownloadManager.ImageLoadedListener() {
				@Override
				public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
					// A null drawable means that key could not be loaded, which the handler turns
					// into the error popup.
					if (imageDrawable != null) {
						Bitmap loadedBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
						bitmapDrawable1 = new RoundedBitmapDrawable(getResources(), loadedBitmap);
						mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
					} else {
						mHandler.sendEmptyMessage(MESSAGE_LOAD_FAIL);
					}
				}
		    });
            // A non-null return means the thumbnail is available now; a null return leaves the
            // slot to the listener.
            if (bitmap1 != null) {
                bitmapDrawable1 = new RoundedBitmapDrawable(getResources(), bitmap1);
                mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
            }
        }
        
        // Same pattern for the second key, writing bitmapDrawable2.
        if (mMyProfile.getProfileImagesCount() > 1) {
            Bitmap bitmap2 = WasMediaManager.getInstance().getVolatileThumbnail(mMyProfile.getProfileImages().get(1), new AirImageDownloadManager.ImageLoadedListener() {
				@Override
				public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
					if (imageDrawable != null) {
						Bitmap loadedBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
						bitmapDrawable2 = new RoundedBitmapDrawable(getResources(), loadedBitmap);
						mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
					} else {
						mHandler.sendEmptyMessage(MESSAGE_LOAD_FAIL);
					}
				}
		    });
            if (bitmap2 != null) {
                bitmapDrawable2 = new RoundedBitmapDrawable(getResources(), bitmap2);
                mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
            }
        }
        
        if (mMyProfile.getProfileImagesCount() > 2) {
            Bitmap bitmap3 = WasMediaManager.getInstance().getVolatileThumbnail(mMyProfile.getProfileImages().get(2), new AirImageDownloadManager.ImageLoadedListener() {
				@Override
				public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
					if (imageDrawable != null) {
						Bitmap loadedBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
						bitmapDrawable3 = new RoundedBitmapDrawable(getResources(), loadedBitmap);
						mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
					} else {
						mHandler.sendEmptyMessage(MESSAGE_LOAD_FAIL);
					}
				}
		    });
            if (bitmap3 != null) {
                bitmapDrawable3 = new RoundedBitmapDrawable(getResources(), bitmap3);
                mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
            }
        }
        
        if (mMyProfile.getProfileImagesCount() > 3) {
            Bitmap bitmap4 = WasMediaManager.getInstance().getVolatileThumbnail(mMyProfile.getProfileImages().get(3), new AirImageDownloadManager.ImageLoadedListener() {
				@Override
				public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
					if (imageDrawable != null) {
						Bitmap loadedBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
						bitmapDrawable4 = new RoundedBitmapDrawable(getResources(), loadedBitmap);
						mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
					} else {
						mHandler.sendEmptyMessage(MESSAGE_LOAD_FAIL);
					}
				}
		    });
            if (bitmap4 != null) {
                bitmapDrawable4 = new RoundedBitmapDrawable(getResources(), bitmap4);
                mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
            }
        }
        
        if (mMyProfile.getProfileImagesCount() > 4) {
            Bitmap bitmap5 = WasMediaManager.getInstance().getVolatileThumbnail(mMyProfile.getProfileImages().get(4), new AirImageDownloadManager.ImageLoadedListener() {
				@Override
				public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
					if (imageDrawable != null) {
						Bitmap loadedBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
						bitmapDrawable5 = new RoundedBitmapDrawable(getResources(), loadedBitmap);
						mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
					} else {
						mHandler.sendEmptyMessage(MESSAGE_LOAD_FAIL);
					}
				}
		    });
            if (bitmap5 != null) {
                bitmapDrawable5 = new RoundedBitmapDrawable(getResources(), bitmap5);
                mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
            }
        }
        // Last handled slot; keys at index 6 or above are never requested.
        if (mMyProfile.getProfileImagesCount() > 5) {
            Bitmap bitmap6 = WasMediaManager.getInstance().getVolatileThumbnail(mMyProfile.getProfileImages().get(5), new AirImageDownloadManager.ImageLoadedListener() {
				@Override
				public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
					if (imageDrawable != null) {
						Bitmap loadedBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
						bitmapDrawable6 = new RoundedBitmapDrawable(getResources(), loadedBitmap);
						mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
					} else {
						mHandler.sendEmptyMessage(MESSAGE_LOAD_FAIL);
					}
				}
		    });
            if (bitmap6 != null) {
                bitmapDrawable6 = new RoundedBitmapDrawable(getResources(), bitmap6);
                mHandler.sendEmptyMessage(MESSAGE_LOAD_IMAGE);
            }
        }
    }
    
    /**
     * Looks up every view and registers this activity as the listener. The first slot has no add
     * button, so only slots 2 to 6 get one.
     */
    private void initView() {
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        // The scroll view also reports to onTouch, so moves and releases are still seen when they
        // arrive through it.
        mScrollView.setOnTouchListener(this);
        mProfileLayout = (RelativeLayout) findViewById(R.id.profile_view);
        mFloatLayout = (RelativeLayout) findViewById(R.id.profile_float);
        mProfile1Layout = (FrameLayout) findViewById(R.id.profile1_view);
        mProfile2Layout = (FrameLayout) findViewById(R.id.profile2_view);
        mProfile3Layout = (FrameLayout) findViewById(R.id.profile3_view);
        mProfile4Layout = (FrameLayout) findViewById(R.id.profile4_view);
        mProfile5Layout = (FrameLayout) findViewById(R.id.profile5_view);
        mProfile6Layout = (FrameLayout) findViewById(R.id.profile6_view);
        mProfile1Image = (ImageView) findViewById(R.id.profile1_image);
        mProfile2Image = (ImageView) findViewById(R.id.profile2_image);
        mProfile3Image = (ImageView) findViewById(R.id.profile3_image);
        mProfile4Image = (ImageView) findViewById(R.id.profile4_image);
        mProfile5Image = (ImageView) findViewById(R.id.profile5_image);
        mProfile6Image = (ImageView) findViewById(R.id.profile6_image);
        
        mProfile1Float = (ImageView) findViewById(R.id.profile1_float);
        mProfile2Float = (ImageView) findViewById(R.id.profile2_float);
        mProfile3Float = (ImageView) findViewById(R.id.profile3_float);
        mProfile4Float = (ImageView) findViewById(R.id.profile4_float);
        mProfile5Float = (ImageView) findViewById(R.id.profile5_float);
        mProfile6Float = (ImageView) findViewById(R.id.profile6_float);
        
        mProfile1Delete = (ImageView) findViewById(R.id.profile1_delete);
        mProfile2Delete = (ImageView) findViewById(R.id.profile2_delete);
        mProfile3Delete = (ImageView) findViewById(R.id.profile3_delete);
        mProfile4Delete = (ImageView) findViewById(R.id.profile4_delete);
        mProfile5Delete = (ImageView) findViewById(R.id.profile5_delete);
        mProfile6Delete = (ImageView) findViewById(R.id.profile6_delete);
        mProfile2AddPhoto = (ImageView) findViewById(R.id.profile2_add);
        mProfile3AddPhoto = (ImageView) findViewById(R.id.profile3_add);
        mProfile4AddPhoto = (ImageView) findViewById(R.id.profile4_add);
        mProfile5AddPhoto = (ImageView) findViewById(R.id.profile5_add);
        mProfile6AddPhoto = (ImageView) findViewById(R.id.profile6_add);
        
        mNameText = (TextView) findViewById(R.id.name_text);
        mStatusText = (TextView) findViewById(R.id.status_text);
        mNameFloat = (TextView) findViewById(R.id.name_float);
        mStatusFloat = (TextView) findViewById(R.id.status_float);
        
        mProfile1Layout.setOnTouchListener(this);
        mProfile2Layout.setOnTouchListener(this);
        mProfile3Layout.setOnTouchListener(this);
        mProfile4Layout.setOnTouchListener(this);
        mProfile5Layout.setOnTouchListener(this);
        mProfile6Layout.setOnTouchListener(this);
        
        mProfile1Delete.setOnClickListener(this);
        mProfile2Delete.setOnClickListener(this);
        mProfile3Delete.setOnClickListener(this);
        mProfile4Delete.setOnClickListener(this);
        mProfile5Delete.setOnClickListener(this);
        mProfile6Delete.setOnClickListener(this);
        mProfile2AddPhoto.setOnClickListener(this);
        mProfile3AddPhoto.setOnClickListener(this);
        mProfile4AddPhoto.setOnClickListener(this);
        mProfile5AddPhoto.setOnClickListener(this);
        mProfile6AddPhoto.setOnClickListener(this);
        mStatusText.setOnClickListener(this);
        // Initial identity mapping from slot index to floating view.
        floatViews = new View[6];
        floatViews[0] = mProfile1Float;
        floatViews[1] = mProfile2Float;
        floatViews[2] = mProfile3Float;
        floatViews[3] = mProfile4Float;
        floatViews[4] = mProfile5Float;
        floatViews[5] = mProfile6Float;
        
        mGuideView= (LinearLayout) findViewById(R.id.guide_view);
        // The flag is written as soon as the guide is shown, so it appears at most once even if
        // the user never taps it.
        if(!AirPreferenceManager.getInstance().getRandomChatMyProfileGuideRead()){
        	mGuideView.setVisibility(View.VISIBLE);
        	AirPreferenceManager.getInstance().setRandomChatMyProfileGuideRead(true);
        }
        // Tapping the guide hides it and records it as read again.
        mGuideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.guide_view).setVisibility(View.GONE);
				AirPreferenceManager.getInstance().setRandomChatMyProfileGuideRead(true);
			}
		});
    }
    
    /**
     * Pushes the slot array into both the grid and the floating layer, moves every floating view
     * back over its slot box and restores the identity mapping. It runs at binding time and at the
     * end of each drag, which is how a reorder becomes visible in the grid.
     */
    private void loadProfileImage() {
        setProfileImageOrInvisible(mProfile1Image, mProfile1Delete, null, bitmapDrawables[0]);
        setProfileImageOrInvisible(mProfile2Image, mProfile2Delete, mProfile2AddPhoto, bitmapDrawables[1]);
        setProfileImageOrInvisible(mProfile3Image, mProfile3Delete, mProfile3AddPhoto, bitmapDrawables[2]);
        setProfileImageOrInvisible(mProfile4Image, mProfile4Delete, mProfile4AddPhoto, bitmapDrawables[3]);
        setProfileImageOrInvisible(mProfile5Image, mProfile5Delete, mProfile5AddPhoto, bitmapDrawables[4]);
        setProfileImageOrInvisible(mProfile6Image, mProfile6Delete, mProfile6AddPhoto, bitmapDrawables[5]);
        setImageOrInvisible(mProfile1Float, bitmapDrawables[0]);
        setImageOrInvisible(mProfile2Float, bitmapDrawables[1]);
        setImageOrInvisible(mProfile3Float, bitmapDrawables[2]);
        setImageOrInvisible(mProfile4Float, bitmapDrawables[3]);
        setImageOrInvisible(mProfile5Float, bitmapDrawables[4]);
        setImageOrInvisible(mProfile6Float, bitmapDrawables[5]);
        
        // Copies each slot layout's bounds onto its floating view, undoing positions set by
        // moveDraggedView and by swaps.
        mProfile1Float.layout(mProfile1Layout.getLeft(), mProfile1Layout.getTop(), mProfile1Layout.getRight(), mProfile1Layout.getBottom());
        mProfile2Float.layout(mProfile2Layout.getLeft(), mProfile2Layout.getTop(), mProfile2Layout.getRight(), mProfile2Layout.getBottom());
        mProfile3Float.layout(mProfile3Layout.getLeft(), mProfile3Layout.getTop(), mProfile3Layout.getRight(), mProfile3Layout.getBottom());
        mProfile4Float.layout(mProfile4Layout.getLeft(), mProfile4Layout.getTop(), mProfile4Layout.getRight(), mProfile4Layout.getBottom());
        mProfile5Float.layout(mProfile5Layout.getLeft(), mProfile5Layout.getTop(), mProfile5Layout.getRight(), mProfile5Layout.getBottom());
        mProfile6Float.layout(mProfile6Layout.getLeft(), mProfile6Layout.getTop(), mProfile6Layout.getRight(), mProfile6Layout.getBottom());
        // Swaps leave floatViews permuted. Now that the images have been reapplied by slot, index
        // i must again refer to floating view i.
        floatViews[0] = mProfile1Float;
        floatViews[1] = mProfile2Float;
        floatViews[2] = mProfile3Float;
        floatViews[3] = mProfile4Float;
        floatViews[4] = mProfile5Float;
        floatViews[5] = mProfile6Float;
        
        // Hides the first slot's delete button when no other photo exists, so that photo cannot be
        // removed; startdrag likewise keeps it from being dragged.
        if(isOnlyOnePhoto()){
        	mProfile1Delete.setVisibility(View.INVISIBLE);
        } else {
        	mProfile1Delete.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * An empty slot hides its image and delete button and shows its add button; a filled slot does
     * the opposite. addPhoto is null for the first slot, which has no add button.
     */
    private void setProfileImageOrInvisible(ImageView image, ImageView delete, ImageView addPhoto, RoundedBitmapDrawable bitmapDrawable) {
        if (bitmapDrawable == null) {
        	image.setVisibility(View.INVISIBLE);
        	delete.setVisibility(View.INVISIBLE);
        	if(addPhoto != null){
        		addPhoto.setVisibility(View.VISIBLE);
        	}
        } else {
        	image.setVisibility(View.VISIBLE);
        	delete.setVisibility(View.VISIBLE);
        	if(addPhoto != null){
        		addPhoto.setVisibility(View.INVISIBLE);
        	}
            image.setImageDrawable(bitmapDrawable);
        }
    }
    
    /**
     * Checks only slots 2 to 6, so it also returns true when every slot, including the first, is
     * empty.
     */
    private boolean isOnlyOnePhoto(){
    	return ((bitmapDrawables[1] == null) && (bitmapDrawables[2] == null) &&
    			(bitmapDrawables[3] == null) && (bitmapDrawables[4] == null) && 
    			(bitmapDrawables[5] == null));
    }
    
    /**
     * The floating view is never hidden: an empty slot shows the add-photo drawable instead,
     * keeping the floating layer aligned with the grid.
     */
    private void setImageOrInvisible(ImageView image, RoundedBitmapDrawable bitmapDrawable){
    	if (bitmapDrawable == null) {
    		image.setImageResource(R.drawable.random_btn_addphoto_normal);
        } else {
        	image.setImageDrawable(bitmapDrawable);
        }
    	
    }
    
    /**
     * A name longer than 12 characters keeps its first 11 and gains "...". Example: a 15-character
     * name becomes 14 characters, then ", 25" for age 25. A name of exactly 12 characters is
     * unchanged.
     */
    private void setName(String name, int age) {
        if (name.length() > 12) {
            name = name.substring(0, 11) + "...";
        }
        name += ", " + age;
        mNameText.setText(name);
        mNameFloat.setText(name);
    }
    
    /**
     * Both copies are updated so the floating layer shows the same status while a drag hides the
     * grid.
     */
    private void setStatus(String status) {
        mStatusText.setText(status);
        mStatusFloat.setText(status);
    }

    @Override
    public void onBackPressed() {
    	if(!ValidationUtils.isSame(mOriginUser.getMainPhoto(), mMyProfile.getMainPhoto())){
	        Intent intent = getIntent();
	        setResult(C.ActivityResult.RESULT_RANDOM_CHAT_MAIN_PHOTO_CHANGE, intent);
    	} 
    	
    	// The image list is compared as its string form, so a reorder alone also triggers a save.
    	if(ValidationUtils.isSame(mOriginUser.getMainPhoto(), mMyProfile.getMainPhoto()) 
    			 && ValidationUtils.isSame(mOriginUser.getProfileImagesString(), mMyProfile.getProfileImagesString()) 
    			 && ValidationUtils.isSame(mOriginUser.getIntroduction(), mMyProfile.getIntroduction())){
    		super.onBackPressed();
    	} else {
    		// The busy indicator covers the save; setMyProfile ends it and finishes on success.
    		beginBusy(R.string.settings_contact_sync_saveing_settings);
    		setMyProfile(false, true);
    	}
    }
    
    /**
     * Keeps the three parallel sequences aligned by swapping the same two indices in floatViews,
     * bitmapDrawables and the profile's key list. Both indices must be valid positions in the key
     * list; manageSwapPosition only targets filled slots, each of which was loaded from an
     * existing key.
     */
    private void swapPosition(int selectedIndex, int dropPosition) {
    	// 드레그후 아이템간 순서변경시
    	View viewTmp = floatViews[selectedIndex];
        floatViews[selectedIndex] = floatViews[dropPosition];
        floatViews[dropPosition] = viewTmp;
        
        // 드레그후 비트맵 변경
        RoundedBitmapDrawable tempBitmapDrawable = bitmapDrawables[selectedIndex];
        bitmapDrawables[selectedIndex] = bitmapDrawables[dropPosition];
        bitmapDrawables[dropPosition] = tempBitmapDrawable;
        
        // 프로필 이미지 키 순서도 함께 변경.
        ArrayList<String> profileImages = mMyProfile.getProfileImages();
        
        // Both keys are read before either set, because the first set overwrites one of them.
        String selectedMediaKey = profileImages.get(selectedIndex);
        String dropMediaKey = profileImages.get(dropPosition);

        mMyProfile.getProfileImages().set(selectedIndex, dropMediaKey);
        mMyProfile.getProfileImages().set(dropPosition, selectedMediaKey);
        
        // The main photo is always the key that lands at index 0. Example: swapping 0 and 2 moves
        // the old key 2 to the front and makes it the main photo.
        if(selectedIndex == 0){
        	mMyProfile.setMainPhoto(dropMediaKey);
        } else if(dropPosition == 0){
        	mMyProfile.setMainPhoto(selectedMediaKey);
        }
    }

    /**
     * Despite the parameter names, sourceView is the slot under the finger and targetView is the
     * slot the dragged image currently occupies. Example: dragging from index 1 over index 2
     * places the floating view at index 2 over the index 1 box, swaps the entries, and makes index
     * 2 the drag index and its layout the new source.
     */
    private boolean animateMoveToNewPosition(final View sourceView, final View targetView, int targetViewIndex) {
        // Returns false without changes while the finger is still over the dragged image's own
        // slot.
        boolean needAnimation = sourceView != targetView;
        if (!needAnimation) {
            return false;
        } else {
        	// move the displaced view to the targetView location
            View movingView = floatViews[targetViewIndex];
            swapPosition(targetViewIndex, mDragViewIndex);
            mDragViewIndex = targetViewIndex;
            mSourceView = sourceView;
            movingView.layout(targetView.getLeft(), targetView.getTop(), targetView.getRight(), targetView.getBottom());
            // The displaced image starts wiggling in its new position.
            startVibrationAnimation(movingView);
            return true;
        }
    }
    
    /**
     * Rotates the view between -2 and 2 degrees around its centre, 60 ms per sweep, reversing
     * forever until clearAnimation. The earlier animation is cleared first so restarts do not
     * stack.
     */
    private void startVibrationAnimation(View v) {	
    	
    	// 좌우로 사래질
    	RotateAnimation animShake = new RotateAnimation(-2f, 2f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    	animShake.setRepeatMode(Animation.REVERSE);
    	animShake.setRepeatCount(Animation.INFINITE);
    	animShake.setDuration(60);
    	animShake.setInterpolator(new AccelerateDecelerateInterpolator());
    	v.clearAnimation();
    	v.startAnimation(animShake);
    }
    
    /**
     * The main photo shrinks to 30% around the touch point, measured from the touched view; other
     * photos grow to 140% around their centre. Fill-after keeps the new scale for the rest of the
     * drag.
     */
    private void animateDragged() {
    	Animation anim = null;
    	if(mFloatView == mProfile1Float){
    		anim = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, initialX, initialY);
    	} else {
    		anim = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f,
    				mFloatView.getMeasuredWidth()/2, mFloatView.getMeasuredHeight()/2);
    	}
    	anim.setDuration(ANIMATION_DURATION);
    	anim.setFillAfter(true);
    	anim.setFillEnabled(true);
    	mFloatView.startAnimation(anim);
    }
    
    /**
     * Wiggles the floating views of filled slots. It is called at drag start, while floatViews is
     * still in identity order, so each fixed view matches its slot.
     */
    private void animateMoveAllItems(){
    	if(bitmapDrawables[0] != null){
    		startVibrationAnimation(mProfile1Float);
    	}
        if(bitmapDrawables[1] != null){
        	startVibrationAnimation(mProfile2Float);
        }
        if(bitmapDrawables[2] != null){
        	startVibrationAnimation(mProfile3Float);
        }
        if(bitmapDrawables[3] != null){
            startVibrationAnimation(mProfile4Float);
        }
        if(bitmapDrawables[4] != null){
        	startVibrationAnimation(mProfile5Float);
        }
        if(bitmapDrawables[5] != null){
        	startVibrationAnimation(mProfile6Float);
        }
    }
    
    /**
     * Stops every wiggle and the dragged view's fill-after scale, returning the floating views to
     * normal size.
     */
    private void cancelAnimations() {
        mProfile1Float.clearAnimation();
    	mProfile2Float.clearAnimation();
    	mProfile3Float.clearAnimation();
    	mProfile4Float.clearAnimation();
    	mProfile5Float.clearAnimation();
    	mProfile6Float.clearAnimation();
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onTouch(null, ev);
    }
    
    /**
     * Maps the touched slot layout to its index and starts a drag only if that slot holds a photo.
     * The first slot also needs at least one other photo. Other views match no case. The return
     * value is always false and onTouch ignores it.
     */
    public boolean startdrag(View v){
    	switch(v.getId()){
    	case R.id.profile1_view :
    		if(bitmapDrawables[0] != null && !isOnlyOnePhoto()){
            	startDragging(0, mProfile1Layout);
            }
    		break;
    	case R.id.profile2_view :
    		if(bitmapDrawables[1] != null){
            	startDragging(1, mProfile2Layout);
            }
    		break;
    	case R.id.profile3_view :
    		if(bitmapDrawables[2] != null){
            	startDragging(2, mProfile3Layout);
            }
    		break;
    	case R.id.profile4_view :
    		if(bitmapDrawables[3] != null){
            	startDragging(3, mProfile4Layout);
            }
    		break;
    	case R.id.profile5_view :
    		if(bitmapDrawables[4] != null){
            	startDragging(4, mProfile5Layout);
            }
    		break;
    	case R.id.profile6_view :
    		if(bitmapDrawables[5] != null){
            	startDragging(5, mProfile6Layout);
            }
    		break;
    	}
    	
    	return false;
    }
    
    /**
     * The index is read at drag start, when floatViews is in identity order, so index i selects
     * floating view i. The drag ends in onTouch through touchUp and loadProfileImage.
     */
    private void startDragging(int index, View sourceView) {
        mDragViewIndex = index;
        mFloatView = floatViews[mDragViewIndex];
        mSourceView = sourceView;
        isNowMoving = true;
        // Draws the dragged view above its siblings in the floating layer.
        mFloatView.bringToFront();
        
        // The dragged view's wiggle is replaced by the scale started next, because a view runs one
        // animation at a time.
        animateMoveAllItems();
        animateDragged();
        
        // Reads the laid-out position, which the scale animation does not change, as the base for
        // later moves.
        dragViewX = mFloatView.getLeft();
        dragViewY = mFloatView.getTop();
        
        // From here until the drag ends only the floating layer is visible.
        mProfileLayout.setVisibility(View.INVISIBLE);
        mFloatLayout.setVisibility(View.VISIBLE);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.profile1_delete:
			deleteConfirmPopup(0);
			break;
		case R.id.profile2_delete:
			deleteConfirmPopup(1);
			break;
		case R.id.profile3_delete:
			deleteConfirmPopup(2);
			break;
		case R.id.profile4_delete:
			deleteConfirmPopup(3);
			break;
		case R.id.profile5_delete:
			deleteConfirmPopup(4);
			break;
		case R.id.profile6_delete:
			deleteConfirmPopup(5);
			break;
			
		case R.id.profile2_add:
		case R.id.profile3_add:
		case R.id.profile4_add:
		case R.id.profile5_add:
		case R.id.profile6_add:
			Intent intent = new Intent(RandomChatMyProfileActivity.this, RandomChatFolderPickerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			break;
		case R.id.status_text:
			// Copies the shown text into a String to pass to the editor.
			StringBuilder sb = new StringBuilder(mStatusText.getText().length());
			sb.append(mStatusText.getText());
			RandomChatMyprofileInputActivity.invokeActivity(this, sb.toString(), REQUEST_CODE_STATUS_TEXT);
			break;
		}
	}

	/**
	 * Shows a network error with a single confirm button; whatever it returns, onActivityResult
	 * closes this screen.
	 */
	private void networkErrorPopup() {
		Intent intent = new Intent(RandomChatMyProfileActivity.this, MessagePopup.class);
        intent.putExtra("message_popup_message", getResources().getString(R.string.error_message_network));
        intent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.Confirm);
        startActivityForResult(intent, REQUEST_CODE_NETWORK_ERROR);
	}
	
	/**
	 * The index is stored in a field because the popup result carries only the request code back
	 * to onActivityResult.
	 */
	private void deleteConfirmPopup(int index) {
		deletePhotoIndex = index;
		Intent intent = new Intent(RandomChatMyProfileActivity.this, MessagePopup.class);
        intent.putExtra("message_popup_message", getResources().getString(R.string.random_chat_delete_image));
        intent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.ConfirmCancel);
        startActivityForResult(intent, REQUEST_CODE_DELETE_IMAGE);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_STATUS_TEXT:
            // The new introduction changes only the local profile and both text views; it is saved
            // when back is pressed.
            if (resultCode == RESULT_OK) {
            	mMyProfile.setIntroduction(data.getStringExtra("INPUT_TEXT"));
                setStatus(mMyProfile.getIntroduction());
            }
           
            break;
       case REQUEST_CODE_PICK_IMAGE:
            // For a picked image, a background task prepares a temporary file, uploads it, appends
            // the returned key and saves the profile; the screen then reloads whatever the
            // outcome.
            if (resultCode == RESULT_OK && data != null) {
                final AirMedia mediaBaby = data.getParcelableExtra("MEDIA_FILE_LIST");
                if (mediaBaby != null) {

                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            beginBusy(R.string.loading_photo);
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            String tempFilePath = FileUtils.generateImageFilePath();
                            // Passes the picked file's path, origin-file flag, rotation and crop
                            // range, writing to the temporary path. On false the temporary file is
                            // deleted and the task returns false.
                            if (PhotoUtils.rotateImageFileToZero(RandomChatMyProfileActivity.this, mediaBaby.getFilepath(), tempFilePath, 400,
                                    0.0f, 100, mediaBaby.getOriginFileUse(), mediaBaby.getRotate(),
                                    mediaBaby.getCropRange())) {
                                String uploadMediaKey = null;
                                if (!ValidationUtils.isEmpty(tempFilePath)) {
                                    try {
                                        // Uploads using the stored cookie, with the part of the
                                        // temporary path after its last slash as the file name.
                                        uploadMediaKey = MediaDao.uploadToMypeopleFarm(AirPreferenceManager.getInstance().getCookie(), tempFilePath.substring(tempFilePath
                                                .lastIndexOf("/") + 1), "Y", "application/octet-stream", tempFilePath, null, null);
                                    } catch (Exception e) {
                                        // The finally block still runs after this return.
                                        return false;
                                    } finally {
                                        FileUtils.deleteFile(tempFilePath);
                                        if (!ValidationUtils.isEmpty(uploadMediaKey)) {
                                        	// Appended at the end, so the new photo fills the
                                        	// first free slot after the reload.
                                        	mMyProfile.getProfileImages().add(uploadMediaKey);
                                        	if(RandomChatManager.getInstance().setMyProfile(mMyProfile)){
                                        		return true;
                                        	} else {
                                        		networkErrorPopup();
                                        	}
                                        } else {
                                        	networkErrorPopup();
                                        }
                                    }
                                }
                            } else {
                                FileUtils.deleteFile(tempFilePath);
                            }
                            return false;
                        }

                        protected void onPostExecute(Boolean result) {
                        	// Reloads even on failure, rereading the profile from
                        	// RandomChatManager and replacing the handler.
                        	endBusy();
                            updateAllInfos();
                        }
                    }.execute();
                }
            }
            break;
       
       case REQUEST_CODE_DELETE_IMAGE:
    	   // Removing by index shifts the later keys down one slot. Example: keys [a, b, c] with
    	   // slot 0 deleted become [b, c], and b becomes the main photo. Slot 0 needs a second key
    	   // to promote, which holds because its delete button is hidden when only one photo
    	   // exists.
    	   if(resultCode == RESULT_OK){
    		   switch(deletePhotoIndex){
    		   case 0 :
    			   mMyProfile.getProfileImages().remove(0);
    			   mMyProfile.setMainPhoto(mMyProfile.getProfileImages().get(0));
    			   break;
    		   case 1 :
    			   mMyProfile.getProfileImages().remove(1);
    			   break;
    		   case 2 :
    			   mMyProfile.getProfileImages().remove(2);
    			   break;
    		   case 3 :
    			   mMyProfile.getProfileImages().remove(3);
    			   break;
    		   case 4 :
    			   mMyProfile.getProfileImages().remove(4);
    			   break;
    		   case 5 :
    			   mMyProfile.getProfileImages().remove(5);
    			   break;
    		   }
    		   // Saves with a view update and no finish; the busy indicator ends when the reload
    		   // binds.
    		   beginBusy(R.string.delete_profile_photo);
    		   setMyProfile(true, false);
    	   }
    	   break;
       // The error popup closes this screen on any result.
       case REQUEST_CODE_NETWORK_ERROR:
    	   finish();
    	   break;
       }
    }

    /**
     * Drives the drag. Down records coordinates, blocks the scroll view from taking the gesture
     * and may start a drag. Move shifts the floating view and swaps slots. Up or cancel ends the
     * drag, stops animations and reapplies the reordered images to the grid. Returning isNowMoving
     * consumes events only while dragging.
     */
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	// 맨 처음 터치 이벤트
            touchDown(event);
            
            // ScrollView 터치이벤트 문제 해결
            mScrollView.requestDisallowInterceptTouchEvent(true);
            // isNowMoving을 true로 만듬.
            startdrag(v);
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves only while a drag is active, since touchMove checks isNowMoving.
            touchMove(v, event);
            // statusText에 touch시 isNowMoving을 true로 false 되도록
            if(issmallerThanViewHeight(v, mStatusText, event)){
            	break;
            }
            // statusText 위치 이하로 내려가면 드래그 종료 처리로 이어짐
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        	// A release without an active drag changes nothing.
        	if(isNowMoving){
        		touchUp(event);
        		cancelAnimations();
        		// Shows the swapped order in the grid and snaps the floating views back. The new
        		// order is only saved if the user presses back.
        		loadProfileImage();
        		mProfileLayout.setVisibility(View.VISIBLE);
                mFloatLayout.setVisibility(View.INVISIBLE);
        	}
            break;
        }

        return (isNowMoving) ? true : false;
    }
   
    /**
     * Saves the profile in the background. A failure shows the error popup, which closes the
     * screen. On success isViewUpdate takes priority and reloads; otherwise isFinish ends the busy
     * state and closes the screen.
     */
    private void setMyProfile(final boolean isViewUpdate, final boolean isFinish){
    	 new AsyncTask<Void, Void, Boolean>() {
             @Override
             protected Boolean doInBackground(Void... params) {
                 boolean ret = mChatManager.setMyProfile(mMyProfile);
                 if(ret){
                	 return true;
                 }
                 return false;
             }

             @Override
             protected void onPostExecute(Boolean ret) {
            	 if(!ret){
            		 networkErrorPopup();
            	 } else if(isViewUpdate){
            		 updateAllInfos();
            	 } else if(isFinish){
            		 endBusy();
            		 finish();
            	 }
             }
         }.execute();
    }
   
    /**
     * Stores the touch both relative to the touched view (used as a scale pivot) and in screen
     * coordinates (used for the displacement).
     */
    private void touchDown(MotionEvent event) {
    	// 처음터치한 지점의 좌표
        initialX = (int) event.getX();
        initialY = (int) event.getY();
        
        // 모니터 좌표
        initialRawX = (int) event.getRawX();
        initialRawY = (int) event.getRawY();
    }
    
    /**
     * Screen coordinates keep the displacement consistent whichever view delivers the move.
     * Example: down at (300, 500) and now at (340, 450) gives a delta of (40, -50) from the drag's
     * starting left and top.
     */
    private void touchMove(View v, MotionEvent event) {
        if (isNowMoving) {
        	// 현재 터치된 지점의 모니터 좌표
            lastTouchRawX = (int) event.getRawX();
            lastTouchRawY = (int) event.getRawY();
            mFloatLayout.invalidate();
            // 처음터치한 지점과 현재 터치된 지점사이의 차이
            moveDraggedView(lastTouchRawX - initialRawX, lastTouchRawY - initialRawY);
            // 겹치는 뷰 있는지 확인하고 있으면 위치교환
            manageSwapPosition(v, event);
        }
    }
    
    /**
     * Swaps with the first filled slot whose box contains the finger. Empty slots are never
     * targets, so the dragged photo only trades places with other photos.
     */
    private void manageSwapPosition(View v, MotionEvent event){
    	if (isSwapPosition(v, mProfile1Layout, event) && bitmapDrawables[0] != null) {
            // The slot under the finger goes first and the dragged image's current slot second,
            // matching animateMoveToNewPosition's parameter order.
            animateMoveToNewPosition(mProfile1Layout, mSourceView, 0);
        } else if (isSwapPosition(v, mProfile2Layout, event) && bitmapDrawables[1] != null) {
            animateMoveToNewPosition(mProfile2Layout, mSourceView, 1);
        } else if (isSwapPosition(v, mProfile3Layout, event) && bitmapDrawables[2] != null) {
            animateMoveToNewPosition(mProfile3Layout, mSourceView, 2);
        } else if (isSwapPosition(v, mProfile4Layout, event) && bitmapDrawables[3] != null) {
            animateMoveToNewPosition(mProfile4Layout, mSourceView, 3);
        } else if (isSwapPosition(v, mProfile5Layout, event) && bitmapDrawables[4] != null) {
            animateMoveToNewPosition(mProfile5Layout, mSourceView, 4);
        } else if (isSwapPosition(v, mProfile6Layout, event) && bitmapDrawables[5] != null) {
            animateMoveToNewPosition(mProfile6Layout, mSourceView, 5);
        }
    }
    
    /**
     * Converts the touch into the slot layouts' coordinates by adding the touched view's left and
     * top, then tests strictly inside the box. Example: left 100 and width 200 accept x from 101
     * to 299 only.
     */
    private boolean isSwapPosition(View v, View targetView, MotionEvent event){
    	// targetView 위치 정보
    	int targetViewX = targetView.getLeft();
        int targetViewY = targetView.getTop();
        int targetViewWidth = targetView.getMeasuredWidth();
        int targetViewHeight = targetView.getMeasuredHeight();
        
        // 터치된 지점의  x, y 좌표 
        int lastTouchX = v.getLeft() + (int) event.getX();
        int lastTouchY = v.getTop() + (int) event.getY();

        return (targetViewX < lastTouchX && lastTouchX < targetViewX + targetViewWidth) && (targetViewY < lastTouchY && lastTouchY < targetViewY + targetViewHeight);
    }
    
    /**
     * True while the finger, in the same coordinates as above, is still above the status text's
     * top edge.
     */
    private boolean issmallerThanViewHeight(View v, View targetView, MotionEvent event) {
		int targetViewY = targetView.getTop();
		int lastTouchY = v.getTop() + (int) event.getY();
		return (targetViewY > lastTouchY);
	}
    
    /**
     * Ends the drag state; later moves are then ignored because isNowMoving is false.
     */
    private void touchUp(MotionEvent event) {
        isNowMoving = false;
        mFloatView = null;
    }
    
    /**
     * Places the floating view at its starting left and top plus the displacement, keeping its
     * measured size. Example: start (20, 40), width and height 100, delta (40, -50) gives bounds
     * (60, -10, 160, 90).
     */
    private void moveDraggedView(int deltaX, int deltaY) {
    	final int width = mFloatView.getMeasuredWidth();
    	final int height = mFloatView.getMeasuredHeight();

        int l = deltaX + dragViewX;
        int t = deltaY + dragViewY;
        int r = l + width;
        int b = t + height;
        mFloatView.layout(l, t, r, b);
    }
}
