/*
 * Handles the reply that ends in markInProgress. pendingState on the shared LeadWorkflowFragment
 * is cleared first. Success records requestState 7 and calls markInProgress on the
 * LeadDataFragment in leadUpdateCallback, and failures go to its showRequestFailure.
 */
package app.listing.upload;

import app.listing.LeadDataFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadInProgressListener
        implements com.android.volley.Response.Listener
{
    /**
     * Shares leadUpdateCallback with LeadNextContactListener, so both replies report to the same
     * LeadDataFragment and both failure paths use showRequestFailure.
     */
    public final LeadWorkflowFragment owner;


    public LeadInProgressListener(LeadWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    /**
     * A success value of 1 marks completion. Any other value passes error_code and error_message
     * on. A missing key or a wrong type reports -1 with a null message.
     */
    @Override
    public void onResponse(Object object)
    {
        final JSONObject result = (JSONObject) object;

        // Clear the pending request before notifying the callback.

        owner.pendingState = -1;

        try
        {
            // A reply such as {"success":0} skips requestState and forwards error_code and
            // error_message; if either field is missing, the catch reports -1 instead.
            if ( result.getInt( "success" ) == 1 )
            {
                // Set whether or not a callback is attached. A failure leaves requestState
                // unchanged.
                owner.requestState = 7;

                if ( owner.leadUpdateCallback != null )
                {
                    ((LeadDataFragment) owner.leadUpdateCallback).markInProgress();
                }
            }
            else if ( owner.leadUpdateCallback != null )
            {
                ((LeadDataFragment) owner.leadUpdateCallback).showRequestFailure(
                        result.getInt( "error_code" ), result.getString( "error_message" ) );
            }
        }
        catch (JSONException exception)
        {
            if ( owner.leadUpdateCallback != null )
            {
                ((LeadDataFragment) owner.leadUpdateCallback).showRequestFailure( -1, null );
            }
        }
    }
}
