/*
 * Handles a failed lead update request. It marks the shared LeadWorkflowFragment as having no
 * pending request. While a lead update callback is attached, it also hides that screen's progress
 * and hands the Volley error to the screen's error reporter.
 */
package app.listing.upload;

import app.listing.LeadDataFragment;

/**
 * Error side of a lead update, reported to the attached callback.
 */
public class LeadUpdateErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final LeadWorkflowFragment listing;


    public LeadUpdateErrorListener(LeadWorkflowFragment fragment)
    {
        this.listing = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        // Cleared before the callback runs. If no callback is attached, the error is dropped.
        listing.pendingState = -1;

        if ( listing.leadUpdateCallback != null )
        {
            // Read once into a local. The callback must be a LeadDataFragment, or both casts throw
            // ClassCastException.
            final LeadWorkflowFragment.LeadUpdateCallback callback = listing.leadUpdateCallback;
            ((LeadDataFragment) callback).hideProgress();
            ((LeadDataFragment) callback).errorReporter.handleNetworkError( error );
        }
    }
}
