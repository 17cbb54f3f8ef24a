/*
 * Collects client search criteria and starts ClientSearchResultsActivity with them. The criteria
 * are a text term, two spinner choices, and two date ranges: added and activity. Each date is held
 * as a "yyyy-MM-dd" string, where "" means any time, together with a Calendar used to preset the
 * picker. The four date buttons share one DatePickerFragment: openDatePicker records the field
 * key, selectDateField maps that key to its calendar and button, and the picker is given a
 * ClientSearchDateListener built on this activity. The search button checks that each complete
 * range is in order, then either starts the results screen or shows an error dialog.
 */
package com.welvozo.android;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import app.listing.ClientSearchDateListener;
import app.common.ConfirmDialogFragment;
import app.common.DatePickerFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Controller for activity where agent enters criteria for a client search
 */
public class ClientSearchActivity extends AppCompatActivity {
    public EditText searchTermField;
    public Spinner statusSpinner;
    public Spinner glassIglooSpinner;
    public Button startDateButton;
    public Button endDateButton;
    public Button activityStartDateButton;
    public Button activityEndDateButton;
    public Button selectedDateButton;
    public DatePickerFragment datePicker;
    /**
     * One of the four keys "startDate", "endDate", "activityStartDate" or "activityEndDate", or ""
     * when no picker has been opened; "" matches no case in selectDateField.
     */
    public String selectedDateField;
    /**
     * "" means any time; otherwise a "yyyy-MM-dd" string, whose fixed-width digits let compareTo
     * order two dates in this format.
     */
    public String startDate;
    public String endDate;
    public String activityStartDate;
    public String activityEndDate;
    /**
     * Holds AppUtils.startOfYear(). Dates before it are labelled with shortDateFormat, which
     * includes the year; other dates use dayDateFormat.
     */
    public final Date today = AppUtils.startOfYear();
    /**
     * Each of the four calendars starts at the current time and is read by openDatePicker to
     * preset the picker's year, month and day.
     */
    public final Calendar startCalendar = Calendar.getInstance();
    public final Calendar endCalendar = Calendar.getInstance();
    public final Calendar activityStartCalendar = Calendar.getInstance();
    public final Calendar activityEndCalendar = Calendar.getInstance();
    /**
     * Points at one of the four calendars above after selectDateField matches a key, and stays
     * null until then.
     */
    public Calendar selectedCalendar;
    public final SimpleDateFormat isoDateFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public final SimpleDateFormat dayDateFormat =
            new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
    public final SimpleDateFormat shortDateFormat =
            new SimpleDateFormat("M/d/yyyy", Locale.getDefault());


    /**
     * Initialized view to get criteria from agent to use to search for clients
     *
     * @param savedInstanceState saved instance information
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextInputLayout searchTermWrapper = (TextInputLayout)
                findViewById(R.id.client_search_term_wrap);
        searchTermField =  searchTermWrapper.getEditText();

        statusSpinner = (Spinner) findViewById(R.id.client_status);
        // initial default to selected
        statusSpinner.setSelection(1);
        glassIglooSpinner = (Spinner) findViewById(R.id.client_glass_igloo_status);

        // A picker restored after recreation is reused, and its listener is replaced so it refers
        // to this new activity instance.
        datePicker = (DatePickerFragment) getSupportFragmentManager().findFragmentByTag("F_ClientDatePicker");
        if (datePicker == null) {
            datePicker = new DatePickerFragment();
        }
        datePicker.dateSetListener = new ClientSearchDateListener(this);

        startDateButton = (Button) findViewById(R.id.client_start_date_button);
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is passed in because openDatePicker is static.
                openDatePicker(ClientSearchActivity.this, "startDate");
            }
        });
        endDateButton = (Button) findViewById(R.id.client_end_date_button);
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker(ClientSearchActivity.this, "endDate");
            }
        });
        activityStartDateButton = (Button) findViewById(R.id.client_activity_start_date_button);
        activityStartDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker(ClientSearchActivity.this, "activityStartDate");
            }
        });
        activityEndDateButton = (Button) findViewById(R.id.client_activity_end_date_button);
        activityEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker(ClientSearchActivity.this, "activityEndDate");
            }
        });
        ImageButton dateResetButton =
                (ImageButton) findViewById(R.id.client_date_reset_button);
        dateResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets only the added-date range; the activity range has its own reset button
                // below.
                app.util.CalendarUtils.resetToNow(startCalendar);
                app.util.CalendarUtils.resetToNow(endCalendar);

                startDate = "";
                endDate = "";

                startDateButton.setText(
                        getString(R.string.any_time));
                endDateButton.setText(
                        getString(R.string.any_time));
            }
        });
        ImageButton activityDateResetButton =
                (ImageButton) findViewById(R.id.client_activity_date_reset_button);
        activityDateResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.CalendarUtils.resetToNow(activityStartCalendar);
                app.util.CalendarUtils.resetToNow(activityEndCalendar);

                activityStartDate = "";
                activityEndDate = "";

                activityStartDateButton.setText(
                        getString(R.string.any_time));
                activityEndDateButton.setText(
                        getString(R.string.any_time));
            }
        });

        if (savedInstanceState != null) {
            // The field key is stored under "currentTab"; resolving it here, after the buttons are
            // found, points selectedCalendar and selectedDateButton at real views again.
            selectedDateField = savedInstanceState.getString("currentTab","");
            selectDateField();
            startDate = savedInstanceState.getString("startDate","");
            endDate = savedInstanceState.getString("endDate","");
            activityStartDate = savedInstanceState.getString("activityStartDate","");
            activityEndDate = savedInstanceState.getString("activityEndDate","");
        }
        else {
            selectedDateField = "";
            startDate = "";
            endDate = "";
            activityStartDate = "";
            activityEndDate = "";
        }
        // Each non-empty date is parsed back into its calendar and button label; if parsing fails,
        // the calendar and label keep their defaults while the string stays set.
        if (!startDate.equals("")) {
            try {
                Date newDate = isoDateFormat.parse(startDate);
                startCalendar.setTime(newDate);
                startDateButton.setText(
                        newDate.before(today)
                                ? shortDateFormat.format(startCalendar.getTime())
                                : dayDateFormat.format(startCalendar.getTime())
                );
            } catch (ParseException e1) {
                // keep the default button text
            }
        }
        if (!endDate.equals("")) {
            try {
                Date newDate = isoDateFormat.parse(endDate);
                endCalendar.setTime(newDate);
                endDateButton.setText(
                        newDate.before(today)
                                ? shortDateFormat.format(endCalendar.getTime())
                                : dayDateFormat.format(endCalendar.getTime())
                );
            } catch (ParseException e1) {
                // keep the default button text
            }
        }
        if (!activityStartDate.equals("")) {
            try {
                Date newDate = isoDateFormat.parse(activityStartDate);
                activityStartCalendar.setTime(newDate);
                activityStartDateButton.setText(
                        newDate.before(today)
                                ? shortDateFormat.format(activityStartCalendar.getTime())
                                : dayDateFormat.format(activityStartCalendar.getTime())
                );
            } catch (ParseException e1) {
                // keep the default button text
            }
        }
        if (!activityEndDate.equals("")) {
            try {
                Date newDate = isoDateFormat.parse(activityEndDate);
                activityEndCalendar.setTime(newDate);
                activityEndDateButton.setText(
                        newDate.before(today)
                                ? shortDateFormat.format(activityEndCalendar.getTime())
                                : dayDateFormat.format(activityEndCalendar.getTime())
                );
            } catch (ParseException e1) {
                // keep the default button text
            }
        }

        Button searchButton =
                (Button) findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasError;
                int error;

                // An added range counts as an error only when both ends are set and the start
                // sorts after the end; a range with one end empty passes.
                if (!startDate.equals("") && !endDate.equals("")
                        && startDate.compareTo(endDate) > 0) {
                    hasError = true;
                    error = R.string.date_range_error_added;
                }
                else {
                    hasError = false;
                    error = R.string.error_form_details;
                }
                // Checked after the added range, so when both ranges are reversed the activity
                // message replaces the added-range message.
                if (!activityStartDate.equals("") && !activityEndDate.equals("")) {
                    if (activityStartDate.compareTo(activityEndDate) > 0) {
                        hasError = true;
                        error = R.string.date_range_error_activity;
                    }
                }

                if (!hasError) {
                    Intent searchIntent =
                            new Intent(ClientSearchActivity.this,
                               ClientSearchResultsActivity.class);
                    searchIntent.putExtra("searchTerm",
                            searchTermField.getText().toString().trim());
                    searchIntent.putExtra("startDate", startDate);
                    searchIntent.putExtra("endDate", endDate);
                    searchIntent.putExtra("activityStartDate", activityStartDate);
                    searchIntent.putExtra("activityEndDate", activityEndDate);
                    // The spinner position indexes the value array, so each array needs at least
                    // as many entries as its spinner has items.
                    searchIntent.putExtra("status",
                            getResources().getIntArray(R.array.client_status_values)
                                    [statusSpinner.getSelectedItemPosition()]
                    );
                    searchIntent.putExtra("glassIgloo",
                            getResources().getIntArray(R.array.client_glass_igloo_status_values)
                                    [glassIglooSpinner.getSelectedItemPosition()]
                    );
                    startActivity(searchIntent);
                }
                else {
                    // A dialog showing only the message, with no title and null listeners.
                    ConfirmDialogFragment alertDialog = new ConfirmDialogFragment();
                    alertDialog.title = null;
                    alertDialog.message = getString(error);
                    alertDialog.negativeListener = null;
                    alertDialog.positiveListener = null;
                    alertDialog.show(getSupportFragmentManager(), "alertDialog");
                }
            }
        });
    }


    /**
     * Opens a date picker to select the date for the field indicated by {@code dateField}
     *
     * @param dateField date field that will be updated by date selection
     */
    public static void openDatePicker(ClientSearchActivity activity, String dateField) {
        // On the first call dateField must be one of the four keys, or selectedCalendar is still
        // null and the reads below throw.
        activity.selectedDateField = dateField;
        activity.selectDateField();

        // Calendar.MONTH is zero-based, and it is copied to the picker as is.
        activity.datePicker.year = activity.selectedCalendar.get(Calendar.YEAR);
        activity.datePicker.month = activity.selectedCalendar.get(Calendar.MONTH);
        activity.datePicker.day = activity.selectedCalendar.get(Calendar.DAY_OF_MONTH);

        activity.datePicker.show(activity.getSupportFragmentManager(), "F_ClientDatePicker");
    }


    /**
     * Confirms information about which field the date picker is to update
     */
    public final void selectDateField() {
        // There is no default case: an unmatched key leaves the previous calendar and button
        // selected. A null key would throw, but onCreate always sets this field to a non-null
        // string.
        switch (selectedDateField) {
            case "startDate":
                selectedCalendar = startCalendar;
                selectedDateButton = startDateButton;
                break;
            case "endDate":
                selectedCalendar = endCalendar;
                selectedDateButton = endDateButton;
                break;
            case "activityStartDate":
                selectedCalendar = activityStartCalendar;
                selectedDateButton = activityStartDateButton;
                break;
            case "activityEndDate":
                selectedCalendar = activityEndCalendar;
                selectedDateButton = activityEndDateButton;
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up always finishes this screen, because it holds no edit state.
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Applies authentication information.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!AppUtils.checkSession(this)) {
            return;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "currentTab", the key onCreate reads when restoring the selected date
        // field.
        savedInstanceState.putString("currentTab", selectedDateField);
        savedInstanceState.putString("startDate", startDate);
        savedInstanceState.putString("endDate", endDate);
        savedInstanceState.putString("activityStartDate", activityStartDate);
        savedInstanceState.putString("activityEndDate", activityEndDate);
    }
}
