package app.listing;

import app.model.client.ClientModel;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Volley listener for loadClient, and the response is expected to be a JSONObject.
 */
public class ClientResponseHandler implements Response.Listener {
    public final ClientDataFragment fragment;

    public ClientResponseHandler(ClientDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject json = (JSONObject) response;

        try {
            // Any success value other than 1 is handled as an error.
            if (json.getInt("success") == 1) {
                // Reset the client with downloaded data.
                JSONArray clients = json.getJSONArray("clients");
                // Only the first client is used. An empty array throws JSONException and leads to
                // the retry state.
                fragment.client = new ClientModel(clients.getJSONObject(0));

                // Advance the state.
                fragment.state = ClientDataFragment.STATE_CLIENT_FOUND;

                // Show the client data.
                fragment.showClientData();

                // Update the container Activity with the collected client data.
                if (fragment.callback != null) fragment.callback.onClientLoaded(fragment.client);
            } else {
                // Check to see if the client was not found or if there was another error.
                if (json.getString("error_message").equals("ClientNotFound")) {
                    fragment.state = ClientDataFragment.STATE_CLIENT_NOT_FOUND;

                    // Display a not found message.
                    fragment.showNotFound();
                } else {
                    fragment.state = ClientDataFragment.STATE_RETRY;

                    // Display a retry button.
                    fragment.showRetry();

                    // A missing error_code throws after the retry button is shown, and the catch
                    // then reports -1.
                    fragment.errorReporter.handleServerError(json.getInt("error_code"));
                }
            }
        } catch (JSONException e) {
            fragment.state = ClientDataFragment.STATE_RETRY;

            // Display a retry button.
            fragment.showRetry();

            fragment.errorReporter.handleServerError(-1);
        }
    }
}
