/*
 * Uploads a batch of images for one listing as a single multipart POST and shows the progress in a
 * foreground notification. onHandleIntent reads the user, token, listing id and image paths from
 * the intent and configures a MultipartUploader. It then runs the HTTP exchange itself, using the
 * uploader only to write the body parts and boundaries. The UploadListener callbacks shown here
 * share notificationBuilder and imagePaths. onStart must run first because it creates the builder,
 * and imagePaths must be set before onStart because its size forms the done/total text.
 */
package com.welvozo.android.model;

import com.welvozo.android.AppUtils;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.common.MultipartUploader;

import com.homeonthephone.android.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreListingImageUploadService extends IntentService implements MultipartUploader.UploadListener {
    /**
     * Created in onStart and reused by onProgress and onComplete, so those two need onStart to
     * have run first.
     */
    public NotificationCompat.Builder notificationBuilder;

    /**
     * Set from the intent's files extra in onHandleIntent before onStart runs; its size is the
     * total shown in the notification text.
     */
    public List<String> imagePaths;

    public PreListingImageUploadService() { super("IS_PreListingImageUpload"); }

    /**
     * Posts the notification as a foreground notification with id 1002, starting at 0/N with an
     * empty bar out of 100. Later calls reuse id 1002, so they replace this notification instead
     * of adding another.
     */
    @Override
    public void onStart() {
        notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_image_upload_channel_id));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_basic);
        notificationBuilder.setContentTitle(getString(R.string.title_notify_image_upload));
        notificationBuilder.setContentText("0/" + imagePaths.size());
        notificationBuilder.setTicker(getString(R.string.title_notify_image_upload));
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setOngoing(true);

        // Below Lollipop the launcher icon is shown as a large icon; from Lollipop on, the
        // notification gets an accent color instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        } else {
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.notification));
        }

        startForeground(1002, notificationBuilder.build());
    }

    @Override
    public void onProgress(Integer... progress) {
        notificationBuilder.setContentText(progress[0] + "/" + imagePaths.size());
        notificationBuilder.setProgress(100, progress[1], false);

        startForeground(1002, notificationBuilder.build());
    }

    @Override
    public void onComplete(JSONObject result) {
        // A failed upload (no readable reply, or one that is not a success) says so.
        notificationBuilder.setContentText(getString(result != null && result.optInt("success") == 1
                ? R.string.finished : R.string.error_network_request));
        // A maximum of 0 removes the progress bar from the notification.
        notificationBuilder.setProgress(0,0,false);
        startForeground(1002, notificationBuilder.build());

        // Passing false ends foreground status but leaves the final notification on screen.
        stopForeground(false);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        String userId = intent.getStringExtra("userId");
        String authToken = intent.getStringExtra("authToken");

        Map<String, String> formFields = new HashMap<>();

        String listingId = intent.getStringExtra("listing");
        formFields.put("listing", listingId);

        // Assigned before the start callback below, which reads its size.
        imagePaths = intent.getStringArrayListExtra("files");

        MultipartUploader multipartUploader = new MultipartUploader(this, getContentResolver(), formFields, imagePaths);
        multipartUploader.url = "https://api.realtyapp.example/prelisting/image-add";
        multipartUploader.userId = userId;
        multipartUploader.authToken = authToken;
        multipartUploader.maxImageSize = 1000;

        // Callbacks go through the uploader's listener, so if it is null no notification is shown
        // and no result is reported.
        MultipartUploader.UploadListener startListener = multipartUploader.listener;
        if (startListener != null) {
            startListener.onStart();
        }

        DataOutputStream outputStream = null;
        JSONObject result = null;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(multipartUploader.url).openConnection();
            connection.setUseCaches(false);
            // With output enabled, HttpURLConnection sends the request as a POST instead of the
            // default GET.
            connection.setDoOutput(true);
            // For example, user id 42 and token abc give the header value RealtyApp 42-abc.
            connection.setRequestProperty("Authorization",
                    "RealtyApp " + multipartUploader.userId + "-" + multipartUploader.authToken);
            connection.setRequestProperty("User-Agent", AppUtils.getUserAgent());
            connection.setRequestProperty("Cache-Control", "no-cache");
            // The boundary in this header has to be the one the uploader writes between parts and
            // in its closing line, or the server cannot split the body.
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + multipartUploader.boundary + "; charset="
                    + Charset.defaultCharset());

            outputStream = new DataOutputStream(connection.getOutputStream());
            if (multipartUploader.formFields != null) {
                multipartUploader.writeFormFields(outputStream);
            }
            if (multipartUploader.fileUris != null) {
                multipartUploader.writeFiles(outputStream);
            }
            // The closing boundary marks the end of the multipart body and must come after every
            // field and file.
            outputStream.write(multipartUploader.closingBoundaryLine.getBytes(Charset.defaultCharset()));

            InputStream inputStream = null;
            BufferedReader reader = null;
            try {
                // A non-200 reply is read from the error stream, but only a 200 body is later
                // parsed into the result.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(connection.getErrorStream(), 8192);
                } else {
                    inputStream = new BufferedInputStream(connection.getInputStream(), 8192);
                }
                reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()), 8);

                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line endings, so a newline is added back after each line.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append("\n");
                }

                // Only a successful response is parsed
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        result = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        // An unparsable response leaves the result null
                    }
                }
            } catch (IOException e) {
                // A failed read leaves the result null
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    // Closing errors are ignored
                }
            }
        } catch (IOException e) {
            // A failed upload leaves the result null
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Closing errors are ignored
                }
            }
        }

        // Reached after success and after any caught IOException, so onComplete gets either the
        // parsed JSON or null and sets the notification's final text.
        MultipartUploader.UploadListener completeListener = multipartUploader.listener;
        if (completeListener != null) {
            completeListener.onComplete(result);
        }
    }
}
