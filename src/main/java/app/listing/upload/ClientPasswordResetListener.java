/*
 * Handles a JSON reply meant for the account screen. A success of 1 is recorded as state 11 on the
 * shared ClientWorkflowFragment and the outcome goes to accountCallback. That callback must be a
 * ClientDetailFragment, or the cast throws.
 */
package app.listing.upload;

import app.listing.ClientDetailFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientPasswordResetListener
        implements com.android.volley.Response.Listener
{
    /**
     * accountCallback is read when the reply arrives, and onPause sets it to null, so replies
     * after a pause change only the state fields.
     */
    public final ClientWorkflowFragment owner;


    public ClientPasswordResetListener(ClientWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    /**
     * A success value of 1 sets state 11 and calls finishLoading. Failures go to showMessage, with
     * -1 and null when parsing fails.
     */
    @Override
    public void onResponse(Object object)
    {
        final JSONObject result = (JSONObject) object;

        // Cleared before the callback runs, whatever the outcome.
        owner.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        try
        {
            // A missing or non-numeric success field throws JSONException before state is touched,
            // so state keeps its earlier value.
            if ( result.getInt( "success" ) == 1 )
            {
                owner.state = 11;

                if ( owner.accountCallback != null )
                {
                    ((ClientDetailFragment) owner.accountCallback).finishLoading();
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
