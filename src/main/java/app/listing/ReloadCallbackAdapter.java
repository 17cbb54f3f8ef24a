package app.listing;

/**
 * On failure, records state 4 and shows the refresh button before handing the error on.
 */
public class ReloadCallbackAdapter implements b.a.b.q.a_2 {
    public final PreListingFragment2 fragment;

    public ReloadCallbackAdapter(PreListingFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(b.a.b.u error) {
        fragment.viewState = 4;
        fragment.showRefreshButton();
        fragment.callbacks.onLoadFailed();
        fragment.errorPresenter.handleNetworkError(error);
    }
}
