/*
 * Handles a transport failure for the lead edit save by clearing LeadWorkflowFragment.pendingState
 * and passing the Volley error to the edit screen, which must be a LeadEditFragment.
 */
package app.listing.upload;

import app.listing.LeadEditFragment;

public class LeadEditSaveErrorListener implements com.android.volley.Response.ErrorListener {

    public final LeadWorkflowFragment owner;

    public LeadEditSaveErrorListener(LeadWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // Cleared even without a callback; with one, hideProgress runs before the error handler
        // receives the error.
        owner.pendingState = -1;
        if (owner.editCallback != null) {
            // Cast before use; an editCallback of any other type throws ClassCastException.
            LeadEditFragment fragment = (LeadEditFragment)owner.editCallback;
            fragment.hideProgress();
            fragment.errorReporter.handleNetworkError(error);
        }
    }

}
