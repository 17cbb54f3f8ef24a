/*
 * Collects a new client's name, address, phone and email in a form, checks the required fields
 * locally, and passes a JSON body to a ClientWorkflowFragment that performs the save. The activity
 * looks up the workflow fragment by tag in onCreate and attaches itself as addCallback in
 * onResume. It implements the ClientAddCallback methods onSaved, onError and onServerError; on
 * success it opens ClientManageActivity and finishes. While a request is running, the save button
 * is disabled and the progress bar is shown. If the add finished while the screen was away,
 * onResume jumps straight to the manage screen. Back and up both ask for confirmation before
 * leaving.
 */
package com.welvozo.android;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;
import app.common.MessageDialogFragment;
import app.lead.Lead;
import app.listing.upload.ClientWorkflowFragment;

import com.android.volley.VolleyError;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientAddActivity extends AppCompatActivity 
		implements ClientWorkflowFragment.ClientAddCallback {
	
	public ProgressBar progressBar;

    public TextInputLayout firstNameLayout;
    public EditText firstNameInput;
	public TextInputLayout lastNameLayout;
	public EditText lastNameInput;
    public TextInputLayout address1Layout;
    public EditText address1Input;
    public TextInputLayout address2Layout;
    public EditText address2Input;
    public Spinner stateSpinner;
    public TextInputLayout cityLayout;
    public EditText cityInput;
    public TextInputLayout zipLayout;
    public EditText zipInput;
	public TextInputLayout mobilePhoneLayout;
	public EditText mobilePhoneInput;
	public TextInputLayout emailLayout;
	public EditText emailInput;
	public SwitchCompat giCreateSwitch;
	public Button saveButton;
	
    /**
     * Parcelable extra "lead". When present it pre-fills the name, phone and email, and its leadId
     * is sent as "lead_id". ClientListActivity starts this screen without the extra, so the field
     * is null in that path.
     */
    public Lead lead;
    
    public FragmentManager fragmentManager;
    /**
     * Looked up under the tag "WF_ClientAdd" so the same fragment is reused after the activity is
     * recreated. Its requestState, state and clientId drive what onResume shows.
     */
    public ClientWorkflowFragment clientWorkflow;
    public ErrorHandler errorHandler;

    /**
     * The discard confirmation. It is looked up by tag in onCreate so that a dialog shown before
     * recreation gets discardListener attached again.
     */
    public ConfirmDialogFragment confirmDialog;

    /**
     * The parameter carries the client id, sent as the string extra "clientId". The clientWorkflow
     * fragment is removed before leaving, and this screen finishes so back does not return to the
     * form.
     */
    public final void openClientManage (int clientId) {
    	
		// The client now exists, so the workflow is removed here before leaving, along with the
		// finish below.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.remove (clientWorkflow);
		transaction.commit();

    	Intent intent = new Intent (this, ClientManageActivity.class);
    	intent.putExtra ("clientId", Integer.toString (clientId));
    	// addNextIntentWithParentStack puts the manage screen's declared parent activities beneath
    	// it. Up from the manage screen then leads to that parent rather than back to this form.
    	TaskStackBuilder upBuilder = TaskStackBuilder.create (this);
        upBuilder.addNextIntentWithParentStack (intent);
        upBuilder.startActivities();
        
        this.finish();
    }
    
    @Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

        fragmentManager = this.getSupportFragmentManager();

        errorHandler = new ErrorHandler (this);
        // The clientWorkflow is kept under the tag "WF_ClientAdd" and read again in onResume. onPause
        // removes it only when the activity is finishing.
        clientWorkflow = ClientWorkflowFragment.getOrAddFragment (fragmentManager, "WF_ClientAdd");

        // Uses the same tag as showCancelConfirmDialog, so the lookup finds a dialog that was open
        // when the activity was recreated.
        confirmDialog = (ConfirmDialogFragment) this.getSupportFragmentManager().findFragmentByTag ("addCancelConfirmDialog");
        if (confirmDialog != null) {
        	confirmDialog.positiveListener = discardListener;
        	confirmDialog.negativeListener = null;
        }
        
		setContentView (R.layout.activity_client_add);
		
        Toolbar toolbar = (Toolbar) findViewById (R.id.main_toolbar);
        this.setSupportActionBar (toolbar);
        
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled (true);

        progressBar = findViewById (R.id.main_progressbar);

        firstNameLayout = findViewById (R.id.client_first_name_wrap);
        firstNameInput = firstNameLayout.getEditText();
        lastNameLayout = findViewById (R.id.client_last_name_wrap);
        lastNameInput = lastNameLayout.getEditText();
        address1Layout = findViewById (R.id.client_address1_wrap);
        address1Input = address1Layout.getEditText();
        address2Layout = findViewById (R.id.client_address2_wrap);
        address2Input = address2Layout.getEditText();
        stateSpinner = findViewById (R.id.client_state);
        cityLayout = findViewById (R.id.client_city_wrap);
        cityInput = cityLayout.getEditText();
		zipLayout = findViewById (R.id.client_zip_wrap);
		zipInput = zipLayout.getEditText();
		mobilePhoneLayout = findViewById (R.id.client_mobile_phone_wrap);
		mobilePhoneInput = mobilePhoneLayout.getEditText();
		emailLayout = findViewById (R.id.client_email_wrap);
		emailInput = emailLayout.getEditText();
        giCreateSwitch = findViewById (R.id.client_glass_igloo_create);
		
		saveButton = findViewById (R.id.save_button);
        saveButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                submitForm();
            }
        });
		
        // Only the switch is restored by hand. If the key is missing, it defaults to checked.
        if (savedInstanceState != null) {
			giCreateSwitch.setChecked (savedInstanceState.getBoolean ("giCreate", true));
        }
        
        Intent intent = getIntent();
        lead = intent.getParcelableExtra ("lead");
        	
        // With a lead, the form starts from the lead's details. The phone passes through
        // AppUtils.formatPhone before display.
        if (lead != null) {
			firstNameInput.setText (lead.firstName);
			lastNameInput.setText (lead.lastName);
			mobilePhoneInput.setText (AppUtils.formatPhone (lead.mobilePhone));
			emailInput.setText (lead.email);
        }
	}
	  
	@Override
	public void onPause() {
		super.onPause();

        // -1: no request is running
        if (clientWorkflow.requestState != ClientWorkflowFragment.STATE_UNKNOWN)
            hideProgress();
        
        // The clientWorkflow is dropped only on a real finish, not on a pause for rotation or
        // backgrounding.
        if (this.isFinishing()) {
    		FragmentTransaction transaction = fragmentManager.beginTransaction();
    		transaction.remove (clientWorkflow);
    		transaction.commit();
        }
	}
	  
	@Override
	public void onResume() {
		super.onResume();
		
		AppUtils.checkSession (this);
		
        // Reattached on every resume so results reach the current activity instance after
        // recreation.
        clientWorkflow.addCallback = this;
        // A request still running restores the busy view that onPause cleared. If no request is
        // running but the workflow reached STATE_ADDED with a non-zero clientId, the save
        // completed while the screen was paused, so it goes straight to that client. For example,
        // rotating during a save that then succeeds with clientId 42 opens the manage screen for
        // 42.
        if (clientWorkflow.requestState != ClientWorkflowFragment.STATE_UNKNOWN) {
            saveButton.setEnabled (false);
            progressBar.setVisibility (View.VISIBLE);
        } else if (clientWorkflow.state == ClientWorkflowFragment.STATE_ADDED) {
        	if (clientWorkflow.clientId != 0)
        		openClientManage (clientWorkflow.clientId);
        }
	}
    
    /**
     * Undoes the busy view set in submitForm and onResume, re-enabling both the save button and
     * the menu save item.
     */
    public final void hideProgress() {
        progressBar.setVisibility (View.GONE);
        saveButton.setEnabled (true);
    }

	@Override
	public void onError (VolleyError error) {
		// Clears the busy view before the ErrorHandler reports the network failure, so the user
		// can retry.
		hideProgress();
		errorHandler.handleNetworkError (error);
	}

    @Override
    public void onSaved (int clientId) {
        hideProgress();
        openClientManage (clientId);
    }

	@Override
	public void onServerError (int errorId, String cause) {
		// Maps the error in two steps: the cause string becomes a small code, then the code
		// becomes a string resource plus a field error. For example, errorId 1 with cause
		// "InvalidZip" gives 7, then R.string.edit_error_zip is set on the zip field and shown in
		// a dialog. "NoValidFields" shows only the dialog. An unrecognised cause leaves -1 and
		// falls to client_edit_error_other.
		int messageId = -1;
		hideProgress();
		
		// Only error 1 is mapped to form messages; any other id goes to the error handler.
		if (errorId == 1) {
			switch (cause) {
			case "NoValidFields":
				messageId = 1;
				break;
			case "InvalidFirstName":
				messageId = 2;
				break;
			case "InvalidLastName":
				messageId = 3;
				break;
			case "InvalidAddress1":
				messageId = 4;
				break;
			case "InvalidCity":
				messageId = 5;
				break;
			case "InvalidState":
				messageId = 6;
				break;
			case "InvalidZip":
				messageId = 7;
				break;
			case "InvalidMobilePhone":
				messageId = 8;
				break;
			case "InvalidEmail":
				messageId = 9;
				break;
			case "InvalidContactMethod":
				messageId = 10;
			}
			
			switch (messageId) {
			case 1:
				messageId = R.string.data_error_no_valid_fields;
				break;
			case 2:
				messageId = R.string.lead_edit_error_first_name;
				firstNameLayout.setError (getString (messageId));
				break;
			case 3:
				messageId = R.string.lead_edit_error_last_name;
				lastNameLayout.setError (getString (messageId));
				break;
			case 4:
				messageId = R.string.edit_error_address;
				address1Layout.setError (getString (messageId));
				break;
			case 5:
				messageId = R.string.edit_error_city;
				cityLayout.setError (getString (messageId));
				break;
			// The spinner has no TextInputLayout, so the error is set on its selected item view,
			// cast to TextView.
			case 6:
				messageId = R.string.edit_error_state;
				((TextView) stateSpinner.getSelectedView()).setError (getString (messageId));
				break;
			case 7:
				messageId = R.string.edit_error_zip;
				zipLayout.setError (getString (messageId));
				break;
			case 8:
				messageId = R.string.lead_edit_error_mobile_phone;
                mobilePhoneLayout.setError (getString (R.string.lead_edit_error_mobile_phone));
				break;
			case 9:
                messageId = R.string.lead_edit_error_email;
                emailLayout.setError (getString (messageId));
				break;
			// A contact-method error marks both the phone and email fields, since either could
			// supply the contact.
			case 10:
				messageId = R.string.lead_edit_error_contact_method;
                mobilePhoneLayout.setError (getString (R.string.lead_edit_error_mobile_phone));
                emailLayout.setError (getString (R.string.lead_edit_error_email));
				break;
			default:
				messageId = R.string.client_edit_error_other;
			}

            // A dialog with no title or listeners repeats the message, so it is shown even when no
            // field carries an error.
            ConfirmDialogFragment alertDialog = new ConfirmDialogFragment();
            alertDialog.title = null;
            alertDialog.message = getString (messageId);
            alertDialog.negativeListener = null;
            alertDialog.positiveListener = null;
            alertDialog.show (getSupportFragmentManager(), "alertDialog");
		} else {
			errorHandler.handleServerError (errorId);
		}
	}
	
	/**
	 * The tag "addCancelConfirmDialog" is what onCreate searches for after recreation.
	 */
	public final void showCancelConfirmDialog() {
		confirmDialog = new ConfirmDialogFragment();
		confirmDialog.message = getString (R.string.discard_changes_confirm);
		confirmDialog.positiveListener = discardListener;
		confirmDialog.negativeListener = null;
		confirmDialog.show (getSupportFragmentManager(), "addCancelConfirmDialog");
	}
	
	/**
	 * Reads every field and clears the earlier errors. It requires first name, last name and email
	 * to be non-blank after trimming, then builds the JSON body. Optional fields are added only
	 * when non-blank but are sent untrimmed: a city of "   " is left out, while "Springfield " is
	 * sent with its trailing space.
	 */
	public final void submitForm() {
		
		boolean isValid = true;

        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String addr1 = address1Input.getText().toString();
        String addr2 = address2Input.getText().toString();
        String state = stateSpinner.getSelectedItem().toString();
        String city = cityInput.getText().toString();
        String zip = zipInput.getText().toString();
        String mobilePhone = mobilePhoneInput.getText().toString();
        String email = emailInput.getText().toString();
        
        // Disabling the error display clears messages left by an earlier submit or by
        // onServerError before the new checks run.
        firstNameLayout.setErrorEnabled (false);
        lastNameLayout.setErrorEnabled (false);
        address1Layout.setErrorEnabled (false);
        address2Layout.setErrorEnabled (false);
        cityLayout.setErrorEnabled (false);
        zipLayout.setErrorEnabled (false);
        mobilePhoneLayout.setErrorEnabled (false);
        emailLayout.setErrorEnabled (false);
        
        if (firstName.trim().length() == 0) {
        	isValid = false;
        	firstNameLayout.setError (getString (R.string.lead_edit_error_first_name));
        }
        
        if (lastName.trim().length() == 0) {
        	isValid = false;
        	lastNameLayout.setError (getString (R.string.lead_edit_error_last_name));
        }
        
        // Email is required here while the mobile phone is optional.
        if (email.trim().length() == 0) {
        	isValid = false;
        	emailLayout.setError (getString (R.string.lead_edit_error_email));
        }

        // All three checks run before this test, so every missing required field is marked in one
        // pass.
        if (isValid) {
    		JSONObject json = new JSONObject();
            try {
            	if (lead != null)
            		json.put ("lead_id", lead.leadId);
            	json.put ("first_name", firstName);
				json.put ("last_name", lastName);
           		if (addr1.trim().length() > 0)
					json.put ("address1", addr1);
           		if (addr2.trim().length() > 0)
					json.put ("address2", addr2);
           		if (city.trim().length() > 0)
					json.put ("city", city);
           		if (state.trim().length() > 0)
            		json.put ("state", state);
           		if (zip.trim().length() > 0)
					json.put ("zip", zip);
           		if (mobilePhone.trim().length() > 0)
					json.put ("mobile_phone", mobilePhone);
           		json.put ("email", email);
            	// The switch is sent as 1 when checked and 0 otherwise.
            	json.put ("gi_create", giCreateSwitch.isChecked() ? 1 : 0);
                
				// The button is disabled before the request starts. The menu save item checks this
				// state, so neither can submit a second time while the save is running.
				saveButton.setEnabled (false);
	            progressBar.setVisibility (View.VISIBLE);
	            
	            clientWorkflow.addClient (json);
			} catch (JSONException e) {}
        } else {
        	ConfirmDialogFragment alertDialog = new ConfirmDialogFragment();
        	alertDialog.title = null;
        	alertDialog.message = getString (R.string.error_form_details);
        	alertDialog.negativeListener = null;
        	alertDialog.positiveListener = null;
        	alertDialog.show (getSupportFragmentManager(), "alertDialog");
        }
	}
	
    /**
     * The confirm button finishes the activity. onPause then sees isFinishing and removes the
     * workflow fragment.
     */
    public DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener() {
        
        @Override  
        public void onClick (DialogInterface dialog, int which) {
        	finish();
        }
    };
	  
    @Override
    public void onBackPressed () {
        // Back always goes through the confirmation, so the form is never left without it.
        this.showCancelConfirmDialog();
    }
    
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate (R.menu.save, menu);
	    
		return super.onCreateOptionsMenu (menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	    
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	this.showCancelConfirmDialog();
	    	return true;
	    case R.id.menu_item_save:
	    	// The save button is disabled while a save is in flight; the menu item waits too.
	    	if (!saveButton.isEnabled()) return true;
	    	this.submitForm();
	        return true;
	    default:
	        return super.onOptionsItemSelected (item);
	    }
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		
		// Stores the switch state that onCreate reads back under the key "giCreate".
		outState.putBoolean ("giCreate", giCreateSwitch.isChecked());
	}
}
