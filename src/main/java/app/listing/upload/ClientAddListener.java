/*
 * Reads the JSON reply to the add-client request. On a success value of 1 it records STATE_ADDED
 * and the returned id on the fragment, then calls onSaved with that id. Otherwise it reports
 * error_code and error_message through onServerError, using -1 and null when fields cannot be
 * read.
 */
package app.listing.upload;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to the POST sent by addClient.
 */
final class ClientAddListener implements Response.Listener {

    final ClientWorkflowFragment fragment;

    ClientAddListener(ClientWorkflowFragment fragment) {
        this.fragment = fragment;
    }

    public void onResponse(Object response) {
        final JSONObject json = (JSONObject) response;
        // Reset before parsing, so the fragment counts as idle whatever the outcome.
        fragment.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        try {
            if (json.getInt("success") == 1) {
                // If the id field is missing, state is already STATE_ADDED when getInt throws, yet
                // the callback receives onServerError(-1, null) and clientId keeps its old value.
                fragment.state = ClientWorkflowFragment.STATE_ADDED;
                // The id is stored on the fragment before the listener is told, so it is kept even
                // when no listener is attached.
                fragment.clientId = json.getInt("id");
                if (fragment.addCallback != null) {
                    // Reads id a second time rather than using clientId; both reads return the
                    // same value from the same object.
                    fragment.addCallback.onSaved(json.getInt("id"));
                }
            } else {
                if (fragment.addCallback != null) {
                    fragment.addCallback.onServerError(json.getInt("error_code"), json.getString("error_message"));
                }
            }
        } catch (JSONException e) {
            ClientWorkflowFragment.ClientAddCallback callback = fragment.addCallback;
            // Error code -1 with a null message marks a reply whose fields could not be read.
            if (callback != null) callback.onServerError(-1, null);
        }
    }
}
