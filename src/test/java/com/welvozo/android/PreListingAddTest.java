/*
 * Runs the pre-listing add flow under Robolectric against the in-process Backend. In the main test
 * the list screen's button starts the add screen, and two photos arrive through the attach dialog:
 * a file the camera writes and a content URI from the gallery. The form is then submitted and its
 * result is handed back to the list. The upload service that the submit started is then built and
 * run by hand, and the first photo is followed from the refreshed row to the photo host. The other
 * tests cover field errors, a submit without credentials, a double tap on remove, and an upload
 * the backend refuses.
 */
package com.welvozo.android;

import static com.welvozo.android.SessionSeed.await;
import static com.welvozo.android.SessionSeed.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.common.ConfirmDialogFragment;
import app.listing.PreListingFragment;

import backend.Backend;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;
import com.welvozo.android.model.PreListingImageUploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Add a pre-listing with a camera and a gallery photo, then the photo upload service. */
@RunWith(RobolectricTestRunner.class)
public class PreListingAddTest {

    @Before
    public void startBackend() throws Exception {
        // The backend is started before the session is saved, because logIn reads the seeded user
        // and issues its token from the backend.
        Backend.start();
        logIn("agent1");
        // Robolectric treats permissions that were never granted as denied, so the write
        // permission is granted before the camera and gallery files are made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reports a camera on the device, to match the camera capture that the first test starts
        // through the attach dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // the camera's file and the file provider share one external storage, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The relative path is resolved against the test process's working directory. The last
        // test writes its unknown-type file under the same directory.
        Path storage = new File("target/sdcard").getAbsoluteFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // The shadowed map is given the jpg mapping here, so the photos written by writeJpeg
        // resolve to image/jpeg. The .qqq file of the last test gets no mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
    }

    /**
     * Fills a 1600×1200 bitmap with one ARGB colour and writes it as a JPEG at quality 90. Because
     * the colour is uniform, the centre pixel of any scaled copy still carries it, up to JPEG
     * loss.
     */
    private static void writeJpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Picks an option of the image source dialog the attach menu item opens. */
    private static Intent attach(PreListingAddActivity activity, int option) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_attach_image);
        // Idling the main looper lets the menu click open its dialog before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(option);
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the next started activity also consumes it, so each call returns the intent of
        // its own pick.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Sets the text of the EditText inside the TextInputLayout with this id. The error assertions
     * read getError from the same wrapper.
     */
    private static void type(Activity activity, int wrap, String text) {
        ((TextInputLayout) activity.findViewById(wrap)).getEditText().setText(text);
    }

    /** Fills the form's required text fields, the zip as given; the state is left as it is. */
    private static void fill(PreListingAddActivity add, String zip) {
        // Every value besides the zip is valid, so a rejection after fill can only come from the
        // zip or the unset state.
        type(add, R.id.pl_address_wrap, "9 Willow Way");
        type(add, R.id.pl_city_wrap, "Springfield");
        type(add, R.id.pl_zip_wrap, zip);
        type(add, R.id.pl_price_wrap, "310000");
        type(add, R.id.pl_square_feet_wrap, "1700");
        type(add, R.id.pl_year_built_wrap, "1999");
        type(add, R.id.pl_bedrooms_wrap, "3");
        type(add, R.id.pl_bathrooms_wrap, "2");
    }

    @Test
    public void addWithTwoPhotosListsItAndUploadsThePhotos() throws Exception {
        // setup runs the list screen through create, start and resume, which starts the load of
        // the own tab.
        PreListingListActivity list = Robolectric.buildActivity(PreListingListActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        // The add intent is kept so that receiveResult below can match it as the request the
        // result answers.
        Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        PreListingAddActivity add = Robolectric.buildActivity(PreListingAddActivity.class, addIntent).setup().get();

        // camera: the app names the file, the camera writes it
        Intent camera = attach(add, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // tempImagePath is the file the app named before starting the capture. Robolectric runs no
        // camera, so the test writes the JPEG there itself and returns RESULT_OK with no data; the
        // app can only find the photo through that path.
        writeJpeg(new File(add.tempImagePath), 0xff3366cc);
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        // gallery: a content URI of a picked document
        Intent gallery = attach(add, 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        // The picked file lies in the public Pictures directory, which set-up pointed at the same
        // storage root. This lets FileProvider give it a content URI under the app's provider
        // authority.
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picked.jpg");
        writeJpeg(picked, 0xff99cc33);
        Uri content = FileProvider.getUriForFile(add, "com.homeonthephone.android.provider", picked);
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(content));
        // One path for the camera photo and one for the gallery photo.
        assertEquals(2, add.imagePaths.size());

        fill(add, "62702");
        add.stateSpinner.setSelection(14); // IL
        add.findViewById(R.id.btnAddListing).performClick();
        // Submitting posts to the backend, and the add screen finishes only when the reply arrives
        // on the main looper.
        assertTrue(await(add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();
        // The result's "listing" extra is a JSON string, and its "listing" field holds the new id.
        String listingId = new JSONObject(result.getStringExtra("listing")).getString("listing");
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, result);
        PreListingFragment own = (PreListingFragment) list.pagerAdapter.getRegisteredFragment(0);
        // The own tab starts with two seeded rows, so three rows, one of them with the new id,
        // shows that the result reached the fragment.
        assertTrue(await(() -> own.listingIndex.containsKey(listingId) && own.listings.size() == 3));

        // the upload service posts both photos under its progress notification
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PreListingImageUploadService.class.getName(), upload.getComponent().getClassName());
        PreListingImageUploadService service = Robolectric.buildService(PreListingImageUploadService.class, upload).create().get();
        service.onHandleIntent(upload);
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1002);
        assertEquals(service.getString(R.string.finished), shadowOf(notification).getContentText());
        assertTrue(Backend.log.contains("POST /prelisting/image-add"));

        // the photos show once the list is refreshed: the row loads its main photo from the photo host
        shadowOf(list).clickMenuItem(R.id.menu_item_refresh);
        // The row's photoFile is the new id in lower case with "-1.jpg", which is the first
        // uploaded photo, the camera one.
        String photo = listingId.toLowerCase() + "-1.jpg";
        assertTrue(await(() -> own.listingIndex.containsKey(listingId)
                && photo.equals(own.listings.get(own.listingIndex.get(listingId)).photoFile)));
        // The row requests its photo through the /photo/400/ path, which the backend logs.
        assertTrue(await(() -> Backend.log.contains("GET /photo/400/" + photo)));
        // The gallery photo is stored under the "-2.jpg" name.
        assertTrue(Backend.photos.contains(listingId.toLowerCase() + "-2.jpg"));
        // the photo host serves the camera's photo back as it was sent
        java.awt.image.BufferedImage served = javax.imageio.ImageIO.read(new java.net.URL("https://photo.realty.example/photo/400/" + photo).openStream());
        // The centre pixel is read because it is far from any edge that scaling could blur.
        int rgb = served.getRGB(served.getWidth() / 2, served.getHeight() / 2);
        // Each channel of the centre pixel must lie within 8 of the camera colour's bytes 0x33,
        // 0x66 and 0xcc; the alpha byte is dropped. For example, 0xff3469cb differs by 1, 3 and 1,
        // so it passes. The tolerance allows for the JPEG loss of each encode.
        assertTrue(Math.abs((rgb >> 16 & 0xff) - 0x33) < 8 && Math.abs((rgb >> 8 & 0xff) - 0x66) < 8 && Math.abs((rgb & 0xff) - 0xcc) < 8);
    }

    @Test
    public void missingAndRejectedFieldsAreMarked() throws Exception {
        // Built without an intent, so no list screen waits for this result.
        PreListingAddActivity add = Robolectric.buildActivity(PreListingAddActivity.class).setup().get();
        // An address of spaces alone is treated as missing, like the empty bathrooms field.
        type(add, R.id.pl_address_wrap, "  ");
        // submitListing is called directly, so the errors are set before any request. The empty
        // backend log checks that no request was sent.
        add.submitListing();
        assertEquals(add.getString(R.string.pre_listing_add_error_street_address),
                ((TextInputLayout) add.findViewById(R.id.pl_address_wrap)).getError());
        assertEquals(add.getString(R.string.pre_listing_add_error_bathrooms),
                ((TextInputLayout) add.findViewById(R.id.pl_bathrooms_wrap)).getError());
        assertTrue(Backend.log.isEmpty());

        // A three-digit zip, with the state still unselected.
        fill(add, "627");
        add.submitListing();
        // the form error's dialog of the first submit carries the same tag: wait for the reply's
        assertTrue(await(() -> add.getSupportFragmentManager().findFragmentByTag("alertDialog") instanceof ConfirmDialogFragment
                && add.getString(R.string.pre_listing_add_error_state).equals(
                        ((ConfirmDialogFragment) add.getSupportFragmentManager().findFragmentByTag("alertDialog")).message)));
        // With the state now set, only the zip is left to reject. The test waits for the zip error
        // to appear and then checks its exact text.
        add.stateSpinner.setSelection(14); // IL
        add.submitListing();
        TextInputLayout zip = (TextInputLayout) add.findViewById(R.id.pl_zip_wrap);
        assertTrue(await(() -> zip.getError() != null));
        assertEquals(add.getString(R.string.pre_listing_add_error_zip), zip.getError());
        // After a rejected submit the button is enabled again and the screen stays open.
        assertTrue(add.addListingButton.isEnabled());
        assertTrue(!add.isFinishing());
    }

    @Test
    public void addWithoutCredentialsFailsAtOnce() throws Exception {
        // Built without an intent, and filled with a valid form, so the only failure left is the
        // missing credentials.
        PreListingAddActivity add = Robolectric.buildActivity(PreListingAddActivity.class).setup().get();
        fill(add, "62702");
        add.stateSpinner.setSelection(14); // IL
        // An empty userParams map takes away the user id and token.
        add.listingWorkflow.userParams = new java.util.HashMap<>();
        // No await follows submitListing, so the enabled button and the false uploading flag show
        // the submit failed without waiting for a reply.
        add.submitListing();
        assertTrue(add.addListingButton.isEnabled());
        assertTrue(!add.listingWorkflow.uploading);
    }

    @Test
    public void aDoubleTapOnRemoveTakesOutOnePhoto() throws Exception {
        PreListingAddActivity add = Robolectric.buildActivity(PreListingAddActivity.class).setup().get();
        // The paths are added straight to imagePaths, so no file has to exist.
        // notifyDataSetChanged makes the adapter see them.
        add.imagePaths.add("file:///sdcard/a.jpg");
        add.imagePaths.add("file:///sdcard/b.jpg");
        add.photoAdapter.notifyDataSetChanged();
        android.view.ViewGroup photos = add.findViewById(R.id.image_list);
        // The list has no window to lay it out in a test. An exact measure and layout of 480×400
        // make the RecyclerView create its row views.
        photos.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY));
        photos.layout(0, 0, 480, 400);
        android.view.View remove = photos.getChildAt(0).findViewById(R.id.listing_photo_remove);
        // Both clicks land on the same view of the first row. Only "a" is removed, and the second
        // click leaves "b".
        remove.performClick();
        remove.performClick();
        assertEquals(java.util.Arrays.asList("file:///sdcard/b.jpg"), add.imagePaths);
    }

    @Test
    public void aPhotoOfUnknownTypeIsSentAndItsRefusalShownAsAFailedUpload() throws Exception {
        // Three bytes under the unmapped .qqq extension, so the file has no MIME type.
        File unknown = new File("target/sdcard/photo.qqq").getAbsoluteFile();
        unknown.getParentFile().mkdirs();
        java.nio.file.Files.write(unknown.toPath(), new byte[] {1, 2, 3});
        // The intent carries the extras the add screen would set: user id, a fresh token, listing
        // id and file URIs. logIn issues a new token for agent1 here.
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), PreListingImageUploadService.class)
                .putExtra("userId", "agent1").putExtra("authToken", com.welvozo.android.SessionSeed.logIn("agent1"))
                .putExtra("listing", "PL1001")
                .putStringArrayListExtra("files", new java.util.ArrayList<>(java.util.Arrays.asList(Uri.fromFile(unknown).toString())));
        PreListingImageUploadService service = Robolectric.buildService(PreListingImageUploadService.class, upload).create().get();
        service.onHandleIntent(upload);
        // The file is still posted rather than skipped. The backend's refusal then shows as the
        // network-request error text in notification 1002.
        assertTrue(Backend.log.contains("POST /prelisting/image-add"));
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1002);
        assertEquals(service.getString(R.string.error_network_request), shadowOf(notification).getContentText());
    }
}
