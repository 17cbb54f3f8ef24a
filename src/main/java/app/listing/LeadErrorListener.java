package app.listing;

/**
 * A network failure puts the owner in retry state 4, the same state LeadResponseListener uses for
 * server errors.
 */
public class LeadErrorListener implements b.a.b.q.a_2 {
    public final LeadDetailFragment owner;

    public LeadErrorListener(LeadDetailFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void a(b.a.b.u error) {
        this.owner.currentState = 4;
        this.owner.showRetry();
        this.owner.helper.handleNetworkError(error);
    }
}
