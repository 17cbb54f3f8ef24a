/*
 * Handles the JSON reply of a reply-view request that fetchReplyView sent for one Reply. When
 * success is 1, the attached replies screen marks the reply read; with no screen attached, the
 * reply is queued in viewedReplies instead. Other success values, and replies that cannot be read,
 * go to onStatusMessage. Nothing is recorded when the server reports an error while no screen is
 * attached.
 */
package app.listing.upload;

import app.listing.PreListingRepliesFragment;
import app.listing.prelisting.Reply;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyViewedListener implements com.android.volley.Response.Listener {
    public final Reply listing;
    public final PreListingWorkflowFragment owner;

    public ReplyViewedListener(PreListingWorkflowFragment owner, Reply listing) {
        this.owner = owner;
        this.listing = listing;
    }

    @Override
    public void onResponse(Object object) {
        // A response that is not a JSONObject throws ClassCastException here, before the reply
        // leaves pendingReplies.
        JSONObject response = (JSONObject) object;
        // Removed before parsing, on every outcome, so fetchReplyView may send this reply again.
        // Only the first equal entry is removed.
        if (owner.pendingReplies.contains(listing)) {
            owner.pendingReplies.remove(owner.pendingReplies.indexOf(listing));
        }

        try {
            // A missing or non-integer success field throws and ends in onStatusMessage(-1, null)
            // when a screen is attached.
            if (response.getInt("success") == 1) {
                // With no replies callback, the reply is kept in viewedReplies instead of being
                // dropped.
                if (owner.repliesCallback != null) {
                    ((PreListingRepliesFragment)owner.repliesCallback).markReplyRead(listing);
                } else {
                    owner.viewedReplies.add(listing);
                }
            } else if (owner.repliesCallback != null) {
                // Missing error fields end in onStatusMessage(-1, null).
                int errorCode = response.getInt("error_code");
                String errorMessage = response.getString("error_message");
                ((PreListingRepliesFragment)owner.repliesCallback).onStatusMessage(errorCode, errorMessage);
            }
        } catch (JSONException jse) {
            if (owner.repliesCallback != null) {
                ((PreListingRepliesFragment)owner.repliesCallback).onStatusMessage(-1, null);
            }
        }

    }
}
