package app.listing;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.welvozo.android.AppUtils;

import app.common.RequestManager;

import com.homeonthephone.android.R;

import java.util.Map;

/**
 * Notification settings. summaryProvider turns stored values into readable summaries.
 */
public class NotificationPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Shows the notification and/or pre-listing preferences, as the arguments
     * hasNotifyPreferences and hasPreListingPreferences say, each summary bound to its value.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Bundle args = getArguments();
        if (args != null && args.getBoolean("hasNotifyPreferences")) {
            addPreferencesFromResource(R.xml.pref_notification);
        }
        if (args != null && args.getBoolean("hasPreListingPreferences")) {
            addPreferencesFromResource(R.xml.pref_pre_listing);
        }
        if (getPreferenceScreen() != null) {
            bindSummaries(getPreferenceScreen());
        }
        Preference notifications = findPreference("notifications_new_message");
        if (notifications != null) {
            notifications.setOnPreferenceChangeListener(notificationsSwitch);
        }
    }

    /** Turning new-message notifications on or off tells the server for this device. */
    public final Preference.OnPreferenceChangeListener notificationsSwitch = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            Map<String, String> session = AppUtils.getSessionManager().getSessionData();
            RequestManager.requestNotificationsEnabled(preference.getContext().getApplicationContext(),
                    session.get("userId"), session.get("authToken"), (Boolean) value);
            return true;
        }
    };

    /**
     * Binds summaryProvider to each list preference and to the ringtone, and shows their stored
     * values.
     */
    public void bindSummaries(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bindSummaries((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference
                    || "notifications_new_message_ringtone".equals(preference.getKey())) {
                preference.setOnPreferenceChangeListener(summaryProvider);
                summaryProvider.onPreferenceChange(preference, getPreferenceManager()
                        .getSharedPreferences().getString(preference.getKey(), ""));
            }
        }
    }

    /**
     * The ringtone preference opens the system ringtone picker; its choice comes back to
     * onActivityResult under request code 9.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if ("notifications_new_message_ringtone".equals(preference.getKey())) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            String existing = getPreferenceManager().getSharedPreferences()
                    .getString("notifications_new_message_ringtone", null);
            if (existing != null) {
                // An empty value is the silent choice, shown to the picker as no URI.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        existing.length() == 0 ? null : Uri.parse(existing));
            }
            startActivityForResult(intent, 9);
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results for request code 9 that carry an intent are handled; anything else is
        // ignored.
        if (requestCode == 9) {
            if (intent != null) {
                // No picked URI is stored as an empty string, which the summary shows as silent.
                String ringtone = "";
                Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    ringtone = uri.toString();

                }

                getPreferenceManager().getSharedPreferences().edit().putString("notifications_new_message_ringtone", ringtone).apply();

                // Force summary refresh
                PreferenceManager preferenceManager = getPreferenceManager();
                Preference preference = preferenceManager == null ? null : preferenceManager.findPreference("notifications_new_message_ringtone");
                // The value was written straight to the shared preferences, so the summary is
                // refreshed by calling the provider directly.
                summaryProvider.onPreferenceChange(preference, ringtone);
            }
        }
    }

    public static Preference.OnPreferenceChangeListener summaryProvider = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value must be non-null here.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;

                // Set the summary to reflect the new value.
                int index = listPreference.findIndexOfValue(stringValue);
                CharSequence summary = null;
                // The index is negative when the value is not among the entries, and the summary
                // is then cleared.
                if (index >= 0) {
                    summary = listPreference.getEntries()[index];
                }
                preference.setSummary(summary);
            } else {
                if (preference.getKey().equals("notifications_new_message_ringtone")) {
                    // An empty value means the silent ringtone
                    if (TextUtils.isEmpty(stringValue)) {
                        preference.setSummary(R.string.pref_summary_ringtone_silent);
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(
                                preference.getContext(), Uri.parse(stringValue));

                        if (ringtone == null) {
                            // Clear the summary if there was a lookup error.
                            preference.setSummary(null);
                        } else {
                            // Set the summary to reflect the new ringtone display
                            // name.
                            String name = ringtone.getTitle(preference.getContext());
                            preference.setSummary(name);
                            // The ringtone is looked up only for its title, so it is stopped right
                            // after.
                            ringtone.stop();
                        }
                    }
                } else {
                    // Set the summary to match the new preference value
                    preference.setSummary(stringValue);
                }
            }
            // Always true, so every new value is accepted.
            return true;
        }
    };
}
