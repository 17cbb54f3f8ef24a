/*
 * Handles the reply to disabling a client account in the same way as the create reply handler. It
 * resets requestState, sets state 10 and calls onAccountDisabled when success is 1, and otherwise
 * sends the server error, or -1 and null on a parse failure, to showMessage. Every callback call
 * goes through a ClientDetailFragment cast of accountCallback and is skipped silently when no
 * callback is attached.
 */
package app.listing.upload;

import app.listing.ClientDetailFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientAccountDisableListener
        implements com.android.volley.Response.Listener
{
    public final ClientWorkflowFragment owner;


    public ClientAccountDisableListener(ClientWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    /**
     * A success value of 1 sets state 10 and calls onAccountDisabled. Failures go to showMessage,
     * with -1 and null when the response cannot be read.
     */
    @Override
    public void onResponse(Object object)
    {
        final JSONObject result = (JSONObject) object;

        // Clear the pending request before notifying the callback.

        owner.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        try
        {
            // A missing success key throws here, before state changes, so state keeps its previous
            // value and showMessage gets -1.
            if ( result.getInt( "success" ) == 1 )
            {
                // Set whether or not a callback is attached.
                owner.state = 10;

                if ( owner.accountCallback != null )
                {
                    ((ClientDetailFragment) owner.accountCallback).onAccountDisabled();
                }
            }
            else if ( owner.accountCallback != null )
            {
                ((ClientDetailFragment) owner.accountCallback).showMessage(
                        result.getInt( "error_code" ),
                        result.getString( "error_message" ) );
            }
        }
        catch (JSONException exception)
        {
            if ( owner.accountCallback != null )
            {
                ((ClientDetailFragment) owner.accountCallback).showMessage( -1, null );
            }
        }
    }
}
