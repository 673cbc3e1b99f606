/*
 * Only RequestsDialogBuilder can create the dialog. It checks that the session is open, copies the
 * parameters with the access token added, and builds the request URL. Once shown, the dialog loads
 * that URL in a WebView whose client watches for the success and cancel redirects. A result,
 * server error, load error or cancel all pass through complete, which tells the listener at most
 * once and then dismisses.
 */
package net.daum.android.air.activity.friends.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.Session;

/**
 * Facebook web dialog: shows the dialog page and reports its redirect once, as the result values
 * or as an error (a cancel is a FacebookOperationCanceledException).
 */
public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        public void onComplete(Bundle values, FacebookException error);
    }

    private static final String REDIRECT_URI = "fbconnect://success";
    private static final String CANCEL_URI = "fbconnect://cancel";

    private final String mUrl;
    private OnCompleteListener mListener;
    /**
     * Set by the first completion; later redirects, errors or cancels only dismiss again.
     */
    private boolean mCompleted;

    private WebDialog(Context context, String url) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mUrl = url;
        // Both the back key and the cancel redirect arrive here through cancel().
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(REDIRECT_URI)) {
                    // Only the part after the success prefix is parsed, so the values come from
                    // its query or fragment.
                    Bundle values = parseValues(url.substring(REDIRECT_URI.length()));
                    // The error name falls back to error_type; only a reply with neither a name
                    // nor an error_code counts as success.
                    String error = values.getString("error") != null ? values.getString("error") : values.getString("error_type");
                    String code = values.getString("error_code");
                    if (error == null && code == null) {
                        complete(values, null);
                    } else if ("access_denied".equals(error)) {
                        complete(null, new FacebookOperationCanceledException(error));
                    } else {
                        String message = values.getString("error_msg");
                        // A reply with an error name but no code gets code -1.
                        int errorCode = code == null ? -1 : Integer.parseInt(code);
                        complete(null, new FacebookServiceException(new FacebookRequestError(errorCode, error, message), message));
                    }
                    // Returning true keeps the WebView from loading the fbconnect scheme itself.
                    return true;
                }
                if (url.startsWith(CANCEL_URI)) {
                    cancel();
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any page load failure ends the dialog, with only the platform's description as
                // the message.
                complete(null, new FacebookException(description));
            }
        });
        webView.loadUrl(mUrl);
        setContentView(webView);
    }

    private void complete(Bundle values, FacebookException error) {
        if (!mCompleted) {
            mCompleted = true;
            if (mListener != null) {
                mListener.onComplete(values, error);
            }
        }
        dismiss();
    }

    // The redirect carries its values as a query or a fragment.
    private static Bundle parseValues(String query) {
        Bundle values = new Bundle();
        // Example: "?a=1#b=2" becomes "&a=1&b=2", which splits into "", "a=1" and "b=2"; the empty
        // piece has no '=' and is skipped.
        for (String pair : query.replace('#', '&').replace('?', '&').split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 also drops pieces with an empty key such as "=x"; a repeated key keeps its
            // last value.
            if (eq > 0) {
                values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    /**
     * App request (invite) dialog; needs an open session.
     */
    public static class RequestsDialogBuilder {

        private final Context mContext;
        private final Bundle mParameters;
        private OnCompleteListener mListener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            if (session == null || !session.isOpened()) {
                throw new FacebookException("Attempted to use a Session that was not open.");
            }
            mContext = context;
            // Copying keeps the caller's bundle free of the added access token.
            mParameters = new Bundle(parameters);
            mParameters.putString("access_token", session.getAccessToken());
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            Uri.Builder uri = Uri.parse("https://m.facebook.com/dialog/apprequests").buildUpon()
                    .appendQueryParameter("display", "touch")
                    .appendQueryParameter("redirect_uri", REDIRECT_URI);
            // Each value is read with getString, so a value that is not a String reads as null.
            for (String key : mParameters.keySet()) {
                uri.appendQueryParameter(key, mParameters.getString(key));
            }
            WebDialog dialog = new WebDialog(mContext, uri.build().toString());
            // The constructor is private and there is no public setter, so the builder sets the
            // field directly with the listener it holds at build time.
            dialog.mListener = mListener;
            return dialog;
        }
    }
}
