/*
 * Handles the server's reply to a pre-listing upload by clearing the fragment's uploading flag.
 * When the JSON reports success, it stores the reply as the fragment's listing and, if photo files
 * are queued, starts PreListingImageUploadService with the session credentials, the listing string
 * and the file list. Outcomes go to the callback only when one is attached.
 */
package app.listing.upload;

import android.content.Intent;
import android.os.Build;

import com.android.volley.Response;
import com.welvozo.android.model.PreListingImageUploadService;

import org.json.JSONException;
import org.json.JSONObject;

public class PreListingUploadListener implements Response.Listener {
    final PreListingUploadFragment fragment;

    public PreListingUploadListener(PreListingUploadFragment fragment) {
        this.fragment = fragment;
    }

    public void onResponse(Object response) {
        final JSONObject json = (JSONObject) response;
        fragment.uploading = false;

        try {
            if (json.getInt("success") == 1) {
                fragment.listing = json;
                // photoFiles must be set before a success reply arrives; an empty list skips the
                // service and only reports success.
                if (fragment.photoFiles.size() > 0) {
                    final Intent intent = new Intent(this.fragment.context, PreListingImageUploadService.class);
                    intent.putExtra("userId", this.fragment.userParams.get("userId"));
                    intent.putExtra("authToken", this.fragment.userParams.get("authToken"));
                    intent.putExtra("listing", fragment.listing.getString("listing"));
                    intent.putStringArrayListExtra("files", fragment.photoFiles);
                    // From Android O on, startForegroundService is used to start the service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        fragment.context.startForegroundService(intent);
                    } else {
                        fragment.context.startService(intent);
                    }
                }
                if(fragment.callback != null) fragment.callback.onSuccess(json);
            } else {
                if(fragment.callback != null)
                    fragment.callback.onServerError(json.getInt("error_code"), json.getString("error_message"));
            }
        } catch (JSONException e) {
            // A missing or mistyped success, error_code, error_message or listing field ends here
            // as code -1 with a null message.
            if(fragment.callback != null) fragment.callback.onServerError(-1, null);
        }
    }

}
