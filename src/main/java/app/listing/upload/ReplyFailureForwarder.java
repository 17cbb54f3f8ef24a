package app.listing.upload;

import app.listing.PreListingViewFragment;

public class ReplyFailureForwarder implements com.android.volley.Response.ErrorListener {
    public final PreListingFragment owner;

    public ReplyFailureForwarder(PreListingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // Cleared even without a listener; with one, progress is hidden before the error is
        // handled.
        owner.requestState = -1;
        if (owner.replyListener != null) {
            PreListingViewFragment fragment = (PreListingViewFragment)owner.replyListener;
            fragment.hideActionProgress();
            fragment.errorPresenter.handleNetworkError(error);
        }
    }
}
