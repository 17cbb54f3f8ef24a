package app.listing.upload;

import app.listing.LeadListFragment;

public class LeadFailureForwarder implements b.a.b.q.a_2 {

    public final ListingFragment owner;

    public LeadFailureForwarder(ListingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(b.a.b.u error) {
        // Cleared first, so it resets even when no listener is attached.
        owner.pendingState = -1;
        if (owner.notesListener != null) {
            ((LeadListFragment)owner.notesListener).onLoadError(error);
        }
    }

}
