/*
 * Handles one page of a client's notes. On success the page's notes are appended to the owner's
 * list, paging stays on only while the server reports a next page, and the page counter advances.
 * A server-reported failure and an unreadable response set different state codes, and both report
 * through the owner's callback.
 */
package app.listing;

import android.view.View;

import app.lead.LeadNote;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientNotesResponseListener implements com.android.volley.Response.Listener {

  public final ClientNoteListFragment owner;

  public ClientNotesResponseListener(ClientNoteListFragment f) {
    owner = f;
  }

  @Override
  public void onResponse(Object response) {
    // Assumes the request delivers a JSONObject; any other response type throws ClassCastException
    // here.
    JSONObject jsonObject = (JSONObject) response;
    // Loading is finished and the refresh indicator stopped before parsing, so they end even when
    // parsing throws.
    ClientNoteListFragment.finishLoading(owner);
    owner.refreshLayout.setRefreshing(false);

    try {
      // A response without a success key throws JSONException, which sends it to the state-4
      // branch.
      if (jsonObject.getInt("success") == 1) {
        // A missing next_page counts as 0, meaning no more pages.
        owner.scrollListener.enabled = (jsonObject.optInt("next_page", 0) > 0);
        // notesJson holds only this page's array; the accumulated list is notes.
        owner.notesJson = jsonObject.getJSONArray("notes");
        for (int i = 0; i < owner.notesJson.length(); ++i) {
          // Notes are appended, so pages accumulate, and currentPage only advances after a page
          // parses.
          owner.notes.add(new LeadNote(owner.notesJson.getJSONObject(i)));
        }

        owner.state = 2;
        owner.adapter.notifyDataSetChanged();
        ++(owner.currentPage);
      } else {
        // state is 3 for a server error and 4 below for a response that cannot be parsed. Only the
        // parse failure shows the retry button.
        owner.state = 3;
        owner.adapter.notifyDataSetChanged();
        owner.callback.onServerError(
            jsonObject.getInt("error_code"),
            jsonObject.getString("error_message"));
      }
    } catch (JSONException e) {
      owner.state = 4;
      owner.adapter.notifyDataSetChanged();
      owner.retryButton.setEnabled(true);
      owner.retryButton.setOnClickListener(new ClientNotesRefreshClickListener(owner));
      owner.retryButton.setVisibility(View.VISIBLE);
      // -1 with a null message marks a response that could not be read, separate from a real
      // server error code.
      owner.callback.onServerError(-1, null);
    }
  }
}
