// Stand-in for the jeek calendar library (com.jeek.calendar), which no registry serves:
// date helpers.
package com.jeek.calendar.widget.calendar;

import java.util.Calendar;

public final class a_2 {

    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private a_2() {
    }

    /** The weekday name of a date (month 0-based), e.g. 2024, 0, 1 gives "星期一". */
    public static String a(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
