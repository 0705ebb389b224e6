/*
 * Wraps a DatePicker inflated from a layout and stores this object as the picker's tag, so code
 * that holds only the view can get the wrapper back. Callers use months 1 to 12 with setDate.
 * getCalendar hands back Calendar's own 0-based month.
 */
package com.miviria.divestory.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.miviria.divestory.R;

import java.util.Calendar;

/** A spinner date picker whose view carries this object as its tag. Months are 1-12. */
public class DatePickerView {

    private DatePicker _picker;

    public DatePickerView(Context context) {
        _picker = (DatePicker) LayoutInflater.from(context).inflate(R.layout.view_date_picker, null);
        _picker.setTag(this);
    }

    public void setDate(int year, int month, int day) {
        // DatePicker months are 0-based, so a call with month 5 selects index 4.
        _picker.updateDate(year, month - 1, day);
    }

    /** Leaves only year and month to pick. */
    public void hideDate() {
        // Looks up the platform's "day" id at run time. If the picker layout has no such child,
        // the result is null and nothing is hidden.
        View day = _picker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        if (day != null) day.setVisibility(View.GONE);
    }

    public View getView() {
        return _picker;
    }

    public Calendar getCalendar() {
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set. The other Calendar fields keep the current time from
        // getInstance.
        cal.set(_picker.getYear(), _picker.getMonth(), _picker.getDayOfMonth());
        return cal;
    }
}
