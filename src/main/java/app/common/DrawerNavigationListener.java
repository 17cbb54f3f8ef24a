/*
 * Handles taps in a navigation drawer menu for a host activity. Each tap checks the item and
 * closes the drawers, then either logs out through the session manager or starts the screen tied
 * to that menu id. A host that implements DrawerCallback is told just before any screen is
 * started; a host that does not is simply not told. Tapping the item that is already checked does
 * nothing beyond closing the drawers.
 */
package app.common;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welvozo.android.ClientListActivity;
import com.welvozo.android.DashboardActivity;
import com.welvozo.android.HelpActivity;
import com.welvozo.android.LeadListActivity;
import com.welvozo.android.ListingListActivity;
import com.welvozo.android.ListingSearchActivity;
import com.welvozo.android.PreListingListActivity;
import com.welvozo.android.SettingsActivity;
import com.google.android.material.navigation.NavigationView;
import com.homeonthephone.android.R;

public class DrawerNavigationListener implements NavigationView.OnNavigationItemSelectedListener {

    public final Activity activity;
    public final DrawerLayout drawerLayout;

    /**
     * Holds the host activity itself when it implements DrawerCallback, otherwise null; every use
     * checks for null first.
     */
    public DrawerCallback callback;

    public DrawerNavigationListener(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        // The cast is tried once here. A host that does not implement the interface throws
        // ClassCastException, which is caught and leaves the callback null.
        try {
            callback = (DrawerCallback) activity;
        } catch (ClassCastException ex) {
            callback = null;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Choosing the already-checked item only closes the drawers and starts nothing.
        if (menuItem.isChecked()) {
            drawerLayout.closeDrawers();
            return true;
        }

        // The item is checked and the drawers closed before any activity is started.
        menuItem.setChecked(true);
        drawerLayout.closeDrawers();

        switch (menuItem.getItemId()) {
            // Logout skips the callback and passes a null uri, so SessionManager.logout starts the
            // login screen with no data and finishes this activity.
            case R.id.navigation_item_logout:
                com.welvozo.android.AppUtils.getSessionManager().logout(activity, null);
                return true;
            case R.id.navigation_item_settings:
                if (callback != null) callback.onNavigationItemChosen();
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return true;
            case R.id.navigation_item_help:
                if (callback != null) callback.onNavigationItemChosen();
                activity.startActivity(new Intent(activity, HelpActivity.class));
                return true;
            case R.id.navigation_item_dashboard:
                if (callback != null) callback.onNavigationItemChosen();
                Intent intent = new Intent(activity, DashboardActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the current task first, so the
                // dashboard becomes the only activity on the back stack; the other items stack on
                // top of the host instead.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                return true;
            case R.id.navigation_item_clients:
                if (callback != null) callback.onNavigationItemChosen();
                activity.startActivity(new Intent(activity, ClientListActivity.class));
                return true;
            case R.id.navigation_item_leads:
                if (callback != null) callback.onNavigationItemChosen();
                activity.startActivity(new Intent(activity, LeadListActivity.class));
                return true;
            case R.id.navigation_item_my_listings:
                if (callback != null) callback.onNavigationItemChosen();
                activity.startActivity(new Intent(activity, ListingListActivity.class));
                return true;
            case R.id.navigation_item_pre_listings:
                if (callback != null) callback.onNavigationItemChosen();
                activity.startActivity(new Intent(activity, PreListingListActivity.class));
                return true;
            case R.id.navigation_item_listing_search:
                if (callback != null) callback.onNavigationItemChosen();
                activity.startActivity(new Intent(activity, ListingSearchActivity.class));
                return true;
        }

        // An id with no case is still left checked with the drawers closed, and returning true
        // keeps it shown as the selected item.
        return true;
    }

    public interface DrawerCallback {
        void onNavigationItemChosen();
    }

}
