package app.listing;

/**
 * Error callback for a detail load.
 */
public class DetailErrorListener implements b.a.b.q.a_2 {
    public final PreListingFragment owner;

    public DetailErrorListener(PreListingFragment owner) {
        this.owner = owner;
    }

    /**
     * Marks the load failed, stops both spinners, then passes the error to the host.
     */
    @Override public void a(b.a.b.u error) {
        // 4 marks a failed load
        owner.currentState = 4;
        owner.hideProgress();
        owner.swipeRefresh.setRefreshing(false);
        owner.onLoadFailed();
        owner.listingHost.onNetworkError(error);
    }

}
