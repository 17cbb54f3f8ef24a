/*
 * Handles a transport failure for adding a lead note. It clears the shared fragment's
 * pendingState, then has the NoteAddFragment in noteAddCallback stop its loading view and pass the
 * Volley error to its errorHandler.
 */
package app.listing.upload;

import app.listing.NoteAddFragment;

public class LeadNoteAddErrorListener implements com.android.volley.Response.ErrorListener {

    public final LeadWorkflowFragment owner;

    public LeadNoteAddErrorListener(LeadWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // Cleared before the callback check, so the pending marker resets even when no callback is
        // attached.
        owner.pendingState = -1;
        // Read once into a local, so the null check and the cast use the same value.
        LeadWorkflowFragment.NoteAddCallback callback = owner.noteAddCallback;
        if (callback != null) {
            NoteAddFragment fragment = (NoteAddFragment) callback;
            fragment.finishLoading();
            fragment.errorHandler.handleNetworkError(error);
        }
    }

}
