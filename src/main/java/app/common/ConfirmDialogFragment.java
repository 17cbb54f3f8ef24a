package app.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.homeonthephone.android.R;

/**
 * Message dialog with OK and an optional Cancel. The title may be null.
 */
public class ConfirmDialogFragment extends DialogFragment {
    /**
     * Static and shared by all instances. The most recent a() call decides who hears dismissals.
     */
    public static DismissListener activeListener = null;
    public String message;
    public String title;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;

    @Override
    public void D() {
        Dialog dialog = this.f0;
        if (dialog != null && this.B) {
            dialog.setDismissMessage(null);
        }
        super.D();
    }


    public interface DismissListener {
        void onDismissed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.i());
        AlertController.AlertParams params = builder.a_5;
        params.f = title;
        params.h = this.message;
        // OK is always shown. With a null listener it only dismisses.
        builder.b(R.string.ok, this.positiveListener);

        // Cancel appears only when a listener is given.
        if (this.negativeListener != null) {
            builder.a(R.string.cancel, this.negativeListener);
        }

        return builder.a();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        try {
            // The host becomes the listener only if it implements DismissListener. Otherwise the
            // field is cleared, so an earlier host isn't called.
            ConfirmDialogFragment.activeListener = (DismissListener) this.i();
        } catch (ClassCastException e) {
            ConfirmDialogFragment.activeListener = null;
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        this.f(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires on every dismissal, whichever button was pressed.
        if (ConfirmDialogFragment.activeListener != null) {
            ConfirmDialogFragment.activeListener.onDismissed();
        }
        super.onDismiss(dialog);
    }
}
