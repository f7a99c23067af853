/*
 * Formats a date as a Chinese relative timestamp. The parent SimpleDateFormat first renders a
 * space-separated "year day time" pattern, and format splits that text into its three parts and
 * prefixes the time with a period-of-day word. It then picks how much to show by comparing the
 * date with the current clock: today shows only the time, and one or two days back get 昨天 or 前天.
 * Three to six days back in the same week of the month get a weekday name, other dates in the
 * current year show month and day, and a different year adds the year. The chosen text is finally
 * wrapped by mFormat through String.format.
 */
package com.gallatia.nautilus.util;

import android.support.annotation.NonNull;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 以中文相对时间形式展示的 SimpleDateFormat
 */
public class ChineseRelativeDateFormat extends SimpleDateFormat {
    private static Locale LOCALE = Locale.CHINA;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Monday (2) to
     * index 1.
     */
    private static String[] WEEKDAY_NAMES = new String[] { "周日", "周一", "周二", "周三", "周四",
            "周五", "周六" };

    /**
     * Index 0 is used only for hour 12; other hours use 1 + hour / 6, so hours 0–5, 6–11, 13–17
     * and 18–23 map to indexes 1, 2, 3 and 4.
     */
    private static String[] PERIOD_NAMES = new String[] { "中午", "凌晨", "早上", "下午", "晚上" };

    /*支持类似 返回的格式化字符串为 "今天，xxx：sxxx" */
    private String mFormat = "%s";

    /**
     * pattern 格式为 [year年] [day日期] [times周期性时间]
     * @param year 年的格式化分式，如：string[yyyy年]
     * @param day 日期的格式分式，如：string[M月d日]
     * @param times 周期性时间的格式分式，如：string[HH:mm]
     */
    public ChineseRelativeDateFormat(String year, String day, String times) {
        // The three parts are joined with single spaces, which format later splits on, so none of
        // them may contain a space or the parts shift.
        super(String.format(LOCALE, "%s %s %s", year, day, times), LOCALE);
    }

    /**
     * 默认的初始化
     */
    public ChineseRelativeDateFormat() {
        // Goes through the four-argument constructor, so the outer template starts as "%s" and
        // leaves the result unchanged.
        this("%s", "yyyy年", "M月d日", "HH:mm");
    }

    /**
     * 包含一个外层模板的初始化
     * @param format 一个定义字符串外层格式化的字符串，格式为带有一个字符串占位符的字符串，如：“%s”
     * 传递过来之后，会在最终格式化的时间字符串将会被format，用法为：String.format(format, time)
     */
    public ChineseRelativeDateFormat(String format) {
        this();
        // Set after this() so it replaces the default "%s" template.
        this.mFormat = format;
    }

    /**
     * 包含外层模板、外、中、内三层分式的初始化
     * @param format 一个定义字符串外层格式化的字符串，格式为带有一个字符串占位符的字符串，如：“%s”
     * 传递过来之后，会在最终格式化的时间字符串将会被format，用法为：String.format(format, time)
     * @param year 年的格式化分式，如：string[yyyy年]
     * @param day 日期的格式分式，如：string[M月d日]
     * @param times 周期性时间的格式分式，如：string[HH:mm]
     */
    public ChineseRelativeDateFormat(String format, String year, String day, String times) {
        this(year, day, times);
        this.mFormat = format;
    }

    @Override
    public StringBuffer format(@NonNull Date date, @NonNull StringBuffer toAppendTo,
            @NonNull FieldPosition fieldPosition) {
        // super.format appends the pattern text to toAppendTo and sets the inherited calendar
        // field to date, which target then reads.
        StringBuffer buffer = super.format(date, toAppendTo, fieldPosition);
        Calendar target = calendar;

        Calendar now = Calendar.getInstance();
        int hour = target.get(Calendar.HOUR_OF_DAY);//24小时制

        String[] splits = buffer.toString().split(" ");
        String year = splits[0];//如：2017年
        String day = splits[1];//如：12月9日
        String times = splits[2];//如：12:30

        // Example: hour 14 gives 14 / 6 = 2, index 3, so "14:30" becomes "下午 14:30"; hour 12 gets
        // 中午 directly.
        times = (hour == 12 ? PERIOD_NAMES[0] : PERIOD_NAMES[1 + hour / 6]) + " " + times;//周期性时间
        day = day + " " + times;//日+时间
        // The year text and day text are joined with no space, e.g. "2017年12月9日 下午 14:30".
        year = year + day;//年+日+时间
        // Removes everything, including any text toAppendTo held before the call, so the buffer
        // ends up with only the chosen form.
        buffer.delete(0, buffer.length());//接着要清空引用，重新向该StringBufer添加文字

        if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR)) {//是当年的
            if (now.get(Calendar.MONTH) == target.get(Calendar.MONTH)) {//是当月的

                // Day-of-month numbers are compared only within the same month; a future date
                // gives a negative difference and falls to default.
                switch (now.get(Calendar.DATE) - target.get(Calendar.DATE)) {
                    case 0://今天
                        buffer.append(times);
                        break;
                    case 1://昨天
                        buffer.append("昨天 ");
                        buffer.append(times);
                        break;
                    case 2://前天
                        buffer.append("前天 ");
                        buffer.append(times);
                        break;
                    case 3: //三四五六天的，如果是本周的显示周次，否则显示日期
                    case 4:
                    case 5:
                    case 6:
                        // When the week of the month differs, this case falls through to default
                        // and shows the date.
                        if (target.get(Calendar.WEEK_OF_MONTH) == now.get(Calendar.WEEK_OF_MONTH)) {//是当周的
                            // A Sunday in the same week shows the date rather than 周日.
                            if (target.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {//不是周日
                                //显示星期次几
                                buffer.append(WEEKDAY_NAMES[target.get(Calendar.DAY_OF_WEEK) - 1])
                                        .append(' ').append(times);
                                break;
                            } else {//是周日
                                buffer.append(day);//显示日期
                                break;
                            }
                        }
                    default:
                        buffer.append(day);//显示日期
                        break;
                }
            } else {//不是当月的
                buffer.append(day);//显示日期

            }
        } else {//不是当年的
            buffer.append(year);//显示年份+日期
        }

        // mFormat is applied by appending the wrapped copy after the current text and then
        // deleting the original prefix, so the same buffer object is returned; e.g. with "[%s]"
        // the result is "[下午 14:30]".
        int start = buffer.length();
        buffer.append(String.format(LOCALE, mFormat, buffer.toString()));
        buffer.delete(0, start);

        return buffer;
    }

}
