/*
 * Both listeners are read when the session reports, not when the button is built, so they may be
 * set at any time before that.
 */
package net.daum.android.air.activity.friends.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Facebook login/logout button. A tap signs out of an open session, else opens the active session;
 * the outcome goes to the session status callback, and a failure to the error listener too.
 */
public class LoginButton extends Button {

    public interface OnErrorListener {
        public void onError(FacebookException error);
    }

    private OnErrorListener mOnErrorListener;
    private Session.StatusCallback mSessionStatusCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                // An open session is closed and its token cleared, and this tap opens nothing.
                if (session != null && session.isOpened()) {
                    session.closeAndClearTokenInformation();
                    return;
                }
                // The cast needs the button to sit in an Activity; true lets the login UI appear
                // when no cached token can be used.
                Session.openActiveSession((Activity) getContext(), true, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // Only FacebookException failures reach the error listener, and they reach
                        // it before the status callback; other exceptions go to the status
                        // callback alone.
                        if (exception instanceof FacebookException && mOnErrorListener != null) {
                            mOnErrorListener.onError((FacebookException) exception);
                        }
                        // Every state change is forwarded, both openings and failures.
                        if (mSessionStatusCallback != null) {
                            mSessionStatusCallback.call(session, state, exception);
                        }
                    }
                });
            }
        });
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        mSessionStatusCallback = callback;
    }
}
