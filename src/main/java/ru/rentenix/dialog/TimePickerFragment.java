/*
 * Shows a 24-hour time picker that, on the minimum order day, keeps the chosen time from going
 * earlier than the minimum order hour. onCreate derives the starting hour and minute and whether
 * the start falls on that day. onCreateDialog builds a TimePickerDialog subclass that clamps on
 * each change and forwards the result to the listener given through setOnTimeSetListener.
 */
package ru.rentenix.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import ru.rentenix.R;
import ru.rentenix.server.Api;

public class TimePickerFragment extends DialogFragment {

    private static final String PARAMS = "params";
    protected Calendar mInitialCalendar;
    protected int mHourOfDay;
    protected int mMinute;
    protected TimePickerDialog.OnTimeSetListener listener;
    private Calendar minimumTime;
    private boolean isMinDay;

    /**
     * The initial calendar travels in the arguments Bundle, so onCreate can read it after
     * recreation.
     */
    public static TimePickerFragment getInstance(Calendar initialCalendar) {
        Bundle params = new Bundle();
        params.putSerializable(PARAMS, initialCalendar);
        TimePickerFragment fr = new TimePickerFragment();
        fr.setArguments(params);
        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mInitialCalendar keeps the caller's calendar unchanged, even when it is earlier than the
        // minimum. Only the derived hour, minute and day check use the raised value.
        Calendar initialCalendar = (Calendar) getArguments().getSerializable(PARAMS);
        mInitialCalendar = initialCalendar;
        minimumTime = Calendar.getInstance();
        minimumTime.setTimeInMillis(Api.getInstance().getMinOrderTime());
        if (initialCalendar.getTimeInMillis() < Api.getInstance().getMinOrderTime()) {
            initialCalendar = minimumTime;
        }

        mHourOfDay = initialCalendar.get(Calendar.HOUR_OF_DAY);
        mMinute = initialCalendar.get(Calendar.MINUTE);
        // True only when the starting date's year, month and day all equal the minimum order
        // time's.
        isMinDay = initialCalendar.get(Calendar.YEAR) == minimumTime.get(Calendar.YEAR)
                && initialCalendar.get(Calendar.MONTH) == minimumTime.get(Calendar.MONTH)
                && initialCalendar.get(Calendar.DAY_OF_MONTH) == minimumTime.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The listener is captured at construction, so it must be set before the dialog is
        // created. The final true selects 24-hour mode.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), listener, mHourOfDay, mMinute, true) {

            private boolean isTimeSet = false;

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // On the minimum day, a pick whose hour is at or below the minimum hour is raised
                // to that hour, and its minute is raised too if it is at or below the minimum
                // minute. Example: with a minimum of 14:30, 13:45 becomes 14:45, 14:10 becomes
                // 14:30, and 15:05 is left alone.
                if (isMinDay && !isTimeSet) {
                    int hours = hourOfDay;
                    int mins = minute;
                    if (minimumTime.get(Calendar.HOUR_OF_DAY) >= hours) {
                        hours = minimumTime.get(Calendar.HOUR_OF_DAY);
                        if (mins <= minimumTime.get(Calendar.MINUTE)) {
                            mins = minimumTime.get(Calendar.MINUTE);
                        }
                    }
                    updateTime(hours, mins);

                }
            }

            @Override
            public void updateTime(int hourOfDay, int minutOfHour) {
                isTimeSet = true;
                super.updateTime(hourOfDay, minutOfHour);
                isTimeSet = false;
            }
        };
        // Reuses the urgent header layout with the checkbox and description hidden.
        View customTitle = LayoutInflater.from(getActivity()).inflate(R.layout.urgent_picker_header, null);
        TextView title = (TextView) customTitle.findViewById(R.id.title);
        title.setText(R.string.choose_time);
        customTitle.findViewById(R.id.checkBox).setVisibility(View.GONE);
        customTitle.findViewById(R.id.descr).setVisibility(View.GONE);
        dialog.setCustomTitle(customTitle);
        // The dialog itself is the click listener, so the positive button goes through
        // TimePickerDialog's own handling to reach the listener.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.ok), dialog);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return dialog;
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }
}
