/*
 * Converts between epoch milliseconds, date-time strings and calendar fields. The format and parse
 * helpers pin the zone to GMT+8. The today, tomorrow and start-of-day helpers use the device's
 * default zone through Calendar, so results can shift when the device is in another zone. The
 * string-building helpers produce yyyy-MM-dd HH:mm:ss text and pass it to parseDateTime, which
 * yields 0 on empty input or a parse failure.
 */
package com.selroria.mylubancommon.util;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.selroria.lubanmobile.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static String formatTimeMillis(long timeMillis, boolean containTime) {
        Date date = new Date(timeMillis);
        String formatStr = containTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        // Each call creates its own SimpleDateFormat, which is not thread-safe. The zone is pinned
        // to GMT+8, so timeMillis 0 formats as 08:00:00 of the epoch day whatever the device zone
        // is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatStr, Locale.CHINA);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return simpleDateFormat.format(date.getTime());
    }

    /**
     * Gives exactly what formatTimeMillis gives for the same arguments: the same patterns, locale
     * and GMT+8 zone.
     */
    public static String formatTimeMillisCn(long timeMillis, boolean containTime) {
        Date date = new Date(timeMillis);
        String formatStr = containTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatStr, Locale.CHINA);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return simpleDateFormat.format(date.getTime());
    }

    public static long parseDateTime(String dateTime) {
        // TextUtils.isEmpty treats null and "" alike, so both return 0 without any parsing.
        return TextUtils.isEmpty(dateTime) ? 0 : parseWithPattern(dateTime, "yyyy-MM-dd HH:mm:ss");
    }

    public static long parseWithPattern(String dateTime, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.CHINESE);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // On a ParseException the stack trace is printed and 0 is returned, the same value an
        // empty input gets.
        long timeInMillis = 0;
        try {
            timeInMillis = simpleDateFormat.parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeInMillis;
    }

    public static Date roundTripDate(long timeInMillis) {
        // No zone is set here, so the round trip runs in the device's default zone. Because the
        // pattern has no milliseconds, a time 1,500 ms past a whole second comes back as that
        // whole second. Any failure returns null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date temp = null;
        try {
            temp = simpleDateFormat.parse(simpleDateFormat.format(timeInMillis));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * 计算指定年月的天数
     *
     * @param year  年
     * @param month 月
     * @return 天数
     */
    public static int daysInMonth(int year, int month) {
        int days;
        String[] smallMonths = {"1", "3", "5", "7", "8", "10", "12"};
        List smallList = Arrays.asList(smallMonths);
        String[] bigMonths = {"4", "6", "9", "11"};
        List bigList = Arrays.asList(bigMonths);
        // Months are matched as decimal strings. Any value in neither list, including 2 and
        // out-of-range values such as 0 or 13, takes the February branch.
        if (smallList.contains(String.valueOf(month))) {
            days = 31;
        } else if (bigList.contains(String.valueOf(month))) {
            days = 30;
        } else {
            // Leap years are those divisible by 4 but not by 100, or divisible by 400. A year
            // divisible by 100 but not by 400 gets 28 days.
            if ((year % 4 == 0 && year % 100 != 0)
                    || (year % 400 == 0)) {
                days = 29;
            } else {
                days = 28;
            }
        }
        return days;
    }

    /**
     * 今日23:59:59.999的时间戳
     *
     * @return 毫秒时间戳
     */
    public static long endOfToday() {
        // Calendar.getInstance uses the device's default zone, so this is the end of the local
        // day, not the GMT+8 day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    public static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static Pair<Long, Long> currentMonthRange() {
        // 今日
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, hence the +1 to get the 1 to 12 values that daysInMonth
        // expects.
        int month = calendar.get(Calendar.MONTH) + 1;
        int days = daysInMonth(year, month);
        String monthStr;
        String dayStr;

        if (month < 10) {
            monthStr = "0" + month;
        } else {
            monthStr = String.valueOf(month);
        }
        if (days < 10) {
            dayStr = "0" + days;
        } else {
            dayStr = String.valueOf(days);
        }

        // The day is appended as a bare 1, which the dd pattern still parses. Both strings are
        // read in GMT+8 even though year and month came from the device zone. For a 31-day month
        // the range runs from day 1 at 00:00:00 to day 31 at 23:59:59.000.
        StringBuffer start = new StringBuffer();
        start.append(year).append("-").append(monthStr).append("-").append(1).append(" ").
                append("00").append(":").append("00").append(":").append("00");

        StringBuffer end = new StringBuffer();
        end.append(year).append("-").append(monthStr).append("-").append(dayStr).append(" ").
                append("23").append(":").append("59").append(":").append("59");

        long startTime = DateUtils.parseDateTime(start.toString());
        long endTime = DateUtils.parseDateTime(end.toString());
        return new Pair<>(startTime, endTime);
    }

    public static boolean isBeforeToday(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        int year0 = calendar.get(Calendar.YEAR);
        int month0 = calendar.get(Calendar.MONTH) + 1;
        int day0 = calendar.get(Calendar.DAY_OF_MONTH);
        // month is 1-based and the fields are compared in order, so today's own date returns
        // false.
        return year < year0 ||
                (year == year0 && month < month0) ||
                (year == year0 && month == month0 && day < day0);
    }

    public static boolean isBeforeDayStart(long timeStamp, boolean addOneDay) {
        Calendar todayCal = Calendar.getInstance();
        // With addOneDay the cut-off is the next local midnight, so any moment of today counts as
        // before it. Without it, only moments before today's midnight count.
        todayCal.add(Calendar.DAY_OF_MONTH, addOneDay ? 1 : 0);
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);

        Logger.log("zt",timeStamp+"");
        Logger.log("zt",todayCal.getTimeInMillis()+"");
        return timeStamp < todayCal.getTimeInMillis();
    }

    public static boolean isInTomorrow(long timeStamp) {

        Calendar tomorrowStart = Calendar.getInstance();
        tomorrowStart.add(Calendar.DAY_OF_MONTH, 1);
        tomorrowStart.set(Calendar.HOUR_OF_DAY, 0);
        tomorrowStart.set(Calendar.MINUTE, 0);
        tomorrowStart.set(Calendar.SECOND, 0);
        tomorrowStart.set(Calendar.MILLISECOND, 0);

        long begin = tomorrowStart.getTimeInMillis();

        tomorrowStart.set(Calendar.HOUR_OF_DAY, 23);
        tomorrowStart.set(Calendar.MINUTE, 59);
        tomorrowStart.set(Calendar.SECOND, 59);
        tomorrowStart.set(Calendar.MILLISECOND, 999);

        long end = tomorrowStart.getTimeInMillis();

        // Both bounds are inclusive: tomorrow's midnight and tomorrow at 23:59:59.999 both return
        // true.
        return !(timeStamp < begin || timeStamp > end);
    }

    /**
     * @param days 多少天前
     */
    public static Pair<String, String> dateRangeDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // day can drop to zero or below, and the loop then borrows whole previous months, stepping
        // from January back to December of the prior year. If today is day 5 of month 3 and days
        // is 10, day becomes -5, month steps to 2, and adding 28 (29 in a leap year) gives day 23
        // (24).
        int day = calendar.get(Calendar.DAY_OF_MONTH) - days;
        while (day < 1) {
            if (month == 1) {
                --year;
                month = 12;
            } else {
                --month;
            }
            day += daysInMonth(year, month);
        }

        String startYear = year + "";
        String startMonth = month < 10 ? "0" + month : ("" + month);
        String startDay = day < 10 ? "0" + day : ("" + day);

        // The end of the range is today, read from the same Calendar, so both strings come from
        // one moment.
        int year0 = calendar.get(Calendar.YEAR);
        int month0 = calendar.get(Calendar.MONTH) + 1;
        int day0 = calendar.get(Calendar.DAY_OF_MONTH);

        String endYear = year0 + "";
        String endMonth = month0 < 10 ? "0" + month0 : ("" + month0);
        String endDay = day0 < 10 ? "0" + day0 : ("" + day0);

        return new Pair<>(startYear + "-" + startMonth + "-" + startDay,
                endYear + "-" + endMonth + "-" + endDay);
    }

    /**
     * Zero-pads month and day and parses the result as midnight in GMT+8. month is 1-based, so
     * month 3 and day 7 become text ending in -03-07 00:00:00.
     */
    public static long toTimestamp(int year, int month, int day) {
        StringBuffer start = new StringBuffer();
        String monthStr;
        String dayStr;

        if (month < 10) {
            monthStr = "0" + month;
        } else {
            monthStr = String.valueOf(month);
        }
        if (day < 10) {
            dayStr = "0" + day;
        } else {
            dayStr = String.valueOf(day);
        }

        start.append(year).append("-").append(monthStr).append("-").append(dayStr).append(" ").
                append("00").append(":").append("00").append(":").append("00");

        return DateUtils.parseDateTime(start.toString());
    }


    /**
     * The formatter has no zone set, so both years come from the device's default zone.
     */
    public static boolean isCurrentYear(long timeMillis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.CHINESE);
        Date date = new Date(timeMillis);
        int year = Integer.parseInt(simpleDateFormat.format(date));
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        return year == currentYear;
    }

    public static long startOfDay(long timeMillis) {
        Calendar cal = Calendar.getInstance();
        // Midnight, in the device's default zone, of the day that contains timeMillis.
        cal.setTimeInMillis(timeMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long daysBetween(long cur, long target) {
        cur = startOfDay(cur);
        target = startOfDay(target);
        // Both ends are first moved to local midnight, and rounding absorbs days of 23 or 25 hours
        // around daylight-saving changes. The result is positive when cur is later: cur three days
        // after target gives 3.
        return Math.round((cur - target) / (3600 * 24 * 1000.0));
    }

    public static long daysToMillis(int days) {
        // Negative days give 0. The 24L literal makes the product a long, so 30 days gives
        // 2,592,000,000 without int overflow.
        return days < 0 ? 0 : (days * 24L * 60 * 60 * 1000);
    }
}
