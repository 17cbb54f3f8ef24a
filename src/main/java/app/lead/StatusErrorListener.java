package app.lead;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Every request error ends in STATE_LOADED with the empty view shown.
 */
class StatusErrorListener implements Response.ErrorListener {

  private final ArchiveStatusDialog fragment;

  StatusErrorListener(ArchiveStatusDialog inFragment) {
    fragment = inFragment;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    fragment.state = ArchiveStatusDialog.STATE_LOADED;
    fragment.showEmptyState();
  }
}
