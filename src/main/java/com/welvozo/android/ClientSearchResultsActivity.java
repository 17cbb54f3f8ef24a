/*
 * Shows client search results in one list fragment built from the launching intent's search
 * extras, with up navigation, an add-client button and one error dialog at a time. onCreate clears
 * the matching notification when the screen was opened from one, restores the
 * launchedFromNotification flag after recreation, and adds the fragment only when the fragment
 * manager has none under the tag F_ClientList. Errors reported through onServerError and
 * onNetworkError reach errorHandler only while errorShowing is false, and onDismissed reopens that
 * gate. onResume checks the session captured in onCreate each time the screen returns.
 */
package com.welvozo.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.listing.ClientListFragment;
import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;
import com.android.volley.VolleyError;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.homeonthephone.android.R;

import java.util.Map;

public class ClientSearchResultsActivity extends AppCompatActivity
        implements ConfirmDialogFragment.DismissListener, ErrorHandler.ErrorListener {
    /**
     * Session map read once in onCreate and passed to AppUtils.checkSession on every resume.
     */
    public Map<String, String> sessionData;
    /**
     * True when the launching intent carried launchedFromNotification. After recreation it holds
     * the value written by onSaveInstanceState instead.
     */
    public boolean launchedFromNotification;
    public ErrorHandler errorHandler;
    /**
     * Set when an error is passed to errorHandler and cleared only by onDismissed. Any error that
     * arrives before the dialog is dismissed is dropped.
     */
    public boolean errorShowing = false;

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_client_search_results);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sessionData = AppUtils.getSessionManager().getSessionData();
        errorHandler = new ErrorHandler(this);

        Intent launchIntent = getIntent();
        String launchAction = launchIntent.getAction();
        launchedFromNotification = launchIntent.getBooleanExtra("launchedFromNotification", false);
        // Only notification launches that have an action clear anything. Each known action clears
        // the notification id paired with it, and an unknown action falls through the switch
        // without clearing.
        if (launchedFromNotification && launchAction != null) {
            switch (launchAction) {
                case "com.homeonthephone.android.intent.ACTION_NEW_CLIENT":
                    AppUtils.clearNotification(this, 10);
                    break;
                case "com.homeonthephone.android.intent.ACTION_CLIENT_INACTIVITY":
                    AppUtils.clearNotification(this, 24);
                    break;
                case "com.homeonthephone.android.intent.ACTION_CLIENT_NEVER_LOGIN":
                    AppUtils.clearNotification(this, 21);
                    break;
            }
        }

        // The saved value replaces the one just read from the intent, so up navigation behaves the
        // same after a rotation.
        if (savedState != null) {
            launchedFromNotification = savedState.getBoolean("launchedFromNotification", false);
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment clientListFragment = fm.findFragmentByTag("F_ClientList");
        // After recreation the fragment manager restores the existing fragment under F_ClientList,
        // so a new one is added only on first creation. Adding unconditionally would put a second
        // list fragment in clientRootView.
        if (clientListFragment == null) {
            Bundle fragmentArgs = new Bundle();
            // Each search extra is copied into the fragment arguments with its own default when
            // absent: false for allowNewData, 0 for status, -1 for glassIgloo and glassIglooLogin,
            // and null for each string extra.
            fragmentArgs.putBoolean("allowNewData", launchIntent.getBooleanExtra("allowNewData", false));
            fragmentArgs.putString("searchTerm", launchIntent.getStringExtra("searchTerm"));
            fragmentArgs.putInt("status", launchIntent.getIntExtra("status", 0));
            fragmentArgs.putInt("glassIgloo", launchIntent.getIntExtra("glassIgloo", -1));
            fragmentArgs.putInt("glassIglooLogin", launchIntent.getIntExtra("glassIglooLogin", -1));
            fragmentArgs.putString("startDate", launchIntent.getStringExtra("startDate"));
            fragmentArgs.putString("endDate", launchIntent.getStringExtra("endDate"));
            fragmentArgs.putString("activityStartDate", launchIntent.getStringExtra("activityStartDate"));
            fragmentArgs.putString("activityEndDate", launchIntent.getStringExtra("activityEndDate"));

            FragmentTransaction ft = fm.beginTransaction();
            clientListFragment = new ClientListFragment();
            clientListFragment.setArguments(fragmentArgs);
            ft.add(R.id.clientRootView, clientListFragment, "F_ClientList");
            ft.commit();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens ClientAddActivity as a result request with request code 5.
                Intent createClientIntent = new Intent(ClientSearchResultsActivity.this, ClientAddActivity.class);
                ClientSearchResultsActivity.this.startActivityForResult(createClientIntent, 5);
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outStateBundle) {
        super.onSaveInstanceState(outStateBundle);
        outStateBundle.putBoolean("launchedFromNotification", launchedFromNotification);
    }

    @Override
    public void onServerError(int responseCode, @NonNull String errorMessage) {
        if (!errorShowing) {
            // The flag is set before handing off, so a network error that arrives while a server
            // error dialog is open also finds the gate closed.
            errorShowing = true;
            errorHandler.handleServerError(responseCode);
        }
    }

    @Override
    public void onNetworkError(@NonNull VolleyError error) {
        if (! errorShowing) {
            errorShowing = true;
            errorHandler.handleNetworkError(error);
        }
    }

    @Override
    public void onDismissed() {
        // Reopens the gate that onServerError and onNetworkError check.
        errorShowing = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        if (menuItemId == android.R.id.home) {
            // When launched from a notification, up navigation is passed to AppUtils.navigateUpFromNotification instead of just
            // finishing.
            if (launchedFromNotification) {
                AppUtils.navigateUpFromNotification(this);
            } else {
                // Outside a notification launch, finishing simply returns to the activity below
                // this one.
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, using the map captured in onCreate rather than a
        // fresh session read.
        AppUtils.checkSession(this, sessionData);
    }
}
