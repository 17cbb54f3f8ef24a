package app.listing.upload;

public class RegisterErrorListener
        implements b.a.b.q.a_2
{
    public final LoginFragment owner;


    /**
     * Error side of the account fetch that follows login. It clears busy and reports the network
     * error.
     */
    public RegisterErrorListener(LoginFragment fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void a(b.a.b.u error)
    {
        owner.busy = false;

        if ( owner.loginListener != null )
        {
            final LoginFragment.LoginCallback listener = owner.loginListener;
            listener.onNetworkError( error );
        }
    }
}
