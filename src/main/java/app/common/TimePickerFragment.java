package app.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/** Fragment hosting a dialog to select a time. */
public class TimePickerFragment extends DialogFragment {

    /** Reference to the external object to be notified of time selections. */
    public TimePickerDialog.OnTimeSetListener timeListener;

    /** Initial hour preset for the picker. */
    public int hourOfDay = 0;

    /** Initial minute preset for the picker. */
    public int minute = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Use preset value if available, otherwise the current time
        if (hourOfDay == 0 && minute == 0) {
            // Zero hour and zero minute together count as no preset, so a preset of exactly
            // midnight is replaced by the current time.
            Calendar cal = Calendar.getInstance();
            hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        }

        // The clock style follows the device's 12 or 24 hour setting.
        return new TimePickerDialog(getActivity(), timeListener, hourOfDay, minute, DateFormat.is24HourFormat(getActivity()));
    }
}
