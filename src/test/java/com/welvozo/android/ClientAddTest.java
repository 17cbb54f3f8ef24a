package com.welvozo.android;

import static com.welvozo.android.ClientListTest.await;
import static com.welvozo.android.ClientListTest.logIn;
import static com.welvozo.android.ClientManageTest.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.common.ConfirmDialogFragment;

import backend.Backend;

import com.homeonthephone.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20 and J14: adding a client, also from a lead, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientAddTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        logIn("agent1");
    }

    static ConfirmDialogFragment alert(ClientAddActivity activity) {
        return (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
    }

    @Test
    public void savedFormOpensTheNewClient() throws Exception {
        ClientAddActivity activity = Robolectric.buildActivity(ClientAddActivity.class).setup().get();
        activity.firstNameInput.setText("Sam");
        activity.lastNameInput.setText("Stone");
        activity.mobilePhoneInput.setText("(217) 555-0199");
        activity.emailInput.setText("sam@example.com");
        activity.giCreateSwitch.setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertTrue(await(activity::isFinishing));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(ClientManageActivity.class.getName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("203", next.getStringExtra("clientId"));
        assertEquals("2175550199", client(203).getString("mobile_phone"));
        assertEquals(1, client(203).getInt("has_account"));
    }
}
