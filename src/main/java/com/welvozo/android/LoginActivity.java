/*
 * Login screen: attemptLogin checks that both fields are filled, then sends the user id and pin
 * through the workflow fragment's account API, with response and error listeners built on that
 * fragment. The results come back through the LoginCallback methods, each of which first resets
 * the progress UI. Success, or an existing session found on resume, leads to navigateToDashboard.
 * While a request is busy, pausing hides the progress UI and resuming shows it again.
 */
package com.welvozo.android;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;
import app.listing.upload.LoginErrorListener;
import app.listing.upload.LoginWorkflowFragment;
import app.listing.upload.LoginResponseListener;
import com.android.volley.VolleyError;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. The in-flight request and its busy flag live on the LoginWorkflowFragment found by tag,
 * not on the activity. The activity re-registers as its callback in every onResume.
 */
public class LoginActivity extends AppCompatActivity implements LoginWorkflowFragment.LoginCallback {
	public TextInputLayout userIdWrapper;
	public EditText userIdField;
	public TextInputLayout passwordWrapper;
	public EditText passwordField;
	public Button loginButton;
	public LoginWorkflowFragment loginWorkflow;
	public ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained by tag before the layout is inflated, so loginWorkflow is set before any
		// listener can call attemptLogin.
		this.loginWorkflow = LoginWorkflowFragment.obtain(this.getSupportFragmentManager(), "WF_Login");
		this.setContentView(R.layout.activity_login);
		this.userIdWrapper = this.findViewById(R.id.loginUserIdWrap);
		this.userIdField = this.userIdWrapper.getEditText();
		this.passwordWrapper = this.findViewById(R.id.loginPasswordWrap);
		this.passwordField = this.passwordWrapper.getEditText();
		this.loginButton = this.findViewById(R.id.btnLogin);
		this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Log in on the keyboard's "done" action or a plain enter key
				boolean handled = false;
				if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_UNSPECIFIED) {
					LoginActivity.this.attemptLogin();
					handled = true;
				}
				// Returning false for other actions leaves them to the default handling.
				return handled;
			}
		});
		this.loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LoginActivity.this.attemptLogin();
			}
		});
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(this.getString(R.string.processing_login));
		this.progressDialog.setIndeterminate(false);
		// Not cancelable, so the user cannot dismiss it while a request is in flight.
		this.progressDialog.setCancelable(false);
	}

	public void attemptLogin() {
		String userId = this.userIdField.getText().toString();
		String pin = this.passwordField.getText().toString();
		boolean inputValid = true;
		// Previous errors are cleared first so a corrected field loses its message.
		this.userIdWrapper.setErrorEnabled(false);
		this.passwordWrapper.setErrorEnabled(false);
		// Both checks run, so both messages can show at once; whitespace-only input counts as
		// empty, but the untrimmed text is what gets sent, so " abc " keeps its spaces.
		if (userId.trim().length() == 0) {
			this.userIdWrapper.setError(this.getString(R.string.login_error_user_id));
			inputValid = false;
		}
		if (pin.trim().length() == 0) {
			this.passwordWrapper.setError(this.getString(R.string.login_error_pin));
			inputValid = false;
		}
		if (inputValid) {
			// busy is set before the request so a pause and resume during the call restore the
			// disabled button and the dialog.
			this.loginButton.setEnabled(false);
			this.progressDialog.show();
			this.loginWorkflow.busy = true;
			JSONObject credentials = new JSONObject();
			try {
				credentials.put("userid", userId);
				credentials.put("pin", pin);
			}
			catch (JSONException e) {
				// Keys are non-null constants, so put() cannot fail here
			}
			this.loginWorkflow.accountApi.login(credentials, new LoginResponseListener(this.loginWorkflow), new LoginErrorListener(this.loginWorkflow));
		}
	}

	@Override
	public void onSuccess() {
		this.hideProgress();
		this.navigateToDashboard();
	}

	@Override
	public void onFailure(int statusCode, String statusDesc) {
		this.hideProgress();
		int statusId;
		// Codes 4 and 7 both show the canceled-account message, and any code not listed, such as
		// 6, falls to the generic message. statusDesc is not used.
		switch(statusCode) {
			case 3:
				statusId = R.string.login_error_user_id_pin_mismatch;
				break;
			case 4:
			case 7:
				statusId = R.string.login_error_account_canceled;
				break;
			case 5:
				statusId = R.string.login_error_account_suspended;
				break;
			case 10:
				statusId = R.string.login_error_account_not_allowed;
				break;
			case 11:
				statusId = R.string.login_error_multiple_email;
				break;
			default:
				statusId = R.string.login_error_other;
		}
		ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
		dialogFragment.title = null;
		dialogFragment.message = this.getString(statusId);
		// No listeners, so the dialog only informs.
		dialogFragment.negativeListener = null;
		dialogFragment.positiveListener = null;
		dialogFragment.show(this.getSupportFragmentManager(), "alertDialog");
	}

	@Override
	public void onNetworkError(VolleyError error) {
		this.hideProgress();
		// A fresh ErrorHandler is made for each network error.
		new ErrorHandler(this).handleNetworkError(error);
	}

	@Override
	public void onServerError(int statusCode, String statusDesc) {
		this.hideProgress();
		ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
		dialogFragment.title = null;
		dialogFragment.message = this.getString(R.string.login_error_other);
		dialogFragment.negativeListener = null;
		dialogFragment.positiveListener = null;
		dialogFragment.show(this.getSupportFragmentManager(), "alertDialog");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed on pause; if a request is still busy, hideProgress also
		// re-enables the button, and onResume later disables it and shows the dialog again.
		if (this.progressDialog.isShowing())
			this.progressDialog.dismiss();
		if (this.loginWorkflow.busy)
			this.hideProgress();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A session that already exists, for example from a login that finished while paused,
		// skips the form.
		if (AppUtils.getSessionManager().isLoggedIn())
			this.navigateToDashboard();
		else {
			// Set before the busy check so a result arriving after this resume reaches this
			// instance.
			this.loginWorkflow.loginListener = this;
			if (this.loginWorkflow.busy) {
				this.loginButton.setEnabled(false);
				this.progressDialog.show();
			}
		}
	}

	public final void navigateToDashboard() {
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		// The workflow fragment is removed in the same step that leaves the login screen.
		transaction.remove(this.loginWorkflow);
		transaction.commit();
		Intent intent = new Intent(this, DashboardActivity.class);
		// In the case of deep linking, redirect to the router, which will handle it
		Uri deepLink = this.getIntent().getData();
		if (deepLink != null) {
			// The deep link URI is carried on the intent for DeepLinkActivity.
			intent.setClass(this, DeepLinkActivity.class);
			intent.setData(deepLink);
		}
		this.startActivity(intent);
		// Finishing keeps Back from returning to the login form.
		this.finish();
	}

	/**
	 * Only the UI is reset here. loginWorkflow.busy is left unchanged.
	 */
	public final void hideProgress() {
		if (this.progressDialog.isShowing())
			this.progressDialog.dismiss();
		this.loginButton.setEnabled(true);
	}
}
