/*
 * Shows the user's daily fortune inside an inflated layout and keeps the last fetched page and
 * fortune ID as files in the app cache directory. On inflation, initializeData either renders the
 * cached page or starts GetMyFortuneTask. The task checks connectivity, obtains a login cookie if
 * none is stored, asks the server for the user's fortune ID, downloads the detail page, extracts
 * one table cell as HTML and writes the page and ID back to the cache. One click listener
 * dispatches on the Integer tag of the clicked view, so the command row's tag must always match
 * the action its text offers. An ID of "0" is shown as unregistered and gets a registration link,
 * and regaining window focus after that link refetches.
 */
package net.daum.android.air.activity.setting.laboratory;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Date;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.AuthDao;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyFortuneView extends LinearLayout {
    private static final boolean TR_LOG = false;

    public static final String USER_INFO_URL = "http://fortune.daum.net/user/info";
    /**
     * Cache file names. For the auto-update entry only the file's existence is used, never its
     * content.
     */
    private static final String CACHE_LAST_FORTUNE_AUTO_UPDATE_ON = "my_fortune_auto_update_on";
    private static final String CACHE_LAST_FORTUNE_DATA = "my_fortune_data";
    private static final String CACHE_LAST_FORTUNE_ID = "my_fortune_id";
    private static final String DETAIL_URL = "http://fortune.daum.net/external/2/orient/premium/today_un/today_unse.asp";
    /**
     * Tags read by the shared click listener. The refresh button always carries the first, and the
     * command row switches between the other two.
     */
    private static final int BUTTON_TYPE_REFRESH = 0;
    private static final int BUTTON_TYPE_GOTO_REGIST = 1;
    private static final int BUTTON_TYPE_GOTO_DETAIL = 2;

    private AirPreferenceManager mPreferenceManager;
    private ProgressBar mProgressBar;
    private View mContentLayout;
    private View mCommandLayout;
    private View mRefreshButton;
    private TextView mResultTextView;
    private TextView mCommandText;
    /**
     * Comes from the cached ID file or from the task's last ID lookup, and is appended to the
     * detail page URL.
     */
    private String mFortuneId = null;
    /**
     * Set when the registration page is opened, so the next window focus gain triggers one
     * refetch.
     */
    private boolean mNeedUpdate = false;

    public MyFortuneView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPreferenceManager = AirPreferenceManager.getInstance();
        // initView must run first because initializeData writes to the views it looks up.
        initView();
        initializeData();
    }

    private void initView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mContentLayout = findViewById(R.id.content_layout);
        mResultTextView = (TextView) findViewById(R.id.fortune_result);
        mCommandLayout = findViewById(R.id.command_layout);
        mCommandText = (TextView) findViewById(R.id.command_text);
        mRefreshButton = findViewById(R.id.refresh_button);
        mRefreshButton.setTag(Integer.valueOf(BUTTON_TYPE_REFRESH));

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the tag, so any clickable view must carry one of the three Integer tags
                // here.
                switch ((Integer) v.getTag()) {
                    case BUTTON_TYPE_REFRESH:
                        new GetMyFortuneTask().execute();
                        break;
                    case BUTTON_TYPE_GOTO_REGIST:
                        LinkifyWrappingActivity.invokeActivity(getContext(),
                            getContext().getString(R.string.my_fortune_title), USER_INFO_URL);
                        // The registration may change the server's answer, so a refresh is queued
                        // for when this window regains focus.
                        mNeedUpdate = true;
                        break;
                    case BUTTON_TYPE_GOTO_DETAIL:
                        LinkifyWrappingActivity.invokeActivity(getContext(),
                            getContext().getString(R.string.my_fortune_title), DETAIL_URL + "?fortuneId=" + mFortuneId);
                        break;
                }
            }
        };

        mCommandLayout.setOnClickListener(clickListener);
        mRefreshButton.setOnClickListener(clickListener);

        // The icon is optional in the layout. Any failure while loading the emoticon is swallowed,
        // leaving the icon without a background.
        ImageView iconView = (ImageView) findViewById(R.id.subtitle_icon);
        if (iconView != null) {
            try {
                iconView.setBackgroundDrawable(AirEmoticonManager.getInstance()
                    .getEmoticon("\ubcf5").getDrawable(getContext()));
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * The flag is simply whether the marker file exists in the cache directory.
     */
    public static boolean isAutoUpdate(Context context) {
        File updateOnFile = new File(FileUtils.generateCacheFilePath(context, CACHE_LAST_FORTUNE_AUTO_UPDATE_ON));
        return updateOnFile.exists();
    }

    public static void setAutoUpdate(Context context, boolean isOn) {
        if (isOn) {
            try {
                // createNewFile leaves an existing file alone, so turning the flag on twice is
                // harmless.
                new File(FileUtils.generateCacheFilePath(context, CACHE_LAST_FORTUNE_AUTO_UPDATE_ON)).createNewFile();
            } catch (IOException e) {
                // Ignore
            }
        } else {
            new File(FileUtils.generateCacheFilePath(context, CACHE_LAST_FORTUNE_AUTO_UPDATE_ON)).delete();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && mNeedUpdate) {
            // Cleared before starting the task so that each registration visit causes only one
            // refetch.
            mNeedUpdate = false;
            new GetMyFortuneTask().execute();
        }
    }

    /**
     * Deleting either file is enough to make the next initializeData fetch from the network,
     * because it needs both.
     */
    public static void removeCacheData(Context context) {
        File dataFile = new File(FileUtils.generateCacheFilePath(context, CACHE_LAST_FORTUNE_DATA));
        File idFile = new File(FileUtils.generateCacheFilePath(context, CACHE_LAST_FORTUNE_ID));
        try {
            dataFile.delete();
            idFile.delete();
        } catch (Exception e) {
            // Ignore
        }
    }

    private void initializeData() {
        File dataFile = new File(FileUtils.generateCacheFilePath(getContext(), CACHE_LAST_FORTUNE_DATA));
        File idFile = new File(FileUtils.generateCacheFilePath(getContext(), CACHE_LAST_FORTUNE_ID));

        // A cached page without its ID, or an ID without its page, is treated as no cache.
        if (!dataFile.exists() || !idFile.exists()) {
            new GetMyFortuneTask().execute();
            return;
        }

        Date fileDate = new Date(dataFile.lastModified());
        Date curDate = new Date();
        // Staleness is checked only when auto-update is on. Otherwise the cached page is shown
        // however old it is, until the user refreshes.
        if (isAutoUpdate(getContext()) && DateTimeUtils.isAfterDate(curDate, fileDate)) {
            new GetMyFortuneTask().execute();
            return;
        }

        mFortuneId = FileUtils.readFile(idFile.getPath());
        // A cached "0" ID shows the registration prompt without touching the network.
        if (mFortuneId != null && mFortuneId.equals("0")) {
            mResultTextView.setText(R.string.my_fortune_need_regist_alert);
            mCommandText.setText(R.string.my_fortune_label_goto_regist);
            mCommandLayout.setTag(Integer.valueOf(BUTTON_TYPE_GOTO_REGIST));
            mCommandLayout.setVisibility(View.VISIBLE);
            return;
        }

        // The raw page is cached, so it is parsed again here. A null parse result sets empty text.
        String txt = FileUtils.readFile(dataFile.getPath());
        if (!ValidationUtils.isEmpty(txt)) {
            setFortuneData(parseData(txt));
        }
    }

    private void setFortuneData(CharSequence data) {
        mProgressBar.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.VISIBLE);
        mResultTextView.setText(data);
        mCommandText.setText(R.string.my_fortune_label_goto_detail_page);
        mCommandLayout.setTag(Integer.valueOf(BUTTON_TYPE_GOTO_DETAIL));
        mCommandLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the first start marker, then the first closing cell tag after it. The substring keeps
     * the opening tag but drops the closing one, and Html.fromHtml renders the cell. Example:
     * "ab<td align=...>Good day</td>" gives index 2 and renders "Good day". It returns null if
     * either marker is missing or the start marker sits at position 0.
     */
    private Spanned parseData(String data) {
        Spanned html = null;
        final String TARGET_START = "<td align=\"left\" valign=\"top\" style=\"padding:17px;\">";
        final String TARGET_END = "</td>";
        int index = data.indexOf(TARGET_START);
        int end_index = data.indexOf(TARGET_END, index + 1);
        if (index > 0 && end_index > 0) {
            String target = data.substring(index, end_index);
            html = Html.fromHtml(target);
        }
        return html;
    }

    /**
     * titleResId is not used; only the message is shown, as a short toast.
     */
    public void showMessage(int titleResId, int messageResId) {
        AirToastManager.showToastMessageCustom(messageResId, Toast.LENGTH_SHORT);
    }

    /**
     * mFortuneResult is filled in doInBackground and read in onPostExecute. The task also writes
     * mFortuneId and the cache files.
     */
    public class GetMyFortuneTask extends AsyncTask<Void, Void, Boolean> {
        private Spanned mFortuneResult;

        @Override
        protected void onPreExecute() {
            // Hides the content while loading. onPostExecute restores it on every outcome.
            mProgressBar.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without an active network the task reports failure and the error text is shown.
            if (AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
                return Boolean.valueOf(false);
            }

            // A zero from setDaumCookie means a cookie is available or was deliberately skipped,
            // so the cookie is read back from preferences instead of being passed along.
            if (setDaumCookie() == 0) {
                return Boolean.valueOf(getFortuneData(mPreferenceManager.getDaumCookie()));
            }
            return Boolean.valueOf(false);
        }

        @Override
        protected void onPostExecute(Boolean value) {
            mProgressBar.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);

            // True with a null result is the unregistered case, because getFortuneData returns
            // true for ID "0" before parsing anything. True with a result means the page was
            // fetched and cached.
            if (value) {
                if (mFortuneResult == null) {
                    mResultTextView.setText(R.string.my_fortune_need_regist_alert);
                    mCommandText.setText(R.string.my_fortune_label_goto_regist);
                    mCommandLayout.setTag(Integer.valueOf(BUTTON_TYPE_GOTO_REGIST));
                    mCommandLayout.setVisibility(View.VISIBLE);
                } else {
                    setFortuneData(mFortuneResult);
                }
            } else {
                // On failure the command row is hidden and its tag cleared, so no stale action
                // stays reachable.
                mResultTextView.setText(R.string.my_fortune_error_alert);
                mCommandLayout.setTag(null);
                mCommandLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Returns 0 at once when a cookie is already stored. Otherwise it logs in through
         * AuthDao.getDaumCookie with the stored cookie, pw and pn, where pn gets the country code
         * prefixed when one exists. errorCode starts at 1, so every path that does not reach the
         * success branch fails.
         */
        private int setDaumCookie() {
            String daumCookie = mPreferenceManager.getDaumCookie();
            if (ValidationUtils.isEmpty(daumCookie)) {
                int errorCode = 1;
                try {
                    // Always true here, because the outer check already ensured the cookie is
                    // empty.
                    if (ValidationUtils.isEmpty(daumCookie)) {
                        String pn = mPreferenceManager.getPn();
                        String countryCode = mPreferenceManager.getCountryCode();
                        if (!ValidationUtils.isEmpty(countryCode)) {
                            pn = countryCode + pn;
                        }

                        String pw = mPreferenceManager.getDaumpw();
                        // A stored pw equal to this marker skips the login call and shows the
                        // network error.
                        if (pw != null && pw.equals("DecryptionFailed")) {
                            showMessage(R.string.error_title_network, R.string.error_message_network);
                        } else {
                            daumCookie = AuthDao.getDaumCookie(mPreferenceManager.getCookie(), pw, pn);

                            // The login call can return status words instead of a cookie. Each one
                            // listed here shows a toast, except "SERVER_ERROR_MESSAGE_HANDLED",
                            // which fails without one.
                            if (ValidationUtils.isEmpty(daumCookie)) {
                                showMessage(R.string.error_title_network, R.string.error_message_cloud_backup);

                            } else if (ValidationUtils.isSame(daumCookie, "NETWORK_ERROR")) {
                                showMessage(R.string.error_title_network, R.string.error_message_network);

                            } else if (ValidationUtils.isSame(daumCookie, "BLOCK_LOGIN")) {
                                showMessage(R.string.error_title_auth, R.string.error_message_daum_login_block);

                            } else if (ValidationUtils.isSame(daumCookie, "SERVER_ERROR_MESSAGE_HANDLED")) {

                            } else {
                                // "IGNORE_DAUM_COOKIE" still counts as success but stores nothing,
                                // so the later request uses whatever the preference holds.
                                if (ValidationUtils.isSame(daumCookie, "IGNORE_DAUM_COOKIE")) {
                                    daumCookie = null;
                                }

                                if (!ValidationUtils.isEmpty(daumCookie)) {
                                    mPreferenceManager.setDaumCookie(daumCookie);
                                }
                                errorCode = 0;

                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions leave the code at 1, except a server-handled AirHttpException,
                    // which yields 11. Both are non-zero and fail the task.
                    if (e instanceof AirHttpException) {
                        AirHttpException airException = (AirHttpException) e;
                        if (airException.isServerHandledWasErrorCode()) {
                            errorCode = 11;
                        }
                    }
                }
                return errorCode;
            }

            return 0;
        }

        /**
         * Sends the cookie as a header and returns the text between the CDATA markers. Example:
         * "<r><fortuneId><![CDATA[123]]></fortuneId></r>" gives "123". It returns null on a
         * protocol or IO error, or when the markers are absent.
         */
        private String getFortuneId(String daumCookie) {
            String daumAuthId = null;
            String url = "https://fortune.daum.net/user/daumAuthId";
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = null;

            try {
                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader("Cookie", daumCookie);

                response = httpClient.execute(httpGet);

                String responseBody = getString(response);

                final String TARGET_START = "<fortuneId><![CDATA[";
                final String TARGET_END = "]]></fortuneId>";
                int index = responseBody.indexOf(TARGET_START);
                int end_index = responseBody.indexOf(TARGET_END, index + 1);
                if (index > 0 && end_index > 0) {
                    daumAuthId = responseBody.substring(index + TARGET_START.length(), end_index);
                }
            } catch (ClientProtocolException e) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                // Consuming the entity releases the connection's resources on every path,
                // including after an exception.
                try {
                    if (response != null && response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                } catch (IOException e) {
                    // Ignore
                }
            }
            return daumAuthId;
        }

        /**
         * Returns true with mFortuneResult null for ID "0", and true with a result after caching.
         * It returns false on a failed ID lookup, an unparseable page or any IO error.
         */
        private boolean getFortuneData(String daumCookie) {
            mFortuneResult = null;
            String daumAuthId = getFortuneId(daumCookie);
            if (daumAuthId != null) {
                if (daumAuthId.equals("0")) {
                    return true;
                }
                // Stored before the download, so the detail button uses this ID even if the page
                // fetch then fails.
                mFortuneId = daumAuthId;
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String fortuneurl = DETAIL_URL + "?fortuneId=" + mFortuneId;
                HttpGet httpGet = new HttpGet(fortuneurl);
                HttpResponse response = null;
                try {
                    response = httpClient.execute(httpGet);
                    if (response != null) {
                        String fortuneResultString = getString(response);
                        mFortuneResult = parseData(fortuneResultString);
                        // The cache is written only after parsing succeeds, so an unusable page
                        // never replaces a good cached one.
                        if (mFortuneResult == null) {
                            return false;
                        }

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(
                                FileUtils.generateCacheFilePath(getContext(), CACHE_LAST_FORTUNE_DATA));
                            // Stores the whole decoded page in the platform default charset, and
                            // initializeData reparses it later. Rewriting the file also resets the
                            // modification time that the auto-update check compares.
                            fos.write(fortuneResultString.getBytes());
                            fos.flush();
                            fos.close();
                            // The ID file is written second, so a failure in between leaves a new
                            // page paired with the old ID file.
                            fos = new FileOutputStream(
                                FileUtils.generateCacheFilePath(getContext(), CACHE_LAST_FORTUNE_ID));
                            fos.write(mFortuneId.getBytes());
                            fos.flush();
                        } catch (IOException e) {
                            return false;
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    } else {
                        return false;
                    }
                } catch (ClientProtocolException e) {
                    return false;
                } catch (IOException e) {
                    return false;
                } finally {
                    try {
                        if (response != null && response.getEntity() != null) {
                            response.getEntity().consumeContent();
                        }
                    } catch (IOException e) {
                        // Ignore
                    }
                }

            } else {
                return false;
            }
            return true;
        }

        /**
         * A missing response or entity is turned into an IOException, which both callers treat as
         * failure.
         */
        private String getString(HttpResponse response) throws IOException {

            if (response == null || response.getEntity() == null) {

                throw new IOException("http response null!!");
            }
            HttpEntity entity = response.getEntity();

            StringBuffer stringBuffer = new StringBuffer();

            BufferedReader br = null;
            try {
                // The body is decoded as EUC-KR whatever the response headers declare.
                br = new BufferedReader(new InputStreamReader(entity.getContent(), Charset.forName("euc-kr")));

                String str;
                // readLine drops the line breaks, so the returned text is all the lines joined
                // with no separators.
                while ((str = br.readLine()) != null) {
                    stringBuffer.append(str);
                }
            } catch (IOException e) {
                throw e;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        throw e;
                    }

                }
            }
            return stringBuffer.toString();
        }

    }

}
