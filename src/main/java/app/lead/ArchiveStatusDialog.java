package app.lead;

import com.welvozo.android.AppUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;
import app.listing.LeadDataFragment;
import app.listing.upload.LeadArchiveStatusErrorListener;
import app.listing.upload.LeadWorkflowFragment;
import app.listing.upload.LeadArchiveStatusListener;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.welvozo.android.MainApplication;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog to choose the new archive status to change a lead to.
 * <p/>
 * The listener must be a LeadDataFragment; choosing a status updates that fragment's lead.
 *
 */
public class ArchiveStatusDialog extends DialogFragment
{
	/**
	 * When set, this must be a LeadDataFragment, because the click handler casts it.
	 */
	public Listener listener;

	public interface Listener
	{
	}

	/**
	 * Where we are in the process of requesting statuses
	 */
	public int state;
	/**
	 * STATE_LOADING also covers "not yet requested". onResume sends the request in every state except
	 * LOADED and EMPTY.
	 */
	private static final int STATE_LOADING = 1;
	static final int STATE_LOADED = 2;
	static final int STATE_EMPTY = 3;
	/**
	 * The statuses to show in the dialog
	 */
	public ArrayList<LeadStatus> statuses;
	/**
	 * Raw status JSON
	 */
	public JSONArray statusJson = null;

	/**
	 * Credentials and tag used for the status request
	 */
	public LeadApi session;
	/**
	 * The dialog's list, used to show progress while we're loading
	 */
	public ListView listView;
	/**
	 * The view we added into the list to handle loading in order to be used later
	 */
	public View footerView;
	/**
	 * The adapter holding the statuses
	 */
	public LeadStatusAdapter adapter;

	@Override
	public void onPause()
	{
		super.onPause();

		// Clean up our request
		RequestManager.requestQueue.cancelAll(this);

		listener = null;
	}

	/**
	 * Prepare the dialog by inflating the UI
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreateDialog(savedInstanceState);

		// Get the dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Set up the basic dialog
		builder.setTitle(R.string.title_archive_reason);

		// Set the dialog's items to show, and set the behavior for clicks
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int position)
			{
				// Launch the appropriate request
                LeadStatus status = adapter.getItem(position);
                if (status == null)
                {
                    // No status at that position, ignore it
                    return;
                }

				// Without a listener there is nothing to update
				if (listener != null)
				{
					int statusId = status.id;

					// Show the progress indicator, then post the status update for the parent's lead
					LeadDataFragment parentFragment = (LeadDataFragment)listener;
					parentFragment.showProgress();
					LeadWorkflowFragment tracker = parentFragment.tracker;
					int leadId = parentFragment.lead.leadId;
					// This is set even when the credential checks below skip the request.
					tracker.pendingState = 2;
					LeadApi trackerSession = tracker.leadApi;
					LeadArchiveStatusListener responseListener = new LeadArchiveStatusListener(tracker);
					LeadArchiveStatusErrorListener errorListener = new LeadArchiveStatusErrorListener(tracker);
					String username = trackerSession.userId;
					// The update is posted only when both username and password are non-empty.
					if (username != null && !username.equals(""))
					{
						String password = trackerSession.authToken;
						if (password != null && !password.equals(""))
						{
							JSONObject body = new JSONObject();
							try
							{
								// Example body: {"id": 42, "archive_status": 3}. Responses go to
								// the tracker, not to this dialog.
								body.put("id", leadId);
								body.put("archive_status", statusId);
							}
							catch (JSONException ignore)
							{
								// Keys are fixed, so this can't happen
							}
							AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST, "https://api.crm.example/lead/update", body, responseListener, errorListener);
							request.userId = trackerSession.userId;
							request.authToken = trackerSession.authToken;
							request.setTag(trackerSession.requestTag);
							RequestManager.requestQueue.add(request);
						} else errorListener.onErrorResponse(new AuthFailureError());
					} else errorListener.onErrorResponse(new AuthFailureError());
				}

				// Nothing else to do, class will go away when we return
			}
		};
		// The adapter and click listener are placed on the controller params directly, so the
		// statuses become the dialog's list items.
		builder.setAdapter(adapter, clickListener);

		// Set the button text
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// We don't have to do anything besides close
			}
		});

		// Create the dialog now that the work is done
		return builder.create();
	}

	/**
	 * footerView must already have been added by onResume; this is only called after that.
	 */
	public final void showEmptyState()
	{
		// Hide the progress bar and show an empty message
		footerView.findViewById(R.id.content_progressbar).setVisibility(View.GONE);
		TextView emptyMessage = (TextView)footerView.findViewById(R.id.content_empty);
		emptyMessage.setText(getString(R.string.lead_no_archive_statuses_found));
		emptyMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on every start. LOADED does nothing, EMPTY shows the empty message without a request,
	 * and any other state fetches the statuses.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Launch our archive status request unless we already have statuses or know there are none
		if (state != STATE_LOADED)
		{
			if (state != STATE_EMPTY)
			{
				// Missing "userId" or "authToken" entries give null, and then no request is sent and
				// the error listener is called at once.
				Map<String, String> credentials = AppUtils.getSessionManager().getSessionData();
				LeadApi newSession = new LeadApi();
				newSession.userId = credentials.get("userId");
				newSession.authToken = credentials.get("authToken");
				newSession.requestTag = this;
				session = newSession;

				// Set up the progress indicator, no empty footer view in case we have results
				listView = ((AlertDialog) getDialog()).getListView();
				// A restart replaces the footer an earlier start added.
				listView.removeFooterView(footerView);
				footerView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_loading, listView, false);
				listView.addFooterView(footerView);
				// Before API 19 the adapter is set after adding the footer
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					listView.setAdapter(adapter);
				}
				// Set before sending, so a later start while this request is pending sends another
				// one.
				state = STATE_LOADING;
				StatusResponseListener responseListener = new StatusResponseListener(this);
				StatusErrorListener errorListener = new StatusErrorListener(this);
				String username = session.userId;
				if (username != null && !username.equals(""))
				{
					String password = session.authToken;
					if (password != null && !password.equals(""))
					{
						AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.GET, "https://api.crm.example/lead-archive-statuses", null, responseListener, errorListener);
						request.userId = session.userId;
						request.authToken = session.authToken;
						request.setTag(session.requestTag);
						RequestManager.requestQueue.add(request);
					} else errorListener.onErrorResponse(new AuthFailureError());
				} else errorListener.onErrorResponse(new AuthFailureError());
			}
			else
			{
				// We already got no statuses, so set the progess indicator and just show the empty state
				listView = ((AlertDialog) getDialog()).getListView();
				// A restart replaces the footer an earlier start added.
				listView.removeFooterView(footerView);
				footerView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_loading, listView, false);
				listView.addFooterView(footerView);
				// Before API 19 the adapter is set after adding the footer
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					listView.setAdapter(adapter);
				}
				showEmptyState();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// Restoring keeps a fetched or empty result across recreation without a new request.
			statuses = savedInstanceState.getParcelableArrayList("statusList");
			state = savedInstanceState.getInt("currentState");
		}
		else
		{
			// If we already have the statuses stored in the static object, just use those, otherwise they get fetched
			statuses = MainApplication.leadStatuses;
			state = statuses.size() == 0 ? STATE_LOADING : STATE_LOADED;
		}

		// Set up the adapter for our list
		adapter = new LeadStatusAdapter(getContext(), statuses);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved so that a recreated dialog in LOADED or EMPTY state skips the request.
		outState.putParcelableArrayList("statusList", statuses);
		outState.putInt("currentState", state);
	}
}
