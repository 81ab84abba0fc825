/*
 * Fills six wheels found in the given view with formatted labels. Year index 0 is 1990 and the
 * last is 2100, month index 0 is the first month, and hour and minute indices equal their values.
 * A listener shared by the year and month wheels recomputes the month's day count through
 * DateUtils and replaces the day wheel's items only when that count differs. setDate turns
 * calendar values into wheel indices in an order that keeps the day wheel's length right before
 * the day is chosen.
 */
package com.selroria.mylubancommon.ui.view.date;

import android.view.View;

import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fills the year (from 1990), season, month, day, hour and minute wheels of a date page and keeps
 * the day wheel's length matching the chosen year and month. The hour and minute wheels are shown
 * only with showHm.
 */
public class WheelDateController {

    /**
     * A year's wheel index is year minus START_YEAR.
     */
    private static final int START_YEAR = 1990;
    private static final int END_YEAR = 2100;

    private final WheelView yearWheel;
    private final WheelView monthWheel;
    private final WheelView dayWheel;
    private final WheelView hourWheel;
    private final WheelView minuteWheel;

    public WheelDateController(View view, boolean showHm) {
        yearWheel = (WheelView) view.findViewById(R.id.year);
        WheelView seasonWheel = (WheelView) view.findViewById(R.id.season);
        monthWheel = (WheelView) view.findViewById(R.id.month);
        dayWheel = (WheelView) view.findViewById(R.id.day);
        hourWheel = (WheelView) view.findViewById(R.id.hour);
        minuteWheel = (WheelView) view.findViewById(R.id.minute);

        // Gives 111 entries, from 1990 to 2100 inclusive.
        yearWheel.setItems(numbers(START_YEAR, END_YEAR, "%d年"));
        seasonWheel.setItems(Arrays.asList("第一季度", "第二季度", "第三季度", "第四季度"));
        monthWheel.setItems(numbers(1, 12, "%02d月"));
        hourWheel.setItems(numbers(0, 23, "%02d时"));
        minuteWheel.setItems(numbers(0, 59, "%02d分"));
        // Runs once while both wheels are at index 0, so the day wheel has items before any
        // listener exists.
        updateDays();
        hourWheel.setVisibility(showHm ? View.VISIBLE : View.GONE);
        minuteWheel.setVisibility(showHm ? View.VISIBLE : View.GONE);

        // The old and new indices are ignored; updateDays reads both wheels' current items
        // directly.
        OnWheelChangedListener daysUpdater = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        yearWheel.addOnWheelChangedListener(daysUpdater);
        monthWheel.addOnWheelChangedListener(daysUpdater);
    }

    /**
     * month and day are 1-based.
     */
    public void setDate(int year, int month, int day, int hour, int minute) {
        // A year outside the range is clamped by setCurrentItem to the first or last entry.
        yearWheel.setCurrentItem(year - START_YEAR);
        monthWheel.setCurrentItem(month - 1);
        // Called explicitly so the day count is right even when neither index changed and no
        // listener fired. Setting the day afterwards means day 31 is checked against the new
        // month's list, not a shorter earlier one.
        updateDays();
        dayWheel.setCurrentItem(day - 1);
        hourWheel.setCurrentItem(hour);
        minuteWheel.setCurrentItem(minute);
    }

    private void updateDays() {
        // Indices are turned back into calendar values: year index 34 and month index 1 give 2024
        // and month 2.
        int days = DateUtils.daysInMonth(yearWheel.getCurrentItem() + START_YEAR, monthWheel.getCurrentItem() + 1);
        // Items are replaced only when the count differs, so the chosen day survives most changes.
        // When the list shrinks, WheelView.setItems clamps the choice, so index 30 (day 31)
        // becomes 29 on a 30-day list.
        if (dayWheel.getItemCount() != days) {
            dayWheel.setItems(numbers(1, days, "%02d日"));
        }
    }

    /**
     * Both ends are inclusive. Locale.CHINA fixes the number formatting regardless of the device's
     * locale.
     */
    private static List<String> numbers(int from, int to, String format) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(String.format(Locale.CHINA, format, i));
        }
        return list;
    }
}
