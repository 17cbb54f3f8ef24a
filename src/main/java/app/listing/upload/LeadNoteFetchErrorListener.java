/*
 * Handles a transport failure for a lead note fetch by forwarding the Volley error to the
 * NoteListFragment's onError when one is attached. LeadNoteFetchListener handles the replies that
 * did arrive.
 */
package app.listing.upload;

import app.listing.NoteListFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * On a network failure, pendingState goes back to -1. noteListCallback must be a NoteListFragment.
 */
public class LeadNoteFetchErrorListener implements Response.ErrorListener {

    private final LeadWorkflowFragment holder;

    public LeadNoteFetchErrorListener(LeadWorkflowFragment holder) {
        this.holder = holder;
    }

    public void onErrorResponse(VolleyError error) {
        holder.pendingState = -1;
        if(holder.noteListCallback != null) {
            ((NoteListFragment) holder.noteListCallback).onError(error);
        }
    }
}
