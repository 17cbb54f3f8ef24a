/*
 * Shows one client's name, address, phone and email, and lets the user call, text, email, archive
 * or reactivate that client. Archive and activate requests go through a ClientWorkflowFragment
 * that is kept by tag in the fragment manager. That workflow holds requestState while a request is
 * out and state once a request has finished. onResume reads those two values to show the spinner
 * again or to replay the finished outcome. onPause detaches the status callback and removes the
 * workflow when the activity is finishing. Progress and results reach the parent fragment, cast to
 * ClientDataFragment, only while that parent is a ClientHost.
 */
package app.listing;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.homeonthephone.android.R;

import app.common.ErrorHandler;
import app.common.MessageDialogFragment;
import app.model.client.ClientModel;
import app.listing.upload.ClientArchiveListener;
import app.listing.upload.ClientWorkflowFragment;
import app.listing.upload.ClientActivateListener;

/**
 * Fragment for displaying client data
 *
 */
public class ClientDataViewFragment extends Fragment
implements ClientWorkflowFragment.StatusCallback
{
	/**
	 * Taken in onCreate and used for the workflow lookup, the archive dialog and every removal
	 * transaction, so the workflow and the dialog live in this same manager.
	 */
	public FragmentManager fragmentManager;
	public ClientModel client;
	
	// UI
    public ProgressBar progressBar;
    public ImageButton callButton, smsButton, emailButton;
    /**
     * Device capabilities read in onActivityCreated; for a non-empty phone or email they decide
     * whether the matching buttons are shown.
     */
    public boolean hasTelephony, hasSms, hasEmail;
    public ErrorHandler errorReporter;
	
	// Workflow
	public ClientHost host;
	/**
	 * requestState equal to STATE_UNKNOWN means no request is pending; state holds the last
	 * finished outcome that onResume replays.
	 */
	public ClientWorkflowFragment workflow;
	
	// Detail data
    public TextView nameView, addressLine1View, addressLine2View, addressLine3View;
    public TextView mobileView, emailView;
    
	/**
	 * Empty marker interface; every use of host casts it further to ClientDataFragment.
	 */
	public interface ClientHost {
	}
	
    /**
     * Positive action of the archive confirmation, set on a new dialog and put back on a restored
     * one in onCreate. It reads client and workflow when clicked, so both must be set by then.
     */
    public DialogInterface.OnClickListener archiveListener = new DialogInterface.OnClickListener() {
        @Override
		public void onClick(DialogInterface dialog, int which) {
            showProgress();
            int clientId = client.id;
            // Request 2: archive; status 1 marks the client as archived
            workflow.requestState = 2;
            // The listeners are built on the workflow, not on this fragment, so they hold no
            // reference to this fragment.
            workflow.api.updateArchiveStatus(clientId, 1,
                    new ClientArchiveListener(workflow), workflow.createErrorListener());
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fragmentManager = getFragmentManager();
	    // Looked up or added by tag, so a recreated fragment gets the same workflow instance and
	    // its request state.
	    workflow = ClientWorkflowFragment.getOrAddFragment(fragmentManager, "WF_ClientDataManage_View");
	    
		Bundle args = getArguments();
		if (args == null) {
			// Arguments are required; onCreate fails fast rather than running with no client.
			throw new IllegalStateException("F_ClientDataView: no arguments set");
		}
		
		// A missing "client" key leaves client null; onCreate then skips the dialog step, but
		// later methods read client's fields directly and expect it to be set.
		client = (ClientModel) args.getParcelable("client");
		
	    if (client != null) {
            // Dialog listeners are plain fields that a recreated dialog does not keep, so one
            // restored by tag is given the archive listener again.
            if (client.archiveStatus != 1) {
    			MessageDialogFragment dialog = (MessageDialogFragment)
    					fragmentManager.findFragmentByTag("archiveClientDialog");
    			if (dialog != null) {
    				dialog.positiveListener = archiveListener;
    				dialog.negativeListener = null;
    			}
            }
	    }
	   
	    // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
	    // fragment.
	    setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_client_data_view, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		// The progress bar lives in the parent fragment's layout, so that parent view must already
		// exist when this view is created.
		Fragment fragment = getParentFragment();
		if (fragment == null || fragment.getView() == null)
			throw new IllegalStateException("F_ClientDataView: no parent fragment view");
		
		View parentView = fragment.getView();
		// Looked up in the parent's view rather than this fragment's own layout.
		progressBar = (ProgressBar) parentView.findViewById(R.id.background_progressbar);
			
		nameView = (TextView) view.findViewById(R.id.client_name);
		addressLine1View = (TextView) view.findViewById(R.id.client_address_1);
		addressLine2View = (TextView) view.findViewById(R.id.client_address_2);
		addressLine3View = (TextView) view.findViewById(R.id.client_address_3);
		mobileView = (TextView) view.findViewById(R.id.client_mobile_phone);
		emailView = (TextView) view.findViewById(R.id.client_email);

		callButton = (ImageButton) view.findViewById(R.id.buttonCall);
		// The handlers read client at tap time, so they use the values current when the button is
		// pressed.
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.welvozo.android.AppUtils.dial(getActivity(), client.mobilePhone);
			}
		});
		smsButton = (ImageButton) view.findViewById(R.id.buttonSms);
		smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.welvozo.android.AppUtils.sendSms(getActivity(), client.mobilePhone);
			}
		});
		emailButton = (ImageButton) view.findViewById(R.id.buttonEmail);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.welvozo.android.AppUtils.sendEmail(getActivity(), client.email);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here rather than in onCreate because it needs the activity; onRequestFailed
		// depends on it.
		errorReporter = new ErrorHandler(getActivity());
		
		hasTelephony = com.welvozo.android.AppUtils.canCall(getActivity());
		hasSms = com.welvozo.android.AppUtils.canSendSms(getActivity());
		hasEmail = com.welvozo.android.AppUtils.canSendEmail(getActivity());
		
		String nameText;
		// All client text fields must be non-null; an empty first and last name shows the
		// unknown-name text.
		if (client.firstName.equals("") &&
				client.lastName.equals("")) {
			nameText = getString(R.string.lead_name_unknown);
		} else {
			// Example: first name "Ann" with an empty last name still takes this branch, and both
			// values are passed to the name_concat format.
			nameText = String.format(getString(R.string.name_concat),
					client.firstName, client.lastName);
		}
		nameView.setText(nameText);
		
		if (!client.address1.equals("")) {
			addressLine1View.setText(client.address1);
		} else {
			addressLine1View.setVisibility(View.GONE);
		}
		if (!client.address2.equals("")) {
			addressLine2View.setText(client.address2);
		} else {
			addressLine2View.setVisibility(View.GONE);
		}
		// The city/state/zip line is hidden only when all three parts are empty.
		if (client.city.equals("") && client.state.equals("") &&
				client.zip.equals("")) {
			addressLine3View.setVisibility(View.GONE);
		} else {
			// All three parts go to the format even when one or two of them are empty.
			addressLine3View.setText(String.format(getString(R.string.city_state_zip_concat),
					client.city, client.state, client.zip));
		}
		
		// An empty phone hides the number and both the call and SMS buttons, whatever the device
		// supports.
		if (!client.mobilePhone.equals(""))
		{
			// The number is shown formatted, while the call and SMS handlers pass the raw
			// mobilePhone.
			mobileView.setText(com.welvozo.android.AppUtils.formatPhone(client.mobilePhone));
			if (hasTelephony) {
				callButton.setVisibility(View.VISIBLE);
			} else {
				callButton.setVisibility(View.GONE);
			}
			if (hasSms) {
				smsButton.setVisibility(View.VISIBLE);
			} else {
				smsButton.setVisibility(View.GONE);
			}
		}
		else
		{
			mobileView.setVisibility(View.GONE);
			callButton.setVisibility(View.GONE);
			smsButton.setVisibility(View.GONE);
		}
		
		if (!client.email.equals(""))
		{
			emailView.setText(client.email);
			if (hasEmail) {
				emailButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			emailView.setVisibility(View.GONE);
			emailButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	    // A parent that is not a ClientHost leaves host null, and every host use below is skipped.
	    try { host = (ClientHost) getParentFragment(); }
	    catch (ClassCastException e) { host = null; }

		// Set on resume and cleared on pause, so the workflow holds a reference to this fragment
		// only while it is resumed.
		workflow.statusCallback = this;
		
		// Any value other than -1 counts as a request still pending, so the spinner is shown again
		// after recreation.
		if (workflow.requestState != ClientWorkflowFragment.STATE_UNKNOWN)
		{
	        showProgress();
		}
		else
		{
			// Finished workflow state: 2 archived, 6 activated, 7 deleted
			switch (workflow.state)
			{
			case 2:
				// State 2 (archived) closes the screen with result 122 through dismissAndFinish.
				dismissAndFinish();
				break;
			case 6:
				// Activation keeps the screen open; onActivated updates the local client and
				// refreshes the host.
				onActivated();
				break;
			case 7:
				hideProgress();
				
				// Removing the workflow drops its finished delete state along with it.
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(workflow);
				transaction.commit();
				
		        if (host != null) {
	                ClientDataFragment fragment = (ClientDataFragment) host;
	                // Result code 124 is sent after a delete, 122 after an archive and 123 after
	                // an activation.
	                fragment.setResultAndExtras(124);
		            // Delete finishes the activity directly, while archive goes through
		            // finishWithResult.
		            Activity activity = fragment.getActivity();
		            if (activity != null)
			        	activity.finish();
		        }
				break;
			// -1 means nothing has finished, so nothing is replayed.
			case -1:
			default:
				break;
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
        // Cleared here so the paused fragment is not reached through the workflow.
        workflow.statusCallback = null;
        
        // Only the bar is hidden; requestState is kept, so the next onResume shows it again while
        // the request is still out.
        if (workflow.requestState != ClientWorkflowFragment.STATE_UNKNOWN)
        {
        	hideProgress();
        }
        // host is looked up again on every onResume.
        host = null;
        
        // The workflow is removed only when the activity is finishing, so it survives a
        // configuration change along with any pending request.
        if (getActivity() != null && getActivity().isFinishing()) {
        	FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(workflow);
			transaction.commit();
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.client_view, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Archive status: 0 active, 1 archived
		if (client.archiveStatus == 0) {
			menu.removeItem(R.id.menu_item_activate);
		}
        if (client.archiveStatus == 1) {
            menu.removeItem(R.id.menu_item_archive);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Activation runs at once; only archiving asks for confirmation.
        case R.id.menu_item_activate:
        {
        	// Example: a client with archiveStatus 1 offers only activate; this sends status 0,
        	// and once the request is done onActivated sets archiveStatus to 0 locally.
        	showProgress();
        	int clientId = client.id;
        	// Request 6: activate; status 0 marks the client as active
        	workflow.requestState = 6;
        	workflow.api.updateArchiveStatus(clientId, 0,
        			new ClientActivateListener(workflow), workflow.createErrorListener());
            return true;
        }
		case R.id.menu_item_archive:
		{
        	MessageDialogFragment dialog = (MessageDialogFragment)
        			fragmentManager.findFragmentByTag("archiveClientDialog");
	        // A dialog already held under this tag is reused, and its listeners are then the ones
	        // set in onCreate.
	        if (dialog == null) {
        		dialog = new MessageDialogFragment();
        		dialog.message = getString(R.string.client_archive_confirm);
	            dialog.positiveListener = archiveListener;
	            dialog.negativeListener = null;
	        }
        	dialog.show(fragmentManager, "archiveClientDialog");
            return true;
		}
		default:
            return false;
        }
	}

	/**
	 * The host is told before the bar is shown; hideProgress undoes the two steps in the reverse
	 * order.
	 */
	public final void showProgress() {
        // With no host, or a host without a callback, only the bar changes.
        if (host != null) {
            ClientDataFragment fragment = (ClientDataFragment) host;
            if (fragment.callback != null) {
                fragment.callback.setLoading(true);
            }
        }
	    progressBar.setVisibility(View.VISIBLE);
	}
	
	public final void hideProgress() {
		progressBar.setVisibility(View.GONE);
        if (host != null) {
            ClientDataFragment fragment = (ClientDataFragment) host;
            if (fragment.callback != null) {
                fragment.callback.setLoading(false);
            }
        }
	}
	
	/**
	 * Reached from onResume for state 2. It hides progress, drops the workflow and asks the host
	 * to finish with 122; without a host the workflow is still removed but nothing closes.
	 */
	public void dismissAndFinish() {
		hideProgress();
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.remove(workflow);
		transaction.commit();
		
        if (host != null) {
            ClientDataFragment fragment = (ClientDataFragment) host;
            fragment.finishWithResult(122);
        }
	}

	/**
	 * Reached from onResume for state 6; unlike the archive and delete paths, the workflow stays
	 * attached here.
	 */
	public void onActivated() {
		// Updating the local copy makes the next menu preparation offer archive instead of
		// activate.
		client.archiveStatus = 0;
		hideProgress();
        if (host != null) {
            ClientDataFragment fragment = (ClientDataFragment) host;
            fragment.setResultAndExtras(123);
            // The host redraws its client data and, if it has a callback, navigates back.
            fragment.showClientData();
            if (fragment.callback != null) {
                fragment.callback.onNavigateBack();
            }
        }
	}

	/**
	 * The failed state is passed on so the error handler can tell which request failed.
	 */
	public void onRequestFailed(int state, String message) {
		hideProgress();
	    // message is not used; only the state reaches the error handler.
	    errorReporter.handleServerError(state);
	}
}
