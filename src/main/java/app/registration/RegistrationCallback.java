package app.registration;

import android.content.Context;

import app.common.RequestManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Completion listener for the device token request; saves the token and registers it
 */
public final class RegistrationCallback implements OnCompleteListener<InstanceIdResult>
{
	public final Context context;
	public final String userId;
	public final String authToken;

	/**
	 * Runs when the token task completes and does nothing unless the task succeeded.
	 */
	@Override
	public void onComplete(Task<InstanceIdResult> task)
	{
		// If the request didn't succeed, don't do anything
		if (!task.isSuccessful())
		{
			return;
		}

		// A NullPointerException here skips both the save and the registration.
		try
		{
			InstanceIdResult response = task.getResult();
			String token = response.getToken();
			// Save the token, then register it
			context.getSharedPreferences("DataStore", Context.MODE_PRIVATE).edit().putString("gcmRegId", token).apply();
			RequestManager.registerToken(context, userId, authToken, token);
		}
		catch (NullPointerException e)
		{
			// The task had no result, nothing to do
		}
	}

	/**
	 * The user and token are those of the session the device registers for.
	 */
	public RegistrationCallback(Context context, String userId, String authToken)
	{
		this.context = context;
		this.userId = userId;
		this.authToken = authToken;
	}
}
