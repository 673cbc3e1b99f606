// Stand-in for the Facebook SDK's Session: sign-in is not available here, so a session is created but never opens; opening it fails with FacebookAuthorizationException.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }

        /**
         * Audience and request code are dropped in this stub, whereas the SDK keeps them for the
         * permission request.
         */
        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            return this;
        }
    }

    private static Session sActiveSession;

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Tries to sign in: the attempt always fails and the session ends CLOSED_LOGIN_FAILED. Returns null (not opened). */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session;
        synchronized (Session.class) {
            if (sActiveSession == null) {
                sActiveSession = new Session(activity);
            }
            session = sActiveSession;
        }
        session.postState(SessionState.CLOSED_LOGIN_FAILED,
                new FacebookAuthorizationException("Facebook sign-in is not available"), callback);
        return null;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return false;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return null;
    }

    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    /**
     * This stub only posts CLOSED to the callbacks, whereas the SDK also clears its cached token
     * information.
     */
    public void closeAndClearTokenInformation() {
        if (!isClosed()) {
            postState(SessionState.CLOSED, null, null);
        }
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        throw new UnsupportedOperationException("Session is not open");
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        throw new UnsupportedOperationException("Session is not open");
    }

    public void addCallback(StatusCallback callback) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void removeCallback(StatusCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    // Sets the state and tells the callbacks on the main thread, as the SDK does.
    private void postState(final SessionState state, final Exception exception, final StatusCallback extra) {
        mState = state;
        final List<StatusCallback> callbacks;
        synchronized (mCallbacks) {
            callbacks = new ArrayList<StatusCallback>(mCallbacks);
        }
        if (extra != null) {
            callbacks.add(extra);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }
}
