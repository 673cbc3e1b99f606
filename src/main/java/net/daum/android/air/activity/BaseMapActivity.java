package net.daum.android.air.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;

public class BaseMapActivity extends Activity {
	
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";
	private static final String TAG = BaseActivity.class.getSimpleName();
	
	private ProgressDialog progressDialog = null;
	private ProgressThread progressThread = null;
	private String busyMessage;
	private Handler handler;

	/**
	 * Button flags are distinct bits, so several can be combined with | in one argument.
	 */
	public static interface TITLESTYLE {
		int NONE = 0;
		int BACK_BUTTON = 1;
		int SETTING_BUTTON = 2;
		int LEFT_BUTTON = 4;
		int RIGHT_BUTTON = 8;
	}
	private boolean mUsingLaunchManager;
	protected boolean isMainActivityForLaunch = false;
	// 화면의 가로세로를 설정.
	protected int mLayoutOrientation = Configuration.ORIENTATION_UNDEFINED;
	// 테마 매니저.
	protected AirCustomThemeManager mThemeManager = AirCustomThemeManager.getInstance();

	// 화면 맞추기 여부를 설정.
	private boolean bOrientationLock = false;

	// Pause 상태 여부.
	private boolean isPause = true;

	/**
	 * Message Popup을 출력한다.
	 * @param Title
	 * @param Message
	 */
	public void showMessage(int Title, int Message) {
		showMessage(getResources().getString(Title), getResources().getString(Message), this);
	}

	public void showMessage(int Title, int Message, Context context) {
		showMessage(getResources().getString(Title), getResources().getString(Message), context);
	}

	public void showMessage(String Title, String Message) {
		commonShowMessage(Title, Message, this);
	}

	public void showMessage(String Title, String Message, Context context) {
		commonShowMessage(Title, Message, context);
	}

	private void commonShowMessage(String title, String message, Context context) {
		// Only the extras refer to the given context; the popup is always started from this
		// activity.
		Intent intent = new Intent(context, MessagePopup.class);
		intent.putExtra("message_popup_title", title);
		intent.putExtra("message_popup_message", message);
		intent.putExtra("message_popup_buttontype", 0);
		startActivity(intent);
	}

	/**
	 * Busy를 시작한다.
	 * @param nMessageid Message ids
	 * @return
	 */
	public ProgressDialog beginBusy(int nMessageid) {
		return beginBusy(getResources().getString(nMessageid), null);
	}
	// 위 beginBusy 함수와 keyListener를 사용한다는 점에서만 차이가 있다.
	public ProgressDialog beginBusy(int nMessageid, DialogInterface.OnKeyListener keyListener) {
		return beginBusy(getResources().getString(nMessageid), keyListener);
	}
	
	/**
	 * Busy를 시작한다.
	 * @param message 메세지
	 * @return
	 */
	@Deprecated
	public ProgressDialog beginBusy(String message) {
		// Busy가 시작될 때 키 리스너를 사용하지 않는다. 즉, 뒤로가기 키에 반응하지 않는다.
		return beginBusy(message, null);
	}

	// 위 beginBusy 함수와 keyListener를 사용한다는 점에서만 차이가 있다.
	public ProgressDialog beginBusy(String message, DialogInterface.OnKeyListener keyListener) {
		// Stops any earlier busy thread and dismisses its dialog right away, so only one busy
		// dialog is tracked at a time.
		endBusy();
		hideDialog();
		
		busyMessage = message;
		// Created on the calling thread, so the thread's end message runs hideDialog back on the
		// UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages from an earlier busy thread whose handler has been replaced are ignored.
				if (BaseMapActivity.this.handler == this) {
					hideDialog();
				}
			}
		};
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		
		progressThread = new ProgressThread(handler);
		progressThread.start();

		// The dialog is shown before its layout is set; findViewById on the dialog returns the
		// message view only after setContentView below.
		progressDialog.show();
		progressDialog.setContentView(R.layout.popup_busy);
		TextView progressMessage = (TextView) progressDialog.findViewById(R.id.progressPopup_message);
		progressMessage.setText(busyMessage);
		
		// 키 리스너가 있을 경우 키 리스너를 사용하고, 취소되면 Busy를 멈춘다.
		if (keyListener != null) {
			progressDialog.setOnKeyListener(keyListener);
			// Cancelling the dialog stops the busy thread, which then removes the dialog through
			// the handler.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					endBusy();
				}
			});
		} else {
			// 뒤로가기 키를 막는다.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consumes only the back key, so the dialog cannot be cancelled by it; other
					// keys pass through.
					return (keyCode == KeyEvent.KEYCODE_BACK);
				}
			});
		}
		return progressDialog;
	}	
	
	/**
	 * Does not dismiss anything itself: the thread notices the change within about 100 ms and the
	 * handler hides the dialog.
	 */
	public void endBusy() {
		if (progressThread != null) {
			progressThread.setState(ProgressThread.STATE_DONE);
		}
	}
	
	private void hideDialog() {
		if (progressDialog != null) {
			try {
				// Exceptions from dismiss are ignored; both references are cleared either way, so
				// a later endBusy does nothing.
				progressDialog.dismiss();
			} catch (Exception e) {}
			endBusy();
			progressDialog = null;
			progressThread = null;
		}
	}	
	
	/**
	 * Busy 상태가 끝날 때까지 대기하다가, 끝나면 핸들러에 알린다.
	 */
	private class ProgressThread extends Thread {
        // Class constants defining state of the thread
        final static int STATE_DONE = 0;
        final static int STATE_RUNNING = 1;

        Handler handler;
        volatile int state = STATE_RUNNING;

        // Constructor with an argument that specifies Handler on main thread
        // to which messages will be sent by this thread.

        ProgressThread(Handler h) {
            handler = h;
        }

        // Waits until the state is no longer STATE_RUNNING, then sends
        // a message to the Handler on the main UI thread.

        public void run() {
        	// An interrupt does not end the loop; only setState with a value other than
        	// STATE_RUNNING does.
        	while (state == STATE_RUNNING) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Just catch the InterruptedException but do nothing.
                }
            }
            // The handler ignores the message contents; only the arrival matters.
            handler.sendEmptyMessage(state);
        }

        /**
         * Sets the current state for the thread,
         * used to stop the thread.  If the thread's
         * state is set to STATE_DONE then it
         * will stop executing.
         *
         * @param state the new state of the thread
         *
         * @see ProgressThread#STATE_DONE
         * @see ProgressThread#STATE_RUNNING
         */
        public void setState(int state) {
            this.state = state;
        }
    }

	/**
	 * Has an effect only if called before super.onCreate, where the saved orientation preference
	 * is applied.
	 */
	protected void setOrientationLock() {
		bOrientationLock = true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any setContentView, so subclasses set their layout after calling
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 서브 액티비티와 메인 액티비티를 구분한다.
        setUsingLaunchManager(getParent() == null);
        
		// 조건이 맞는 경우에만, 화면 방향을 설정.
		if (!bOrientationLock) {
			// Preference 1 is portrait, 2 is landscape; 0 and any other value leave the
			// orientation unspecified.
			switch (AirPreferenceManager.getInstance().getLockedOrientation()) {
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);  
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default :
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);  
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		hideDialog();
		super.onDestroy();
        
		
        // Reported only on a real finish, not when the activity is recreated after a configuration
        // change.
        if (isFinishing() && mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchDestroy(isMainActivityForLaunch);
        }
        
        // memory 검사, Destroy 이전에  BackgroundDrawable을 모두 초기화 한다. 
        nullViewDrawablesRecursive(mMainView);
        mMainView =null;
	}
    /*
     *  memory 검사, BackgroundDrawable 을 초기화 한다.
     */
	private void nullViewDrawablesRecursive(View view) {
	   	if (view != null) {    		
    		try {
	    		// Leaf views fail this cast; the exception is swallowed and only their own
	    		// drawables are cleared below.
	    		ViewGroup viewGroup = (ViewGroup) view;
	    	    int childCount = viewGroup.getChildCount();
	    	    // Children are cleared before removeAllViews detaches them.
	    	    for (int index = 0; index < childCount; index++) {
	    	      View viewChild = viewGroup.getChildAt(index);
	    	      nullViewDrawablesRecursive(viewChild);
	    	    }
	
	    		// Groups that refuse removeAllViews throw here; the exception is ignored and the
	    		// group's drawable is still cleared.
	    		viewGroup.removeAllViews();
    		} catch (Exception e) {}
    		nullViewDrawable(view);
    	}
    }
   	private void nullViewDrawable(View view) {
        try {
        	view.setBackgroundDrawable(null);
        } catch (Exception e) {
        }
        try {
        	// Views that are not ImageViews throw on the cast, which is ignored.
        	ImageView imageView = (ImageView)view;
        	imageView.setImageDrawable(null);
        } catch (Exception e) {
        }		    		
   	}
   	
   	private View mMainView;
   	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
      	// memory 검사, 해제를 위해 메인 뷰를 내부에 저장 하여 둔다.
    	mMainView = findViewById(android.R.id.content);
	}	
   	
	
	@Override
	protected void onStop() {
		super.onStop();
		
        if (mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchStop();        	
        }
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so back presses are accepted as soon as the activity resumes.
		isPause = false;
		
		super.onResume();

        if (mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchResume(0, getIntent());
        }
        
	}
	
	@Override
	protected void onPause() {
		isPause = true;
		
		// The busy dialog does not survive a pause; callers need to start it again after resuming.
		hideDialog();
		
		super.onPause();
        if (mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchPause(isMainActivityForLaunch);        	
        }
	}
	
	public final void setUsingLaunchManager(boolean bUsingLaunchManager) {
	    mUsingLaunchManager = bUsingLaunchManager;
	}
	
	/**
	 * 핸들 방향이 바뀌었을 때 처리를 해야 된다
	 * @param bLand
	 */
	protected void handleOrientation(boolean bLand) {
		// 세로/가로 모드마다 변경 실행
	}
	
	/**
	 * Application Configuration Listener 클래스
	 *
	 */
	protected class ConfigurationListener implements AirApplication.AirConfigurationListener {
		public ConfigurationListener(){
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			// Any orientation other than landscape, including undefined, is treated as portrait.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				handleOrientation(true);
			}
			else {
				handleOrientation(false);
			}
		}
	}

	
	/**
	 * 일반적인 노티를 제공할 경우 사용하기 위한 메소드들
	 * @param title
	 */
	protected void setHeaderTitle(CharSequence title) {
		setHeaderTitle(title, TITLESTYLE.NONE);
	}

	protected void setHeaderTitle(int title) {
		setHeaderTitle(getResources().getString(title), TITLESTYLE.NONE);
	}
	
	protected void setHeaderTitle(int title, int titleFg) {
		setHeaderTitle(getResources().getString(title), titleFg);
	}
	/**
	 * 공통 타이틀을 설정한다.
	 * @param title
	 * @param addFg
	 */
	protected void setHeaderTitle(CharSequence title, int addFg) {
		// Views are looked up from the decor view, so the title views can be anywhere in the
		// window.
		findViewByIdWithBackground(R.id.titleLayout, R.drawable.theme_common_title_bg);

		// 타이틀 설정하기.
		TextView textTitle = findViewByIdWithTextColorState(R.id.caption_field, R.color.theme_common_title_text_color);
		textTitle.setText(title);
		
		// 뒤로가기가 표시되어야 하는 경우
		if (checkFlag(addFg, TITLESTYLE.BACK_BUTTON)) {
			TextView backButton = (TextView) findViewByIdWithBackground(R.id.back_button, R.drawable.theme_common_title_back_button_bg);
			backButton.setVisibility(View.VISIBLE);
			
			// The back button always just finishes this activity.
			setFinishButtonListener(backButton);
		}
		// 설정이 표시되어야 하는 경우.
		if (checkFlag(addFg, TITLESTYLE.SETTING_BUTTON)) {
			TextView setButton = (TextView) findViewByIdWithBackground(R.id.setting_button, R.drawable.theme_common_title_setting_button_bg);
			setButton.setVisibility(View.VISIBLE);
		}
			
		// LEFT버튼
		if (checkFlag(addFg, TITLESTYLE.LEFT_BUTTON)) {
			// A new rule list is built for each button.
			ArrayList<AirCustomThemeManager.ThemeSetRule> lArray = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
			lArray.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
			lArray.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
			
			TextView leftButton = (TextView) findViewByIdWithRules(R.id.left_button, lArray);
			leftButton.setVisibility(View.VISIBLE);
		}
		
		// Right 버튼이다.
		if (checkFlag(addFg, TITLESTYLE.RIGHT_BUTTON)) {
			ArrayList<AirCustomThemeManager.ThemeSetRule> lArray = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
			lArray.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
			lArray.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
			
			TextView rightButton = (TextView) findViewByIdWithRules(R.id.right_button, lArray);
			rightButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 공통 타이틀의 버튼에 텍스트를 설정한다.
	 * @param lFlag
	 * @param resource
	 */
	protected void setHeaderButtonText(int lFlag, int resource) {
		// If both flags are given, both buttons get the same text.
		if (checkFlag(lFlag, TITLESTYLE.LEFT_BUTTON)) {
			TextView left = (TextView) findViewById(R.id.left_button);
			left.setText(resource);
		}

		if (checkFlag(lFlag, TITLESTYLE.RIGHT_BUTTON)) {
			TextView right = (TextView) findViewById(R.id.right_button);
			right.setText(resource);
		}
	}

	/**
	 * 플래그를 확인한다.
	 * @param srcFlag
	 * @param targetFlag
	 * @return
	 */
	private static boolean checkFlag(int srcFlag, int targetFlag) {
		// True only when every bit of targetFlag is set. For example, with addFg = BACK_BUTTON |
		// RIGHT_BUTTON = 9, 9 & 8 == 8 is true and 9 & 2 == 0 is false.
		return (srcFlag & targetFlag) == targetFlag;
	}

    /**
     * 종료하는 버튼을 바인딩한다.
     * @param button
     */
    protected void setFinishButtonListener(View button) {
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	finish();
                }
            });
        }
    }
    
	/**
	 * 특정 뷰를 찾는다. backgroundResId에 디폴트 이미지를 설정한다.
	 * @param id
	 * @param backgroundResId
	 * @return 찾는 뷰.
	 */
	protected View findViewByIdWithBackground(int id, int backgroundResId) {
		return findViewByIdWithBackground(getWindow().getDecorView(), id, backgroundResId);
	}

	/**
	 * 다른 뷰로부터 subview를 찾아야 할 경우에 사용한다. backgroundResId에 디폴트 이미지를 설정한다.
	 * @param parent
	 * @param id
	 * @param backgroundResId
	 * @return 찾는 뷰.
	 */
	protected View findViewByIdWithBackground(View parent, int id, int backgroundResId) {
		return mThemeManager.findViewByIdWithBackground(parent, id, backgroundResId);
	}

	/**
	 * 특정 뷰를 찾는다. 텍스트 색상을 상태에 따라 설정한다.
	 * @param id
	 * @param enabledColorId
	 * @return
	 */
	protected TextView findViewByIdWithTextColorState(int id, int enabledColorId) {
		return findViewByIdWithTextColorState(getWindow().getDecorView(), id, enabledColorId);
	}

	/**
	 * 다른 뷰로부터 subview를 찾아야 할 경우에 사용한다.
	 * @param parent
	 * @param id
	 * @param enabledColorId
	 * @return
	 */
	protected TextView findViewByIdWithTextColorState(View parent, int id, int enabledColorId) {
		return mThemeManager.findViewByIdWithTextColorState(parent, id, enabledColorId);
	}

	/**
	 * 특정 뷰를 찾는다. 텍스트 색상을 상태에 따라 설정한다.
	 * @param id
	 * @param enabledColorId
	 * @param disabledColorId
	 * @return
	 */
	protected TextView findViewByIdWithTextColorState(int id, int enabledColorId, int disabledColorId) {
		return findViewByIdWithTextColorState(getWindow().getDecorView(), id, enabledColorId,disabledColorId);
	}

	/**
	 * 다른 뷰로부터 subview를 찾아야 할 경우에 사용한다.
	 * @param parent
	 * @param id
	 * @param enabledColorId
	 * @param disabledColorId
	 * @return
	 */
	protected TextView findViewByIdWithTextColorState(View parent, int id, int enabledColorId, int disabledColorId) {
		return mThemeManager.findViewByIdWithTextColorState(parent, id, enabledColorId,disabledColorId);
	}
	/**
	 * 뷰를 찾는다. rule에 의해서, background와 text color를 설정한다.
	 * @param id
	 * @param rules
	 * @return
	 */
	protected View findViewByIdWithRules(int id, ArrayList<AirCustomThemeManager.ThemeSetRule> rules) {
		return findViewByIdWithRules(getWindow().getDecorView(), id, rules);
	}

	/**
	 * 다른 뷰로부터 subview를 찾아야 할 경우에 사용한다. 
	 * @param parent
	 * @param id
	 * @param rules
	 * @return
	 */
	protected View findViewByIdWithRules(View parent, int id, ArrayList<AirCustomThemeManager.ThemeSetRule> rules) {
		return mThemeManager.findViewByIdWithRules(parent, id, rules);
	}

	@Override
	public void onBackPressed() {

		// isPause starts true, so on these SDK levels back is also ignored before the first
		// onResume.
		if ((AirDeviceManager.getInstance().getSDKVersion() > Build.VERSION_CODES.HONEYCOMB)&&isPause){ // Pause 일 때는 무시한다.
			return;
		}
		super.onBackPressed();
	}
}
