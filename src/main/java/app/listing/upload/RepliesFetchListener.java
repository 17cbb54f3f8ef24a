package app.listing.upload;

import app.listing.PreListingRepliesFragment;
import app.listing.prelisting.Reply;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a replies fetch. Only the first element of "replies" is used.
 */
public class RepliesFetchListener implements Response.Listener {
    private final PreListingWorkflowFragment owner;

    public RepliesFetchListener(PreListingWorkflowFragment owner) {
        this.owner = owner;
    }

    public void onResponse(Object response) {
        final JSONObject json = (JSONObject) response;
        try {
            if(json.getInt("success") == 1) {
                // An empty array makes getJSONObject(0) throw JSONException, which is reported as
                // -1.
                final JSONArray data = json.getJSONArray("replies");
                if(owner.statusListener != null) {
                    ((PreListingRepliesFragment) owner.statusListener).prependReply(new Reply(data.getJSONObject(0)));
                } else {
                    // With no listener attached, the reply is kept in pendingLeads instead of
                    // being shown.
                    owner.pendingLeads.add(new Reply(data.getJSONObject(0)));
                }
            } else {
                if(owner.statusListener != null) {
                    ((PreListingRepliesFragment) owner.statusListener).onFailure(json.getInt("error_code"), json.getString("error_message"));
                }
            }
        } catch (JSONException e) {
            if(owner.statusListener != null) {
                ((PreListingRepliesFragment) owner.statusListener).onFailure(-1, null);
            }
        }
    }
}
