/*
 * Hosts a wheel-based picker that selects a single day, month, quarter or year, or a custom
 * start/end range. Builder packs the mode, the initial stamps and the flags into the fragment
 * arguments. onCreate splits the stamps into separate start and end year/month/day/hour/minute
 * fields, onCreateView binds the views, and applyDateType hides the wheels the mode does not use.
 * In custom mode the wheel listeners write into whichever side is active and keep its text and
 * stamp in step, while taps on the two date rows switch the active side. Callers read results
 * through getDisplayText, getStartStamp and getEndStamp, which rebuild text from the wheels or
 * fields and parse it with DateUtils.
 */
package com.selroria.mylubancommon.ui.view.date;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class WheelMainFragment extends Fragment {

    /**
     * Selection mode: it decides which wheels stay visible in applyDateType and how
     * getStartDateTimeText and getEndDateTimeText widen a wheel position into a range.
     */
    public enum DateType {
        DAY, MONTH, SEASON, YEAR, CUSTOM
    }

    /**
     * Argument keys shared by Builder.build and onCreate; both sides must use the same constant
     * for each value.
     */
    private static final String DATE_TYPE = "WheelMainFragment.dateType";
    private static final String IS_INIT = "WheelMainFragment.isInit";
    private static final String START_STAMP = "WheelMainFragment.startStamp";
    private static final String END_STAMP = "WheelMainFragment.endStamp";
    private static final String SHOW_NONE_TIME = "WheelMainFragment.supportNoneTime";
    private static final String SHOW_HM = "WheelMainFragment.showHm";

    /**
     * Epoch stamps of the range ends. A value of 0 marks an empty end, and custom mode,
     * getDisplayText and the stamp getters all test for it.
     */
    private long startStamp;
    private long endStamp;

    /**
     * When true, custom mode lets either end be empty: a 0 stamp shows the placeholder text, and
     * the delete buttons can appear.
     */
    private boolean supportNoneTime;
    /**
     * When false, hour and minute are held at 0, and the range text uses 00:00:00 for the start
     * and 23:59:59 for the end.
     */
    private boolean showHm;
    /**
     * Nonzero argument stamps place the wheels only when this is true; otherwise both ends start
     * at the current time.
     */
    private boolean init;
    /**
     * Read only by updateBackground, to choose between separate left/right drawables and one
     * shared drawable for the two date rows.
     */
    private boolean customStyle;

    private DateType dateType;

    /**
     * Receives the root view and showHm in bindViews, and is told which date to show through
     * setDate.
     */
    private WheelDateController picker;

    private WheelView yearWheel;
    private WheelView seasonWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;

    private LinearLayout customLayout;
    private LinearLayout startDateLayout;
    private LinearLayout endDateLayout;
    private TextView startDateText;
    private TextView endDateText;
    private ImageButton startDeleteButton;
    private ImageButton endDeleteButton;
    /**
     * Holds either startDateText or endDateText. The wheel listeners compare it by identity to
     * decide whether a change goes into the start fields or the end fields.
     */
    private TextView activeText;

    /**
     * Calendar parts of the range start, with a 1-based month. In custom mode these fields, not
     * the wheels, are the source for getStartDateTimeText.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startHour;
    private int startMinute;

    /**
     * The same parts for the range end, read by getEndDateTimeText in custom mode.
     */
    private int endYear;
    private int endMonth;
    private int endDay;
    private int endHour;
    private int endMinute;

    /**
     * Reads the arguments written by Builder.build. Without arguments every field keeps its
     * default and dateType stays null, but the switches in applyDateType and the text builders
     * need a non-null dateType, so create the fragment through Builder.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            dateType = (DateType) arguments.getSerializable(DATE_TYPE);
            init = arguments.getBoolean(IS_INIT);
            startStamp = arguments.getLong(START_STAMP);
            endStamp = arguments.getLong(END_STAMP);
            supportNoneTime = arguments.getBoolean(SHOW_NONE_TIME);
            showHm = arguments.getBoolean(SHOW_HM);

            Calendar calendar = Calendar.getInstance();

            // Example: init false with startStamp 5000 still places the start at the current time,
            // yet startStamp stays 5000, so custom mode shows a date rather than the placeholder.
            Date startDate = new Date();
            if (startStamp != 0 && init) {
                startDate = DateUtils.roundTripDate(startStamp);
            }

            calendar.setTime(startDate);
            startYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based; adding 1 gives the 1-12 month that every other method
            // here expects.
            startMonth = calendar.get(Calendar.MONTH) + 1;
            startDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Without showHm the time parts are zeroed, so the formatted text and the parsed
            // stamps carry no time of day.
            startHour = showHm ? calendar.get(Calendar.HOUR_OF_DAY) : 0;
            startMinute = showHm ? calendar.get(Calendar.MINUTE) : 0;

            // The end is resolved on its own terms; when its stamp is unused it falls back to the
            // current time, just as the start does.
            Date endDate = new Date();
            if (endStamp != 0 && init) {
                endDate = DateUtils.roundTripDate(endStamp);
            }

            calendar.setTime(endDate);
            endYear = calendar.get(Calendar.YEAR);
            endMonth = calendar.get(Calendar.MONTH) + 1;
            endDay = calendar.get(Calendar.DAY_OF_MONTH);
            endHour = showHm ? calendar.get(Calendar.HOUR_OF_DAY) : 0;
            endMinute = showHm ? calendar.get(Calendar.MINUTE) : 0;
        }
    }

    /**
     * Binding must come before applyDateType, which uses picker and the wheel fields that
     * bindViews assigns.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dateselect_fragment, container, false);
        bindViews(view);
        applyDateType();
        return view;
    }

    private void bindViews(View view) {
        picker = new WheelDateController(view, showHm);

        yearWheel = (WheelView) view.findViewById(R.id.year);
        seasonWheel = (WheelView) view.findViewById(R.id.season);
        monthWheel = (WheelView) view.findViewById(R.id.month);
        dayWheel = (WheelView) view.findViewById(R.id.day);
        hourWheel = (WheelView) view.findViewById(R.id.hour);
        minuteWheel = (WheelView) view.findViewById(R.id.minute);

        customLayout = (LinearLayout) view.findViewById(R.id.ll_costom);
        startDateText = (TextView) view.findViewById(R.id.tv_startDate);
        endDateText = (TextView) view.findViewById(R.id.tv_endDate);
        // The start row is active at first, which matches the start layout being marked selected
        // below.
        activeText = startDateText;

        startDateLayout = (LinearLayout) view.findViewById(R.id.ll_startDate);
        endDateLayout = (LinearLayout) view.findViewById(R.id.ll_endDate);
        startDateLayout.setSelected(true);

        startDeleteButton = (ImageButton) view.findViewById(R.id.ibtn_start_delete);
        endDeleteButton = (ImageButton) view.findViewById(R.id.ibtn_end_delete);

        // Uses customStyle as it stands at this moment. setCustomStyle must therefore be called
        // before the view is created, or updateBackground must be called again afterwards.
        updateBackground();
    }

    /**
     * Hands the start date to the controller, then hides the wheels the mode does not use; DAY
     * keeps the layout as inflated. SEASON is the only case that makes seasonWheel visible, and
     * only CUSTOM shows the range rows and attaches listeners.
     */
    private void applyDateType() {

        picker.setDate(startYear, startMonth, startDay, startHour, startMinute);

        switch (dateType) {
            case YEAR:
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);
                break;
            case MONTH:
                dayWheel.setVisibility(View.GONE);
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);
                break;
            case SEASON:
                seasonWheel.setVisibility(View.VISIBLE);
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);
                break;
            case CUSTOM:
                customLayout.setVisibility(View.VISIBLE);
                // Listeners are attached only in custom mode. In the other modes the wheels are
                // read directly when a result is requested.
                setWheelListeners();

                // A zero stamp shows the placeholder only when empty ends are allowed. Otherwise
                // the field date is shown and the stamp is filled from it, so without
                // supportNoneTime this step never leaves an end at 0.
                if (startStamp == 0 && supportNoneTime) {
                    startDateText.setTextColor(Color.parseColor("#808080"));
                    startDateText.setText("无");
                } else {
                    startDateText.setTextColor(Color.parseColor("#5c58f9"));
                    startDateText.setText(formatStartDate());
                    if (startStamp == 0) {
                        startStamp = DateUtils.parseDateTime(getStartDateTimeText());
                    }
                }

                if (endStamp == 0 && supportNoneTime) {
                    endDateText.setTextColor(Color.parseColor("#808080"));
                    endDateText.setText("无");
                } else {
                    endDateText.setTextColor(Color.parseColor("#5c58f9"));
                    endDateText.setText(formatEndDate());
                    if (endStamp == 0) {
                        endStamp = DateUtils.parseDateTime(getEndDateTimeText());
                    }
                }

                // The button state is decided by comparing against the placeholder text, so the
                // button shows only for a real date with supportNoneTime on.
                startDeleteButton.setVisibility(!startDateText.getText().equals("无") && supportNoneTime ? View.VISIBLE : View.INVISIBLE);
                // Clearing resets only the stamp and the text. The start fields keep their values,
                // so a later wheel move or row switch starts from them.
                startDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDateText.setTextColor(Color.parseColor("#808080"));
                        startDateText.setText("无");
                        startStamp = 0;
                        startDeleteButton.setVisibility(View.INVISIBLE);
                    }
                });

                endDeleteButton.setVisibility(!endDateText.getText().equals("无") && supportNoneTime ? View.VISIBLE : View.INVISIBLE);
                endDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        endDateText.setTextColor(Color.parseColor("#808080"));
                        endDateText.setText("无");
                        endStamp = 0;
                        endDeleteButton.setVisibility(View.INVISIBLE);
                    }
                });
                break;
            case DAY:
            default:
                break;
        }

    }

    /**
     * Each listener runs the same steps for the active side: store the wheel value in its field,
     * reformat the row text in the value colour, show the delete button when empty ends are
     * allowed, and recompute the stamp through getStartDateTimeText or getEndDateTimeText. Any
     * wheel move therefore turns an empty end back into a date.
     */
    public void setWheelListeners() {
        dayWheel.addOnWheelChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (activeText == startDateText) {
                    // Wheel positions are 0-based, so index 0 is day 1.
                    startDay = newValue + 1;

                    startDateText.setTextColor(Color.parseColor("#5c58f9"));
                    startDateText.setText(formatStartDate());
                    startDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    startStamp = DateUtils.parseDateTime(getStartDateTimeText());
                } else {
                    endDay = newValue + 1;

                    endDateText.setTextColor(Color.parseColor("#5c58f9"));
                    endDateText.setText(formatEndDate());
                    endDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    endStamp = DateUtils.parseDateTime(getEndDateTimeText());
                }
            }
        });

        monthWheel.addOnWheelChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (activeText == startDateText) {
                    startMonth = newValue + 1;

                    startDateText.setTextColor(Color.parseColor("#5c58f9"));
                    startDateText.setText(formatStartDate());
                    startDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    startStamp = DateUtils.parseDateTime(getStartDateTimeText());
                } else {
                    endMonth = newValue + 1;

                    endDateText.setTextColor(Color.parseColor("#5c58f9"));
                    endDateText.setText(formatEndDate());
                    endDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    endStamp = DateUtils.parseDateTime(getEndDateTimeText());
                }
            }
        });

        yearWheel.addOnWheelChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (activeText == startDateText) {
                    // Year wheel index 0 maps to 1990, so index 34 gives 2024. The same offset is
                    // applied wherever the year wheel is read.
                    startYear = newValue + 1990;

                    startDateText.setTextColor(Color.parseColor("#5c58f9"));
                    startDateText.setText(formatStartDate());
                    startDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    startStamp = DateUtils.parseDateTime(getStartDateTimeText());
                } else {
                    endYear = newValue + 1990;

                    endDateText.setTextColor(Color.parseColor("#5c58f9"));
                    endDateText.setText(formatEndDate());
                    endDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    endStamp = DateUtils.parseDateTime(getEndDateTimeText());
                }
            }
        });

        hourWheel.addOnWheelChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (activeText == startDateText) {
                    // The hour and minute wheels start at 0, so the index is the value itself.
                    startHour = newValue;

                    startDateText.setTextColor(Color.parseColor("#5c58f9"));
                    startDateText.setText(formatStartDate());
                    startDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    startStamp = DateUtils.parseDateTime(getStartDateTimeText());
                } else {
                    endHour = newValue;

                    endDateText.setTextColor(Color.parseColor("#5c58f9"));
                    endDateText.setText(formatEndDate());
                    endDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    endStamp = DateUtils.parseDateTime(getEndDateTimeText());
                }

            }
        });

        minuteWheel.addOnWheelChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (activeText == startDateText) {
                    startMinute = newValue;

                    startDateText.setTextColor(Color.parseColor("#5c58f9"));
                    startDateText.setText(formatStartDate());
                    startDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    startStamp = DateUtils.parseDateTime(getStartDateTimeText());
                } else {
                    endMinute = newValue;

                    endDateText.setTextColor(Color.parseColor("#5c58f9"));
                    endDateText.setText(formatEndDate());
                    endDeleteButton.setVisibility(supportNoneTime ? View.VISIBLE : View.INVISIBLE);

                    endStamp = DateUtils.parseDateTime(getEndDateTimeText());
                }

            }
        });

        // Switching to an empty start first copies the end fields into it, so the wheels open at
        // the end date instead of at stale start values. Tapping the row that is already active
        // does nothing.
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeText == endDateText) {
                    if (startStamp == 0) {
                        startYear = endYear;
                        startMonth = endMonth;
                        startDay = endDay;
                        startHour = endHour;
                        startMinute = endMinute;
                    }
                    startDateLayout.setSelected(true);
                    endDateLayout.setSelected(false);
                    activeText = startDateText;
                    // Moves the wheels to the newly active side, so later changes continue from
                    // that side's values.
                    picker.setDate(startYear, startMonth, startDay, startHour, startMinute);
                }
            }
        });

        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeText == startDateText) {
                    if (endStamp == 0) {
                        endYear = startYear;
                        endMonth = startMonth;
                        endDay = startDay;
                        endHour = startHour;
                        endMinute = startMinute;
                    }
                    startDateLayout.setSelected(false);
                    endDateLayout.setSelected(true);
                    activeText = endDateText;
                    picker.setDate(endYear, endMonth, endDay, endHour, endMinute);
                }
            }
        });
    }

    /**
     * Builds the display form, such as 2024.03.07, and appends 14:05 when showHm is on. This
     * differs from the dash form that DateUtils.parseDateTime receives.
     */
    private String formatStartDate() {
        StringBuilder builder = new StringBuilder();
        builder.append(startYear).append(".").append(padTwoDigits(startMonth)).append(".").append(padTwoDigits(startDay));

        if (showHm) {
            builder.append(" ").append(padTwoDigits(startHour)).append(":").append(padTwoDigits(startMinute));
        }

        return builder.toString();
    }

    private String formatEndDate() {
        StringBuilder builder = new StringBuilder();
        builder.append(endYear).append(".").append(padTwoDigits(endMonth)).append(".").append(padTwoDigits(endDay));

        if (showHm) {
            builder.append(" ").append(padTwoDigits(endHour)).append(":").append(padTwoDigits(endMinute));
        }

        return builder.toString();
    }

    /**
     * Public so that a caller who changes customStyle after the view exists can refresh the row
     * backgrounds. It needs bindViews to have run first.
     */
    public void updateBackground() {
        if (customStyle) {
            startDateLayout.setBackgroundResource(R.drawable.tv_dateselect_customdate_left_selector);
            endDateLayout.setBackgroundResource(R.drawable.tv_dateselect_customdate_right_selector);
        } else {
            startDateLayout.setBackgroundResource(R.drawable.tv_dateselect_alltype_customdate_selector);
            endDateLayout.setBackgroundResource(R.drawable.tv_dateselect_alltype_customdate_selector);
        }
    }

    public void setCustomStyle(boolean customStyle) {
        this.customStyle = customStyle;
    }

    /**
     * Builds the label from the wheels' current positions in the fixed modes and from the stored
     * fields in custom mode. Example in MONTH mode: year index 34 and month index 2 give 2024 with
     * the year suffix, then 03 with the month suffix.
     */
    public String getDisplayText() {
        String displayText = "";
        String yearText = (yearWheel.getCurrentItem() + 1990) + "年";
        String seasonText = "";
        // Season wheel positions 0 to 3 map to these labels in order; any other position would
        // fall outside the array.
        String[] season = {"第一季度", "第二季度", "第三季度", "第四季度"};

        switch (dateType) {
            case DAY:
                String monthText = padTwoDigits(monthWheel.getCurrentItem() + 1) + "月";
                String dayText = padTwoDigits(dayWheel.getCurrentItem() + 1) + "日";
                // Hour and minute appear only in DAY mode with showHm on; the other fixed modes
                // never include them.
                if (showHm) {
                    String hourText = padTwoDigits(hourWheel.getCurrentItem()) + "时";
                    String minuteText = padTwoDigits(minuteWheel.getCurrentItem()) + "分";
                    displayText = yearText + monthText + dayText + hourText + minuteText;
                } else {
                    displayText = yearText + monthText + dayText;
                }
                break;
            case MONTH:
                displayText = yearText + padTwoDigits(monthWheel.getCurrentItem() + 1) + "月";
                break;
            case SEASON:
                seasonText = season[seasonWheel.getCurrentItem()];
                displayText = yearText + seasonText;
                break;
            case YEAR:
                displayText = yearText;
                break;
            case CUSTOM:
                // A zero stamp marks an empty end and puts the placeholder in its place. When both
                // ends are empty the label is an empty string.
                if (startStamp == 0) {
                    displayText = (endStamp == 0 ? "" : ("无-" + formatEndDate()));
                } else {
                    displayText = (endStamp == 0 ? (formatStartDate() + "-无") : (formatStartDate() + "-" + formatEndDate()));
                }
                break;
            default:
                break;
        }

        return displayText;
    }

    /**
     * Returns 0 for an empty start. Otherwise the stamp is parsed again from the current state
     * rather than taken from the field, so in the fixed modes it follows the wheels.
     */
    public long getStartStamp() {
        return startStamp != 0 ? DateUtils.parseDateTime(getStartDateTimeText()) : 0;
    }

    public long getEndStamp() {
        return endStamp != 0 ? DateUtils.parseDateTime(getEndDateTimeText()) : 0;
    }

    /**
     * Produces yyyy-MM-dd HH:mm:ss text for the earliest moment of the selection. Example in
     * SEASON mode: season index 2 gives month 2*3+1 = 7, so the start is the first of July at
     * 00:00:00.
     */
    private String getStartDateTimeText() {
        int year = yearWheel.getCurrentItem() + 1990;
        int month;
        int day;
        int hour;
        int minute;

        switch (dateType) {
            case YEAR:
                month = 1;
                day = 1;
                hour = 0;
                minute = 0;
                break;
            case MONTH:
                month = monthWheel.getCurrentItem() + 1;
                day = 1;
                hour = 0;
                minute = 0;
                break;
            case SEASON:
                month = seasonWheel.getCurrentItem() * 3 + 1;
                day = 1;
                hour = 0;
                minute = 0;
                break;
            case CUSTOM:
                month = startMonth;
                // Custom mode replaces the wheel-derived year with the stored start field.
                year = startYear;
                day = startDay;
                hour = showHm ? startHour : 0;
                minute = showHm ? startMinute : 0;
                break;
            case DAY:
            default:
                month = monthWheel.getCurrentItem() + 1;
                day = dayWheel.getCurrentItem() + 1;
                hour = showHm ? hourWheel.getCurrentItem() : 0;
                minute = showHm ? minuteWheel.getCurrentItem() : 0;
                break;
        }

        StringBuilder builder = new StringBuilder();
        String monthStr = padTwoDigits(month);
        String dayStr = padTwoDigits(day);
        // Without showHm the start is pinned to midnight.
        String hourStr = showHm ? padTwoDigits(hour) : "00";
        String minuteStr = showHm ? padTwoDigits(minute) : "00";
        String secondStr = "00";

        builder.append(year).append("-").append(monthStr).append("-").append(dayStr).append(" ")
                .append(hourStr).append(":").append(minuteStr).append(":").append(secondStr);

        return builder.toString();
    }

    /**
     * Counterpart that produces the last moment of the selection. Example in SEASON mode: index 2
     * gives month (2+1)*3 = 9, and the day comes from DateUtils.daysInMonth for that year and
     * month.
     */
    private String getEndDateTimeText() {
        int year = yearWheel.getCurrentItem() + 1990;
        int month;
        int day;
        int hour;
        int minute;

        switch (dateType) {
            case YEAR:
                month = 12;
                day = 31;
                hour = 0;
                minute = 0;
                break;
            case MONTH:
                month = monthWheel.getCurrentItem() + 1;
                day = DateUtils.daysInMonth(year, month);
                hour = 0;
                minute = 0;
                break;
            case SEASON:
                month = (seasonWheel.getCurrentItem() + 1) * 3;
                day = DateUtils.daysInMonth(year, month);
                hour = 0;
                minute = 0;
                break;
            case CUSTOM:
                month = endMonth;
                year = endYear;
                day = endDay;
                hour = showHm ? endHour : 0;
                minute = showHm ? endMinute : 0;
                break;
            case DAY:
            default:
                month = monthWheel.getCurrentItem() + 1;
                day = dayWheel.getCurrentItem() + 1;
                hour = showHm ? hourWheel.getCurrentItem() : 0;
                minute = showHm ? minuteWheel.getCurrentItem() : 0;
                break;
        }

        StringBuilder builder = new StringBuilder();
        String monthStr = padTwoDigits(month);
        String dayStr = padTwoDigits(day);
        // Without showHm the end is pushed to 23:59, and the seconds are always 59, so a
        // single-day selection runs from 00:00:00 to 23:59:59.
        String hourStr = showHm ? padTwoDigits(hour) : "23";
        String minuteStr = showHm ? padTwoDigits(minute) : "59";
        String secondStr = "59";

        builder.append(year).append("-").append(monthStr).append("-").append(dayStr).append(" ")
                .append(hourStr).append(":").append(minuteStr).append(":").append(secondStr);

        return builder.toString();
    }

    public DateType getDateType() {
        return dateType;
    }

    /**
     * Pads to fixed width for the text forms: 7 becomes 07, while 12 stays 12.
     */
    private String padTwoDigits(int number) {
        return number < 10 ? "0" + number : String.valueOf(number);
    }

    /**
     * Collects the mode, stamps and flags. Unset values default to DAY, zero stamps and false
     * flags.
     */
    public static class Builder {
        private DateType dateType = DateType.DAY;
        private boolean init;
        private long startStamp;
        private long endStamp;
        private boolean supportNoneTime;
        private boolean showHm;

        public Builder setDateType(DateType dateType) {
            this.dateType = dateType;
            return this;
        }

        /**
         * Must be true for the stamps to position the wheels. Without it, the stamps only decide
         * the placeholder state in custom mode.
         */
        public Builder setInit(boolean init) {
            this.init = init;
            return this;
        }

        public Builder setStartStamp(long startStamp) {
            this.startStamp = startStamp;
            return this;
        }

        public Builder setEndStamp(long endStamp) {
            this.endStamp = endStamp;
            return this;
        }

        public Builder setShowHm(boolean showHm) {
            this.showHm = showHm;
            return this;
        }

        public Builder setSupportNoneTime(boolean supportNoneTime) {
            this.supportNoneTime = supportNoneTime;
            return this;
        }

        /**
         * Stores every value under the keys that onCreate reads, so a fragment recreated by the
         * framework from its arguments gets the same setup.
         */
        public WheelMainFragment build() {
            WheelMainFragment fragment = new WheelMainFragment();
            Bundle arg = new Bundle();

            arg.putSerializable(DATE_TYPE, dateType);
            arg.putBoolean(IS_INIT, init);
            arg.putLong(START_STAMP, startStamp);
            arg.putLong(END_STAMP, endStamp);
            arg.putBoolean(SHOW_NONE_TIME, supportNoneTime);
            arg.putBoolean(SHOW_HM, showHm);

            fragment.setArguments(arg);
            return fragment;
        }
    }
}
