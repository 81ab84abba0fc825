package com.selroria.bimview4phone.ui.adapter;

import android.text.TextUtils;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The time and file name formatting of the document lists.
 */
public class TimeFormatUtils {

    /** e.g. 2023-11-14 10:00:00 */
    public static String formatTime(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(timeMillis));
    }

    /** A file name stays on one line; a long one loses its middle, so the extension stays visible. */
    public static void formatText(TextView textView) {
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }
}
