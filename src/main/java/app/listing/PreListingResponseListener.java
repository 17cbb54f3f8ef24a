/*
 * Handles the Volley response for a pre-listing fetch by writing straight into the owning
 * PreListingViewFragment's fields and calling its display methods. A success keeps the first
 * listing, marks READY and notifies callbacks. It then shows the listing with its photos or
 * finishes with RESULT_REMOVE, depending on "lstatus". Failures and JSON parse errors set
 * NOT_FOUND or ERROR.
 */
package app.listing;

import app.listing.prelisting.PreListing;

import org.json.JSONException;
import org.json.JSONObject;

public class PreListingResponseListener implements com.android.volley.Response.Listener {

  public final PreListingViewFragment owner;

  public PreListingResponseListener(PreListingViewFragment f) {
    owner = f;
  }

  @Override
  public void onResponse(Object response) {
    JSONObject jsonObject = (JSONObject) response;
    try {
      if (jsonObject.getInt("success") == 1) {
        // Only the first element of "listings" is used; an empty array throws JSONException and
        // lands in the catch as an error.
        owner.listingJson = jsonObject.getJSONArray("listings").getJSONObject(0);
        owner.listing = new PreListing(owner.listingJson);
        owner.viewState = PreListingViewFragment.ViewState.READY;
        // Callbacks hear of the load before the status check, so a listing that is then removed is
        // still reported as loaded.
        owner.callbacks.onListingLoaded(owner.listingJson);

        if ((owner.listingJson.getString("lstatus").equals("a"))) {
          owner.showListing();

          // The main photo goes first, then each "photofiles" entry in order; a main photo plus
          // two extras gives three URLs appended to imageUrls.
          if (!owner.listing.photoFile.equals("")) {
            owner.imageUrls.add(owner.listing.photoFile);
          }
          owner.photoFiles = owner.listingJson.getJSONArray("photofiles");
          for (int i = 0; i < owner.photoFiles.length(); ++i) {
            owner.imageUrls.add(owner.photoFiles.getString(i));
          }
          owner.imageAdapter.notifyDataSetChanged();
        } else {
          owner.finishWithResult(PreListingViewFragment.ChildCallbacks.RESULT_REMOVE);
        }
      } else {
        owner.callbacks.onListingError();

        if (jsonObject.getString("error_message").equals("InvalidListingId")) {
          owner.viewState = PreListingViewFragment.ViewState.NOT_FOUND;
          owner.showEmpty();
        } else {
          owner.viewState = PreListingViewFragment.ViewState.ERROR;
          owner.showRefresh();
          owner.errorPresenter.handleServerError(
              jsonObject.getInt("error_code"));
        }
      }
    } catch (JSONException e) {
      // This also overrides READY when a later field such as "photofiles" is missing.
      owner.viewState = PreListingViewFragment.ViewState.ERROR;
      owner.showRefresh();
      // -1 stands in for a server error code, since a parse failure has none.
      owner.errorPresenter.handleServerError(-1);
    }
  }
}
