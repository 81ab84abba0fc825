// Stand-in for the jeek calendar library (com.jeek.calendar), which no registry serves:
// the one-week calendar of the schedule.
package com.jeek.calendar.widget.calendar.week;

import android.content.Context;

public class WeekCalendarView extends b {

    public WeekCalendarView(Context context) {
        super(context, false);
    }

    /** The week shown (this stand-in has one page view, turned in place). */
    public b getCurrentWeekView() {
        return this;
    }
}
