/*
 * Runs the random chat screen. It has a right-side drawer holding the matching list fragment, a
 * badge with the unread match count, and a receiver for badge syncs and new-match broadcasts.
 * onStart builds a location listener and passes any cached network fix to the UI handler. onStop
 * removes that listener and drops it. onActivityResult sends results from the settings, profile,
 * detail and network-error screens to the UI handler or the fragment, or closes the screen. Most
 * callbacks reach mMatchingListFragment, so onCreate assigns it before any of them can fire.
 */
package net.daum.android.air.activity.random_chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseFragmentActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.common.C;

public class RandomChatActivity extends BaseFragmentActivity
{

    private static final String TAG = RandomChatActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;

    public static final int REQUEST_CODE_SETTING = 1;
    private static final int REQUEST_CODE_LOCATION_SERVICE = 0;
    public static final int REQUEST_CODE_MYPROFILE = 2;

    private RandomChatMainUIHandler mUIHandler;
    private RandomChatActivity mContext;

    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    private BroadcastReceiver mBroadcastReceiver;

    private TextView mMatchListBadgeView;
    private DrawerLayout mDrawerLayout;
    private RandomChatMatchingListFragment mMatchingListFragment;


    private static final String LOCATION_PROVIDER = LocationManager.NETWORK_PROVIDER;
    private static final String FILTER = "mypeople";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.random_chat_main);

        setHeaderTitle(R.string.random_chat_title, 268435459);

        findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The settings button opens the right-edge drawer instead of starting another
                // screen.
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }

        });

        mUIHandler = new RandomChatMainUIHandler(this);

        mMatchListBadgeView = (TextView) findViewById(R.id.setting_count);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {


            @Override
            public void onDrawerStateChanged(int newState) {}
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}


            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer marks every match in the manager as read.
                RandomChatManager.getInstance().setReadMatchListAll();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer turns delete mode off, so the list reopens in normal mode.
                mMatchingListFragment.setDeleteMode(false);
            }

        });

        mDrawerLayout.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only on ACTION_UP while the fragment is in delete mode, and
                // then it just leaves delete mode. In every other case this returns false and
                // normal back handling goes on.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
                        && mMatchingListFragment.isDeleteMode()) {
                    mMatchingListFragment.setDeleteMode(false);
                    return true;
                }
                return false;
            }
        });

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The multiplication runs before the integer division, so a 1080 px wide screen gives 7560
        // / 8 = 945 px for the drawer.
        int rightMenuWidth = screenWidth * 7 / 8;

        View rightMenuView = findViewById(R.id.right_menu);
        LayoutParams params = rightMenuView.getLayoutParams();
        // This edits the view's existing params object in place; no new params are set on the
        // view.
        params.width = rightMenuWidth;

        // The drawer and key listeners above only read this field when they fire later, so
        // assigning it after them is fine.
        mMatchingListFragment = (RandomChatMatchingListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.right_menu_fragment);

        mLocationManager = (LocationManager) AirApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("net.daum.air.SYNC_ADD_FRIEND_BADGE".equals(action)) {
                    refreshMatchListBadge();
                } else if ("net.daum.air.MATCHING_INVOKED".equals(action)) {

                    // A MATCHING_INVOKED broadcast carries the matched user as a Parcelable under
                    // "userInfo"; a missing extra is ignored.
                    AirRandomChatUser userInfo = intent.getParcelableExtra("userInfo");

                    if (userInfo != null) {
                        mMatchingListFragment.addMatchingUser(userInfo);

                        // The result popup opens only when the launch manager's task state is not
                        // 1. The user is added to the drawer list in either case.
                        if (AirLaunchManager.getInstance().getCurrentTaskStateForLaunch() != 1) {
                            RandomChatMatchResultPopup.invokeActivity(RandomChatActivity.this, userInfo);
                        }
                    }
                }
            }

        };

        IntentFilter intentFilter = new IntentFilter("net.daum.air.SYNC_ADD_FRIEND_BADGE");
        intentFilter.addAction("net.daum.air.MATCHING_INVOKED");
        // From API 33 the flag form is used, so the receiver takes only broadcasts sent from
        // within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // Shows the stored unread count right away, because the receiver only reacts to later sync
        // broadcasts.
        refreshMatchListBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new listener is built on each start and released in onStop. Each callback removes it
        // from the manager after the first fix, or when the provider is out of service or
        // temporarily unavailable.
        mLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                mLocationManager.removeUpdates(this);
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch(status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    mLocationManager.removeUpdates(this);
                    break;
                default:
                    break;
                }
            }
        };

        // Uses the cached network fix at once. When the provider has no cached fix this is null,
        // and the UI handler keeps whatever location it had.
        Location lastKnownLocation = mLocationManager.getLastKnownLocation(LOCATION_PROVIDER);
        if (lastKnownLocation != null) {
            mUIHandler.setLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }

        if (mLocationManager.isProviderEnabled(LOCATION_PROVIDER) == false) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The UI handler is started before super.onResume runs.
        mUIHandler.onStart();

        super.onResume();

        Bundle bundle = getIntent().getExtras();
        // The forwarded intent is removed from the extras before it starts, so a later resume does
        // not launch it again. It starts only if it names a component in this app's own package.
        if (bundle != null && bundle.containsKey("nextIntent")) {
            Intent nextIntent = bundle.getParcelable("nextIntent");
            getIntent().removeExtra("nextIntent");
            if (nextIntent != null && nextIntent.getComponent() != null
                    && getPackageName().equals(nextIntent.getComponent().getPackageName())) {
                startActivity(nextIntent);
            }
        }
    }


    @Override
    protected void onStop() {
        // This must run before the field is nulled; onStart builds a fresh listener.
        mLocationManager.removeUpdates(mLocationListener);

        mLocationListener = null;

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_SETTING:
            switch (resultCode) {
            // 설정에 변화가 있을 때의 코드. 찾기 요청
            case RESULT_OK:
                // When settings come back with RESULT_OK, the drawer closes and a new partner
                // search is requested.
                mDrawerLayout.closeDrawers();
                mUIHandler.requestFindPersion();
                break;
            case C.ActivityResult.RESULT_RANDOM_CHAT_DEACTIVE:
                finish();
                break;
            }
            break;
        case REQUEST_CODE_MYPROFILE:
            // A main-photo change refreshes both the screen's profile and the drawer list's copy.
            if (resultCode == C.ActivityResult.RESULT_RANDOM_CHAT_MAIN_PHOTO_CHANGE) {
                mUIHandler.refreshMyProfile();
                mMatchingListFragment.refreshMyProfile();
            }
            break;
        case C.ActivityRequest.RANDOM_CHAT_DETAIL_INFO:
            if (resultCode == C.ActivityResult.RESULT_RANDOM_CHAT_DETAIL_LIKE) {
                // The first argument is true for both outcomes; the second is true for like and
                // false for hate. Any other result code leaves the selection as it is.
                mUIHandler.setSelectedAction(true, true);
            } else if (resultCode == C.ActivityResult.RESULT_RANDOM_CHAT_DETAIL_HATE) {
                mUIHandler.setSelectedAction(true, false);
            }

            break;
        case C.ActivityRequest.NETWORK_ERROR_CONFIRM:
            // This request code closes the screen whatever the result code is.
            finish();
            break;


        default:
            break;
        }
    }

    public RandomChatMatchingListFragment getMatchingListFragment() {
        return mMatchingListFragment;
    }

    /**
     * The badge shows the count when it is positive, so 3 unread matches shows "3". Zero or a
     * negative count hides it with GONE.
     */
    private void refreshMatchListBadge() {
        RandomChatManager randomChatManager = RandomChatManager.getInstance();
        int unreadMatchListCount = randomChatManager.getUnreadMatchListCount();

        if (unreadMatchListCount > 0) {
            mMatchListBadgeView.setVisibility(View.VISIBLE);
            mMatchListBadgeView.setText(String.valueOf(unreadMatchListCount));
        } else {
            mMatchListBadgeView.setVisibility(View.GONE);
        }
    }
}
