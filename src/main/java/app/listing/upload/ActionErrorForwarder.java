package app.listing.upload;

import app.listing.PreListingViewFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * On a network failure, requestState goes back to -1. replyListener must be a PreListingViewFragment.
 */
public class ActionErrorForwarder implements Response.ErrorListener {
    private final PreListingFragment forwarder;

    public ActionErrorForwarder(PreListingFragment forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        forwarder.requestState = -1;
        if(forwarder.replyListener != null) {
            final PreListingViewFragment fragment = (PreListingViewFragment) forwarder.replyListener;
            // The loading view is hidden before the error is shown.
            fragment.hideActionProgress();
            fragment.errorPresenter.handleNetworkError(error);
        }
    }

}
