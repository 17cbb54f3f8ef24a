/*
 * Handles the date picked in the lead search screen's date picker by writing it into fields of the
 * owning activity. It copies year, month and day into the activity's shared selectedCalendar,
 * stores the date, formatted with isoDateFormat, in the field named by selectedDateField, and
 * relabels selectedDateButton. The activity must set selectedDateField, selectedDateButton and
 * today before the dialog reports a date.
 */
package app.listing;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.welvozo.android.LeadSearchActivity;

import java.util.Calendar;

public class LeadSearchDateListener implements DatePickerDialog.OnDateSetListener {
    public final LeadSearchActivity activity;

    public LeadSearchDateListener(LeadSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day are replaced; any time of day already in selectedCalendar is
        // kept. monthOfYear is zero-based, which is what Calendar.MONTH expects.
        activity.selectedCalendar.set(Calendar.YEAR, year);
        activity.selectedCalendar.set(Calendar.MONTH, monthOfYear);
        activity.selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // selectedDateField decides which field receives the date as an isoDateFormat string. Any other
        // value stores nothing, but the button text is still updated.
        switch (activity.selectedDateField) {
            case "startDate":
                activity.startDate = activity.isoDateFormat.format(activity.selectedCalendar.getTime());
                break;
            case "endDate":
                activity.endDate = activity.isoDateFormat.format(activity.selectedCalendar.getTime());
                break;
            case "activityStartDate":
                activity.activityStartDate = activity.isoDateFormat.format(activity.selectedCalendar.getTime());
                break;
            case "activityEndDate":
                activity.activityEndDate = activity.isoDateFormat.format(activity.selectedCalendar.getTime());
                break;
            case "nextContactStartDate":
                activity.nextContactStartDate = activity.isoDateFormat.format(activity.selectedCalendar.getTime());
                break;
            case "nextContactEndDate":
                activity.nextContactEndDate = activity.isoDateFormat.format(activity.selectedCalendar.getTime());
                break;
        }

        // Dates strictly before activity.today get usDateFormat and later ones get
        // shortDateFormat. The comparison includes whatever time of day selectedCalendar and today
        // carry.
        if (activity.selectedCalendar.getTime().before(activity.today)) {
            activity.selectedDateButton.setText(activity.usDateFormat.format(activity.selectedCalendar.getTime()));
        } else {
            activity.selectedDateButton.setText(activity.shortDateFormat.format(activity.selectedCalendar.getTime()));
        }
    }
}
