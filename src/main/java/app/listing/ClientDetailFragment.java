/*
 * Shows one client's account state and listing statistics from the ClientModel in the "client"
 * argument, and starts the account actions: create, disable and password reset. Each action puts a
 * code in presenter.requestState before its request goes out. The result and error listeners are
 * built around presenter, and presenter.accountCallback points at this fragment only between
 * onResume() and onPause(). On resume, presenter.requestState and presenter.state either bring
 * back the spinner or apply an outcome that was recorded while the fragment was paused.
 * renderClientInfo() redraws the views from clientModel after each change, and
 * onPrepareOptionsMenu(Menu) applies the same archive-and-account test to the menu.
 */
package app.listing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.common.AuthorizedJsonRequest;
import app.common.ErrorHandler;
import app.common.RequestManager;
import app.model.client.ClientActionApi;
import app.model.client.ClientModel;
import app.listing.upload.ClientAccountCreateListener;
import app.listing.upload.ClientAccountDisableListener;
import app.listing.upload.ClientAccountErrorListener;
import app.listing.upload.ClientWorkflowFragment;
import app.listing.upload.ClientPasswordResetListener;

import com.welvozo.android.ListingSearchResultsActivity;
import com.homeonthephone.android.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one client's account and listing statistics. Account actions run through the
 * ClientWorkflowFragment held in presenter. The presenter keeps the state of an action: pendingAction is
 * -1 when nothing is in flight, and lastResult is -1 when there is no outcome yet. That lets onResume()
 * replay an outcome that arrived while this fragment was not attached.
 */
public class ClientDetailFragment extends Fragment implements
        ClientWorkflowFragment.AccountCallback {
    public ProgressBar progressBar;

    public View noAccountContainer;
    public View accountInfoContainer;
    public View activityContainer;
    public TextView usernameView;
    public TextView activityDateView;

    public Button createAccountButton;

    public TextView savedSearchesValue;
    public TextView favoriteValue;
    public TextView ignoredValue;
    public TextView viewedLabel;
    public TextView viewedValue;

    /**
     * The manager that presenter was taken from in onCreate(). It is kept so that onPause()
     * removes presenter from that same manager when the activity finishes.
     */
    public androidx.fragment.app.FragmentManager fragmentManager;
    /**
     * Workflow fragment that holds action state across pauses. requestState is -1 when no action
     * is pending and is only compared with -1 here. state holds the last outcome code: 9 for
     * created, 10 for disabled, 11 for password reset sent. api sends the requests.
     */
    public ClientWorkflowFragment presenter;
    /**
     * Parcelable read in onCreate(). Account results change account.hasAccount in place, and every
     * render reads it back, so the view follows the last outcome.
     */
    public ClientModel clientModel;
    /**
     * Built in onActivityCreated(Bundle); showMessage() hands server status codes to it.
     */
    public ErrorHandler helper;

    /**
     * Implemented by the parent fragment, which onResume() casts getParentFragment() to. The
     * saved-searches tile calls openClient with clientModel.id.
     */
    public interface ClientDetailListener {
        void openClient(int clientId);
    }

    /**
     * Null from onPause() until onResume(), and also when the parent is of another type; every use
     * checks for null first. The progress and result paths also cast it to ClientManageFragment to
     * reach that fragment's ManageListener.
     */
    public ClientDetailListener   listener;

    @Override
    public void onPause() {
        super.onPause();

        // Detached so that presenter stops calling back into a paused fragment. onResume()
        // reattaches it and then looks at presenter.state.
        presenter.accountCallback = null;
        if (presenter.requestState != -1) {
            // This runs before listener is cleared, so the host still receives
            // setActivityBusy(false). If the request is still pending at resume, onResume() shows
            // progress again.
            hideProgress();
        }
        listener = null;
        // Only when getActivity() reports isFinishing() is the presenter removed. On any other pause it
        // stays in fragmentManager, so a pending action and its outcome are still there when onResume()
        // runs.
        if (getActivity() != null && getActivity().isFinishing()) {
            androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(presenter);
            ft.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Render runs before the outcome switch, so stored data is on screen at once; branches 9
        // and 10 change hasAccount and render a second time.
        renderClientInfo();

        try {
            // A null parent casts to null without error. A parent of another type throws
            // ClassCastException, and the catch leaves listener null.
            listener = (ClientDetailListener) getParentFragment();
        } catch (ClassCastException e) {
            listener = null;
        }

        // Reattached so that AccountCallback results reach this fragment until the next onPause().
        presenter.accountCallback = this;

        // A pending request wins: only the spinner comes back, and no outcome in presenter.state
        // is applied while requestState is not -1.
        if (presenter.requestState != -1)
            showProgress();
        else if (presenter.state != -1)
        {
            switch (presenter.state) {
                case 11:
                    hideProgress();
                    if (listener != null) {
                        // The parent is taken to be a ClientManageFragment; its own ManageListener
                        // shows the password-reset notice.
                        ClientManageFragment.ManageListener callbacks = ((ClientManageFragment) listener).listener;
                        if (callbacks != null)
                            callbacks.showPasswordResetSent();
                    }
                    break;
                case 10: // account disabled
                    clientModel.account.hasAccount = false;
                    renderClientInfo();

                    hideProgress();
                    break;
                case 9: // account created
                    clientModel.account.hasAccount = true;
                    renderClientInfo();
                    // Re-enables the create button that its click handler disabled when the
                    // request started.
                    createAccountButton.setEnabled(true);
                    hideProgress();
                    break;
            }
        }
    }

    /**
     * Hides the spinner and clears the host's busy flag. The host step is skipped when listener or
     * its ManageListener is null, for example while paused.
     */
    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
        if (listener != null) {
            ClientManageFragment.ManageListener callbacks = ((ClientManageFragment) listener).listener;
            if (callbacks != null)
                callbacks.setActivityBusy(false);
        }
    }

    /**
     * Same effect as the lastResult 11 branch in onResume(): stop the spinner, then tell the host the
     * action completed.
     */
    public void finishLoading() {
        hideProgress();
        if (listener != null) {
            ClientManageFragment.ManageListener callbacks = ((ClientManageFragment) listener).listener;
            if (callbacks != null)
                callbacks.showPasswordResetSent();
        }
    }

    /**
     * Mirror of hideProgress(): the host is marked busy first, then the spinner appears.
     */
    public final void showProgress() {
        if (listener != null) {
            ClientManageFragment.ManageListener callbacks = ((ClientManageFragment) listener).listener;
            if (callbacks != null)
                callbacks.setActivityBusy(true);
        }

        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ErrorHandler takes the activity, so it is created once the activity exists.
        helper = new ErrorHandler(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getFragmentManager();
        // Presenter lives in fragmentManager under a fixed tag, not inside this fragment, so its
        // request and outcome state survive this fragment's pause and resume.
        presenter = ClientWorkflowFragment.getOrAddFragment(fragmentManager, "WF_ClientActivity");
        // Missing arguments fail here with a clear message. The "client" parcelable is required by
        // every method below.
        if (getArguments() == null)
            throw new IllegalStateException(
                    "F_ClientActivity: no arguments set");

        clientModel = getArguments().getParcelable("client");

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // pendingAction is set before the request starts, so a pause mid-request shows progress
        // again in onResume(). Disabling passes 0 to updateAccount, and account creation passes 1.
        if (itemId == R.id.menu_item_disable_account) {
            // Progress and the pending code are set before the request is sent, so a pause during
            // the request brings the spinner back on resume.
            showProgress();
            presenter.requestState = 10;
            presenter.api.updateGiAccount(clientModel.id, 0,
                    new ClientAccountDisableListener(presenter), new ClientAccountErrorListener(presenter));
            return true;
        } else if (itemId == R.id.menu_item_password_reset) {
            showProgress();
            presenter.requestState = 10;

            ClientActionApi api = presenter.api;
            ClientPasswordResetListener responseListener = new ClientPasswordResetListener(presenter);
            ClientAccountErrorListener errorListener = new ClientAccountErrorListener(presenter);
            // only sent when credentials are present; without them the action fails at once
            if (api.username != null && !api.username.equals("")
                    && api.password != null && !api.password.equals("")) {
                // For client 42 the body is {"id":42,"action":"password-reset"}, sent as a POST
                // with the credentials below.
                JSONObject body = new JSONObject();
                try {
                    body.put("id", clientModel.id);
                    body.put("action", "password-reset");
                } catch (JSONException ignored) {
                }

                AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST,
                        "https://api.listings-demo.example/client/gi-account-action",
                        body, responseListener, errorListener);
                // These are the credentials that the check above required to be non-empty.
                request.userId = api.username;
                request.authToken = api.password;
                // Shares api's request tag, so cancelling by that tag also covers this request.
                request.setTag(api.requestTag);
                RequestManager.getInstance().add(request);
            } else errorListener.onErrorResponse(new AuthFailureError());
            return true;
        }

        // Ids other than the two account items are left for other handlers.
        return false;
    }

    /**
     * AccountCallback result for disabling; it makes the same updates as the state 10 branch of
     * onResume().
     */
    public void onAccountDisabled() {
        // account disabled
        clientModel.account.hasAccount = false;
        renderClientInfo();

        hideProgress();
    }

    /**
     * AccountCallback result for creation; it matches the state 9 branch of onResume(), including
     * re-enabling the create button.
     */
    public void onAccountEnabled() {
        clientModel.account.hasAccount = true;
        renderClientInfo();
        createAccountButton.setEnabled(true);
        hideProgress();
    }

    /**
     * Account details appear only when status is 0 and an account exists. The same condition
     * drives the menu in onPrepareOptionsMenu(Menu). A nonzero status hides the create button entirely; status 0
     * without an account shows it enabled.
     */
    public void renderClientInfo() {
        SimpleDateFormat df;
        // uses current locale
        if (clientModel.archiveStatus == 0 && clientModel.account.hasAccount) {
            // Account details replace the no-account panel only for an unarchived client that has
            // an account.
            noAccountContainer.setVisibility(View.GONE);

            accountInfoContainer.setVisibility(View.VISIBLE);
            activityContainer.setVisibility(View.VISIBLE);

            usernameView.setText(clientModel.account.username);

            String userDate = clientModel.account.lastActivityDate;
            // An empty lastActivityDate shows the "never" string. A value that fails to parse is
            // shown raw, because the ParseException leaves userDate unchanged.
            if (!userDate.equals("")) {
                try {
                    // Expects a numeric offset, as in "2019-03-05T14:30:00+0000". The parsed
                    // instant is formatted in the device's time zone.
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                    Date date = df.parse(clientModel.account.lastActivityDate);
                    // Dates before the value from com.welvozo.android.AppUtils.startOfYear() include the year (M/d/yyyy); later
                    // ones show only month and day (MMM d).
                    if (date.before(com.welvozo.android.AppUtils.startOfYear()))
                        df = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
                    else
                        df = new SimpleDateFormat("MMM d", Locale.getDefault());

                    // The date above becomes "3/5/2019" when it falls before startOfYear(), and
                    // "Mar 5" otherwise, with month names in the default locale.
                    userDate = df.format(date);
                } catch (ParseException ignored) {
                }
            } else
                userDate = getString(R.string.never);

            activityDateView.setText(userDate);
        } else {
            noAccountContainer.setVisibility(View.VISIBLE);
            // A nonzero archiveStatus shows the no-account panel but hides the create button.
            // Status 0 without an account offers creation.
            if (clientModel.archiveStatus != 0) {
                createAccountButton.setEnabled(false);
                createAccountButton.setVisibility(View.GONE);
            } else {
                createAccountButton.setVisibility(View.VISIBLE);
                createAccountButton.setEnabled(true);
            }

            accountInfoContainer.setVisibility(View.GONE);
            activityContainer.setVisibility(View.GONE);
        }

        // The viewed-since label is filled whatever the account state. An empty or unparseable
        // value goes into the label unchanged.
        String viewedDate = clientModel.account.viewedSinceDate;
        try {
            // Date-only input such as "2019-03-05", then the same year rule as the activity date
            // chooses M/d/yyyy or MMM d.
            df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = df.parse(clientModel.account.viewedSinceDate);
            if (date.before(com.welvozo.android.AppUtils.startOfYear()))
                df = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
            else
                df = new SimpleDateFormat("MMM d", Locale.getDefault());

            viewedDate = df.format(date);
        } catch (ParseException ignored) {
        }

        // The resource string is used as a format whose only argument is the viewed date.
        viewedLabel.setText(String.format(
                getString(R.string.client_viewed_listings),
                viewedDate)
        );

        // Counts go through %d with the default locale, so digits follow the device's number
        // format.
        savedSearchesValue.setText(String.format(Locale.getDefault(), "%d",
                clientModel.account.savedSearchCount));
        favoriteValue.setText(String.format(Locale.getDefault(), "%d",
                clientModel.account.favoriteListingCount));
        ignoredValue.setText(String.format(Locale.getDefault(), "%d",
                clientModel.account.ignoredListingCount));
        viewedValue.setText(String.format(Locale.getDefault(), "%d",
                clientModel.account.viewedListingCount));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework.
        return inflater.inflate(R.layout.fragment_client_activity_view, container, false);
    }

    /**
     * Failure handling: clears the busy state, re-enables the create button that a create request
     * disabled, and lets helper react to statusCode.
     */
    public void showMessage(int statusCode, String responseString) {
        hideProgress();
        createAccountButton.setEnabled(true);

        helper.handleServerError(statusCode);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both account items are removed unless the client is unarchived and has an account, the
        // same test renderClientInfo() uses to show account details.
        if (clientModel.archiveStatus != 0 || !clientModel.account.hasAccount) {
            menu.removeItem(R.id.menu_item_password_reset);
            menu.removeItem(R.id.menu_item_disable_account);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.client_activity, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = (ProgressBar) view.findViewById(R.id.background_progressbar);

        noAccountContainer = view.findViewById(R.id.noAccountContainer);
        accountInfoContainer = view.findViewById(R.id.accountInfoContainer);
        activityContainer = view.findViewById(R.id.activityContainer);
        usernameView = (TextView) view.findViewById(R.id.username);
        activityDateView = (TextView) view.findViewById(R.id.activity_date);

        // The statistics tiles get click handlers only when accountNumber is non-empty; otherwise
        // they show counts only.
        if (!clientModel.accountNumber.equals("")) {
            // wire clicks for statistics

            View clickView;
            clickView = view.findViewById(R.id.listing_count_saved_search_container);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener is checked at tap time, so taps while paused, or with an unsuitable
                    // parent, do nothing.
                    if (listener != null)
                        listener.openClient(clientModel.id);
                }
            });

            clickView = view.findViewById(R.id.listing_count_favorite_container);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ListingSearchResultsActivity.class);
                    intent.putExtra("clientId", clientModel.id);
                    // Three tiles open the same results screen for this client; here the
                    // favoritesOnly extra selects the subset.
                    intent.putExtra("favoritesOnly", 1);
                    startActivity(intent);
                }
            });
            clickView = view.findViewById(R.id.listing_count_ignored_container);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ListingSearchResultsActivity.class);
                    intent.putExtra("clientId", clientModel.id);
                    // Same as the favorites tile, except that it passes ignoredOnly instead of
                    // favoritesOnly.
                    intent.putExtra("ignoredOnly", 1);
                    startActivity(intent);
                }
            });
            clickView = view.findViewById(R.id.listing_count_viewed_container);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ListingSearchResultsActivity.class);
                    intent.putExtra("clientId", clientModel.id);
                    // Passes the raw viewedSinceDate string, not the formatted text shown in the
                    // label.
                    intent.putExtra("clientViewDate", clientModel.account.viewedSinceDate);
                    startActivity(intent);
                }
            });
        }

        savedSearchesValue = (TextView) view.findViewById(R.id.listing_count_saved_searches_value);
        favoriteValue = (TextView) view.findViewById(R.id.listing_count_favorite_value);
        ignoredValue = (TextView) view.findViewById(R.id.listing_count_ignored_value);
        viewedLabel = (TextView) view.findViewById(R.id.listing_count_viewed_label);
        viewedValue = (TextView) view.findViewById(R.id.listing_count_viewed_value);

        createAccountButton = (Button) view.findViewById(R.id.btnCreateAccount);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so that repeat taps cannot send more requests. It is enabled
                // again by onAccountEnabled(), by the state 9 branch of onResume() and by
                // showMessage().
                createAccountButton.setEnabled(false);
                showProgress();

                // Code 9 marks a create request as pending. updateGiAccount gets 1 here, where the
                // disable menu item passes 0.
                presenter.requestState = 9;
                presenter.api.updateGiAccount(clientModel.id, 1,
                        new ClientAccountCreateListener(presenter), new ClientAccountErrorListener(presenter));
            }
        });
    }
}
