package app.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.homeonthephone.android.R;

/**
 * Message dialog that always shows both OK and Cancel. A null listener makes its button only
 * dismiss.
 */
public class MessageDialogFragment extends DialogFragment {
    public String message;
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.i());
        AlertController.AlertParams params = builder.a_5;
        params.h = this.message;
        builder.a(R.string.cancel, this.negativeListener);
        builder.b(R.string.ok, this.positiveListener);

        return builder.a();
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        this.f(true);
    }
}
