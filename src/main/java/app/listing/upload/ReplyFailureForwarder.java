package app.listing.upload;

import app.listing.PreListingFragment2;

public class ReplyFailureForwarder implements b.a.b.q.a_2 {
    public final PreListingFragment owner;

    public ReplyFailureForwarder(PreListingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(b.a.b.u error) {
        // Cleared even without a listener; with one, progress is hidden before the error is
        // handled.
        owner.requestState = -1;
        if (owner.replyListener != null) {
            PreListingFragment2 fragment = (PreListingFragment2)owner.replyListener;
            fragment.hideProgress();
            fragment.errorHandler.handle(error);
        }
    }
}
