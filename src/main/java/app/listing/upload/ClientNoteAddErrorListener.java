/*
 * Handles a transport failure for a client note add: it marks the shared fragment idle and, when a
 * note add callback is attached, hides its progress and passes the Volley error to its error
 * reporter.
 */
package app.listing.upload;

import app.listing.ClientNoteAddFragment;

public class ClientNoteAddErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final ClientWorkflowFragment owner;


    public ClientNoteAddErrorListener(ClientWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        // Cleared before the callback runs. If no callback is attached, the error is dropped.
        owner.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        if ( owner.noteAddCallback != null )
        {
            // The callback is cast to ClientNoteAddFragment; any other NoteAddCallback type throws
            // ClassCastException.
            final ClientWorkflowFragment.NoteAddCallback callback = owner.noteAddCallback;
            ((ClientNoteAddFragment) callback).hideProgress();
            ((ClientNoteAddFragment) callback).errorReporter.handleNetworkError( error );
        }
    }
}
