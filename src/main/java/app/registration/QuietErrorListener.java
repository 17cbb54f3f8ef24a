/*
 * A Volley error listener that drops every error; the Context argument is not kept.
 */
package app.registration;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class QuietErrorListener implements Response.ErrorListener
{
	@Override
	public void onErrorResponse(VolleyError error)
	{
		// Errors are ignored
	}

	public QuietErrorListener(Context context)
	{
		super();
	}
}
