package com.welvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import a.b.k.v;

import backend.Backend;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J02: log in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void startBackend() throws Exception {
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
        assertTrue(Backend.await(() -> shadowOf(Looper.getMainLooper()).idle(),
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(v.f().isLoggedIn());
        assertEquals("Alice Agent", v.f().getSessionData().get("userName"));
    }
}
