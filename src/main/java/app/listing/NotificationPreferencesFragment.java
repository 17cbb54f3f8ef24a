package app.listing;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.homeonthephone.android.R;

/**
 * Notification settings. summaryProvider turns stored values into readable summaries.
 */
public class NotificationPreferencesFragment extends a.q.f {
    @Override
    public void a(int requestCode, int resultCode, Intent intent) {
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

                Z.c().edit().putString("notifications_new_message_ringtone", ringtone).apply();

                // Force summary refresh
                a.q.j preferenceManager = Z;
                Preference preference = preferenceManager == null ? null : preferenceManager.a("notifications_new_message_ringtone");
                // The value was written straight to the shared preferences, so the summary is
                // refreshed by calling the provider directly.
                summaryProvider.a(preference, ringtone);
            }
        }
    }

    public static Preference.d_2 summaryProvider = new Preference.d_2() {
        public boolean a(Preference preference, Object value) {
            // value must be non-null here.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;

                // Set the summary to reflect the new value.
                int index = listPreference.d(stringValue);
                CharSequence summary = null;
                // The index is negative when the value is not among the entries, and the summary
                // is then cleared.
                if (index >= 0) {
                    summary = listPreference.N()[index];
                }
                preference.a(summary);
            } else {
                if (preference.h().equals("notifications_new_message_ringtone")) {
                    // An empty value means the silent ringtone
                    if (TextUtils.isEmpty(stringValue)) {
                        preference.f(R.string.pref_summary_ringtone_silent);
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(
                                preference.b(), Uri.parse(stringValue));

                        if (ringtone == null) {
                            // Clear the summary if there was a lookup error.
                            preference.a((CharSequence)null);
                        } else {
                            // Set the summary to reflect the new ringtone display
                            // name.
                            String name = ringtone.getTitle(preference.b());
                            preference.a((CharSequence)name);
                            // The ringtone is looked up only for its title, so it is stopped right
                            // after.
                            ringtone.stop();
                        }
                    }
                } else {
                    // Set the summary to match the new preference value
                    preference.a((CharSequence)stringValue);
                }
            }
            // Always true, so every new value is accepted.
            return true;
        }
    };
}
