/*
 * Links the user's Facebook account to the app. It drives the Facebook SDK session through
 * UiLifecycleHelper and requests read permissions, plus publish_actions when the screen is opened
 * for publishing. It then fetches the "me" profile and maps it to the app account through
 * AirAuthManager. Every session change reaches onSessionStateChange through the shared callback,
 * which decides whether to request read permissions, send the me request, open the publish screen
 * or finish with result 2. The flags mIsNeedMeRequest, mPendingAnnounce and mIsDoingLogin carry
 * state between that callback, the async me request and the lifecycle methods. The layout switches
 * between a splash panel and a user info panel, with spacing chosen by session state and
 * orientation.
 */
package net.daum.android.air.activity.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.friends.facebook.widget.LoginButton;
import net.daum.android.air.activity.friends.facebook.widget.ProfilePictureView;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.exception.AirHttpException;

public class FacebookLinkActivity extends BaseActivity {

  private static final boolean    TR_LOG               = false;                         // release
                                                                                        // 시에는
                                                                                        // 반드시
                                                                                        // false
                                                                                        // 꼭!!

  @SuppressWarnings("unused")
  private static final String     TAG                  = FacebookLinkActivity.class.getSimpleName();

  /**
   * Opened in a browser when the user confirms the dialog for an AUTHENTICATION_RETRY error.
   */
  private static final Uri        M_FACEBOOK_URL       = Uri.parse("http://m.facebook.com");
  /**
   * Checked with containsAll, so every listed name must be granted; any extra granted permissions
   * do not matter.
   */
  private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
  /**
   * All three must be granted for hasReadPermisions to return true; if any one is missing,
   * requestReadPermissions runs.
   */
  private static final List<String> READ_PERMISSIONS   = Arrays.asList("email", "user_birthday", "user_photos");
  private static final String     FILTER               = "mypeople";
  /**
   * Bundle key under which mPendingAnnounce is saved in onSaveInstanceState and read back in
   * onCreate.
   */
  private static final String     PENDING_ANNOUNCE_KEY = "pendingAnnounce";
  /**
   * Used for both read and publish permission requests; since it is not 1001, onActivityResult
   * forwards these results to uiHelper.
   */
  private static final int        REAUTH_ACTIVITY_CODE = 100;

  /**
   * True between onResume and onPause; onSessionStateChange skips everything except the
   * mIsDoingLogin update while this is false.
   */
  private boolean                 mIsResumed       = false;

  /**
   * Set while publish permissions are being requested, so that a later session change can continue
   * on to the publish screen.
   */
  private boolean                 mPendingAnnounce;

  /**
   * Created in onCreate with callback; each lifecycle method below forwards to it so the SDK
   * session follows this activity.
   */
  private UiLifecycleHelper       uiHelper;

  /**
   * Passed to uiHelper so that SDK session state changes are routed to onSessionStateChange.
   */
  private Session.StatusCallback  callback             = new Session.StatusCallback() {
                                                         @Override
                                                         public void call(final Session session, final SessionState state, final Exception exception) {
                                                           onSessionStateChange(session, state, exception);
                                                         }
                                                       };

  private LinearLayout            mSplashPanel;
  private LinearLayout             mUserInfoPanel;
  private ProfilePictureView      mProfilePictureView;
  private TextView                mUserNameView;
  /**
   * Spacer whose height interpolateMargin sets from session state and orientation.
   */
  private TextView                mBlankPanel;

  /**
   * True while the session is in the OPENING state; onResume uses it to call super.onResume(1)
   * once and then clears it.
   */
  private boolean                 mIsDoingLogin    = false;

  /**
   * Read from the "is_show_publish_after_login" extra; when true, a completed me request moves on
   * to showPublishActivity.
   */
  private boolean                 mIsShowPublishPopupAfterLogin;

  private boolean                 mIsFinishAfterLogin; // 로그인하고 나면 페친추천 등으로 이동하도록

  private LoginButton             mLoginButton;

  private TextView                mInviteMessage;



  /**
   * True when the profile still has to be fetched for the current session; makeMeRequest clears
   * it, and a closed session sets it again.
   */
  private boolean                 mIsNeedMeRequest;

  /**
   * If the active session already holds publish_actions, this opens FacebookPublishActivity
   * directly; otherwise it opens this screen with the publish flag so login and permissions come
   * first.
   */
  public static void invokePublishActivity(final BaseActivity activity) {
    // check publish
    if (hasPublishPermisions()) {
      Intent intent = new Intent();
      intent.setClass(activity, FacebookPublishActivity.class);
      activity.startActivity(intent, true);
    } else {
      // not read
      Intent i = new Intent(activity, FacebookLinkActivity.class);
      i.putExtra("is_show_publish_after_login", true);
      activity.startActivity(i, true);
    }
  }

  /**
   * Returns false when there is no active session or it is not opened, so a closed session never
   * counts as having publish permission.
   */
  public static boolean hasPublishPermisions() {
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      List<String> permissions = session.getPermissions();
      return permissions.containsAll(PUBLISH_PERMISSIONS);
    }
    return false;
  }

  /**
   * Same check as hasPublishPermisions, but against READ_PERMISSIONS.
   */
  public static boolean hasReadPermisions() {
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      List<String> permissions = session.getPermissions();
      return permissions.containsAll(READ_PERMISSIONS);
    }
    return false;
  }

  /**
   * Starts this screen without a result; with isFinishAfterLogin, the screen finishes once login
   * succeeds instead of staying on the user info panel.
   */
  public static void invokeActivity(BaseActivity activity, boolean isFinishAfterLogin) {
    // read
    Intent i = new Intent(activity, FacebookLinkActivity.class);
    if(isFinishAfterLogin) {
      i.putExtra("is_finish_after_login", true);
    }
    activity.startActivity(i, true);
  }

  /**
   * For callers that need the outcome: a login that ends with read permissions finishes this
   * screen with result code 2.
   */
  public static void invokeActivityForResult(Activity activity, boolean isFinishAfterLogin, int reqeustCode) {
    Intent i = new Intent(activity, FacebookLinkActivity.class);
    if(isFinishAfterLogin) {
      i.putExtra("is_finish_after_login", true);
    }
    activity.startActivityForResult(i, reqeustCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mIsShowPublishPopupAfterLogin = getIntent().getBooleanExtra("is_show_publish_after_login", false);
    mIsFinishAfterLogin = getIntent().getBooleanExtra("is_finish_after_login", false);

    // uiHelper must exist and get onCreate before any session callback can arrive, because it
    // restores the SDK session from savedInstanceState.
    uiHelper = new UiLifecycleHelper(this, callback);
    uiHelper.onCreate(savedInstanceState);

    setContentView(R.layout.facebook_link);

    ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout) findViewById(R.id.backgroundView);
    bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_bg));

    // TODO : Facebook에서 제공하는 LoginButton은 기본적으로 BgColor가 주어져 있어서 별개로 처리해보았습니다.

    mSplashPanel = (LinearLayout) findViewById(R.id.splash_panel);
    mInviteMessage = (TextView)findViewById(R.id.invite_message);
    mInviteMessage.setTextColor(AirCustomThemeManager.getInstance().getThemeColor(R.color.moretab_item_font_color));

    mUserInfoPanel = (LinearLayout) findViewById(R.id.user_info_panel);

    mProfilePictureView = (ProfilePictureView) findViewById(R.id.selection_profile_pic);
    mProfilePictureView.setCropped(true);

    mUserNameView = (TextView) findViewById(R.id.selection_user_name);
    mBlankPanel = (TextView) findViewById(R.id.blank_panel);

    mLoginButton = (LoginButton)findViewById(R.id.login_button);
    mLoginButton.setOnErrorListener(new LoginButton.OnErrorListener() {
      @Override
      public void onError(FacebookException error) {
        // Only authorization failures, or failures caused by AirHttpException, show the
        // weak-network toast; other errors are dropped here.
        if (error instanceof FacebookAuthorizationException || error.getCause() instanceof AirHttpException) {
          // 인증 error인 경우 대게가 network 연결이 원활하지 않거나
          // error.getCause() 검사 하지 않은 경우 대게가 권한설정에서 read/write를 제외했을 경우 이다..!!!
          AirToastManager.showToastMessageCustom(R.string.network_state_weak_message, Toast.LENGTH_SHORT);
          return;
        }
      }
    });
    // This callback does nothing; session changes from the button still reach onSessionStateChange
    // through uiHelper's callback.
    mLoginButton.setSessionStatusCallback(new Session.StatusCallback() {
      @Override
      public void call(Session session, SessionState state, Exception exception) {
      }
    });

    // The header title and the invite text depend on whether the screen was opened for publishing
    // or only for reading.
    if (mIsShowPublishPopupAfterLogin) {
      // 발행할려는 인증
      setHeaderTitle(R.string.facebook_link_title, 1);
      mInviteMessage.setText(R.string.facebook_invite_msg);
    } else {
      // read 인증
      setHeaderTitle(R.string.facebook_link_title_2, 1);
      mInviteMessage.setText(R.string.settings_comment_facebook);
    }

    // Restores a publish step that was pending when the activity was recreated.
    if (savedInstanceState != null) {
      mPendingAnnounce = savedInstanceState.getBoolean(PENDING_ANNOUNCE_KEY, false);
    }

    // Check orientation
    processOrientation(getResources().getConfiguration().orientation);

    // Chooses the first layout. An opened session with all read permissions shows user info and
    // fetches the profile. An opened session missing any read permission asks for them and shows
    // the splash. No session shows the splash and marks the profile as still to fetch.
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      if (!hasReadPermisions()) {
        mIsNeedMeRequest = true;
        requestReadPermissions(session);
        onSessionLayout(false);
      } else {
        makeMeRequest(session);
        onSessionLayout(true);
      }
    } else {
      mIsNeedMeRequest = true;
      onSessionLayout(false);
    }
    
    // When the screen was opened to finish after login and the session is only created or already
    // closed, a click on the login button is made in code so login starts with no user tap.
    if(mIsFinishAfterLogin && (SessionState.CREATED.equals(session.getState()) || session.isClosed())){
      mLoginButton.performClick();
    }
  }

  @Override
  protected void onResume() {
    // If the session was OPENING, the SDK login screen is returning, so the one-time
    // super.onResume(1) variant runs and the flag is cleared.
    if (mIsDoingLogin) {
      super.onResume(1);
      mIsDoingLogin = false;
    } else {
      super.onResume();
    }

    uiHelper.onResume();
    // Set after uiHelper.onResume; from here on, onSessionStateChange acts on session changes.
    mIsResumed = true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    uiHelper.onPause();
    // Until the next onResume, onSessionStateChange ignores session changes.
    mIsResumed = false;
  }
  
  // onActivityResult() need in LoginButton otherwise it doesn't work
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // 1001 is the request code showPublishActivity uses for FacebookPublishActivity. Every other
    // request code goes to uiHelper so the SDK can finish login and permission requests.
    if (requestCode == 1001) {
      // When the screen was opened for publishing, any result other than RESULT_CANCELED from the
      // publish screen ends this screen; a cancel keeps it open.
      if(mIsShowPublishPopupAfterLogin && resultCode != RESULT_CANCELED) {
        // 발행하려는 인증인 경우 발행완료/발행실패의 경우 이 액티비티를 종료
        finish();  
      }
    } else {
      uiHelper.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    uiHelper.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stores the pending publish step next to uiHelper's session state, so both survive
    // recreation.
    outState.putBoolean(PENDING_ANNOUNCE_KEY, mPendingAnnounce);
    uiHelper.onSaveInstanceState(outState);
  }

  /**
   * Clears mIsNeedMeRequest before the async request starts, so later state changes do not issue a
   * second me request while this one runs.
   */
  private void makeMeRequest(final Session session) {
    mIsNeedMeRequest = false;
    Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

      // Maps the account only if this request's session is still the active opened one, a user
      // came back, and no Facebook account is stored yet. If the mapping fails, a toast shows and
      // the profile is not filled in.
      @Override
      public void onCompleted(GraphUser user, Response response) {
        // 매핑! ===============>>
        // session이 바뀌었거나 Closed가 된 뒤에 이 콜백이 호출되면 매핑하지 않는다
        if (session == Session.getActiveSession() && session.isOpened() && (user != null)
            && (AirAccountManager.getInstance().getFacebookAccount() == null)) {
          // mapped stays false when mappingWithFacebookId throws, so an exception and a false
          // result both lead to the toast and the early return.
          boolean mapped = false;
          try {
            mapped = AirAuthManager.getInstance().mappingWithFacebookId(user.getId(), user.getName(), session.getAccessToken()).first;
          } catch (Exception e) {}
          if (!mapped) {
            AirToastManager.showToastMessageCustom(R.string.network_state_weak_message, Toast.LENGTH_SHORT);
            return;
          }
        }
        
        // Views are not touched once the activity is finishing. A response error opens the
        // handleError dialog instead of filling the profile.
        if (!isFinishing()) {
          if (response.getError() != null) {
            handleError(response.getError());
          } else if (user != null) {

            // After the profile picture and name are set, a publish-mode screen goes on to
            // showPublishActivity, and a finish-after-login screen returns result 2 and closes.
            mProfilePictureView.setProfileId(user.getId());
            mUserNameView.setText(user.getName());

            // 로그인 후 mPendingAnnounce 변수 값은 true 가 아니기 때문에
            // showPublishActivity 를 호출하지 않는다.
            // 그래서 로그인 상황에 따라 코드 수행이 분류되도록 코드를 구성함
            if (mIsShowPublishPopupAfterLogin) {
              // 발행하려는 인증인 경우
              showPublishActivity();
            } else if(mIsFinishAfterLogin) {
              setResult(2);
              finish();
            }
          }
        }
      }
    });
    request.executeAsync();
  }

  /**
   * Clears mPendingAnnounce, then either asks for publish_actions, setting the flag again so the
   * session callback can return here after the grant, or starts FacebookPublishActivity with
   * request code 1001. Without an opened session it only clears the flag.
   */
  private void showPublishActivity() {
    mPendingAnnounce = false;
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened()) {
      // publish
      List<String> permissions = session.getPermissions();
      if (!permissions.containsAll(PUBLISH_PERMISSIONS)) {
        mPendingAnnounce = true;
        requestPublishPermissions(session);
      } else {
        Intent intent = new Intent();
        intent.setClass(this, FacebookPublishActivity.class);
        startActivityForResult(intent, 1001);
      }
    }
  }

  /**
   * Requests PUBLISH_PERMISSIONS with friends as the default audience. The reply comes back under
   * REAUTH_ACTIVITY_CODE through uiHelper and then the session callback. An exception from the
   * request is swallowed, and the screen stays as it is.
   */
  private void requestPublishPermissions(Session session) {
    if (session != null) {
      Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PUBLISH_PERMISSIONS)
        .setDefaultAudience(SessionDefaultAudience.FRIENDS).setRequestCode(REAUTH_ACTIVITY_CODE);

      try {
        session.requestNewPublishPermissions(newPermissionsRequest);
      } catch (Exception e) {}
    }
  }

  /**
   * Same as requestPublishPermissions, but requests READ_PERMISSIONS through
   * requestNewReadPermissions.
   */
  private void requestReadPermissions(Session session) {
    if (session != null) {
      Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, READ_PERMISSIONS)
        .setDefaultAudience(SessionDefaultAudience.FRIENDS).setRequestCode(REAUTH_ACTIVITY_CODE);
      try {
        session.requestNewReadPermissions(newPermissionsRequest);
      } catch (Exception e) {}
    }
  }

  /**
   * Builds one dialog from the error category. listener stays null for categories with no
   * follow-up action, so the button only closes the dialog.
   */
  private void handleError(FacebookRequestError error) {

    DialogInterface.OnClickListener listener = null;
    String dialogBody = null;

    if (error == null) {
      dialogBody = getString(R.string.error_dialog_default_text);
    } else {
      switch (error.getCategory()) {
      case AUTHENTICATION_RETRY:
        // tell the user what happened by getting the message id
        String userAction = (error.shouldNotifyUser()) ? "" : getString(error.getUserActionMessageId());
        dialogBody = getString(R.string.error_authentication_retry, userAction);
        listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(Intent.ACTION_VIEW, M_FACEBOOK_URL);
            startActivity(intent);
          }
        };
        break;
      case AUTHENTICATION_REOPEN_SESSION:
        // release the mapping and close the session.
        dialogBody = getString(R.string.error_authentication_reopen);
        listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Releasing the mapping and closing the session run off the main thread; any exception
            // leaves isResult false.
            new AsyncTask<Void, Void, Boolean>() {
              @Override
              protected Boolean doInBackground(Void... params) {
                boolean isResult = false;
                try {
                  AirAuthManager.getInstance().releaseWithFacebookId(false);
                  Session session = Session.getActiveSession();
                  if (session != null) {
                    session.closeAndClearTokenInformation();
                  }
                  isResult = true;
                } catch (Exception e) {}

                return isResult;
              }
            }.execute();
          }
        };
        break;
      case PERMISSION:
        // request the publish permission
        dialogBody = getString(R.string.error_permission);
        listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Marks the publish step as pending before asking, so that after the grant
            // onSessionStateChange can go on to publishing.
            mPendingAnnounce = true;
            requestPublishPermissions(Session.getActiveSession());
          }
        };
        break;
      // Server and throttling errors share the try-again message; bad request, client, other and
      // any unlisted category all use the network message.
      case SERVER:
      case THROTTLING:
        // this is usually temporary, ask the user to try again
        dialogBody = getString(R.string.error_server);
        break;
      case BAD_REQUEST:
        dialogBody = getString(R.string.error_message_network);
        break;
      case OTHER:
      case CLIENT:
      default:
        dialogBody = getString(R.string.error_message_network);
        break;
      }
    }

    // show the dialog
    new AlertDialog.Builder(this).setPositiveButton(R.string.error_dialog_button_text, listener).setTitle(
                                                                                                         R.string.error_title_network).setMessage(dialogBody)
      .show();
  }

  /**
   * mIsDoingLogin follows the OPENING state even while paused; everything after it runs only while
   * the activity is resumed.
   */
  private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    if (state.equals(SessionState.OPENING)) {
      mIsDoingLogin = true;
    } else {
      mIsDoingLogin = false;
    }

    if (mIsResumed) {
      if (session != null && session.isOpened()) {
        // An opened session reported with a cancel exception means the user turned down the extra
        // permissions, so nothing changes.
        if (exception != null && exception instanceof FacebookOperationCanceledException) { // 권한
                                                                                            // 부여를
                                                                                            // 하지
                                                                                            // 않고
                                                                                            // 취소하는
                                                                                            // 경우
          return;
        }

        // With read permissions and finish-after-login, the profile is fetched if needed, then
        // result 2 and finish follow at once, without waiting for the async request. Otherwise the
        // user info layout shows, and then either the profile is fetched or a pending publish
        // resumes.
        if (hasReadPermisions()) {
          if(mIsFinishAfterLogin) {
            // Session이 Opened인 경우 makeMeRequest()를 호출함
            if(mIsNeedMeRequest) {
              makeMeRequest(session);
            }
            setResult(2);
            finish();
          } else {
            onSessionLayout(true);

            // pendingAnnounce 변수의 참 거짓에 따라 코드 분기 처리
            if (mIsNeedMeRequest) {
              makeMeRequest(session);
            } else {
              // A pending publish continues only when the screen was opened for publishing,
              // because mPendingAnnounce can also come back from saved state.
              if (mPendingAnnounce) {
                // mPendingAnnounce 는 액티비티의 onSaveInstanceState() 에서 설정해 주기 때문에
                // 어플 종료 후 다시 시작할 경우 처리되지 않도록 mIsShowPublishPopupAfterLogin 상태로 한번 더 체크함
                if(mIsShowPublishPopupAfterLogin) {
                  showPublishActivity();  
                }
              }
            }
          }
        } else {
          // An opened session that still lacks any read permission asks again; the next state
          // change comes back into this method.
          requestReadPermissions(session);
        }
      } else {
        // A null or not-opened session shows the splash and marks the profile as needing a fetch
        // after the next login.
        onSessionLayout(false);
        mIsNeedMeRequest = true;
      }
    }
  }

  /**
   * The spacer height is updated first. Both branches give the button the same size dimensions;
   * only its background, text colour and label differ.
   */
  private void onSessionLayout(boolean opened) {
    interpolateMargin(opened, getResources().getConfiguration().orientation);
    if(opened){
      mSplashPanel.setVisibility(View.GONE);
      mUserInfoPanel.setVisibility(View.VISIBLE);
      mLoginButton.setBackgroundResource(R.drawable.setting_btn_logout);
      mLoginButton.setTextColor(getResources().getColor(R.color.com_facebook_loginview_logout_text_color));
      mLoginButton.setText(getResources().getString(R.string.com_facebook_loginview_log_out_button));
      mLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.com_facebook_loginview_text_size));
      mLoginButton.setWidth(getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_width));
      mLoginButton.setHeight(getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_height));
    }else{
      // Clears the profile id and name so a later login never shows the previous user's picture or
      // name.
      mProfilePictureView.setProfileId(null);
      mUserNameView.setText(null);
      mUserInfoPanel.setVisibility(View.GONE);
      mSplashPanel.setVisibility(View.VISIBLE);
      
      mLoginButton.setBackgroundResource(R.drawable.layerlist_facebook_button_bg);
      mLoginButton.setTextColor(getResources().getColor(R.color.com_facebook_loginview_text_color));
      mLoginButton.setText(getResources().getString(R.string.com_facebook_loginview_log_in_button));
      mLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.com_facebook_loginview_text_size));
      mLoginButton.setWidth(getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_width));
      mLoginButton.setHeight(getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_height));
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Applies only the orientation-dependent margins again on a configuration change.
    super.onConfigurationChanged(newConfig);
    processOrientation(newConfig.orientation);
  }

  /**
   * Reads the session state itself, so it can run from onCreate and onConfigurationChanged. It
   * sets the spacer height, then the invite message's top margin, keeping the left, right and
   * bottom margins as they are.
   */
  private void processOrientation(int orientation) {
    Session session = Session.getActiveSession();
    boolean isOpened = (session != null && session.isOpened()) ? true : false;

    interpolateMargin(isOpened, orientation);
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // get bottom margin for set inviuteMessage's margin top
      LinearLayout.LayoutParams margin_btn4 = (LinearLayout.LayoutParams) mInviteMessage.getLayoutParams();
      margin_btn4.setMargins(margin_btn4.leftMargin // invite message left margin
                             , getResources().getDimensionPixelOffset(R.dimen.facebook_link_invitemessage_margin_top_landscape) // top margin
                             , margin_btn4.rightMargin // invite message right margin
                             , margin_btn4.bottomMargin);
      mInviteMessage.setLayoutParams(margin_btn4);
    } else {
      // set Portrait
      // get bottom margin for set inviuteMessage's margin top
      LinearLayout.LayoutParams margin_btn4 = (LinearLayout.LayoutParams) mInviteMessage.getLayoutParams();
      margin_btn4.setMargins(margin_btn4.leftMargin // invite message left margin
                             , getResources().getDimensionPixelOffset(R.dimen.facebook_link_invitemessage_margin_top_portrait) // top margin
                             , margin_btn4.rightMargin // invite message right margin
                             , margin_btn4.bottomMargin);
      mInviteMessage.setLayoutParams(margin_btn4);
    }
  }

  /**
   * session이 열렸는지에 따른 splash 높이를 margin에 적용하도록 한다.
   *
   * @param isSessionOpened
   * @param orientation
   */
  private void interpolateMargin(final boolean isSessionOpened, int orientation) {
    // Picks one of four dimensions from opened or closed session and landscape or not. For
    // example, a closed session in portrait uses facebook_link_splash_margin_bottom_portrait. Any
    // orientation other than landscape takes the portrait value.
    final int hId;

    if (isSessionOpened) {
      // session opened
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        hId = R.dimen.facebook_link_userinfo_margin_bottom_landscape;
      } else {
        hId = R.dimen.facebook_link_userinfo_margin_bottom_portrait;
      }
    } else {
      // session closed
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        hId = R.dimen.facebook_link_splash_margin_bottom_landscape;
      } else {
        hId = R.dimen.facebook_link_splash_margin_bottom_portrait;
      }
    }

    int h = getResources().getDimensionPixelSize(hId);
    // The dimension, converted to whole pixels by getDimensionPixelSize, becomes the spacer's
    // height.
    mBlankPanel.getLayoutParams().height = h;
  }

}
