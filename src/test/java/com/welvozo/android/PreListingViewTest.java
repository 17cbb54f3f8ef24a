package com.welvozo.android;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;
import static com.welvozo.android.PreListingListTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.listing.PreListingFragment;
import app.listing.PreListingFragment2;

import backend.Backend;

import com.homeonthephone.android.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J39 and J40: a pre-listing's details, and archive, reply and ignore leaving the list in step. */
@RunWith(RobolectricTestRunner.class)
public class PreListingViewTest {

    private PreListingListActivity list;

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        logIn("agent1");
        list = Robolectric.buildActivity(PreListingListActivity.class).setup().get();
    }

    /** Opens the row of a tab as a tap does; answers the view screen and the request it was started with. */
    private PreListingViewActivity open(int tab, String listingId) throws Exception {
        list.viewPager.setCurrentItem(tab);
        PreListingFragment fragment = (PreListingFragment) list.pagerAdapter.getRegisteredFragment(tab);
        assertTrue(await(() -> fragment.listingIndex.containsKey(listingId)));
        int position = fragment.listingIndex.get(listingId);
        fragment.recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        fragment.recyclerView.getLayoutManager().findViewByPosition(position).performClick();
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PreListingViewActivity.class, intent).setup().get();
    }

    private static PreListingFragment2 details(PreListingViewActivity view) throws Exception {
        PreListingFragment2 details = view.pagerAdapter != null
                ? (PreListingFragment2) view.pagerAdapter.getRegisteredFragment(0)
                : (PreListingFragment2) view.getSupportFragmentManager().findFragmentByTag("F_PreListingView");
        assertTrue(await(() -> details.viewState == PreListingFragment2.ViewState.READY));
        return details;
    }

    /** Passes the view screen's result back to the list as the platform does. */
    private PreListingFragment backToList(PreListingViewActivity view, int tab) {
        assertTrue(view.isFinishing());
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(request, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        return (PreListingFragment) list.pagerAdapter.getRegisteredFragment(tab);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ownPreListingShowsItsDetailsAndPhotos() throws Exception {
        PreListingFragment2 details = details(open(0, "PL1001"));
        assertEquals("12 Oak St #4B", ((TextView) details.getView().findViewById(R.id.listing_address)).getText());
        assertEquals(Arrays.asList("pl1001-1.jpg", "pl1001-2.jpg"), details.imageUrls);
        assertEquals(View.VISIBLE, details.archiveButton.getVisibility());
        assertEquals(View.GONE, details.replyButton.getVisibility());
    }

    @Test
    public void inactiveOrUnknownPreListingIsNotShown() throws Exception {
        Intent intent = new Intent(list, PreListingViewActivity.class).putExtra("listing", "PL1003")
                .putExtra("listingOwner", "self");
        PreListingViewActivity archived = Robolectric.buildActivity(PreListingViewActivity.class, intent).setup().get();
        assertTrue(await(archived::isFinishing));
        assertEquals(101, shadowOf(archived).getResultCode());

        intent.putExtra("listing", "PL9999").putExtra("listingOwner", "brokerage");
        PreListingViewActivity unknown = Robolectric.buildActivity(PreListingViewActivity.class, intent).setup().get();
        PreListingFragment2 details = (PreListingFragment2) unknown.getSupportFragmentManager().findFragmentByTag("F_PreListingView");
        assertTrue(await(() -> details.viewState == PreListingFragment2.ViewState.NOT_FOUND));
        assertEquals(View.VISIBLE, details.emptyView.getVisibility());
        assertEquals("Pre-listing not found.", details.emptyView.getText().toString());
        assertTrue(!unknown.isFinishing());
    }

    @Test
    public void archivingRemovesTheOwnRow() throws Exception {
        PreListingViewActivity view = open(0, "PL1002");
        details(view).archiveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(await(view::isFinishing));
        assertEquals(101, shadowOf(view).getResultCode());
        PreListingFragment own = backToList(view, 0);
        assertEquals(1, own.listings.size());
        assertEquals("x", stored("PL1002").getString("lstatus"));
    }

    @Test
    public void replyLeavesOutTheUncheckedContactAndMarksTheRow() throws Exception {
        PreListingViewActivity view = open(1, "PL2001");
        PreListingFragment2 details = details(view);
        assertEquals(View.VISIBLE, details.agentNameView.getVisibility());
        details.replyButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // unchecking every contact option keeps the phone
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        shadowOf(dialog.getListView()).performItemClick(2);
        shadowOf(dialog.getListView()).performItemClick(0);
        confirm();
        assertTrue(await(view::isFinishing));
        assertEquals(100, shadowOf(view).getResultCode());
        PreListingFragment brokerage = backToList(view, 1);
        int replyId = brokerage.listings.get(brokerage.listingIndex.get("PL2001")).replyId;
        assertTrue(replyId > 0);
        JSONObject reply = stored("PL2001").getJSONArray("replies").getJSONObject(0);
        assertEquals(replyId, reply.getInt("replyid"));
        assertEquals("5551230001", reply.getString("phone"));
        assertEquals("", reply.getString("mobilephone"));
        assertEquals("", reply.getString("email"));
    }

    @Test
    public void ignoringRemovesTheBrokerageRow() throws Exception {
        PreListingViewActivity view = open(1, "PL2001");
        details(view).ignoreButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(await(view::isFinishing));
        PreListingFragment brokerage = backToList(view, 1);
        assertEquals(1, brokerage.listings.size());
        assertTrue(!brokerage.listingIndex.containsKey("PL2001"));
    }

    @Test
    public void actionsWithoutCredentialsFailAtOnce() throws Exception {
        PreListingViewActivity view = open(0, "PL1002");
        PreListingFragment2 details = details(view);
        details.workflow.params.authToken = "";
        details.archiveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertTrue(details.archiveButton.isEnabled());
        assertTrue(!view.isFinishing());
        details.manager.authToken = "";
        details.loadListing(true);
        assertEquals(View.VISIBLE, details.refreshButton.getVisibility());
    }
}
