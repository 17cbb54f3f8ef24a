/*
 * Handles the JSON reply to a lead request and moves the owning `LeadDetailFragment` into state 2,
 * 3 or 4. Each branch sets `currentState` before calling the matching show method.
 */
package app.listing;

import org.json.JSONException;
import org.json.JSONObject;

import app.lead.Lead;

public class LeadResponseListener implements com.android.volley.Response.Listener {

    public final LeadDetailFragment owner;

    public LeadResponseListener(LeadDetailFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onResponse(Object obj) {
        JSONObject response = (JSONObject)obj;

        try {
            // A "success" value of 1 means lead data is present; any other value falls through to
            // the error checks.
            if (response.getInt("success") == 1) {
                // lead data in "leads" array
                this.owner.lead = new Lead(response.getJSONArray("leads").getJSONObject(0));

                this.owner.currentState = 2;
                this.owner.showLeadDetails();

                // The listener is told only after the details view is shown and `lead` is set.
                if (this.owner.listener != null) {
                    this.owner.listener.onLeadLoaded(this.owner.lead);
                }
            } else if (response.getString("error_message").equals(
                    "LeadNotFound")) {
                this.owner.currentState = 3;
                this.owner.showNotFound();
            } else {
                this.owner.currentState = 4;
                this.owner.showRetry();
                this.owner.helper.handleServerError(response.getInt(
                        "error_code"));
            }
        } catch (JSONException e) {
            this.owner.currentState = 4;
            this.owner.showRetry();
            this.owner.helper.handleServerError(-1);
        }
    }
}
