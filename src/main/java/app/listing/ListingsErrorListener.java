/*
 * Handles a failed listings request for its ListingResultsFragment: it sets currentState to 4,
 * stops both progress indicators, shows the refresh button and passes the error to the owner's
 * listener.
 */
package app.listing;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ListingsErrorListener implements Response.ErrorListener {
    public final ListingResultsFragment owner;

    public ListingsErrorListener(ListingResultsFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        owner.currentState = 4;

        owner.hideProgress();
        owner.swipeRefresh.setRefreshing(false);

        // Show the rendered refresh button
        owner.showRefreshButton();

        owner.listener.onNetworkError(error);
    }
}
