/*
 * Retained, untitled dialog showing a message with Cancel and OK buttons. The message and handlers
 * are set on public fields before show. Unlike ConfirmDialogFragment, Cancel is always present and
 * no dismissal listener is involved.
 */
package app.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.homeonthephone.android.R;

public class MessageDialogFragment extends DialogFragment {
    public String message;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;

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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(this.message);
        // A null handler here still shows the Cancel button, which just closes the dialog.
        builder.setNegativeButton(R.string.cancel, this.negativeListener);
        builder.setPositiveButton(R.string.ok, this.positiveListener);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps message and listeners across activity recreation, since they are not
        // saved to a Bundle.
        this.setRetainInstance(true);
    }
}
