/*
 * Handles a network failure of the account request sent after login: it clears the login
 * fragment's busy flag and, when a LoginCallback is attached, forwards the VolleyError to its
 * onNetworkError.
 */
package app.listing.upload;

public class AccountsFetchErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final LoginWorkflowFragment owner;


    /**
     * Error side of the account fetch that follows login. It clears busy and reports the network
     * error.
     */
    public AccountsFetchErrorListener(LoginWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        // Cleared even when no callback is attached, so the fragment never stays busy after this
        // failure.
        owner.busy = false;

        if ( owner.loginListener != null )
        {
            final LoginWorkflowFragment.LoginCallback listener = owner.loginListener;
            listener.onNetworkError( error );
        }
    }
}
