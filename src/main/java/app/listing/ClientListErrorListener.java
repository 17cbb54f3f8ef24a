package app.listing;

/**
 * On a failed request, marks state 4, stops the indicators, offers retry, then reports the error
 * to the host.
 */
public class ClientListErrorListener implements b.a.b.q.a_2 {

    public final LeadListFragment fragment;

    public ClientListErrorListener(LeadListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(b.a.b.u error) {
        this.fragment.state = 4;
        this.fragment.hideProgressBars();
        this.fragment.swipeRefresh.setRefreshing(false);
        this.fragment.showRefreshButton();

        this.fragment.host.onRequestError(error);
    }
}
