/*
 * Routes an incoming deep link. A user who is not logged in is handed to session.logout with the
 * link, and nothing else is started. Otherwise a recognized path and id query parameter open the
 * matching lead or client screen, and anything else opens the dashboard. The target starts through
 * a TaskStackBuilder, and this activity then finishes.
 */
package com.welvozo.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;

import app.common.SessionManager;

public class DeepLinkActivity extends Activity {
    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        Intent incomingIntent = getIntent();
        Uri deepLink = incomingIntent.getData();
        SessionManager session = AppUtils.getSessionManager();
        boolean isLoggedOut = false;

        // When logged out, onCreate returns after session.logout without building a target or
        // calling finish here.
        if (! session.isLoggedIn()) {
            session.logout(this, deepLink);
            isLoggedOut = true;
        }
        if (isLoggedOut) {
            return;
        }

        // The dashboard is the fallback target when the link has no data, no path, an unknown path
        // or no id parameter.
        Intent targetIntent = new Intent(this, DashboardActivity.class);
        if (deepLink != null) {
            String pathString = deepLink.getPath();
            if (pathString != null) {
                String idParameter = null;
                String subjectType = null;
                String subjectId = null;

                // Each recognized path names the query parameter that holds the id and whether it
                // is a lead or a client. The two tank-edit paths use tankid, and the four
                // client-view paths use custid.
                switch (pathString) {
                    case "/login/lender/tank/tank-edit.php":
                        idParameter = "tankid";
                        subjectType = "lead";
                        break;
                    case "/login/user/client/client-view.php":
                        idParameter = "custid";
                        subjectType = "client";
                        break;
                    case "/login/agent/tank/tank-edit.php":
                        idParameter = "tankid";
                        subjectType = "lead";
                        break;
                    case "/login/agent/client/client-view.php":
                        idParameter = "custid";
                        subjectType = "client";
                        break;
                    case "/login/lender/client/client-view.php":
                        idParameter = "custid";
                        subjectType = "client";
                        break;
                    case "/login/sponsor/client/client-view.php":
                        idParameter = "custid";
                        subjectType = "client";
                        break;
                }

                if (idParameter != null && subjectType != null) {
                    subjectId = deepLink.getQueryParameter(idParameter);

                    // For example, a client-view path with custid=42 opens ClientManageActivity
                    // with clientId 42. A tank-edit path with tankid missing stays on the
                    // dashboard target.
                    if (subjectId != null) {
                        if (subjectType.equals("lead")) {
                            targetIntent.setClass(this, LeadManageActivity.class);
                            targetIntent.putExtra("leadId", subjectId);
                        } else {
                            targetIntent.setClass(this, ClientManageActivity.class);
                            targetIntent.putExtra("clientId", subjectId);
                        }
                    }
                }
            }
        }

        // The builder holds only the single target intent and starts it.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntent(targetIntent);
        taskStackBuilder.startActivities();
        // This activity finishes so that it is not left in the back stack.
        finish();
    }
}
