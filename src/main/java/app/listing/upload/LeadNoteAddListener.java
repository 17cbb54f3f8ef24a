/*
 * Parses the reply to adding a lead note. It clears pendingState on every reply and records
 * requestState 5 and the new noteId on success. It then calls either finishWithNoteId or
 * handleError on the attached NoteAddFragment.
 */
package app.listing.upload;

import app.listing.NoteAddFragment;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply carrying a new note id. noteAddCallback must be a NoteAddFragment.
 */
public class LeadNoteAddListener implements Response.Listener {
    /**
     * The LeadWorkflowFragment whose pendingState, requestState and noteId this listener writes.
     */
    private final LeadWorkflowFragment holder;

    public LeadNoteAddListener(LeadWorkflowFragment holder) {
        this.holder = holder;
    }
    public void onResponse(Object response) {
        final JSONObject json = (JSONObject) response;
        holder.pendingState = -1;
        try {
            if(json.getInt("success") == 1) {
                // Set before id is read, so a reply with success 1 but no id still leaves
                // requestState at 5 while handleError gets -1.
                holder.requestState = 5;
                // Stored before the callback runs, so the id is kept even when no callback is
                // attached.
                holder.noteId = json.getInt("id");
                if(holder.noteAddCallback != null) {
                    ((NoteAddFragment) holder.noteAddCallback).finishWithNoteId(json.getInt("id"));
                }
            } else {
                if(holder.noteAddCallback != null) {
                    ((NoteAddFragment) holder.noteAddCallback).handleError(json.getInt("error_code"), json.getString("error_message"));
                }
            }
        } catch (JSONException e) {
            // Error code -1 with a null message marks a reply whose fields could not be read.
            if (holder.noteAddCallback != null) {
                ((NoteAddFragment) holder.noteAddCallback).handleError(-1, null);
            }
        }

    }
}
