/*
 * Holds the date pattern constants and converts date strings from one form to another.
 * reformatDate does most of the work: it strips dashes, colons and whitespace, requires the rest
 * to be a nonzero number, picks a compact parse pattern by digit count (14, 12, 10, 8 or 6) and
 * formats the result with the caller's pattern; any other shape comes back stripped but otherwise
 * unchanged. formatDate, toStandardDateTime and formatDateTime call into DateCalcUtil, which in
 * turn uses createFormat and reformatDate from here.
 */
package com.gallatia.nautilus.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类DateFormatUtil.java的实现描述：日期格式化工具类
 */
public class DateFormatUtil {

	public static final String YEAR_PATTERN = "yyyy";
	public static final String MONTH_PATTERN = "MM";
	public static final String DAY_PATTERN = "dd";
	public static final String HOUR_PATTERN = "HH";
	public static final String MINUTE_PATTERN = "mm";
	public static final String SECOND_PATTERN = "ss";

	public static final String DATE_PATTERN = "yyyy-MM-dd";
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_TIME_MILLIS_PATTERN = "yyyy-MM-dd HH:mm:ss|SSS";

	public static final String COMPACT_DATE_PATTERN = "yyyyMMdd";
	public static final String COMPACT_DATE_TIME_PATTERN = "yyyyMMddHHmmss";

	/**
	 * Switches between compact and separated forms by length: 14 digits gain separators, a
	 * 19-character date-time and a 10-character date lose them, and 8 digits gain dashes; any
	 * other length gives "".
	 */
	public static String normalizeDate(String dateStr) {
		String formatedDate = "";

		if (dateStr != null && !"".equals(dateStr)) {
			if (dateStr.length() == 14) // example:20011212121212((yyyyMMddHHmmss))
			{
				return dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8) + " "
						+ dateStr.substring(8, 10) + ":" + dateStr.substring(10, 12) + ":" + dateStr.substring(12, 14);
			} else if (dateStr.length() == 19) // example:2001-12-12 12:12:12
			{
				return dateStr.substring(0, 4) + dateStr.substring(5, 7) + dateStr.substring(8, 10)
						+ dateStr.substring(11, 13) + dateStr.substring(14, 16) + dateStr.substring(17, 19);
			} else if (dateStr.length() == 10) // example:2001-12-12
			{
				formatedDate = dateStr.substring(0, 4) + dateStr.substring(5, 7) + dateStr.substring(8, 10);
			} else if (dateStr.length() == 8) // example:20011212
			{
				formatedDate = dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
			}
		} else {
			return "";
		}
		return formatedDate;
	}

	public static String reformatDate(String dateStr, String pattern) {
		if (dateStr == null || "".equals(dateStr)) {
			return "";
		}

		SimpleDateFormat sdf = null;
		ParsePosition pos = new ParsePosition(0);
		Date dateTemp = null;

		// After stripping, a yyyy-MM-dd HH:mm:ss string becomes 14 digits and a yyyy-MM-dd string
		// becomes 8.
		dateStr = dateStr.replace("-", "").replace(":", "").replaceAll("\\s*", "");
		if (dateStr == null || "".equals(dateStr.trim())) {
			return "";
		}

		try {
			// Non-numeric text, or text too long for a long, comes back stripped; a value of zero
			// gives "".
			long ltmp = Long.parseLong(dateStr);
			if (ltmp == 0) {
				return "";
			}
		} catch (Exception e1) {
			return dateStr;
		}

		try {
			switch (dateStr.trim().length()) {
			case 14:
				sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				break;
			case 12:
				sdf = new SimpleDateFormat("yyyyMMddHHmm");
				break;
			case 10:
				sdf = new SimpleDateFormat("yyyyMMddHH");
				break;
			case 8:
				sdf = new SimpleDateFormat("yyyyMMdd");
				break;
			case 6:
				sdf = new SimpleDateFormat("yyyyMM");
				break;
			default:
				return dateStr;
			}

			// Parsing with a ParsePosition returns null on failure instead of throwing, and the
			// stripped string is then returned.
			dateTemp = sdf.parse(dateStr, pos);
			if (dateTemp != null) {
				SimpleDateFormat outSimpleDateFormat = null;
				if (pattern == null || "".equals(pattern.trim())) {
					// A blank pattern formats the date with year, month and day joined by Chinese
					// unit characters.
					outSimpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
				} else {
					outSimpleDateFormat = new SimpleDateFormat(pattern);
				}
				return outSimpleDateFormat.format(dateTemp);
			}
		} catch (Exception e) {
			return dateStr;
		}
		return dateStr;
	}

	public static String formatDate(Date aDate, String pattern) {
		if (aDate == null) {
			return "";
		}
		String dateTime = DateCalcUtil.formatDateTimeDefault(aDate);
		// Passes the full date-time text so that reformatDate sees 14 digits and keeps the time
		// fields.
		return reformatDate(dateTime, pattern);
	}

	public static String toStandardDateTime(String dateTimeStr) {
		if (dateTimeStr == null) {
			return "";
		}
		SimpleDateFormat answer = createFormat(DATE_TIME_PATTERN);
		// Accepts any compact or separated form that reformatDate understands; an 8-digit date
		// comes out with 00:00:00 added.
		Date dt = DateCalcUtil.parseDate(dateTimeStr, DATE_TIME_PATTERN);

		return answer.format(dt);
	}

	public static String formatDateTime(Date date) {
		if (date == null) {
			return "";
		}
		return DateCalcUtil.formatDateTimeDefault(date);
	}

	protected static SimpleDateFormat createFormat(String pattern) {
		String formatStr = pattern;
		// A null or empty pattern falls back to DATE_TIME_PATTERN; getTimeDiff depends on this
		// fallback.
		if (pattern == null || "".equals(pattern)) {
			formatStr = DATE_TIME_PATTERN;
		}
		return new SimpleDateFormat(formatStr);
	}
}
