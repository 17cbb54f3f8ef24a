package app.listing.upload;

import app.listing.ClientNoteListFragment;

public class ConfirmErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final ListingFragment2 owner;


    /**
     * Error side of the confirm request. The error goes to handleError, or is dropped when no
     * callback is attached.
     */
    public ConfirmErrorListener(ListingFragment2 fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        owner.requestState = -1;

        if ( owner.replyCallback != null )
        {
            final ListingFragment2.ReplyCallback callback = owner.replyCallback;
            ((ClientNoteListFragment) callback).handleError( error );
        }
    }
}
