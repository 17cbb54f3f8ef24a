/*
 * Shows the client list screen with a navigation drawer, a ClientListFragment added under the tag
 * "F_ClientList", a floating button that opens ClientAddActivity, and a search menu item. Network
 * and server errors reported through ErrorHandler.ErrorListener go to the ErrorHandler. The
 * errorShowing flag lets only one error through until ConfirmDialogFragment reports dismissal.
 * Session data is read in onCreate and onResume, and refreshed when either of two local broadcasts
 * arrives. The receiver is registered in onResume and unregistered in onPause.
 */
package com.welvozo.android;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.listing.ClientListFragment;
import app.common.DrawerNavigationListener;
import app.common.ErrorHandler;
import app.common.ConfirmDialogFragment;

import com.android.volley.VolleyError;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.homeonthephone.android.R;

import java.util.Map;

public class ClientListActivity extends AppCompatActivity 
		implements ConfirmDialogFragment.DismissListener, ErrorHandler.ErrorListener {

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Session values used to fill the drawer header. They are replaced in onCreate, on every
     * resume and on each received broadcast.
     */
    public Map<String,String> sessionData;
    
	public ErrorHandler errorHandler;
	/**
	 * Set when an error is passed to the ErrorHandler and cleared in onDismissed, so a burst of
	 * failures produces one message instead of a stack of them.
	 */
	public boolean errorShowing = false;

	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate (savedInstanceState);
		
		setContentView (R.layout.activity_clients_list);

        Toolbar toolbar = (Toolbar) findViewById (R.id.main_toolbar);
        this.setSupportActionBar (toolbar);

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // The menu icon replaces the up arrow, and the home action opens the drawer instead of
            // navigating up.
            actionBar.setHomeAsUpIndicator (R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled (true);
        }

        sessionData = AppUtils.getSessionManager().getSessionData();

		this.errorHandler = new ErrorHandler (this);
		
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // After recreation the fragment manager already holds the restored list fragment. The tag
        // lookup prevents adding a second copy.
        if (fragmentManager.findFragmentByTag ("F_ClientList") == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add (R.id.clientRootView, new ClientListFragment(), "F_ClientList");
            transaction.commit();
        }
        
        FloatingActionButton fab = findViewById (R.id.fab);
        fab.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                Intent intent = new Intent (ClientListActivity.this, ClientAddActivity.class);
                // The add screen is started for a result with request code 5.
                startActivityForResult (intent, 5);
            }
        });
        
        this.drawerLayout = findViewById (R.id.drawer_layout);

        this.navigationView = findViewById (R.id.navigationView);
        this.navigationView.setNavigationItemSelectedListener (
                new DrawerNavigationListener (this, this.drawerLayout));
        AppUtils.fillDrawerHeader (this.navigationView, sessionData);
	}

	@Override
	public void onServerError (int errorCode, String message) {
		// Later errors are dropped until onDismissed clears the flag.
		if (!errorShowing) {
			errorShowing = true;
			this.errorHandler.handleServerError (errorCode);
		}
		
	}

	@Override
	public void onNetworkError (VolleyError error) {
		if (!errorShowing) {
			errorShowing = true;
			this.errorHandler.handleNetworkError (error);
		}
	}

	@Override
	public void onDismissed() {
		errorShowing = false;
	}
	
	@Override
	public void onBackPressed() {
		// With the drawer open, back only closes it; otherwise normal back handling applies.
		if (this.drawerLayout.isDrawerOpen (GravityCompat.START))
            this.drawerLayout.closeDrawers();
        else
        	super.onBackPressed();
	}
	  
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate (R.menu.search, menu);
	    
		return super.onCreateOptionsMenu (menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	drawerLayout.openDrawer (GravityCompat.START);
	        return true;
	    case R.id.menu_item_search:
	    	Intent intent = new Intent (this, ClientSearchActivity.class);
	    	startActivity (intent);
	        return true;
	    default:
	        return super.onOptionsItemSelected (item);
	    }
	}
	
    /**
     * Reloads the session data and redraws the drawer on the two actions registered in onResume.
     */
    public final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
        	
        	// The drawer header is rebuilt from fresh session data each time account data or the
        	// photo changes.
        	sessionData = AppUtils.getSessionManager().getSessionData();
            AppUtils.fillDrawerHeader (navigationView, sessionData);
        }
    };

    @Override
    public void onPause() {
    	super.onPause();

    	try {
    		// Any exception from unregistering is caught and ignored, so pausing continues.
    		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance (this).unregisterReceiver (dataReceiver);
    	} catch (Exception e) {}		
    }

    @Override
	public void onResume() {
		super.onResume();
		
		sessionData = AppUtils.getSessionManager().getSessionData();
	       
        // When checkSession returns false, the rest of the resume is skipped: the drawer item is
        // not checked and no receiver is registered.
        if (!AppUtils.checkSession (this, sessionData))
        	return;
		
		// Marks the clients entry in the drawer as the current screen each time it returns to the
		// foreground.
		navigationView.setCheckedItem (R.id.navigation_item_clients);
		
        IntentFilter filter = new IntentFilter();
        filter.addAction ("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_DATA");
        filter.addAction ("com.homeonthephone.android.intent.ACTION_NEW_ACCOUNT_PHOTO");
        // Registered only while resumed, paired with the unregister in onPause, so broadcasts
        // reach the screen only while it is in the foreground.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance (this).registerReceiver (dataReceiver, filter);
	}
}
