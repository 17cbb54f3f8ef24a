/*
 * Handles a failed Volley upload request by clearing the fragment's uploading flag and, if a
 * callback is still attached, passing the error to it.
 */
package app.listing.upload;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class PreListingUploadErrorListener implements Response.ErrorListener {

    final PreListingUploadFragment fragment;

    public PreListingUploadErrorListener(PreListingUploadFragment fragment) {
        this.fragment = fragment;
    }

    public void onErrorResponse(VolleyError error) {
        fragment.uploading = false;
        if (fragment.callback != null) fragment.callback.onError(error);
    }
}
