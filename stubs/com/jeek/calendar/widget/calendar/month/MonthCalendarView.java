// Stand-in for the jeek calendar library (com.jeek.calendar), which no registry serves:
// the month calendar of the schedule.
package com.jeek.calendar.widget.calendar.month;

import android.content.Context;

import com.jeek.calendar.widget.calendar.week.b;

import java.util.Calendar;

public class MonthCalendarView extends b {

    public MonthCalendarView(Context context) {
        super(context, true);
    }

    /** The month shown (this stand-in has one page view, turned in place). */
    public b getCurrentMonthView() {
        return this;
    }

    /** Turns to the given day (today) and picks it. */
    public void setTodayToView(Calendar today) {
        pick(today);
    }
}
