package app.listing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.AuthorizedJsonRequest;
import app.common.ContactOptionsDialogFragment;
import app.common.ErrorHandler;
import app.common.RecyclerItemClickSupport;
import app.common.RequestManager;
import app.listing.prelisting.PreListingManager;
import app.listing.prelisting.Reply;
import app.listing.prelisting.ReplyAdapter;
import app.listing.upload.PreListingWorkflowFragment;
import app.listing.upload.RepliesFetchErrorListener;
import app.listing.upload.RepliesFetchListener;

import com.android.volley.Request;
import com.welvozo.android.model.EmptyRecyclerView;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the replies for one listing, keeps the list and its counts across saved state, and takes
 * results from the shared PreListingWorkflowFragment as its ResponseListener.
 */
public class PreListingRepliesFragment extends Fragment implements PreListingWorkflowFragment.RepliesCallback {
    public PreListingWorkflowFragment workflow;
    public ErrorHandler errorReporter;
    public ProgressBar progressBar;
    public SwipeRefreshLayout refreshLayout;
    public EmptyRecyclerView repliesList;
    public ReplyAdapter repliesAdapter;
    public PreListingManager replyFetcher;

    // 1 = idle, 2 = loading, 3 = loaded
    public int state;
    public ArrayList<Reply> replies;
    public int replyCount, newReplyCount;

    public String listingId;
    public int currentItem;
    public boolean canCall, canSms, canEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared fragment is looked up by this tag, so reply views and leads queued while this
        // fragment was paused are still there when it resumes.
        workflow = PreListingWorkflowFragment.obtain(this.getFragmentManager(), "WF_PreListingReplyList");
        Bundle args = getArguments();
        listingId = args.getString("listing");
        // The "shouldFetchData" argument picks the start state: 2 makes the resume step load from
        // the server, 1 makes it only clear the list.
        if (args.getBoolean("shouldFetchData")) {
            state = 2;
        }
        else {
            state = 1;
        }
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        androidx.fragment.app.FragmentActivity activity = this.getActivity();
        errorReporter = new ErrorHandler(activity);
        // Saved state overrides the fresh start, so after a rotation with state 3 the restored
        // list is kept and nothing is fetched again.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("currentState");
            replies = savedInstanceState.getParcelableArrayList("replyList");

            replyCount = savedInstanceState.getInt("replyCount");
            newReplyCount = savedInstanceState.getInt("replyCountNew");
            currentItem = savedInstanceState.getInt("currentItem");
        }
        else {
            replies = new ArrayList<>();
            replyCount = newReplyCount = 0;
            currentItem = 0;
        }

        // The adapter is given this same list object, so every later change to replies has to be
        // followed by a notify on the adapter.
        repliesAdapter = new ReplyAdapter(activity, replies);
        repliesList.setAdapter(repliesAdapter);
        RecyclerItemClickSupport.obtain(repliesList).itemClickListener = new RecyclerItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                currentItem = position;

                //Show dialog to select email or phone action
                if ((canCall && !replies.get(position).phone.equals(""))
                    || (canSms && !replies.get(position).mobilePhone.equals(""))
                    || (canEmail && !replies.get(position).email.equals(""))) {
                    androidx.fragment.app.FragmentManager fm = PreListingRepliesFragment.this.getFragmentManager();
                    // A dialog already registered under this tag is reused before a new one is
                    // made.
                    ContactOptionsDialogFragment actionDialog = (ContactOptionsDialogFragment) fm.findFragmentByTag("preListingReplyViewDialog");
                    if (actionDialog == null)
                        actionDialog = new ContactOptionsDialogFragment();

                    Bundle args = new Bundle();
                    args.putBoolean("callActionAvailable", canCall && !replies.get(position).phone.equals(""));
                    args.putBoolean("smsActionAvailable", canSms && !replies.get(position).mobilePhone.equals(""));
                    args.putBoolean("emailActionAvailable", canEmail && !replies.get(position).email.equals(""));
                    actionDialog.setArguments(args);

                    actionDialog.show(fm, "preListingReplyViewDialog");
                }

                //Always fetch the full reply view
                workflow.fetchReplyView(listingId, replies.get(position));
            }
        };

        // The fetcher takes its user id and token from this map; a missing key leaves the field
        // null.
        Map<String,String> params = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
        PreListingManager fetcher = new PreListingManager();
        fetcher.userId = params.get("userId");
        fetcher.authToken = params.get("authToken");
        fetcher.tag = this;
        replyFetcher = fetcher;

        androidx.fragment.app.FragmentActivity thisActivity = getActivity();
        if (thisActivity.getIntent().getBooleanExtra("launchedFromNotification", false)) {
            com.welvozo.android.AppUtils.clearNotification(thisActivity, 3);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        RequestManager.getInstance().cancelAll(this);
        // Unregistering is wrapped because the receiver is only registered at the very end of the
        // resume step.
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(replyReceiver);
        } catch (Exception e) {
            // The receiver may not have been registered
        }
        // The shared fragment is removed only when the activity is finishing; on a configuration
        // change it stays so its queued results survive.
        if (getActivity() != null && getActivity().isFinishing()) {
            androidx.fragment.app.FragmentManager fm = this.getFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.remove(workflow);
            ft.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // State 3 keeps the current list, 1 clears it, and any other value starts a fetch.
        switch (state) {
            case 3:
                if (progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);
                break;
            case 1:
                resetReplies();
                break;
            default:
                fetchReplies();
                break;
        }

        // Results queued while paused are applied here: successes mark replies read, and new leads
        // go to the top. Each queue is cleared afterwards so a later resume does not apply them
        // twice.
        workflow.repliesCallback = this;
        if (workflow.viewedReplies.size() > 0) {
            for (Reply reply : workflow.viewedReplies)
                markReplyRead(reply);
            workflow.viewedReplies.clear();
        }
        if (workflow.pendingReplies.size() > 0) {
            for (Reply reply : workflow.pendingReplies)
                prependReply(reply);
            workflow.pendingReplies.clear();
        }
        // These flags are read again on every resume, so the tap handler always uses current
        // values.
        canCall = com.welvozo.android.AppUtils.canCall(getActivity());
        canSms = com.welvozo.android.AppUtils.canSendSms(getActivity());
        canEmail = com.welvozo.android.AppUtils.canSendEmail(getActivity());

        // Registered last and undone in the pause step.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(replyReceiver,
            new IntentFilter("com.homeonthephone.android.intent.ACTION_NEW_PRE_LISTING_REPLY"));
    }

    public final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String listingId = intent.getStringExtra("listing");
            // Broadcasts for other listings are ignored; a missing "listing" extra counts as
            // another listing.
            if (listingId != null && listingId.equals(PreListingRepliesFragment.this.listingId)) {
                com.welvozo.android.AppUtils.clearNotification(PreListingRepliesFragment.this.getActivity(), 3);

                // Without a "replyId" extra the default -1 skips the fetch. It is also skipped
                // when the manager's user id or token is null or empty.
                int replyId = intent.getIntExtra("replyId", -1);
                if (replyId != -1) {
                    PreListingWorkflowFragment pl = PreListingRepliesFragment.this.workflow;
                    PreListingManager manager = pl.params;
                    RepliesFetchListener responseListener = new RepliesFetchListener(pl);
                    RepliesFetchErrorListener errorListener = new RepliesFetchErrorListener(pl);
                    String userId = manager.userId;
                    if (userId != null && !userId.equals("")) {
                        String authToken = manager.authToken;
                        if (authToken != null && !authToken.equals("")) {
                            // For listing "L1" and reply 42 this builds the base URL with
                            // ?listing=L1&replyid=42; the builder encodes the values.
                            String url = Uri.parse("https://api.realty-app.example/prelisting/replies").buildUpon()
                                .appendQueryParameter("listing", listingId)
                                .appendQueryParameter("replyid", Integer.toString(replyId)).build().toString();
                            AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.GET, url, null,
                                responseListener, errorListener);
                            request.userId = manager.userId;
                            request.authToken = manager.authToken;
                            request.setTag(manager.tag);
                            RequestManager.getInstance().add(request);
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_prelisting_replies, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = (ProgressBar)view.findViewById(R.id.content_progressbar);

        repliesList = (EmptyRecyclerView)view.findViewById(R.id.replies_list);
        repliesList.setHasFixedSize(true);
        repliesList.setEmptyView(view.findViewById(R.id.content_empty));
        repliesList.setNestedScrollingEnabled(true);
        LinearLayoutManager layoutManager = (LinearLayoutManager)repliesList.getLayoutManager();
        repliesList.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(repliesList.getContext(), layoutManager.getOrientation()));

        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setProgressBackgroundColorSchemeColor(
            getResources().getColor(R.color.surface));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchReplies();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.prelisting_reply, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same keys are read back in the create step; renaming a key on only one side loses
        // that value.
        outState.putParcelableArrayList("replyList", replies);
        outState.putInt("currentState", state);
        outState.putInt("replyCount", replyCount);
        outState.putInt("replyCountNew", newReplyCount);
        outState.putInt("currentItem", currentItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_refresh:
                refreshLayout.setRefreshing(true);
                fetchReplies();
                return true;
            default:
        }
        return false;
    }

    /**
     * The list, the counts and the adapter notify change only when the list holds items. The state
     * always drops to 1, and the empty view is hidden even when the list was already empty.
     */
    public void resetReplies() {
        if (replies.size() > 0) {
            replyCount = newReplyCount = 0;
            replies.clear();
            repliesAdapter.notifyDataSetChanged();
        }
        state = 1;
        repliesList.getEmptyView().setVisibility(View.GONE);
    }

    public final void fetchReplies() {
        // The list is cleared first because onRepliesLoaded only appends, so a reload would
        // otherwise duplicate rows.
        resetReplies();
        state = 2;
        replyFetcher.loadReplies(
            new RepliesResponseListener(this),
            new RepliesErrorListener(this),
            listingId
        );
    }

    /**
     * A null array, which the error paths pass, still hides the spinner, ends the refresh and sets
     * state 3.
     */
    public void onRepliesLoaded(JSONArray replies) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        refreshLayout.setRefreshing(false);

        if (replies != null)
        try {
            for (int i = 0; i < replies.length(); ++i) {
                Reply item = new Reply(replies.getJSONObject(i));
                ++replyCount;
                // A statusId of 0 counts as a new reply.
                if (item.statusId == 0)
                    ++newReplyCount;
                this.replies.add(item);
            }
        } catch (JSONException o_O) { }
        state = 3;
        repliesAdapter.notifyDataSetChanged();
    }

    public void markReplyRead(Reply reply) {
        // The lookup relies on Reply equality; a reply that is not in the list, or is read already,
        // changes nothing.
        if (replies.contains(reply) && replies.get(replies.indexOf(reply)).statusId == 0) {
            replies.get(replies.indexOf(reply)).statusId = 1;
            --newReplyCount;
            repliesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * New replies go to the top and are counted by the same rule as loaded ones.
     */
    public void prependReply(Reply reply) {
        ++replyCount;
        if (reply.statusId == 0)
            ++newReplyCount;
        replies.add(0, reply);
        repliesAdapter.notifyDataSetChanged();
    }

    public void onStatusMessage(int what, String status) {
    }

    public void onErrorResponse(com.android.volley.VolleyError error) {
    }

    public void onRequestError(com.android.volley.VolleyError error) {
    }

    public void onFailure(int code, String error) {
    }
}
