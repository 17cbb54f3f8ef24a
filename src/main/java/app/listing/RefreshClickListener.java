package app.listing;

import android.view.View;

public class RefreshClickListener implements View.OnClickListener {
    public final NoteListFragment owner;

    /**
     * Set instead of owner when the retry button belongs to a pre-listing details screen.
     */
    public final PreListingViewFragment preListingOwner;

    public RefreshClickListener(NoteListFragment owner) {
        this.owner = owner;
        this.preListingOwner = null;
    }

    public RefreshClickListener(PreListingViewFragment fragment) {
        this.owner = null;
        this.preListingOwner = fragment;
    }

    @Override
    public void onClick(View v) {
        if (preListingOwner != null) {
            PreListingViewFragment owner = preListingOwner;
            // The spinner replaces the retry button until the response arrives.
            owner.refreshButton.setVisibility(View.GONE);
            owner.contentProgressBar.setVisibility(View.VISIBLE);
            owner.loadListing(true);
            return;
        }
        // The button is disabled and the spinner shown before the reload starts.
        owner.refreshButton.setEnabled(false);
        owner.swipeRefresh.setRefreshing(true);
        owner.resetAndReload();
    }
}
