// Stand-in for the jeek calendar library (com.jeek.calendar), which no registry serves:
// a month calendar above a week calendar, then the layout's own children (the schedule list).
// OPEN shows the month, CLOSE the week of the picked day; a vertical fling on the calendar
// switches between them. Both calendars keep the same picked day.
package com.jeek.calendar.widget.calendar.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.jeek.calendar.widget.calendar.c;
import com.jeek.calendar.widget.calendar.month.MonthCalendarView;
import com.jeek.calendar.widget.calendar.week.WeekCalendarView;

import java.util.Calendar;

/**
 * The two calendars are separate views, and switching between them only swaps which one is
 * visible, at once. The library's layout instead moves the calendars with an animation as the
 * schedule is dragged.
 */
public class ScheduleLayout extends LinearLayout {

    /** Told when the state changes. */
    public interface a_2 {
        void a(d state);
    }

    private final MonthCalendarView monthCalendar;
    private final WeekCalendarView weekCalendar;
    private final GestureDetector gestures;
    private d state = d.OPEN;
    private int year;
    private int month;
    private int day;
    private c calendarListener;
    private a_2 stateListener;

    public ScheduleLayout(Context context) {
        this(context, null);
    }

    public ScheduleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        day = today.get(Calendar.DAY_OF_MONTH);
        monthCalendar = new MonthCalendarView(context);
        weekCalendar = new WeekCalendarView(context);
        weekCalendar.setVisibility(GONE);
        c relay = new c() {
            @Override
            public void a(int y, int m, int dd) {
                select(y, m, dd);
                if (calendarListener != null) {
                    calendarListener.a(y, m, dd);
                }
            }

            @Override
            public void b(int y, int m, int dd) {
                if (calendarListener != null) {
                    calendarListener.b(y, m, dd);
                }
            }
        };
        monthCalendar.setListener(relay);
        weekCalendar.setListener(relay);
        addView(monthCalendar, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(weekCalendar, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                int calendarBottom = (state == d.OPEN ? monthCalendar : weekCalendar).getBottom();
                if (e1 != null && e1.getY() < calendarBottom && Math.abs(vy) > Math.abs(vx)) {
                    setState(vy < 0 ? d.CLOSE : d.OPEN);
                }
                return false;
            }
        });
    }

    public MonthCalendarView getMonthCalendar() {
        return monthCalendar;
    }

    public WeekCalendarView getWeekCalendar() {
        return weekCalendar;
    }

    public void setOnCalendarClickListener(c listener) {
        calendarListener = listener;
    }

    public void setOnStateChangeListener(a_2 listener) {
        stateListener = listener;
    }

    public d getState() {
        return state;
    }

    public int getCurrentSelectYear() {
        return year;
    }

    /** 0-based, as Calendar.MONTH. */
    public int getCurrentSelectMonth() {
        return month;
    }

    public int getCurrentSelectDay() {
        return day;
    }

    /** Picks a day (month 0-based) in both calendars and tells the listener. */
    public void a(int year, int month, int day) {
        select(year, month, day);
        if (calendarListener != null) {
            calendarListener.a(year, month, day);
        }
    }

    private void select(int y, int m, int dd) {
        year = y;
        month = m;
        day = dd;
        monthCalendar.select(y, m, dd);
        weekCalendar.select(y, m, dd);
    }

    private void setState(d newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        monthCalendar.setVisibility(state == d.OPEN ? VISIBLE : GONE);
        weekCalendar.setVisibility(state == d.CLOSE ? VISIBLE : GONE);
        if (stateListener != null) {
            stateListener.a(state);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
