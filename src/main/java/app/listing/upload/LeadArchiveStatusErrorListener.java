/*
 * Handles a transport failure for the request whose result goes to archiveStatusCallback: it
 * clears pendingState on LeadWorkflowFragment and routes the Volley error through that
 * LeadDataFragment when one is attached.
 */
package app.listing.upload;

import app.listing.LeadDataFragment;

public class LeadArchiveStatusErrorListener implements com.android.volley.Response.ErrorListener {

    public final LeadWorkflowFragment owner;

    public LeadArchiveStatusErrorListener(LeadWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // Cleared even without a listener. With one, hideProgress runs before the error handler
        // receives the error.
        owner.pendingState = -1;
        if (owner.archiveStatusCallback != null) {
            // The cast throws ClassCastException if the callback is not a LeadDataFragment.
            LeadDataFragment fragment = (LeadDataFragment)owner.archiveStatusCallback;
            fragment.hideProgress();
            fragment.errorReporter.handleNetworkError(error);
        }
    }
}
