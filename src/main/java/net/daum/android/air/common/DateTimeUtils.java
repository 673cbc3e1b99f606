package net.daum.android.air.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Message times (sendAt) are epoch seconds as decimal strings; the base times below are in the
 * same unit so they compare with Long.parseLong(sendAt).
 */
public class DateTimeUtils {

	public static String convertDateToString(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * A null, empty or unparsable text gives null.
	 */
	public static Date convertStringToDate(String text, String format) {
		try {
			return new SimpleDateFormat(format).parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static String convertFormattedTimeFromSystemTime(String format, long timeMillis) {
		return new SimpleDateFormat(format).format(new Date(timeMillis));
	}

	/**
	 * A play time or duration in milliseconds as "mm:ss"; formatted in UTC, so no zone offset shifts it.
	 */
	public static String convertToPlayTime(long timeMillis) {
		SimpleDateFormat f = new SimpleDateFormat("mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(timeMillis));
	}

	/**
	 * HTTP date, e.g. "Fri, 05 Jan 2024 06:05:00 GMT".
	 */
	public static String convertDateToIfModifiedSinceString(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}

	/**
	 * Time of day beside a talk row, e.g. "3:05 PM".
	 */
	public static String convertToTime(String sendAt) {
		return format(DateFormat.getTimeInstance(DateFormat.SHORT), sendAt);
	}

	/**
	 * The day line between talk rows, e.g. "Friday, January 5, 2024"; equal strings mean the same
	 * day.
	 */
	public static String convertToTimeForTimeline(String sendAt) {
		return format(DateFormat.getDateInstance(DateFormat.FULL), sendAt);
	}

	public static String convertToTimeWithYear(String sendAt) {
		return format(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT), sendAt);
	}

	public static String convertToTimeForEmailBackup(String sendAt) {
		return format(new SimpleDateFormat("yyyy.MM.dd HH:mm"), sendAt);
	}

	/**
	 * The time for today's messages, the date for older ones.
	 */
	public static String displayTime(Context context, String sendAt) {
		try {
			long millis = Long.parseLong(sendAt) * 1000L;
			int flags = DateUtils.isToday(millis) ? DateUtils.FORMAT_SHOW_TIME
					: DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
			return DateUtils.formatDateTime(context, millis, flags);
		} catch (Exception e) {
			return "";
		}
	}

	private static String format(DateFormat format, String sendAt) {
		try {
			return format.format(new Date(Long.parseLong(sendAt) * 1000L));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * True when the day of the given timeline string is not today.
	 */
	public static boolean isDateChanged(String timeline) {
		return !convertToTimeForTimeline(getCurrentTime()).equals(timeline);
	}

	public static String getCurrentTime() {
		return String.valueOf(getCurrentTimeInt());
	}

	public static int getCurrentTimeInt() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	public static String getCurrentMmDd() {
		return convertDateToString(new Date(), "MMdd");
	}

	public static String getCurrentyyyyMmDd() {
		return convertDateToString(new Date(), "yyyyMMdd");
	}

	public static String getCurrentYmdHms() {
		return convertDateToString(new Date(), "yyyyMMddHHmmss");
	}

	/**
	 * Unique per millisecond, e.g. "20240105_150501123".
	 */
	public static String getMilisecondFilename() {
		return convertDateToString(new Date(), "yyyyMMdd_HHmmssSSS");
	}

	public static long getMessageOptimizationBaseTime() {
		return getBaseTime(C.Value.MESSAGE_OPTIMIZATION_TIME_TYPE, C.Value.MESSAGE_OPTIMIZATION_TIME_DIFF);
	}

	public static long getMessagePendingDuringTime() {
		return getBaseTime(C.Value.MESSAGE_PENDING_DURING_TIME_TYPE, C.Value.MESSAGE_PENDING_DURING_TIME_DIFF);
	}

	public static long getServerMediaFileDeleteBaseTime() {
		return getBaseTime(C.Value.SERVER_DELETED_MEDIA_MSG_TIME_TYPE, C.Value.SERVER_DELETED_MEDIA_MSG_TIME_DIFF);
	}

	public static long getServerTextMessageDeleteBaseTime() {
		return getBaseTime(C.Value.SERVER_DELETED_TEXT_MSG_TIME_TYPE, C.Value.SERVER_DELETED_TEXT_MSG_TIME_DIFF);
	}

	/**
	 * Now moved by diff units of the Calendar field, in epoch seconds.
	 */
	private static long getBaseTime(int field, int diff) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(field, diff);
		return calendar.getTimeInMillis() / 1000L;
	}

	/**
	 * Compares calendar days only.
	 */
	public static boolean isAfterDate(Date date, Date than) {
		return convertDateToString(date, "yyyyMMdd").compareTo(convertDateToString(than, "yyyyMMdd")) > 0;
	}

	public static boolean isAfterTime(Date date, Date than) {
		return date != null && than != null && date.after(than);
	}

	/**
	 * A null end date never expires.
	 */
	public static boolean isExpired(Date endDate) {
		return endDate != null && new Date().after(endDate);
	}

	/**
	 * Outside the period: not started yet, or past its end.
	 */
	public static boolean isExpired(Date startDate, Date endDate) {
		return (startDate != null && new Date().before(startDate)) || isExpired(endDate);
	}
}
