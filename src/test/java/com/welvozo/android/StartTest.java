/*
 * Checks that LauncherActivity picks the first screen from what the session store holds, and that
 * MainApplication's lookup maps agree with the string arrays they come from.
 */
package com.welvozo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.homeonthephone.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher picks the first screen by the stored session; the app's lookup tables. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the class of the first activity the launcher started, and throws
     * NullPointerException if it started none.
     */
    private String launch() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void launcherOpensLoginWithoutSession() {
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void launcherOpensDashboardWithUnexpiredToken() {
        // The expiration is in epoch seconds, one hour ahead. commit writes at once, before the
        // launcher reads it.
        AppUtils.getSessionStore(app).edit().putString("authToken", "t1")
                .putLong("authTokenExpiration", System.currentTimeMillis() / 1000 + 3600).commit();
        assertEquals(DashboardActivity.class.getName(), launch());
    }

    @Test
    public void lookupTablesSplitEachEntryAtTheFirstBar() {
        for (String entry : app.getResources().getStringArray(R.array.lead_types)) {
            // Only the first bar splits: an entry 4|a|b maps key 4 to "a|b".
            int bar = entry.indexOf('|');
            assertEquals(entry.substring(bar + 1),
                    MainApplication.leadTypes.get(Integer.parseInt(entry.substring(0, bar))));
        }
        for (String entry : app.getResources().getStringArray(R.array.listing_ac)) {
            int bar = entry.indexOf('|');
            // The key is the entry's first character, boxed as a Character.
            assertEquals(entry.substring(bar + 1), MainApplication.listingAc.get(entry.charAt(0)));
        }
    }
}
