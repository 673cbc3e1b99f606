// Stand-in for the Facebook SDK's Request: the Graph API cannot be reached here, so every request completes with an error response and no user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

public class Request {

    public interface Callback {
        public void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        public void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        public void onCompleted(List<GraphUser> users, Response response);
    }

    private final String mGraphPath;
    private final Callback mCallback;

    /**
     * Session, parameters and HTTP method are ignored in this stub, whereas the SDK's Request uses
     * them to build and send the Graph call.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mGraphPath = graphPath;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, callback == null ? null : new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted(null, response);
            }
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, callback == null ? null : new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted(null, response);
            }
        });
    }

    public Response executeAndWait() {
        Response response = new Response(new FacebookRequestError(-1, null,
                "Facebook is not available: " + mGraphPath));
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
        return response;
    }

    /** Completes later on the main thread, as the SDK does. */
    public void executeAsync() {
        // The SDK's executeAsync returns a RequestAsyncTask, whereas this stub returns nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }
}
