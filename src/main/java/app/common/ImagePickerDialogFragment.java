/*
 * Retained list dialog for attaching an image. Its items come from the options_attach_image array
 * resource, and a tap passes the item's position unchanged to the static listener.
 * onActivityCreated sets that listener from the host activity when it implements
 * OnImageOptionListener, and onDetach clears it. Retention keeps the fragment across activity
 * recreation, after which onActivityCreated registers the new host.
 */
package app.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.homeonthephone.android.R;

public class ImagePickerDialogFragment extends DialogFragment {
    /**
     * Static and shared by all instances. The most recent onActivityCreated replaces it.
     */
    public static OnImageOptionListener listener = null;

    @Override
    public void onDestroyView() {
        Dialog dialog = this.getDialog();
        // For a retained instance, clearing the dismiss message stops the dialog from closing when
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
        builder.setTitle(R.string.title_attach_image);
        // The empty handler still lets the Cancel button close the dialog.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel dialog.
            }
        });
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ImagePickerDialogFragment.listener != null) {
                    // The raw array index is the option code, so reordering the
                    // options_attach_image resource changes what listeners receive. With no
                    // registered host, the tap is dropped.
                    ImagePickerDialogFragment.listener.onImageOptionSelected(which);
                }
            }
        };
        builder.setItems(R.array.options_attach_image, clickListener);

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A host that does not implement OnImageOptionListener leaves the listener null, so
            // taps are ignored.
            ImagePickerDialogFragment.listener = (OnImageOptionListener) this.getActivity();
        } catch (ClassCastException e) {
            ImagePickerDialogFragment.listener = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is let go with its screen; a recreated one is taken up in onActivityCreated.
        ImagePickerDialogFragment.listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps this fragment across activity recreation; the listener is then taken up
        // again from the new host.
        this.setRetainInstance(true);
    }

    public interface OnImageOptionListener {
        void onImageOptionSelected(int option);
    }
}
