package app.listing.upload;

public class LoginErrorListener
        implements b.a.b.q.a_2
{
    public final LoginFragment owner;


    public LoginErrorListener(LoginFragment fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void a(b.a.b.u error)
    {
        // busy is cleared first, and the error is reported only if a listener is attached.
        owner.busy = false;

        if ( owner.loginListener != null )
        {
            final LoginFragment.LoginCallback listener = owner.loginListener;
            listener.onNetworkError( error );
        }
    }
}
