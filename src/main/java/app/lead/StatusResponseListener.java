/*
 * Handles the lead status list response for ArchiveStatusDialog, filling the dialog's status list
 * and moving the dialog to a loaded or an empty state.
 */
package app.lead;

import com.android.volley.Response;

import com.welvozo.android.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

class StatusResponseListener implements Response.Listener {

  private final ArchiveStatusDialog fragment;

  StatusResponseListener(ArchiveStatusDialog inFragment) {
    fragment = inFragment;
  }

  @Override
  public void onResponse(Object response) {
    JSONObject responseJson = (JSONObject) response;
    try {
      int success = responseJson.getInt("success");
      // On success 1, each entry of statuses is appended to the dialog's list, that list is also
      // published as MainApplication.leadStatuses, and the loading footer is removed; any other
      // value switches the dialog to the empty state.
      if (success == 1) {
        // Successful response.
        fragment.statusJson = responseJson.getJSONArray("statuses");
        for (int i = 0; i < fragment.statusJson.length(); i++) {
          fragment.statuses.add(new LeadStatus(fragment.statusJson.getJSONObject(i)));
        }
        MainApplication.leadStatuses = fragment.statuses;
        fragment.state = ArchiveStatusDialog.STATE_LOADED;
        fragment.listView.removeFooterView(fragment.footerView);
      } else {
        // Unsuccessful response.
        fragment.state = ArchiveStatusDialog.STATE_EMPTY;
        fragment.showEmptyState();
      }
      fragment.adapter.notifyDataSetChanged();
    } catch (JSONException e) {
      // Something went wrong.
      fragment.state = ArchiveStatusDialog.STATE_LOADED;
      fragment.showEmptyState();
    }
  }
}
