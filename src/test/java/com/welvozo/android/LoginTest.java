/*
 * Tests drive the log-in screen against a Backend restarted before and after each test. submit()
 * builds LoginActivity, fills the user id and PIN fields and taps the button without waiting.
 * Success is read from the next started activity, and failures from the message of the alertDialog
 * fragment, which alert() waits for. The tests cover success, error codes, a refusal leaving the
 * screen usable, blank fields caught before any request, and a stopped server.
 */
package com.welvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.common.ConfirmDialogFragment;

import backend.Backend;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void restartBackend() throws Exception {
        // Restarting after each test brings the backend back up if the test stopped it.
        Backend.start();
    }

    private LoginActivity submit(String userId, String pin) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) activity.findViewById(R.id.loginUserIdWrap)).getEditText().setText(userId);
        ((TextInputLayout) activity.findViewById(R.id.loginPasswordWrap)).getEditText().setText(pin);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void seededUserLandsOnDashboard() throws Exception {
        submit("agent1", "1234");
        // The log-in reply arrives in the background, so the looper is idled until an activity has
        // been started.
        assertTrue(Backend.await(() -> shadowOf(Looper.getMainLooper()).idle(),
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppUtils.getSessionManager().isLoggedIn());
        assertEquals("Alice Agent", AppUtils.getSessionManager().getSessionData().get("userName"));
    }

    /** The message of the alert the log-in screen shows once the reply is in. */
    private static String alert(LoginActivity activity) throws Exception {
        // Idling the looper until the alertDialog fragment is added means the reply has been
        // handled and its message chosen.
        assertTrue(Backend.await(() -> shadowOf(Looper.getMainLooper()).idle(),
                () -> activity.getSupportFragmentManager().findFragmentByTag("alertDialog") != null));
        return ((ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog")).message;
    }

    @Test
    public void errorCodesPickTheirMessage() throws Exception {
        // A wrong PIN for a known user gives the mismatch message, and gone1 gives the
        // canceled-account message; neither leaves a session.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error_user_id_pin_mismatch),
                alert(submit("agent1", "9999")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error_account_canceled),
                alert(submit("gone1", "1111")));
        assertFalse(AppUtils.getSessionManager().isLoggedIn());
    }

    @Test
    public void aRefusedLoginLeavesTheScreenFreeForAnother() throws Exception {
        LoginActivity activity = submit("agent1", "9999");
        alert(activity);
        // After a refusal the workflow's busy flag is cleared, so another log-in can be submitted.
        assertFalse(activity.loginWorkflow.busy);
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        // A user id of only a space counts as empty, as does the empty PIN.
        LoginActivity activity = submit(" ", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_error_user_id), activity.userIdWrapper.getError().toString());
        assertEquals(activity.getString(R.string.login_error_pin), activity.passwordWrapper.getError().toString());
        assertTrue(activity.loginButton.isEnabled());
        // An empty backend log shows that no request was sent for the blank fields.
        assertTrue(Backend.log.isEmpty());
    }

    @Test
    public void unreachableServerOffersNetworkSettings() throws Exception {
        // With the backend stopped the request cannot connect, and the alert shows the no-network
        // message.
        Backend.stop();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_network_connection),
                alert(submit("agent1", "1234")));
    }
}
