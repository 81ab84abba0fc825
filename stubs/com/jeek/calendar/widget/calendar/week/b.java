// Stand-in for the jeek calendar library (com.jeek.calendar), which no registry serves:
// a grid of days, one week a row, showing one month (6 rows) or one week (1 row), Sunday
// first. A tap picks a day; a sideways fling turns to the next or previous page. Days given
// as task hints get a dot.
package com.jeek.calendar.widget.calendar.week;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.jeek.calendar.widget.calendar.c;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One class stands for both of the library's month and week views. It draws only day numbers, the
 * picked circle and hint dots, without the lunar dates and holidays the library can show.
 */
public class b extends View {

    /** A day: month (0-based), day of month and year; year -1 matches any year. */
    public static class a_2 {
        final int month;
        final int day;
        final int year;

        public a_2(int month, int day, int year) {
            this.month = month;
            this.day = day;
            this.year = year;
        }

        /** Local midnight of the day, in milliseconds (this year when the year is -1). */
        public long a() {
            Calendar cal = Calendar.getInstance();
            int y = year < 0 ? cal.get(Calendar.YEAR) : year;
            cal.clear();
            cal.set(y, month, day);
            return cal.getTimeInMillis();
        }

        boolean is(Calendar cal) {
            return cal.get(Calendar.MONTH) == month && cal.get(Calendar.DAY_OF_MONTH) == day
                    && (year < 0 || cal.get(Calendar.YEAR) == year);
        }
    }

    private final boolean monthPage;
    private final Calendar selected = Calendar.getInstance();
    private final List<a_2> hints = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final float rowHeight;
    private c listener;

    protected b(Context context, boolean monthPage) {
        super(context);
        this.monthPage = monthPage;
        rowHeight = 44 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        midnight(selected);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int col = Math.min(6, (int) (e.getX() * 7 / getWidth()));
                int row = Math.min(rows() - 1, (int) (e.getY() / rowHeight));
                Calendar day = start();
                day.add(Calendar.DAY_OF_MONTH, row * 7 + col);
                pick(day);
                return true;
            }

            // The library's calendars are pagers that follow the finger; here only a fling turns
            // the page, in one step.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) <= Math.abs(vy)) {
                    return false;
                }
                Calendar day = (Calendar) selected.clone();
                if (monthPage) {
                    int d = day.get(Calendar.DAY_OF_MONTH);
                    day.set(Calendar.DAY_OF_MONTH, 1);
                    day.add(Calendar.MONTH, vx < 0 ? 1 : -1);
                    day.set(Calendar.DAY_OF_MONTH, Math.min(d, day.getActualMaximum(Calendar.DAY_OF_MONTH)));
                } else {
                    day.add(Calendar.DAY_OF_MONTH, vx < 0 ? 7 : -7);
                }
                pick(day);
                if (listener != null) {
                    listener.b(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                }
                return true;
            }
        });
    }

    public void setListener(c listener) {
        this.listener = listener;
    }

    /** Shows the page holding the date and marks it picked, without telling the listener. */
    public void select(int year, int month, int day) {
        selected.clear();
        selected.set(year, month, day);
        invalidate();
    }

    public a_2 getStartDate() {
        return dayOf(start());
    }

    public a_2 getEndDate() {
        Calendar end = start();
        end.add(Calendar.DAY_OF_MONTH, rows() * 7 - 1);
        return dayOf(end);
    }

    public void setTaskHintPoint(List<a_2> points) {
        hints.clear();
        hints.addAll(points);
        invalidate();
    }

    /** Adds the hint dot of one day. */
    public void a(a_2 point) {
        hints.add(point);
        invalidate();
    }

    /** Removes the hint dot of that day. */
    public void b(a_2 point) {
        for (int i = hints.size() - 1; i >= 0; i--) {
            a_2 hint = hints.get(i);
            if (hint.month == point.month && hint.day == point.day && hint.year == point.year) {
                hints.remove(i);
            }
        }
        invalidate();
    }

    protected void pick(Calendar day) {
        select(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        if (listener != null) {
            listener.a(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }
    }

    private int rows() {
        return monthPage ? 6 : 1;
    }

    // The first day shown: the Sunday on or before the 1st of the month, or of the week.
    private Calendar start() {
        Calendar first = (Calendar) selected.clone();
        if (monthPage) {
            first.set(Calendar.DAY_OF_MONTH, 1);
        }
        first.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - first.get(Calendar.DAY_OF_WEEK));
        return first;
    }

    private static a_2 dayOf(Calendar cal) {
        return new a_2(cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR));
    }

    private static void midnight(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (rows() * rowHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Calendar today = Calendar.getInstance();
        Calendar day = start();
        float cellWidth = getWidth() / 7f;
        for (int i = 0; i < rows() * 7; i++) {
            float cx = (i % 7 + 0.5f) * cellWidth;
            float cy = (i / 7 + 0.5f) * rowHeight;
            boolean isSelected = day.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR);
            boolean isToday = day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
            if (isSelected) {
                paint.setColor(0xff2b8cf3);
                canvas.drawCircle(cx, cy, rowHeight * 0.4f, paint);
            }
            boolean otherMonth = monthPage && day.get(Calendar.MONTH) != selected.get(Calendar.MONTH);
            paint.setColor(isSelected ? Color.WHITE : isToday ? 0xff2b8cf3 : otherMonth ? Color.LTGRAY : Color.DKGRAY);
            canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
            for (a_2 hint : hints) {
                if (hint.is(day)) {
                    paint.setColor(isSelected ? Color.WHITE : 0xffff8a00);
                    canvas.drawCircle(cx, cy + rowHeight * 0.3f, rowHeight * 0.05f, paint);
                    break;
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
