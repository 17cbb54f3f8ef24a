/*
 * Handles a failed reply-view request started by fetchReplyView. This includes the
 * AuthFailureError that fetchReplyView passes in directly when credentials are missing.
 */
package app.listing.upload;

import app.listing.PreListingRepliesFragment;
import app.listing.prelisting.Reply;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * When a reply-view request fails, the item is taken out of pendingReplies and the error is passed on.
 */
class ReplyViewedErrorListener implements Response.ErrorListener {
    private final PreListingWorkflowFragment owner;
    /**
     * The reply this request was sent for. It is matched in pendingReplies by equals, not by
     * identity.
     */
    private final Reply item;

    ReplyViewedErrorListener(PreListingWorkflowFragment owner, Reply item) {
        this.owner = owner;
        this.item = item;
    }

    public void onErrorResponse(VolleyError error) {
        // The contains check avoids remove(-1), which would throw. Only the first equal element is
        // removed.
        if(owner.pendingReplies.contains(item)) {
            owner.pendingReplies.remove(owner.pendingReplies.indexOf(item));
        }
        // The removal above happens even with no screen attached, so the reply can be requested
        // again later.
        if(owner.repliesCallback != null) {
            ((PreListingRepliesFragment) owner.repliesCallback).onErrorResponse(error);
        }
    }
}
