/*
 * Volley error callback for the note list held in owner.
 */
package app.listing;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A failed page load marks state 4, stops the indicators and offers the retry button before the
 * error goes to the host.
 */
public class NotesFailureListener implements Response.ErrorListener {

    public final NoteListFragment owner;

    public NotesFailureListener(NoteListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        owner.currentState = 4;
        owner.hideLoaders();
        owner.swipeRefresh.setRefreshing(false);
        owner.refreshButton.setEnabled(true);
        // A new RefreshClickListener bound to this owner is attached on each failure.
        owner.refreshButton.setOnClickListener(new RefreshClickListener(owner));
        owner.refreshButton.setVisibility(View.VISIBLE);
        // The action listener hears of the error only after the retry button is visible.
        owner.actionListener.onNetworkError(error);
    }
}
