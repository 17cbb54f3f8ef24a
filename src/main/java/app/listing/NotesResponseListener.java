package app.listing;

import android.view.View;

import app.lead.LeadNote;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one page of a lead's notes into the owner's list. The retry button is offered only when
 * the response cannot be read.
 */
public class NotesResponseListener implements Response.Listener {

    public final NoteListFragment owner;

    public NotesResponseListener(NoteListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject json = (JSONObject) response;
        // Stopped before parsing, so they end on every outcome.
        owner.hideLoaders();
        owner.swipeRefresh.setRefreshing(false);

        try {
            if (json.getInt("success") == 1) {
                // A missing or zero next_page means there are no more pages.
                owner.scrollListener.enabled = json.optInt("next_page", 0) > 0;
                owner.jsonNotes = json.getJSONArray("notes");
                for (int i = 0; i < owner.jsonNotes.length(); ++i) {
                    owner.notes.add(new LeadNote(owner.jsonNotes.getJSONObject(i)));
                }

                owner.currentState = 2;
                owner.adapter.notifyDataSetChanged();
                // Advances only on success, so a failed page is requested again.
                ++owner.currentPage;
            } else {
                owner.currentState = 3;
                owner.adapter.notifyDataSetChanged();
                owner.actionListener.onServerError(json.getInt("error_code"), json.getString("error_message"));
            }
        } catch (JSONException e) {
            owner.currentState = 4;
            owner.adapter.notifyDataSetChanged();
            owner.refreshButton.setEnabled(true);
            owner.refreshButton.setOnClickListener(new RefreshClickListener(owner));
            owner.refreshButton.setVisibility(View.VISIBLE);
            owner.actionListener.onServerError(-1, null);
        }
    }
}
