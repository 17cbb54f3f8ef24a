/*
 * Drives the session refresh paths with the server running. A dashboard opened with a token near
 * expiry starts AuthTokenUpdateService, and a push message starts the token and account update
 * services. An elapsed refresh period starts AccountDetailsUpdateJobService. Robolectric only
 * records started services, so each test builds the recorded service and runs its handler itself,
 * then waits until the reply reaches the session store or the open screen.
 */
package com.welvozo.android.model;

import static com.welvozo.android.SessionSeed.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.welvozo.android.AppUtils;

import backend.Backend;

import com.google.firebase.messaging.RemoteMessage;
import com.homeonthephone.android.R;
import com.welvozo.android.DashboardActivity;
import com.welvozo.android.SessionSeed;
import com.welvozo.android.model.fcm.FCMMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session gate keeps the account details and the token fresh. */
@RunWith(RobolectricTestRunner.class)
public class SessionRefreshTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // Runs before each test and reseeds users and tokens, so edits made by changeAccount do
        // not carry over.
        Backend.start();
    }

    /** The next started service of that class (others started before it are passed over), or null. */
    private Intent started(Class<?> service) {
        // Each call consumes the recorded queue, so services of other classes read here are lost
        // to later calls. Calls must come in the order the services were started.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    private static String drawerName(DashboardActivity activity) {
        return ((TextView) activity.navigationView.getHeaderView(0).findViewById(R.id.nav_header_user_name))
                .getText().toString();
    }

    /** The seeded user's name, photo and pre-listing permission change on the backend. */
    private static void changeAccount() throws Exception {
        // Edits the seeded user object in place, which the accounts endpoint reads. Adding the
        // photo name lets the photo host serve it instead of answering 404.
        Backend.user("agent1").put("firstname", "Alicia").put("photo", "alicia.jpg").put("prelisting", 0);
        Backend.photos.add("alicia.jpg");
    }

    @Test
    public void expiringTokenIsRenewedAndReachesTheScreen() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // With an hour left no renewal starts; with ten minutes left, below, one does.
        assertNull(started(AuthTokenUpdateService.class));

        String old = SessionSeed.logIn("agent1", 600);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent renew = started(AuthTokenUpdateService.class);
        // onHandleIntent is called directly on the created service, on the test thread.
        Robolectric.buildService(AuthTokenUpdateService.class, renew).create().get().onHandleIntent(renew);
        assertTrue(await(() -> !old.equals(AppUtils.getSessionManager().getSessionData().get("authToken"))));
        String token = AppUtils.getSessionManager().getSessionData().get("authToken");
        // The screen that was already open now uses the renewed token in its account client.
        assertEquals(token, activity.accountApi.password);
        // The stored expiration is the one the server issued, in epoch seconds.
        assertEquals(Backend.tokens.get(token).getLong("expiration"), AppUtils.getSessionStore(app).getLong("authTokenExpiration", -1));
        assertTrue(AppUtils.getSessionManager().isLoggedIn());
    }

    @Test
    public void refreshPushUpdatesTheDrawer() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        changeAccount();
        Bundle message = new Bundle();
        message.putString("nt", "23");
        Robolectric.buildService(FCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // started() skips whatever came before the token service, so the next line finds the
        // account service only if it was started after the token one.
        assertTrue(started(AuthTokenUpdateService.class) != null);
        Intent refresh = started(AccountDetailsUpdateService.class);
        Robolectric.buildService(AccountDetailsUpdateService.class, refresh).create().get().onHandleIntent(refresh);
        // The drawer joins the new first name with the seeded last name.
        assertTrue(await(() -> drawerName(activity).equals("Alicia Agent")));
        assertEquals("alicia.jpg", AppUtils.getSessionManager().getSessionData().get("userPhoto"));
        // A prelisting value of 0 hides the pre-listings menu item.
        assertFalse(activity.navigationView.getMenu().findItem(R.id.navigation_item_pre_listings).isVisible());
    }

    @Test
    public void screensRunTheAccountJobOncePerPeriod() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        changeAccount();
        // Setting the time one millisecond more than a period before now makes the period count as
        // elapsed for the next screen.
        AppUtils.accountRefreshTime = System.currentTimeMillis() - AppUtils.ACCOUNT_REFRESH_MILLIS - 1;
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent job = started(AccountDetailsUpdateJobService.class);
        assertEquals(AppUtils.getSessionManager().getSessionData().get("authToken"), job.getStringExtra("authToken"));
        // Delivers the intent through onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(AccountDetailsUpdateJobService.class, job).create().startCommand(0, 1);
        assertTrue(await(() -> drawerName(activity).equals("Alicia Agent")));

        Robolectric.buildActivity(DashboardActivity.class).setup();
        // A second dashboard opened within the same period starts no job.
        assertNull(started(AccountDetailsUpdateJobService.class));
    }
}
