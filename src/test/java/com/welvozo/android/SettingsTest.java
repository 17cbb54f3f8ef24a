/*
 * Opens SettingsActivity for a logged-in agent and reads the NotificationPreferencesFragment
 * placed in fragment_container. For agent1 it checks that the expiration list preference shows the
 * chosen value in its summary and stores it in the default shared preferences. It also checks that
 * a ringtone picker result without a picked sound is stored as an empty string with the silent
 * summary. For agent2, who lacks the permission, the pre-listing preferences are not added at all.
 */
package com.welvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.listing.NotificationPreferencesFragment;

import backend.Backend;

import com.homeonthephone.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Settings show the notification and (when allowed) pre-listing preferences and keep the choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    private static NotificationPreferencesFragment open(SettingsActivity activity) {
        // The fragment is looked up by its container id, after setup has run its transaction.
        return (NotificationPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void showsThePreferencesAndKeepsWhatIsChosen() throws Exception {
        SessionSeed.logIn("agent1", 3600);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        NotificationPreferencesFragment fragment = open(activity);
        assertNotNull(fragment.findPreference("notifications_new_message"));
        ListPreference expiration = fragment.findPreference("pre_listings_default_expiration");
        // The summary follows the stored value, which is 3 before any change.
        assertEquals("3 days", expiration.getSummary().toString());
        // callChangeListener is called first, as a user's choice would do, and the value is set
        // only if the listener accepts it.
        if (expiration.callChangeListener("7")) expiration.setValue("7");
        assertEquals("7 days", expiration.getSummary().toString());
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pre_listings_default_expiration", null));

        // A click on the ringtone preference starts the platform ringtone picker for a result.
        fragment.onPreferenceTreeClick(fragment.findPreference("notifications_new_message_ringtone"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // An empty intent carries no picked URI. It is stored as "" and shown with the silent
        // summary.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("notifications_new_message_ringtone", null));
        assertEquals(activity.getString(R.string.pref_summary_ringtone_silent),
                fragment.findPreference("notifications_new_message_ringtone").getSummary().toString());
    }

    @Test
    public void preListingPreferencesOnlyWithThePermission() throws Exception {
        // agent2 still gets the notification preference but not the expiration one.
        SessionSeed.logIn("agent2", 3600);
        NotificationPreferencesFragment fragment = open(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertNotNull(fragment.findPreference("notifications_new_message"));
        assertNull(fragment.findPreference("pre_listings_default_expiration"));
    }
}
