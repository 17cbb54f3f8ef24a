package app.listing.upload;

import app.listing.NoteAddFragment;

public class ErrorForwarder implements b.a.b.q.a_2 {

    public final ListingFragment owner;

    public ErrorForwarder(ListingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(b.a.b.u error) {
        // Cleared before the callback check, so the pending marker resets even when no callback is
        // attached.
        owner.pendingState = -1;
        ListingFragment.ListingErrorCallback callback = owner.completeCallback;
        if (callback != null) {
            NoteAddFragment fragment = (NoteAddFragment) callback;
            fragment.onNoteSubmitted();
            fragment.errorHandler.handle(error);
        }
    }

}
