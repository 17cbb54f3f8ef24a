/*
 * Volley error callback for the lead list; it resets the held fragment's state and indicators.
 */
package app.listing;

/**
 * On a failed request, marks state 4, stops the indicators, offers retry, then reports the error
 * to the host.
 */
public class LeadListErrorListener implements com.android.volley.Response.ErrorListener {

    public final LeadListFragment fragment;

    public LeadListErrorListener(LeadListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        this.fragment.state = 4;
        this.fragment.hideProgressBars();
        this.fragment.swipeRefresh.setRefreshing(false);
        this.fragment.enableRefreshButton();

        // The host hears of the error only after the screen already offers the retry button.
        this.fragment.host.onNetworkError(error);
    }
}
