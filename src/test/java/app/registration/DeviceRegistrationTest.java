/*
 * Walks one device through its notification registration life, driven from the real screens:
 * logging in, switching message notifications off and on in settings, and logging out. Each check
 * looks at both sides, the local state kept by RequestManager and the session store, and the
 * backend's "devices" map for agent1, which is keyed by this device's registration id. The single
 * test runs its steps in order because each one starts from the state the previous step left.
 * Server-side effects arrive asynchronously, so those checks go through await and assert on its
 * boolean result.
 */
package app.registration;

import static com.welvozo.android.SessionSeed.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.preference.SwitchPreferenceCompat;

import com.welvozo.android.AppUtils;

import app.common.RequestManager;
import app.listing.NotificationPreferencesFragment;

import backend.Backend;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;
import com.welvozo.android.LoginActivity;
import com.welvozo.android.SettingsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in registers the device, the settings switch turns its notifications off and on, logging out unregisters it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {

    /**
     * The application context is shared by every RequestManager and AppUtils lookup below, so they
     * all read the same preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // A fresh Backend start before the test means agent1 begins with no registered device.
        Backend.start();
    }

    /** This device's entry on the backend, or null. */
    private JSONObject device() {
        // Returns null both when the user has no "devices" object at all and when this device's
        // registration id has no entry. The logout check depends on this null.
        JSONObject devices = Backend.user("agent1").optJSONObject("devices");
        return devices == null ? null : devices.optJSONObject(RequestManager.getRegistrationId(app));
    }

    @Test
    public void loginRegistersSwitchTellsTheServerLogoutUnregisters() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.loginUserIdWrap)).getEditText().setText("agent1");
        ((TextInputLayout) login.findViewById(R.id.loginPasswordWrap)).getEditText().setText("1234");
        // Clicking login only starts the sign-in. Registration finishes later, which is why the
        // next check waits instead of asserting at once.
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(await(() -> RequestManager.isRegisteredOnServer(app)));
        // A newly registered device is stored with enabled set to 1.
        assertEquals(1, device().optInt("enabled"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen hosts NotificationPreferencesFragment in fragment_container, and the
        // message-notification switch is looked up by its preference key.
        SwitchPreferenceCompat notifications = ((NotificationPreferencesFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).findPreference("notifications_new_message");
        notifications.performClick();
        // The local flag flips synchronously on the click, so it is asserted without waiting,
        // while the server update and gcmNotificationsEnabled follow later.
        assertFalse(AppUtils.areMessageNotificationsEnabled(app));
        assertTrue(await(() -> device().optInt("enabled") == 0));
        // The default true means a missing key would read as enabled, so this only passes once
        // false has actually been stored.
        assertTrue(await(() -> !AppUtils.getSessionStore(app).getBoolean("gcmNotificationsEnabled", true)));
        notifications.performClick();
        // The default is false here for the same reason: the flag must be explicitly stored as
        // true again, and the server entry must be back to 1.
        assertTrue(await(() -> device().optInt("enabled") == 1 && AppUtils.getSessionStore(app).getBoolean("gcmNotificationsEnabled", false)));

        // Logging out must both remove the backend entry and clear the local registered flag. The
        // next check waits for both together.
        AppUtils.getSessionManager().logout(settings, null);
        assertTrue(await(() -> device() == null && !RequestManager.isRegisteredOnServer(app)));
    }
}
