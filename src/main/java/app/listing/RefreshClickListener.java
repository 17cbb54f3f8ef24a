package app.listing;

import android.view.View;

public class RefreshClickListener implements View.OnClickListener {
    public final NoteListFragment owner;

    public RefreshClickListener(NoteListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The button is disabled and the spinner shown before the reload starts.
        owner.refreshButton.setEnabled(false);
        owner.swipeRefresh.setRefreshing(true);
        owner.resetAndReload();
    }
}
