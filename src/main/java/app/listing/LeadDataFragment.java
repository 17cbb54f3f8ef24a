package app.listing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.ErrorHandler;
import app.lead.ArchiveStatusDialog;
import app.lead.CallbackTimeDialog;
import app.lead.Lead;
import app.listing.upload.LeadUpdateErrorListener;
import app.listing.upload.LeadWorkflowFragment;
import app.listing.upload.LeadInProgressListener;
import com.welvozo.android.AppUtils;

import com.welvozo.android.ClientAddActivity;
import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a lead's contact data.
 */
public class LeadDataFragment extends Fragment implements LeadWorkflowFragment.ArchiveStatusCallback,
        LeadWorkflowFragment.LeadUpdateCallback, ArchiveStatusDialog.Listener,
        CallbackTimeDialog.CallbackTimeListener {

    /**
     * This is set in onResume from the parent fragment. Other methods cast it to
     * LeadDetailFragment, so any other LeadHost throws ClassCastException there.
     */
    public LeadHost callback;

    public ErrorHandler errorReporter;

    public ProgressBar progressBar;

    public Lead lead;

    public TextView nameText;
    public TextView mobileText;
    public TextView emailText;

    public TextView nextContactText;

    public ImageButton callButton;
    public ImageButton smsButton;
    public ImageButton emailButton;

    /**
     * These stay false until onActivityCreated reads what the device supports.
     */
    public boolean canCall = false;
    public boolean canSms = false;
    public boolean canEmail = false;

    public LeadWorkflowFragment tracker;

    public interface LeadHost {
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The listeners are cleared so the tracker never calls into a detached fragment.
        tracker.archiveStatusCallback = null;
        tracker.leadUpdateCallback = null;

        // A pendingState of -1 means no request is in flight. Otherwise the parent's loading flag
        // is cleared here.
        if (tracker.pendingState != -1) {
            hideProgress();
        }
        callback = null;

        // Remove the tracker when the activity is finishing.
        if (getActivity() != null && getActivity().isFinishing()) {
            // Outside of finishing, for example on rotation, the tracker is kept so a pending
            // result can reach the next fragment.
            FragmentManager manager = getFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.remove(tracker);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The parent fragment may host this one.
        try {
            // A null parent casts to null without throwing. Only a parent of another type throws.
            callback = (LeadHost) getParentFragment();
        } catch (ClassCastException e) {
            // Do nothing without a callback.
            callback = null;
        }

        // Receive the tracker's callbacks.
        tracker.archiveStatusCallback = this;
        tracker.leadUpdateCallback = this;

        // Switch on the request state to handle rotation while requests are pending.
        if (tracker.pendingState != -1) {
            // Restore pending background progress.
            showProgress();
        } else {
            // requestState records the outcome of a finished request, which is replayed here. 2
            // closes, 6 sets the next contact and 7 marks the lead in progress.
            switch (tracker.requestState) {
                case 2:
                    // Restore delayed exit event.
                    closeAndReturnLead();
                    break;
                case 6:
                    // Request successful. Set lead to active and report the contact date.
                    onNextContactSet(tracker.nextContactDate);
                    tracker.nextContactDate = "";
                    break;
                case 7:
                    // Mark the lead in progress.
                    markInProgress();
                    break;
                default:
                    // No pending requests to handle.
            }
            // A finished request is replayed once only.
            tracker.requestState = -1;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        errorReporter = new ErrorHandler(getActivity());

        // Check which contact actions the device supports.
        canCall = AppUtils.canCall(getActivity());
        canSms = AppUtils.canSendSms(getActivity());
        canEmail = AppUtils.canSendEmail(getActivity());

        // Bind the lead data to the form.
        bindLead();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager manager = getFragmentManager();

        // The tracker is obtained in onCreate so onResume and onDetach always find it set.
        tracker = LeadWorkflowFragment.obtain(manager, "WF_LeadManage_View");

        // The arguments must hold "lead", because bindLead and the menu methods read its fields
        // directly.
        lead = getArguments().getParcelable("lead");

        // A dialog restored after recreation needs its listener set again. archiveStatusId 0 is
        // the only case where the menu offers these dialogs.
        if (lead != null && lead.archiveStatusId == 0) {
            // Rebind a shown archive dialog.
            ArchiveStatusDialog archiveDialog = (ArchiveStatusDialog) manager.
                    findFragmentByTag("archiveLeadDialog");
            if (archiveDialog != null) archiveDialog.listener = this;

            // Bind callback time dialog if the lead is waiting.
            if (lead.status <= 1) {
                // Status 0 or 1 is the only range that keeps the callback item, matching
                // onPrepareOptionsMenu.
                CallbackTimeDialog callbackDialog = (CallbackTimeDialog) manager.
                        findFragmentByTag("leadCallbackDialog");
                if (callbackDialog != null) callbackDialog.listener = this;
            }
        }

        // Show options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lead_data_view, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Get the background progress bar to show background activities.
        View p = getParentFragment().getView();
        // The progress bar lives in the parent's layout, so the parent view must already exist.
        if (p == null) {
            throw new IllegalStateException("F_LeadView: no parent fragment view");
        }
        progressBar = (ProgressBar) p.findViewById(R.id.background_progressbar);

        // Get control references.
        nameText = (TextView) v.findViewById(R.id.lead_name);
        mobileText = (TextView) v.findViewById(R.id.lead_mobile_phone);
        emailText = (TextView) v.findViewById(R.id.lead_email);
        nextContactText = (TextView) v.findViewById(R.id.lead_next_contact);
        callButton = (ImageButton) v.findViewById(R.id.buttonCall);
        smsButton = (ImageButton) v.findViewById(R.id.buttonSms);
        emailButton = (ImageButton) v.findViewById(R.id.buttonEmail);

        // Assign reachability button handlers.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handlers read lead at click time, so later changes to the lead are used.
                com.welvozo.android.AppUtils.dial(getActivity(), lead.mobilePhone);
            }
        });

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.welvozo.android.AppUtils.sendSms(getActivity(), lead.mobilePhone);
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.welvozo.android.AppUtils.sendEmail(getActivity(), lead.email);
            }
        });
    }

    /**
     * Archived leads (archiveStatusId != 0) get no menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the lead is available, inflate an options menu for it.
        if (lead.archiveStatusId == 0) {
            inflater.inflate(R.menu.lead_view, menu);
        }
    }

    /**
     * Status 0 or 1 keeps both items. Status 2 and above removes both, since for ints the two
     * checks are the same.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Remove options that don't fit the lead's status.
        if (lead.status > 1) {
            menu.removeItem(R.id.menu_item_callback);
        }

        if (lead.status >= 2) {
            menu.removeItem(R.id.menu_item_in_progress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_archive:
                // Launch the archive dialog.
                FragmentManager manager = getFragmentManager();
                ArchiveStatusDialog dialog = (ArchiveStatusDialog) manager.
                        findFragmentByTag("archiveLeadDialog");
                // A dialog already in the manager under this tag is reused instead of adding a
                // second one.
                if (dialog == null) dialog = new ArchiveStatusDialog();

                // Re-initialize the dialog with the current listener.
                dialog.listener = this;
                dialog.show(manager, "archiveLeadDialog");

                return true;
            case R.id.menu_item_in_progress:
                // Show progress bar until the request is dealt with.
                showProgress();

                // Ask the server to set the lead in progress.
                int leadId = lead.leadId;
                // This is set before sending, so a recreated fragment shows progress while the
                // request is pending.
                tracker.pendingState = 7;
                JSONObject status = new JSONObject();
                try {
                    // Status 2 matches the value that markInProgress stores locally.
                    status.put("status", 2);
                } catch (JSONException e) {
                    // Cannot fail for a constant key and value.
                }
                tracker.leadApi.updateLead(leadId, status, new LeadInProgressListener(tracker),
                        new LeadUpdateErrorListener(tracker));

                return true;
            case R.id.menu_item_callback:
                manager = getFragmentManager();
                CallbackTimeDialog callbackDialog = (CallbackTimeDialog) manager.
                        findFragmentByTag("leadCallbackDialog");
                if (callbackDialog == null) callbackDialog = new CallbackTimeDialog();

                // Re-initialize the dialog with the current listener.
                callbackDialog.listener = this;
                callbackDialog.show(manager, "leadCallbackDialog");

                return true;
            case R.id.menu_item_convert_to_client:
                // Start the client add activity.
                Intent addClient = new Intent(getActivity(), ClientAddActivity.class);
                addClient.putExtra("lead", lead);
                // Request code 5 identifies this launch in the activity result.
                startActivityForResult(addClient, 5);

                return true;
            default:
                return false;
        }

    }

    public final void showProgress() {
        // Let the parent fragment know loading has started.
        if (callback != null) {
            // The cast needs the parent to be a LeadDetailFragment, which owns the loading
            // listener.
            LeadDetailFragment.LeadDetailListener listener =
                    ((LeadDetailFragment) callback).listener;
            if (listener != null) listener.onLoadingChanged(true);
        }

        // Set progress bar visible to prevent the user from triggering multiple events.
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);

        // Let the parent fragment know loading has ended.
        if (callback != null) {
            LeadDetailFragment.LeadDetailListener listener =
                    ((LeadDetailFragment) callback).listener;
            if (listener != null) listener.onLoadingChanged(false);
        }
    }

    /**
     * The unknown-name label is used only when both names are empty. A single empty name is still
     * formatted.
     */
    public final void bindLead() {
        // Bind lead name.
        if (lead.firstName.equals("") && lead.lastName.equals("")) {
            nameText.setText(getString(R.string.lead_name_unknown));
        } else {
            nameText.setText(String.format(getString(R.string.name_concat),
                    lead.firstName, lead.lastName));
        }

        // Bind mobile phone field.
        if (!lead.mobilePhone.equals("")) {
            // Format the mobile phone number.
            mobileText.setText(AppUtils.formatPhone(lead.mobilePhone));

            // Give calling access to compatible devices.
            if (canCall) {
                callButton.setVisibility(View.VISIBLE);
            } else {
                callButton.setVisibility(View.GONE);
            }

            // Give SMS access to compatible devices.
            if (canSms) {
                smsButton.setVisibility(View.VISIBLE);
            } else {
                smsButton.setVisibility(View.GONE);
            }
        } else {
            mobileText.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            smsButton.setVisibility(View.GONE);
        }

        // Bind email field.
        if (!lead.email.equals("")) {
            emailText.setText(lead.email);

            if (canEmail) {
                emailButton.setVisibility(View.VISIBLE);
            }
        } else {
            emailText.setVisibility(View.GONE);
            emailButton.setVisibility(View.GONE);
        }

        // Show next contact date if set.
        if (!lead.nextContactDate.equals("")) {
            String dateText = lead.nextContactDate;
            try {
                // A past date shows only the day, and an upcoming one shows month, day and time,
                // both in the device's time zone. Text that can't be parsed is shown as received.
                Date next = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).
                        parse(lead.nextContactDate);

                // Show next contact date as M/d/yyyy if it has passed; else use MMM d, h:mm a
                SimpleDateFormat nextFormat;
                if (next.before(new Date())) {
                    nextFormat = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
                } else {
                    nextFormat = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
                }

                dateText = nextFormat.format(next);
            } catch (ParseException e) {
                // Keep the server's date text if it can't be parsed.
            }

            nextContactText.setText(String.format(getString(R.string.next_contact_on), dateText));
            // A lead bound before without a date had the text hidden.
            nextContactText.setVisibility(View.VISIBLE);
        } else {
            nextContactText.setVisibility(View.GONE);
        }
    }

    /**
     * markInProgress()
     *
     * Marks the lead in progress and lets the parent fragment update its lead.
     */
    public void markInProgress() {
        // Update the menu to allow removing the "mark in progress" option.
        getActivity().invalidateOptionsMenu();

        hideProgress();

        // Status 2 makes onPrepareOptionsMenu drop both the callback item and the in-progress
        // item.
        lead.status = 2;

        // Update the lead via the controlling Fragment.
        if (callback != null) {
            ((LeadDetailFragment) callback).notifyLeadLoaded();
        }
    }

    /**
     * Status 1 keeps both menu items available, and bindLead is rerun to show the new date.
     */
    public void onNextContactSet(String result) {
        hideProgress();

        // Set the lead active with its next contact date.
        lead.status = 1;
        lead.nextContactDate = result;

        bindLead();

        // Update LeadDetailFragment's lead state via callback.
        if (callback != null) {
            ((LeadDetailFragment) callback).notifyLeadLoaded();
        }
    }

    public void closeAndReturnLead() {
        hideProgress();

        FragmentManager manager = getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // The tracker is removed because this path ends the activity.
        fragmentTransaction.remove(tracker);
        fragmentTransaction.commit();

        // Finish the parent's activity, returning the lead ID.
        if (callback != null) {
            LeadDetailFragment host = (LeadDetailFragment) callback;
            Intent data = host.getActivity().getIntent();
            // Result code 111 returns the parent's lead ID as a string. Without a callback, the
            // activity is not finished.
            data.putExtra("leadId", Integer.toString(host.lead.leadId));
            host.getActivity().setResult(111, data);
            host.getActivity().finish();
        }
    }

    /**
     * Both error paths hide progress before reporting, which also clears the parent's loading
     * flag.
     */
    public void showRequestError(int errorCode, String errorDetail) {
        hideProgress();

        // Show an error for unknown events.
        errorReporter.handleServerError(errorCode);
    }

    public void showRequestFailure(int requestCode, String failureCause) {
        hideProgress();

        // Show an error for connectivity failures.
        errorReporter.handleServerError(requestCode);
    }
}
