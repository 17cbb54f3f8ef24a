package com.welvozo.android;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import app.common.AuthorizedJsonRequest;
import app.common.RequestManager;
import app.common.ConfirmDialogFragment;
import app.common.ImagePickerDialogFragment;
import app.common.MessageDialogFragment;
import app.listing.prelisting.PhotoAdapter;
import app.listing.upload.PreListingUploadListener;
import app.listing.upload.PreListingUploadErrorListener;
import app.listing.upload.PreListingUploadFragment;
import app.common.ErrorHandler;

import com.welvozo.android.model.EmptyRecyclerView;
import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for manually adding a pre-listing.
 */
public class PreListingAddActivity extends AppCompatActivity
        implements PreListingUploadFragment.UploadCallback, ImagePickerDialogFragment.OnImageOptionListener
{
    public TextInputLayout addressLayout, cityLayout, priceLayout, squareFeetLayout, yearBuiltLayout;
    public TextInputLayout zipLayout, bedroomsLayout, bathroomsLayout;
    public EditText addressEdit, unitNumEdit, cityEdit, priceEdit, squareFeetEdit, zipEdit;
    public EditText yearBuiltEdit, bedroomsEdit, bathroomsEdit, remarksEdit;
    public Spinner stateSpinner;
    public Button addListingButton;
    public ProgressBar progressBar;

    public PhotoAdapter photoAdapter;
    public ArrayList<String> imagePaths;
    public String tempImagePath;

    public PreListingUploadFragment listingWorkflow;
    public ErrorHandler errorHandler;
    public FragmentManager fragmentManager;

    public MessageDialogFragment addCancelDialog;

    // was the storage permission granted? (handled in onPostResume)
    public boolean storagePermissionGranted = false;
    public boolean permissionDenied = false;

    // listener for discarding changes
    public DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) { finish(); }
    };

    // listener for image list empty
    public DialogInterface.OnClickListener noImagesListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) { submitListing(); }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getSupportFragmentManager();
        errorHandler = new ErrorHandler(this);

        // reference or add the Listing Upload Fragment
        listingWorkflow = PreListingUploadFragment.getOrAddFragment(fragmentManager, "WF_PreListingAdd");

        // reference the discard confirmation dialog if it exists, and set its positive listener
        addCancelDialog = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag("addCancelConfirmDialog");
        // A dialog restored after recreation keeps no listener bound to this instance, so the
        // positive listener is re-attached. Otherwise confirming would not close this activity.
        if (addCancelDialog != null) {
            addCancelDialog.positiveListener = discardListener;
            addCancelDialog.negativeListener = null;
        }

        // check if the no images added dialog is currently displayed, and update onClickListener
        MessageDialogFragment noImagesDialog = (MessageDialogFragment) fragmentManager.findFragmentByTag("noImagesConfirmDialog");
        // Same reason as above. This tag must match the one used when the dialog is shown in
        // confirmAddListing.
        if (noImagesDialog != null) {
            noImagesDialog.positiveListener = noImagesListener;
            noImagesDialog.negativeListener = null;
        }

        // set the content view
        setContentView(R.layout.activity_prelisting_add);

        // Set the activity toolbar as the app bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // Enable the Up button
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // set references to views
        progressBar = (ProgressBar) findViewById(R.id.main_progressbar);
        // address
        addressLayout = (TextInputLayout) findViewById(R.id.pl_address_wrap);
        addressEdit = addressLayout.getEditText();
        unitNumEdit = (EditText) findViewById(R.id.pl_unit_num);

        // city, state and zip
        cityLayout = (TextInputLayout) findViewById(R.id.pl_city_wrap);
        cityEdit = cityLayout.getEditText();
        stateSpinner = (Spinner) findViewById(R.id.pl_state);
        zipLayout = (TextInputLayout) findViewById(R.id.pl_zip_wrap);
        zipEdit = zipLayout.getEditText();
        // price, square feet and year built
        priceLayout = (TextInputLayout) findViewById(R.id.pl_price_wrap);
        priceEdit = priceLayout.getEditText();
        squareFeetLayout = (TextInputLayout) findViewById(R.id.pl_square_feet_wrap);
        squareFeetEdit = squareFeetLayout.getEditText();
        yearBuiltLayout = (TextInputLayout) findViewById(R.id.pl_year_built_wrap);
        yearBuiltEdit = yearBuiltLayout.getEditText();
        // bedrooms and bathrooms
        bedroomsLayout = (TextInputLayout) findViewById(R.id.pl_bedrooms_wrap);
        bedroomsEdit = bedroomsLayout.getEditText();
        bathroomsLayout = (TextInputLayout) findViewById(R.id.pl_bathrooms_wrap);
        bathroomsEdit = bathroomsLayout.getEditText();

        remarksEdit = (EditText) findViewById(R.id.pl_remarks);
        addListingButton = (Button) findViewById(R.id.btnAddListing);

        // restore values saved in a device configuration change and set the adapter with the saved list
        if (savedInstanceState != null) {
            imagePaths = savedInstanceState.getStringArrayList("imageList");
            tempImagePath = savedInstanceState.getString("mTempFile");
        } else { // initialize a new array list for the image paths
            imagePaths = new ArrayList<>();
        }
        // The adapter shares this same list, so adding to imagePaths and then notifying is enough
        // to update the view.
        photoAdapter = new PhotoAdapter(this, imagePaths);
        EmptyRecyclerView imageList = (EmptyRecyclerView) findViewById(R.id.image_list);
        View emptyView = findViewById(R.id.images_empty);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { ensureStoragePermission(); }
        });
        imageList.setEmptyView(emptyView);
        imageList.setAdapter(photoAdapter);
    }

    /**
     * Hide the progress indicator and, if the activity is finishing, remove the listing upload fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        // hide the progress indicator if necessary
        if (listingWorkflow.uploading) { hideProgress(); }

        // if the activity is being closed
        if (isFinishing()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(listingWorkflow);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The permission result arrives before the activity is resumed, when showing a dialog
        // fragment can fail because state may already be saved. It is deferred to here, and each
        // flag is cleared first so its dialog shows once per result.
        if (storagePermissionGranted) {
            storagePermissionGranted = false;
            showImageSourceDialog();
        }
        if (permissionDenied) {
            permissionDenied = false;

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            };
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", PreListingAddActivity.this.getPackageName(), null);
                    intent.setData(uri);
                    // Request code 3 has no case in onActivityResult, so the return from settings
                    // is not inspected.
                    startActivityForResult(intent, 3);
                }
            };
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.title = null;
            dialog.message = getString(R.string.permission_explanation_pre_listing_photo);
            dialog.negativeListener = negativeListener;
            dialog.positiveListener = positiveListener;
            dialog.show(getSupportFragmentManager(), "alertDialog");
        }
    }

    // resume the activity
    @Override
    public void onResume() {
        super.onResume();

        AppUtils.checkSession(this);

        // set the fragment callback to this activity
        listingWorkflow.callback = this;

        // if there's a listing stored then the workflow has completed; return the listing
        JSONObject listing = listingWorkflow.listing;
        // An upload that finished while the activity was in the background is delivered here, and
        // the activity closes at once.
        if (listing != null) {
            returnListing(listing);
            // otherwise if the fragment is currently uploading, show the progress indicator
        } else if (listingWorkflow.uploading) {
            addListingButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflate the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.prelisting_add, menu); // retrieve items in the menu
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle options menu item selections when the item is in the toolbar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handle the Up button
            case android.R.id.home:
                // Up behaves like Back and asks for confirmation before closing.
                confirmDiscard();
                return true;
            // Attach an image
            case R.id.menu_item_attach_image:
                ensureStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // make sure writing to external storage is permitted
    public final void ensureStoragePermission() {
        // verify that the permission is granted
        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // if the permission has not been granted, request it
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Request code 1002 is matched in onRequestPermissionsResult.
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            // otherwise, show image source dialog
        } else {
            showImageSourceDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // verify if the storage permission was granted
        switch (requestCode) {
            case 1002: {
                // if the permission was granted, set the flag for showing the image source dialog onPostResume()
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true;
                // otherwise, show an explanation dialog
                } else {
                    // set a flag to show the explanation dialog in onPostResume()
                    permissionDenied = true;
                }
            }
        }
    }

    // show the source selection dialog
    public final void showImageSourceDialog() {
        PackageManager pm = getPackageManager();
        // if there is not a Package Manager or the device does not have a camera
        if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            openImagePicker(); // directly open the picker
        } else {
            (new ImagePickerDialogFragment()).show(fragmentManager, "attachImage");
        }
    }

    // Listener for the image source dialog
    @Override
    public void onImageOptionSelected(int which) {
        switch (which) {
            case 0: // Camera – the image will be attached to the adapter in onActivityResult()
                try {
                    final File imageFile;
                    // reuse the existing temp file if there is one
                    if (tempImagePath != null) {
                        imageFile = new File(tempImagePath);
                    // otherwise create a new image file
                    } else {
                        imageFile = AppUtils.createImageFile();
                        // save the file path in case the activity is paused
                        tempImagePath = imageFile.getAbsolutePath();
                    }
                    final Uri imageUri;
                    // for Android 7.0+, get the URI from a FileProvider
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(this, "com.homeonthephone.android.provider",
                                imageFile);
                    // otherwise get it from the file
                    } else {
                        imageUri = Uri.fromFile(imageFile);
                    }
                    // dismiss the image source dialog
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragmentManager.findFragmentByTag("attachImage"));
                    fragmentTransaction.commit();
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // pass the uri of where to store the photo
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    // Request code 1 is handled in onActivityResult.
                    startActivityForResult(cameraIntent, 1);
                // catch exceptions and show a dialog with message
                } catch (IllegalStateException e) {
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.title = null;
                    dialog.message = getString(R.string.error_storage_not_mounted);
                    dialog.negativeListener = null;
                    dialog.positiveListener = null;
                    dialog.show(getSupportFragmentManager(), "alertDialog");
                } catch (IOException e) {
                    // Clearing the path makes the next attempt create a new file. The
                    // IllegalStateException path keeps whatever path was already saved.
                    tempImagePath = null; // clear the temp file path
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.title = null;
                    dialog.message = getString(R.string.error_image_file_save);
                    dialog.negativeListener = null;
                    dialog.positiveListener = null;
                    dialog.show(getSupportFragmentManager(), "alertDialog");
                }
                break;
            case 1: // Gallery – the image will be attached to the adapter in onActivityResult()
                openImagePicker();
                break;
        }
    }

    // launch the image picker
    public final void openImagePicker() {
        Intent pickIntent = new Intent();
        pickIntent.setAction( // choose the action based on the SDK version
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
        // Only openable image content is offered. EXTRA_LOCAL_ONLY leaves out items that would
        // first have to be downloaded.
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true); // setting local only to true prevents downloading online only files
        // on devices running JB MR2 and higher the picker allows multi-selection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Request code 2 is handled in onActivityResult.
        startActivityForResult(pickIntent, 2);
    }

    /**
     * Receive the result of opening the camera to take a photo or of the image picker. If the
     * camera image was not accepted, then delete the temp file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // the temporary file needs to be verified in case the activity is paused and
                // resumed with the image picker app still active (e.g. the app is killed)
                if (tempImagePath != null) {
                    File imageFile = new File(tempImagePath);
                    if (resultCode == RESULT_OK) {
                        // add the image so that it shows up in system photo apps
                        Uri mediaUri = Uri.fromFile(new File(tempImagePath));
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaUri);
                        sendBroadcast(mediaScanIntent);
                        // add the image to the adapter
                        String uri = String.valueOf(Uri.fromFile(imageFile));
                        imagePaths.add(uri);
                        photoAdapter.notifyDataSetChanged(); // notify the adapter's observers of the change
                    } else { // otherwise delete the temp file
                        imageFile.delete();
                    }
                    tempImagePath = null; // clear the temp file path
                }
                break;
            case 2: // get the Uri from the returned intent data and attach it to the adapter
                if (resultCode == RESULT_OK) {
                    // if this is an older version, pick a single path and add it
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || data.getData() != null) {
                        String uri = String.valueOf(data.getData());
                        imagePaths.add(uri);
                        photoAdapter.notifyDataSetChanged();
                    } else {
                        // get the ClipData from the intent and if not null add them to the adapter
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            // Items are appended in ClipData order. The adapter is notified once
                            // per item.
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                String uri = String.valueOf(clipData.getItemAt(i).getUri());
                                imagePaths.add(uri);
                                photoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
        }
    }

    // save the list of image paths and the temp image file path
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("imageList", imagePaths);
        // The temp path is kept so that a camera result arriving after recreation can still find,
        // add or delete the file.
        outState.putString("mTempFile", tempImagePath);
    }

    // add button click handler; asks for confirmation first if no images are attached
    public void confirmAddListing(View view) {
        // With no images attached, the user must confirm before anything is submitted.
        if (imagePaths.size() > 0) {
            submitListing();
        } else {
            MessageDialogFragment noImagesDialog = new MessageDialogFragment();
            noImagesDialog.message = getString(R.string.pre_listing_add_no_images_confirm);
            noImagesDialog.positiveListener = noImagesListener;
            noImagesDialog.negativeListener = null;
            noImagesDialog.show(fragmentManager, "noImagesConfirmDialog");
        }
    }

    // validate the form and upload the pre-listing
    public final void submitListing() {
        // assign the listing data to strings
        String address = addressEdit.getText().toString();
        String unitNum = unitNumEdit.getText().toString();
        String city = cityEdit.getText().toString();
        String state = stateSpinner.getSelectedItem().toString();
        String zip = zipEdit.getText().toString();
        String price = priceEdit.getText().toString();
        String squareFeet = squareFeetEdit.getText().toString();
        String yearBuilt = yearBuiltEdit.getText().toString();
        String bedrooms = bedroomsEdit.getText().toString();
        String bathrooms = bathroomsEdit.getText().toString();
        String remarks = remarksEdit.getText().toString();

        // reset the errors
        addressLayout.setErrorEnabled(false);
        cityLayout.setErrorEnabled(false);
        zipLayout.setErrorEnabled(false);
        priceLayout.setErrorEnabled(false);
        squareFeetLayout.setErrorEnabled(false);
        yearBuiltLayout.setErrorEnabled(false);
        bedroomsLayout.setErrorEnabled(false);
        bathroomsLayout.setErrorEnabled(false);
        // validate the mandatory fields
        boolean formComplete = true;
        // Whitespace-only input counts as empty, but the values are sent untrimmed. Unit number
        // and remarks are optional, and state always comes from the spinner.
        if (address.trim().length() == 0) {
            formComplete = false;
            addressLayout.setError(getString(R.string.pre_listing_add_error_street_address));
        }
        if (city.trim().length() == 0) {
            formComplete = false;
            cityLayout.setError(getString(R.string.pre_listing_add_error_city));
        }
        if (zip.trim().length() == 0) {
            formComplete = false;
            zipLayout.setError(getString(R.string.pre_listing_add_error_zip));
        }
        if (price.trim().length() == 0) {
            formComplete = false;
            priceLayout.setError(getString(R.string.pre_listing_add_error_price));
        }
        if (squareFeet.trim().length() == 0) {
            formComplete = false;
            squareFeetLayout.setError(getString(R.string.pre_listing_add_error_square_feet));
        }
        if (yearBuilt.trim().length() == 0) {
            formComplete = false;
            yearBuiltLayout.setError(getString(R.string.pre_listing_add_error_year_built));
        }
        if (bedrooms.trim().length() == 0) {
            formComplete = false;
            bedroomsLayout.setError(getString(R.string.pre_listing_add_error_bedrooms));
        }
        if (bathrooms.trim().length() == 0) {
            formComplete = false;
            bathroomsLayout.setError(getString(R.string.pre_listing_add_error_bathrooms));
        }
        // if all mandatory fields have valid entries continue to upload the listing
        if (formComplete) {
            addListingButton.setEnabled(false); // disable the add button
            progressBar.setVisibility(View.VISIBLE); // display the progress bar

            SharedPreferences defaultPrefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
            // The preference is stored as a string. When it is unset, "3" is used and sent as the
            // string "3".
            String expireDays = defaultPrefs.getString("pre_listings_default_expiration", String.valueOf(3));

            // mark the workflow fragment as uploading and hand it the image list
            PreListingUploadFragment workflow = listingWorkflow;
            // The flag is set before the request so that onPause and onResume manage the progress
            // bar for the whole upload. The fragment receives this same list object, not a copy.
            workflow.uploading = true;
            workflow.photoFiles = imagePaths;
            String userId = workflow.userParams.get("userId");
            String authToken = workflow.userParams.get("authToken");

            // build the request body
            JSONObject listingData = new JSONObject();
            try {
                listingData.put("address", address);
                listingData.put("unitnum", unitNum);
                listingData.put("city", city);
                listingData.put("state", state);
                listingData.put("zip", zip);
                listingData.put("price", price);
                listingData.put("squarefeet", squareFeet);
                listingData.put("yearbuilt", yearBuilt);
                listingData.put("bedrooms", bedrooms);
                listingData.put("bathrooms", bathrooms);
                listingData.put("remarks", remarks);
                listingData.put("expiredays", expireDays);
            } catch (JSONException e) {}
            PreListingUploadListener listener = new PreListingUploadListener(workflow);
            PreListingUploadErrorListener errorListener = new PreListingUploadErrorListener(workflow);

            // send the request only when the user credentials are available; else it fails at once
            if (userId != null && !userId.equals("") && authToken != null && !authToken.equals("")) {
                AuthorizedJsonRequest request = new AuthorizedJsonRequest(Request.Method.POST,
                        "https://api.listings.example/prelisting/add", listingData, listener, errorListener);
                request.userId = userId;
                request.authToken = authToken;
                request.setTag(workflow);
                RequestManager.getInstance().add(request);
            } else errorListener.onErrorResponse(new AuthFailureError());
        } else {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.title = null;
            dialog.message = getString(R.string.error_form_details);
            dialog.negativeListener = null;
            dialog.positiveListener = null;
            dialog.show(getSupportFragmentManager(), "alertDialog");
        }
    }

    @Override
    public void onSuccess(JSONObject listing) {
        // Progress is hidden before returning, although returnListing also finishes the activity.
        hideProgress();
        returnListing(listing);
    }

    @Override
    public void onServerError(int status, String message) {
        hideProgress();
        // Status 1 carries a field code in the message. Known codes also mark the matching field,
        // and every case shows a dialog. InvalidState has no text layout to mark. Any unknown code
        // falls back to the generic message.
        if (status == 1) {
            int messageId;
            switch (message) {
                case "InvalidStreetAddress":
                    messageId = R.string.pre_listing_add_error_street_address;
                    addressLayout.setError(getString(messageId));
                    break;
                case "InvalidCity":
                    messageId = R.string.pre_listing_add_error_city;
                    cityLayout.setError(getString(messageId));
                    break;
                case "InvalidState":
                    messageId = R.string.pre_listing_add_error_state;
                    break;
                case "InvalidZip":
                    messageId = R.string.pre_listing_add_error_zip;
                    zipLayout.setError(getString(messageId));
                    break;
                case "InvalidPrice":
                    messageId = R.string.pre_listing_add_error_price;
                    priceLayout.setError(getString(messageId));
                    break;
                case "InvalidSquareFeet":
                    messageId = R.string.pre_listing_add_error_square_feet;
                    squareFeetLayout.setError(getString(messageId));
                    break;
                case "InvalidYearBuilt":
                    messageId = R.string.pre_listing_add_error_year_built;
                    yearBuiltLayout.setError(getString(messageId));
                    break;
                case "InvalidBedrooms":
                    messageId = R.string.pre_listing_add_error_bedrooms;
                    bedroomsLayout.setError(getString(messageId));
                    break;
                case "InvalidBathrooms":
                    messageId = R.string.pre_listing_add_error_bathrooms;
                    bathroomsLayout.setError(getString(messageId));
                    break;
                default:
                    messageId = R.string.pre_listing_add_error_other;
                    break;
            }
            // return the relevant message to the user
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.title = null;
            dialog.message = getString(messageId);
            dialog.negativeListener = null;
            dialog.positiveListener = null;
            dialog.show(getSupportFragmentManager(), "alertDialog");
        } else {
            // All other statuses are left to the shared error handler.
            errorHandler.handleServerError(status);
        }
    }

    @Override
    public void onError(VolleyError error) {
        hideProgress();
        errorHandler.handleNetworkError(error);
    }

    // return the listing to the calling activity in the result intent and close
    public final void returnListing(JSONObject listing) {
        // remove the listing workflow fragment
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(listingWorkflow);
        fragmentTransaction.commit();

        // The launching intent is reused as the result, so its extras go back to the caller along
        // with the listing as a JSON string.
        Intent intent = getIntent();
        intent.putExtra("listing", listing.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Back never finishes directly. It always asks whether to discard changes first.
     */
    @Override
    public void onBackPressed() { confirmDiscard(); }

    // show a confirmation dialog for discarding changes
    public final void confirmDiscard() {
        // This tag is the one onCreate looks up to re-attach the listener after recreation.
        addCancelDialog = new MessageDialogFragment();
        addCancelDialog.message = getString(R.string.discard_changes_confirm);
        addCancelDialog.positiveListener = discardListener;
        addCancelDialog.negativeListener = null;
        addCancelDialog.show(getSupportFragmentManager(), "addCancelConfirmDialog");
    }

    /**
     * Used after success, server error and network error, so the form can be submitted again.
     */
    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
        addListingButton.setEnabled(true);
    }
}
