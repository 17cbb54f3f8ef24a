/*
 * Loads one client from the server by numeric ID and shows it, keeping a `state` value that picks
 * what `onResume` redraws. The lifecycle runs `onCreate`, then `onViewCreated`, then
 * `onActivityCreated` before `onResume`. So the client ID, the view references, the session map
 * and the request parameters all exist before `loadClient` runs. `ClientResponseHandler` and
 * `ClientErrorHandler` write `state` and `client` back into this fragment and call
 * `showClientData`, `showNotFound` or `showRetry`. The rest of the client's fields go to a child
 * fragment.
 */
package app.listing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.AuthorizedJsonRequest;
import app.common.ErrorHandler;
import app.common.RequestManager;
import app.model.client.ClientActionApi;
import app.model.client.ClientModel;
import com.welvozo.android.AppUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Shows a client's data. The rest of the client's details are shown by
 * ClientDataViewFragment in a child fragment.
 *
 * The hosting activity may implement ClientCallback.
 */
public class ClientDataFragment extends Fragment implements ClientDataEditFragment.ClientEditHost,
        ClientDataViewFragment.ClientHost {

    /**
     * Built in `onActivityCreated`; both response handlers report server and network errors
     * through it.
     */
    public ErrorHandler errorReporter;
    /**
     * Holds one of the four STATE_ constants below. Any value other than found, not found or retry
     * makes `onResume` start a fresh load.
     */
    public int state = STATE_EMPTY;

    public String clientId;
    /**
     * Null until a successful response or a restored instance state supplies it.
     */
    public ClientModel client;

    public View progressContainer;
    public View contentContainer;
    public TextView emptyText;
    public Button refreshButton;
    public ProgressBar progressBar;

    public TextView archiveDateText;
    public View archiveDivider;

    public TextView clientIdText;

    public TextView lenderHeaderText;
    public TextView lenderNameText;

    public TextView agentHeaderText;
    public TextView agentNameText;

    public View contentDivider;

    public ClientCallback callback;

    /**
     * Session map read once in `onActivityCreated`. The keys used here are "userId", "authToken"
     * and "accountType".
     */
    public Map<String, String> session;
    /**
     * Built once per activity creation and reused by every `loadClient` call. Its tag is this
     * fragment, which `onDetach` relies on.
     */
    public ClientActionApi requestParams;

    public static final int STATE_EMPTY = 1;
    public static final int STATE_CLIENT_FOUND = 2;
    public static final int STATE_CLIENT_NOT_FOUND = 3;
    public static final int STATE_RETRY = 4;

    public interface ClientCallback {
        void onClientLoaded(ClientModel client);

        void setLoading(boolean isLoading);

        void onNavigateBack();

        void onRefreshRequested();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callback = null;
        // Drops queued requests tagged with this fragment, so a late response won't reach views of
        // a detached fragment.
        RequestManager.getInstance().cancelAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hosting activity may listen for client events.
        try {
            // If the activity does not implement the interface, the cast throws and `callback`
            // keeps its earlier value, which is null after `onDetach`.
            callback = (ClientCallback) getActivity();
        } catch (ClassCastException e) {
            // Do nothing without a callback.
        }

        // A found client is redrawn from memory. STATE_EMPTY also covers a request that was in
        // flight when the fragment was torn down, so it loads again.
        switch (state) {
            case STATE_CLIENT_FOUND:
                // No reason to reload the client data.
                showClientData();
                break;
            case STATE_CLIENT_NOT_FOUND:
                showNotFound();
                break;
            case STATE_RETRY:
                showRetry();
                break;
            default:
                // Show progress bar while downloading client data.
                loadClient();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the client ID from the arguments.
        Bundle args = getArguments();
        // The "clientId" argument is a string that `loadClient` later parses as an integer.
        clientId =  args != null ? args.getString("clientId") : "";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The client is null here unless a load has succeeded, so a restore in any other state
        // brings back a null client.
        savedInstanceState.putInt("currentState", state);
        savedInstanceState.putParcelable("client", client);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs the activity, which is why this setup lives here and not in `onCreate`.
        errorReporter = new ErrorHandler(getActivity());

        session = AppUtils.getSessionManager().getSessionData();
        ClientActionApi params = new ClientActionApi();
        params.username = session.get("userId");
        params.password = session.get("authToken");
        params.requestTag = this;
        requestParams = params;

        // Restored state overrides the default STATE_EMPTY. A restored STATE_CLIENT_FOUND lets
        // `onResume` skip the network.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("currentState");
            client = savedInstanceState.getParcelable("client");
        }

        // An empty client ID can't be found.
        if (clientId.equals("")) state = STATE_CLIENT_NOT_FOUND;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view references are read in `onViewCreated`, which runs right after this returns.
        View v = inflater.inflate(R.layout.fragment_client_data_manage, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get fixed view references.
        progressContainer = view.findViewById(R.id.progressContainer);
        contentContainer = view.findViewById(R.id.contentContainer);

        archiveDateText = (TextView) view.findViewById(R.id.client_archive_date);
        archiveDivider = view.findViewById(R.id.archiveDivider);
        contentDivider = view.findViewById(R.id.contentDivider);

        // Content views.
        progressBar = (ProgressBar) view.findViewById(R.id.content_progressbar);

        clientIdText = (TextView) view.findViewById(R.id.client_id);

        agentHeaderText = (TextView) view.findViewById(R.id.agent_header);
        agentNameText = (TextView) view.findViewById(R.id.client_agent_name);

        lenderHeaderText = (TextView) view.findViewById(R.id.lender_header);
        lenderNameText = (TextView) view.findViewById(R.id.client_lender_name);

        emptyText = (TextView) view.findViewById(R.id.content_empty);

        refreshButton = (Button) view.findViewById(R.id.refresh_button);
    }

    /**
     * Starts a load and returns before it finishes. The response or error handler later moves
     * `state` away from STATE_EMPTY.
     */
    public final void loadClient() {
        // Assume loading if this method is being executed.
        progressContainer.setVisibility(View.VISIBLE);
        // Marks the load as unfinished, so if the fragment is recreated before the answer arrives,
        // `onResume` sends the request again.
        state = STATE_EMPTY;

        // Send a request to load the client.
        ClientActionApi params = requestParams;
        // `clientId` must be decimal digits by this point. An empty ID never gets here from
        // `onResume`, because `onActivityCreated` marks it not found. The value is formatted back
        // with `Integer.toString`, so "007" is sent as 7.
        int id = Integer.valueOf(clientId);
        ClientResponseHandler responseHandler = new ClientResponseHandler(this);
        ClientErrorHandler errorHandler = new ClientErrorHandler(this);

        // The request is only sent with the user's credentials.
        String userId = params.username;
        // Unless both the user ID and the token are non-empty, nothing is sent and the load fails
        // at once.
        if (userId != null && !userId.equals("")) {
            String authToken = params.password;
            if (authToken != null && !authToken.equals("")) {
                // The ID goes in as a query parameter along with the fixed flag gi_stats=1.
                String url = Uri.parse("https://api.service.example/clients").buildUpon()
                        .appendQueryParameter("id", Integer.toString(id))
                        .appendQueryParameter("gi_stats", "1")
                        .build().toString();
                AuthorizedJsonRequest request =
                        new AuthorizedJsonRequest(Request.Method.GET, url, null, responseHandler, errorHandler);
                // Credentials ride on the request object itself, not in the URL.
                request.userId = params.username;
                request.authToken = params.password;
                // The tag comes from `requestParams` and is the same one `onDetach` cancels by.
                request.setTag(params.requestTag);
                RequestManager.getInstance().add(request);
            } else errorHandler.onErrorResponse(new AuthFailureError());
        } else errorHandler.onErrorResponse(new AuthFailureError());
    }

    /**
     * Needs a non-null `client` and the session map. Both handlers and `onResume` only call it
     * after `client` has been set.
     */
    public final void showClientData() {
        // Show archive date if one is listed.
        if (client.archiveStatus == 1) {
            // Starts from the server's text, so an unparsable date is shown as received. An empty
            // date fails to parse, stays "", and falls to the generic archived label.
            String date = client.archiveDate;
            try {
                // Expects date and time with a numeric zone offset, then rewrites it as
                // month/day/year without leading zeros.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                Date d = f.parse(client.archiveDate);
                f = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
                date = f.format(d);
            } catch (ParseException e) {
                // Use server response.
            }

            if (!date.equals("")) {
                archiveDateText.setText(String.format(getString(R.string.client_archive_date), date));
            } else {
                archiveDateText.setText(getString(R.string.client_archived));
            }
            archiveDateText.setVisibility(View.VISIBLE);
            archiveDivider.setVisibility(View.VISIBLE);
        } else {
            archiveDateText.setVisibility(View.GONE);
            archiveDivider.setVisibility(View.GONE);
        }

        // The client ID is not shown.
        clientIdText.setVisibility(View.GONE);

        // Show the agent controls if the user is a lender.
        if (session.get("accountType").equals("lender")) {
            // Lenders see the agent's name and agents see the lender's name. Any other account
            // type hides both blocks.
            if (!client.agentName.equals("")) {
                agentNameText.setText(client.agentName);
            } else {
                // Do not show agent name control if the client has no representative.
                agentHeaderText.setVisibility(View.GONE);
                agentNameText.setVisibility(View.GONE);
                // The divider is hidden only when the one name block this user would see is empty.
                contentDivider.setVisibility(View.GONE);
            }
        } else {
            agentHeaderText.setVisibility(View.GONE);
            agentNameText.setVisibility(View.GONE);
        }

        // Show the lender controls if the user is an agent.
        if (session.get("accountType").equals("agent")) {
            if (!client.lenderName.equals("")) {
                lenderNameText.setText(client.lenderName);
            } else {
                // Do not show lender name control if the client has no representative.
                lenderHeaderText.setVisibility(View.GONE);
                lenderNameText.setVisibility(View.GONE);
                contentDivider.setVisibility(View.GONE);
            }
        } else {
            lenderHeaderText.setVisibility(View.GONE);
            lenderNameText.setVisibility(View.GONE);
        }

        // Create the child fragment with the rest of the client data.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            // Only one child is added. When the child fragment manager already holds one in the
            // container, as after recreation or a second call, it is left alone.
            Fragment f = new ClientDataViewFragment();
            Bundle args = new Bundle();
            args.putParcelable("client", client);
            f.setArguments(args);

            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, f);
            fragmentTransaction.commit();
        }

        // End progress state.
        progressContainer.setVisibility(View.GONE);
        // The content is revealed only after the child transaction has been committed.
        contentContainer.setVisibility(View.VISIBLE);
    }

    public final void showNotFound() {
        // Only the spinner is hidden; the message then takes its place.
        progressBar.setVisibility(View.GONE);

        // Set empty text and display it.
        emptyText.setText(getString(R.string.client_client_not_found));
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from `onResume` in STATE_RETRY and from both handlers on failure. Each call sets a
     * new click listener.
     */
    public final void showRetry() {
        progressBar.setVisibility(View.GONE);

        //Retry button listener.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the button for the spinner before reloading, so the button can't be
                // pressed twice while `loadClient` resets `state` to STATE_EMPTY.
                refreshButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadClient();
            }
        });

        // Present button.
        refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the result first, then closes the activity. Both steps are skipped when the fragment
     * has no activity.
     */
    public final void finishWithResult(int result) {
        setResultAndExtras(result);

        if (getActivity() != null)
            getActivity().finish();
    }

    public final void setResultAndExtras(int result) {
        if (getActivity() != null) {
            // Reuses the activity's launching intent as the result data, adding the client's ID as
            // a string and the client itself. `client` must be non-null here.
            Intent data = getActivity().getIntent();
            data.putExtra("clientId", Integer.toString(client.id));
            data.putExtra("client", client);
            getActivity().setResult(result, data);
        }
    }
}
