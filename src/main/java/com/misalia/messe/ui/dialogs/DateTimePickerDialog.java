/*
 * Lets the user pick a date and, unless date-only mode is set, a time, holding the value in one
 * Calendar clamped to optional minimum and maximum bounds. Setters may run before the view exists:
 * their values are stored and pushed into the pickers when onCreateView calls initialize, and once
 * mViewCreated is set later changes go straight to the pickers. Picker callbacks write back into
 * the Calendar and re-clamp. Accept reports getDate to the listener, then dismisses.
 */
package com.misalia.messe.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.leipzigermesse.therapie.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog extends DialogFragment implements View.OnClickListener,
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    /**
     * mMilliseconds is the last time applied, with seconds and milliseconds dropped;
     * Long.MIN_VALUE and Long.MAX_VALUE as bounds mean no limit.
     */
    private long mMilliseconds, mMinDate = Long.MIN_VALUE, mMaxDate = Long.MAX_VALUE;
    private boolean mShowDateOnly, mViewCreated;
    private final Calendar mCalendar = Calendar.getInstance();

    private OnDateTimeDialogResultListener mDialogResultListener;

    /**
     * Installed while the hour and minute are set in code, so those set calls do not write a
     * half-updated time, such as the new hour with the old minute, back into mCalendar and
     * re-clamp it.
     */
    private class NullTimeChangeListener implements TimePicker.OnTimeChangedListener {
        @Override
        public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
            /* null implementation */
        }

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.date_time_picker_dialog, container, false);

        mViewCreated = true;

        mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);

        // Follows the device's 12 or 24 hour setting.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        view.findViewById(R.id.buttonAccept).setOnClickListener(this);
        view.findViewById(R.id.buttonCancel).setOnClickListener(this);
        initialize();
        return view;
    }


    private void initialize() {
        initFromDateTime();
        mTimePicker.setVisibility(mShowDateOnly ? View.GONE : View.VISIBLE);
    }

    private void initFromDateTime() {
        checkMinDate();
        checkMaxDate();
        // Clamping comes first so the pickers start inside the allowed range; if init rejects the
        // date with IllegalArgumentException, the exception is only printed.
        try {
            mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH), this);
            if (!mShowDateOnly) {
                // avoid callbacks while the time picker is being set
                mTimePicker.setOnTimeChangedListener(new NullTimeChangeListener());
                mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
                mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
                mTimePicker.setOnTimeChangedListener(DateTimePickerDialog.this);
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            /* no such date */
        }
    }

    /**
     * Dropping seconds and milliseconds makes bounds and chosen times compare at minute precision;
     * 10:15:42.500 becomes 10:15:00.000.
     */
    private long getMilliseconds(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void checkMinDate() {
        if (mMinDate == Long.MIN_VALUE) {
            return;
        }
        // Clamping goes through setDate, which re-initialises the pickers; the nested check then
        // finds the value equal to the bound and stops. Example: with a minimum of 10:00 the user
        // picks 09:30, onTimeChanged stores 09:30, this check resets it to 10:00, and the time
        // picker shows 10:00 again.
        if (mCalendar.getTimeInMillis() < mMinDate) {
            setDate(mMinDate);
        }
    }

    private void checkMaxDate() {
        if (mMaxDate == Long.MAX_VALUE) {
            return;
        }
        if (mCalendar.getTimeInMillis() > mMaxDate) {
            setDate(mMaxDate);
        }
    }

    private void notifyListener() {
        if (mDialogResultListener == null) {
            return;
        }
        // Focus is cleared first so that a value still being typed into a picker field is applied
        // before the date is read.
        mDatePicker.clearFocus();
        mTimePicker.clearFocus();
        mDialogResultListener.onDateTimePicked(this, getDate());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Accept falls through to dismiss, so both buttons close the dialog and only Accept
            // reports a date.
            case R.id.buttonAccept:
                notifyListener();
            case R.id.buttonCancel:
            default:
                dismiss();
        }
    }

    public void setOnDateTimeDialogResultListener(
            OnDateTimeDialogResultListener dateTimeDialogResultListener) {
        mDialogResultListener = dateTimeDialogResultListener;
    }

    public void setShowDateOnly(boolean showDateOnly) {
        // Before the view exists only the flag is stored; initialize applies it later.
        if (mViewCreated) {
            mTimePicker.setVisibility(showDateOnly ? View.GONE : View.VISIBLE);
        }
        mShowDateOnly = showDateOnly;
    }

    public void setMinDate(Date minDate) {
        if (minDate == null) {
            mMinDate = Long.MIN_VALUE;
        } else {
            mMinDate = getMilliseconds(minDate);
        }
    }

    public void setMaxDate(Date maxDate) {
        if (maxDate == null) {
            mMaxDate = Long.MAX_VALUE;
        } else {
            mMaxDate = getMilliseconds(maxDate);
        }
    }

    public void setDate(Date date) {
        if (date == null) {
            return;
        }
        setDate(getMilliseconds(date));
    }

    public void setDate(long time) {
        // A call with the time already applied is skipped.
        if (time == mMilliseconds) {
            return;
        }
        mCalendar.setTimeInMillis(time);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        mMilliseconds = mCalendar.getTimeInMillis();
        if (mViewCreated) {
            initFromDateTime();
        }
    }

    public Date getDate() {
        return mCalendar.getTime();
    }

    @Override
    public void onDateChanged(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
        // A picker change updates the calendar and mMilliseconds, then re-clamps, which can push
        // an out-of-range date back into the pickers.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mMilliseconds = mCalendar.getTimeInMillis();
        checkMinDate();
        checkMaxDate();
    }

    @Override
    public void onTimeChanged(TimePicker picker, int hour, int minute) {
        mCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mCalendar.set(Calendar.MINUTE, minute);
        mMilliseconds = mCalendar.getTimeInMillis();
        checkMinDate();
        checkMaxDate();
    }

    public interface OnDateTimeDialogResultListener {
        void onDateTimePicked(DateTimePickerDialog dateTimeDialog, Date date);
    }
}
