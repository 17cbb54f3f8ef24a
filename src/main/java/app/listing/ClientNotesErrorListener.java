/*
 * Volley error callback for a client's note list: it holds the list fragment and forwards each
 * VolleyError to that fragment's callback without touching the list's state or indicators.
 */
package app.listing;

/**
 * Passes every request error straight on to the host's listener.
 */
public class ClientNotesErrorListener implements com.android.volley.Response.ErrorListener {
    public final ClientNoteListFragment host;

    public ClientNotesErrorListener(ClientNoteListFragment host) {
        this.host = host;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        host.callback.onNetworkError(error);
    }
}
