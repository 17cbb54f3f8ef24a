/*
 * Collects a note text and a private flag for one client and posts them as an "add" action.
 * submitNote checks the text, sets the shared workflow's requestState to 5 and sends an authorized
 * POST whose listeners are bound to the workflow. The workflow then calls onNoteSaved or onError;
 * if this fragment is paused it keeps state 5 and noteId so that onResume can replay the result.
 * On success the new id goes to the target fragment through onActivityResult, and the form pops
 * itself off the parent ClientNoteManageFragment's child back stack. Saving progress is reported
 * to that parent's NoteHostListener through onSavingChanged.
 */
package app.listing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.common.AuthorizedJsonRequest;
import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;
import app.common.RequestManager;
import app.model.client.ClientActionApi;
import app.model.client.ClientModel;
import app.listing.upload.ClientWorkflowFragment;
import app.listing.upload.ClientNoteAddErrorListener;
import app.listing.upload.ClientNoteAddListener;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form that adds a note to one client. The save runs through a shared ClientWorkflowFragment, so its
 * result is kept while this fragment is paused.
 */
public class ClientNoteAddFragment extends Fragment implements ClientWorkflowFragment.NoteAddCallback {
    /**
     * Empty marker; the parent that implements it is cast to ClientNoteManageFragment wherever it
     * is used.
     */
    public interface NoteAddListener { }

    public ErrorHandler errorReporter;
    public ClientNoteAddFragment.NoteAddListener listener;
    public ProgressBar progressBar;
    public Button saveButton;
    public TextInputLayout noteLayout;
    public EditText noteInput;
    public SwitchCompat privateSwitch;
    /**
     * Kept under the tag "WF_ClientManage_NoteAdd"; requestState -1 means no save is outstanding,
     * and state 5 with noteId records a finished save.
     */
    public ClientWorkflowFragment noteWorkflow;

    public ClientModel client;
    /**
     * Read from the arguments; onViewCreated uses it to choose the private switch label, and
     * "agent" and "lender" are the values it tests.
     */
    public String accountType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Found by tag, so a save started before a configuration change is picked up again.
        noteWorkflow = ClientWorkflowFragment.getOrAddFragment(this.getFragmentManager(), "WF_ClientManage_NoteAdd");
        Bundle args = getArguments();
        // args must not be null here, and client and accountType are read later without checks.
        client = (ClientModel) args.getParcelable("client");
        accountType = args.getString("accountType");

        this.setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.errorReporter = new ErrorHandler(this.getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // The callback and listener are cleared on pause, so results are not delivered here until
        // the resume step sets them again.
        noteWorkflow.noteAddCallback = null;
        listener = null;
        // A requestState other than -1 means a save is still outstanding.
        if (noteWorkflow.requestState != -1) {
            // Only the bar, the host flag and the button change; requestState stays, so onResume
            // shows progress again.
            this.hideProgress();
        }
        if (this.getActivity() != null && this.getActivity().isFinishing()) {
            // Leaving for good drops the workflow, while a configuration change keeps it along
            // with any outstanding save.
            this.removeFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the cast fails, listener stays null and all host callbacks are skipped. Other
        // methods cast listener to ClientNoteManageFragment, so only that type should arrive here.
        try {
            listener = (ClientNoteAddFragment.NoteAddListener)getParentFragment();
        } catch (ClassCastException doNothing) {
            listener = null;
        }
        noteWorkflow.noteAddCallback = this;
        // If no save is outstanding, a workflow state of 5 replays onNoteSaved with the value held
        // in noteId.
        if (noteWorkflow.requestState != -1) {
            showProgress();
        }
        else {
            if (noteWorkflow.state == 5) {
                // If noteId is 0 by then, onNoteSaved only closes the form.
                onNoteSaved(noteWorkflow.noteId);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.progressBar = (ProgressBar)view.findViewById(R.id.background_progressbar);

        this.noteLayout = (TextInputLayout)view.findViewById(R.id.lead_note_wrap);
        noteInput = this.noteLayout.getEditText();
        privateSwitch = (SwitchCompat)view.findViewById(R.id.lead_note_private);

        //Set label with the given account type
        if (accountType.equals("agent") && !client.agentName.equals("")) {
            privateSwitch.setText(
                String.format(this.getString(R.string.lead_note_private), "lender")
            );
        }
        else if (!accountType.equals("lender")) {
            privateSwitch.setChecked(false);
            privateSwitch.setVisibility(View.GONE);
        }
        else {
            privateSwitch.setText(
                String.format(this.getString(R.string.lead_note_private), "agent")
            );
        }

        this.saveButton = (Button)view.findViewById(R.id.save_button);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitNote();
            }
        });

        // Restored after the label is set up; a missing key defaults to true.
        if (savedInstanceState != null) {
            // Runs after the label code, so a restored value overrides the unchecked state set for
            // a hidden switch.
            privateSwitch.setChecked(savedInstanceState.getBoolean("isPrivate", true));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_lead_note_add, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back at the end of onViewCreated so the switch keeps its value across recreation.
        outState.putBoolean("isPrivate", privateSwitch.isChecked());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_save:
                // The save button is disabled while a save is in flight; the menu item waits too.
                if (!this.saveButton.isEnabled()) return true;
                this.submitNote();
                return true;
            default:
        }
        return false;
    }

    public final void submitNote() {
        // The untrimmed text is what gets sent once it passes the check below.
        String note = noteInput.getText().toString();
        noteLayout.setErrorEnabled(false);
        JSONObject params = new JSONObject();
        boolean properParams = false;
        try {
            // A note of only whitespace, such as "  ", trims to length 0. It is rejected with an
            // alert, and nothing is sent.
            if (note.trim().length() > 0) {
                params.put("note", note);
                properParams = true;
            }
            else {
                properParams = false;
            }
            // A checked switch sends 1 (a private note) and an unchecked switch sends 0.
            params.put("private", (privateSwitch.isChecked() ? 1 : 0));
        } catch (JSONException doNothing) { }

        if (properParams) {
            showProgress();
            ClientWorkflowFragment workflow = noteWorkflow;
            int clientId = client.id;
            // requestState is set before the request goes out, so a resume in between shows
            // progress.
            workflow.requestState = 5;
            ClientActionApi api = workflow.api;
            ClientNoteAddListener responseListener = new ClientNoteAddListener(workflow);
            ClientNoteAddErrorListener errorListener = new ClientNoteAddErrorListener(workflow);
            // An empty or missing user id or token fails at once through the error listener with
            // an AuthFailureError, and nothing is sent; requestState has already been set to 5 by
            // then.
            String userId = api.username;
            if (userId != null && !userId.equals("")) {
                String authToken = api.password;
                if (authToken != null && !authToken.equals("")) {
                    try {
                        // client_id and action are added only after the credentials pass.
                        params.put("client_id", clientId);
                        params.put("action", "add");
                    } catch (JSONException doNothing) { }
                    AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST,
                        "https://api.realty-app.example/client/note-action", params,
                        responseListener, errorListener);
                    request.userId = api.username;
                    request.authToken = api.password;
                    // The tag comes from the workflow's api, so cancelling by that tag reaches
                    // this request.
                    request.setTag(api.requestTag);
                    RequestManager.getInstance().add(request);
                } else errorListener.onErrorResponse(new AuthFailureError());
            } else errorListener.onErrorResponse(new AuthFailureError());
        }
        else {
            // On this branch showProgress was never called and requestState is untouched, so there
            // is nothing to undo.
            androidx.fragment.app.FragmentActivity activity = this.getActivity();
            String errMsg = this.getString(R.string.error_form_details);
            androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
            ConfirmDialogFragment alert = new ConfirmDialogFragment();
            alert.title = null;
            alert.message = errMsg;
            alert.negativeListener = null;
            alert.positiveListener = null;
            alert.show(fm, "alertDialog");
        }
    }

    /**
     * Only a positive id is reported to the target fragment with RESULT_OK and resets noteId; the
     * form closes either way.
     */
    public void onNoteSaved(int newNoteId) {
        hideProgress();
        if (newNoteId > 0) {
            // With no target fragment the id is not reported, but noteId is still reset and the
            // form closes.
            if (getTargetFragment() != null) {
                Intent data = new Intent();
                data.putExtra("noteId", newNoteId);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
            // Reset so that a replay from onResume cannot report this id a second time.
            noteWorkflow.noteId = 0;
        }
        closeNoteAdd();
    }

    /**
     * Code 1 is a field error: "InvalidNote" marks the note field, and other messages get the
     * general text. Other codes go to the error handler unless the message is one of the three
     * not-found or not-allowed cases. Those show an alert that closes the form on OK.
     * responseMessage must not be null.
     */
    public void onError(int errCode, String responseMessage) {
        hideProgress();

        /* General errors */
        int errMsgRes = R.string.lead_note_edit_error_other;
        if (errCode == 1) {
            /* Field specific errors */
            switch (responseMessage) {
                // The field error and the alert show the same string.
                case "InvalidNote":
                    errMsgRes = R.string.lead_note_edit_error_note;
                    noteLayout.setError(this.getString(R.string.lead_note_edit_error_note));
                    break;
            }
            androidx.fragment.app.FragmentActivity activity = this.getActivity();
            String errMsg = this.getString(errMsgRes);
            androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
            ConfirmDialogFragment alert = new ConfirmDialogFragment();
            alert.title = null;
            alert.message = errMsg;
            alert.negativeListener = null;
            alert.positiveListener = null;
            // No listener is attached, so the form stays open for the user to correct the note.
            alert.show(fm, "alertDialog");
        }
        else if (!responseMessage.equals("LeadNotFound")
            && !responseMessage.equals("NoteNotFound")
            && !responseMessage.equals("UpdateNotAllowed")) {
            // Only the error handler reports these codes; the form stays open.
            this.errorReporter.handleServerError(errCode);
        }
        else {
            androidx.fragment.app.FragmentActivity activity = this.getActivity();
            String errMsg = this.getString(R.string.lead_note_edit_error_other);
            androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
            // The form closes only when the user presses OK.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClientNoteAddFragment.this.closeNoteAdd();
                }
            };
            ConfirmDialogFragment alert = new ConfirmDialogFragment();
            alert.title = null;
            alert.message = errMsg;
            alert.negativeListener = null;
            alert.positiveListener = okListener;
            alert.show(fm, "alertDialog");
        }
    }

    /**
     * Reached from onNoteSaved and the not-found alert. With no listener, because the fragment is
     * paused or the parent is of another type, only the workflow is removed and the form stays on
     * screen.
     */
    public void closeNoteAdd() {
        // The workflow fragment is removed before the host is told to close.
        removeFragment();
        if (listener != null) {
            ClientNoteManageFragment host = (ClientNoteManageFragment)listener;
            // The form leaves by popping the parent's child back stack, and the parent's listener
            // is then told it closed.
            host.getChildFragmentManager().popBackStack();

            ClientNoteManageFragment.NoteHostListener hostListener = host.listener;
            if (hostListener != null) {
                hostListener.onNoteClosed();
            }
        }
    }

    /**
     * Commits a removal of the workflow in this fragment's own manager; it runs when the activity
     * is finishing and before every close.
     */
    public void removeFragment() {
        androidx.fragment.app.FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.remove(noteWorkflow);
        ft.commit();
    }

    /**
     * The save button stays disabled while saving, so a second tap cannot send the note twice;
     * hideProgress undoes each step.
     */
    public final void showProgress() {
        saveButton.setEnabled(false);
        if (listener != null) {
            ClientNoteManageFragment.NoteHostListener hostListener
                = ((ClientNoteManageFragment)listener).listener;
            if (hostListener != null) {
                hostListener.onSavingChanged(true);
            }
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of showProgress; it also runs on pause while a save is outstanding, so the button is
     * enabled again until onResume.
     */
    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
        if (listener != null) {
            ClientNoteManageFragment.NoteHostListener hostListener
                = ((ClientNoteManageFragment)listener).listener;
            if (hostListener != null) {
                hostListener.onSavingChanged(false);
            }
        }
        saveButton.setEnabled(true);
    }
}
