/*
 * Forwards the Volley error of a failed replies fetch from PreListingWorkflowFragment to whichever
 * replies screen is attached at that moment.
 */
package app.listing.upload;

import app.listing.PreListingRepliesFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Passes network errors to repliesCallback, which must be a PreListingRepliesFragment. With no
 * listener the error is dropped, and requestState is left unchanged.
 */
public class RepliesFetchErrorListener implements Response.ErrorListener {
    private final PreListingWorkflowFragment forwarder;

    public RepliesFetchErrorListener(PreListingWorkflowFragment forwarder) {
        this.forwarder = forwarder;
    }

    public void onErrorResponse(VolleyError error) {
        // repliesCallback is read when the error arrives. A screen attached again after a pause
        // still receives the error, while a detached one gets nothing.
        if(forwarder.repliesCallback != null) {
            ((PreListingRepliesFragment) forwarder.repliesCallback).onRequestError(error);
            return;
        }
    }
}
