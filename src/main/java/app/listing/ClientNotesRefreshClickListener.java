/*
 * Click handler that ClientNotesResponseListener attaches to the note list's retry button after a
 * response fails to parse.
 */
package app.listing;

import android.view.View;

/** Retry button of a client's note list: reloads the list from page 1. */
public class ClientNotesRefreshClickListener implements View.OnClickListener {
    /**
     * Its retryButton, refreshLayout and resetAndReload are used on every click.
     */
    public final ClientNoteListFragment owner;

    public ClientNotesRefreshClickListener(ClientNoteListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The button is disabled and the spinner shown before the reload starts.
        owner.retryButton.setEnabled(false);
        owner.refreshLayout.setRefreshing(true);
        owner.resetAndReload();
    }
}
