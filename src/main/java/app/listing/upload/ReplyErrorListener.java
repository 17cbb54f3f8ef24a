package app.listing.upload;

import app.listing.ClientNoteAddFragment;

public class ReplyErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final ListingFragment2 owner;


    public ReplyErrorListener(ListingFragment2 fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        // Cleared before the callback runs. If no callback is attached, the error is dropped.
        owner.requestState = -1;

        if ( owner.imageCallback != null )
        {
            final ListingFragment2.ImageCallback callback = owner.imageCallback;
            ((ClientNoteAddFragment) callback).hideProgress();
            ((ClientNoteAddFragment) callback).errorReporter.handleNetworkError( error );
        }
    }
}
