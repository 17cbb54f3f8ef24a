package app.listing.upload;

import app.listing.PreListingRepliesFragment;
import app.listing.prelisting.Reply;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * When a reply-view request fails, the item is taken out of pendingLeads and the error is passed on.
 */
class ReplyViewedErrorListener implements Response.ErrorListener {
    private final PreListingWorkflowFragment owner;
    private final Reply item;

    ReplyViewedErrorListener(PreListingWorkflowFragment owner, Reply item) {
        this.owner = owner;
        this.item = item;
    }

    public void onErrorResponse(VolleyError error) {
        // The contains check avoids remove(-1), which would throw. Only the first equal element is
        // removed.
        if(owner.pendingLeads.contains(item)) {
            owner.pendingLeads.remove(owner.pendingLeads.indexOf(item));
        }
        if(owner.statusListener != null) {
            ((PreListingRepliesFragment) owner.statusListener).onErrorResponse(error);
        }
    }
}
