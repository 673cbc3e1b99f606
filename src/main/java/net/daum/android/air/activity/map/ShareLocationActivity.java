/*
 * Shows a map screen that runs in one of two modes, chosen by an intent extra: picking a location
 * to send into a chat, or displaying a location received in a chat message. Static launchers build
 * the intent and go through an agreement popup when neither location-consent preference is set.
 * Background threads and AsyncTasks do reverse geocoding, place search, road-view checks and
 * location fixes, then hand results to the UI thread through two Handlers or runOnUiThread. The
 * chosen position lives in shared fields (coordinates, address, place info and a selection flag)
 * that the OK button, callout touch and external map link all read.
 */
package net.daum.android.air.activity.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MapDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.map.MapController;
import net.daum.android.map.coord.MapCoord;
import net.daum.android.map.coord.MapCoordLatLng;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapView;

/**
 * Listens to its own MapView for POI and map events. Only long-press and pin-drag events do work,
 * and only in send mode; the other callbacks are empty.
 */
public class ShareLocationActivity extends BaseActivity implements MapView.POIItemEventListener, MapView.MapViewEventListener {

    private static final boolean TR_LOG = false;
    /**
     * Lets anonymous and inner classes pass the activity where a plain this would refer to the
     * inner object.
     */
    private Activity mThis = this;

    /**
     * Message codes 1 to 3 are handled only by mSelectLocationMessageHandler, and 4 to 6 only by
     * mFindCurrentLocationMessageHandler, so each handler only needs its own codes to be distinct.
     */
    private static final int MESSAGE_NETWORK_ERROR = 1;
    private static final int MESSAGE_GET_ADDRESS_START = 2;
    private static final int MESSAGE_GET_ADDRESS_END = 3;
    private static final int MESSAGE_GPS_OR_NETWORK_ERROR = 4;
    private static final int MESSAGE_FIND_CURRENT_LOCATION_START = 5;
    private static final int MESSAGE_FIND_CURRENT_LOCATION_END = 6;

    /**
     * Read from the SHARE_LOCATION_MODE extra in initialize. Send mode is the default when the
     * extra is missing.
     */
    private final static int MODE_SEND_MY_LOCATION = 1;
    private final static int MODE_SHOW_RECEIVED_LOCATION = 2;

    // views
    private MapView mMapView;
    private FrameLayout mapViewArea;
    private ImageView mFindCurrentLoationButton;
    private Button mMapButton;
    private Button mSkyViewButton;
    private Button mRoadviewButton;
    private EditText mSearchEditText;
    private TextView mHelpMessage;
    private Toast mThereIsNoSelectedLocationToast;
    
    /**
     * Holds the map mode last chosen with the map or sky-view button. onStop writes it to
     * preferences, and onStart restores it from there by clicking the matching button.
     */
    private int mCurrentShowingMode;
    
    private int mActivityMode;
    /**
     * True only while a location has been resolved and pinned. The OK button checks it before
     * building a message. It is set from background threads as well as from the UI thread, hence
     * the atomic type.
     */
    private AtomicBoolean mSelectedLocation = new AtomicBoolean();
    /**
     * Marker for the device's own position, kept so that in received-location mode a later fix can
     * remove the previous marker before adding a new one.
     */
    private MapPOIItem mCurrentLocationOverlay;

    // from intent
    private String mGid;

    // from map service
    private String mCurrentAddress;
    /**
     * WGS latitude and longitude in degrees of the current selection. They go into the outgoing
     * message and the external map link.
     */
    private double mLatitude;
    private double mLongitude;

    /**
     * Message passed in by invokeActivityToShowReceivedLocation. Its map URL supplies the
     * coordinates and its content supplies the pin label and search text.
     */
    private AirMessage mReceivedLocationMessage;
    /**
     * Written from background threads by the road-view checks, and read on the UI thread by the
     * road-view button.
     */
    private boolean mIsRoadviewAvailable;
    /**
     * WCONG coordinates of the received location, reused for the road-view lookup, the place
     * search and the road-view screen.
     */
    private double mXInWcongnamul;
    private double mYInWcongnamul;
    /**
     * Place details opened when a pin's callout balloon is touched. It is built either from a
     * search result or as an address-only entry.
     */
    private PlaceInfo mPlaceInfo;

    /**
     * Starts send mode for a result, so the chosen location comes back to the caller's
     * onActivityResult as the MESSAGE extra (see performOkButtonClickAction).
     */
    public static void invokeActivityToSendMyLocationFromTalkActivity(Activity activity, String gid, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), ShareLocationActivity.class);
        intent.putExtra("SHARE_LOCATION_MODE", MODE_SEND_MY_LOCATION);
        intent.putExtra("INVOKE_FROM_CHAT_ACTIVITY", true);
        intent.putExtra("gid", gid);

        // The popup is used only when both consent preferences are false. onCreate sets the first
        // one to true.
        if (!AirPreferenceManager.getInstance().getAgreeUsingLocationInfo() && !AirPreferenceManager.getInstance().getLocationInfoClauseAgree()) {
            invokeUsingLocationInfoAgreePopup(activity, intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Starts view-only mode with no result expected. The -1 request code tells the popup helper to
     * leave out REQUEST_CODE.
     */
    public static void invokeActivityToShowReceivedLocation(Activity activity, AirMessage msg) {
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), ShareLocationActivity.class);
        intent.putExtra("SHARE_LOCATION_MODE", MODE_SHOW_RECEIVED_LOCATION);
        intent.putExtra("MESSAGE", msg);
        if (!AirPreferenceManager.getInstance().getAgreeUsingLocationInfo() && !AirPreferenceManager.getInstance().getLocationInfoClauseAgree()) {
            invokeUsingLocationInfoAgreePopup(activity, intent, -1);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Wraps the real target intent inside an approve/no popup, so the popup can start it after
     * approval. The caller receives the popup's result under request code 403.
     */
    private static void invokeUsingLocationInfoAgreePopup(Activity activity, Intent targetIntent, int requestCode) {
        Intent intent = new Intent(activity, MessagePopup.class);
        intent.putExtra(Intent.EXTRA_INTENT, targetIntent);
        if(requestCode != -1) {
            intent.putExtra("REQUEST_CODE", requestCode);
        }

        intent.putExtra("message_popup_title", activity.getString(R.string.popup_agree_location_information_title));
        intent.putExtra("message_popup_message", activity.getString(R.string.popup_agree_location_information_text));
        intent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.ApproveNo);
        activity.startActivityForResult(intent, 403);
    }

    // ////// override methods ///////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate builds the views and the map, clears any pins, then either starts finding the
        // device location (send mode) or plots the received message (view mode). Any Exception or
        // Error during setup shows a map-loading error and closes the activity instead of
        // crashing.
        setOrientationLock();

        // agree to using location info automatically
        if (!AirPreferenceManager.getInstance().getAgreeUsingLocationInfo()) {
            AirPreferenceManager.getInstance().setAgreeUsingLocationInfo(true);
        }

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.share_location_main);

            initialize();
            wireUpControls();

            // Clears pins before the mode-specific step, which may add a pin of its own.
            clearAllPins();

            switch (mActivityMode) {
                case MODE_SEND_MY_LOCATION:
                    performFindCurrentLocationButtonClickAction();
                    break;
                case MODE_SHOW_RECEIVED_LOCATION:
                    showReceivedLocation();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            showMessage(R.string.app_name, R.string.error_loading_map);
            finish();
        } catch (Error e) {
            showMessage(R.string.app_name, R.string.error_loading_map);
            finish();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Clears the map tiles before the saved map type is re-applied below.
        MapController.getInstance().clearTiles();
        
        // performClick runs the same handler a user tap would, so the button selection, the map
        // type and mCurrentShowingMode all stay in step. Any other stored value leaves the
        // Standard type set in initialize.
        switch (AirPreferenceManager.getInstance().getMapMode()) {
            case C.MapMode.NORMAL:
                mMapButton.performClick();
                break;
            case C.MapMode.SKYVIEW:
                mSkyViewButton.performClick();
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        AirPreferenceManager.getInstance().setMapMode(mCurrentShowingMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled search or a popup answered no, are
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case C.ActivityRequest.SEARCH_LOCATION:
                // Search results carry a name that may hold HTML markup, so it is rendered with
                // Html.fromHtml before it is shown in the box.
                mPlaceInfo = (PlaceInfo) data.getParcelableExtra("PLACE_INFO");
                mSearchEditText.setText(Html.fromHtml(mPlaceInfo.getName()));
                showSearchedLocation();
                break;
            // Reached when the user says yes to the download popup shown by
            // performRunDaumMapsButtonClickAction. It opens the map app's store listing.
            case C.ActivityRequest.GO_TO_MARKET:
                try {
                    Intent marketIntent = new Intent();
                    marketIntent.setAction("android.intent.action.VIEW");
                    marketIntent.setData(Uri.parse("market://details?id=net.daum.android.map"));
                    startActivity(marketIntent);
                    // ignore key setting for AirLaunch Activity
                    AirLaunchManager.getInstance().setIgnoreKey(getIntent());
                } catch (ActivityNotFoundException e) {
                    showMessage(R.string.app_name, R.string.error_toast_not_exist_market_app);
                }
                break;
            // Reached when the user accepts the popup from findCurrentLocation. It opens the
            // system location settings, and the user must press the find button again afterwards.
            case C.ActivityRequest.CHANGE_GPS_SETTING:
                Intent gpsManagerIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsManagerIntent);
                break;
            }
        }

    }

    // ////// private methods ///////
    private void initialize() {
        // Must run after setContentView, because every view lookup below depends on the inflated
        // layout. The mode read here drives which controls are shown.
        mActivityMode = getIntent().getIntExtra("SHARE_LOCATION_MODE", MODE_SEND_MY_LOCATION);
        mGid = getIntent().getStringExtra("gid");

        View buttonCommandPannel = findViewById(R.id.buttonCommandPannel);

        mMapButton = (Button) findViewById(R.id.mapButton);
        mSkyViewButton = (Button) findViewById(R.id.skyViewButton);
        mRoadviewButton = (Button) findViewById(R.id.roadViewButton);
        mSearchEditText = (EditText) findViewById(R.id.searchEdit);

        Resources res = getResources();
        mSearchEditText.setBackgroundResource(R.drawable.theme_common_searchbox_bg);
        // Converts 21 dp to pixels for the left padding. For example, at a display density of 2.0
        // this gives 42 px.
        mSearchEditText.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, res.getDisplayMetrics()), 0, 0, 0);        
        mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.theme_common_searchbox_icon), null, null, null);
        mSearchEditText.setTextColor(res.getColor(R.color.theme_common_searchbox_font_color));
        mSearchEditText.setHintTextColor(res.getColor(R.color.theme_common_searchbox_hint_font_color));
        
        mFindCurrentLoationButton = (ImageView) findViewById(R.id.findCurrentLoationButton);

        mHelpMessage = (TextView) findViewById(R.id.helpMessage);

        mThereIsNoSelectedLocationToast = AirToastManager.getToastMessageCustom(R.string.error_toast_there_is_no_selected_area, Toast.LENGTH_SHORT);

        mCurrentLocationOverlay = null;
        
        mapViewArea = (FrameLayout) findViewById(R.id.mapViewArea);

        // 내부 지도 캐시 디스크에 저장함
        MapView.setMapTilePersistentCacheEnabled(true);
        
        // The MapView is created in code and added to mapViewArea. This activity receives both its
        // map events and its POI events.
        mMapView = new MapView(this);
        mMapView.setMapViewEventListener(this);
        mMapView.setPOIItemEventListener(this);
        mMapView.setMapType(MapView.MapType.Standard);
        mapViewArea.addView(mMapView);
        
        // 맵 콘트롤러 레이어를 앞으로 가져옴
        LinearLayout controllerLayer = (LinearLayout) findViewById(R.id.controllerLayer);
        controllerLayer.bringToFront();
        
        // In send mode, OK and cancel are shown along with the help text and the search box. In
        // view mode those are hidden, and the road-view button is also hidden until
        // ShowReceivedLocationTask reports availability.
        switch (mActivityMode) {
        case MODE_SEND_MY_LOCATION:

            buttonCommandPannel.setVisibility(View.VISIBLE);

            View okButton = findViewByIdWithTextColorState(buttonCommandPannel, R.id.okButton, R.drawable.theme_common_blue_button_font_color,
                    R.drawable.theme_common_blue_button_bg);
            View cancelButton = findViewByIdWithTextColorState(buttonCommandPannel, R.id.cancelButton, R.drawable.theme_common_gray_button_font_color,
                    R.drawable.theme_common_gray_button_bg);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performOkButtonClickAction();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            setHeaderTitle(R.string.title_send_location, 1);
            
            mHelpMessage.setVisibility(View.VISIBLE);
            mSearchEditText.setVisibility(View.VISIBLE);
            mRoadviewButton.setVisibility(View.GONE);
            
            break;

        case MODE_SHOW_RECEIVED_LOCATION:

            buttonCommandPannel.setVisibility(View.GONE);

            mHelpMessage.setVisibility(View.GONE);
            mSearchEditText.setVisibility(View.GONE);
            mRoadviewButton.setVisibility(View.GONE);
            
            // Only when domestic functions are enabled does view mode keep the find-location
            // button and get a header button labelled with the map application string.
            if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
                setHeaderTitle(R.string.title_info_location, 17);
                setHeaderButtonText(16, R.string.map_application);
            } else {
                mFindCurrentLoationButton.setVisibility(View.GONE);
                setHeaderTitle(R.string.title_info_location, 1);
            }

            break;
        default:
            break;
        }
    }

    /**
     * Connects the buttons to their actions. It must run after initialize, because it uses the
     * views that initialize looks up.
     */
    private void wireUpControls() {
        mMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performMapButtonClickAction();
            }
        });

        mSkyViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSkyViewButtonClickAction();
            }
        });

        mFindCurrentLoationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFindCurrentLocationButtonClickAction();
            }
        });

        // The search box works as a button: a tap opens SearchLocationActivity, and the chosen
        // place comes back in onActivityResult under SEARCH_LOCATION.
        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent();
                searchIntent.setClass(getApplicationContext(), SearchLocationActivity.class);
                startActivityForResult(searchIntent, C.ActivityRequest.SEARCH_LOCATION);
            }
        });

        // Consumes long presses, so no text-selection or paste menu appears on the search box.
        mSearchEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        mRoadviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRoadViewButtonClickAction();
            }
        });

        // Opens the external map app at the current coordinates.
        findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRunDaumMapsButtonClickAction();
            }
        });
    }

    /**
     * With a selection, a launch from the chat screen returns the built message to the caller. Any
     * other launch sends it to the server through SendLocationTask. Without a selection, each
     * press toggles the "no selected area" toast: it is cancelled if showing, otherwise shown.
     */
    private void performOkButtonClickAction() {
        if (mSelectedLocation.get()) {
            boolean invokedFromTalkActivity = getIntent().getBooleanExtra("INVOKE_FROM_CHAT_ACTIVITY", false);

            if (invokedFromTalkActivity) {
                // The message uses the WGS coordinates and address that the latest location step
                // stored.
                AirMessage msg = AirMessage.buildLocationMessageForSend(
                        AirPreferenceManager.getInstance().getPkKey(),
                        mGid,
                        mCurrentAddress, mLatitude, mLongitude, AirPreferenceManager.getInstance().getClientSequence());
                // The launching intent is reused as the result data, so its original extras travel
                // back with MESSAGE.
                Intent intent = getIntent();
                intent.putExtra("MESSAGE", msg);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                new SendLocationTask().execute();
            }
        } else {
            if (mThereIsNoSelectedLocationToast != null) {
                if (mThereIsNoSelectedLocationToast.getView().isShown()) {
                    mThereIsNoSelectedLocationToast.cancel();
                } else {
                    mThereIsNoSelectedLocationToast.show();
                }
            }
        }
    }

    /**
     * Keeps the two mode buttons mutually exclusive and records the mode for onStop.
     */
    private void performMapButtonClickAction() {
        mCurrentShowingMode = C.MapMode.NORMAL;
        mSkyViewButton.setSelected(false);
        mMapButton.setSelected(true);
        mMapView.setMapType(MapView.MapType.Standard);
    }

    private void performSkyViewButtonClickAction() {
        mCurrentShowingMode = C.MapMode.SKYVIEW;
        mMapButton.setSelected(false);
        mSkyViewButton.setSelected(true);
        mMapView.setMapType(MapView.MapType.Satellite);
    }

    private void performFindCurrentLocationButtonClickAction() {
        findCurrentLocation();
    }

    /**
     * Does nothing until a road-view check has set mIsRoadviewAvailable. That check happens only
     * in view mode, which is the only mode where the button can become visible.
     */
    private void performRoadViewButtonClickAction() {
        if (mIsRoadviewAvailable) {
            RoadviewProxyActivity.invokeActivity(this, mReceivedLocationMessage.getMapAddressContent(), mXInWcongnamul, mYInWcongnamul);
        }
    }

    private void performRunDaumMapsButtonClickAction() {
        Intent intent = new Intent();
        // Locale.US keeps a dot as the decimal separator. For example, 37.5 and 127.0 give
        // p=37.500000,127.000000.
        intent.setData(Uri.parse(String.format(Locale.US, "daummaps://look?p=%f,%f", mLatitude, mLongitude)));
        intent.setAction("android.intent.action.VIEW");

        // Stays true only when startActivity throws ActivityNotFoundException, meaning no app
        // handles the scheme. In that case a yes/no popup offers the store download.
        boolean isFailed = true;

        try {
            startActivity(intent);
            finish();
            isFailed = false;
        } catch (ActivityNotFoundException e) {
        }

        if (isFailed) {
            Intent downloadIntent = new Intent(this, MessagePopup.class);
            downloadIntent.putExtra("message_popup_title", getString(R.string.app_name));
            downloadIntent.putExtra("message_popup_message", getString(R.string.confirm_move_to_market_for_download_daum_map));
            downloadIntent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.YesNo);
            startActivityForResult(downloadIntent, C.ActivityRequest.GO_TO_MARKET);
        }
    }

    private void clearAllPins() {
        mMapView.removeAllPOIItems();
    }

    /**
     * Takes the received message from the intent before the task starts, because the task reads
     * mReceivedLocationMessage.
     */
    private void showReceivedLocation() {
        mReceivedLocationMessage = (AirMessage) getIntent().getParcelableExtra("MESSAGE");
        new ShowReceivedLocationTask().execute();
    }

    private void showSearchedLocation() {
        new ShowSearchedLocationTask().execute();
    }

    /**
     * Created on the main thread when the activity is constructed, so SelectLocationRunnable's
     * messages from worker threads run their UI work on the main thread.
     */
    private Handler mSelectLocationMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_NETWORK_ERROR:
                endBusy();
                showMessage(R.string.error_title_network, R.string.error_message_network);
                break;

            // Drops the previous selection and pin while the new address is being fetched, so OK
            // cannot send stale data.
            case MESSAGE_GET_ADDRESS_START:
                beginBusy(R.string.getting_location_info);
                mSelectedLocation.set(false);
                clearAllPins();
                break;

            // Re-reads the map's current pointing coordinate, converts it to WGS for the message,
            // and converts it to WCONG for centring and pinning. The PlaceInfo built here is
            // address-only, with its coordinates truncated to whole numbers.
            case MESSAGE_GET_ADDRESS_END:
                endBusy();

                MapCoord wcong = MapController.getInstance().getCurrentPointingCoord();
                MapCoordLatLng wgs = wcong.toWgs();

                mLatitude = wgs.getLatitude();
                mLongitude = wgs.getLongitude();
                mCurrentAddress = (String) msg.obj;
                mPlaceInfo = new PlaceInfo();
                mPlaceInfo.setCategory(getString(R.string.category_search_location_address));
                mPlaceInfo.setCategoryDepth(2);
                mPlaceInfo.setRoadviewAvailability(mIsRoadviewAvailable);
                mPlaceInfo.setAddress(mCurrentAddress);
                mPlaceInfo.setX((long) wcong.toCong().getX());
                mPlaceInfo.setY((long) wcong.toCong().getY());
                mSelectedLocation.set(true);
                wcong = wcong.toWcong();

                mMapView.setMapCenterPoint(MapPoint.mapPointWithWCONGCoord(wcong.getX(), wcong.getY()), true);
                addOverayWithSingleState(wcong, mCurrentAddress);
                break;
            }
        }
    };

    /**
     * Receives the start, result and failure of FindCurrentLocationRunnable. It runs on the main
     * thread because it is created with the activity.
     */
    private Handler mFindCurrentLocationMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_GPS_OR_NETWORK_ERROR:
                endBusy();
                showMessage(R.string.app_name, R.string.failed_find_location_by_network);
                break;

            case MESSAGE_FIND_CURRENT_LOCATION_START:
                beginBusy(R.string.finding_current_location);
                mSelectedLocation.set(false);
                // Only send mode clears pins here. View mode must keep the received-location pin.
                if (mActivityMode == MODE_SEND_MY_LOCATION) {
                    clearAllPins();
                }
                break;

            // Turns the fix into a pin and recentres the map. In send mode it does not set
            // mSelectedLocation, so OK still needs a long press, a drag or a search before it will
            // send.
            case MESSAGE_FIND_CURRENT_LOCATION_END:
                endBusy();

                Location currentLocation = (Location) msg.obj;
                MapCoordLatLng wgs = new MapCoordLatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                if (mActivityMode == MODE_SHOW_RECEIVED_LOCATION) {
                    // 수신 위치 보기 모드에서는 이전에 찍은 현재 위치 overlay만 제거함 (수신 위치 핀은 유지)
                    if (mCurrentLocationOverlay != null) {
                        try {
                            mMapView.removePOIItem(mCurrentLocationOverlay);
                        } catch (Exception e) {
                        }
                    }
                }

                // The returned marker is stored so that a later fix in view mode can remove it.
                MapCoord wcong = wgs.toWcong();
                mCurrentLocationOverlay = addCurrentLocationOveray(wcong);
                mMapView.setMapCenterPoint(MapPoint.mapPointWithWCONGCoord(wcong.getX(), wcong.getY()), true);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Plots the received location, checks road-view availability, and tries to find a matching
     * place for the callout. The result is the road-view flag, which shows or hides the road-view
     * button.
     */
    private class ShowReceivedLocationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            beginBusy(R.string.checking_location_info);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (mReceivedLocationMessage != null) {
                String mapAddressUrl = mReceivedLocationMessage.getMapAddressUrl();
                String mapAddressContent = mReceivedLocationMessage.getMapAddressContent().trim();

                // For example, a URL ending in p=37.5,127.0 gives the tokens 37.5 and 127.0, which
                // are read as latitude then longitude.
                String p = mapAddressUrl.split("p=")[1];
                String[] ps = p.split(",");

                MapCoordLatLng wgs = new MapCoordLatLng(Double.valueOf(ps[0]), Double.valueOf(ps[1]));
                mLatitude = wgs.getLatitude();
                mLongitude = wgs.getLongitude();
                final MapCoord wcong = wgs.toWcong();
                mXInWcongnamul = wcong.getX();
                mYInWcongnamul = wcong.getY();

                final String pinAddress = mapAddressContent;
                // Map changes must happen on the UI thread, so the pin is posted there while
                // network lookups continue here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMapView.setMapCenterPoint(MapPoint.mapPointWithWCONGCoord(wcong.getX(), wcong.getY()), true);
                        addOverayWithSingleState(wcong, pinAddress);
                    }
                });

                // A failed road-view check counts as unavailable rather than failing the task.
                try {
                    mIsRoadviewAvailable = MapDao.isRoadviewAvailable(mXInWcongnamul, mYInWcongnamul);
                } catch (Exception e) {
                    mIsRoadviewAvailable = false;
                }
                
                // Searches for places by the received address near its coordinates. A failure
                // leaves the result list null, so the address-only fallback below is used.
                ArrayList<PlaceInfo> mPlaceInfoResult = null;
                try {
                    mPlaceInfoResult = MapDao.searchQuery(mapAddressContent, mXInWcongnamul, mYInWcongnamul);
                } catch (Exception e) {
                    mPlaceInfo = null;
                }

                // 좌표가 동일한 검색 결과를 먼저 찾고, 없으면 첫 번째 결과의 이름이 주소를 포함하는 경우에만 해당 장소 정보를 이용함
                if (mPlaceInfoResult != null && mPlaceInfoResult.size() > 0) {
                    // Casting to long truncates, so a result matches only when its stored
                    // whole-number coordinates equal the truncated integer parts of the pin's
                    // converted coordinates. For example, 500123.7 becomes 500123.
                    long x = (long) wcong.toCong().getX();
                    long y = (long) wcong.toCong().getY();

                    for (PlaceInfo placeInfo : mPlaceInfoResult) {
                        if (placeInfo.getX() == x && placeInfo.getY() == y) {
                            mPlaceInfo = placeInfo;
                            break;
                        }
                    }

                    if (mPlaceInfo == null) {
                        mPlaceInfo = mPlaceInfoResult.get(0);

                        String placeName = mPlaceInfo.getName();

                        // Search names can carry HTML markup, so it is stripped before the
                        // containment test against the plain address.
                        if (!ValidationUtils.isEmpty(placeName)) {
                            placeName = Html.fromHtml(placeName).toString();
                        }

                        if (!ValidationUtils.isContains(placeName, mapAddressContent)) {
                            mPlaceInfo = null;
                        }
                    }
                }

                // With no accepted search result, falls back to an address-only place built like
                // the one in MESSAGE_GET_ADDRESS_END.
                if (mPlaceInfo == null) {
                    mPlaceInfo = new PlaceInfo();
                    mPlaceInfo.setCategory(getString(R.string.category_search_location_address));
                    mPlaceInfo.setCategoryDepth(2);
                    mPlaceInfo.setRoadviewAvailability(mIsRoadviewAvailable);
                    mPlaceInfo.setAddress(mapAddressContent);
                    mPlaceInfo.setX((long) wcong.toCong().getX());
                    mPlaceInfo.setY((long) wcong.toCong().getY());
                }
            }
            return mIsRoadviewAvailable;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            endBusy();

            // The road-view button becomes visible only when the check succeeded and returned
            // true.
            if (result) {
                mRoadviewButton.setVisibility(View.VISIBLE);
            } else {
                mRoadviewButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plots a place chosen in SearchLocationActivity and marks it as the selection to send. It
     * then refreshes the place's road-view flag with a new query.
     */
    private class ShowSearchedLocationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            beginBusy(R.string.checking_location_info);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds a MapCoord from the place's stored x and y, then converts it to WGS for the
            // message and to WCONG for the pin.
            MapCoord wcong = new MapCoord(mPlaceInfo.getX(), mPlaceInfo.getY(), 1);
            MapCoordLatLng wgs = wcong.toWgs();

            mLatitude = wgs.getLatitude();
            mLongitude = wgs.getLongitude();
            // The place name, with its HTML removed, becomes the address text sent in the message
            // and shown on the pin.
            mCurrentAddress = Html.fromHtml(mPlaceInfo.getName()).toString();
            mSelectedLocation.set(true);
            wcong = wcong.toWcong();
            
            final MapCoord pinCoord = wcong;
            final String pinAddress = mCurrentAddress;
            // Old pins are cleared on the UI thread just before the new one is added, so only the
            // searched place stays pinned.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearAllPins();
                    mMapView.setMapCenterPoint(MapPoint.mapPointWithWCONGCoord(pinCoord.getX(), pinCoord.getY()), true);
                    addOverayWithSingleState(pinCoord, pinAddress);
                }
            });
            
            // 로드뷰 API를 다시 호출해서 로드뷰 가능여부를 세팅해 줌
            boolean isReallyRoadviewAvailable = false;
            // Any failure leaves the flag false.
            try {
                isReallyRoadviewAvailable = MapDao.isRoadviewAvailable(wcong.toWcong().getX(), wcong.toWcong().getY());
            } catch (Exception e) {
            }
            mPlaceInfo.setRoadviewAvailability(isReallyRoadviewAvailable);
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            endBusy();
        }
    }

    /**
     * Checks only the network location provider. If it is off, a set/no popup is shown, and its
     * approval is handled as CHANGE_GPS_SETTING in onActivityResult.
     */
    private void findCurrentLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Intent gpsPopupIntent = new Intent(this, MessagePopup.class);
            gpsPopupIntent.putExtra("message_popup_title", getString(R.string.app_name));
            gpsPopupIntent.putExtra("message_popup_message", getString(R.string.do_on_gps_service_for_mypeople));
            gpsPopupIntent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.SetNo);
            startActivityForResult(gpsPopupIntent, C.ActivityRequest.CHANGE_GPS_SETTING);
        } else {
            // Calling run() directly executes the runnable on the current thread.
            // requestLocationUpdates, called without a Looper argument, delivers callbacks to that
            // thread's looper.
            new Thread(new FindCurrentLocationRunnable()).run();
        }
    }

    /**
     * One instance per lookup, with a single-use Timer. The lookup ends in exactly one of three
     * ways: the first fix sends END, a provider status of out-of-service or
     * temporarily-unavailable sends an error, or the 8-second timer sends an error. Each path
     * stops the updates.
     */
    private class FindCurrentLocationRunnable implements Runnable {
        private LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        private Timer mTimer = new Timer();
        private Message mMessage;

        @Override
        public void run() {
            // START goes out first, so the busy indicator appears and the old selection is cleared
            // before any fix can arrive.
            mMessage = Message.obtain(mFindCurrentLocationMessageHandler, MESSAGE_FIND_CURRENT_LOCATION_START, null);
            mFindCurrentLocationMessageHandler.sendMessage(mMessage);

            // A minimum time and distance of zero ask for updates as often as possible. Only the
            // first fix is used before the listener is removed.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);

            // 8 * 1000 milliseconds gives an 8-second limit for getting a fix.
            mTimer.schedule(mTimerTask, 8 * 1000);
        }

        LocationListener mLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // Cancelling the timer stops the timeout task from also reporting an error after a
                // successful fix.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mMessage = Message.obtain(mFindCurrentLocationMessageHandler, MESSAGE_FIND_CURRENT_LOCATION_END, location);
                mFindCurrentLocationMessageHandler.sendMessage(mMessage);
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

                // Only the two unavailable statuses end the lookup. Other statuses keep waiting
                // for a fix or for the timeout.
                switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mMessage = Message.obtain(mFindCurrentLocationMessageHandler, MESSAGE_GPS_OR_NETWORK_ERROR, null);
                    mFindCurrentLocationMessageHandler.sendMessage(mMessage);
                    mLocationManager.removeUpdates(this);
                    break;

                default:
                    break;
                }
            }

        };

        /**
         * Runs on the Timer's own thread. It stops the updates and reports failure through the
         * handler, which shows the error on the main thread.
         */
        private TimerTask mTimerTask = new TimerTask() {

            @Override
            public void run() {
                mLocationManager.removeUpdates(mLocationListener);
                mTimer.cancel();
                mMessage = Message.obtain(mFindCurrentLocationMessageHandler, MESSAGE_GPS_OR_NETWORK_ERROR, null);
                mFindCurrentLocationMessageHandler.sendMessage(mMessage);
            }
        };
    }

    /**
     * Runs on a new thread after a long press or a pin drag in send mode. It reverse-geocodes the
     * map's current pointing coordinate and checks road-view availability, then reports through
     * mSelectLocationMessageHandler.
     */
    private class SelectLocationRunnable implements Runnable {
        private Message mMessage;
        private String mResultAddress;

        @Override
        public void run() {
            mMessage = Message.obtain(mSelectLocationMessageHandler, MESSAGE_GET_ADDRESS_START, null);
            mSelectLocationMessageHandler.sendMessage(mMessage);

            MapCoord wcong = MapController.getInstance().getCurrentPointingCoord();

            try {
                // Both lookups must succeed to send END. An exception from either sends a network
                // error, and mSelectedLocation stays false as set by the START message.
                mResultAddress = MapDao.getAddressQuery(wcong.getX(), wcong.getY());
                mIsRoadviewAvailable = MapDao.isRoadviewAvailable(wcong.getX(), wcong.getY());
                

                mMessage = Message.obtain(mSelectLocationMessageHandler, MESSAGE_GET_ADDRESS_END, mResultAddress);
                mSelectLocationMessageHandler.sendMessage(mMessage);
            } catch (Exception e) {
                mIsRoadviewAvailable = false;
                mMessage = Message.obtain(mSelectLocationMessageHandler, MESSAGE_NETWORK_ERROR, null);
                mSelectLocationMessageHandler.sendMessage(mMessage);
            }
        }
    }

    /**
     * Adds the labelled location pin. It is draggable only in send mode, so dragging it fires
     * onDraggablePOIItemMoved and looks up the new spot.
     */
    private void addOverayWithSingleState(MapCoord wcong, String address) {
        MapPOIItem marker = new MapPOIItem();
        marker.setItemName(address);
        marker.setMapPoint(MapPoint.mapPointWithWCONGCoord(wcong.getX(), wcong.getY()));
        if (mActivityMode == MODE_SEND_MY_LOCATION) {
            marker.setDraggable(true);
        } else {
            marker.setDraggable(false);
        }
        marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
        marker.setCustomImageAnchorPointOffset(new MapPOIItem.ImageOffset(12, 0));
        marker.setCustomImageResourceId(R.drawable.map_pin);
        marker.setShowAnimationType(MapPOIItem.ShowAnimationType.SpringFromGround);
        mMapView.addPOIItem(marker);
    }

    /**
     * Adds the device-position marker with no label and no callout on touch, and returns it so the
     * caller can remove it later.
     */
    private MapPOIItem addCurrentLocationOveray(MapCoord wcong) {
        MapPOIItem marker = new MapPOIItem();
        marker.setItemName("");
        marker.setMapPoint(MapPoint.mapPointWithWCONGCoord(wcong.getX(), wcong.getY()));
        marker.setDraggable(false);
        marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
        marker.setCustomImageAnchorPointOffset(new MapPOIItem.ImageOffset(12, 0));
        marker.setCustomImageResourceId(R.drawable.ico_location);

        marker.setShowCalloutBalloonOnTouch(false);
        mMapView.addPOIItem(marker);

        return marker;
    }

    /**
     * Opens the place details for the current mPlaceInfo. It does nothing while no place has been
     * built yet.
     */
    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mPlaceInfo != null) {
                    PlaceInfoViewActivity.invokeActivity(mThis, mPlaceInfo);
                }
            }
        });
    }

    /**
     * Each drag end starts a new lookup thread. In view mode the pin is not draggable, and the
     * mode check also guards this.
     */
    @Override
    public void onDraggablePOIItemMoved(MapView mapView, MapPOIItem poiItem, MapPoint newMapPoint) {
        if (mActivityMode == MODE_SEND_MY_LOCATION) {
            new Thread(new SelectLocationRunnable()).start();
        }
    }

    @Override
    public void onPOIItemSelected(MapView mapView, MapPOIItem poiItem) {
    }

    @Override
    public void onMapViewCenterPointMoved(MapView mapView, MapPoint mapPoint) {
    }

    @Override
    public void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint) {
    }

    @Override
    public void onMapViewInitialized(MapView mapView) {
    }

    /**
     * A long press in send mode looks up the address at the map's current pointing coordinate.
     */
    @Override
    public void onMapViewLongPressed(MapView mapView, MapPoint mapPoint) {
        if (mActivityMode == MODE_SEND_MY_LOCATION) {
            new Thread(new SelectLocationRunnable()).start();
        }
    }

    @Override
    public void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint) {
    }

    @Override
    public void onMapViewZoomLevelChanged(MapView mapView, int zoomLevel) {
    }

    /**
     * Sends the location message directly to the server when the activity was not started from the
     * chat screen, then opens that chat. Result codes: 0 means done, 1 means a network error, and
     * 11 means a server-handled error that ends with no message shown.
     */
    private class SendLocationTask extends AsyncTask<Void, Void, Integer> {
        /**
         * mGid may hold either a group id or a comma-separated key. The comma form is resolved to
         * a group id before sending.
         */
        String gidOrGpkKey = mGid;
        String gid = null;

        @Override
        protected void onPreExecute() {
            beginBusy(R.string.sending_location_info);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Only a group-talk key that contains a comma needs the server lookup. Any other value
            // is used as the gid unchanged.
            if (ValidationUtils.isGroupTalk(gidOrGpkKey) && ValidationUtils.isContains(gidOrGpkKey, ",")) {
                try {
                    gid = MessageDao.getGroupId(AirPreferenceManager.getInstance().getCookie(), gidOrGpkKey);
                } catch (AirHttpException e) {
                    if (e.isServerHandledWasErrorCode()) {
                        return 11;
                    } else {
                        return 1;
                    }
                }
            } else {
                gid = gidOrGpkKey;
            }

            // An empty gid skips sending but still returns 0, so the chat screen opens anyway.
            if (!ValidationUtils.isEmpty(gid)) {
                AirMessage msg = AirMessage.buildLocationMessageForSend(
                        AirPreferenceManager.getInstance().getPkKey(),
                        gid,
                        mCurrentAddress, mLatitude, mLongitude, AirPreferenceManager.getInstance().getClientSequence());
                WasManager.getInstance().sendMessage(msg, false);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            endBusy();

            // For a group talk, the chat opens with the original key as its second argument.
            // Otherwise the gid is passed twice.
            if (result == 0) {
                TalkActivity.invokeActivity(mThis, gid, ValidationUtils.isGroupTalk(gid) ? gidOrGpkKey : gid);
                finish();
            } else if (result == 1) {
                showMessage(R.string.error_title_network, R.string.error_message_network);
            }
        }
    }

}
