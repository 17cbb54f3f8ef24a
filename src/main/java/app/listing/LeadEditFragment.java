package app.listing;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.common.ConfirmDialogFragment;
import app.common.DatePickerFragment;
import app.common.ErrorHandler;
import app.common.TimePickerFragment;
import app.lead.Lead;
import app.listing.upload.LeadWorkflowFragment;
import app.listing.upload.LeadEditSaveErrorListener;
import app.listing.upload.LeadEditSaveListener;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * F_LeadEdit shows a screen that lets the user change a lead's simple attributes.
 * The attributes supported are first name, last name, mobile phone, email address and next contact date.
 */
public class LeadEditFragment extends Fragment
        implements
            LeadWorkflowFragment.EditCallback,
            TimePickerDialog.OnTimeSetListener,
            DatePickerDialog.OnDateSetListener
{

    /**
     * Marker interface implemented by the parent fragment; when it is, the parent is used as a {@link LeadDetailFragment}.
     */
    public interface LeadEditListener {

    }

    /**
     * Progress bar in the parent fragment's view
     */
    public ProgressBar progressBar;

    /**
     * The lead being edited
     */
    public Lead lead; // related lead

    public TextInputLayout firstNameLayout;
    public TextInputLayout lastNameLayout;
    public TextInputLayout mobilePhoneLayout;
    public TextInputLayout emailLayout;
    public EditText firstNameInput;
    public EditText lastNameInput;
    public EditText mobilePhoneInput;
    public EditText emailInput;
    public Button dateButton;
    public Button timeButton;
    public Button saveButton;

    private static final String DATE_PICKER_TAG = "F_DatePicker";
    private static final String TIME_PICKER_TAG = "F_TimePicker";

    public DatePickerFragment datePicker;
    public TimePickerFragment timePicker;

    /**
     * Captured once at construction. Every past/future choice of date format compares against this
     * instant, not the current time.
     */
    public final Date now = com.welvozo.android.AppUtils.startOfYear();
    public final Calendar calendar = Calendar.getInstance();
    /**
     * The stored and sent next contact date uses this pattern. Z writes a numeric offset such as
     * -0500. The digits are plain ones whatever the device's locale, as the server expects.
     */
    public final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public final SimpleDateFormat dayDateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
    public final SimpleDateFormat shortDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

    /**
     * The parent fragment if it implements {@link LeadEditListener}; otherwise null.
     */
    public LeadEditListener listener;

    /**
     * The worker fragment that runs the save request.
     */
    public LeadWorkflowFragment editController;

    /**
     * Next contact date; an empty string means none is set.
     */
    public Date nextContactDateValue;
    /**
     * This string, not nextContactDateValue, is what gets saved and sent. An empty string clears
     * the date.
     */
    public String nextContactDate;

    /**
     * Handles other server errors.
     */
    public ErrorHandler errorReporter;

    /**
     * Detaches the callbacks; removes the worker fragment if the activity is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Detaches from the worker so results arriving while paused are held rather than delivered
        // to a stopped view.
        editController.editCallback = null;
        listener = null;
        // A value other than -1 means a request is in flight. The shared progress bar is hidden
        // here and shown again in onResume().
        if (editController.pendingState != -1) {
            hideProgress();
        }
        // The worker fragment is removed only when the activity is finishing, so it survives a
        // configuration change.
        if (getActivity() != null && getActivity().isFinishing()) {
            close();
        }
    }

    /**
     * Reattaches the parent fragment and callbacks, and restores the state of a pending request.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Only a parent that implements LeadEditListener is used; the helpers below then treat
            // it as a LeadDetailFragment.
            listener = (LeadEditListener) getParentFragment();
        } catch (ClassCastException ccx) {
            listener = null;
        }
        editController.editCallback = this;
        // requestState 3 means the save finished while detached. savedStatus then carries the
        // returned status, which is applied now.
        if (editController.pendingState != -1) {
            showProgress();
        }
        else if (editController.requestState == 3) {
            // The request finished but its result was not applied yet
            commitLeadState(editController.savedStatus);
        }
    }

    /* ==========================================[ HELPERS ]======================================== */


    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
        if (listener != null) {
            // Any LeadEditListener that is not a LeadDetailFragment throws ClassCastException
            // here.
            LeadDetailFragment.LeadDetailListener detailListener = ((LeadDetailFragment) listener).listener;
            if (detailListener != null) {
                detailListener.onLoadingChanged(false);
            }
        }
        saveButton.setEnabled(true);
    }


    /**
     * Removes the worker fragment and returns to the {@link LeadDetailFragment}.
     */
    public void finishEdit() {
        close();
        if (listener != null) {
            LeadDetailFragment detailFragment = (LeadDetailFragment) listener;
            detailFragment.getChildFragmentManager().popBackStack();
            LeadDetailFragment.LeadDetailListener detailListener = detailFragment.listener;
            if (detailListener != null) {
                detailListener.onLeadEditClosed();
            }
        }
    }

    public void close() {
        // Remove the worker fragment
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(editController);
        transaction.commit();
    }


    /**
     * Saves only when at least one field had a value or has been filled in; otherwise shows an error dialog.
     */
    public final void save() {
        // read fields
        String firstNameField = firstNameInput.getText().toString();
        String lastNameField = lastNameInput.getText().toString();
        String mobilePhoneField = mobilePhoneInput.getText().toString();
        String emailField = emailInput.getText().toString();
        // clear errors
        firstNameLayout.setErrorEnabled(false);
        lastNameLayout.setErrorEnabled(false);
        mobilePhoneLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        // update lead if changed
        JSONObject payload = new JSONObject();
        boolean somethingChanged = false;
        try {
            // A field is sent if the lead had a value or the user entered one, so clearing a
            // filled field sends an empty string. Values are sent untrimmed. Fields blank on both
            // sides are left out.
            if (lead.firstName.trim().length() > 0 || firstNameField.trim().length() > 0) {
                payload.put("first_name", firstNameField);
                somethingChanged = true;
            }
            if (lead.lastName.trim().length() > 0 || lastNameField.trim().length() > 0) {
                payload.put("last_name", lastNameField);
                somethingChanged = true;
            }
            if (lead.mobilePhone.trim().length() > 0 || mobilePhoneField.trim().length() > 0) {
                payload.put("mobile_phone", mobilePhoneField);
                somethingChanged = true;
            }
            if (lead.email.trim().length() > 0 || emailField.trim().length() > 0) {
                payload.put("email", emailField);
                somethingChanged = true;
            }
            // An empty nextContactDate after a reset is sent as an empty string, which clears the
            // stored date.
            if (!lead.nextContactDate.equals("") || !nextContactDate.equals("")) {
                payload.put("next_contact_date", nextContactDate);
                somethingChanged = true;
            }
        }
        catch (JSONException jx) {
            // should never get here
        }
        if (somethingChanged) {
            // Data changed: send the update
            showProgress();
            // Marks the request as pending so onResume() shows progress again after the fragment is
            // recreated.
            editController.pendingState = 3;
            editController.leadApi.updateLead(lead.leadId, payload,
                    new LeadEditSaveListener(editController), new LeadEditSaveErrorListener(editController));
        }
        else {
            ConfirmDialogFragment alert = new ConfirmDialogFragment();
            alert.title = null;
            alert.message = getString(R.string.error_form_details);
            alert.negativeListener = null;
            alert.positiveListener = null;
            alert.show(getActivity().getSupportFragmentManager(), "alertDialog");
        }
    }

    public final void showProgress() {
        saveButton.setEnabled(false);
        if (listener != null) {
            LeadDetailFragment.LeadDetailListener detailListener = ((LeadDetailFragment) listener).listener;
            if (detailListener != null) {
                detailListener.onLoadingChanged(true);
            }
        }
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Fills the input fields with the lead's data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        errorReporter = new ErrorHandler(getActivity());
        firstNameInput.setText(lead.firstName);
        lastNameInput.setText(lead.lastName);
        mobilePhoneInput.setText(com.welvozo.android.AppUtils.formatPhone(lead.mobilePhone));
        emailInput.setText(lead.email);
        // The button shows the calendar's time, which onViewCreated set from the parsed date. Past
        // dates show as M/d/yyyy and future ones as a weekday. After a parse failure the calendar
        // is left unchanged, while nextContactDateValue holds the time of that failure.
        if (!nextContactDate.equals("")) {
            dateButton.setText((nextContactDateValue.before(now) ? shortDateFormat : dayDateFormat)
                    .format(calendar.getTime()));
            timeButton.setText(timeFormat.format(nextContactDateValue));
        }
    }


    /* ================================[ LIFECYCLE ]==================================== */


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lead_data_edit, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The worker is looked up by tag, so a recreated fragment reattaches to the request
        // already in flight.
        editController = LeadWorkflowFragment.obtain(getFragmentManager(), "WF_LeadManage_Edit");
        lead = getArguments().getParcelable("lead");

        setHasOptionsMenu(true);
    }

    public void commitLeadState(int status) {
        // The lead stores trimmed values, although the payload was sent untrimmed.
        lead.firstName = firstNameInput.getText().toString().trim();
        lead.lastName = lastNameInput.getText().toString().trim();
        lead.mobilePhone = com.welvozo.android.AppUtils.formatPhone(mobilePhoneInput.getText().toString().trim());
        lead.email = emailInput.getText().toString().trim();
        lead.nextContactDate = nextContactDate;
        // The status changes and the parent is told only when the server returned a different
        // status.
        if (status != lead.status) {
            lead.status = status;
            if (listener != null)
                ((LeadDetailFragment) listener).notifyLeadLoaded();
        }
        // Clears the carried status after it has been applied.
        editController.savedStatus = 0;
        hideProgress();
        finishEdit();
    }

    /**
     * Shows a save error; with error code 1, marks the input field that matches the error type.
     *
     * @param errorCode  error code returned by the service
     * @param errorType  error type
     */
    public void handleSaveError(int errorCode, String errorType) {
        hideProgress();
        int messageRes = R.string.lead_edit_error_other;
        // Code 1 is a field validation error. An unknown error type keeps the generic message but
        // still shows the dialog.
        if (errorCode == 1) {
            switch (errorType) {
                case "NoValidFields":
                    messageRes = R.string.data_error_no_valid_fields;
                    break;
                case "InvalidFirstName":
                    firstNameLayout.setError(getString(R.string.lead_edit_error_first_name));
                    messageRes = R.string.lead_edit_error_first_name;
                    break;
                case "InvalidLastName":
                    lastNameLayout.setError(getString(R.string.lead_edit_error_last_name));
                    messageRes = R.string.lead_edit_error_last_name;
                    break;
                case "InvalidMobilePhone":
                    mobilePhoneLayout.setError(getString(R.string.lead_edit_error_mobile_phone));
                    messageRes = R.string.lead_edit_error_mobile_phone;
                    break;
                case "InvalidEmail":
                    emailLayout.setError(getString(R.string.lead_edit_error_email));
                    messageRes = R.string.lead_edit_error_email;
                    break;
                // A missing contact method marks both the phone and the email fields.
                case "InvalidContactMethod":
                    messageRes = R.string.lead_edit_error_contact_method;
                    mobilePhoneLayout.setError(getString(R.string.lead_edit_error_mobile_phone));
                    emailLayout.setError(getString(R.string.lead_edit_error_email));
                    break;
                case "InvalidNextContactDate":
                    messageRes = R.string.lead_edit_error_next_contact_date;
                    break;
            }
            ConfirmDialogFragment alert = new ConfirmDialogFragment();
            alert.title = null;
            alert.message = getString(messageRes);
            alert.negativeListener = null;
            alert.positiveListener = null;
            alert.show(getActivity().getSupportFragmentManager(), "alertDialog");
        }
        else {
            if (errorType.equals("LeadNotFound")) {
                ConfirmDialogFragment alert = new ConfirmDialogFragment();
                alert.title = null;
                alert.message = getString(R.string.lead_edit_error_other);
                alert.negativeListener = null;
                // Only for LeadNotFound does confirming the dialog leave the editor.
                alert.positiveListener = (DialogInterface dialog, int n) -> finishEdit();
                alert.show(getActivity().getSupportFragmentManager(), "alertDialog");
            }
            else
                errorReporter.handleServerError(errorCode);
        }
    }

    /**
     * Binds the progress bar, input fields, date and time pickers and buttons.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        // The progress bar lives in the parent fragment's view, so this fragment cannot run
        // without a parent view.
        View parent = getParentFragment().getView();
        if (parent == null)
            throw new IllegalStateException("F_LeadEdit: no parent fragment view");
        progressBar = parent.findViewById(R.id.background_progressbar);

        firstNameLayout = v.findViewById(R.id.lead_first_name_wrap);
        firstNameInput = firstNameLayout.getEditText();
        lastNameLayout = v.findViewById(R.id.lead_last_name_wrap);
        lastNameInput = lastNameLayout.getEditText();
        mobilePhoneLayout = v.findViewById(R.id.lead_mobile_phone_wrap);
        mobilePhoneInput = mobilePhoneLayout.getEditText();
        emailLayout = v.findViewById(R.id.lead_email_wrap);
        emailInput = emailLayout.getEditText();

        // The date and time pickers (reused if they already exist) use this fragment as their listener
        datePicker = (DatePickerFragment) getFragmentManager().findFragmentByTag(DATE_PICKER_TAG);
        if (datePicker == null)
            datePicker = new DatePickerFragment();
        datePicker.dateSetListener = this;
        timePicker = (TimePickerFragment) getFragmentManager().findFragmentByTag(TIME_PICKER_TAG);
        if (timePicker == null)
            timePicker = new TimePickerFragment();
        timePicker.timeListener = this;

        dateButton = v.findViewById(R.id.date_button);
        dateButton.setOnClickListener((View w) -> {
            // The pickers open at the calendar's value. With no date set, that value is the
            // fragment's creation time.
            datePicker.year = calendar.get(Calendar.YEAR);
            datePicker.month = calendar.get(Calendar.MONTH);
            datePicker.day = calendar.get(Calendar.DAY_OF_MONTH);
            datePicker.show(getFragmentManager(), DATE_PICKER_TAG);
        });

        timeButton = v.findViewById(R.id.time_button);
        timeButton.setOnClickListener((View w) -> {
            timePicker.hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            timePicker.minute = calendar.get(Calendar.MINUTE);
            timePicker.show(getFragmentManager(), TIME_PICKER_TAG);
        });

        ((ImageButton) v.findViewById(R.id.date_reset_button)).setOnClickListener((View w) -> {
            // Only the hour, minute and second fields are cleared; the calendar keeps the last
            // chosen day.
            calendar.clear(Calendar.HOUR_OF_DAY);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            nextContactDate = "";
            dateButton.setText(getString(R.string.date));
            timeButton.setText(getString(R.string.time));
        });

        // A saved value takes precedence, so a date picked before recreation is not replaced by
        // the lead's stored one.
        nextContactDate = savedInstanceState != null ?
                savedInstanceState.getString("nextContactDate", lead.nextContactDate) : lead.nextContactDate;
        if (!nextContactDate.equals(""))
            try {
                nextContactDateValue = isoDateFormat.parse(nextContactDate);
                calendar.setTime(nextContactDateValue);
            }
            catch (ParseException px) {
                // An unparseable string is kept as it is and sent unchanged on save. Only the
                // display value falls back to the current time.
                nextContactDateValue = new Date();
            }

        this.saveButton = v.findViewById(R.id.save_button);
        this.saveButton.setOnClickListener((View w) -> save());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action and the save button run the same save().
        if (item.getItemId() == R.id.menu_item_save) {
            save();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the next contact date string is saved here; onViewCreated reads it back, falling
        // back to the lead's value.
        outState.putString("nextContactDate", nextContactDate);
    }


    /************************
     *** EVENT HANDLERS ***
     ***********************/


    /**
     * Updates the date button
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month is zero-based, as in Calendar.MONTH. The time of day stays as it was.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // Changing the date alone rewrites the whole timestamp, including the current hour and
        // minute.
        nextContactDate = isoDateFormat.format(calendar.getTime());
        dateButton.setText((calendar.getTime().before(now) ? shortDateFormat : dayDateFormat)
                .format(calendar.getTime()));
    }


    /**
     * Updates the time button
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The seconds are not reset. With no date chosen, the date part comes from the calendar's
        // current day, so setting only the time also sets a date.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        nextContactDate = isoDateFormat.format(calendar.getTime());
        timeButton.setText(timeFormat.format(calendar.getTime()));
    }

}
