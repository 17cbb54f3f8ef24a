/*
 * Applies one page of saved searches to its SavedSearchesFragment. Success appends a SavedSearch
 * for each entry, sets state 2 and advances currentPage. A rejection sets state 3, and malformed
 * JSON sets state 4 and shows the refresh button. Both failures report through the fragment's
 * listener only when one is attached, and onPause clears it.
 */
package app.listing;

import app.model.client.SavedSearch;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearchesSuccessListener implements com.android.volley.Response.Listener {
    public final SavedSearchesFragment owner;

    public SavedSearchesSuccessListener(SavedSearchesFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject jsonResponse = (JSONObject)response;

        // Progress indicator
        owner.hideLoadingIndicators();
        owner.refreshLayout.setRefreshing(false);
        try {
            if (jsonResponse.getInt("success") == 1) {
                // More pages to fetch
                owner.scrollListener.enabled = jsonResponse.optInt("next_page", 0) > 0;

                // Add the fetched saved searches
                owner.searchesJson = jsonResponse.getJSONArray("searches");
                for (int i = 0; i < owner.searchesJson.length(); i++) {
                    owner.savedSearches.add(new SavedSearch(owner.searchesJson.getJSONObject(i)));
                }

                owner.state = 2;
                owner.adapter.notifyDataSetChanged();
                // currentPage moves only on success, so onPause rewinds nextPage to the page after
                // the last one that arrived.
                owner.currentPage++;
            } else {
                // Server rejected the request, show error
                owner.state = 3;
                owner.adapter.notifyDataSetChanged();
                if (owner.listener != null) owner.listener.onServerError(jsonResponse.getInt("error_code"), jsonResponse.getString("error_message"));
            }
        } catch (JSONException e) {
            owner.state = 4;

            // Show the refresh button
            owner.enableRefreshButton();
            // Reports code -1 with no message for a response that could not be parsed.
            if (owner.listener != null) owner.listener.onServerError(-1, null);
        }
    }
}
