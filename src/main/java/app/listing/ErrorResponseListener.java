/*
 * Volley error listener that forwards any request error to onNetworkError on the activityHost of
 * the LeadActivityListFragment given at construction.
 */
package app.listing;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorResponseListener implements Response.ErrorListener {
    public final LeadActivityListFragment owner;

    public ErrorResponseListener(LeadActivityListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        this.owner.activityHost.onNetworkError(volleyError);
    }
}
