/*
 * Shows the result of a random-chat match for the user passed in the "userInfo" extra: the matched
 * user's name in a comment line and the two profile photos, mine and theirs. On creation it marks
 * that user read in the local DB on a worker thread and then syncs the add-friend badge count. The
 * chat button goes straight to the talk screen when a topic already exists for the user's pkKey;
 * otherwise it first asks the server to open the random chat and moves on only if the call returns
 * 0.
 */
package net.daum.android.air.activity.random_chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.activity.friends.ShareMyPeopleToFriendActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.repository.dao.AirTopicDao;

public class RandomChatMatchResultPopup extends BaseDialog {
    private static final String TAG = ShareMyPeopleToFriendActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private static final String FILTER = "mypeople";

    private AirRandomChatUser user = null;

    /**
     * A null user starts nothing. FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
     * instance in the task instead of stacking another popup. The user travels as a Parcelable
     * extra and is read back in onCreate.
     */
    public static void invokeActivity(final Context context, AirRandomChatUser user) {
        if (user != null) {
        	Intent myIntent = new Intent(context, RandomChatMatchResultPopup.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.putExtra("userInfo", user);
            context.startActivity(myIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This must run before initView and the worker thread, because both dereference user.
        user = getIntent().getParcelableExtra("userInfo");
        setContentView(R.layout.random_chat_match_result_popup);
        
        initView();
        
        // The DB write runs off the UI thread. The badge sync sits outside the try, so it runs
        // even when the insert throws.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                	user.setRead(true);
                	AirRandomChatDao.getInstance().insertOrUpdateRandomChatUser(user);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                RecommendFriendsCacheManager.getInstance().syncAddFriendBadgetCount();
            }
        });
        t.start();
    }
    
    private void initView() {
        populateCommentView();
        AirRandomChatUser myInfo = AirRandomChatDao.getInstance().getRandomChatMyProfile();
        
        ImageView myImageView = (ImageView) findViewById(R.id.profile_image_my);
        populateImageView(myImageView, myInfo.getMainPhoto());
        
        ImageView otherImageView = (ImageView) findViewById(R.id.profile_image_you);
        populateImageView(otherImageView, user.getMainPhoto());
        
        findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No stored topic under the matched user's pkKey means the chat must first be
				// opened on the server. A busy indicator stays up until that call returns.
				if (AirTopicDao.getInstance().selectByGid(user.getPkKey()) == null) {
					new AsyncTask<Void, Void, Integer>() {

						@Override
						protected void onPreExecute() {
							beginBusy(R.string.alert_preparing_chat);
						}
						@Override
						protected Integer doInBackground(Void... params) {
							return RandomChatDao.getInstance().openRandomChat(user.getPkKey());
						}
						protected void onPostExecute(Integer result) {
							// UI work is skipped if the popup is already closing. A result of 0
							// opens the talk. A result of 11 just clears the busy state without a
							// toast. Any other value shows the network error toast.
							if(!isFinishing()) {
								endBusy();
								if(result == 0) {
									finish();
									// The popup finishes before the talk screen is launched, so
									// the talk screen replaces it. The user's pkKey is passed for
									// both arguments.
									TalkActivity.invokeActivity(RandomChatMatchResultPopup.this, user.getPkKey(), user.getPkKey());
								} else if (result != 11) {
									AirToastManager.showToastMessageCustom(R.string.error_message_network, Toast.LENGTH_SHORT);
								}
							}
						};
					}.execute();
				} else {
					finish();
					TalkActivity.invokeActivity(RandomChatMatchResultPopup.this, user.getPkKey(), user.getPkKey());
				}
			}
		});
        
        findViewById(R.id.btn_next_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    /**
     * Any image the loader hands back right away is shown at once, and null clears the view. The
     * listener sets the bitmap again later when an asynchronous load completes. isVisible answers
     * true for every url, so the loader is never told the view is stale.
     */
    private void populateImageView(final ImageView myImageView, String photoKey) {
    	Bitmap image = AirProfileImageLoader.getInstance().loadPhoto(photoKey, AirProfileImageLoader.FLAG_RANDOM_CHAT_USER, new AirProfileImageLoader.ImageLoadedListener() {
            @Override
            public boolean isVisible(String url) {
                return true;
            }

            @Override
            public void imageLoaded(String url, Bitmap image) {
                if (image != null) {
                	myImageView.setImageBitmap(image);
                } else {
                	myImageView.setImageBitmap(null);
                }
            }
        });

        if (image == null) {
        	myImageView.setImageBitmap(null);
        } else {
        	myImageView.setImageBitmap(image);
        }
    }
    
    private void populateCommentView() {
    	TextView commentTextView = (TextView) findViewById(R.id.match_comment);
    	commentTextView.setText(getString(R.string.random_chat_match_success_comment, user.getName()));
    }

    
}
