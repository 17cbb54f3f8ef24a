/*
 * Retained list dialog that offers to contact a user by call, SMS or email. Each option appears
 * only when its boolean argument is true. Labels are loaded in onCreate and the list is built in
 * onCreateDialog. A tap is mapped from its list position back to a fixed code (0 call, 1 SMS, 2
 * email) and passed to the static listener, which onActivityCreated sets from the host activity
 * and onDetach clears.
 */
package app.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.List;

public class ContactOptionsDialogFragment extends DialogFragment {
    /**
     * Static and shared by all instances. The most recent onActivityCreated replaces it.
     */
    public static OnContactOptionListener listener = null;

    public String callLabel;
    public String smsLabel;
    public String emailLabel;

    @Override
    public void onDestroyView() {
        Dialog dialog = this.getDialog();
        // For a retained instance, clearing the dismiss message stops the dialog from closing as
        // its view is destroyed during recreation.
        if (dialog != null && this.getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public interface OnContactOptionListener {
        void onContactOptionSelected(int option);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        List<String> contactOptionsList = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.title_contact_user);
        // The empty handler still lets the Cancel button close the dialog.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel dialog.
            }
        });

        // Arguments are required. A fragment shown without arguments throws NullPointerException
        // at the first getBoolean below.
        final Bundle arguments = this.getArguments();

        // Each option's position in the list, or -1 when the action is unavailable.
        final int callOption;
        if (arguments.getBoolean("callActionAvailable", false)) {
            // Positions are assigned in call, SMS, email order, counting only the options that are
            // available.
            callOption = contactOptionsList.size();
            contactOptionsList.add(callLabel);
        } else {
            callOption = -1;
        }
        final int smsOption;
        if (arguments.getBoolean("smsActionAvailable", false)) {
            smsOption = contactOptionsList.size();
            contactOptionsList.add(smsLabel);
        } else {
            smsOption = -1;
        }
        final int emailOption;
        if (arguments.getBoolean("emailActionAvailable", false)) {
            emailOption = contactOptionsList.size();
            contactOptionsList.add(emailLabel);
        } else {
            emailOption = -1;
        }

        // If all three flags are false, the array is empty and the dialog shows only the title and
        // Cancel.
        final String[] contactOptions = contactOptionsList.toArray(new String[0]);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // The static field is read at tap time, so the selection goes to whichever host
                // registered last. If none is registered, the tap is dropped.
                if (listener != null) {
                    // Example: call unavailable, SMS and email available gives callOption -1,
                    // smsOption 0, emailOption 1. Tapping position 1 matches emailOption and
                    // reports code 2.
                    if (callOption == position) {
                        listener.onContactOptionSelected(0);
                    } else if (smsOption == position) {
                        listener.onContactOptionSelected(1);
                    } else if (emailOption == position) {
                        listener.onContactOptionSelected(2);
                    }
                }
            }
        };
        builder.setItems(contactOptions, clickListener);

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A host that does not implement OnContactOptionListener leaves the listener null, so
            // taps are ignored.
            ContactOptionsDialogFragment.listener = (OnContactOptionListener) this.getActivity();
        } catch (ClassCastException e) {
            ContactOptionsDialogFragment.listener = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is let go with its screen; a recreated one is taken up in onActivityCreated.
        ContactOptionsDialogFragment.listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the labels loaded below across activity recreation.
        this.setRetainInstance(true);

        // Labels are resolved here, while the fragment is attached, and then read in
        // onCreateDialog.
        this.callLabel = getString(R.string.option_contact_user_call);
        this.smsLabel = getString(R.string.option_contact_user_sms);
        this.emailLabel = getString(R.string.option_contact_user_email);
    }

}
