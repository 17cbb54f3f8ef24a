/*
 * A Volley response listener for the enable-notifications request; on a reported success, it
 * records notifications as on.
 */
package app.registration;

import android.content.Context;

import app.common.RequestManager;

import com.android.volley.Response;

import org.json.JSONObject;

public final class EnableNotificationsListener implements Response.Listener
{
	public final Context context;

	@Override
	public void onResponse(Object o)
	{
		JSONObject response = (JSONObject)o;
		try
		{
			// Only success equal to 1 counts. Any other value, or a missing or non-integer key
			// (caught below), leaves the stored setting unchanged.
			if (response.getInt("success") == 1)
			{
				// Record the new notification state after a successful request
				RequestManager.setNotificationsEnabled(context, true);
			}
		}
		catch (org.json.JSONException error)
		{
			// Nothing to do
		}
	}

	public EnableNotificationsListener(Context context)
	{
		super();
		this.context = context;
	}
}
