/*
 * Shows another user's profile and lets the user add them as a friend, or open a chat if they
 * already are one. onCreate reads the profile from a JSON extra when a daumid extra is present, or
 * else from separate extras plus a lookup in the local friend list. It then starts a background
 * thumbnail download and calls initViews to fill the screen. The request button either opens
 * TalkActivity directly or runs WasAddMyPeopleBuddyTask with a request code. onActivityResult uses
 * that code to decide whether to report success to the caller or open a chat before closing.
 */
package net.daum.android.air.activity.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.MediaDao;

/**
 * 아이디로 친구찾기를 통해 친구가 되는 경우 친구추가 실행 Activity
 */
public class RequestFriendByIdActivity extends BaseActivity {

    /** 사용자의 다음아디 */
    private String  mDaumId;

    /** 친구 추가받는 사용자의 pkKey */
    private String  mPkKey;
    /** 친구 추가 요청시 필요 */
    private String  mInviteKey;
    private String  mName;
    private String  mStatus;
    private String  mPhotoUri;
    private Button  mRequestButton;
    /**
     * Set only on the pkKey path, when the local friend entry exists with user type 0; it switches
     * the button to opening a chat.
     */
    private boolean mIsAleradyFriend;

    /**
     * Used when a daumid extra was given; onActivityResult then returns RESULT_OK to the caller
     * instead of opening a chat.
     */
    private static final int REQUEST_CODE_ADD_BUDDY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friends_request_friend_by_id);

        Intent intent = getIntent();
        // Callers may pass a string resource id for the header; without it the find-friends title
        // is used.
        int title = intent.getIntExtra("title", R.string.find_friends);
        setHeaderTitle(title, 1);
        
        // 아디와 파라미터로 받을 때는 다른 방식으로 데이터를 파라미터로 받음
        // With a daumid extra, the profile fields come from the JSON "userInfo" extra, and each
        // missing key becomes "". mPkKey stays null and mIsAleradyFriend stays false on this path.
        mDaumId = intent.getStringExtra("daumid");
        // daumIdEmpty treats an empty string as missing, while the branch below tests only for
        // null, so an empty daumid still takes the JSON path but skips the invite-key check
        // further down.
        final boolean daumIdEmpty = ValidationUtils.isEmpty(mDaumId);
        if (mDaumId != null) {
            String userInfo = intent.getStringExtra("userInfo");
            mInviteKey = JsonUtil.optString(userInfo, "inviteKey", "");
            mName = JsonUtil.optString(userInfo, "name", "");
            mStatus = JsonUtil.optString(userInfo, "userStatus", "");
            mPhotoUri = JsonUtil.optString(userInfo, "photo", "");
        } else {
            mPkKey = intent.getStringExtra("pkKey");
            mInviteKey = intent.getStringExtra("inviteKey");
            mName = intent.getStringExtra("name");
            mStatus = intent.getStringExtra("userStatus");
            mPhotoUri = intent.getStringExtra("photo");
            // Looks up the target in the local friend list by pkKey; a null result or any user
            // type other than 0 leaves the add button active.
            AirUser myPeople = AirUserManager.getInstance().getMyPeople(mPkKey);
            if(myPeople != null && myPeople.getUserType() == 0) {
                mIsAleradyFriend = true;
            }
        }
        
        if (!ValidationUtils.isEmpty(mPhotoUri)) {
            // The download and decode run off the main thread; the bitmap is handed back through
            // mThumbnail and applied in onPostExecute.
            new AsyncTask<Void, Void, Void>() {
                Bitmap mThumbnail;

                @Override
                protected Void doInBackground(Void... params) {
                    // Requests a 120 by 120 thumbnail using the stored login cookie; a null result
                    // leaves the layout's default image in place.
                    byte[] thumbnail = MediaDao.downloadThumbNail(AirPreferenceManager.getInstance()
                        .getCookie(), mPhotoUri, "120", "120");
                    if (thumbnail != null) {
                        mThumbnail = PhotoUtils.decodeByteArrayByDeviceDensity(
                            RequestFriendByIdActivity.this, thumbnail);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if(mThumbnail != null) {
                        RoundedImageView photoImage = (RoundedImageView)findViewById(R.id.photoImage);
                        if (photoImage != null) {
                            photoImage.setImageBitmap(mThumbnail);
                        }
                        // Clearing the field drops this task's reference to the bitmap once the
                        // view holds it.
                        mThumbnail = null;
                    }
                }
            }.execute();
        }
        
        // finish() does not end this method, so initViews still runs and the screen is filled
        // before it closes.
        if (!daumIdEmpty && ValidationUtils.isEmpty(mInviteKey)) {
            finish(); // invite키가 없는 경우는 친구 추가할 수 없음
        }

        initViews();
    }

    private void initViews() {
        // 다음아디, 이름, 상태, 친구로 추가하기 버튼
        TextView tvDaumId = (TextView)findViewById(R.id.daumId);
        TextView tvName = (TextView)findViewById(R.id.name);
        TextView tvStatus = (TextView)findViewById(R.id.status);
        mRequestButton = (Button)findViewById(R.id.request);

        if(mDaumId == null) {
            tvDaumId.setVisibility(View.GONE);
        } else {
            tvDaumId.setText(mDaumId);
        }
        tvName.setText(mName);
        tvStatus.setText(mStatus);
        if(mIsAleradyFriend) {
            mRequestButton.setText(getResources().getString(R.string.menu_chat));
            
            TextView isFriendMessage = (TextView)findViewById(R.id.aleady_buddy_message);
            isFriendMessage.setVisibility(View.VISIBLE);
        }

        // With an existing friend the click opens the chat keyed by mPkKey and closes; otherwise
        // it starts the add request, whose request code decides what onActivityResult does
        // afterwards.
        mRequestButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mIsAleradyFriend) {
                    TalkActivity.invokeActivityWithSoftInput(RequestFriendByIdActivity.this, mPkKey, mPkKey);
                    finish();
                } else {
                    // Example: opened with pkKey extras and no daumid, the code becomes
                    // REQUEST_QRCODE_ADD_BUDDY, so a successful add leads straight into a chat.
                    int requestCode = REQUEST_CODE_ADD_BUDDY;
                    
                    // 다음아디 없이 실행된 경우에는 친구 추가 후 대화창으로 이동
                    if (mDaumId == null) {
                        requestCode = C.ActivityRequest.REQUEST_QRCODE_ADD_BUDDY;
                    }

                    new WasAddMyPeopleBuddyTask(RequestFriendByIdActivity.this, mPkKey, mInviteKey, false, -1,
                        null, requestCode).execute();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On the daumid path the result code is not checked: the caller always gets RESULT_OK and
        // the screen closes.
        if (requestCode == REQUEST_CODE_ADD_BUDDY) {
            // 친구가 추가되는 경우, 친구가 추가되었다고 이 화면을 실행한 액티비티에 알려주고 종료
            setResult(RESULT_OK);
            finish();
        } else if(requestCode == C.ActivityRequest.REQUEST_QRCODE_ADD_BUDDY) {
            // Only a successful add opens the chat; the screen closes either way.
            if(resultCode == RESULT_OK) {
                TalkActivity.invokeActivityWithSoftInput(RequestFriendByIdActivity.this, mPkKey, mPkKey);
            }
            finish();
        }
    }
}
