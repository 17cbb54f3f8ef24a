package app.listing.upload;

import app.api.account.AccountApi;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseListener
        implements com.android.volley.Response.Listener
{
    public final LoginWorkflowFragment owner;


    public LoginResponseListener(LoginWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    /**
     * Login has two steps. A successful login fills in the shared request object and then fetches
     * the accounts; busy is then cleared by the account step's listeners. Any other reply clears it
     * here.
     */
    @Override
    public void onResponse(Object object)
    {
        final JSONObject result = (JSONObject) object;

        try
        {
            owner.busy = result.getInt( "success" ) == 1;
            if ( result.getInt( "success" ) == 1 )
            {
                // Store the session, then load the user's accounts.
                final AccountApi loginRequest = owner.accountApi;
                loginRequest.username = result.getString( "userid" );
                loginRequest.password = result.getString( "auth_token" );
                // The login response is passed on so it can be saved together with the first
                // account once that fetch succeeds.
                loginRequest.fetchAccounts( (String) null,
                        new AccountsFetchListener( owner, result ),
                        new AccountsFetchErrorListener( owner ) );
            }
            else if ( owner.loginListener != null )
            {
                final LoginWorkflowFragment.LoginCallback listener = owner.loginListener;
                // A server failure at this step goes to onFailure with its code and message.
                listener.onFailure( result.getInt( "error_code" ),
                        result.getString( "error_message" ) );
            }
        }
        catch (JSONException exception)
        {
            owner.busy = false;
            if ( owner.loginListener != null )
            {
                final LoginWorkflowFragment.LoginCallback listener = owner.loginListener;
                listener.onFailure( -1, null );
            }
        }
    }
}
