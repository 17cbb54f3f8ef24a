package app.common;

import android.content.DialogInterface;

/** Listener to remove the hosting activity after closing a dialog. */
public class FinishClickListener implements DialogInterface.OnClickListener {

    /** Error handler owning this listener. */
    public final ErrorHandler errorHandler;

    /**
     * Creates a new click listener that will remove the hosting activity's UI.
     *
     * @param owner handler that owns this object
     */
    public FinishClickListener(ErrorHandler owner) {
        errorHandler = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Finishes the activity the handler was built with, so that activity must not be null when
        // this runs.
        errorHandler.activity.finish();
    }
}
