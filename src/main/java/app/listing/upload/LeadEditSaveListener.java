/*
 * Parses the reply to a lead edit save and reports it to the LeadEditFragment held in
 * editCallback. A success of 1 sets requestState to 3 and passes the returned status to
 * commitLeadState. Anything else reaches handleSaveError, either with the server's fields or with
 * -1 and null.
 */
package app.listing.upload;

import app.listing.LeadEditFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadEditSaveListener implements com.android.volley.Response.Listener {
    /**
     * editCallback is read when the reply arrives; if it is null then, only the state fields
     * change.
     */
    public final LeadWorkflowFragment owner;

    public LeadEditSaveListener(LeadWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(Object object) {
        JSONObject response = (JSONObject) object;
        // Cleared on every outcome, before parsing.
        owner.pendingState = -1;

        try {
            if (response.getInt("success") == 1) {
                // requestState 3 is set before status is read; a missing status then throws into
                // handleSaveError(-1, null) with the state already 3.
                owner.requestState = 3;
                if (owner.editCallback != null) {
                    ((LeadEditFragment)owner.editCallback).commitLeadState(response.getInt("status"));
                }
            } else if (owner.editCallback != null) {
                // Missing error fields also end in handleSaveError(-1, null).
                int errorCode = response.getInt("error_code");
                String errorMessage = response.getString("error_message");
                ((LeadEditFragment)owner.editCallback).handleSaveError(errorCode, errorMessage);
            }
        } catch (JSONException jse) {
            if (owner.editCallback != null) {
                ((LeadEditFragment)owner.editCallback).handleSaveError(-1, null);
            }
        }

    }
}
