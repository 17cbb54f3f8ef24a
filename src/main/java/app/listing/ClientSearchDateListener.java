/*
 * Applies a date picked in a dialog to whichever search field the activity marked as being edited,
 * storing it as an ISO-formatted string and relabelling the button that opened the picker. The
 * activity must set selectedDateField and selectedDateButton before it shows the dialog.
 */
package app.listing;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.welvozo.android.ClientSearchActivity;

import java.util.Calendar;

public class ClientSearchDateListener implements DatePickerDialog.OnDateSetListener {
	public final ClientSearchActivity activity;

	public ClientSearchDateListener(ClientSearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Only year, month and day are overwritten, so the calendar's time of day carries over
		// from before; month is zero-based, as DatePicker passes it.
		activity.selectedCalendar.set(Calendar.YEAR, year);
		activity.selectedCalendar.set(Calendar.MONTH, month);
		activity.selectedCalendar.set(Calendar.DATE, day);
		
		// A field name matching no case stores no string, though the button label below is still
		// updated.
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
		}
		
		// A date earlier than activity.today gets the short format; any other date, including the
		// same instant, gets the day format.
		if (activity.selectedCalendar.getTime().before(activity.today)) {
			activity.selectedDateButton.setText(activity.shortDateFormat.format(activity.selectedCalendar.getTime()));
		} else {
			activity.selectedDateButton.setText(activity.dayDateFormat.format(activity.selectedCalendar.getTime()));
		}
	}
}
