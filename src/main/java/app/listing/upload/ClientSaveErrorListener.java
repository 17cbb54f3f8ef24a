/*
 * Handles a transport failure for a client save: it marks the shared fragment idle and, if a save
 * callback is attached, hides that screen's progress and passes the Volley error to its error
 * reporter.
 */
package app.listing.upload;

import app.listing.ClientDataEditFragment;

/**
 * Error side of the client save request, reported to the attached callback.
 */
public class ClientSaveErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final ClientWorkflowFragment owner;


    public ClientSaveErrorListener(ClientWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        // Cleared even when no callback is attached. The error itself is then dropped.
        owner.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        if ( owner.saveCallback != null )
        {
            // Cast to ClientDataEditFragment; a SaveCallback of any other type throws
            // ClassCastException.
            final ClientWorkflowFragment.SaveCallback callback = owner.saveCallback;
            ((ClientDataEditFragment) callback).hideProgress();
            ((ClientDataEditFragment) callback).errorReporter.handleNetworkError( error );
        }
    }
}
