/*
 * Tests open web links through DeepLinkActivity and check which screen it starts next and which id
 * extra it passes. follow() builds the activity from an ACTION_VIEW intent and returns the next
 * activity the application started. With a session, the lead and client paths go straight to their
 * manage screens, and any other path goes to the dashboard. Without a session, the link goes to
 * LoginActivity first. A successful log-in there starts DeepLinkActivity again with an intent that
 * still resolves the original link.
 */
package com.welvozo.android;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import backend.Backend;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web links to a lead or a client. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    private static Intent follow(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() runs the activity through create, start and resume, and nothing idles the looper
        // afterwards, so the routing has to start its target during those calls.
        Robolectric.buildActivity(DeepLinkActivity.class, view).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linkOpensItsLeadOrClientAndAnUnknownPathTheDashboard() throws Exception {
        logIn("agent1");
        // The tankid query value becomes the leadId extra, and below, the custid value becomes the
        // clientId extra.
        Intent lead = follow("https://www.example.com/login/agent/tank/tank-edit.php?tankid=3");
        assertEquals(LeadManageActivity.class.getName(), lead.getComponent().getClassName());
        assertEquals("3", lead.getStringExtra("leadId"));
        Intent client = follow("https://www.example.com/login/lender/client/client-view.php?custid=101");
        assertEquals(ClientManageActivity.class.getName(), client.getComponent().getClassName());
        assertEquals("101", client.getStringExtra("clientId"));
        Intent other = follow("https://www.example.com/login/agent/index.php");
        assertEquals(DashboardActivity.class.getName(), other.getComponent().getClassName());
    }

    @Test
    public void loggedOutLinkGoesThroughLogInAndComesBack() throws Exception {
        // This test makes no logIn call, so there is no session and the link is sent to log-in.
        Intent login = follow("https://www.example.com/login/user/client/client-view.php?custid=102");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((TextInputLayout) activity.findViewById(R.id.loginUserIdWrap)).getEditText().setText("agent1");
        ((TextInputLayout) activity.findViewById(R.id.loginPasswordWrap)).getEditText().setText("1234");
        activity.findViewById(R.id.btnLogin).performClick();
        // The log-in reply arrives in the background, so await polls until it has started an
        // activity; peek leaves that intent queued for the getNextStartedActivity call below.
        assertEquals(true, await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(true, AppUtils.getSessionManager().isLoggedIn());
        // Building DeepLinkActivity from the returned intent, now with a session, resolves the
        // client link it started with.
        Robolectric.buildActivity(DeepLinkActivity.class, back).setup();
        Intent client = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClientManageActivity.class.getName(), client.getComponent().getClassName());
        assertEquals("102", client.getStringExtra("clientId"));
    }
}
