package app.common;

import com.welvozo.android.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.homeonthephone.android.R;

/** Centralized handler for request error responses. */
public class ErrorHandler {

    /** Optional callback to be notified of errors handled. */
    public interface ErrorListener {

        /** Callback for when a network error is handled. */
        void onNetworkError(VolleyError error);

        /** Callback for when a server error is handled. */
        void onServerError(int errorCode, String errorMessage);
    }

    /** Reference to the activity where error messages will be shown. */
    public FragmentActivity activity;

    /** Reference to the Resources for the activity. */
    public Resources resources;

    /** Callback for when the handler has finished handling an error. */
    public ConfirmDialogFragment.ErrorShownListener errorListener;

    /**
     * Creates an instance to handle errors for the given activity. Error dialogs will be shown
     * on top of the activity when presented.
     *
     * @param parent the activity owning the instance
     */
    public ErrorHandler(FragmentActivity parent) {
        // The activity may be null; every UI path below checks it first, and resources and
        // errorListener then stay null.
        activity = parent;
        if (activity != null) {
            resources = activity.getResources();

            // The activity doubles as the listener only when it implements ErrorShownListener;
            // otherwise the cast fails and no one is notified.
            try {
                errorListener = (ConfirmDialogFragment.ErrorShownListener) activity;
            }
            catch (ClassCastException e) {
                errorListener = null;
            }
        }
    }

    /**
     * Handles a network error that occurred for a request.
     *
     * @param error Possible network error to report
     */
    public void handleNetworkError(VolleyError error) {
        // Only a NetworkError gets a dialog; any other error, including null, falls through to the
        // toast below.
        if (error instanceof NetworkError) {
            // With no activity a NetworkError is dropped silently: no dialog, no toast, no
            // onErrorShown.
            if (activity == null) {
                return;
            }

            // A NoConnectionError naming an SSL or unknown-host exception gets a plain OK
            // dialog instead of the offer to open wireless settings.
            if (error instanceof NoConnectionError && (
                    error.getLocalizedMessage().contains("javax.net.ssl.SSL") ||
                    error.getLocalizedMessage().contains("java.net.UnknownHost"))) {
                ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                fragment.title = null;
                fragment.message = resources.getString(R.string.error_network_request);
                fragment.negativeListener = null;
                fragment.positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do
                    }
                };
                fragment.show(activity.getSupportFragmentManager(), "alertDialog");
                return;
            }

            // Any other NetworkError offers the wireless settings screen on confirm; deny just
            // closes the dialog.
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.title = null;
            fragment.message = resources.getString(R.string.error_no_network_connection);
            fragment.negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing to do
                }
            };
            fragment.positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    // The settings screen is started only when AppUtils.canHandle accepts the intent; 1003 is the
                    // request code the activity gets back in onActivityResult.
                    if (AppUtils.canHandle(activity, intent)) {
                        activity.startActivityForResult(intent, 1003);
                    }
                }
            };
            fragment.show(activity.getSupportFragmentManager(), "alertDialog");
            return;
        }

        if (activity != null) {
            Toast.makeText(activity, R.string.error_network_request, Toast.LENGTH_LONG).show();

            // Only this toast path notifies the listener; both dialog paths above return without
            // calling onErrorShown.
            if (errorListener != null) {
                errorListener.onErrorShown();
            }
        }
    }

    /**
     * Handles an error code that was returned by the server for a request.
     *
     * @param errorCode error code reported by the server
     */
    public void handleServerError(int errorCode) {
        // Codes 3 to 6 go through showErrorDialog and do not call onErrorShown; codes 9, 10 and
        // the default do.
        switch (errorCode) {
            case 3: {
                // Account canceled
                showErrorDialog(R.string.server_error_account_canceled);
                break;
            }
            case 4: {
                // Account suspended
                showErrorDialog(R.string.server_error_account_suspended);
                break;
            }
            case 5:
            case 6:
                // Authentication token no longer accepted
                showErrorDialog(R.string.server_error_expired_auth_token);
                break;

            case 9:
                // Feature not allowed
                if (activity != null) {
                    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                    fragment.title = null;
                    fragment.message = resources.getString(
                            R.string.server_error_feature_not_allowed);
                    fragment.negativeListener = null;
                    // Confirming finishes the activity.
                    fragment.positiveListener = new FinishClickListener(this);
                    fragment.show(activity.getSupportFragmentManager(), "alertDialog");

                    if (errorListener != null) {
                        errorListener.onErrorShown();
                    }
                }
                break;

            case 10:
                // API version no longer supported
                if (activity != null) {
                    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                    fragment.title = null;
                    fragment.message = resources.getString(R.string.server_error_api_version);
                    fragment.negativeListener = null;
                    // Confirming opens the app's market page, or finishes the activity if that
                    // page cannot be opened.
                    fragment.positiveListener = new MarketLinkClickListener(this);
                    fragment.show(activity.getSupportFragmentManager(), "alertDialog");

                    if (errorListener != null) {
                        errorListener.onErrorShown();
                    }
                }
                break;

            // Every unlisted code, including 0 and negative values, gets the same generic toast.
            default:
                // Any other error code
                if (activity != null) {
                    Toast.makeText(activity, R.string.server_error_general,
                            Toast.LENGTH_LONG).show();

                    if (errorListener != null) {
                        errorListener.onErrorShown();
                    }
                }
        }
    }

    /** Shows an error dialog with the OK button for the given message. */
    public final void showErrorDialog(int errorMessageId) {
        // AppUtils.getSessionManager().logout runs either way: after OK with the activity, or at once with null when there is
        // no activity to show a dialog on.
        if (activity != null) {
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.title = null;
            fragment.message = resources.getString(errorMessageId);
            fragment.negativeListener = null;
            fragment.positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.getSessionManager().logout(activity, null);
                }
            };
            fragment.show(activity.getSupportFragmentManager(), "alertDialog");
        }
        else {
            AppUtils.getSessionManager().logout(null, null);
        }
    }
}
