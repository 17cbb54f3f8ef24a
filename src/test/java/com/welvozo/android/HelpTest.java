/*
 * Tests cover the help list, where row 0 dials support and row 1 e-mails support, and each row
 * starts its intent only when the device can handle it. handles() registers a made-up handler for
 * an intent with Robolectric's package manager, so the activity's check finds an app for it.
 */
package com.welvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.homeonthephone.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help offers calling and e-mailing support, each only when the device can do it. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static void handles(HelpActivity activity, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        // The handler is registered against this exact intent, so the intents built in the test
        // must match the activity's in action and data.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void callAndEmailOpenTheirAppsOnlyWhenThereIsOne() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.simple_list);
        list.performItemClick(null, 0, 0);
        // No handler is registered yet, so tapping the call row starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The dial URI puts tel:+1 before the support number and the mail URI puts mailto: before
        // the support address; these must match what the activity builds for the handlers to
        // resolve.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1" + activity.getString(R.string.support_phone)));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        handles(activity, dial);
        handles(activity, mail);
        list.performItemClick(null, 0, 0);
        assertEquals(dial.getData(), shadowOf(activity).getNextStartedActivity().getData());
        list.performItemClick(null, 1, 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail.getData(), sent.getData());
        // Besides the address, the e-mail intent carries the support subject.
        assertEquals(activity.getString(R.string.support_email_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
