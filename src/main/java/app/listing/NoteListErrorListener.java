package app.listing;

/**
 * Error callback for a note list load.
 */
public class NoteListErrorListener implements b.a.b.q.a_2 {
    public final ClientListFragment owner;

    public NoteListErrorListener(ClientListFragment owner) {
        this.owner = owner;
    }

    /**
     * Marks the load failed, stops both spinners, then passes the error to the listener.
     */
    @Override public void a(b.a.b.u error) {
        // 4 marks a failed load
        owner.currentState = 4;
        owner.hideProgress();
        owner.swipeRefresh.setRefreshing(false);
        owner.onLoadFailed();
        owner.listener.onNetworkError(error);
    }

}
