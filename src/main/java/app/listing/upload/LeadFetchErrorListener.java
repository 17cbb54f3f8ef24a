/*
 * Handles a transport failure for the lead list fetch by clearing pendingState and passing the
 * Volley error to the LeadListFragment in leadListCallback, if any.
 */
package app.listing.upload;

import app.listing.LeadListFragment;

public class LeadFetchErrorListener implements com.android.volley.Response.ErrorListener {

    public final LeadWorkflowFragment owner;

    public LeadFetchErrorListener(LeadWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // Cleared first, so it resets even when no listener is attached.
        owner.pendingState = -1;
        if (owner.leadListCallback != null) {
            ((LeadListFragment)owner.leadListCallback).onLoadError(error);
        }
    }

}
