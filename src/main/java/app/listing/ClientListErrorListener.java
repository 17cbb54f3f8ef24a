/*
 * Volley error callback for one client page fetch: marks the owning fragment failed, stops its
 * progress indicators and spinner, shows the retry button and passes the error to the host.
 */
package app.listing;

public class ClientListErrorListener implements com.android.volley.Response.ErrorListener {
    public final ClientListFragment owner;

    public ClientListErrorListener(ClientListFragment owner) {
        this.owner = owner;
    }

    @Override public void onErrorResponse(com.android.volley.VolleyError error) {
        // 4 marks a failed load
        owner.currentState = 4;
        owner.hideProgress();
        owner.swipeRefresh.setRefreshing(false);
        owner.showRefreshButton();
        owner.listener.onNetworkError(error);
    }

}
