/*
 * Builds tracking request URLs for three kinds of events, chosen by eventType: a click, a custom
 * event with up to five event values, and a page view. Callers fill fields through chained setters
 * or one of the static factories, then call build() or toString(). That call validates the fields
 * for the chosen kind, throwing IllegalArgumentException on the first missing one, and appends
 * URL-encoded query parameters. Click and page URLs both take their url parameter from appName,
 * sections and pageName through getUrl, and add orientation, screen size and a timestamp fixed on
 * first build. All three add the same device, OS, app, model and library-version parameters, and
 * return an empty string if anything fails while appending.
 */
package net.daum.mf.tiara;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.daum.mf.MobileLibrary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances are mutable, and build() itself writes fields (the timestamp, and in click mode the
 * deprecated names), so repeated builds on one instance reuse those values.
 */
public class TiaraEventTrackParamsBuilder {
    public static final int EVENT_TYPE_EVENT = 1;
    public static final int EVENT_TYPE_PAGE = 2;
    /**
     * Default value of eventType, so a builder from the no-argument createBuilder builds a click
     * URL unless setEventType changes it.
     */
    public static final int EVEN_TYPE_CLICK = 0;

    /**
     * Marker for an unset click coordinate; the pos parameter is sent only when neither coordinate
     * equals it.
     */
    private static final int INVALID_CLICK_POS = -1;
    /**
     * Marker for an unset timestamp; the click and page builds replace it with the current time
     * once.
     */
    private static final long INVALID_TIME_STAMPE = -1;
    private static final String TIARA_CLICK_EVENT_URL = "https://click.tiara.daum.net/queen/touch";
    private static final String TIARA_PAGE_VIEW_URL = "https://track.tiara.daum.net/queen/footsteps";
    /**
     * Template for the app page address; %s is filled with appName, and getUrl appends the
     * sections and page name after its trailing slash.
     */
    private static final String APP_EVENT_PAGE_URL = "http://%s.m.app/";
    private static final Log log = LogFactory.getLog(TiaraEventTrackParamsBuilder.class);

    @Deprecated
    private String activityName;
    private String appName;
    private int clickPosX = INVALID_CLICK_POS;
    private int clickPosY = INVALID_CLICK_POS;
    private long currentTimeStamp = INVALID_TIME_STAMPE;
    private String pageName;
    @Deprecated
    private String viewName;
    private String sections;
    /**
     * Joined with a '|' in front of sections in the click URL's sections parameter;
     * setPrefixSectionName ignores empty values, so this default stays unless replaced by a
     * non-empty one.
     */
    private String prefixSectionName = "Android";
    private String dpath;
    private String clickUrl;
    private String extra;
    /**
     * Must be positive for click and page builds; the default 0 counts as missing.
     */
    private long pageUniqueId;
    private String cno;
    private String copy;
    private String imgUrl;
    private String tiaraEvent1;
    private String tiaraEvent2;
    private String tiaraEvent3;
    private String tiaraEvent4;
    private String tiaraEvent5;
    private String query;
    private int eventType = EVEN_TYPE_CLICK;

    /**
     * Validation runs before the try, so its IllegalArgumentException reaches the caller, while
     * any exception thrown while appending is logged and turns the result into an empty string.
     * Required parameters come first, then optional ones only when set, then the shared device and
     * app parameters.
     */
    private String buildAppClickUrl() {
        if (!checkParamsValidation()) {
            return null;
        }

        StringBuilder paramsBuilder = null;
        try {
            paramsBuilder = new StringBuilder();
            paramsBuilder.append(TIARA_CLICK_EVENT_URL);
            paramsBuilder.append("?url=");
            paramsBuilder.append(URLEncoder.encode(getUrl(), "utf-8"));
            paramsBuilder.append("&pname=");
            paramsBuilder.append(URLEncoder.encode(pageName, "utf-8"));
            paramsBuilder.append("&sections=");
            // With the default prefix and sections "news|sports" this encodes
            // "Android|news|sports", so the value sent is Android%7Cnews%7Csports.
            paramsBuilder.append(URLEncoder.encode(this.prefixSectionName + "|" + sections, "utf-8"));
            paramsBuilder.append("&dpath=");
            // dpath is not among the validated fields; a null dpath makes the encode call throw,
            // and the catch below then returns an empty string.
            paramsBuilder.append(URLEncoder.encode(dpath, "utf-8"));
            paramsBuilder.append("&puid=");
            paramsBuilder.append(this.pageUniqueId);
            TiaraManager tiaraManager = TiaraManager.getInstance();
            Context applicationContext = tiaraManager.getApplicationContext();
            paramsBuilder.append("&ort=");
            paramsBuilder.append(getOrientationParam(applicationContext));
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            paramsBuilder.append("&res=");
            // For a 1080 by 1920 display the value is 1080x1920, which encoding leaves unchanged.
            paramsBuilder.append(URLEncoder.encode(String.format("%dx%d", metrics.widthPixels, metrics.heightPixels)));

            // The timestamp is kept in the field, so later build() or toString() calls on this
            // builder send the same cts; calling setCurrentTimeStamp before building overrides it.
            if (this.currentTimeStamp == INVALID_TIME_STAMPE) {
                this.currentTimeStamp = System.currentTimeMillis();
            }
            paramsBuilder.append("&cts=");
            paramsBuilder.append(this.currentTimeStamp);
            if (!TiaraParams.isEmptyString(clickUrl)) {
                paramsBuilder.append("&curl=");
                paramsBuilder.append(URLEncoder.encode(clickUrl, "utf-8"));
            }
            if (!TiaraParams.isEmptyString(cno)) {
                paramsBuilder.append("&cno=");
                paramsBuilder.append(URLEncoder.encode(this.cno, "utf-8"));
            }
            if (!TiaraParams.isEmptyString(copy)) {
                paramsBuilder.append("&copy=");
                paramsBuilder.append(URLEncoder.encode(this.copy, "utf-8"));
            }
            if (!TiaraParams.isEmptyString(imgUrl)) {
                paramsBuilder.append("&img=");
                paramsBuilder.append(URLEncoder.encode(this.imgUrl, "utf-8"));
            }
            // Both coordinates must be set; (0,0) is a valid position and is sent as 0x0.
            if (clickPosX != INVALID_CLICK_POS && clickPosY != INVALID_CLICK_POS) {
                paramsBuilder.append("&pos=");
                paramsBuilder.append(URLEncoder.encode(String.format("%dx%d", this.clickPosX, this.clickPosY), "utf-8"));
            }

            if (!TiaraParams.isEmptyString(extra)) {
                paramsBuilder.append("&param_ex=");
                paramsBuilder.append(URLEncoder.encode(this.extra, "utf-8"));
            }

            // Shared tail, the same in all three builds: device id, OS version after "Android|",
            // the fixed value LIVE, app name and version name joined by '|', device model, and the
            // library version.
            paramsBuilder.append("&param1=");
            paramsBuilder.append(tiaraManager.getDeviceId(applicationContext));
            paramsBuilder.append("&param2=");
            paramsBuilder.append(URLEncoder.encode("Android|" + Build.VERSION.RELEASE, "utf-8"));
            paramsBuilder.append("&param3=");
            paramsBuilder.append("LIVE");
            paramsBuilder.append("&param4=");
            paramsBuilder.append(URLEncoder.encode(tiaraManager.getAppName() + "|" + tiaraManager.getAppVersionName(), "utf-8"));
            paramsBuilder.append("&param5=");
            paramsBuilder.append(URLEncoder.encode(Build.MODEL, "utf-8"));
            paramsBuilder.append("&version=");
            paramsBuilder.append(URLEncoder.encode(MobileLibrary.getInstance().getVersion(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            log.error("Failed to build analyticsParamsBuilder url", e);
            return "";
        } catch (NullPointerException e) {
            log.error("Failed to build analytics url", e);
            return "";
        } catch (Exception e) {
            log.error("Failed to build analytics url", e);
            return "";
        }

        return paramsBuilder.toString();
    }

    /**
     * Custom-event rule: appName and then tiaraEvent1 must be non-empty; it throws on the first
     * failure rather than returning false.
     */
    private boolean checkEventParamsValidation() throws IllegalArgumentException {
        if (TiaraParams.isEmptyString(this.appName)) {
            throw new IllegalArgumentException("appName is empty. Please enter the appName !!");
        } else if (TiaraParams.isEmptyString(this.tiaraEvent1)) {
            throw new IllegalArgumentException("tiaraEvent1 is empty. Please enter the tiaraEvent1 !!");
        }
        return true;
    }

    /**
     * Page-view rule, checked in order: appName and sections non-empty, then pageUniqueId
     * positive. pageName is not among these checks.
     */
    private boolean checkPageParamsValidation() throws IllegalArgumentException {
        if (TiaraParams.isEmptyString(this.appName)) {
            throw new IllegalArgumentException("appName is empty. Please enter the appName !!");
        } else if (TiaraParams.isEmptyString(this.sections)) {
            throw new IllegalArgumentException("sections is empty. Please enter the sections !!");
        } else if (this.pageUniqueId <= 0L) {
            throw new IllegalArgumentException("pageUniqueId is empty. Please enter the pageUniqueId !!");
        }
        return true;
    }

    /**
     * Click-event rule, checked in order: appName, pageName, then sections and a positive
     * pageUniqueId; any failure throws instead of returning false.
     */
    private boolean checkParamsValidation() throws IllegalArgumentException {
        if (TiaraParams.isEmptyString(appName)) {
            throw new IllegalArgumentException("appName is empty. Please enter the appName !!");
        } else if (TiaraParams.isEmptyString(pageName)) {
            throw new IllegalArgumentException("pageName is empty. Please enter the pageName !!");
        } else {
            // The deprecated activityName and viewName are overwritten with pageName here, so
            // values given through their setters do not survive a click build.
            this.viewName = pageName;
            this.activityName = pageName;
        }

        if (TiaraParams.isEmptyString(activityName)) {
            throw new IllegalArgumentException("activityName is empty. Please enter the activityName !!");
        } else if (TiaraParams.isEmptyString(viewName)) {
            throw new IllegalArgumentException("viewName is empty. Please enter the viewName !!");
        } else if (TiaraParams.isEmptyString(sections)) {
            throw new IllegalArgumentException("sections is empty. Please enter the sections !!");
        } else if (pageUniqueId <= 0) {
            throw new IllegalArgumentException("pageUniqueId is empty. Please enter the pageUniqueId !!");
        }

        return true;
    }

    /**
     * Returns an empty builder whose eventType defaults to click; all required fields must then be
     * set through setters.
     */
    public static TiaraEventTrackParamsBuilder createBuilder() {
        return new TiaraEventTrackParamsBuilder();
    }

    /**
     * Preset for a click event; passing -1 for either coordinate leaves the pos parameter out.
     */
    public static TiaraEventTrackParamsBuilder createBuilder(String appName, String sections, String pageName, String dpath,
                                                             long pageUniqueId, String extra, int clickPosX, int clickPosY) {
        TiaraEventTrackParamsBuilder builder = new TiaraEventTrackParamsBuilder();
        return builder.setAppName(appName).setSections(sections).setPageName(pageName).setDpath(dpath).setPageUniqueId(pageUniqueId)
                .setExtra(extra).setClickPos(clickPosX, clickPosY).setEventType(EVEN_TYPE_CLICK);
    }

    /**
     * Deprecated click preset: pageName is taken from activityName, and checkParamsValidation
     * later overwrites viewName with that same value.
     */
    @Deprecated
    public static TiaraEventTrackParamsBuilder createBuilder(String appName, String sections, String activityName, String viewName,
                                                             String dpath, long pageUniqueId, String extra, int clickPosX, int clickPosY) {
        TiaraEventTrackParamsBuilder builder = new TiaraEventTrackParamsBuilder();
        return builder.setAppName(appName).setSections(sections).setActivityName(activityName).setViewName(viewName).setPageName(activityName)
                .setDpath(dpath).setPageUniqueId(pageUniqueId).setExtra(extra).setClickPos(clickPosX,
                        clickPosY).setEventType(EVEN_TYPE_CLICK);
    }

    /**
     * Preset for a page view; it sets only the fields that buildPageEventUrl reads.
     */
    public static TiaraEventTrackParamsBuilder createPageParamBuilder(String appName, String sections,
                                                                      String pageName, long pageUniqueId, String extra) {
        TiaraEventTrackParamsBuilder builder = new TiaraEventTrackParamsBuilder();
        return builder.setAppName(appName).setSections(sections).setPageName(pageName).setPageUniqueId(pageUniqueId)
                .setExtra(extra).setEventType(EVENT_TYPE_PAGE);
    }

    /**
     * Preset for a custom event; tiaraEvent2 to tiaraEvent5 and extra may be null or empty and are
     * then left out of the URL.
     */
    public static TiaraEventTrackParamsBuilder createTiaraEventBuilder(String appName, String tiaraEvent1, String tiaraEvent2,
                                                                       String tiaraEvent3, String tiaraEvent4, String tiaraEvent5, String extra) {
        TiaraEventTrackParamsBuilder builder = new TiaraEventTrackParamsBuilder();
        return builder.setAppName(appName).setTiaraEvent1(tiaraEvent1).setTiaraEvent2(tiaraEvent2).setTiaraEvent3(tiaraEvent3)
                .setTiaraEvent4(tiaraEvent4).setTiaraEvent5(tiaraEvent5).setExtra(extra).setEventType(EVENT_TYPE_EVENT);
    }

    /**
     * Maps the current configuration to a one-letter code: landscape gives h, while portrait and
     * any other value, such as undefined, give v.
     */
    private static String getOrientationParam(Context context) {
        String orientation;
        int screenOrientation = context.getResources().getConfiguration().orientation;
        switch (screenOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "v";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "h";
                break;
            default:
                orientation = "v";
                break;
        }
        return orientation;
    }

    /**
     * Builds the app page address: the template filled with appName, each '|'-separated section
     * followed by '/', then pageName and an optional query. With appName "myapp", sections
     * "news|sports" and pageName "home", the path after the host is news/sports/home. String.split
     * drops trailing empty pieces, so "news|" yields the same single section as "news". sections
     * must be non-null; both callers validate it first.
     */
    private String getUrl() {
        String[] sectionsArray = this.sections.split("\\|");
        StringBuilder sb = new StringBuilder(String.format(APP_EVENT_PAGE_URL, this.appName));
        for (int i = 0; i < sectionsArray.length; i++) {
            sb.append(sectionsArray[i]);
            sb.append('/');
        }

        sb.append(this.pageName);
        // Example: query "a&b=c" becomes a%26b%3Dc here, and the outer encoding then turns each %
        // into %25 inside the url parameter.
        if (!TiaraParams.isEmptyString(query)) {
            sb.append("?query=");
            // Only the characters that would end the query value (%, &, #, =, +) are escaped here;
            // the rest goes out as before. The whole URL is encoded again when placed in the url
            // parameter.
            sb.append(query.replace("%", "%25").replace("&", "%26").replace("#", "%23").replace("=", "%3D").replace("+", "%2B"));
        }

        return sb.toString();
    }

    /**
     * Dispatches on eventType; any value other than the three constants yields an empty string
     * without validation.
     */
    public String build() throws IllegalArgumentException {
        if (this.eventType == EVEN_TYPE_CLICK) {
            return buildAppClickUrl();
        } else if (this.eventType == EVENT_TYPE_EVENT) {
            return buildEventUrl();
        } else if (this.eventType == EVENT_TYPE_PAGE) {
            return buildPageEventUrl();
        }

        return "";
    }

    /**
     * Builds a custom-event URL against the click endpoint; the url parameter is only the app page
     * template filled with appName, without sections or page. No orientation, resolution or
     * timestamp is sent. result starts empty, so a caught exception also yields an empty string.
     */
    public String buildEventUrl() throws IllegalArgumentException {
        if (!checkEventParamsValidation()) {
            return null;
        }

        StringBuilder paramsBuilder = null;
        String result = "";
        try {
            paramsBuilder = new StringBuilder();
            paramsBuilder.append(TIARA_CLICK_EVENT_URL);
            paramsBuilder.append("?url=");
            paramsBuilder.append(URLEncoder.encode(String.format(APP_EVENT_PAGE_URL, this.appName), "utf-8"));
            paramsBuilder.append("&te1=");
            paramsBuilder.append(URLEncoder.encode(this.tiaraEvent1, "utf-8"));

            // te2 to te5 are each added only when non-empty, independently of each other, so te2
            // may be absent while te3 is present.
            if (!TiaraParams.isEmptyString(tiaraEvent2)) {
                paramsBuilder.append("&te2=");
                paramsBuilder.append(URLEncoder.encode(this.tiaraEvent2, "utf-8"));
            }
            if (!TiaraParams.isEmptyString(tiaraEvent3)) {
                paramsBuilder.append("&te3=");
                paramsBuilder.append(URLEncoder.encode(this.tiaraEvent3, "utf-8"));
            }
            if (!TiaraParams.isEmptyString(tiaraEvent4)) {
                paramsBuilder.append("&te4=");
                paramsBuilder.append(URLEncoder.encode(this.tiaraEvent4, "utf-8"));
            }
            if (!TiaraParams.isEmptyString(tiaraEvent5)) {
                paramsBuilder.append("&te5=");
                paramsBuilder.append(URLEncoder.encode(this.tiaraEvent5, "utf-8"));
            }

            if (!TiaraParams.isEmptyString(extra)) {
                paramsBuilder.append("&param_ex=");
                paramsBuilder.append(URLEncoder.encode(this.extra, "utf-8"));
            }

            TiaraManager tiaraManager = TiaraManager.getInstance();
            Context applicationContext = tiaraManager.getApplicationContext();

            paramsBuilder.append("&param1=");
            paramsBuilder.append(tiaraManager.getDeviceId(applicationContext));
            paramsBuilder.append("&param2=");
            paramsBuilder.append(URLEncoder.encode("Android|" + Build.VERSION.RELEASE, "utf-8"));
            paramsBuilder.append("&param3=");
            paramsBuilder.append("LIVE");
            paramsBuilder.append("&param4=");
            paramsBuilder.append(URLEncoder.encode(tiaraManager.getAppName() + "|" + tiaraManager.getAppVersionName(), "utf-8"));
            paramsBuilder.append("&param5=");
            paramsBuilder.append(URLEncoder.encode(Build.MODEL, "utf-8"));
            paramsBuilder.append("&version=");
            paramsBuilder.append(URLEncoder.encode(MobileLibrary.getInstance().getVersion(), "utf-8"));
            result = paramsBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            log.error("Failed to build analyticsParamsBuilder url", e);
        } catch (NullPointerException e) {
            log.error("Failed to build analytics url", e);
        } catch (Exception e) {
            log.error("Failed to build analytics url", e);
        }

        return result;
    }

    /**
     * Builds a page-view URL against the page view endpoint. It uses the same getUrl value,
     * orientation, resolution and once-fixed timestamp as the click build, but omits pname,
     * sections, dpath, click position and the other click-only fields.
     */
    public String buildPageEventUrl() throws IllegalArgumentException {
        if (!checkPageParamsValidation()) {
            return null;
        }

        StringBuilder paramsBuilder = null;

        try {
            // If TiaraManager gives no application context, the later getSystemService call throws
            // and the catch below returns an empty string.
            TiaraManager tiaraManager = TiaraManager.getInstance();
            Context applicationContext = tiaraManager.getApplicationContext();

            paramsBuilder = new StringBuilder();
            paramsBuilder.append(TIARA_PAGE_VIEW_URL);
            paramsBuilder.append("?url=");
            paramsBuilder.append(URLEncoder.encode(getUrl(), "utf-8"));
            paramsBuilder.append("&puid=");
            paramsBuilder.append(this.pageUniqueId);
            paramsBuilder.append("&ort=");
            paramsBuilder.append(getOrientationParam(applicationContext));
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            paramsBuilder.append("&res=");
            paramsBuilder.append(URLEncoder.encode(String.format("%dx%d", metrics.widthPixels, metrics.heightPixels)));

            // Same once-only timestamp as the click build, stored in the shared field.
            if (this.currentTimeStamp == INVALID_TIME_STAMPE) {
                this.currentTimeStamp = System.currentTimeMillis();
            }
            paramsBuilder.append("&cts=");
            paramsBuilder.append(this.currentTimeStamp);

            if (!TiaraParams.isEmptyString(extra)) {
                paramsBuilder.append("&param_ex=");
                paramsBuilder.append(URLEncoder.encode(this.extra, "utf-8"));
            }

            paramsBuilder.append("&param1=");
            paramsBuilder.append(tiaraManager.getDeviceId(applicationContext));
            paramsBuilder.append("&param2=");
            paramsBuilder.append(URLEncoder.encode("Android|" + Build.VERSION.RELEASE, "utf-8"));
            paramsBuilder.append("&param3=");
            paramsBuilder.append("LIVE");
            paramsBuilder.append("&param4=");
            paramsBuilder.append(URLEncoder.encode(tiaraManager.getAppName() + "|" + tiaraManager.getAppVersionName(), "utf-8"));
            paramsBuilder.append("&param5=");
            paramsBuilder.append(URLEncoder.encode(Build.MODEL, "utf-8"));
            paramsBuilder.append("&version=");
            paramsBuilder.append(URLEncoder.encode(MobileLibrary.getInstance().getVersion(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            log.error("Failed to build analyticsParamsBuilder url", e);
            return "";
        } catch (NullPointerException e) {
            log.error("Failed to build analytics url", e);
            return "";
        } catch (Exception e) {
            log.error("Failed to build analytics url", e);
            return "";
        }

        return paramsBuilder.toString();
    }

    @Deprecated
    public String getActivityName() {
        return activityName;
    }

    public String getAppName() {
        return appName;
    }

    public int getClickPosX() {
        return clickPosX;
    }

    public int getClickPosY() {
        return clickPosY;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getCno() {
        return cno;
    }

    public String getCopy() {
        return copy;
    }

    public long getCurrentTimeStamp() {
        return currentTimeStamp;
    }

    public String getDpath() {
        return dpath;
    }

    public int getEventType() {
        return eventType;
    }

    public String getExtra() {
        return extra;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getPageName() {
        return pageName;
    }

    public long getPageUniqueId() {
        return pageUniqueId;
    }

    public String getPrefixSectionName() {
        return prefixSectionName;
    }

    public String getQuery() {
        return query;
    }

    public String getSections() {
        return sections;
    }

    public String getTiaraEvent1() {
        return tiaraEvent1;
    }

    public String getTiaraEvent2() {
        return tiaraEvent2;
    }

    public String getTiaraEvent3() {
        return tiaraEvent3;
    }

    public String getTiaraEvent4() {
        return tiaraEvent4;
    }

    public String getTiaraEvent5() {
        return tiaraEvent5;
    }

    @Deprecated
    public String getViewName() {
        return viewName;
    }

    @Deprecated
    public TiaraEventTrackParamsBuilder setActivityName(String activityName) {
        this.activityName = activityName;
        return this;
    }

    public TiaraEventTrackParamsBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    /**
     * Sets both coordinates at once; keep either one at -1 to omit the position.
     */
    public TiaraEventTrackParamsBuilder setClickPos(int posX, int posY) {
        this.clickPosX = posX;
        this.clickPosY = posY;
        return this;
    }

    public TiaraEventTrackParamsBuilder setClickPosX(int clickPosX) {
        this.clickPosX = clickPosX;
        return this;
    }

    public TiaraEventTrackParamsBuilder setClickPosY(int clickPosY) {
        this.clickPosY = clickPosY;
        return this;
    }

    public TiaraEventTrackParamsBuilder setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
        return this;
    }

    public TiaraEventTrackParamsBuilder setCno(String cno) {
        this.cno = cno;
        return this;
    }

    public TiaraEventTrackParamsBuilder setCopy(String copy) {
        this.copy = copy;
        return this;
    }

    /**
     * Overrides the build-time timestamp; setting -1 makes the next click or page build take the
     * current time again.
     */
    public TiaraEventTrackParamsBuilder setCurrentTimeStamp(long currentTimeStamp) {
        this.currentTimeStamp = currentTimeStamp;
        return this;
    }

    public TiaraEventTrackParamsBuilder setDpath(String dpath) {
        this.dpath = dpath;
        return this;
    }

    /**
     * Selects which build runs; pass EVEN_TYPE_CLICK, EVENT_TYPE_EVENT or EVENT_TYPE_PAGE, since
     * other values make build() return an empty string.
     */
    public TiaraEventTrackParamsBuilder setEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    public TiaraEventTrackParamsBuilder setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public TiaraEventTrackParamsBuilder setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
        return this;
    }

    public TiaraEventTrackParamsBuilder setPageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    public TiaraEventTrackParamsBuilder setPageUniqueId(long pageUniqueId) {
        this.pageUniqueId = pageUniqueId;
        return this;
    }

    /**
     * Null or empty input is ignored, keeping the previous prefix.
     */
    public TiaraEventTrackParamsBuilder setPrefixSectionName(String prefixSectionName) {
        if (!TiaraParams.isEmptyString(prefixSectionName)) {
            this.prefixSectionName = prefixSectionName;
        }
        return this;
    }

    /**
     * Read only by getUrl, so the query reaches click and page URLs but not custom-event ones.
     */
    public TiaraEventTrackParamsBuilder setQuery(String query) {
        this.query = query;
        return this;
    }

    public TiaraEventTrackParamsBuilder setSections(String sections) {
        this.sections = sections;
        return this;
    }

    public TiaraEventTrackParamsBuilder setTiaraEvent1(String tiaraEvent1) {
        this.tiaraEvent1 = tiaraEvent1;
        return this;
    }

    public TiaraEventTrackParamsBuilder setTiaraEvent2(String tiaraEvent2) {
        this.tiaraEvent2 = tiaraEvent2;
        return this;
    }

    public TiaraEventTrackParamsBuilder setTiaraEvent3(String tiaraEvent3) {
        this.tiaraEvent3 = tiaraEvent3;
        return this;
    }

    public TiaraEventTrackParamsBuilder setTiaraEvent4(String tiaraEvent4) {
        this.tiaraEvent4 = tiaraEvent4;
        return this;
    }

    public TiaraEventTrackParamsBuilder setTiaraEvent5(String tiaraEvent5) {
        this.tiaraEvent5 = tiaraEvent5;
        return this;
    }

    @Deprecated
    public TiaraEventTrackParamsBuilder setViewName(String viewName) {
        this.viewName = viewName;
        return this;
    }

    @Override
    public String toString() {
        // Delegating to build() means this can throw IllegalArgumentException when required fields
        // are missing, and for click or page types it fixes the timestamp.
        return build();
    }
}
