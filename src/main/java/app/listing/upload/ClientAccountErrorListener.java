/*
 * Handles a network failure of a client account request: it resets the workflow fragment's
 * requestState and, if an account callback is attached, hides its progress, re-enables its
 * create-account button and passes the error to its helper.
 */
package app.listing.upload;

import app.listing.ClientDetailFragment;

public class ClientAccountErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final ClientWorkflowFragment owner;


    public ClientAccountErrorListener(ClientWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        // Cleared before the callback runs. If no callback is attached, the error is dropped.
        owner.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        if ( owner.accountCallback != null )
        {
            // All three calls go through a ClientDetailFragment cast, so an AccountCallback of any
            // other type throws ClassCastException.
            final ClientWorkflowFragment.AccountCallback callback = owner.accountCallback;
            ((ClientDetailFragment) callback).hideProgress();
            ((ClientDetailFragment) callback).createAccountButton.setEnabled(true);
            ((ClientDetailFragment) callback).helper.handleNetworkError( error );
        }
    }
}
