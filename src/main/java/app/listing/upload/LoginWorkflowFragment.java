/*
 * Keeps one login's request object, busy flag and listener in a retained fragment with no view, so
 * a login in flight survives activity recreation. obtain finds or adds the instance by tag, and
 * onCreate builds the AccountApi tagged with this fragment. onPause detaches the listener, so a
 * screen must set loginListener again to hear the result.
 */
package app.listing.upload;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.api.account.AccountApi;

/**
 * Holds the login request object, the busy flag and the listener that both login steps report to.
 */
public class LoginWorkflowFragment
    extends Fragment
{
    public AccountApi accountApi;

    public LoginCallback loginListener;

    /**
     * true while a login is in flight. The login and account listeners clear it on the account
     * step or on network errors.
     */
    public boolean busy = false;


    /**
     * Returns the fragment with the given tag, adding a new one if none is there yet.
     */
    public static LoginWorkflowFragment obtain(androidx.fragment.app.FragmentManager fragmentManager, String tag)
    {
        LoginWorkflowFragment fragment = (LoginWorkflowFragment) fragmentManager.findFragmentByTag( tag );

        if ( fragment == null )
        {
            fragment = new LoginWorkflowFragment();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add( fragment, tag );
            // commitNow adds the fragment at once, so a second obtain with the same tag right
            // after finds this instance and does not add another.
            transaction.commitNow();
        }

        return fragment;
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // A response that arrives later finds no listener and is not delivered.
        loginListener = null;
    }


    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate( saved );
        // Retained so that accountApi and busy outlive configuration changes; onCreate then runs
        // once per instance.
        setRetainInstance( true );

        final AccountApi loginRequest = new AccountApi();
        // Unlike the lead and pre-listing fragments, this one copies no session credentials onto
        // the request.
        loginRequest.requestTag = this;
        accountApi = loginRequest;
    }


    public interface LoginCallback
    {
        /**
         * Receives -1 with a null message when a response cannot be read.
         */
        void onFailure(int statusCode, String message);


        void onNetworkError(com.android.volley.VolleyError error);


        /**
         * Receives the server's code and message from the account step.
         */
        void onServerError(int statusCode, String message);


        void onSuccess();
    }
}
