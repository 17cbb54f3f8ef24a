/*
 * Handles a failed login network request by clearing the owner's busy flag and passing the error
 * on to the login callback when one is set.
 */
package app.listing.upload;

public class LoginErrorListener
        implements com.android.volley.Response.ErrorListener
{
    public final LoginWorkflowFragment owner;


    public LoginErrorListener(LoginWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        owner.busy = false;

        if ( owner.loginListener != null )
        {
            final LoginWorkflowFragment.LoginCallback listener = owner.loginListener;
            listener.onNetworkError( error );
        }
    }
}
