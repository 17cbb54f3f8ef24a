/*
 * Handles a replies fetch for the workflow fragment. On success it wraps the first element of the
 * replies array as a Reply and either prepends it to the attached replies fragment or queues it in
 * pendingReplies when none is attached. Server errors and malformed JSON go to onFailure only when
 * a callback is attached.
 */
package app.listing.upload;

import app.listing.PreListingRepliesFragment;
import app.listing.prelisting.Reply;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepliesFetchListener implements Response.Listener {
    private final PreListingWorkflowFragment owner;

    public RepliesFetchListener(PreListingWorkflowFragment owner) {
        this.owner = owner;
    }

    public void onResponse(Object response) {
        final JSONObject json = (JSONObject) response;
        try {
            if(json.getInt("success") == 1) {
                // Only index 0 is read; an empty array throws JSONException and is reported as -1.
                final JSONArray data = json.getJSONArray("replies");
                if(owner.repliesCallback != null) {
                    ((PreListingRepliesFragment) owner.repliesCallback).prependReply(new Reply(data.getJSONObject(0)));
                } else {
                    // With no listener attached, the reply is kept in pendingReplies instead of
                    // being shown.
                    owner.pendingReplies.add(new Reply(data.getJSONObject(0)));
                }
            } else {
                if(owner.repliesCallback != null) {
                    ((PreListingRepliesFragment) owner.repliesCallback).onFailure(json.getInt("error_code"), json.getString("error_message"));
                }
            }
        } catch (JSONException e) {
            if(owner.repliesCallback != null) {
                ((PreListingRepliesFragment) owner.repliesCallback).onFailure(-1, null);
            }
        }
    }
}
