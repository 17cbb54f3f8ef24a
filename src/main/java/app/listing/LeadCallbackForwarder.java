package app.listing;

/**
 * Passes every request error straight on to the host's listener.
 */
public class LeadCallbackForwarder implements b.a.b.q.a_2 {
    public final NoteListFragment2 host;

    public LeadCallbackForwarder(NoteListFragment2 host) {
        this.host = host;
    }

    @Override
    public void a(b.a.b.u error) {
        host.listener.onRequestError(error);
    }
}
