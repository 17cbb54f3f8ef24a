/*
 * Volley error callback for loading one pre-listing in PreListingViewFragment.
 */
package app.listing;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * On failure, records state 4 and shows the refresh button before handing the error on.
 */
public class PreListingErrorListener implements Response.ErrorListener {
    public final PreListingViewFragment fragment;

    public PreListingErrorListener(PreListingViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        fragment.viewState = PreListingViewFragment.ViewState.ERROR;
        fragment.showRefresh();
        // The host callback runs before the error presenter. callbacks is set in onResume and
        // cleared in onPause, so this expects the fragment to be resumed.
        fragment.callbacks.onListingError();
        fragment.errorPresenter.handleNetworkError(error);
    }
}
