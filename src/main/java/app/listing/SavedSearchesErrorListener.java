package app.listing;

public class SavedSearchesErrorListener implements com.android.volley.Response.ErrorListener {
    public final SavedSearchesFragment owner;

    public SavedSearchesErrorListener(SavedSearchesFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // State 4 makes the switch in onResume show the retry button again after a restore. Paging stays
        // off from onLoadMore.
        owner.state = 4;

        owner.hideLoadingIndicators();
        owner.refreshLayout.setRefreshing(false);

        // Show the rendered refresh button
        owner.enableRefreshButton();

        if (owner.listener != null) owner.listener.onNetworkError(error);
    }
}
