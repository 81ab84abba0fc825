package com.selroria.lubanmobile.util;

import android.graphics.Color;
import android.widget.AbsListView;

import java.io.Closeable;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Time, text and view helpers. Dates are read and written in GMT+8, like the server's.
 */
public class TimeUtil {
    private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+8");
    private static final Pattern SPECIAL_CHARS = Pattern.compile("[<>'\"\\\\&]|[\\ud800-\\udbff][\\udc00-\\udfff]");

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDateTime() {
        return format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Today as "yyyy-MM-dd".
     */
    public static String getCurrentDate() {
        return format(System.currentTimeMillis(), "yyyy-MM-dd");
    }

    /**
     * Parses "yyyy-MM-dd"; 0 when the text is not such a date.
     */
    public static long parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        format.setTimeZone(ZONE);
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Midnight at the start of the day of time; -1 stands for now.
     */
    public static long getDayStart(long time) {
        Calendar calendar = Calendar.getInstance(ZONE);
        calendar.setTimeInMillis(time == -1L ? System.currentTimeMillis() : time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Shifts time so that the device zone shows the wall time of GMT+8.
     */
    public static long convertTime(long time) {
        return time + ZONE.getOffset(time) - TimeZone.getDefault().getOffset(time);
    }

    /**
     * The date part of "yyyy-MM-dd HH:mm:ss"; shorter text is returned as it is.
     */
    public static String formatDate(String dateTime) {
        return dateTime.length() > 10 ? dateTime.substring(0, 10) : dateTime;
    }

    /**
     * For example 12000 gives "00:12" and 3725000 gives "1:02:05".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * "#RRGGBB", "#AARRGGBB" or the same without "#"; white when the text is no colour.
     */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (RuntimeException e) {
            return Color.WHITE;
        }
    }

    /**
     * True when text holds characters the server does not accept: < > ' " \ & or emoji.
     */
    public static boolean containsSpecialChar(String text) {
        return text != null && SPECIAL_CHARS.matcher(text).find();
    }

    public static String toCompClass(String catalog) {
        return catalog.trim();
    }

    public static boolean isScrolledToTop(AbsListView view) {
        return view.getChildCount() == 0
                || (view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop());
    }

    public static boolean isScrolledToBottom(AbsListView view) {
        int count = view.getChildCount();
        return count == 0 || (view.getLastVisiblePosition() == view.getCount() - 1
                && view.getChildAt(count - 1).getBottom() <= view.getHeight() - view.getPaddingBottom());
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static String format(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        format.setTimeZone(ZONE);
        return format.format(time);
    }
}
