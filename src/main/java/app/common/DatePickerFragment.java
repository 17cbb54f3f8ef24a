package app.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog. Month is 0-based, as in Calendar, so 0 is January.
 */
public class DatePickerFragment extends DialogFragment {
    public DatePickerDialog.OnDateSetListener dateSetListener;
    public int year = 0;
    public int month = 0;
    public int day = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Use the current date as the default date in the picker
        if (year == 0 && month == 0 && day == 0) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(
                this.getActivity(),
                dateSetListener,
                this.year,
                this.month,
                this.day);
    }
}
