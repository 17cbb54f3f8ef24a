package app.lead;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Every request error ends in state 2 with the empty view shown.
 */
class StatusErrorListener implements Response.ErrorListener {

  private final ArchiveStatusDialog fragment;

  StatusErrorListener(ArchiveStatusDialog inFragment) {
    fragment = inFragment;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    fragment.state = 2;
    fragment.showEmptyState();
  }
}
