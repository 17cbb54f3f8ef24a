package app.listing.upload;

import app.listing.LeadNoteAddFragment;

public class ReplyErrorListener
        implements b.a.b.q.a_2
{
    public final ListingFragment2 owner;


    public ReplyErrorListener(ListingFragment2 fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void a(b.a.b.u error)
    {
        // Cleared before the callback runs. If no callback is attached, the error is dropped.
        owner.requestState = -1;

        if ( owner.imageCallback != null )
        {
            final ListingFragment2.ImageCallback callback = owner.imageCallback;
            ((LeadNoteAddFragment) callback).hideProgress();
            ((LeadNoteAddFragment) callback).errorReporter.reportError( error );
        }
    }
}
