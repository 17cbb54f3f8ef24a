/*
 * Handles a failed pre-listing fetch by clearing requestState on PreListingWorkflowFragment and
 * passing the Volley error to the attached list screen.
 */
package app.listing.upload;


import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * On a network failure, requestState goes back to -1 and the error is passed on only while
 * listCallback is set.
 */
public class PreListingFetchErrorListener implements Response.ErrorListener {
    private final PreListingWorkflowFragment holder;

    public PreListingFetchErrorListener(PreListingWorkflowFragment holder) {
        this.holder = holder;
    }

    public void onErrorResponse(VolleyError error) {
        holder.requestState = -1;
        // listCallback must be a PreListingFragment. While it is detached, the error is dropped
        // and not kept for later.
        if(holder.listCallback != null) {
            ((app.listing.PreListingFragment) holder.listCallback).onNetworkError(error);
        }
    }
}
