package app.listing.upload;

import app.listing.ClientDetailFragment;

public class SettingsErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final ListingFragment2 owner;


    public SettingsErrorListener(ListingFragment2 fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        // Cleared before the callback runs. If no callback is attached, the error is dropped.
        owner.requestState = -1;

        if ( owner.submitCallback != null )
        {
            final ListingFragment2.SubmitCallback callback = owner.submitCallback;
            ((ClientDetailFragment) callback).hideProgress();
            ((ClientDetailFragment) callback).createAccountButton.setEnabled(true);
            ((ClientDetailFragment) callback).helper.handleNetworkError( error );
        }
    }
}
