package app.listing;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ClientErrorHandler implements Response.ErrorListener {
    public final ClientDataFragment fragment;

    public ClientErrorHandler(ClientDataFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Network failures set STATE_RETRY, so a recreated fragment shows the retry button instead of
     * reloading.
     */
    @Override
    public void onErrorResponse(VolleyError e) {
        // Indicate that the client data failed to load.
        fragment.state = ClientDataFragment.STATE_RETRY;

        // Display a retry button.
        fragment.showRetry();

        fragment.errorReporter.handleNetworkError(e);
    }
}
