/*
 * Handles the reply to setting a lead's next contact. Success records requestState 6 and calls
 * onNextContactSet on the LeadDataFragment in leadUpdateCallback, passing the lead id given at
 * construction. Failures call showRequestFailure, and pendingState on the owner is cleared first
 * on every reply.
 */
package app.listing.upload;

import app.listing.LeadDataFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadNextContactListener implements com.android.volley.Response.Listener {
    public final LeadWorkflowFragment owner;
    /**
     * The id sent with the request; the listener gets this value, not one read from the response.
     */
    public final String leadId;

    /**
     * The lead id is fixed here, so each request needs its own listener; reusing one for another
     * lead would report the first lead's id.
     */
    public LeadNextContactListener(LeadWorkflowFragment owner, String leadId) {
        this.owner = owner;
        this.leadId = leadId;
    }

    @Override
    public void onResponse(Object object) {
        JSONObject response = (JSONObject) object;
        // Cleared on every outcome, before parsing.
        owner.pendingState = -1;

        try {
            // A missing success field throws before requestState is set, which leaves it unchanged
            // and reports -1.
            if (response.getInt("success") == 1) {
                // requestState 6 marks success; without a listener the result itself is not kept.
                owner.requestState = 6;
                if (owner.leadUpdateCallback != null) {
                    ((LeadDataFragment)owner.leadUpdateCallback).onNextContactSet(leadId);
                }
            } else if (owner.leadUpdateCallback != null) {
                // Missing error fields end in showRequestFailure(-1, null).
                int errorCode = response.getInt("error_code");
                String errorMessage = response.getString("error_message");
                ((LeadDataFragment)owner.leadUpdateCallback).showRequestFailure(errorCode, errorMessage);
            }
        } catch (JSONException jse) {
            if (owner.leadUpdateCallback != null) {
                ((LeadDataFragment)owner.leadUpdateCallback).showRequestFailure(-1, null);
            }
        }

    }
}
