/*
 * Volley error callback for a load in PreListingFragment, which it holds as owner.
 */
package app.listing;

/**
 * Error callback for a detail load.
 */
public class PreListingListErrorListener implements com.android.volley.Response.ErrorListener {
    public final PreListingFragment owner;

    public PreListingListErrorListener(PreListingFragment owner) {
        this.owner = owner;
    }

    /**
     * Marks the load failed, stops both spinners, then passes the error to the host.
     */
    @Override public void onErrorResponse(com.android.volley.VolleyError error) {
        // 4 marks a failed load
        owner.currentState = 4;
        owner.hideProgress();
        owner.swipeRefresh.setRefreshing(false);
        owner.showRefreshButton();
        // The host's listener runs last, after the screen already offers a refresh.
        owner.listingHost.onNetworkError(error);
    }

}
