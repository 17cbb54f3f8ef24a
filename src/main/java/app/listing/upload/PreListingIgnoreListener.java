/*
 * Turns the JSON reply of an ignore request into state on PreListingWorkflowFragment and calls on
 * the attached PreListingViewFragment. When success is 1, replyState becomes 3 and the screen
 * finishes with result 101, the same result code the archive listener uses. Other success values,
 * and replies that cannot be read, go to onIgnoreError.
 */
package app.listing.upload;

import app.listing.PreListingViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PreListingIgnoreListener implements com.android.volley.Response.Listener {
    public final PreListingWorkflowFragment owner;

    public PreListingIgnoreListener(PreListingWorkflowFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(Object object) {
        // The cast requires a JSONObject response; anything else throws ClassCastException before
        // requestState is reset.
        JSONObject response = (JSONObject) object;
        // Reset before parsing, so it is cleared on every outcome, including malformed JSON.
        owner.requestState = -1;

        try {
            // A missing success key, or one that cannot be read as an int, throws here and ends in
            // onIgnoreError(-1, null).
            if (response.getInt("success") == 1) {
                // replyState 3 is recorded even when no listener is attached; only the UI update
                // is skipped.
                owner.replyState = 3;
                if (owner.viewCallback != null) {
                    PreListingViewFragment fragment = (PreListingViewFragment)owner.viewCallback;
                    fragment.hideActionProgress();
                    fragment.finishWithResult(101);
                }
            } else if (owner.viewCallback != null) {
                // A missing error_code or error_message throws and ends in onIgnoreError(-1,
                // null).
                int errorCode = response.getInt("error_code");
                String errorMessage = response.getString("error_message");
                ((PreListingViewFragment)owner.viewCallback).onIgnoreError(errorCode, errorMessage);
            }
        } catch (JSONException jse) {
            if (owner.viewCallback != null) {
                ((PreListingViewFragment)owner.viewCallback).onIgnoreError(-1, null);
            }
        }
    }
}
