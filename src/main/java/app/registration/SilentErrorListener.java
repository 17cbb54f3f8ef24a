package app.registration;

import android.content.Context;

import b.a.b.q;
import b.a.b.u;

/**
 * Drops every request failure; the context argument is not kept.
 */
public final class SilentErrorListener implements q.a_2
{
	@Override
	public void a(u error)
	{
		// Errors are ignored
	}

	public SilentErrorListener(Context context)
	{
		super();
	}
}
