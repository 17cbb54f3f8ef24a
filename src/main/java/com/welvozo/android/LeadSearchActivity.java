/*
 * Collects three date ranges (start/end, activity, next contact), a status and an archive choice,
 * and starts LeadSearchResultsActivity with them as extras. Each of the six bounds is held three
 * ways: a yyyy-MM-dd string that is empty when there is no bound, a Calendar that seeds the date
 * picker, and a button whose text shows the date. A date button's click stores its field name,
 * lets selectDateField point selectedCalendar and selectedDateButton at that field, and opens the
 * one shared DatePickerFragment, whose listener is a LeadSearchDateListener built on this
 * activity. The strings and the chosen field name go into the instance-state bundle, and onCreate
 * parses them back into the calendars and button text.
 */
package com.welvozo.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.listing.LeadSearchDateListener;
import app.common.ConfirmDialogFragment;
import app.common.DatePickerFragment;

import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LeadSearchActivity extends AppCompatActivity {
    /**
     * Evaluated once, when the activity object is built. onCreate compares each restored date with
     * it to pick the button format, so a long-lived screen keeps the value from creation time.
     */
    public final Date today = AppUtils.startOfYear();
    /**
     * Each calendar starts at the moment the activity is created. It is what the picker opens on
     * for its field until onCreate parses a stored date into it.
     */
    public final Calendar startDateCalendar = Calendar.getInstance();
    public final Calendar endDateCalendar = Calendar.getInstance();
    public final Calendar activityStartDateCalendar = Calendar.getInstance();
    public final Calendar activityEndDateCalendar = Calendar.getInstance();
    public final Calendar nextContactStartDateCalendar = Calendar.getInstance();
    public final Calendar nextContactEndDateCalendar = Calendar.getInstance();
    /**
     * Locale.getDefault() is read once here. The stored strings, the parse in onCreate and the
     * string comparisons in the search check all depend on this yyyy-MM-dd shape. SimpleDateFormat
     * parses leniently by default, so an out-of-range part such as month 13 rolls over instead of
     * failing.
     */
    public final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public final SimpleDateFormat shortDateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
    public final SimpleDateFormat usDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
    public Spinner statusSpinner;
    public Spinner archiveReasonSpinner;
    /**
     * Shared by all six date buttons. Only one field is edited at a time, and selectedDateField
     * names it.
     */
    public DatePickerFragment datePickerFragment;
    /**
     * Set only by selectDateField and null until its first match. Together with selectedDateButton
     * it names the calendar and button paired with selectedDateField.
     */
    public Calendar selectedCalendar;
    public Button selectedDateButton;
    public Button startDateButton;
    public Button endDateButton;
    public Button activityStartDateButton;
    public Button activityEndDateButton;
    public Button nextContactStartDateButton;
    public Button nextContactEndDateButton;
    /**
     * Either one of the six names handled in selectDateField, or empty when no picker has been
     * opened. It is saved under the key currentTab.
     */
    public String selectedDateField;
    /**
     * A yyyy-MM-dd string, or empty for no bound. Every path through onCreate assigns a non-null
     * value, which the equals("") checks rely on.
     */
    public String startDate;
    public String endDate;
    public String activityStartDate;
    public String activityEndDate;
    public String nextContactStartDate;
    public String nextContactEndDate;

    /**
     * Seeds the picker with the stored date of the chosen field. Calendar.MONTH is zero-based, so
     * the month goes through unchanged. The dateField must be one of the keys in selectDateField;
     * otherwise selectedCalendar keeps its previous value, or is still null before the first
     * match.
     */
    public static void openDatePicker(LeadSearchActivity activity, String dateField) {
        activity.selectedDateField = dateField;
        // Must run before the three reads below, which use the calendar it selects. A name it does
        // not know, used before any valid one, leaves selectedCalendar null and the first read
        // throws.
        activity.selectDateField();
        activity.datePickerFragment.year = activity.selectedCalendar.get(Calendar.YEAR);
        activity.datePickerFragment.month = activity.selectedCalendar.get(Calendar.MONTH);
        activity.datePickerFragment.day = activity.selectedCalendar.get(Calendar.DAY_OF_MONTH);
        // Shown under the same tag that onCreate looks up, so after recreation the existing picker
        // is found and given a new listener.
        activity.datePickerFragment.show(activity.getSupportFragmentManager(), "F_DatePicker");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_search);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        statusSpinner = findViewById(R.id.lead_status);
        archiveReasonSpinner = findViewById(R.id.lead_archive_reason);
        // Preselects the second entry, so the spinner's adapter needs at least two items. On
        // recreation a spinner with an id restores its own selection after onCreate, which can
        // replace this choice.
        archiveReasonSpinner.setSelection(1);

        // The fragment manager rebuilds a showing picker after recreation as a new instance, and
        // that instance lacks this listener. The listener is therefore attached whether the picker
        // was found or just created.
        datePickerFragment = (DatePickerFragment)getSupportFragmentManager().findFragmentByTag("F_DatePicker");
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
        }
        datePickerFragment.dateSetListener = new LeadSearchDateListener(this);

        startDateButton = findViewById(R.id.lead_start_date_button);
        // The six button handlers differ only in the field name passed to openDatePicker. That
        // name must match a case in selectDateField.
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker(LeadSearchActivity.this, "startDate");
            }
        });
        endDateButton = findViewById(R.id.lead_end_date_button);
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker(LeadSearchActivity.this, "endDate");
            }
        });
        activityStartDateButton = findViewById(R.id.lead_activity_start_date_button);
        activityStartDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker(LeadSearchActivity.this, "activityStartDate");
            }
        });
        activityEndDateButton = findViewById(R.id.lead_activity_end_date_button);
        activityEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker(LeadSearchActivity.this, "activityEndDate");
            }
        });
        nextContactStartDateButton = findViewById(R.id.lead_next_contact_start_date_button);
        nextContactStartDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker(LeadSearchActivity.this, "nextContactStartDate");
            }
        });
        nextContactEndDateButton = findViewById(R.id.lead_next_contact_end_date_button);
        nextContactEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker(LeadSearchActivity.this, "nextContactEndDate");
            }
        });
        // Clears both bounds of the start/end range together. The empty strings make the search
        // check skip this range and send empty extras, and both buttons show the any-time label.
        ImageButton dateResetButton = findViewById(R.id.lead_date_reset_button);
        dateResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.CalendarUtils.resetToNow(startDateCalendar);
                app.util.CalendarUtils.resetToNow(endDateCalendar);
                startDate = "";
                endDate = "";
                startDateButton.setText(getString(R.string.any_time));
                endDateButton.setText(getString(R.string.any_time));
            }
        });
        // Same two-bound reset for the activity range.
        ImageButton activityDateResetButton = findViewById(R.id.lead_activity_date_reset_button);
        activityDateResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.CalendarUtils.resetToNow(activityStartDateCalendar);
                app.util.CalendarUtils.resetToNow(activityEndDateCalendar);
                activityStartDate = "";
                activityEndDate = "";
                activityStartDateButton.setText(getString(R.string.any_time));
                activityEndDateButton.setText(getString(R.string.any_time));
            }
        });
        // Same two-bound reset for the next-contact range.
        ImageButton nextContactDateResetButton = findViewById(R.id.lead_next_contact_date_reset_button);
        nextContactDateResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.CalendarUtils.resetToNow(nextContactStartDateCalendar);
                app.util.CalendarUtils.resetToNow(nextContactEndDateCalendar);
                nextContactStartDate = "";
                nextContactEndDate = "";
                nextContactStartDateButton.setText(getString(R.string.any_time));
                nextContactEndDateButton.setText(getString(R.string.any_time));
            }
        });

        // The button fields are assigned above, so selectDateField can pair a restored field name
        // with a non-null button. An empty name matches no case and leaves the selection null.
        if (savedInstanceState != null) {
            // Bundle.getString returns the default "" when the key is missing or holds null. The
            // strings therefore stay non-null for the checks below.
            selectedDateField = savedInstanceState.getString("currentTab", "");
            selectDateField();

            startDate = savedInstanceState.getString("startDate", "");
            endDate = savedInstanceState.getString("endDate", "");
            activityStartDate = savedInstanceState.getString("activityStartDate", "");
            activityEndDate = savedInstanceState.getString("activityEndDate", "");
            nextContactStartDate = savedInstanceState.getString("nextContactStartDate", "");
            nextContactEndDate = savedInstanceState.getString("nextContactEndDate", "");
        }
        else {
            selectedDateField = "";
            startDate = "";
            endDate = "";
            activityStartDate = "";
            activityEndDate = "";
            nextContactStartDate = "";
            nextContactEndDate = "";
        }

        // Update the date buttons
        if (!startDate.equals("")) {
            // A string that fails to parse is skipped silently. Its calendar keeps its creation
            // time and its button keeps the layout text.
            try {
                Date dateObject = isoDateFormat.parse(startDate);
                startDateCalendar.setTime(dateObject);
                // A date earlier than today's value prints as month/day/year digits with the year.
                // A date equal to or later than it prints as weekday, month abbreviation and day,
                // with no year.
                if (dateObject.before(today)) {
                    startDateButton.setText(usDateFormat.format(startDateCalendar.getTime()));
                }
                else {
                    startDateButton.setText(shortDateFormat.format(startDateCalendar.getTime()));
                }
            } catch (ParseException ignored) {

            }
        }
        if (!endDate.equals("")) {
            try {
                Date dateObject = isoDateFormat.parse(endDate);
                endDateCalendar.setTime(dateObject);
                if (dateObject.before(today)) {
                    endDateButton.setText(usDateFormat.format(endDateCalendar.getTime()));
                }
                else {
                    endDateButton.setText(shortDateFormat.format(endDateCalendar.getTime()));
                }
            } catch (ParseException ignored) {

            }
        }
        if (!activityStartDate.equals("")) {
            try {
                Date dateObject = isoDateFormat.parse(activityStartDate);
                activityStartDateCalendar.setTime(dateObject);
                if (dateObject.before(today)) {
                    activityStartDateButton.setText(usDateFormat.format(activityStartDateCalendar.getTime()));
                }
                else {
                    activityStartDateButton.setText(shortDateFormat.format(activityStartDateCalendar.getTime()));
                }
            } catch (ParseException ignored) {

            }
        }
        if (!activityEndDate.equals("")) {
            try {
                Date dateObject = isoDateFormat.parse(activityEndDate);
                activityEndDateCalendar.setTime(dateObject);
                if (dateObject.before(today)) {
                    activityEndDateButton.setText(usDateFormat.format(activityEndDateCalendar.getTime()));
                }
                else {
                    activityEndDateButton.setText(shortDateFormat.format(activityEndDateCalendar.getTime()));
                }
            } catch (ParseException ignored) {

            }
        }
        if (!nextContactStartDate.equals("")) {
            try {
                Date dateObject = isoDateFormat.parse(nextContactStartDate);
                nextContactStartDateCalendar.setTime(dateObject);
                if (dateObject.before(today)) {
                    nextContactStartDateButton.setText(usDateFormat.format(nextContactStartDateCalendar.getTime()));
                }
                else {
                    nextContactStartDateButton.setText(shortDateFormat.format(nextContactStartDateCalendar.getTime()));
                }
            } catch (ParseException ignored) {

            }
        }
        if (!nextContactEndDate.equals("")) {
            try {
                Date dateObject = isoDateFormat.parse(nextContactEndDate);
                nextContactEndDateCalendar.setTime(dateObject);
                if (dateObject.before(today)) {
                    nextContactEndDateButton.setText(usDateFormat.format(nextContactEndDateCalendar.getTime()));
                }
                else {
                    nextContactEndDateButton.setText(shortDateFormat.format(nextContactEndDateCalendar.getTime()));
                }
            } catch (ParseException ignored) {

            }
        }

        Button searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each failing range check overwrites the message in turn. When several ranges are
                // reversed, the dialog reports the last one: next contact wins over activity,
                // which wins over start/end.
                int message = R.string.error_form_details;

                boolean rangesValid = true;
                // A range with an empty bound is open-ended and never fails. For two yyyy-MM-dd
                // strings, character order matches date order because the year comes first and
                // month and day are zero-padded. So compareTo above zero means the start falls
                // after the end, and equal dates pass.
                if (!startDate.equals("") && !endDate.equals("")) {
                    if (startDate.compareTo(endDate) > 0) {
                        rangesValid = false;
                        message = R.string.date_range_error_received;
                    }
                }
                if (!activityStartDate.equals("") && !activityEndDate.equals("")) {
                    if (activityStartDate.compareTo(activityEndDate) > 0) {
                        rangesValid = false;
                        message = R.string.date_range_error_activity;
                    }
                }
                if (!nextContactStartDate.equals("") && !nextContactEndDate.equals("")) {
                    if (nextContactStartDate.compareTo(nextContactEndDate) > 0) {
                        rangesValid = false;
                        message = R.string.date_range_error_next_contact;
                    }
                }

                if (rangesValid) {
                    Intent intent = new Intent(LeadSearchActivity.this, LeadSearchResultsActivity.class);

                    // All six bounds are sent, empty ones included. LeadSearchResultsActivity
                    // copies them into the list fragment's arguments.
                    intent.putExtra("startDate", startDate);
                    intent.putExtra("endDate", endDate);
                    intent.putExtra("activityStartDate", activityStartDate);
                    intent.putExtra("activityEndDate", activityEndDate);
                    intent.putExtra("nextContactStartDate", nextContactStartDate);
                    intent.putExtra("nextContactEndDate", nextContactEndDate);

                    // The spinner position indexes a parallel int array, so each array needs an
                    // entry for every spinner item. With nothing selected the position is -1 and
                    // the lookup throws.
                    int status = getResources().getIntArray(R.array.lead_status_values)[statusSpinner.getSelectedItemPosition()];
                    intent.putExtra("status", status);
                    int archiveStatus = getResources().getIntArray(R.array.lead_archive_status_values)[archiveReasonSpinner.getSelectedItemPosition()];
                    intent.putExtra("archiveStatus", archiveStatus);

                    startActivity(intent);
                }
                else {
                    // Shown with no title and null listeners. The form keeps the entered values so
                    // they can be corrected.
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.title = null;
                    dialog.message = getString(message);
                    dialog.negativeListener = null;
                    dialog.positiveListener = null;
                    dialog.show(getSupportFragmentManager(), "alertDialog");
                }
            }
        });
    }

    /**
     * Points selectedCalendar and selectedDateButton at the pair for selectedDateField. Any other value,
     * including "", leaves both unchanged.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public final void selectDateField() {
        // The string switch compares with equals, so the field names are case-sensitive.
        switch (selectedDateField) {
            case "startDate":
                selectedCalendar = startDateCalendar;
                selectedDateButton = startDateButton;
                break;
            case "endDate":
                selectedCalendar = endDateCalendar;
                selectedDateButton = endDateButton;
                break;
            case "activityStartDate":
                selectedCalendar = activityStartDateCalendar;
                selectedDateButton = activityStartDateButton;
                break;
            case "activityEndDate":
                selectedCalendar = activityEndDateCalendar;
                selectedDateButton = activityEndDateButton;
                break;
            case "nextContactStartDate":
                selectedCalendar = nextContactStartDateCalendar;
                selectedDateButton = nextContactStartDateButton;
                break;
            case "nextContactEndDate":
                selectedCalendar = nextContactEndDateCalendar;
                selectedDateButton = nextContactEndDateButton;
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen rather than building a parent stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.checkSession(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the reads in onCreate, and the chosen field name goes under currentTab.
        outState.putString("currentTab", selectedDateField);
        outState.putString("startDate", startDate);
        outState.putString("endDate", endDate);
        outState.putString("activityStartDate", activityStartDate);
        outState.putString("activityEndDate", activityEndDate);
        outState.putString("nextContactStartDate", nextContactStartDate);
        outState.putString("nextContactEndDate", nextContactEndDate);
    }
}
