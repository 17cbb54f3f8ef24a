/*
 * Handles a failed ListingFragment request: it marks the owner as in error, shows the refresh
 * button and passes the error to the owner's errorReporter.
 */
package app.listing;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LoadErrorListener implements Response.ErrorListener
{
    public final ListingFragment owner;
    
    public LoadErrorListener(ListingFragment listener)
    {
        owner = listener;
    }
    
    @Override
    public void onErrorResponse(VolleyError ex) 
    {
        owner.currentState = ListingFragment.STATE_ERROR;
        owner.showRefreshButton();
        owner.errorReporter.handleNetworkError(ex);
    }
}
