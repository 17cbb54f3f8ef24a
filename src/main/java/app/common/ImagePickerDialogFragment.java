package app.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.homeonthephone.android.R;

/**
 * List dialog of image attach options with a Cancel button.
 */
public class ImagePickerDialogFragment extends DialogFragment {
    /**
     * Static and shared by all instances. The most recent a() call replaces it.
     */
    public static OnImageOptionListener listener = null;

    @Override
    public void D() {
        Dialog dialog = this.f0;
        if (dialog != null && this.B) {
            dialog.setDismissMessage(null);
        }
        super.D();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.i());
        builder.a(R.string.title_attach_image);
        // Cancel does nothing beyond the dialog's own dismissal.
        builder.a(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel dialog.
            }
        });
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index in options_attach_image, so that array's order defines
                // the option numbers. Tapping the first row sends 0.
                if (ImagePickerDialogFragment.listener != null) {
                    ImagePickerDialogFragment.listener.onImageOptionSelected(which);
                }
            }
        };
        AlertController.AlertParams params = builder.a_5;
        params.v = params.a.getResources().getTextArray(R.array.options_attach_image);
        params.x = clickListener;

        return builder.a();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        try {
            // Only a host implementing OnImageOptionListener receives choices. Otherwise the field
            // is cleared so no stale host is called.
            ImagePickerDialogFragment.listener = (OnImageOptionListener) this.i();
        } catch (ClassCastException e) {
            ImagePickerDialogFragment.listener = null;
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        this.f(true);
    }

    public interface OnImageOptionListener {
        void onImageOptionSelected(int option);
    }
}
