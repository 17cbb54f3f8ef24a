/*
 * Handles a failed client note fetch by clearing the fragment's pending request marker and
 * forwarding the Volley error to the note list callback, cast to ClientNoteListFragment.
 */
package app.listing.upload;

import app.listing.ClientNoteListFragment;

public class ClientNoteFetchErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final ClientWorkflowFragment owner;


    /**
     * Error side of the client note fetch. The error goes to handleError, or is dropped when no
     * callback is attached.
     */
    public ClientNoteFetchErrorListener(ClientWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        // Reset before the null check, so it happens on every error.
        owner.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        if ( owner.noteListCallback != null )
        {
            ((ClientNoteListFragment) owner.noteListCallback).handleError( error );
        }
    }
}
