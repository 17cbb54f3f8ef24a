/*
 * On launch, opens the dashboard for a logged-in session or the login screen otherwise, then
 * finishes so this activity leaves no back stack entry.
 */
package com.welvozo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.common.SessionManager;

public class LauncherActivity extends Activity {
    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        SessionManager session = AppUtils.getSessionManager();
        startActivity(session.isLoggedIn() ? new Intent(this, DashboardActivity.class) : new Intent(this, LoginActivity.class));
        finish();
    }
}
