/*
 * Parses the reply to a client save and reports it to the edit screen held in saveCallback.
 * Success sets state to STATE_SAVED and calls onSaveComplete. Any other success value passes the
 * server's error code and message to showError.
 */
package app.listing.upload;

import app.listing.ClientDataEditFragment;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the save reply. saveCallback must be a ClientDataEditFragment, or the cast throws
 * ClassCastException.
 */
public final class ClientSaveListener implements Response.Listener {

    final ClientWorkflowFragment fragment;

    public ClientSaveListener(ClientWorkflowFragment fragment) {
        this.fragment = fragment;
    }

    public void onResponse(Object response) {
        final JSONObject json = (JSONObject) response;
        // Reset before parsing, so the fragment counts as idle whatever the outcome.
        fragment.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        try {
            // A missing success field throws JSONException, which skips the state change and ends
            // in showError(-1, null).
            if (json.getInt("success") == 1) {
                fragment.state = ClientWorkflowFragment.STATE_SAVED;
                if (fragment.saveCallback != null) ((ClientDataEditFragment) fragment.saveCallback).onSaveComplete();
            } else {
                // The error fields are parsed only when a callback is attached, so a malformed
                // error body with no callback raises nothing.
                if (fragment.saveCallback != null) {
                    ((ClientDataEditFragment) fragment.saveCallback).showError(json.getInt("error_code"), json.getString("error_message"));
                }
            }
        } catch (JSONException e) {
            // Error code -1 with a null message marks a reply whose fields could not be read.
            if (fragment.saveCallback != null)
                ((ClientDataEditFragment) fragment.saveCallback).showError(-1, null);
        }
    }
}
