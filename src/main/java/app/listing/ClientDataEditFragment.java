/*
 * Lets the user edit a client's name, address, phone and email, and sends the changes to the
 * server. onCreate finds the shared ClientWorkflowFragment and reads the client from the
 * arguments. onViewCreated binds the fields and the parent's progress bar, and onActivityCreated
 * fills them from the client. submitForm posts a JSON body of the fields worth sending, with
 * listeners bound to workflow; results reach this fragment through workflow.saveCallback, which
 * onResume sets and onPause clears. On success, onSaveComplete copies the form into client, and
 * finishEdit removes the workflow and pops the parent's child back stack.
 */
package app.listing;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AuthorizedJsonRequest;
import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;
import app.common.RequestManager;
import app.model.client.ClientModel;
import app.model.client.ClientActionApi;
import app.listing.upload.ClientWorkflowFragment;
import app.listing.upload.ClientSaveListener;
import app.listing.upload.ClientSaveErrorListener;

/**
 * Edits a client's contact fields inside a parent fragment. Save state lives in workflow, which
 * is found or added by tag, and onResume() restores from it.
 */
public class ClientDataEditFragment extends Fragment implements
    ClientWorkflowFragment.SaveCallback
{
    /**
     * A marker with no methods: onResume checks the parent fragment against it, and every use of
     * host casts it to ClientDataFragment.
     */
    public interface ClientEditHost {
    }

    // == Page State ==
    // === Passed In ===
    public ClientModel client;

    // === Save State ===
    public ClientWorkflowFragment workflow;

    /**
     * Holds the entries of R.array.state_array. A spinner position is an index into this list.
     */
    public List<String> states;

    // === Views ===
    public TextInputLayout firstNameLayout;
    /**
     * Each input is the EditText inside its TextInputLayout, taken in onViewCreated; text is read
     * from the input, while errors are set on the layout.
     */
    public EditText firstNameInput;

    public TextInputLayout lastNameLayout;
    public EditText lastNameInput;

    public TextInputLayout address1Layout;
    public EditText address1Input;

    public TextInputLayout address2Layout;
    public EditText address2Input;

    public TextInputLayout cityLayout;
    public EditText cityInput;

    /**
     * The state has no text layout, so showError places its error on the spinner's selected view
     * instead.
     */
    public Spinner stateSpinner;

    public TextInputLayout zipLayout;
    public EditText zipInput;

    public TextInputLayout mobilePhoneLayout;
    public EditText mobilePhoneInput;

    public TextInputLayout emailLayout;
    public EditText emailInput;

    /**
     * Found in the parent fragment's view, so showing or hiding it changes the parent's screen,
     * not this fragment's layout.
     */
    public ProgressBar progressBar;
    /**
     * Its enabled state doubles as the in-flight flag: showProgress disables it, hideProgress
     * enables it again, and the save menu item checks it.
     */
    public Button saveButton;

    public ErrorHandler errorReporter;

    // == Host ==
    public ClientEditHost host;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_client_data_edit,
            container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // showError falls back to errorReporter for any status it does not map itself.
        this.errorReporter = new ErrorHandler(getActivity());

        // Populate controls
        this.firstNameInput.setText(this.client.firstName);
        // Relies on the controls and states from onViewCreated(View, Bundle) already being set. If either is
        // null, these calls throw.
        this.lastNameInput.setText(this.client.lastName);
        // address2 is filled like the other fields, although showError never marks it with an
        // error.
        this.address1Input.setText(this.client.address1);
        this.address2Input.setText(this.client.address2);
        this.cityInput.setText(this.client.city);
        // indexOf gives -1 when the client's state is not in state_array.
        this.stateSpinner.setSelection(this.states.indexOf(this.client.state));
        this.zipInput.setText(this.client.zip);
        // The phone text passes through AppUtils.formatPhone here, and again when onSaveComplete reads it
        // back.
        this.mobilePhoneInput.setText(
            com.welvozo.android.AppUtils.formatPhone(this.client.mobilePhone));
        // Once this step finishes, the form shows exactly the client's stored values, which
        // submitForm later compares against.
        this.emailInput.setText(this.client.email);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item appears only because onCreate calls setHasOptionsMenu(true); selecting it
        // is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                // The save button is disabled while a save is in flight; the menu item waits too.
                if (!this.saveButton.isEnabled()) return true;
                this.submitForm();

                return true;
        }

        // Unhandled items return false so that other handlers can take them.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // == Initialize ==
        androidx.fragment.app.FragmentManager fm = this.getFragmentManager();
        // The tag must stay the same so the same workflow is found again. closeFragment removes
        // it.
        this.workflow = ClientWorkflowFragment.getOrAddFragment(fm,
            "WF_ClientManage_Edit");

        // Arguments are read in onCreate, so client is set before any view code runs.
        Bundle args = this.getArguments();

        // Arguments carrying a "client" Parcelable are required. Without arguments, creation fails
        // at once.
        if (args != null) {
            // A missing "client" key leaves client null, and onActivityCreated then throws on its
            // first field read.
            this.client = args.getParcelable("client");
        }
        else {
            throw new IllegalStateException(
                "F_ClientDataEdit: no arguments set");
        }

        // enable the options menu
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // == Initialize ==
        try {
            // If v_2 does not implement ClientEditHost, host stays null. Every host call below
            // checks for null first.
            this.host = (ClientEditHost)this.getParentFragment();
        } catch (ClassCastException e) {
            this.host = null;
        }

        // == Restore ==
        this.workflow.saveCallback = this;

        // Any requestState other than -1 counts as a save in progress, so the progress UI is shown
        // again. A state of 3 is treated as a finished save, and onSaveComplete is replayed.
        if (this.workflow.requestState != ClientWorkflowFragment.STATE_UNKNOWN)
            this.showProgress();
        else if (workflow.state == 3)
            this.onSaveComplete();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaches from workflow while paused. onResume() attaches it again.
        this.workflow.saveCallback = null;

        // host is cleared together with the callback, so a paused fragment stops forwarding
        // loading state to the parent.
        this.host = null;

        // host is already null at this point, so this hideProgress resets only the local button
        // and progress bar and does not call the parent's setLoading.
        if (this.workflow.requestState != ClientWorkflowFragment.STATE_UNKNOWN)
            this.hideProgress();

        // When the activity is finishing, the workflow is removed from the fragment manager along
        // with the screen.
        if (this.getActivity() != null && this.getActivity().isFinishing())
            this.closeFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Fragment fragment = this.getParentFragment();

        // The progress bar belongs to the parent fragment's view, not this one. With no parent
        // view the screen cannot work, so it throws.
        if (fragment != null && fragment.getView() != null) {
            // == Initialize Controls ==
            View clientEdit = fragment.getView();

            this.progressBar = clientEdit.findViewById(
                R.id.background_progressbar);

            // Every wrap id must exist in this layout; a missing one makes findViewById return
            // null, and getEditText then throws NullPointerException.
            this.firstNameLayout =
                view.findViewById(R.id.client_first_name_wrap);
            this.firstNameInput = this.firstNameLayout.getEditText();

            this.lastNameLayout = view.findViewById(R.id.client_last_name_wrap);
            this.lastNameInput = this.lastNameLayout.getEditText();

            this.address1Layout = view.findViewById(R.id.client_address1_wrap);
            this.address1Input = this.address1Layout.getEditText();

            this.address2Layout = view.findViewById(R.id.client_address2_wrap);
            this.address2Input = this.address2Layout.getEditText();

            // onActivityCreated selects by an index into states, but the saved value comes from
            // the spinner's own selected item.
            this.stateSpinner = view.findViewById(R.id.client_state);

            this.cityLayout = view.findViewById(R.id.client_city_wrap);
            this.cityInput = this.cityLayout.getEditText();

            this.zipLayout = view.findViewById(R.id.client_zip_wrap);
            this.zipInput = this.zipLayout.getEditText();

            this.mobilePhoneLayout = view.findViewById(
                R.id.client_mobile_phone_wrap);
            this.mobilePhoneInput = this.mobilePhoneLayout.getEditText();

            this.emailLayout = view.findViewById(R.id.client_email_wrap);
            this.emailInput = this.emailLayout.getEditText();

            Resources res = this.getResources();
            // Filled here; onActivityCreated(Bundle) depends on it for the spinner selection.
            this.states = Arrays.asList(
                res.getStringArray(R.array.state_array));

            this.saveButton = view.findViewById(R.id.save_button);
            // Both the button and the menu item lead to submitForm. Only the menu path checks
            // isEnabled, because a disabled button does not deliver clicks.
            this.saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitForm();
                    }
                });
        } else {
            throw new IllegalStateException(
                "F_ClientDataEdit: no parent fragment view");
        }
    }

    // ========== ListingSaveCallback ==========

    @Override
    public void onSaveComplete() {
        // Read UI into client
        this.client.firstName = this.firstNameInput.getText().toString().trim();
        // The client copy stores trimmed values, while submitForm sent the raw text.
        this.client.lastName = this.lastNameInput.getText().toString().trim();

        this.client.address1 = this.address1Input.getText().toString().trim();
        this.client.address2 = this.address2Input.getText().toString().trim();

        this.client.city = this.cityInput.getText().toString().trim();
        // getSelectedItem is null when the spinner has no selection, and calling toString on it
        // would throw; submitForm reads the spinner the same way.
        this.client.state = this.stateSpinner.getSelectedItem().
            toString().trim();
        this.client.zip = this.zipInput.getText().toString().trim();

        this.client.mobilePhone = com.welvozo.android.AppUtils.formatPhone(
            this.mobilePhoneInput.getText().toString().trim());
        this.client.email = this.emailInput.getText().toString().trim();

        // Progress is hidden before finishEdit, while host is still set, so the parent's loading
        // state is cleared.
        this.hideProgress();
        this.finishEdit();
    }

    // ========== Private Methods ==========

    public void closeFragment() {
        androidx.fragment.app.FragmentManager fm = this.getFragmentManager();

        // With no fragment manager, nothing is removed.
        if (fm != null) {
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            // Only the workflow is removed here; this fragment itself leaves through the back
            // stack pop in finishEdit, when host is set.
            transaction.remove(this.workflow);
            // commit is asynchronous, so the workflow stays findable by its tag until the
            // transaction runs.
            transaction.commit();
        }
    }

    public void finishEdit() {
        this.closeFragment();

        // With no host, only the workflow is removed, and the screen stays as it is.
        if (this.host != null) {
            ClientDataFragment cdf = (ClientDataFragment)this.host;

            cdf.setResultAndExtras(121);
            cdf.getChildFragmentManager().popBackStack();

            // The parent's refresh is requested last, after the result is set and the pop is
            // queued.
            if (cdf.callback != null)
                cdf.callback.onRefreshRequested();
        }
    }

    /**
     * Called from the save button and the save menu item. Each call sends at most one request and
     * returns without waiting for the reply.
     */
    public final void submitForm() {
        // Set when at least one field goes into dataFields. If none does, no request is sent, and
        // an error_form_details dialog is shown instead.
        boolean fieldsChanged = false;

        // Read form values
        String height = this.firstNameInput.getText().toString();
        // height holds the first-name text and width the last-name text.
        String width = this.lastNameInput.getText().toString();
        String address1 = this.address1Input.getText().toString();
        String address2 = this.address2Input.getText().toString();
        // The spinner is read through getSelectedItem here as well, so this line needs a selection
        // too.
        String state = this.stateSpinner.getSelectedItem().toString();
        String city = this.cityInput.getText().toString();
        String zip = this.zipInput.getText().toString();
        String mobilePhone = this.mobilePhoneInput.getText().toString();
        String email = this.emailInput.getText().toString();

        // Clears errors left from a previous attempt. The state spinner has no layout, so it has
        // nothing to clear.
        this.firstNameLayout.setErrorEnabled(false);
        this.lastNameLayout.setErrorEnabled(false);
        this.address1Layout.setErrorEnabled(false);
        this.address2Layout.setErrorEnabled(false);
        this.cityLayout.setErrorEnabled(false);
        this.zipLayout.setErrorEnabled(false);
        this.mobilePhoneLayout.setErrorEnabled(false);
        this.emailLayout.setErrorEnabled(false);

        // The body holds only the fields chosen below, plus "id" once the credentials check
        // passes.
        JSONObject dataFields = new JSONObject();

        try {
            // A field is sent when either the stored value or the form value is non-blank. For
            // example, stored city "Austin" with an empty input sends "city":"". If both are
            // blank, city is omitted. Values are sent untrimmed. Stored fields are trimmed
            // directly, so a null one throws NullPointerException.
            if (this.client.firstName.trim().length() > 0 ||
                height.trim().length() > 0)
            {
                dataFields.put("first_name", height);
                fieldsChanged = true;
            }

            if (this.client.lastName.trim().length() > 0 ||
                width.trim().length() > 0)
            {
                dataFields.put("last_name", width);
                fieldsChanged = true;
            }

            if (this.client.address1.trim().length() > 0 ||
                address1.trim().length() > 0)
            {
                dataFields.put("address1", address1);
                fieldsChanged = true;
            }

            if (this.client.address2.trim().length() > 0 ||
                address2.trim().length() > 0)
            {
                dataFields.put("address2", address2);
                fieldsChanged = true;
            }

            if (this.client.city.trim().length() > 0 ||
                city.trim().length() > 0)
            {
                dataFields.put("city", city);
                fieldsChanged = true;
            }

            if (this.client.state.trim().length() > 0 ||
                state.trim().length() > 0)
            {
                dataFields.put("state", state);
                fieldsChanged = true;
            }

            if (this.client.zip.trim().length() > 0 ||
                zip.trim().length() > 0)
            {
                dataFields.put("zip", zip);
                fieldsChanged = true;
            }

            if (this.client.mobilePhone.trim().length() > 0 ||
                mobilePhone.trim().length() > 0)
            {
                dataFields.put("mobile_phone", mobilePhone);
                fieldsChanged = true;
            }

            if (this.client.email.trim().length() > 0 ||
                email.trim().length() > 0)
            {
                dataFields.put("email", email);
                fieldsChanged = true;
            }
        } catch (JSONException e) {
        }

        // The JSONException catch above keeps whatever fields were added before the failure.
        if (fieldsChanged) {
            // Progress is shown before anything is sent, so the button is already disabled even
            // when the error listener runs right away below.
            this.showProgress();

            ClientWorkflowFragment workflow = this.workflow;
            // The id is captured now, so the request names the client this fragment was created
            // with.
            int clientId = this.client.id;
            // Any value other than -1 makes onResume() restore the progress UI for this save.
            workflow.requestState = 3;
            // The credentials and request tag come from the workflow's api;
            // RequestManager.cancelAll with session.requestTag drops this request.
            ClientActionApi session = workflow.api;
            // Both listeners hold the workflow, not this fragment, so a reply that arrives while
            // the fragment is paused still reaches the workflow.
            ClientSaveListener onSuccess = new ClientSaveListener(workflow);
            ClientSaveErrorListener onError = new ClientSaveErrorListener(workflow);

            // the update is only sent when the session holds both credentials; else it fails at once
            if (session.username != null && !session.username.equals("")
                && session.password != null && !session.password.equals(""))
            {
                try {
                    // "id" is added only after the changed-field check, so it never counts as a
                    // change by itself.
                    dataFields.put("id", clientId);
                } catch (JSONException e) {
                }

                // When credentials are missing, the else branch hands an AuthFailureError straight
                // to onError, which then takes the same path as a rejected request.
                AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST,
                    "https://api.listing.example/client/update", dataFields,
                    onSuccess, onError);
                request.userId = session.username;
                request.authToken = session.password;
                request.setTag(session.requestTag);
                RequestManager.getInstance().add(request);
            } else onError.onErrorResponse(new AuthFailureError());
        } else {
            // This branch never called showProgress, so nothing has to be reset before the dialog.
            androidx.fragment.app.FragmentActivity activity = this.getActivity();
            String message = this.getString(R.string.error_form_details);
            androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.title = null;
            dialog.message = message;
            dialog.negativeListener = null;
            dialog.positiveListener = null;
            // Every dialog in this fragment uses the tag "alertDialog".
            dialog.show(fm, "alertDialog");
        }
    }

    /**
     * Mirrors showProgress. Loading is forwarded to the host's callback only when both exist.
     */
    public final void hideProgress() {
        // Called from showError, onSaveComplete and onPause, so it must work whether or not host
        // is set.
        this.progressBar.setVisibility(View.GONE);

        if (this.host != null) {
            ClientDataFragment cdf = (ClientDataFragment)this.host;

            if (cdf.callback != null)
                cdf.callback.setLoading(false);
        }

        // Re-enabling the button also lets the save menu item through again.
        this.saveButton.setEnabled(true);
    }

    /**
     * The save button is disabled first, so a second tap cannot submit the same form again.
     */
    public final void showProgress() {
        this.saveButton.setEnabled(false);

        if (this.host != null) {
            ClientDataFragment cdf = (ClientDataFragment)this.host;

            if (cdf.callback != null)
                cdf.callback.setLoading(true);
        }

        // The bar is shown last, after the button is disabled and the parent is told it is
        // loading.
        this.progressBar.setVisibility(View.VISIBLE);
    }

    // ========== Delegate Methods ==========

    public void showError(int status, String errorMessage) {
        // Progress is cleared first, so every outcome below leaves the save button usable again.
        this.hideProgress();

        // This generic title stays when status is not 1, or when status is 1 with an unrecognised
        // message.
        int title = R.string.client_edit_error_other;

        // Status 1 is a field validation error. errorMessage is mapped to a field code, then to
        // that field's error text and dialog title. For example, "InvalidZip" maps to 6, which
        // marks the zip field and uses edit_error_zip.
        if (status == 1) {
            // -1 stays for any message not listed, which matches no case in the second switch, so
            // no field is marked.
            int error = -1;

            // errorMessage must not be null. A switch on a null String throws, and so does the
            // equals call below.
            switch (errorMessage) {
                case "InvalidFirstName":
                    error = 1;
                    break;
                case "InvalidLastName":
                    error = 2;
                    break;
                case "InvalidAddress1":
                    error = 3;
                    break;
                case "InvalidCity":
                    error = 4;
                    break;
                case "InvalidState":
                    error = 5;
                    break;
                case "InvalidZip":
                    error = 6;
                    break;
                case "InvalidMobilePhone":
                    error = 7;
                    break;
                case "InvalidEmail":
                    error = 8;
                    break;
                // A contact method error marks both the phone and the email field.
                case "InvalidContactMethod":
                    error = 9;
                    break;
                case "NoValidFields":
                    // NoValidFields marks no field; the dialog only shows its own text.
                    error = 0;
                    break;
            }

            switch(error) {
                case 0:
                    title = R.string.data_error_no_valid_fields;
                    break;

                case 1:
                    title = R.string.lead_edit_error_first_name;

                    this.firstNameLayout.setError(
                        this.getString(R.string.lead_edit_error_first_name));
                    break;

                case 2:
                    title = R.string.lead_edit_error_last_name;

                    this.lastNameLayout.setError(
                        this.getString(R.string.lead_edit_error_last_name));
                    break;

                case 3:
                    title = R.string.edit_error_address;

                    this.address1Layout.setError(
                        this.getString(R.string.edit_error_address));
                    break;

                case 4:
                    title = R.string.edit_error_city;

                    this.cityLayout.setError(
                        this.getString(R.string.edit_error_city));
                    break;

                // The spinner has no TextInputLayout, so the error is set on its selected view,
                // which is cast to TextView; the spinner's item view must therefore be a TextView,
                // and a selection must exist.
                case 5:
                    title = R.string.edit_error_state;

                    ((TextView) this.stateSpinner.getSelectedView()).setError(
                        this.getString(R.string.edit_error_state));
                    break;

                case 6:
                    title = R.string.edit_error_zip;

                    this.zipLayout.setError(
                        this.getString(R.string.edit_error_zip));
                    break;

                case 7:
                    title = R.string.lead_edit_error_mobile_phone;

                    this.mobilePhoneLayout.setError(
                        this.getString(R.string.lead_edit_error_mobile_phone));
                    break;

                case 8:
                    title = R.string.lead_edit_error_email;

                    this.emailLayout.setError(
                        this.getString(R.string.lead_edit_error_email));
                    break;

                case 9:
                    title = R.string.lead_edit_error_contact_method;


                    this.mobilePhoneLayout.setError(
                        this.getString(R.string.lead_edit_error_mobile_phone));
                    this.emailLayout.setError(
                        this.getString(R.string.lead_edit_error_email));
                    break;
            }

            // The dialog message uses the same string as the field error, or else the
            // no-valid-fields or generic text.
            androidx.fragment.app.FragmentActivity activity = this.getActivity();
            String message = this.getString(title);
            androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.title = null;
            dialog.message = message;
            dialog.negativeListener = null;
            dialog.positiveListener = null;
            dialog.show(fm, "alertDialog");
        } else if (errorMessage.equals("ClientNotFound")) {
            // For a missing client, confirming the dialog ends the edit through finishEdit.
            androidx.fragment.app.FragmentActivity activity = this.getActivity();
            // The generic text is used as the dialog's message, while the dialog's title stays
            // null.
            String header = this.getString(R.string.client_edit_error_other);
            androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();

            DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming removes the workflow and, when host is set, pops the parent's
                        // back stack and asks it to refresh.
                        ClientDataEditFragment.this.finishEdit();
                    }
                };

            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.title = null;
            dialog.message = header;
            dialog.negativeListener = null;
            dialog.positiveListener = positiveListener;
            dialog.show(fm, "alertDialog");
        } else {
            // Every other failure goes to the shared handler with the raw status.
            this.errorReporter.handleServerError(status);
        }
    }
}
