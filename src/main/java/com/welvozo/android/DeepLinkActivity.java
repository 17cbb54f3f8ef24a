package com.welvozo.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;

import com.welvozo.android.AppUtils;
import app.common.SessionManager;

/**
 * Routes an incoming link. When the user is not logged in, the URI is handed to session.logout and
 * nothing else happens here. Otherwise it opens the dashboard or a lead or client screen.
 */
public class DeepLinkActivity extends Activity {
    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        Intent incomingIntent = getIntent();
        Uri deepString = incomingIntent.getData();
        SessionManager session = AppUtils.getSessionManager();
        boolean isLoggedOut = false;

        if (! session.isLoggedIn()) {
            session.logout(this, deepString);
            isLoggedOut = true;
        }
        if (isLoggedOut) {
            return;
        }

        Intent dashboardIntent = new Intent(this, DashboardActivity.class);
        if (deepString != null) {
            String pathString = deepString.getPath();
            if (pathString != null) {
                String itemId = null;
                String subjectType = null;
                String subjectId = null;

                // Lead paths carry their id in "tankid" and client paths in "custid". An unknown
                // path, or a missing parameter, falls back to the dashboard.
                switch (pathString) {
                    case "/login/lender/tank/tank-edit.php":
                        itemId = "tankid";
                        subjectType = "lead";
                        break;
                    case "/login/user/client/client-view.php":
                        itemId = "custid";
                        subjectType = "client";
                        break;
                    case "/login/agent/tank/tank-edit.php":
                        itemId = "tankid";
                        subjectType = "lead";
                        break;
                    case "/login/agent/client/client-view.php":
                        itemId = "custid";
                        subjectType = "client";
                        break;
                    case "/login/lender/client/client-view.php":
                        itemId = "custid";
                        subjectType = "client";
                        break;
                    case "/login/sponsor/client/client-view.php":
                        itemId = "custid";
                        subjectType = "client";
                        break;
                }

                if (itemId != null && subjectType != null) {
                    subjectId = deepString.getQueryParameter(itemId);

                    if (subjectId != null) {
                        if (subjectType.equals("lead")) {
                            dashboardIntent.setClass(this, LeadManageActivity.class);
                            dashboardIntent.putExtra("leadId", subjectId);
                        } else {
                            dashboardIntent.setClass(this, ClientManageActivity.class);
                            dashboardIntent.putExtra("clientId", subjectId);
                        }
                    }
                }
            }
        }

        // startActivities launches the intent with the new-task and clear-task flags, so the link
        // replaces the existing task.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntent(dashboardIntent);
        taskStackBuilder.startActivities();
        finish();
    }
}
