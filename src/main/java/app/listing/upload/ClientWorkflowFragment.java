/*
 * Keeps the request state and the screen callbacks for client work in a fragment that is retained
 * across configuration changes. Screens attach through the public callback fields, and onPause
 * clears them all. Until a screen attaches again, the listener classes in this package only write
 * requestState, state, noteId or pendingNotes. onCreate copies the session credentials into api,
 * which addClient needs to sign its request, and onDestroy cancels everything queued under this
 * fragment as tag. getOrAddFragment keeps one instance per tag.
 */
package app.listing.upload;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;
import app.lead.LeadNote;
import app.listing.ClientDataViewFragment;
import app.model.client.ClientActionApi;
import com.welvozo.android.AppUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment with no view that sends listing requests and keeps their state. Listeners in this
 * package write their results straight into its package fields.
 */
public class ClientWorkflowFragment extends Fragment {

    /**
     * Values for requestState and state; STATE_UNKNOWN (-1) marks idle or not yet set. Listeners
     * also write bare literals such as 4, 5 and 11 that have no named constant.
     */
    public static final int STATE_UNKNOWN = -1, STATE_ARCHIVED = 2,
                            STATE_SAVED = 3, STATE_ACTIVATED = 6,
                            STATE_ADDING = 8, STATE_ADDED = 8;

    public interface ClientAddCallback {
        void onSaved(int id);

        void onServerError(int code, String message);

        void onError(VolleyError error);
    }

    /**
     * These interfaces have no methods. Listeners cast the stored callback to a concrete fragment
     * class before calling it, and any other type throws ClassCastException.
     */
    public interface AccountCallback {}

    public interface StatusCallback {}

    public interface SaveCallback {
        void onSaveComplete();
    }

    public interface NoteAddCallback {}

    public interface NoteListCallback {}

    /**
     * requestState goes back to STATE_UNKNOWN whenever a reply or error arrives.
     */
    public int requestState = STATE_UNKNOWN, clientId;

    /**
     * state is written only by success replies; noteId holds the id from the latest successful
     * note add and stays 0 until one arrives.
     */
    public int state = STATE_UNKNOWN, noteId = 0;

    /**
     * Each is null until a screen attaches and null again after onPause; every listener checks for
     * null before use.
     */
    public ClientAddCallback addCallback;
    public StatusCallback statusCallback;
    public SaveCallback saveCallback;
    public NoteListCallback noteListCallback;
    public NoteAddCallback noteAddCallback;
    public AccountCallback accountCallback;

    /**
     * Notes that ClientNoteFetchListener stored because no list callback was attached when they
     * arrived.
     */
    public List<LeadNote> pendingNotes = new ArrayList<>();
    /**
     * Set in onCreate with the session credentials and this fragment as request tag; null before
     * then.
     */
    public ClientActionApi api;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests queued for this fragment. onCreate() makes this fragment the request tag
        // that addClient uses.
        RequestManager.getInstance().cancelAll(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every callback is cleared, so replies that arrive later only update state fields.
        this.addCallback = null;
        this.statusCallback = null;
        this.saveCallback = null;
        this.noteListCallback = null;
        this.noteAddCallback = null;
        this.accountCallback = null;
    }

    /**
     * Needs onCreate() to have run first, since api is only set there.
     */
    public void addClient(JSONObject data) {
        // Set before the credential checks, so it already reads STATE_ADDING when a missing
        // credential sends an AuthFailureError straight to errorListener without any network call.
        requestState = STATE_ADDING;
        ClientActionApi builder = api;
        ClientAddListener successListener = new ClientAddListener(this);
        ClientAddErrorListener errorListener = new ClientAddErrorListener(this);
        String username = builder.username;
        // the request is only sent with both credentials present
        if(username != null && !username.equals("")) {
            String password = builder.password;
            if(password != null && !password.equals("")) {
                AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST, "https://api.listing-service.example/client/add", data,
                        successListener, errorListener);
                // userId becomes the access key and authToken the secret key.
                request.userId = builder.username;
                request.authToken = builder.password;
                request.setTag(builder.requestTag);
                RequestManager.getInstance().add(request);
            } else errorListener.onErrorResponse(new AuthFailureError());
        } else errorListener.onErrorResponse(new AuthFailureError());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it requestState and pendingNotes, when the activity is
        // recreated.
        setRetainInstance(true);
        // A null userId or authToken in this map leaves the matching credential null, which
        // addClient treats the same as an empty one.
        Map<String, String> userParams = AppUtils.getSessionManager().getSessionData();
        ClientActionApi builder = new ClientActionApi();
        // The credentials are copied once, at creation. Later session changes are not seen.
        builder.username = userParams.get("userId");
        builder.password = userParams.get("authToken");
        builder.requestTag = this;
        api = builder;
    }

    /**
     * Returns the fragment already registered under tag, or adds a new one. Repeated calls with
     * the same tag reuse one instance.
     */
    public static ClientWorkflowFragment getOrAddFragment(androidx.fragment.app.FragmentManager fm, String tag) {
        ClientWorkflowFragment fragment = (ClientWorkflowFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new ClientWorkflowFragment();
            // adds the fragment without a container view under the given tag
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(fragment, tag);
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // accepting that the add can be lost on restore.
            transaction.commitAllowingStateLoss();
        }

        return fragment;
    }

    public ClientWorkflowFragment() {
        pendingNotes = new ArrayList<>();
    }

    /**
     * Error listener for requests whose result goes to statusCallback. Hides the loading view
     * before showing the error.
     */
    public final Response.ErrorListener createErrorListener() {
        // Each call returns a new listener bound to this fragment; it reads statusCallback when
        // the error arrives, not when it is created.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestState = STATE_UNKNOWN;
                if(statusCallback != null) {
                    // statusCallback must be a ClientDataViewFragment, or the cast throws.
                    ClientDataViewFragment fragment = (ClientDataViewFragment) statusCallback;
                    fragment.hideProgress();
                    fragment.errorReporter.handleNetworkError(error);
                }
            }
        };
    }
}
