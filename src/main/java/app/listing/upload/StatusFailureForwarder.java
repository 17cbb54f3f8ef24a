package app.listing.upload;

import app.listing.LeadEditFragment;

public class StatusFailureForwarder implements b.a.b.q.a_2 {

    public final ListingFragment owner;

    public StatusFailureForwarder(ListingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(b.a.b.u error) {
        // Cleared even without a callback; with one, onSaveStart runs before the error handler
        // receives the error.
        owner.pendingState = -1;
        if (owner.listingResponseCallback != null) {
            LeadEditFragment fragment = (LeadEditFragment)owner.listingResponseCallback;
            fragment.onSaveStart();
            fragment.errorHandler.handle(error);
        }
    }

}
