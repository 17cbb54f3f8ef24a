/*
 * A Volley error listener that drops every error; the Context argument is not kept.
 */
package app.registration;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class SilentErrorListener implements Response.ErrorListener
{
	@Override
	public void onErrorResponse(VolleyError error)
	{
		// Errors are ignored
	}

	public SilentErrorListener(Context context)
	{
		super();
	}
}
