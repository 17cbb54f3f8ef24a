package app.listing.upload;

import app.listing.ClientDataEditFragment;

/**
 * Error side of the notes request, reported to the attached callback.
 */
public class NotesErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final ListingFragment2 owner;


    public NotesErrorListener(ListingFragment2 fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        // Cleared even when no callback is attached. The error itself is then dropped.
        owner.requestState = -1;

        if ( owner.itemCallback != null )
        {
            final ListingFragment2.ListingSaveCallback callback = owner.itemCallback;
            ((ClientDataEditFragment) callback).hideProgress();
            ((ClientDataEditFragment) callback).errorReporter.handleNetworkError( error );
        }
    }
}
