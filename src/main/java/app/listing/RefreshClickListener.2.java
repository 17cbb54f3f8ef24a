package app.listing;

import android.view.View;

public class RefreshClickListener implements View.OnClickListener {
  public final PreListingFragment2 owner;

  public RefreshClickListener(PreListingFragment2 fragment) {
    owner = fragment;
  }

  @Override
  public void onClick(View view) {
    // The spinner replaces the retry button until the response arrives.
    owner.refreshButton.setVisibility(View.GONE);
    owner.contentProgressBar.setVisibility(View.VISIBLE);
    owner.loadListing(true);
  }
}
