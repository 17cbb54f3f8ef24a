/*
 * Static helpers shared by the app's screens and services. checkSession is the center: it reads
 * the SessionManager held in a static field and logs out from an activity when no valid token is
 * left. Otherwise it starts the token and account-details services and tracks the last refresh in
 * a static timestamp. Notifications go through getContentIntent and postNotification, and their
 * per-type counters live in the same preferences file that getSessionStore returns;
 * clearNotification resets them. Glide requests go through one lazily built retriever, and the
 * intent helpers check for a handler before starting anything.
 */
package com.welvozo.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.common.GlideRequestManager;
import app.common.SessionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.google.android.material.navigation.NavigationView;
import com.homeonthephone.android.R;
import com.welvozo.android.model.AccountDetailsUpdateJobService;
import com.welvozo.android.model.AccountDetailsUpdateService;
import com.welvozo.android.model.AuthTokenUpdateService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide static helpers: the session holder and its store, the session gate of every screen,
 * notifications, the drawer header, dates, phone formatting, intents and the Glide entry point.
 */
public final class AppUtils {

    /** The session, set once in MainApplication.onCreate. */
    public static SessionManager sessionManager;

    /** Base address of account photos (the drawer header). */
    public static final String PHOTO_URL = "https://photo.listings.example/photo/300/";

    /** Builds the app's GlideRequestManager for each context, bound to its lifecycle. */
    private static RequestManagerRetriever glideRetriever;

    private AppUtils() {
    }

    /** The session manager. */
    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    /** The session store: the "DataStore" preferences, which also keep the notification counters. */
    public static SharedPreferences getSessionStore(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app, and every call, from any context,
        // returns the same named file.
        return context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
    }

    /** Seconds before its expiration from which a screen's gate renews the token. */
    public static final long TOKEN_RENEW_SECONDS = 15 * 60;

    /** How often the screens' gate runs the account details job, in milliseconds. */
    public static final long ACCOUNT_REFRESH_MILLIS = 60 * 60 * 1000;

    /**
     * When the account details were last fetched: the process start counts, as the app then
     * either refreshes them (MainApplication) or logs in, which fetches them.
     */
    public static long accountRefreshTime = System.currentTimeMillis();

    /**
     * Session gate of a screen: false without a valid (unexpired) token, after logging out when
     * the context is an activity; true otherwise. It also keeps the session fresh: from the
     * application or a service (process start, the refresh-session push) it refreshes the account
     * details and renews the token at once; from a screen it renews a token about to expire and
     * runs the account details job when the last refresh is older than ACCOUNT_REFRESH_MILLIS.
     */
    public static boolean checkSession(Context context, Map<String, String> session) {
        // A null manager is treated as logged out instead of failing.
        if (sessionManager == null || !sessionManager.isLoggedIn()) {
            // Only an activity can be sent to the login screen, so calls from the application or a
            // service just return false.
            if (context instanceof Activity && sessionManager != null) {
                sessionManager.logout((Activity) context, null);
            }
            return false;
        }
        Map<String, String> data = sessionManager.getSessionData();
        long now = System.currentTimeMillis();
        // Screens are told apart from the application and services by whether the context is an
        // Activity.
        boolean screen = context instanceof Activity;
        // The expiration is stored in seconds, so now is divided by 1000 first. For example, an
        // expiration of 10,000 s at now = 9,200,000 ms leaves 800 s, which is under the 900 s
        // threshold, so the token is renewed. Non-screen callers renew regardless.
        if (!screen || Long.parseLong(data.get("authTokenExpiration")) - now / 1000 < TOKEN_RENEW_SECONDS) {
            context.startService(sessionIntent(context, AuthTokenUpdateService.class, data)
                    .setAction("com.homeonthephone.android.intent.ACTION_AUTH_TOKEN_UPDATE"));
        }
        // Non-screen callers always start the account-details service. Screens start the job only
        // when more than an hour has passed since the last refresh.
        if (!screen) {
            // The timestamp is set here before the service starts, so a screen opened within the
            // next hour does not start the job again.
            accountRefreshTime = now;
            context.startService(sessionIntent(context, AccountDetailsUpdateService.class, data)
                    .setAction("com.homeonthephone.android.intent.ACTION_ACCOUNT_DETAILS_UPDATE"));
        } else if (now - accountRefreshTime > ACCOUNT_REFRESH_MILLIS) {
            accountRefreshTime = now;
            context.startService(sessionIntent(context, AccountDetailsUpdateJobService.class, data));
        }
        return true;
    }

    /** An intent for a session service, with the userId and authToken extras it reads. */
    private static Intent sessionIntent(Context context, Class<?> service, Map<String, String> data) {
        // The userId and authToken extras are taken from the session map; a missing key puts a
        // null extra.
        return new Intent(context, service).putExtra("userId", data.get("userId"))
                .putExtra("authToken", data.get("authToken"));
    }

    /** Session gate with the current session data. */
    public static boolean checkSession(Activity activity) {
        // Passes a null session when there is no manager; the two-argument form returns false in
        // that case before it would read the map.
        return checkSession(activity, sessionManager == null ? null : sessionManager.getSessionData());
    }

    /**
     * Cancels the notification of a type and resets that type's counter in the DataStore
     * (1 pre-listing, 3 pre-listing reply, 6 lead, 7 lead activity, 10 client; 21 and 24 have no
     * counter).
     */
    public static void clearNotification(Context context, int type) {
        // The cancel runs for every type, including types that have no counter.
        NotificationManagerCompat.from(context).cancel(type);
        SharedPreferences.Editor editor = getSessionStore(context).edit();
        // Types 7 and 10 also remove a stored date key next to their counter.
        switch (type) {
            case 1:
                editor.putInt("notificationPreListingCount", 0);
                break;
            case 3:
                editor.putInt("notificationPreListingReplyCount", 0);
                break;
            case 6:
                editor.putInt("notificationLeadCount", 0);
                break;
            case 7:
                editor.putInt("notificationLeadActivityCount", 0).remove("notificationLeadActivityDate");
                break;
            case 10:
                editor.putInt("notificationClientCount", 0).remove("notificationClientImportDate");
                break;
            // Any other type returns before apply, so nothing is written to the store.
            default:
                return;
        }
        // apply writes to disk in the background, but this process reads the counter back as 0 at
        // once.
        editor.apply();
    }

    /** The content intent of a notification: opens the intent's screen in a new task. */
    public static PendingIntent getContentIntent(Context context, Intent intent) {
        // NEW_TASK with CLEAR_TASK starts the opened screen in a fresh task;
        // navigateUpFromNotification later rebuilds its parents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, so it is added only there. FLAG_UPDATE_CURRENT makes
        // an existing matching PendingIntent take the new extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // A request code of its own per notification, since intents differing only in extras
        // would otherwise share one PendingIntent.
        return PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), intent, flags);
    }

    /** Posts (or replaces) notification id on a channel, with the ringtone chosen in settings. */
    public static void postNotification(Context context, String channelId, String text, PendingIntent contentIntent,
            PendingIntent deleteIntent, int id) {
        // setAutoCancel removes the notification when it is tapped, and deleteIntent fires when
        // the user dismisses it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify_basic)
                .setColor(ContextCompat.getColor(context, R.color.notification))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setAutoCancel(true);
        String ringtone = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("notifications_new_message_ringtone", "");
        // An empty or missing ringtone preference leaves setSound uncalled.
        if (ringtone != null && !ringtone.equals("")) builder.setSound(Uri.parse(ringtone));
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /** Whether new-message notifications are on (pref_notification). */
    public static boolean areMessageNotificationsEnabled(Context context) {
        // Defaults to true, so notifications are on until the user turns them off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_new_message", true);
    }

    /**
     * Fills the drawer header with the user's name and photo, and shows the pre-listings item only
     * with the pre-listing permission.
     */
    public static void fillDrawerHeader(NavigationView navigationView, Map<String, String> session) {
        // The header and each of its views may be absent from a layout, so each one is
        // null-checked and skipped.
        View header = navigationView.getHeaderView(0);
        if (header != null) {
            TextView nameView = header.findViewById(R.id.nav_header_user_name);
            if (nameView != null) nameView.setText(session.get("userName"));
            ImageView photoView = header.findViewById(R.id.nav_header_user_photo);
            if (photoView != null) {
                String photo = session.get("userPhoto");
                // Only a non-empty photo name is loaded from PHOTO_URL. The placeholder shows
                // while it loads, photo_error shows on failure, and the image is cropped to a
                // circle.
                if (photo != null && !photo.equals("")) {
                    RequestManager glide = getGlide(navigationView.getContext());
                    glide.load(PHOTO_URL + photo)
                            .placeholder(R.drawable.empty_photo).error(R.drawable.photo_error)
                            .circleCrop().into(photoView);
                } else {
                    photoView.setImageResource(R.drawable.empty_photo);
                }
            }
        }
        MenuItem preListings = navigationView.getMenu().findItem(R.id.navigation_item_pre_listings);
        // The session stores the permission as text, so anything but "true" (case ignored),
        // including a missing key, hides the item.
        if (preListings != null) preListings.setVisible(Boolean.parseBoolean(session.get("permissionPreListing")));
    }

    /**
     * Formats a 10-digit (or 1 + 10-digit) US number as (555) 123-4567; other text is returned
     * unchanged, so formatting a formatted number gives the same text.
     */
    public static String formatPhone(String phone) {
        if (phone == null) return null;
        // Worked example: "+1 (555) 123-4567" strips to 15551234567. Because it has 11 digits
        // starting with 1, the 1 is dropped, leaving 5551234567, which is formatted as (555)
        // 123-4567.
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.charAt(0) == '1') digits = digits.substring(1);
        // Other lengths, such as "12345" or an empty string, come back exactly as given, not as
        // the stripped digits.
        if (digits.length() != 10) return phone;
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /** Today at 00:00. */
    public static Date startOfToday() {
        // Uses the default time zone, so the result is local midnight.
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is set rather than HOUR, so afternoon times also go to 00:00 instead of
        // 12:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** January 1 of this year at 00:00. */
    public static Date startOfYear() {
        Calendar calendar = Calendar.getInstance();
        // Starting from today's midnight carries the zeroed time over; setting DAY_OF_YEAR to 1
        // then moves the date to January 1 of the same year.
        calendar.setTime(startOfToday());
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    /** The User-Agent of the app's requests. */
    public static String getUserAgent() {
        // Combines the app version with the platform release and the device model.
        return "com.homeonthephone.android/" + MainApplication.versionName
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * A new, empty image file in the public Pictures folder for the camera to write to.
     *
     * @throws IllegalStateException when external storage is not mounted
     * @throws IOException when the file can't be created
     */
    public static File createImageFile() throws IOException {
        // The storage state is checked before the directory is touched.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IllegalStateException("External storage is not mounted");
        }
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs is tried only when the folder is missing, and a false result from it raises
        // IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        // Locale.US keeps the stamp in ASCII digits whatever the device locale is.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile puts random characters between the prefix and suffix and creates the
        // file, so two photos taken in the same second still get distinct names.
        return File.createTempFile("IMG_" + stamp + "_", ".jpg", directory);
    }

    /** Whether an activity can handle the intent. */
    public static boolean canHandle(Context context, Intent intent) {
        // resolveActivity returns null when no activity matches; every can* check and start rely
        // on that.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Whether the device can place calls. */
    public static boolean canCall(Context context) {
        // Both the telephony feature and an app that handles tel: must be present.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && canHandle(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
    }

    /** Whether the device can send SMS. */
    public static boolean canSendSms(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && canHandle(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
    }

    /** Whether an email app is there. */
    public static boolean canSendEmail(Context context) {
        return canHandle(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }

    /** Opens the dialer with the number. */
    public static void dial(Activity activity, String phone) {
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /** Opens an SMS to the number. */
    public static void sendSms(Activity activity, String phone) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
    }

    /** Opens an email to the address. */
    public static void sendEmail(Activity activity, String email) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    private static void start(Activity activity, Intent intent) {
        // When nothing can handle the intent, the call does nothing, which avoids
        // ActivityNotFoundException; callers get no signal either way.
        if (canHandle(activity, intent)) activity.startActivity(intent);
    }

    /**
     * Up from a screen opened by a notification: starts the parent activity (manifest
     * parentActivityName) over its own parents in a fresh task, then closes this one.
     */
    public static void navigateUpFromNotification(Activity activity) {
        // getParentActivityIntent returns null when the manifest names no parent, and then the
        // screen just closes.
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent != null) {
            // addNextIntentWithParentStack adds the parent's own parents first, so back from the
            // parent walks the declared hierarchy.
            TaskStackBuilder.create(activity).addNextIntentWithParentStack(upIntent).startActivities();
        }
        activity.finish();
    }

    /** The Glide request manager for the context. */
    public static synchronized GlideRequestManager getGlide(Context context) {
        // The retriever is built once under the class lock that synchronized takes, so concurrent
        // first calls share one retriever.
        if (glideRetriever == null) {
            glideRetriever = new RequestManagerRetriever(new RequestManagerRetriever.RequestManagerFactory() {
                @Override
                public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
                        Context context) {
                    // This factory makes every request manager a GlideRequestManager, which is
                    // what the cast on the return relies on.
                    return new GlideRequestManager(glide, lifecycle, treeNode, context);
                }
            });
        }
        return (GlideRequestManager) glideRetriever.get(context);
    }
}
