package app.registration;

import android.content.Context;

import b.a.b.q;
import b.a.b.u;

/**
 * Discards every request failure without acting on it; the context argument is not stored.
 */
public final class QuietErrorListener implements q.a_2
{
	@Override
	public void a(u error)
	{
		// Errors are ignored
	}

	public QuietErrorListener(Context context)
	{
		super();
	}
}
