// Stand-in for the jeek calendar library (com.jeek.calendar), which no registry serves:
// whether the schedule shows the whole month (OPEN) or one week (CLOSE).
package com.jeek.calendar.widget.calendar.schedule;

public enum d {
    OPEN, CLOSE
}
