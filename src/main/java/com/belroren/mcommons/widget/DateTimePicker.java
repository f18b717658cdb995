/*
 * Holds a date and time picked with two stacked platform pickers. The constructor seeds the five
 * fields from the current local time, the listeners copy picker changes into them, and getDate
 * reads the pickers again and builds a Date in GMT or in the default zone, depending on gmt.
 */
package com.belroren.mcommons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date picker above a time picker. The selected fields are kept in year, month, day, hour and
 * minute; getDate reads them in GMT or in the local zone, as set by setGmt.
 */
public class DateTimePicker extends LinearLayout {
    public boolean gmt;
    /**
     * month is zero-based as in Calendar (0 is January) and hour runs from 0 to 23.
     */
    public int year, month, day, hour, minute;
    public DatePicker datePicker;
    public TimePicker timePicker;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
        datePicker = new DatePicker(context);
        // Shows only the date fields, without the calendar view.
        datePicker.setCalendarViewShown(false);
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                year = y;
                month = m;
                day = d;
            }
        });
        timePicker = new TimePicker(context);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                hour = h;
                minute = m;
            }
        });
        addView(datePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(timePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setGmt(boolean gmt) {
        this.gmt = gmt;
    }

    public void setShowDate(boolean show) {
        datePicker.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowTime(boolean show) {
        timePicker.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setIs24HourView(boolean is24Hour) {
        timePicker.setIs24HourView(is24Hour);
    }

    public void setMinDate(long minDate) {
        datePicker.setMinDate(minDate);
    }

    public void setMaxDate(long maxDate) {
        datePicker.setMaxDate(maxDate);
    }

    /**
     * The picked date and time, seconds zero. The picker fields are read directly so values typed
     * but not yet committed by a listener are included.
     */
    public Date getDate() {
        year = datePicker.getYear();
        month = datePicker.getMonth();
        day = datePicker.getDayOfMonth();
        // A hidden time picker is not read, so hour and minute keep the values seeded at
        // construction or last reported by its listener; a date-only picker still yields that
        // time.
        if (timePicker.getVisibility() == View.VISIBLE) {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }
        // The same fields give different instants per zone: hour 10 with gmt true is 10:00 GMT,
        // while with a default zone of GMT+2 it is 08:00 GMT.
        Calendar calendar = Calendar.getInstance(gmt ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        // clear zeroes every field, milliseconds included, so equal picks give equal Date values.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTime();
    }
}
