/*
 * Handles a failed reply request from the pre-listing view. requestState on
 * PreListingWorkflowFragment returns to -1, and the attached PreListingViewFragment, if any, shows
 * the Volley error through its errorPresenter.
 */
package app.listing.upload;

import app.listing.PreListingViewFragment;

public class PreListingReplyErrorListener implements com.android.volley.Response.ErrorListener {
    public final PreListingWorkflowFragment owner;

    public PreListingReplyErrorListener(PreListingWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // Cleared even without a listener; with one, progress is hidden before the error is
        // handled.
        owner.requestState = -1;
        if (owner.viewCallback != null) {
            // The cast throws ClassCastException unless the attached ViewCallback is a
            // PreListingViewFragment.
            PreListingViewFragment fragment = (PreListingViewFragment)owner.viewCallback;
            fragment.hideActionProgress();
            fragment.errorPresenter.handleNetworkError(error);
        }
    }
}
