package app.listing;

public class LoadErrorListener implements b.a.b.q.a_2
{
    public final ListingFragment owner;
    
    public LoadErrorListener(ListingFragment listener)
    {
        owner = listener;
    }
    
    @Override
    public void a(b.a.b.u ex) 
    {
        // State 4 is set before the refresh button is shown.
        owner.currentState = 4;
        owner.showRefreshButton();
        owner.imageLoader.onError(ex);
    }
}
