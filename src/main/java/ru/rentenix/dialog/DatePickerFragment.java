/*
 * Shows a date picker bounded by the Api's minimum and maximum order times, with an optional
 * "urgent" checkbox in a custom header. onCreateDialog caches the bound dates in fields and starts
 * from the initial date, raised to the minimum when it is earlier. The dialog's onDateChanged
 * clamps each pick into range and copies it into selectedDate. On confirm, the hosting activity,
 * if it implements OnDateSetListener, receives either the selected date or -1 for every part when
 * urgent is on. The urgent field is shared between the checkbox listener and the positive button,
 * so the last toggle decides what is sent.
 */
package ru.rentenix.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;

import ru.rentenix.R;
import ru.rentenix.server.Api;

public class DatePickerFragment extends DialogFragment {

    private static final String ARGS_INITIAL_CALENDAR = "ARGS_INITIAL_CALENDAR";
    private static final String ARGS_URGENT = "ARGS_URGENT";
    private DatePickerDialog dialog;
    private int maxYear;
    private int maxMonth;
    private int maxDay;
    private int minYear;
    private int minMonth;
    private int minDay;
    private boolean urgent;
    private Calendar selectedDate;

    /**
     * The initial calendar and urgent flag go into the arguments Bundle, which the framework
     * restores when the fragment is recreated.
     */
    public static DatePickerFragment newInstance(Calendar initial, boolean urgent) {
        DatePickerFragment dialogFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_INITIAL_CALENDAR, initial);
        args.putBoolean(ARGS_URGENT, urgent);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        urgent = args.getBoolean(ARGS_URGENT);
        Calendar initial = (Calendar) args.getSerializable(ARGS_INITIAL_CALENDAR);
        // calendar holds the minimum order time and maxDate the maximum. Both are reduced to year,
        // month and day below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Api.getInstance().getMinOrderTime());
        Calendar maxDate = Calendar.getInstance();
        maxDate.setTimeInMillis(Api.getInstance().getMaxOrderTime());

        // Kept in fields because the anonymous dialog rebuilds its bounds from them on every date
        // change.
        maxYear = maxDate.get(Calendar.YEAR);
        maxMonth = maxDate.get(Calendar.MONTH);
        maxDay = maxDate.get(Calendar.DAY_OF_MONTH);


        minYear = calendar.get(Calendar.YEAR);
        minMonth = calendar.get(Calendar.MONTH);
        minDay = calendar.get(Calendar.DAY_OF_MONTH);

        // An initial date earlier than the minimum is replaced by the minimum calendar object
        // itself.
        if (initial.getTimeInMillis() < Api.getInstance().getMinOrderTime()) {
            initial = calendar;
        }

        // selectedDate is the same object as initial, so the later set calls change that Calendar
        // in place. Its time-of-day fields stay as they were.
        selectedDate = initial;
        // No OnDateSetListener is given here; results go out only through the positive button
        // handler below.
        dialog = new DatePickerDialog(getActivity(), null, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(
                Calendar.DAY_OF_MONTH)) {

            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                // The minimum bound is the min day at 00:00:01, the maximum is the max day at
                // 23:59:59, and the pick is taken at noon, so any day within the range compares
                // inside both bounds. Example: with a minimum of 10 March, scrolling to 9 March
                // gives noon 9 March, which is before 00:00:01 10 March, so the picker is reset to
                // 10 March.
                Calendar cMin, cMax, cNow;
                cMin = Calendar.getInstance();
                cMin.set(minYear, minMonth, minDay, 0, 0, 1);

                cMax = Calendar.getInstance();
                cMax.set(maxYear, maxMonth, maxDay, 23, 59, 59);

                cNow = Calendar.getInstance();
                cNow.set(year, month, day, 12, 0, 0);

                if (cNow.after(cMax))
                    cNow = cMax;
                else if (cNow.before(cMin))
                    cNow = cMin;

                // Re-initialises the picker to the clamped date and registers this dialog again as
                // its change listener.
                view.init(cNow.get(Calendar.YEAR), cNow.get(Calendar.MONTH), cNow.get(Calendar.DAY_OF_MONTH), this);

                selectedDate.set(Calendar.YEAR, view.getYear());
                selectedDate.set(Calendar.MONTH, view.getMonth());
                selectedDate.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());
            }
        };
        // The urgent checkbox and its description appear only when the region config allows urgent
        // orders; otherwise no listener is attached.
        boolean canUrgent = Api.getInstance().getRegionConfig().canUrgent();
        View customTitle = LayoutInflater.from(getActivity()).inflate(R.layout.urgent_picker_header, null);
        TextView title = (TextView) customTitle.findViewById(R.id.title);
        title.setText(R.string.choose_date);
        TextView descr = (TextView) customTitle.findViewById(R.id.descr);
        CheckBox urgentCheck = (CheckBox) customTitle.findViewById(R.id.checkBox);
        if (!canUrgent) {
            descr.setVisibility(View.GONE);
            urgentCheck.setVisibility(View.GONE);
        } else {
            urgentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @SuppressLint("NewApi")
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking urgent disables the date picker and relabels the positive button to
                    // OK; unchecking restores both.
                    DatePicker mDatePickerInstance = null;
                    // Before Honeycomb the private field is read by reflection. Any failure leaves
                    // the instance null, so the picker is simply left enabled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mDatePickerInstance = dialog.getDatePicker();
                    } else {
                        // Older platforms have no getDatePicker(), read the private field instead
                        try {
                            Field mDatePickerField = DatePickerDialog.class.getDeclaredField("mDatePicker");
                            mDatePickerField.setAccessible(true);
                            mDatePickerInstance = (DatePicker) mDatePickerField.get(dialog);
                        } catch (Exception e) {
                        }
                    }
                    if (mDatePickerInstance != null)
                        mDatePickerInstance.setEnabled(!isChecked);
                    // The button can be null before the dialog is shown, so the label then comes
                    // only from the setButton call below.
                    Button positivBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positivBtn != null) {
                        if (isChecked)
                            positivBtn.setText(android.R.string.ok);
                        else
                            positivBtn.setText(R.string.set_time);
                    }

                    urgent = isChecked;
                }
            });
        }
        dialog.setCustomTitle(customTitle);
        // Applied once at creation, before the dialog is shown.
        setEditTextsDisabled(dialog);
        // The label is chosen from the current urgent value, because the checkbox listener cannot
        // relabel a button that does not exist yet.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(urgent ? android.R.string.ok : R.string.set_time),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        // Nothing is delivered when the activity does not implement the listener.
                        // The month comes from Calendar and is therefore 0-based.
                        if (activity instanceof DatePickerDialog.OnDateSetListener) {
                            if (!urgent) {
                                ((DatePickerDialog.OnDateSetListener) activity).onDateSet(null, selectedDate.get(Calendar.YEAR), selectedDate.get(
                                        Calendar.MONTH), selectedDate.get(Calendar.DATE));
                            } else {
                                ((DatePickerDialog.OnDateSetListener) activity).onDateSet(null, -1, -1, -1);
                            }
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Syncs the checkbox with the urgent argument. If this changes the box's state and the
        // listener is attached, the picker is disabled before the dialog is displayed.
        urgentCheck.setChecked(urgent);
        return dialog;
    }

    /**
     * Blocking descendant focus keeps the picker's inner text fields from taking keyboard input.
     * On platforms older than Honeycomb this does nothing.
     */
    @SuppressLint("NewApi")
    private void setEditTextsDisabled(DatePickerDialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            dialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
    }
}
