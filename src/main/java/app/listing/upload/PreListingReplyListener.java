/*
 * Turns the JSON reply of a reply request into state on PreListingWorkflowFragment and calls on
 * the attached PreListingViewFragment. When success is 1, it records replyState 4 and the returned
 * replyid, then finishes the screen with code 100 and that id. Other success values, and replies
 * that cannot be read, go to onReplyError.
 */
package app.listing.upload;

import app.listing.PreListingViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PreListingReplyListener implements com.android.volley.Response.Listener {
    public final PreListingWorkflowFragment owner;

    public PreListingReplyListener(PreListingWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(Object object) {
        JSONObject response = (JSONObject) object;
        // Reset before parsing, so every outcome clears it.
        owner.requestState = -1;

        try {
            if (response.getInt("success") == 1) {
                // replyState is already 4 if a missing or non-integer replyid throws on the next
                // line. The result is state 4 with replyId unchanged, and the screen is told
                // onReplyError(-1, null).
                owner.replyState = 4;
                // Stored on the fragment before the listener check, so the id survives when no
                // listener is attached.
                owner.replyId = response.getInt("replyid");
                if (owner.viewCallback != null) {
                    PreListingViewFragment fragment = (PreListingViewFragment)owner.viewCallback;
                    fragment.hideActionProgress();
                    fragment.finishWithReply(100, owner.replyId);
                }
            } else if (owner.viewCallback != null) {
                // Missing error fields throw and end in onReplyError(-1, null).
                int errorCode = response.getInt("error_code");
                String errorMessage = response.getString("error_message");
                ((PreListingViewFragment)owner.viewCallback).onReplyError(errorCode, errorMessage);
            }
        } catch (JSONException jse) {
            if (owner.viewCallback != null) {
                ((PreListingViewFragment)owner.viewCallback).onReplyError(-1, null);
            }
        }
    }
}
