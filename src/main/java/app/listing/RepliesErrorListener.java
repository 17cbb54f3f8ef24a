/*
 * Reports a failed replies request to PreListingRepliesFragment: it first hands the fragment a
 * null result through onRepliesLoaded, then passes the Volley error to the fragment's
 * errorReporter.
 */
package app.listing;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Error side of the replies load. As with a failed reply in RepliesResponseListener, the fragment
 * gets null so its spinner stops, and the error is then shown.
 */
public class RepliesErrorListener implements Response.ErrorListener {
    public final PreListingRepliesFragment owner;

    public RepliesErrorListener(PreListingRepliesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Null is the only failure signal onRepliesLoaded gets here, and it comes before the error
        // report.
        owner.onRepliesLoaded(null);
        owner.errorReporter.handleNetworkError(error);
    }
}
