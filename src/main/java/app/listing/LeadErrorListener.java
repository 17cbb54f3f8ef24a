/*
 * Handles a failed lead request by setting the owning `LeadDetailFragment` to state 4, showing
 * retry, and passing the error to its helper.
 */
package app.listing;

public class LeadErrorListener implements com.android.volley.Response.ErrorListener {
    public final LeadDetailFragment owner;

    public LeadErrorListener(LeadDetailFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        this.owner.currentState = 4;
        this.owner.showRetry();
        this.owner.helper.handleNetworkError(error);
    }
}
