/*
 * Robolectric tests of the SessionManager reached through AppUtils. They save a login built from
 * JSON and check the log-in state against a token expiration given in seconds. They also check
 * that logout clears the stored data and starts LoginActivity with the given link.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welvozo.android.AppUtils;

import com.welvozo.android.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The session rules every screen rests on: log-in state, token expiry, log-out. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * Builds the login reply that saveLogin reads. The expiration is in seconds since the epoch,
     * and a permissions.prelisting of 1 is expected to come back as the text "true".
     */
    private static JSONObject login(long expiration) throws Exception {
        return new JSONObject().put("userid", "agent1").put("account_type", "agent").put("auth_token", "tok")
                .put("token_expiration", expiration).put("permissions", new JSONObject().put("prelisting", 1));
    }

    @Test
    public void loggedInOnlyWithTokenBeforeItsExpiration() throws Exception {
        SessionManager session = AppUtils.getSessionManager();
        // Each test starts logged out, since nothing has been saved yet.
        assertFalse(session.isLoggedIn());
        long now = System.currentTimeMillis() / 1000;
        session.saveLogin(login(now + 60));
        assertTrue(session.isLoggedIn());
        assertEquals("agent1", session.getSessionData().get("userId"));
        assertEquals("true", session.getSessionData().get("permissionPreListing"));
        // Saving an already expired token logs the user out but still stores the new token, as the
        // next assertion shows.
        session.saveToken(new JSONObject().put("auth_token", "tok2").put("token_expiration", now - 1));
        assertFalse(session.isLoggedIn());
        assertEquals("tok2", session.getSessionData().get("authToken"));
    }

    @Test
    public void logoutClearsTheSessionAndOpensLoginWithTheLink() throws Exception {
        SessionManager session = AppUtils.getSessionManager();
        session.saveLogin(login(System.currentTimeMillis() / 1000 + 60));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The link must reach LoginActivity unchanged as the intent's data.
        Uri link = Uri.parse("https://example.org/login/agent/client/client-view.php?custid=4");
        session.logout(activity, link);
        assertFalse(session.isLoggedIn());
        assertNull(session.preferences.getString("userId", null));
        assertNull(session.getSessionData().get("authToken"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getData());
        // The screen that called logout must also be finishing.
        assertTrue(activity.isFinishing());
    }
}
