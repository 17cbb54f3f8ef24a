package app.listing.upload;

import app.listing.LeadDataFragment;

public class ListingFailureForwarder implements b.a.b.q.a_2 {

    public final ListingFragment owner;

    public ListingFailureForwarder(ListingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(b.a.b.u error) {
        // Cleared even without a listener. With one, onAckStart runs before the error handler
        // receives the error.
        owner.pendingState = -1;
        if (owner.listingErrorListener != null) {
            LeadDataFragment fragment = (LeadDataFragment)owner.listingErrorListener;
            fragment.onAckStart();
            fragment.errorHandler.handle(error);
        }
    }
}
