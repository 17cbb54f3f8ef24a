/*
 * Parses the reply to a lead note fetch on the shared LeadWorkflowFragment. A success of 1 sets
 * requestState to 4, then passes the first note to the attached NoteListFragment or keeps it in
 * the owner's notes list. Server errors and unreadable replies both go to handleFailure, the
 * latter as -1 and null.
 */
package app.listing.upload;

import app.lead.LeadNote;
import app.listing.NoteListFragment;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a notes fetch. Only the first element of "notes" is used.
 */
public class LeadNoteFetchListener implements Response.Listener {

    /**
     * The fragment whose pendingState, requestState and notes this listener writes, and whose
     * noteListCallback it reads on each reply.
     */
    private final LeadWorkflowFragment holder;

    public LeadNoteFetchListener(LeadWorkflowFragment holder) {
        this.holder = holder;
    }

    public void onResponse(Object response) {
        final JSONObject json = (JSONObject) response;
        // Set to -1 on every reply, the same value LeadNoteFetchErrorListener sets on failure.
        holder.pendingState = -1;
        try {
            if(json.getInt("success") == 1) {
                // Set before the array is read, so requestState is 4 even when an empty array then
                // throws.
                holder.requestState = 4;
                final JSONArray data = json.getJSONArray("notes");
                if(holder.noteListCallback != null) {
                    ((NoteListFragment) holder.noteListCallback).addNote(new LeadNote(data.getJSONObject(0)));
                } else {
                    // With no listener attached, the note is kept in notes instead of being
                    // shown.
                    holder.notes.add(new LeadNote(data.getJSONObject(0)));
                }
            } else {
                // The error fields are parsed only when a callback is attached; without one, a
                // failed reply changes only pendingState.
                if(holder.noteListCallback != null) {
                    ((NoteListFragment) holder.noteListCallback).handleFailure(json.getInt("error_code"), json.getString("error_message"));
                }
            }
        } catch (JSONException e) {
            if (holder.noteListCallback != null) {
                ((NoteListFragment) holder.noteListCallback).handleFailure(-1, null);
            }
        }
    }
}
