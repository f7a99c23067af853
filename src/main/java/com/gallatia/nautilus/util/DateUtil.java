/*
 * Formats times for display. Parseable timestamps go through ChineseRelativeDateFormat, and
 * formatDuration shows a time gap as its two largest units.
 */
package com.gallatia.nautilus.util;

import java.util.Date;

/**
 * 日期显示工具：按中文相对时间显示（今天、昨天、周几……），以及时长
 */
public class DateUtil {

    /**
     * 时间文本（yyyy-MM-dd HH:mm[:ss]）转为相对时间显示；无法解析时原样返回
     */
    public static String formatDateTime(String dateTime) {
        Date date = DateCalcUtil.parseDateTime(dateTime);
        if (date == null) {
            return dateTime;
        }
        return new ChineseRelativeDateFormat().format(date);
    }

    /**
     * 毫秒时间戳转为相对时间显示
     */
    public static String formatTime(long time) {
        return new ChineseRelativeDateFormat().format(new Date(time));
    }

    /**
     * 两个时间（毫秒）之间的时长，如 "2天3小时"、"5分钟20秒"；结束不晚于开始（已过期）时返回 ""
     */
    public static String formatDuration(long start, long end) {
        // Integer division drops partial seconds, so a gap under 1000 ms counts as 0 and returns
        // "".
        long seconds = (end - start) / 1000;
        if (seconds <= 0) {
            return "";
        }
        long days = seconds / (24 * 60 * 60);
        long hours = seconds % (24 * 60 * 60) / (60 * 60);
        long minutes = seconds % (60 * 60) / 60;
        long secs = seconds % 60;
        // Only the top two units are shown. For example, 93,784 s is 1 day, 2 h, 3 min and 4 s,
        // and prints "1天2小时".
        if (days > 0) {
            return days + "天" + hours + "小时";
        } else if (hours > 0) {
            return hours + "小时" + minutes + "分钟";
        } else if (minutes > 0) {
            return minutes + "分钟" + secs + "秒";
        } else {
            return secs + "秒";
        }
    }
}
