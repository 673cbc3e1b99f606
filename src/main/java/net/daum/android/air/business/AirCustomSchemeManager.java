package net.daum.android.air.business;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Pair;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.setting.MyProfileEditActivity;
import net.daum.android.air.activity.setting.StickerTabActivity;
import net.daum.android.air.activity.setting.StickerThemeInfoActivity;
import net.daum.android.air.activity.setting.theme.CustomThemeInfoActivity;
import net.daum.android.air.activity.setting.theme.CustomThemeStoreActivity;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;

/**
 * The app's own links and the content other apps share with it. getType sorts an intent into a
 * (type, action) pair:
 * <ul>
 * <li>1, 0: ACTION_SEND with EXTRA_STREAM (a file)</li>
 * <li>2, 30: ACTION_SEND with EXTRA_TEXT; 2, 31: mypto://sendMessage?message=..;
 * 2, 60: mypto://sendEvent?message=..&amp;attach=.. (event message)</li>
 * <li>3, 10: mypto://setProfileImage?fileUrl=..; 3, 11: mypto://sendMessage?fileUrl=..[&amp;message=..];
 * 3, 12: mypto://sendMessage?lat=..&amp;lng=..[&amp;address=..]</li>
 * <li>4, 20/21/22: links addLinkfy puts in messages (myplnk://browse?URL, phone?NUMBER, email?ADDRESS),
 * 23 any other</li>
 * <li>5, 40: myp://goto/TARGET (profile?pkKey=..[&amp;svcId=..], friend_tab,
 * custom_theme[?pack=..&amp;version=..], sticker[?pack=..], my_sticker)</li>
 * <li>7, 50: myp://auth/token (token for another app, extras appId and secretKey); 7, 51 other
 * myp://auth requests</li>
 * <li>0, 0: anything else</li>
 * </ul>
 * Shares and mypto links go to a recipient picker and from there, with the same intent, to the
 * chat, which sends the content.
 */
public class AirCustomSchemeManager {
	public static final Pattern PATTERN_WEB_URL = Patterns.WEB_URL;
	public static final Pattern PATTERN_EMAIL = Patterns.EMAIL_ADDRESS;
	public static final Pattern PATTERN_PHONE = Patterns.PHONE;

	private static final String SCHEME_APP = "myp";
	private static final String SCHEME_SEND_TO = "mypto";
	private static final String SCHEME_LINKIFY = "myplnk";

	private static final Pair<Integer, Integer> TYPE_NONE = Pair.create(0, 0);

	/** Skips matches that already lie in a link. */
	private static final Linkify.MatchFilter NOT_IN_LINK = new Linkify.MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence s, int start, int end) {
			return !(s instanceof Spanned) || ((Spanned) s).getSpans(start, end, URLSpan.class).length == 0;
		}
	};

	private static final Linkify.MatchFilter PHONE_NOT_IN_LINK = new Linkify.MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence s, int start, int end) {
			return NOT_IN_LINK.acceptMatch(s, start, end) && Linkify.sPhoneNumberMatchFilter.acceptMatch(s, start, end);
		}
	};

	public static Pair<Integer, Integer> getType(Intent intent) {
		if (intent == null) {
			return TYPE_NONE;
		}
		Uri data = intent.getData();
		String scheme = data != null ? data.getScheme() : null;
		String host = data != null ? data.getHost() : null;
		if (SCHEME_LINKIFY.equals(scheme)) {
			if ("browse".equals(host)) {
				return Pair.create(4, 20);
			} else if ("phone".equals(host)) {
				return Pair.create(4, 21);
			} else if ("email".equals(host)) {
				return Pair.create(4, 22);
			}
			return Pair.create(4, 23);
		}
		if (SCHEME_SEND_TO.equals(scheme)) {
			if ("sendMessage".equals(host)) {
				if (!ValidationUtils.isEmpty(data.getQueryParameter("fileUrl"))) {
					return Pair.create(3, 11);
				} else if (data.getQueryParameter("lat") != null && data.getQueryParameter("lng") != null) {
					return Pair.create(3, 12);
				} else if (!ValidationUtils.isEmpty(data.getQueryParameter("message"))) {
					return Pair.create(2, 31);
				}
			} else if ("sendEvent".equals(host)) {
				return Pair.create(2, 60);
			} else if ("setProfileImage".equals(host) && !ValidationUtils.isEmpty(data.getQueryParameter("fileUrl"))) {
				return Pair.create(3, 10);
			}
			return TYPE_NONE;
		}
		if (SCHEME_APP.equals(scheme)) {
			if ("goto".equals(host)) {
				return Pair.create(5, 40);
			} else if ("auth".equals(host)) {
				return Pair.create(7, "/token".equals(data.getPath()) ? 50 : 51);
			}
			return TYPE_NONE;
		}
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			if (getStreamExtra(intent) != null) {
				return Pair.create(1, 0);
			} else if (intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null) {
				return Pair.create(2, 30);
			}
		}
		return TYPE_NONE;
	}

	/**
	 * Media type of the shared item: 0 text, 1 image, 2 video, 6 other file, 22 vCard; -1 none.
	 */
	public static int getMediaType(Intent intent, Pair<Integer, Integer> type) {
		if (type.first == 2) {
			return 0;
		}
		Uri uri = getStreamUri(intent, type);
		if (uri == null) {
			return (type.first == 1 && intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null) ? 0 : -1;
		}
		String mime = type.first == 1 ? intent.getType() : null;
		if (mime == null || mime.startsWith("*")) {
			mime = getMimeType(uri);
		}
		if (mime == null) {
			return 6;
		} else if (mime.startsWith("image/")) {
			return 1;
		} else if (mime.startsWith("video/")) {
			return 2;
		} else if (mime.contains("vcard")) {
			return 22;
		}
		return 6;
	}

	/**
	 * 0 text, 1 image, 2 video, 3 audio, 6 other, by the MIME type behind the URI.
	 */
	public static int getMediaTypeFromUri(String uri) {
		String mime = getMimeType(Uri.parse(uri));
		if (mime == null) {
			return 6;
		} else if (mime.startsWith("text/")) {
			return 0;
		} else if (mime.startsWith("image/")) {
			return 1;
		} else if (mime.startsWith("video/")) {
			return 2;
		} else if (mime.startsWith("audio/")) {
			return 3;
		}
		return 6;
	}

	public static String parseUriToTextMessage(Intent intent, Pair<Integer, Integer> type) {
		Uri data = intent.getData();
		if (data != null && SCHEME_SEND_TO.equals(data.getScheme())) {
			return data.getQueryParameter("message");
		}
		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		return text != null ? text.toString() : null;
	}

	/**
	 * Local path of the shared file; content the app cannot read in place is copied into the
	 * app's folder first. Null when there is none.
	 */
	public static String parseUriToMediaFilename(Intent intent, int mediaType, Pair<Integer, Integer> type) {
		Uri uri = getStreamUri(intent, type);
		if (uri == null) {
			return null;
		}
		Context context = AirApplication.getInstance();
		String path = FileUtils.convertImageContentUriToFilePath(context, uri);
		if (isPrivateFile(context, path)) {
			return null;
		}
		if (!ValidationUtils.isEmpty(path) && new File(path).canRead()) {
			return path;
		}
		String name = getDisplayName(context, uri);
		if (!ValidationUtils.isEmpty(name)) {
			path = FileUtils.getUniqueFilePath(C.Value.EXTERNAL_ROOT_FOLDER_PATH, name);
		} else if (mediaType == 2) {
			path = FileUtils.generateVideoFilePath();
		} else {
			path = FileUtils.generateImageFilePath();
		}
		return FileUtils.convertImageContentUriToFilePath(context, uri, path);
	}

	public static Uri parseUriToVCardFileUri(Intent intent, Pair<Integer, Integer> type) {
		return getStreamUri(intent, type);
	}

	/**
	 * ((address, has a location), (latitude, longitude)) of a mypto location link, or null.
	 */
	public static Pair<Pair<String, Boolean>, Pair<Double, Double>> parseUriToMapContents(Intent intent, Pair<Integer, Integer> type) {
		Uri data = intent.getData();
		if (type.first != 3 || type.second != 12 || data == null) {
			return null;
		}
		String address = data.getQueryParameter("address");
		try {
			Double lat = Double.valueOf(data.getQueryParameter("lat"));
			Double lng = Double.valueOf(data.getQueryParameter("lng"));
			return Pair.create(Pair.create(address, Boolean.TRUE), Pair.create(lat, lng));
		} catch (Exception e) {
			return Pair.create(Pair.create(address, Boolean.FALSE), (Pair<Double, Double>) null);
		}
	}

	/**
	 * The version-up popups show only on a plain start, not on a link or a share.
	 */
	public static boolean isEnablePrPopup(Intent intent) {
		return getType(intent).first == 0;
	}

	/**
	 * Before registration nothing is served: MainActivity registers first and then runs the
	 * intent (performStartScreen), so links and shares wait.
	 */
	public static boolean processCustomSchemeForNotRegistration(MainActivity mainActivity, Intent intent) {
		return false;
	}

	public static void processCustomSchemeAndDataShare(MainActivity mainActivity, Intent intent) {
		Pair<Integer, Integer> type = getType(intent);
		switch (type.first) {
		case 1:
		case 2:
			PickRecipientsActivity.invokeActivityToComposeNewMessageByUri(mainActivity, new Intent(intent));
			break;
		case 3:
			if (type.second == 10) {
				MyProfileEditActivity.invokeActivityToChangeImage(mainActivity, new Intent(intent));
			} else {
				PickRecipientsActivity.invokeActivityToComposeNewMessageByUri(mainActivity, new Intent(intent));
			}
			break;
		case 5:
			processGotoCustomScheme(mainActivity, intent.getData());
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a link from the server (promotion, event button, sticker landing page): the app's own
	 * links in the app, web pages in the web view, other links in the app that takes them.
	 */
	public static void processCustomSchemeInApplication(Context context, Uri uri) {
		if (context == null || uri == null) {
			return;
		}
		String scheme = uri.getScheme();
		if (SCHEME_APP.equals(scheme) && "goto".equals(uri.getHost())) {
			processGotoCustomScheme(context, uri);
		} else if (SCHEME_APP.equals(scheme) || SCHEME_SEND_TO.equals(scheme)) {
			MainActivity.invokeAppSchemeByUri(context, uri);
		} else if ("http".equals(scheme) || "https".equals(scheme)) {
			LinkifyWrappingActivity.invokeActivity(context, null, uri.toString());
		} else {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (Exception e) {
				// no app takes the link
			}
		}
	}

	/**
	 * myp://goto/TARGET: opens the screen named by TARGET.
	 */
	public static void processGotoCustomScheme(Context context, Uri uri) {
		if (uri == null) {
			return;
		}
		String target = uri.getLastPathSegment();
		if ("profile".equals(target)) {
			String pkKey = uri.getQueryParameter("pkKey");
			String svcId = uri.getQueryParameter("svcId");
			if (ValidationUtils.isEmpty(pkKey)) {
				return;
			} else if (ValidationUtils.isEmpty(svcId)) {
				UserInfoDialog.invokeActivity(context, pkKey);
			} else {
				// pkKey encrypted for the service svcId
				UserInfoDialog.invokeActivityWithPkKey(context, pkKey, svcId);
			}
		} else if ("friend_tab".equals(target)) {
			final MainActivity mainActivity = AirApplication.getInstance().getMainActivity();
			if (mainActivity == null) {
				MainActivity.invokeAppSchemeByUri(context, uri);
			} else {
				// after MainActivity has set its start tab
				AirApplication.getInstance().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						mainActivity.moveTab(C.LastScreen.FRIENDS_LIST);
					}
				});
			}
		} else if ("custom_theme".equals(target)) {
			String pack = uri.getQueryParameter("pack");
			if (ValidationUtils.isEmpty(pack)) {
				context.startActivity(new Intent(context, CustomThemeStoreActivity.class));
			} else {
				CustomThemeInfoActivity.invokeActivityByPackName(context, pack, uri.getQueryParameter("version"));
			}
		} else if ("sticker".equals(target)) {
			String pack = uri.getQueryParameter("pack");
			if (ValidationUtils.isEmpty(pack)) {
				StickerTabActivity.invokeActivityStickerTab(context);
			} else {
				StickerThemeInfoActivity.invokeActivityByPackName(context, pack);
			}
		} else if ("my_sticker".equals(target)) {
			StickerTabActivity.invokeActivityMyStickerTab(context);
		}
	}

	/**
	 * Links web addresses, e-mail addresses and phone numbers to LinkifyWrappingActivity.
	 */
	public static void addLinkfy(TextView textView) {
		Linkify.addLinks(textView, PATTERN_EMAIL, SCHEME_LINKIFY + "://email?", NOT_IN_LINK, null);
		Linkify.addLinks(textView, PATTERN_WEB_URL, SCHEME_LINKIFY + "://browse?", NOT_IN_LINK, null);
		Linkify.addLinks(textView, PATTERN_PHONE, SCHEME_LINKIFY + "://phone?", PHONE_NOT_IN_LINK, Linkify.sPhoneNumberTransformFilter);
	}

	/**
	 * The shared file: EXTRA_STREAM of a share, fileUrl of a mypto link.
	 */
	private static Uri getStreamUri(Intent intent, Pair<Integer, Integer> type) {
		if (type.first == 3) {
			String fileUrl = intent.getData().getQueryParameter("fileUrl");
			return ValidationUtils.isEmpty(fileUrl) ? null : Uri.parse(fileUrl);
		}
		return type.first == 1 ? getStreamExtra(intent) : null;
	}

	private static boolean isPrivateFile(Context context, String path) {
		if (ValidationUtils.isEmpty(path)) {
			return false;
		}
		try {
			String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	private static Uri getStreamExtra(Intent intent) {
		Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		return stream instanceof Uri ? (Uri) stream : null;
	}

	private static String getMimeType(Uri uri) {
		if ("content".equals(uri.getScheme())) {
			return AirApplication.getInstance().getContentResolver().getType(uri);
		}
		String path = uri.getPath();
		if (path == null || path.lastIndexOf('.') < 0) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
	}

	private static String getDisplayName(Context context, Uri uri) {
		if (!"content".equals(uri.getScheme())) {
			return uri.getLastPathSegment();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
