/*
 * Shows a list of leads by hosting a LeadListFragment whose arguments are copied from the
 * launching intent, which comes either from the search screen or from a notification action. The
 * fragment is created only when the fragment manager has none under its tag, so recreation keeps
 * the existing one. launchedFromNotification comes from the intent, then from saved state, and
 * decides whether up goes through AppUtils.navigateUpFromNotification or simply finishes. The two
 * error callbacks set errorShowing and onDismissed clears it, so only the first error reaches
 * errorHandler until the dialog is dismissed.
 */
package com.welvozo.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listing.LeadListFragment;
import app.common.ConfirmDialogFragment;
import app.common.ErrorHandler;

import com.android.volley.VolleyError;
import com.homeonthephone.android.R;

import java.util.Map;

public class LeadSearchResultsActivity extends AppCompatActivity implements ConfirmDialogFragment.DismissListener, ErrorHandler.ErrorListener {
    public Map<String, String> sessionData;
    public boolean launchedFromNotification;
    public boolean errorShowing = false;
    public ErrorHandler errorHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_search_results);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Read once here and reused by the session check in onResume.
        sessionData = AppUtils.getSessionManager().getSessionData();

        errorHandler = new ErrorHandler(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        launchedFromNotification = intent.getBooleanExtra("launchedFromNotification", false);

        // Clears the notification only when both the extra and the action match. getIntent returns
        // the same intent after recreation, so this runs again then.
        if (launchedFromNotification && action != null && action.equals("com.homeonthephone.android.intent.ACTION_NEW_LEAD_ACTIVITY")) {
            AppUtils.clearNotification(this, 7);
        }

        if (savedInstanceState != null) {
            // Saved state, when present, replaces the value just read from the intent.
            launchedFromNotification = savedInstanceState.getBoolean("launchedFromNotification", false);
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment leadListFragment = fm.findFragmentByTag("F_LeadList");
        if (leadListFragment == null) {
            Bundle bundle = new Bundle();

            // Only the new-lead-activity action puts currentTab, with value 2. Other launches
            // leave the key out.
            if (action != null && action.equals("com.homeonthephone.android.intent.ACTION_NEW_LEAD_ACTIVITY")) {
                bundle.putInt("currentTab", 2);
            }

            // Missing extras fall back to defaults: false, status -1, archiveStatus 0, mlsId 0,
            // and null for each string. The search screen sends the six dates, status and
            // archiveStatus, but not allowNewData, mlsId or listing.
            bundle.putBoolean("allowNewData", intent.getBooleanExtra("allowNewData", false));
            bundle.putInt("status", intent.getIntExtra("status", -1));
            bundle.putInt("archiveStatus", intent.getIntExtra("archiveStatus", 0));
            bundle.putString("startDate", intent.getStringExtra("startDate"));
            bundle.putString("endDate", intent.getStringExtra("endDate"));
            bundle.putString("activityStartDate", intent.getStringExtra("activityStartDate"));
            bundle.putString("activityEndDate", intent.getStringExtra("activityEndDate"));
            bundle.putString("nextContactStartDate", intent.getStringExtra("nextContactStartDate"));
            bundle.putString("nextContactEndDate", intent.getStringExtra("nextContactEndDate"));
            bundle.putInt("mlsId", intent.getIntExtra("mlsId", 0));
            bundle.putString("listing", intent.getStringExtra("listing"));

            FragmentTransaction ft = fm.beginTransaction();
            leadListFragment = new LeadListFragment();
            leadListFragment.setArguments(bundle);
            // Added under the tag looked up above
            ft.add(R.id.leadRootView, leadListFragment, "F_LeadList");
            ft.commit();
        }
    }

    @Override
    public void onServerError(int errorCode, String errorDescription) {
        // While one error is showing, later server or network errors are dropped.
        if (!errorShowing) {
            errorShowing = true;
            errorHandler.handleServerError(errorCode);
        }
    }

    @Override
    public void onNetworkError(VolleyError error) {
        if (!errorShowing) {
            errorShowing = true;
            errorHandler.handleNetworkError(error);
        }
    }

    @Override
    public void onDismissed() {
        errorShowing = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The flag restored in onCreate chooses between the notification helper and a plain
            // finish.
            if (launchedFromNotification) {
                AppUtils.navigateUpFromNotification(this);
            }
            else {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the session map read in onCreate, not a freshly read copy.
        AppUtils.checkSession(this, sessionData);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("launchedFromNotification", launchedFromNotification);
    }
}
