/*
 * Handles the JSON reply to the client account create request for ClientWorkflowFragment. It
 * resets requestState, then on a success value of 1 sets state to 9 and calls onAccountEnabled on
 * the account callback. Otherwise it passes the server's error code and message to showMessage, or
 * -1 and null when a field cannot be read. The callback is cast to ClientDetailFragment, so any
 * other AccountCallback implementation throws ClassCastException.
 */
package app.listing.upload;

import app.listing.ClientDetailFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientAccountCreateListener
        implements com.android.volley.Response.Listener
{
    public final ClientWorkflowFragment owner;


    public ClientAccountCreateListener(ClientWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    /**
     * Unlike the other listeners, success here sets state 9 and calls onAccountEnabled. Failures go
     * to showMessage, with -1 and null when parsing fails.
     */
    @Override
    public void onResponse(Object object)
    {
        final JSONObject result = (JSONObject) object;

        // Cleared before the callback runs, whatever the outcome.
        owner.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        try
        {
            if ( result.getInt( "success" ) == 1 )
            {
                // Set before the callback check, so the fragment's state advances even with no
                // callback attached.
                owner.state = 9;

                if ( owner.accountCallback != null )
                {
                    ((ClientDetailFragment) owner.accountCallback).onAccountEnabled();
                }
            }
            else if ( owner.accountCallback != null )
            {
                ((ClientDetailFragment) owner.accountCallback).showMessage(
                        result.getInt( "error_code" ), result.getString( "error_message" ) );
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
