/*
 * Keeps pre-listing request state in a retained fragment with no view, and the listeners in this
 * package read and write it through public fields. onCreate copies the session's userId and
 * authToken into a PreListingManager tagged with this fragment. onPause detaches the three screen
 * callbacks, and onDestroy cancels every request carrying that tag. replyState records the last
 * successful action: 1 after a fetch, 2 after an archive, 3 after an ignore and 4 after a reply.
 * fetchReplyView sends one reply-view POST per unviewed reply and tracks it in pendingReplies
 * until ReplyViewedListener or ReplyViewedErrorListener removes it.
 */
package app.listing.upload;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;
import app.listing.prelisting.PreListing;
import app.listing.prelisting.PreListingManager;
import app.listing.prelisting.Reply;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user's request parameters and the lists that response handlers write to; those
 * handlers read and reset its public fields directly.
 */
public class PreListingWorkflowFragment extends Fragment {

    public PreListingManager params;

    /**
     * -1 when no tracked request is pending; the handlers of the tracked requests reset it on
     * arrival.
     */
    public int requestState = -1;

    /**
     * Set to 3 after a reply view is marked and to 4 after a reply id is captured.
     */
    public int replyState = -1;

    /**
     * Stays 0 until a PreListingReplyListener stores the returned replyid.
     */
    public int replyId = 0;

    /**
     * Must be a PreListingViewFragment, because the archive, ignore and reply listeners cast it to
     * that class.
     */
    public ViewCallback viewCallback;

    /**
     * Must be a PreListingRepliesFragment when set, because the reply-view and replies-fetch
     * listeners cast to it.
     */
    public RepliesCallback repliesCallback;

    /**
     * Must be a PreListingFragment when set, because both fetch listeners cast to it.
     */
    public ListCallback listCallback;

    /**
     * Fetched listings that arrived while no list screen was attached, appended by
     * PreListingFetchListener.
     */
    public List<PreListing> preListings = new ArrayList<PreListing>();

    /**
     * Replies with a reply-view request in flight; ReplyViewedListener removes each one when its
     * response arrives.
     */
    public List<Reply> pendingReplies = new ArrayList<Reply>();

    /**
     * Replies marked viewed while no status listener was attached.
     */
    public List<Reply> viewedReplies = new ArrayList<Reply>();

    public List<Reply> replies = new ArrayList<Reply>();

    /**
     * A new fragment is created and added under tag only when the lookup returns null; otherwise
     * the existing instance and its lists are returned.
     */
    public static PreListingWorkflowFragment obtain(androidx.fragment.app.FragmentManager mgr, String tag) {
        PreListingWorkflowFragment f = (PreListingWorkflowFragment)mgr.findFragmentByTag(tag);
        if (f == null) {
            f = new PreListingWorkflowFragment();
            androidx.fragment.app.FragmentTransaction ft = mgr.beginTransaction();
            ft.add(f, tag);
            ft.commitAllowingStateLoss();
        }
        return f;
    }

    // Marker interfaces; the listeners are cast to their concrete fragments.
    public interface RepliesCallback {
    }
    public interface ViewCallback {
    }
    public interface ListCallback {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // fetchReplyView tags its requests with params.tag, which onCreate sets to this fragment,
        // so those requests are cancelled here.
        RequestManager.getInstance().cancelAll(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are cleared so late responses skip UI calls; ReplyViewedListener then buffers
        // into viewedReplies instead.
        listCallback = null;
        viewCallback = null;
        repliesCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Map<String, String> ui = com.welvozo.android.AppUtils.getSessionManager().getSessionData();

        PreListingManager mgr = new PreListingManager();
        // fetchReplyView fails at once while either userId or token is null or empty.
        mgr.userId = ui.get("userId");
        mgr.authToken = ui.get("authToken");
        mgr.tag = this;

        this.params = mgr;
    }

    /**
     * Asks the server to mark one reply as viewed for listing_id. The outcome comes back through
     * ReplyViewedListener or ReplyViewedErrorListener, which update pendingReplies and
     * viewedReplies and notify the replies screen.
     */
    public void fetchReplyView(String listing_id, Reply listing) {
        // Only replies with viewed == 0 are requested.
        if (listing.statusId != 0) return;
        // skip replies that already have a request in flight
        if (pendingReplies.contains(listing)) return;
        // Added before the credentials check, so even a request that fails at once is recorded;
        // ReplyViewedErrorListener then removes it again.
        pendingReplies.add(listing);
        PreListingManager mgr = params;
        ReplyViewedListener onSuccess = new ReplyViewedListener(this, listing);
        ReplyViewedErrorListener onError = new ReplyViewedErrorListener(this, listing);
        int replyId = listing.replyId;
        // With a null or empty userId or authToken, no network call is made. The else branch calls
        // the error listener directly with an AuthFailureError, which removes the reply from
        // pendingReplies and passes the error to the replies screen.
        if (mgr.userId != null && !mgr.userId.equals("")
                && mgr.authToken != null && !mgr.authToken.equals("")) {
            JSONObject body = new JSONObject();
            try {
                body.put("listing", listing_id);
                // One reply id per request, sent as a single-element array.
                body.put("replyids", new JSONArray().put(replyId));
            } catch (JSONException e) {
            }
            AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST,
                    "https://api.listings.example/prelisting/reply-view", body, onSuccess, onError);
            request.userId = mgr.userId;
            request.authToken = mgr.authToken;
            request.setTag(mgr.tag);
            RequestManager.getInstance().add(request);
        } else onError.onErrorResponse(new AuthFailureError());
    }
}
