package app.listing.upload;

import app.listing.ClientDetailFragment;

public class SettingsErrorListener
        implements b.a.b.q.a_2
{
    public final ListingFragment2 owner;


    public SettingsErrorListener(ListingFragment2 fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void a(b.a.b.u error)
    {
        // Cleared before the callback runs. If no callback is attached, the error is dropped.
        owner.requestState = -1;

        if ( owner.submitCallback != null )
        {
            final ListingFragment2.SubmitCallback callback = owner.submitCallback;
            ((ClientDetailFragment) callback).hideProgress();
            ((ClientDetailFragment) callback).helper.reportError( error );
        }
    }
}
