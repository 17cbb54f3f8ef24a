/*
 * Retained alert dialog with a title, a message, an OK button and an optional Cancel button. Text
 * and click handlers are set on public fields before show. In onActivityCreated the host activity,
 * if it implements DismissListener, becomes the static activeListener, and onDismiss reports every
 * close to it. That static field is not cleared on detach.
 */
package app.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.homeonthephone.android.R;

public class ConfirmDialogFragment extends DialogFragment {
    /**
     * Static and shared by all instances. The latest onActivityCreated picks who hears dismissals.
     */
    public static DismissListener activeListener = null;
    public String message;
    public String title;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;

    @Override
    public void onDestroyView() {
        Dialog dialog = this.getDialog();
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed as its view is torn down during activity recreation.
        if (dialog != null && this.getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


    public interface DismissListener {
        void onDismissed();
    }

    /** Told by ErrorHandler that an error message was shown. */
    public interface ErrorShownListener {
        void onErrorShown();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from the superclass is discarded; the builder's dialog is the one returned.
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(title);
        builder.setMessage(this.message);
        // With a null positiveListener, OK simply closes the dialog.
        builder.setPositiveButton(R.string.ok, this.positiveListener);

        // The Cancel button exists only when negativeListener is set; callers passing null get OK
        // alone.
        if (this.negativeListener != null) {
            builder.setNegativeButton(R.string.cancel, this.negativeListener);
        }

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A host that does not implement DismissListener sets the field to null, so dismissals
            // stop being reported to any earlier host.
            ConfirmDialogFragment.activeListener = (DismissListener) this.getActivity();
        } catch (ClassCastException e) {
            ConfirmDialogFragment.activeListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps message, title and listeners across activity recreation;
        // these fields are not saved to a Bundle.
        this.setRetainInstance(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires for every close (OK, Cancel, back or outside tap), not just button presses.
        if (ConfirmDialogFragment.activeListener != null) {
            ConfirmDialogFragment.activeListener.onDismissed();
        }
        super.onDismiss(dialog);
    }
}
