/*
 * Reads the JSON reply to the activate request and updates ClientWorkflowFragment. A success value
 * of 1 sets state to STATE_ACTIVATED and calls onActivated on the status callback. Any other value
 * passes error_code and error_message to onRequestFailed.
 */
package app.listing.upload;

import app.listing.ClientDataViewFragment;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to activating a client. statusCallback must be a ClientDataViewFragment, or the cast
 * throws ClassCastException.
 */
public class ClientActivateListener implements Response.Listener {
    final ClientWorkflowFragment fragment;

    public ClientActivateListener(ClientWorkflowFragment fragment) {
        this.fragment = fragment;
    }

    public void onResponse(Object response) {
        // The cast assumes the request delivers a JSONObject; any other type throws before
        // requestState is reset.
        final JSONObject json = (JSONObject) response;
        // Reset before parsing, so the fragment counts as idle whatever the outcome.
        fragment.requestState = ClientWorkflowFragment.STATE_UNKNOWN;
        try {
            if (json.getInt("success") == 1) {
                // Changed before notifying, so state is STATE_ACTIVATED even when statusCallback
                // is null.
                fragment.state = ClientWorkflowFragment.STATE_ACTIVATED;
                if (fragment.statusCallback != null) {
                    ((ClientDataViewFragment) fragment.statusCallback).onActivated();
                }
            } else {
                // A reply without error_code or error_message throws inside this branch, and the
                // catch below then reports -1 with null instead.
                if (fragment.statusCallback != null) {
                    ((ClientDataViewFragment) fragment.statusCallback).onRequestFailed(json.getInt("error_code"), json.getString("error_message"));
                }
            }
        } catch (JSONException e) {
            // Error code -1 with a null message marks a reply whose fields could not be read.
            if (fragment.statusCallback != null) ((ClientDataViewFragment) fragment.statusCallback).onRequestFailed(-1, null);
        }
    }
}
