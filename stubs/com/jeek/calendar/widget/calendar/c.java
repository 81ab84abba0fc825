// Stand-in for the jeek calendar library (com.jeek.calendar), which no registry serves:
// the listener of a calendar (months 0-based).
package com.jeek.calendar.widget.calendar;

public interface c {

    /** A day was picked. */
    void a(int year, int month, int day);

    /** The calendar turned to another month or week; the date is the one picked there. */
    void b(int year, int month, int day);
}
