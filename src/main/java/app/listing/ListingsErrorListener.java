package app.listing;

public class ListingsErrorListener implements b.a.b.q.a_2 {
    public final ListingResultsFragment owner;

    public ListingsErrorListener(ListingResultsFragment fragment) {
        owner = fragment;
    }

    @Override
    public void a(b.a.b.u error) {
        // Network failure: state 4, spinners stopped, and the refresh button offered for a retry.
        owner.currentState = 4;

        owner.hideProgress();
        owner.swipeRefresh.setRefreshing(false);

        // Show the rendered refresh button
        owner.enableRefreshButton();

        owner.listener.onNetworkError(error);
    }
}
