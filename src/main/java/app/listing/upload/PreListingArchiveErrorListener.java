/*
 * Handles a failed archive request for the pre-listing view. It marks PreListingWorkflowFragment
 * idle and, while a view callback is attached, lets that screen hide its progress and report the
 * Volley error.
 */
package app.listing.upload;

import app.listing.PreListingViewFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * On a network failure, requestState goes back to -1. viewCallback must be a PreListingViewFragment.
 */
public class PreListingArchiveErrorListener implements Response.ErrorListener {
    private final PreListingWorkflowFragment forwarder;

    public PreListingArchiveErrorListener(PreListingWorkflowFragment forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        forwarder.requestState = -1;
        if(forwarder.viewCallback != null) {
            // The cast throws ClassCastException if any other ViewCallback implementation is
            // attached.
            final PreListingViewFragment fragment = (PreListingViewFragment) forwarder.viewCallback;
            // The loading view is hidden before the error is shown.
            fragment.hideActionProgress();
            fragment.errorPresenter.handleNetworkError(error);
        }
    }

}
