/*
 * Reads the JSON reply to the account request issued after login and completes the session. On a
 * success value of 1 it saves the login response and the first accounts entry through the session
 * manager, initializes RequestManager with userid and auth_token from the login response, and then
 * calls onSuccess. Any other success value goes to onServerError with the server's code and
 * message. A missing or mistyped field on any path goes to onFailure with -1, and every path
 * clears owner.busy first.
 */
package app.listing.upload;

import com.welvozo.android.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsFetchListener
        implements com.android.volley.Response.Listener
{
    /**
     * Finishes the login begun by LoginResponseListener. loginJson is the login response itself.
     */
    public final LoginWorkflowFragment owner;

    /**
     * Kept from the earlier login step; its userid and auth_token are read only after the account
     * reply succeeds, so a missing key there also ends in onFailure(-1, null).
     */
    public final JSONObject loginJson;


    public AccountsFetchListener(LoginWorkflowFragment fragment, JSONObject loginResponse)
    {
        this.owner = fragment;
        this.loginJson = loginResponse;
    }


    @Override
    public void onResponse(Object object)
    {
        // The cast assumes the request delivers a JSONObject; any other type throws
        // ClassCastException before busy is cleared.
        final JSONObject result = (JSONObject) object;

        // Cleared before anything else, so every outcome ends the busy state.
        owner.busy = false;


        try
        {
            // getInt throws JSONException when success is absent or not numeric, so such a reply
            // goes to onFailure rather than onServerError.
            if ( result.getInt( "success" ) == 1 )
            {
                // Keep the login response and the first account.
                AppUtils.getSessionManager().saveLogin( loginJson );
                // Runs after saveUser. An empty accounts array throws here with the user already
                // saved, and the result is reported through onFailure with -1.
                AppUtils.getSessionManager().saveUserName( result.getJSONArray( "accounts" )
                        .getJSONObject( 0 ) );
                // Register this device for push messages under the new session.
                app.common.RequestManager.initialize( AppUtils.getSessionManager().context, loginJson.getString( "userid" ),
                        loginJson.getString( "auth_token" ), true );

                // By this point the login and account data are already stored, even when no
                // callback is attached.
                if ( owner.loginListener != null )
                {
                    final LoginWorkflowFragment.LoginCallback listener = owner.loginListener;
                    listener.onSuccess();
                }
            }
            else if ( owner.loginListener != null )
            {
                final LoginWorkflowFragment.LoginCallback listener = owner.loginListener;
                // A server error at the account step goes to onServerError, not onFailure.
                listener.onServerError( result.getInt( "error_code" ),
                        result.getString( "error_message" ) );
            }
        }
        catch (JSONException exception)
        {
            if ( owner.loginListener != null )
            {
                final LoginWorkflowFragment.LoginCallback listener = owner.loginListener;
                listener.onFailure( -1, null );
            }
        }
    }
}
