/*
 * Parses the reply to a lead archive status request. It keeps two fields on LeadWorkflowFragment
 * apart: pendingState is reset on every reply, and requestState is set to 2 only on success. A
 * successful reply asks the LeadDataFragment in archiveStatusCallback to close. A failure shows
 * the server's error there, or a parse error.
 */
package app.listing.upload;

import app.listing.LeadDataFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadArchiveStatusListener implements com.android.volley.Response.Listener {
    public final LeadWorkflowFragment owner;

    public LeadArchiveStatusListener(LeadWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(Object object) {
        JSONObject response = (JSONObject) object;
        // Cleared on every outcome, including malformed JSON.
        owner.pendingState = -1;

        try {
            // A missing or non-numeric success field throws before requestState changes, so
            // requestState keeps its earlier value and the callback gets -1.
            if (response.getInt("success") == 1) {
                // requestState 2 marks the acknowledgement; without a listener the acknowledgement
                // itself is not kept.
                owner.requestState = 2;
                if (owner.archiveStatusCallback != null) {
                    ((LeadDataFragment)owner.archiveStatusCallback).closeAndReturnLead();
                }
            } else if (owner.archiveStatusCallback != null) {
                // Missing error fields end in showRequestError(-1, null).
                int errorCode = response.getInt("error_code");
                String errorMessage = response.getString("error_message");
                ((LeadDataFragment)owner.archiveStatusCallback).showRequestError(errorCode, errorMessage);
            }
        } catch (JSONException jse) {
            if (owner.archiveStatusCallback != null) {
                ((LeadDataFragment)owner.archiveStatusCallback).showRequestError(-1, null);
            }
        }
    }
}
