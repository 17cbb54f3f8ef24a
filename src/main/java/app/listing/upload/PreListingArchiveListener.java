/*
 * Turns the JSON reply of an archive request into state on PreListingWorkflowFragment and calls on
 * the attached PreListingViewFragment. When success is 1, replyState becomes 2 and the screen
 * closes. Any other success value passes the server's error_code and error_message to
 * onArchiveError, and a missing or non-integer field falls into the catch.
 */
package app.listing.upload;

import app.listing.PreListingViewFragment;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles an archive reply. On success the loading view is hidden and the screen finishes with
 * result 101.
 */
public class PreListingArchiveListener implements Response.Listener {
    private final PreListingWorkflowFragment holder;

    public PreListingArchiveListener(PreListingWorkflowFragment holder) {
        this.holder = holder;
    }

    @Override
    public void onResponse(Object response) {
        // A response that is not a JSONObject throws ClassCastException here, before requestState
        // is reset.
        final JSONObject json = (JSONObject) response;
        // Reset before parsing, so the holder counts as idle whatever the outcome.
        holder.requestState = -1;
        try {
            if(json.getInt("success") == 1) {
                // Set on success even when no listener is attached.
                holder.replyState = 2;
                if(holder.viewCallback != null) {
                    PreListingViewFragment fragment = (PreListingViewFragment) holder.viewCallback;
                    fragment.hideActionProgress();
                    fragment.finishWithResult(101);
                }
            } else {
                // getInt and getString throw for a missing error_code or error_message, so such a
                // reply ends in onArchiveError(-1, null).
                if(holder.viewCallback != null) {
                    ((PreListingViewFragment) holder.viewCallback).onArchiveError(json.getInt("error_code"), json.getString("error_message"));
                }
            }
        } catch (JSONException e) {
            // Error code -1 with a null message marks a reply whose fields could not be read.
            if (holder.viewCallback != null) {
                ((PreListingViewFragment) holder.viewCallback).onArchiveError(-1, null);
            }
        }

    }
}
