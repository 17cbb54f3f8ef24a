/*
 * Handles a network failure of the add-client request: it resets requestState and forwards the
 * VolleyError to addCallback.onError when a callback is set.
 */
package app.listing.upload;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ClientAddErrorListener implements Response.ErrorListener {

    /**
     * The same requestState field is reset by ClientAddListener on a reply.
     */
    final ClientWorkflowFragment fragment;

    ClientAddErrorListener(ClientWorkflowFragment fragment) {
        this.fragment = fragment;
    }

    public void onErrorResponse(VolleyError error) {
        // The fragment returns to STATE_UNKNOWN on a network failure. The listener is told only
        // while one is attached.
        fragment.requestState = ClientWorkflowFragment.STATE_UNKNOWN;
        if (fragment.addCallback != null) fragment.addCallback.onError(error);
    }
}
