package app.common;

import com.welvozo.android.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Listener to provide a link to the user to install the app from the market. */
public class MarketLinkClickListener implements DialogInterface.OnClickListener {

    /** Error handler owning this listener. */
    public final ErrorHandler errorHandler;

    /**
     * Creates a new click listener that will provide a market link for the app.
     *
     * @param owner handler that owns this object
     */
    public MarketLinkClickListener(ErrorHandler owner) {
        errorHandler = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The market URI is built from this app's own package name; if AppUtils.canHandle rejects the intent, the
        // activity is finished rather than left open behind the dialog.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + errorHandler.activity.getPackageName()));
        if (AppUtils.canHandle(errorHandler.activity, intent)) {
            errorHandler.activity.startActivity(intent);
        }
        else {
            errorHandler.activity.finish();
        }
    }
}
