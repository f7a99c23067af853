/*
 * Does date arithmetic and reads date fields on top of DateFormatUtil. String inputs are first
 * normalized by DateFormatUtil.reformatDate, then parsed with a SimpleDateFormat from
 * createFormat, shifted or read through a Calendar, and formatted back. The add*FromString methods
 * use the current time when the base string is null or empty, and the add* methods fall back
 * through toCalendar to parseNow when the Date is null. Most parse failures are printed and give
 * null or 0 instead of throwing. DateFormatUtil in turn calls formatDateTimeDefault and parseDate
 * here, so each class depends on the other.
 */
package com.gallatia.nautilus.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 类DateCalcUtil.java的实现描述：日期计算工具类
 */
public class DateCalcUtil {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday (1) maps to index 0 and Saturday (7) to
	 * index 6.
	 */
	private static final String[] WEEK_DAY_NAMES = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	public static String formatNow(String pattern) {
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		Date curDateTime = new Date();
		return sdf.format(curDateTime);
	}

	public static String currentDateTime() {
		return formatNow("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Formats the current time with pattern and parses it back, which drops every field the
	 * pattern leaves out; with "yyyy-MM-dd" the result is midnight today.
	 */
	public static Date parseNow(String pattern) {
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		String dateStr = formatNow(pattern);
		Date answer = null;
		try {
			answer = sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return answer;
	}

	public static Date currentDate() {
		return parseNow("yyyy-MM-dd HH:mm:ss");
	}

	public static String addYears(int years, Date baseDate, String pattern) {
		// toCalendar uses the current time, cut down to the fields in pattern, when baseDate is
		// null.
		Calendar calendar = toCalendar(baseDate, pattern);
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		calendar.add(Calendar.YEAR, years); // 年+addCount
		return sdf.format(calendar.getTime());
	}

	public static String addYearsFromString(int years, String baseDateTime, String pattern) {
		Date baseDate = new Date();
		if (baseDateTime != null && !"".equals(baseDateTime)) {
			// parseDate returns null for unparseable text, so addYears then falls back to the
			// current time through toCalendar.
			baseDate = parseDate(baseDateTime, pattern);
		}
		return addYears(years, baseDate, pattern);
	}

	public static String addMonths(int months, Date baseDate, String pattern) {
		Calendar calendar = toCalendar(baseDate, pattern);
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		calendar.add(Calendar.MONTH, months); // 月+addCount
		return sdf.format(calendar.getTime());
	}

	public static String addMonthsFromString(int months, String baseDateTime, String pattern) {
		Date baseDate = new Date();
		if (baseDateTime != null && !"".equals(baseDateTime)) {
			baseDate = parseDate(baseDateTime, pattern);
		}
		return addMonths(months, baseDate, pattern);
	}

	public static String addDays(int days, Date baseDate, String pattern) {
		Calendar calendar = toCalendar(baseDate, pattern);
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		calendar.add(Calendar.DATE, days); // 天+addCount
		return sdf.format(calendar.getTime());
	}

	public static String addDaysFromString(int days, String baseDateTime, String pattern) {
		Date baseDate = new Date();
		if (baseDateTime != null && !"".equals(baseDateTime)) {
			baseDate = parseDate(baseDateTime, pattern);
		}
		return addDays(days, baseDate, pattern);
	}

	public static String addHours(int hours, Date baseDate, String pattern) {
		Calendar calendar = toCalendar(baseDate, pattern);
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		// Calendar.HOUR is the 12-hour field, but add still shifts the time by that many whole
		// hours.
		calendar.add(Calendar.HOUR, hours); // 时+addCount
		return sdf.format(calendar.getTime());
	}

	public static String addHoursFromString(int hours, String baseDateTime, String pattern) {
		Date baseDate = new Date();
		if (baseDateTime != null && !"".equals(baseDateTime)) {
			baseDate = parseDate(baseDateTime, pattern);
		}
		return addHours(hours, baseDate, pattern);
	}

	public static String addMinutes(int minutes, Date baseDate, String pattern) {
		Calendar calendar = toCalendar(baseDate, pattern);
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		calendar.add(Calendar.MINUTE, minutes); // 分+addCount
		return sdf.format(calendar.getTime());
	}

	public static String addMinutesFromString(int minutes, String baseDateTime, String pattern) {
		Date baseDate = new Date();
		if (baseDateTime != null && !"".equals(baseDateTime)) {
			baseDate = parseDate(baseDateTime, pattern);
		}
		return addMinutes(minutes, baseDate, pattern);
	}

	public static String addSeconds(int seconds, Date baseDate, String pattern) {
		Calendar calendar = toCalendar(baseDate, pattern);
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		calendar.add(Calendar.SECOND, seconds); // 秒+addCount
		return sdf.format(calendar.getTime());
	}

	public static String addSecondsFromString(int seconds, String baseDateTime, String pattern) {
		Date baseDate = new Date();
		if (baseDateTime != null && !"".equals(baseDateTime)) {
			baseDate = parseDate(baseDateTime, pattern);
		}
		return addSeconds(seconds, baseDate, pattern);
	}

	/**
	 * 日期转日历
	 */
	public static Calendar toCalendar(Date date, String pattern) {
		if (date == null) {
			// A null date becomes the current time cut to the fields in pattern; for "yyyy" that
			// is January 1 of this year at midnight.
			date = parseNow(pattern);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	public static Date parseDateTime(String dateTime) {
		if (dateTime == null || "".equals(dateTime)) {
			return null;
		}

		Date dateTimeObj = null;
		SimpleDateFormat sdf = DateFormatUtil.createFormat(DateFormatUtil.DATE_TIME_PATTERN);
		try {
			// reformatDate strips the separators and rebuilds the text in the target pattern, so a
			// 14-digit compact string parses as well as the separated form.
			String normalizedDateTime = DateFormatUtil.reformatDate(dateTime, DateFormatUtil.DATE_TIME_PATTERN);
			dateTimeObj = sdf.parse(normalizedDateTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateTimeObj;
	}

	/**
	 * 日期字符串转日期对象
	 */
	public static Date parseDate(String dateStr, String pattern) {
		if (dateStr == null || "".equals(dateStr)) {
			return null;
		}

		Date dateObj = null;
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		try {
			// The text is first normalized to pattern, so compact and separated forms both parse;
			// if reformatDate returns the text unchanged and sdf.parse throws, null is returned.
			dateStr = DateFormatUtil.reformatDate(dateStr, pattern);
			dateObj = sdf.parse(dateStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateObj;
	}

	/**
	 * 日期对象转日期字符串，默认yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat sdf = DateFormatUtil.createFormat(pattern);
		return sdf.format(date);
	}

	public static String formatDateTimeDefault(Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat sdf = DateFormatUtil.createFormat(DateFormatUtil.DATE_TIME_PATTERN);
		return sdf.format(date);
	}

	/**
	 * 取年
	 */
	public static int getYear(Date baseDate) {
		// formatDate returns null for a null date, and Integer.valueOf then throws
		// NumberFormatException, so getYear, getMonth, getDayOfMonth, getHour and getMinute need a
		// non-null date.
		return Integer.valueOf(formatDate(baseDate, DateFormatUtil.YEAR_PATTERN));
	}

	/**
	 * 取年
	 */
	public static int getYearFromString(String dateTime) {
		// reformatDate cuts the string down to its year before parsing; unparseable text gives
		// null, and toCalendar then reports the current year.
		Date baseDate = parseDate(dateTime, DateFormatUtil.YEAR_PATTERN);
		Calendar calendar = toCalendar(baseDate, DateFormatUtil.YEAR_PATTERN);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * 取月
	 */
	public static int getMonth(Date baseDate) {
		return Integer.valueOf(formatDate(baseDate, DateFormatUtil.MONTH_PATTERN));
	}

	/**
	 * 取月
	 */
	public static int getMonthFromString(String dateTime) {
		// Parsing "MM" alone leaves the year at the formatter's default, but only the month field
		// is read.
		Date baseDate = parseDate(dateTime, DateFormatUtil.MONTH_PATTERN);
		Calendar calendar = toCalendar(baseDate, DateFormatUtil.MONTH_PATTERN);
		// Calendar.MONTH is zero-based, so 1 is added: December gives 12, as getMonth does.
		return calendar.get(Calendar.MONTH) + 1;
	}

	/**
	 * 取日
	 */
	public static int getDayOfMonth(Date baseDate) {
		return Integer.valueOf(formatDate(baseDate, DateFormatUtil.DAY_PATTERN));
	}

	/**
	 * 取日
	 */
	public static int getDayFromString(String dateTime) {
		Date baseDate = parseDate(dateTime, DateFormatUtil.DAY_PATTERN);
		Calendar calendar = toCalendar(baseDate, DateFormatUtil.DAY_PATTERN);
		return calendar.get(Calendar.DATE);
	}

	/**
	 * 取一周中的那天
	 */
	public static String getWeekDayName(Date baseDate) {
		Calendar cal = toCalendar(baseDate, DateFormatUtil.DATE_PATTERN);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the clamp below only catches
		// values under 1.
		int index = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (index < 0) {
			index = 0;
		}
		return WEEK_DAY_NAMES[index];
	}

	/**
	 * 取一周中的那天
	 */
	public static String getWeekDayNameFromString(String dateTime) {
		// DATE_PATTERN keeps year, month and day, so the weekday comes from a complete date.
		Date baseDate = parseDate(dateTime, DateFormatUtil.DATE_PATTERN);
		return getWeekDayName(baseDate);
	}

	/**
	 * 取时
	 */
	public static int getHour(Date baseDate) {
		return Integer.valueOf(formatDate(baseDate, DateFormatUtil.HOUR_PATTERN));
	}

	/**
	 * 取时
	 */
	public static int getHourFromString(String dateTime) {
		Date baseDate = parseDate(dateTime, DateFormatUtil.HOUR_PATTERN);
		Calendar calendar = toCalendar(baseDate, DateFormatUtil.HOUR_PATTERN);
		// HOUR_OF_DAY gives the 24-hour value, which matches the HH pattern that getHour formats.
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * 取分
	 */
	public static int getMinute(Date baseDate) {
		return Integer.valueOf(formatDate(baseDate, DateFormatUtil.MINUTE_PATTERN));
	}

	/**
	 * 取分
	 */
	public static int getMinuteFromString(String dateTime) {
		Date baseDate = parseDate(dateTime, DateFormatUtil.MINUTE_PATTERN);
		Calendar calendar = toCalendar(baseDate, DateFormatUtil.MINUTE_PATTERN);
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * 计算时间差,return前一日期起开始到后一日期截止的总天数；
	 * 
	 * @param beginDateString 较小的时间
	 * @param endDateString   较大的时间
	 * @param type            类型：0天 1月 2年
	 * @return 相差的天数
	 */
	public static int dateDiffCount(String beginDateString, String endDateString, int type) {
		int retCount = 0;

		// A null or empty input becomes "" here, and parsing "" later throws and is caught,
		// leaving that calendar at the current time.
		beginDateString = DateFormatUtil.reformatDate(beginDateString, DateFormatUtil.DATE_PATTERN);
		endDateString = DateFormatUtil.reformatDate(endDateString, DateFormatUtil.DATE_PATTERN);

		// 日期格式默认为“yyyy-MM-dd”
		String dateFormatPattern = DateFormatUtil.DATE_PATTERN;
		if (1 == type) {
			dateFormatPattern = DateFormatUtil.YEAR_PATTERN + "-" + DateFormatUtil.MONTH_PATTERN;
		} else if (2 == type) {
			dateFormatPattern = DateFormatUtil.YEAR_PATTERN;
		}

		if (endDateString == null) {
			endDateString = formatNow(DateFormatUtil.DATE_PATTERN);
		}

		// For type 1 the yyyy-MM pattern reads only the leading year and month, because
		// parse(String) stops once the pattern is matched; for type 2 only the year is read, so
		// both ends fall on January 1.
		DateFormat dataFormat = new SimpleDateFormat(dateFormatPattern);
		Calendar beginCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();
		try {
			Date beginDate = dataFormat.parse(beginDateString);
			beginCalendar.setTime(beginDate);

			Date endDate = dataFormat.parse(endDateString);
			endCalendar.setTime(endDate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Counts steps until begin passes end, so the count ends one above the difference; equal
		// ends give 1 and then 0 after the decrement, and ends one month apart with type 1 give 2
		// and then 1.
		while (!beginCalendar.after(endCalendar)) {
			retCount++;
			if (type == 1) {
				// 计算月份时，判断周期的起点(月)
				beginCalendar.add(Calendar.MONTH, 1);
			} else {
				beginCalendar.add(Calendar.DATE, 1);
			}
		}

		retCount -= 1;
		if (type == 2) {
			// 计算年份时，判断周期的起点(年)
			retCount = retCount / 365;
		}
		return retCount;
	}

	public static int getTimeDiff(String beginDateString, String endTimeString, int type) {
		if (endTimeString == null || "".equals(endTimeString)) {
			endTimeString = currentDateTime();
		}
		// createFormat treats the empty pattern as DATE_TIME_PATTERN, so both strings must be full
		// yyyy-MM-dd HH:mm:ss text.
		SimpleDateFormat sdf = DateFormatUtil.createFormat("");
		int answer = 0;
		try {
			Date begin = sdf.parse(beginDateString);
			Date end = sdf.parse(endTimeString);
			// hours and min are remainders within a day and within an hour, not totals; 90061
			// seconds gives day 1, hours 1, min 1, and a type other than 1 to 3 returns 0.
			long seconds = (end.getTime() - begin.getTime()) / 1000;
			int day = (int) (seconds / (24 * 60 * 60));
			int hours = (int) (seconds % (24 * 60 * 60) / (60 * 60));
			int min = (int) (seconds % (60 * 60) / (60));
			if (type == 1) {
				answer = day;
			} else if (type == 2) {
				answer = hours;
			} else if (type == 3) {
				answer = min;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return answer;
	}

	/**
	 * 比较日期 前面日期大于后面日期返回1
	 */
	public static int compareDates(String firstDateStr, String secondDateStr, String dateFormatPattern) {
		// Also returns 0 when either string fails to parse, the same result as equal dates.
		int answer = 0;
		SimpleDateFormat sdf = DateFormatUtil.createFormat(dateFormatPattern);
		try {
			Date target = sdf.parse(firstDateStr);
			Date compareTo = sdf.parse(secondDateStr);
			if ((target.getTime()) > (compareTo.getTime())) {
				answer = 1;
			} else if ((target.getTime()) < (compareTo.getTime())) {
				answer = -1;
			} else {
				answer = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return answer;
	}

	public static String getMonthStart(String selectedDate) {
		// Normalizes the input to a full date-time, cuts it to yyyy-MM and appends "-01"; the
		// result has no time part.
		return DateFormatUtil.reformatDate(DateFormatUtil.toStandardDateTime(selectedDate), "yyyy-MM") + "-01";
	}

	public static String getMonthEnd(String selectedDate) {
		// The month start is parsed at 00:00:00; adding a month and then taking away a day lands
		// on the last day, for example the 28th for February in a non-leap year.
		Date monthStart = parseDateTime(DateCalcUtil.getMonthStart(selectedDate));
		Calendar instance = Calendar.getInstance();
		instance.setTime(monthStart);

		instance.add(Calendar.MONTH, 1);
		instance.add(Calendar.DAY_OF_YEAR, -1);

		return DateFormatUtil.formatDateTime(instance.getTime());

	}

	/**
	 * 根据日期 取得对应周周一日期
	 */
	public static Date getWeekStart(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// 获得当前日期是一个星期的第几天
		int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		// Sunday ends the week that starts on Monday, so it counts as day 8 here.
		if (day_of_week == Calendar.SUNDAY) {
			day_of_week = 8;
		}
		// Monday (2) gives an offset of 0, Wednesday (4) gives -2 and Sunday, counted as 8, gives
		// -6; a day of month below 1 rolls into the previous month because Calendar is lenient by
		// default.
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 2 - day_of_week);
		return cal.getTime();
	}

	/**
	 * 根据日期 取得对应周周日日期
	 */
	public static Date getWeekEnd(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// 获得当前日期是一个星期的第几天
		int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		// Sunday ends the week that starts on Monday, so it counts as day 8 here.
		if (day_of_week == Calendar.SUNDAY) {
			day_of_week = 8;
		}
		// The Monday found as in getWeekStart plus 6 days is Sunday; a Wednesday moves forward by
		// 4, and a Sunday stays where it is.
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 2 - day_of_week + 6);
		return cal.getTime();
	}
}
