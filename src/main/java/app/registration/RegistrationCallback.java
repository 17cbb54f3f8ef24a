package app.registration;

import android.content.Context;

import app.common.RequestManager;

import b.e.a.b.m.c_2;
import b.e.a.b.m.g;
import b.e.b.k.a_2;
import b.e.b.k.w0;

/**
 * Completion listener for the device token request; saves the token and registers it
 */
public final class RegistrationCallback implements c_2<a_2>
{
	public final Context context;
	public final String userId;
	public final String authToken;

	/**
	 * Runs when the token task completes and does nothing unless the task succeeded.
	 */
	@Override
	public void a(g<a_2> task)
	{
		// If the request didn't succeed, don't do anything
		if (!task.d())
		{
			return;
		}

		// A NullPointerException here skips both the save and the registration.
		try
		{
			w0 response = (w0)task.b();
			String token = response.a;
			// Save the token, then register it
			context.getSharedPreferences("DataStore", Context.MODE_PRIVATE).edit().putString("gcmRegId", token).apply();
			RequestManager.registerToken(context, userId, authToken, token);
		}
		catch (NullPointerException something)
		{
			// The task had no result, nothing to do
		}
	}

	/**
	 * The parameter named token is stored as userId, not as the device token.
	 */
	public RegistrationCallback(Context activity, String token, String auth)
	{
		this.context = activity;
		this.userId = token;
		this.authToken = auth;
	}
}
