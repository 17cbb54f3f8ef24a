/*
 * Parses a lead list reply and delivers the first lead straight to the attached LeadListFragment.
 * With no listener attached, the lead goes into the owner's leads list instead. Server-reported
 * failures and unreadable replies both go to onLoadError, the latter as -1 and null. Transport
 * failures are handled by LeadFetchErrorListener.
 */
package app.listing.upload;

import app.lead.Lead;
import app.listing.LeadListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeadFetchListener implements com.android.volley.Response.Listener {
    public final LeadWorkflowFragment owner;

    public LeadFetchListener(LeadWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(Object object) {
        JSONObject response = (JSONObject) object;

        // Cleared on every outcome, before parsing.
        owner.pendingState = -1;
        try {
            if (response.getInt("success") == 1) {
                // Set before leads is read, so a missing or empty array still leaves requestState
                // at 1 while the callback is told -1.
                owner.requestState = 1;
                // Only the first element is used; an empty array throws JSONException and is
                // reported as showError(-1, null).
                JSONArray jsonArray = response.getJSONArray("leads");

                if (owner.leadListCallback != null) {
                    ((LeadListFragment)owner.leadListCallback).addLead(new Lead(jsonArray.getJSONObject(0)));
                } else {
                    // no listener attached yet: keep the lead for later
                    owner.leads.add(new Lead(jsonArray.getJSONObject(0)));
                }
            } else if (owner.leadListCallback != null) {
                // On failure with no listener attached, nothing is parsed or kept.
                int errorCode = response.getInt("error_code");
                String errorMessage = response.getString("error_message");
                ((LeadListFragment)owner.leadListCallback).onLoadError(errorCode, errorMessage);
            }
        } catch (JSONException jse) {
            // This onLoadError overload takes a code and a message; LeadFetchErrorListener uses
            // the one that takes a VolleyError.
            if (owner.leadListCallback != null) {
                ((LeadListFragment)owner.leadListCallback).onLoadError(-1, null);
            }
        }
    }
}
