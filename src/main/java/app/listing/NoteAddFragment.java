/*
 * Lets a user write a note for a lead, mark it private where the account type allows, and post it
 * as an "add" note action; the save button and the save menu item both go through submitNote. The
 * request's listeners are bound to the shared LeadWorkflowFragment controller rather than to this
 * fragment. onPause detaches this fragment as noteAddCallback, and onResume reattaches it and
 * reads pendingState, requestState and noteId to restore the busy state or deliver a result. A
 * positive new note id is handed to the target fragment, after which the controller is removed and
 * the host's child back stack is popped.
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
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AuthorizedJsonRequest;
import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;
import app.common.RequestManager;
import app.lead.Lead;
import app.lead.LeadApi;
import app.listing.upload.LeadNoteAddErrorListener;
import app.listing.upload.LeadWorkflowFragment;
import app.listing.upload.LeadNoteAddListener;

/**
 * Screen for adding one note to a lead. Request progress lives on the controller, so a request
 * that is still running or finishes while this fragment is away is picked up again in onResume.
 */
public class NoteAddFragment extends Fragment implements LeadWorkflowFragment.NoteAddCallback {
    /**
     * Parent fragment cast to NoteAddHost in onResume and null while paused; finishLoading,
     * startLoading and closeAndRefresh cast it further to LeadNoteManageFragment to reach its busy
     * and refresh callbacks.
     */
    public NoteAddHost listener;

    /**
     * Read from the arguments; together with lead.sponsorId it decides whether the private switch
     * is shown and which party its label names.
     */
    public String accountType;
    public Lead lead;
    /**
     * Holds the request state under the tag "WF_LeadManage_NoteAdd", so that state outlasts a
     * pause of this fragment.
     */
    public LeadWorkflowFragment controller;
    public ErrorHandler errorHandler;

    public TextInputLayout noteLayout;
    public EditText noteInput;
    public SwitchCompat privateSwitch;
    public Button saveButton;
    public ProgressBar progressBar;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = LeadWorkflowFragment.obtain(getFragmentManager(), "WF_LeadManage_NoteAdd");

        // Arguments are required: "lead" as a parcelable Lead and "accountType" as a string.
        Bundle arguments   = getArguments();
        lead               = arguments.getParcelable("lead");
        accountType        = arguments.getString("accountType");
        // Without this, onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_lead_note_add, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar  = (ProgressBar) view.findViewById(R.id.background_progressbar);
        noteLayout   = (TextInputLayout) view.findViewById(R.id.lead_note_wrap);
        noteInput    = noteLayout.getEditText();
        privateSwitch = (SwitchCompat) view.findViewById(R.id.lead_note_private);

        // Three cases. An agent whose lead has a non-empty sponsorId gets a switch naming
        // "lender". A lender gets one naming "agent". Every other case, e.g. accountType "agent"
        // with sponsorId "", gets the switch unchecked and hidden.
        if (accountType.equals("agent") && !lead.sponsorId.equals("")) {
            privateSwitch.setText(String.format(
                    getString(R.string.lead_note_private), "lender"
            ));
        } else if (!accountType.equals("lender")) {
            privateSwitch.setChecked(false);
            privateSwitch.setVisibility(View.GONE);
        } else {
            privateSwitch.setText(String.format(
                    getString(R.string.lead_note_private), "agent"
            ));
        }

        saveButton = (Button) view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                submitNote();
            }
        });
        // Runs after the account-type branch, so a restored value overrides the unchecked default
        // of the hidden case; a bundle without "isPrivate" checks the switch.
        if (savedInstanceState != null) {
            privateSwitch.setChecked(savedInstanceState.getBoolean("isPrivate", true));
        }
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the switch position is written; onViewCreated reads it back under the same key.
        savedInstanceState.putBoolean("isPrivate", privateSwitch.isChecked());
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Used only by handleError, for error codes other than 1 whose string is not one of the
        // three note-specific ones.
        errorHandler = new ErrorHandler(getActivity());
    }

    @Override public void onPause() {
        super.onPause();

        controller.noteAddCallback = null;
        listener = null;

        // A request still running leaves the controls enabled here; onResume disables them again if it is
        // still pending.
        if (controller.pendingState != -1) {
            // listener was already cleared above, so this resets only this fragment's button and
            // progress bar and leaves the host's busy flag as it was.
            finishLoading();
        }

        // When the activity is finishing, the controller fragment is removed through removeSelf.
        if (getActivity() != null && getActivity().isFinishing()) {
            removeSelf();
        }
    }

    @Override public void onResume() {
        super.onResume();

        try {
            // A null parent casts to null without an exception, so listener ends up null both with
            // no parent and with a parent that is not a NoteAddHost.
            Fragment parentFragment = getParentFragment();
            listener = (NoteAddHost) parentFragment;
        } catch (ClassCastException e) {
            listener = null;
        }

        controller.noteAddCallback = this;
        // Either resumes the busy state or delivers a result that completed while detached, with
        // noteId as the new note id.
        if (controller.pendingState != -1) {
            startLoading();
        } else if (controller.requestState == 5) {
            finishWithNoteId(controller.noteId);
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false so other handlers can take them; the save item does exactly
        // what the save button does.
        if (item.getItemId() != R.id.menu_item_save) {
            return false;
        }

        submitNote();
        return true;
    }

    /**
     * Reverses startLoading: hides the progress bar, clears the host's busy flag when a host is
     * attached, and re-enables save. A non-null listener must be a LeadNoteManageFragment at
     * runtime, or the cast throws ClassCastException.
     */
    public final void finishLoading() {
        progressBar.setVisibility(View.GONE);
        if (listener != null) {
            LeadNoteManageFragment.Listener callbacks = ((LeadNoteManageFragment) listener).listener;
            if (callbacks != null) {
                callbacks.setBusy(false);
            }
        }
        saveButton.setEnabled(true);
    }

    /**
     * Save is disabled first, so a second tap cannot post the same note again while this request
     * is out.
     */
    public final void startLoading() {
        saveButton.setEnabled(false);
        if (listener != null) {
            LeadNoteManageFragment.Listener callbacks = ((LeadNoteManageFragment) listener).listener;
            if (callbacks != null) {
                callbacks.setBusy(true);
            }
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Always ends loading first. Error code 1 shows a dialog, and "InvalidNote" also puts its
     * message on the input field: (1, "InvalidNote") shows lead_note_edit_error_note in both
     * places, while (1, "Other") shows only the generic text. Any other code goes to ErrorHandler,
     * unless the string is LeadNotFound, NoteNotFound or UpdateNotAllowed. Those three get a
     * dialog whose OK closes the screen and refreshes the notes.
     */
    public void handleError(final int errorCode, final String errorString) {
        finishLoading();
        int resId = R.string.lead_note_edit_error_other;

        if (errorCode == 1) {
            switch (errorString) {
                case "InvalidNote":
                    resId = R.string.lead_note_edit_error_note;
                    noteLayout.setError(getString(resId));
                    break;
            }

            ConfirmDialogFragment alertDialog = new ConfirmDialogFragment();
            alertDialog.title = null;
            alertDialog.message = getString(resId);
            alertDialog.negativeListener = null;
            alertDialog.positiveListener = null;
            alertDialog.show(getActivity().getSupportFragmentManager(), "alertDialog");

        } else if (!errorString.equals("LeadNotFound")
                && !errorString.equals("NoteNotFound")
                && !errorString.equals("UpdateNotAllowed")) {
            errorHandler.handleServerError(errorCode);

        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    closeAndRefresh();
                }
            };
            ConfirmDialogFragment alertDialog = new ConfirmDialogFragment();
            alertDialog.title = null;
            alertDialog.message = getString(R.string.lead_note_edit_error_other);
            alertDialog.negativeListener = null;
            alertDialog.positiveListener = listener;
            alertDialog.show(getActivity().getSupportFragmentManager(), "alertDialog");
        }
    }

    public final void submitNote() {
        String note = noteInput.getText().toString();
        // Clears a field error left by an earlier InvalidNote response before the new attempt.
        noteLayout.setErrorEnabled(false);

        boolean valid = false;
        JSONObject payload = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, which none of these
        // puts can produce, so the empty catches drop nothing.
        try {
            // The trim is used only for the check, and the note is sent as typed: "  hi " is
            // posted with its spaces, while "   " is rejected.
            if (note.trim().length() > 0) {
                payload.put("note", note);
                valid = true;
            }
            payload.put("private", privateSwitch.isChecked() ? 1 : 0);
        } catch (JSONException ignore) {}

        if (valid) {
            // Loading and pendingState are set before the credential checks, so even an immediate
            // AuthFailureError reaches the error listener with the request already marked pending.
            startLoading();
            int leadId = lead.leadId;
            // 5 marks a pending note-add request
            controller.pendingState = 5;
            LeadApi api = controller.leadApi;
            // Both listeners take the controller, not this fragment, so the outcome is recorded on
            // the controller.
            LeadNoteAddListener successListener = new LeadNoteAddListener(controller);
            LeadNoteAddErrorListener errorListener = new LeadNoteAddErrorListener(controller);
            // An absent or empty userId or authToken sends nothing and reports an AuthFailureError
            // through the same error listener a failed request uses.
            if (api.userId != null && !api.userId.equals("")) {
                if (api.authToken != null && !api.authToken.equals("")) {
                    try {
                        // Added only once both credentials are present; the body then holds note,
                        // private, lead_id and action "add".
                        payload.put("lead_id", leadId);
                        payload.put("action", "add");
                    } catch (JSONException ignore) {}

                    AuthorizedJsonRequest request = new AuthorizedJsonRequest(
                            Request.Method.POST, "https://api.listings.example/lead/note-action", payload,
                            successListener, errorListener
                    );
                    request.userId = api.userId;
                    request.authToken = api.authToken;
                    // Tagged with the controller's API tag, not with this fragment.
                    request.setTag(api.requestTag);
                    RequestManager.getInstance().add(request);
                } else errorListener.onErrorResponse(new AuthFailureError());
            } else errorListener.onErrorResponse(new AuthFailureError());

        } else {
            // An empty or whitespace-only note gets a form-details dialog, with no request and no
            // loading state.
            ConfirmDialogFragment alertDialog = new ConfirmDialogFragment();
            alertDialog.title = null;
            alertDialog.message = getString(R.string.error_form_details);
            alertDialog.negativeListener = null;
            alertDialog.positiveListener = null;
            alertDialog.show(getActivity().getSupportFragmentManager(), "alertDialog");
        }
    }

    /**
     * Called from onResume with the controller's noteId. A positive id goes straight to the target
     * fragment's onActivityResult as RESULT_OK with a noteId extra, which NoteListFragment handles
     * under request code 4. An id of 0 or less sends nothing but still closes the screen.
     */
    public void finishWithNoteId(int id) {
        finishLoading();

        if (id > 0) {
            if (getTargetFragment() != null) {
                // The Intent only carries the extra; nothing is started with it.
                Intent data = new Intent(getContext(), NoteAddFragment.class);
                data.putExtra("noteId", id);
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, data
                );
            }

            // Reset so a later onResume with the same requestState passes 0 and sends no second result.
            controller.noteId = 0;
        }

        closeAndRefresh();
    }

    /**
     * Removes the controller. When a host is attached, it then pops the host's child back stack
     * and tells the host's listener the notes changed; with no host, only the controller is
     * removed.
     */
    public void closeAndRefresh() {
        removeSelf();
        if (listener != null) {
            LeadNoteManageFragment fragment = (LeadNoteManageFragment) listener;
            fragment.getChildFragmentManager().popBackStack();
            LeadNoteManageFragment.Listener callbacks = fragment.listener;
            if (callbacks != null) {
                callbacks.onNotesChanged();
            }
        }
    }

    /**
     * Removes the controller fragment, not this one, in a transaction of its own.
     */
    public void removeSelf() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(controller);
        transaction.commit();
    }

    /**
     * Declares no methods; a parent is taken as host only if it implements this, and the host is
     * then cast to LeadNoteManageFragment.
     */
    public interface NoteAddHost {

    }
}
