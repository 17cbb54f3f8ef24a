/*
 * Volley success callback for one client page: parses the JSON answer and appends its clients to
 * the fragment's list and index, or records a server or parse error. It stops the progress
 * indicators first in every case and writes its results straight into the fragment's public
 * fields.
 */
package app.listing;

import app.model.client.ClientModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientsResponseListener implements com.android.volley.Response.Listener {

    public final ClientListFragment fragment;

    public ClientsResponseListener(ClientListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object responseObj) {

        JSONObject response = (JSONObject) responseObj;

        // Hide progress indicators
        fragment.hideProgress();
        fragment.swipeRefresh.setRefreshing(false);

        try {
            // A missing success, clients or error field, or a malformed client, throws
            // JSONException and lands in the catch as state 4.
            if (response.getInt("success") == 1) {
                // Can fetch more clients?
                fragment.paginator.enabled = response.optInt("next_page", 0) > 0;
                fragment.clientsJson = response.getJSONArray("clients");
                // populate content list
                for (int i = 0; i < fragment.clientsJson.length(); i++) {
                    fragment.clients.add(new ClientModel(fragment.clientsJson.getJSONObject(i)));
                    // Each entry maps to the row's index once added: with 20 rows loaded, a page
                    // of 10 takes positions 20 to 29.
                    fragment.clientIndexById.put(
                            fragment.clientsJson.getJSONObject(i).getString("id"),
                            fragment.clients.size() - 1);
                }
                fragment.currentState = 2;
                fragment.adapter.notifyDataSetChanged();
                // The page is counted only on success, so onPause() derives nextPage from it.
                fragment.currentPage++;
            } else {
                // update error state
                fragment.currentState = 3;
                fragment.adapter.notifyDataSetChanged();
                fragment.listener.onServerError(
                        response.getInt("error_code"),
                        response.getString("error_message"));
            }
        } catch(JSONException e) {
            fragment.currentState = 4;
            fragment.showRefreshButton();
            fragment.listener.onServerError(-1, null);
        }
    }
}
