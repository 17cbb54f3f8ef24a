/*
 * Shows a single property listing in a fragment that loads it from the server with the user's
 * stored session credentials and then fills the layout from the returned record. Lifecycle
 * callbacks run in a fixed order: onViewCreated looks up every widget, onActivityCreated builds
 * the credentials and the photo list, and onResume switches on currentState. Depending on that
 * state, onResume either starts a fetch, binds the record, or shows the empty text or refresh
 * button. The state, the record and the photo URLs are saved in the instance bundle, so a
 * recreated fragment returns to the same state without refetching a listing it already has.
 */
package app.listing;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AuthorizedJsonRequest;
import app.common.ErrorHandler;
import app.common.RecyclerItemClickSupport;
import app.common.RequestManager;
import app.listing.prelisting.RemotePhotoAdapter;
import app.listing.search.ListingRecord;
import app.listing.search.NameValue;
import com.welvozo.android.AppUtils;

import com.welvozo.android.MainApplication;
import com.welvozo.android.PhotoDetailActivity;
import com.homeonthephone.android.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listing fragment for a full view of a property
 *
 * Displays two states: content (for a fully loaded property), or record only (for a not fully loaded
 * property with just an id and address)
 *
 */
public class ListingFragment extends Fragment {
    // Values for the currently displayed state of the listing
    public int currentState = STATE_LISTING;
    /**
     * The four state values are the only ones onResume handles. Any other value falls to the
     * default branch and is treated like STATE_LISTING. Because currentState starts at
     * STATE_LISTING, a newly created fragment starts a fetch on its first resume.
     */
    final static int STATE_LISTING = 1;
    final static int STATE_CONTENT = 2;
    final static int STATE_EMPTY = 3;
    final static int STATE_ERROR = 4;

    // Listing data from server and JSONObject, if it has just been downloaded
    public ListingRecord listing;
    /**
     * The listing field holds the record that bindListing reads. Its recordOnly flag decides
     * whether the full layout or the id-and-address layout is filled.
     */
    public JSONObject listingJson = null;

    // Image data
    public RemotePhotoAdapter imageAdapter;
    /**
     * This same list object is handed to RemotePhotoAdapter and also put into the photo viewer
     * intent. Changing its contents therefore affects both the grid and what the viewer receives,
     * and it is what onSaveInstanceState stores under "imageList".
     */
    public ArrayList<String> imageUrls;

    // App session information for current user
    public NameValue credentials;

    // Views for fully loaded listing
    public View progressContainer, contentContainer, contentContainerRecordOnly;
    /**
     * Only progressBar is toggled by hideProgress and the refresh listener, while
     * progressContainer is shown by fetchListing and hidden by bindListing. The two are separate
     * views with separate visibility.
     */
    public ProgressBar progressBar;
    public TextView listingIdText, priceText, addressText, address2Text, bedBathText,
            yearBuiltText, squareFeetText, propertyTypeText,
            lotSizeText, formalLivingRoomsText, familyRoomsText, laundryRoomsText,
            fireplacesText, garageCapacityText, airConditioningHeader,
            airConditioningText, amenitiesHeader, amenitiesText, exteriorHeader, exteriorText,
            flooringHeader, flooringText, heatingHeader,
            heatingText, kitchenHeader, kitchenText, lotHeader,
            lotText, otherFeaturesHeader, otherFeaturesText,
            roIdText, roAddressText, emptyText;
    /**
     * The refresh button only gets its click listener when the error state is shown, either from
     * onResume or from showRefreshButton.
     */
    public Button refreshButton;

    /**
     * errorReporter is created in onActivityCreated, so it is null before that callback runs.
     */
    public ErrorHandler errorReporter;
    public RecyclerView imageList;

    /**
     * The fragment needs an empty public constructor; its inputs come through getArguments
     * instead.
     */
    public ListingFragment() {}

    @Override
    public void onStart() {
        super.onStart();
        // fetchListing tags its request with credentials.tag, which is this fragment. Cancelling
        // by this tag here drops any of this fragment's requests still queued from an earlier
        // start.
        RequestManager.getInstance().cancelAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This switch relies on the views bound in onViewCreated and the credentials built in
        // onActivityCreated, both of which run before onResume.
        switch (currentState) {
            case STATE_LISTING:
            default:
                fetchListing();
                break;
            case STATE_CONTENT:
                bindListing();
                break;
            case STATE_EMPTY:
                hideProgress();
                emptyText.setVisibility(View.VISIBLE);
                break;
            case STATE_ERROR:
                hideProgress();
                refreshButton.setOnClickListener(new RefreshClickListener(this));
                refreshButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The third argument, false, leaves attaching the inflated view to the fragment manager
        // rather than adding it to container directly.
        return inflater.inflate(R.layout.fragment_listing_view, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Every widget used later is looked up once here and kept in fields. Any id missing from
        // the layout would make the later calls on that field fail.
        progressContainer = v.findViewById(R.id.progressContainer);

        // Views accessible for full listing
        contentContainer = v.findViewById(R.id.contentContainer);

        // Views accessible for a listing only loaded with MLS Id and address
        contentContainerRecordOnly = v.findViewById(R.id.contentContainerRecordOnly);

        progressBar = (ProgressBar)v.findViewById(R.id.content_progressbar);

        // Top Header widgets
        listingIdText = (TextView)v.findViewById(R.id.listing_id);
        addressText = (TextView)v.findViewById(R.id.listing_address);
        address2Text = (TextView)v.findViewById(R.id.listing_address_2);
        priceText = (TextView)v.findViewById(R.id.listing_price);
        bedBathText = (TextView)v.findViewById(R.id.listing_bed_bath);
        squareFeetText = (TextView)v.findViewById(R.id.listing_square_feet);

        // General Information widgets
        propertyTypeText = (TextView)v.findViewById(R.id.listing_property_type);
        yearBuiltText = (TextView)v.findViewById(R.id.listing_year_built);
        lotSizeText = (TextView)v.findViewById(R.id.listing_lot_size);

        // Listing Features widgets
        formalLivingRoomsText = (TextView)v.findViewById(R.id.listing_formal_living_rooms);
        familyRoomsText = (TextView)v.findViewById(R.id.listing_family_rooms);
        laundryRoomsText = (TextView)v.findViewById(R.id.listing_laundry_rooms);
        fireplacesText = (TextView)v.findViewById(R.id.listing_fireplaces);
        garageCapacityText = (TextView)v.findViewById(R.id.listing_garage_capacity);
        airConditioningHeader = (TextView)v.findViewById(R.id.air_conditioning_header);
        airConditioningText = (TextView)v.findViewById(R.id.listing_air_conditioning);
        amenitiesHeader = (TextView)v.findViewById(R.id.amenities_header);
        amenitiesText = (TextView)v.findViewById(R.id.listing_amenities);
        exteriorHeader = (TextView)v.findViewById(R.id.exterior_header);
        exteriorText = (TextView)v.findViewById(R.id.listing_exterior);
        flooringHeader = (TextView)v.findViewById(R.id.flooring_header);
        flooringText = (TextView)v.findViewById(R.id.listing_flooring);
        heatingHeader = (TextView)v.findViewById(R.id.heating_header);
        heatingText = (TextView)v.findViewById(R.id.listing_heating);
        kitchenHeader = (TextView)v.findViewById(R.id.kitchen_header);
        kitchenText = (TextView)v.findViewById(R.id.listing_kitchen);
        lotHeader = (TextView)v.findViewById(R.id.lot_header);
        lotText = (TextView)v.findViewById(R.id.listing_lot);
        otherFeaturesHeader = (TextView)v.findViewById(R.id.other_features_header);
        otherFeaturesText = (TextView)v.findViewById(R.id.listing_other_features);

        // Record only widgets
        roIdText = (TextView)v.findViewById(R.id.listing_ro_id);
        roAddressText = (TextView)v.findViewById(R.id.listing_ro_address);

        // Image list
        imageList = (RecyclerView) v.findViewById(R.id.image_list);
        // Turning off nested scrolling lets the photo list scroll together with the surrounding
        // content instead of separately.
        imageList.setNestedScrollingEnabled(false);

        // Empty and error content
        emptyText = (TextView)v.findViewById(R.id.content_empty);
        refreshButton = (Button)v.findViewById(R.id.refresh_button);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so imageList is already bound when the
        // adapter is attached below.
        errorReporter = new ErrorHandler(getActivity());

        // Setup app session reference
        Map<String, String> session = AppUtils.getSessionManager().getSessionData();
        // NameValue is reused here as a credential holder: name carries the user id, value the
        // auth token, and tag this fragment. fetchListing copies these three onto the request.
        NameValue cred = new NameValue();
        cred.name = session.get("userId");
        cred.value = session.get("authToken");
        cred.tag = this;
        credentials = cred;

        // Restore instance state, if we have any
        if (savedInstanceState != null) {
            // The keys read here match those written in onSaveInstanceState. A restored
            // STATE_CONTENT goes straight to bindListing on resume with the parcelled listing,
            // without a new request.
            currentState = savedInstanceState.getInt("currentState");
            listing = savedInstanceState.getParcelable("listing");
            imageUrls = savedInstanceState.getStringArrayList("imageList");
        } else {
            imageUrls = new ArrayList<>();
        }

        // Configure image list
        imageAdapter = new RemotePhotoAdapter(getActivity(), imageUrls);
        // The adapter receives imageUrls itself, either the restored list or a new empty one.
        imageList.setAdapter(imageAdapter);

        // Click handling is attached through RecyclerItemClickSupport rather than inside the
        // adapter. The listener is set as a field on the object it returns.
        RecyclerItemClickSupport itemClickSupport =
                RecyclerItemClickSupport.obtain(imageList);

        // configure what to do when an image is clicked
        itemClickSupport.itemClickListener = new RecyclerItemClickSupport.ItemClickListener() {
            // The position passed in here is the index into imageUrls. It is sent as currentItem
            // so the viewer opens on the tapped photo.
            @Override
            public void onItemClick(RecyclerView recyclerView, int positon, View view) {
                // Open the photo viewer at the clicked image
                Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                // The viewer gets the whole URL list plus the starting index, not a single URL.
                intent.putExtra("photoType", "listing");
                intent.putExtra("imageList", imageUrls);
                intent.putExtra("currentItem", positon);

                // Animate!
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                        view.getWidth(), view.getHeight());

                // The scale-up animation starts from the tapped view's own bounds: offset 0,0 with
                // its full width and height, so the new activity appears to grow out of the
                // thumbnail.
                startActivity(intent, options.toBundle());
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the state, the record and the URL list are saved. Views and credentials are rebuilt
        // in onViewCreated and onActivityCreated each time.
        outState.putInt("currentState", currentState);
        outState.putParcelable("listing", listing);
        outState.putStringArrayList("imageList", imageUrls);
    }

    /**
     * Puts the fragment into STATE_LISTING, shows the progress container and sends one authorized
     * GET. The result is handed to ListingResponseHandler on success or LoadErrorListener on
     * failure, each given this fragment. The fragment arguments must be present, because
     * getArguments() is used without a null check.
     */
    public final void fetchListing() {
        // Show the progress view
        progressContainer.setVisibility(View.VISIBLE);
        currentState = STATE_LISTING;

        // Credentials are read from the field set in onActivityCreated, so this method must not
        // run before that callback.
        NameValue cred = credentials;
        Bundle args = getArguments();

        // Both listeners are created before the credential check because the error listener is
        // also used for the local failure path.
        ListingResponseHandler successListener = new ListingResponseHandler(this);
        LoadErrorListener errorListener = new LoadErrorListener(this);

        // With a null or empty user id or token, nothing is sent and the load fails at once.
        if (cred.name == null || cred.name.equals("") ||
                cred.value == null || cred.value.equals(""))
        {
            // Missing required data!
            errorListener.onErrorResponse(new AuthFailureError());
            return;
        }

        // The mlsid and listing query values come from the "mlsId" and "listing" fragment
        // arguments.
        Uri.Builder builder = Uri.parse("https://api.service.example/listings").buildUpon()
                .appendQueryParameter("mlsid", args.getString("mlsId"))
                .appendQueryParameter("listing", args.getString("listing"));

        // A clientId of 0, which is also the default when the argument is absent, leaves client_id
        // off the query. For example, clientId 42 appends client_id=42.
        if (args.getInt("clientId", 0) != 0) {
            builder.appendQueryParameter("client_id", Integer.toString(args.getInt("clientId")));
        }

        // Uri.Builder percent-encodes the appended parameter values when the URL string is built.
        String url = builder.build().toString();

        // Authorized request objects
        AuthorizedJsonRequest jr = new AuthorizedJsonRequest(Request.Method.GET, url, null,
                successListener, errorListener);
        // The user id and token are stored on the request object itself. The request's tag is the
        // fragment, which is what onStart cancels by.
        jr.userId = cred.name;
        jr.authToken = cred.value;
        jr.setTag(cred.tag);

        // The request is queued on the shared RequestManager instance and runs asynchronously, so
        // this method returns before any response arrives.
        RequestManager.getInstance().add(jr);
    }

    /**
     * Fills the layout from listing and reveals one of the two content containers. listing must
     * already be set. Each optional section hides its own views when its source value is zero,
     * negative or an empty string, and only ever sets them to GONE.
     */
    public final void bindListing() {
        // hideProgress only affects progressBar; progressContainer is hidden separately in
        // whichever branch below runs.
        hideProgress();

        // A recordOnly value of 1 means only the MLS name, listing number and address are used.
        // Any other value is treated as a full record.
        if (listing.recordOnly == 1) {
            // Just have the basic information
            roIdText.setText(String.format(getString(R.string.listing_mls_name_listing),
                    listing.mlsDescription, listing.listing));
            roAddressText.setText(listing.address);

            // Hide the progress bar
            progressContainer.setVisibility(View.GONE);
            contentContainerRecordOnly.setVisibility(View.VISIBLE);
        } else {
            // Have the full listing
            listingIdText.setText(String.format(getString(R.string.listing_mls_name_listing),
                    listing.mlsDescription, listing.listing));
            // The address is split across two lines: the street address, then city, state and zip.
            addressText.setText(listing.address);
            address2Text.setText(listing.cityStateZip);
            // A maxPrice of exactly "$0" means there is no upper price, so only price is shown.
            // Otherwise a range is shown, for example price "$250,000" with maxPrice "$300,000"
            // gives "$250,000 - $300,000".
            if (listing.maxPrice.equals("$0")) {
                priceText.setText(listing.price);
            } else {
                priceText.setText(String.format("%1$s - %2$s", listing.price,
                        listing.maxPrice));
            }

            // The string is built as the formatted bed/bath summary, then a parenthesised
            // breakdown of full, three-quarter and half baths.
            StringBuilder bedBath = new StringBuilder();

            bedBath.append(String.format(getString(R.string.listing_bed_bath),
                    listing.bedrooms, listing.totalBaths));
            bedBath.append(" (");
            // Each part adds ", " only when a later part will follow. For example, 2 full, 0
            // three-quarter and 1 half gives "(<2 full>, <1 half>)" with no doubled comma. With
            // all three counts at zero, the parentheses stay empty.
            if (listing.bathrooms > 0) {
                bedBath.append(String.format(getString(R.string.listing_bath_full),
                        listing.bathrooms));
                if (listing.halfBaths > 0 || listing.threeQuarterBaths > 0)
                    bedBath.append(", ");
            }
            if (listing.threeQuarterBaths > 0) {
                bedBath.append(String.format(getString(R.string.listing_bath_three_quarter),
                        listing.threeQuarterBaths));
                if (listing.halfBaths > 0)
                    bedBath.append(", ");
            }
            if (listing.halfBaths > 0) {
                bedBath.append(String.format(getString(R.string.listing_bath_half),
                        listing.halfBaths));
            }
            // The closing parenthesis is added whether or not any bath part was written.
            bedBath.append(")");
            bedBathText.setText(bedBath.toString());

            String squareFeetStr;
            // A positive maxSquareFeet selects the range string with both numbers. Otherwise the
            // plural resource is chosen by squareFeet, which is also the value formatted into it.
            if (listing.maxSquareFeet > 0) {
                squareFeetStr = String.format(
                        getString(R.string.listing_square_feet_range), listing.squareFeet,
                        listing.maxSquareFeet);
            } else {
                // getQuantityString uses its second argument to pick the plural form and the third
                // as the format value, so both are squareFeet here.
                Resources res = getResources();
                squareFeetStr = res.getQuantityString(R.plurals.listing_square_feet,
                        listing.squareFeet, listing.squareFeet);
            }
            squareFeetText.setText(squareFeetStr);

            // General Information
            if (listing.propertyType == 0 && listing.style == 0) {
                propertyTypeText.setVisibility(View.GONE);
            } else {
                // The section is shown when either code is nonzero. Each code is looked up in its
                // MainApplication table through valueOrEmpty, which gives an empty string when
                // there is no name.
                ListingRecord l = listing;
                Resources res = getResources();

                // With both names present the result is "<type> <style> <listing_style text>".
                // With one name it is that name plus the listing_style text. If both lookups come
                // back empty, the view stays visible with empty text.
                StringBuilder propertyTypeStr = new StringBuilder();
                String propertyTypeName =
                        l.valueOrEmpty(l.propertyType, MainApplication.listingPropertyType);
                String styleName = l.valueOrEmpty(l.style, MainApplication.listingStyle);

                if (propertyTypeName.length() > 0) {
                    propertyTypeStr.append(propertyTypeName);
                    if (styleName.length() > 0) {
                        propertyTypeStr.append(" ");
                    }
                }
                if (styleName.length() > 0) {
                    propertyTypeStr.append(styleName);
                }
                if (propertyTypeName.length() > 0 || styleName.length() > 0) {
                    propertyTypeStr.append(" ");
                    propertyTypeStr.append(res.getString(R.string.listing_style));
                }

                propertyTypeText.setText(propertyTypeStr.toString());
            }

            // Acres, year built and garage capacity use plain format strings and are hidden unless
            // greater than zero.
            if (listing.acres > 0) {
                lotSizeText.setText(String.format(getString(R.string.listing_lot_size),
                        listing.acres));
            } else {
                lotSizeText.setVisibility(View.GONE);
            }

            if (listing.yearBuilt > 0) {
                yearBuiltText.setText(String.format(
                        getString(R.string.listing_year_built), listing.yearBuilt));
            } else {
                yearBuiltText.setVisibility(View.GONE);
            }

            // Features
            if (listing.formalLivingRooms > 0) {
                // The four room counts below follow one pattern: a count above zero picks its
                // plural form and is formatted in, while zero or less hides only that text view.
                Resources res = getResources();
                int formalLivingRooms = listing.formalLivingRooms;
                formalLivingRoomsText.setText(res.getQuantityString(
                        R.plurals.listing_formal_living_rooms,
                        formalLivingRooms, formalLivingRooms));
            } else {
                formalLivingRoomsText.setVisibility(View.GONE);
            }

            if (listing.familyRooms > 0) {
                Resources res = getResources();
                int familyRooms = listing.familyRooms;
                familyRoomsText.setText(res.getQuantityString(R.plurals.listing_family_rooms,
                                familyRooms, familyRooms));
            } else {
                familyRoomsText.setVisibility(View.GONE);
            }

            if (listing.laundryRooms > 0) {
                Resources res = getResources();
                int laundryRooms = listing.laundryRooms;
                laundryRoomsText.setText(res.getQuantityString(R.plurals.listing_laundry_rooms,
                        laundryRooms, laundryRooms));
            } else {
                laundryRoomsText.setVisibility(View.GONE);
            }

            if (listing.fireplaces > 0) {
                Resources res = getResources();
                int fireplaces = listing.fireplaces;
                fireplacesText.setText(res.getQuantityString(R.plurals.listing_fireplaces,
                        fireplaces, fireplaces));
            } else {
                fireplacesText.setVisibility(View.GONE);
            }

            if (listing.garageCapacity > 0) {
                garageCapacityText.setText(String.format(
                        getString(R.string.listing_garage_capacity), listing.garageCapacity));
            } else {
                garageCapacityText.setVisibility(View.GONE);
            }

            // Feature sections such as air conditioning and amenities hold coded values that
            // joinMappedChars turns into display text through a MainApplication table. An empty
            // source string hides both the section header and its text.
            if (!listing.airConditioning.equals("")) {
                airConditioningText.setText(listing.joinMappedChars(
                        listing.airConditioning, MainApplication.listingAc));
            } else {
                airConditioningHeader.setVisibility(View.GONE);
                airConditioningText.setVisibility(View.GONE);
            }

            if (!listing.amenities.equals("")) {
                amenitiesText.setText(listing.joinMappedChars(
                        listing.amenities, MainApplication.listingAmenities));
            } else {
                amenitiesHeader.setVisibility(View.GONE);
                amenitiesText.setVisibility(View.GONE);
            }

            // The exterior section is hidden only when roofMaterial is 0 and exterior is empty.
            // Otherwise the text is "<roof text>, <exterior details>", with the comma written only
            // when both parts are non-empty.
            if (listing.roofMaterial == 0 && listing.exterior.equals("")) {
                exteriorHeader.setVisibility(View.GONE);
                exteriorText.setVisibility(View.GONE);
            } else {
                TextView tv = exteriorText;
                ListingRecord l = listing;
                Resources res = getResources();

                StringBuilder exterior = new StringBuilder();
                String roof = l.valueOrEmpty(l.roofMaterial, MainApplication.listingRoofMaterial);
                String details =
                        l.joinMappedChars(l.exterior, MainApplication.listingExterior);

                // If roofMaterial is nonzero but has no mapped name, roof is empty and only the
                // details are shown.
                if (roof.length() > 0) {
                    exterior.append(String.format(res.getString(R.string.listing_roof), roof));
                    if (details.length() > 0) {
                        exterior.append(", ");
                    }
                }

                if (details.length() > 0) {
                    exterior.append(details);
                }

                tv.setText(exterior.toString());
            }

            if (!listing.flooring.equals("")) {
                flooringText.setText(listing.joinMappedChars(
                        listing.flooring, MainApplication.listingFlooring));
            } else {
                flooringHeader.setVisibility(View.GONE);
                flooringText.setVisibility(View.GONE);
            }

            if (!listing.heating.equals("")) {
                heatingText.setText(listing.joinMappedChars(
                        listing.heating, MainApplication.listingHeating));
            } else {
                heatingHeader.setVisibility(View.GONE);
                heatingText.setVisibility(View.GONE);
            }

            // The kitchen section follows the same pattern as exterior: the countertop name
            // formatted through listing_kitchen_countertops, a comma only if kitchen details
            // follow, then the joined kitchen features.
            if (listing.kitchenCounter == 0 && listing.kitchen.equals("")) {
                kitchenHeader.setVisibility(View.GONE);
                kitchenText.setVisibility(View.GONE);
            } else {
                TextView tv = kitchenText;
                ListingRecord l = listing;
                Resources res = getResources();

                StringBuilder details = new StringBuilder();
                String countertops =
                        l.valueOrEmpty(l.kitchenCounter, MainApplication.listingKitchenCounter);
                String validatedKitchens =
                        l.joinMappedChars(l.kitchen, MainApplication.listingKitchen);

                if (countertops.length() > 0) {
                    details.append(String.format(
                            res.getString(R.string.listing_kitchen_countertops), countertops));
                    if (validatedKitchens.length() > 0) {
                        details.append(", ");
                    }
                }

                if (validatedKitchens.length() > 0) {
                    details.append(validatedKitchens);
                }

                tv.setText(details.toString());
            }

            // The lot description uses the same joinMappedChars mapping and is hidden together
            // with its header when empty.
            if (!listing.lot.equals("")) {
                lotText.setText(listing.joinMappedChars(listing.lot, MainApplication.listingLot));
            } else {
                lotHeader.setVisibility(View.GONE);
                lotText.setVisibility(View.GONE);
            }

            // In this test, basement uses a negative value to mean "no data", while viewType and
            // masterBedroomLocation use 0. A basement of 0 is real data and keeps the section
            // visible.
            if (listing.basement < 0 && listing.masterBedroomLocation == 0 && listing.viewType == 0 &&
                    listing.otherFeatures.equals(""))
            {
                otherFeaturesHeader.setVisibility(View.GONE);
                otherFeaturesText.setVisibility(View.GONE);
            } else {
                TextView tv = otherFeaturesText;
                ListingRecord l = listing;
                Resources res = getResources();

                StringBuilder details = new StringBuilder();
                String view = l.valueOrEmpty(l.viewType, MainApplication.listingViewType);
                String mblocation = l.valueOrEmpty(l.masterBedroomLocation, MainApplication.listingMasterBedroom);
                String otherFeatures = l.joinMappedChars(l.otherFeatures, MainApplication.listingOtherFeatures);

                // Parts are written in a fixed order: basement percentage, view, master bedroom,
                // then other features. Each part adds ", " only if some later part is non-empty.
                // For example, basement 50 with just a view gives "<50% basement>, <view text>".
                if (l.basement >= 0) {
                    details.append(String.format(res.getString(R.string.listing_basement_percentage),
                            l.basement));
                    if (view.length() > 0 || mblocation.length() > 0 ||
                            otherFeatures.length() > 0)
                    {
                        details.append(", ");
                    }
                }

                // view and mblocation come from valueOrEmpty, so a nonzero code with no table
                // entry is simply skipped here.
                if (view.length() > 0) {
                    details.append(String.format(res.getString(R.string.listing_view), view));
                    if (mblocation.length() > 0 || otherFeatures.length() > 0) {
                        details.append(", ");
                    }
                }

                if (mblocation.length() > 0)  {
                    details.append(String.format(
                            res.getString(R.string.listing_master_bedroom), mblocation));
                    if (otherFeatures.length() > 0) {
                        details.append(", ");
                    }
                }

                if (otherFeatures.length() > 0)  {
                    details.append(otherFeatures);
                }

                tv.setText(details.toString());
            }

            // Hide the progress bar
            progressContainer.setVisibility(View.GONE);
            // Only the full content container is revealed here. The record-only container is left
            // as it was.
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only progressBar is hidden; the surrounding progressContainer is not touched here. The check
     * skips the call when the bar is already GONE or INVISIBLE.
     */
    public final void hideProgress() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * This shows the same view changes that onResume makes for STATE_EMPTY. It does not change
     * currentState itself.
     */
    public final void showEmpty() {
        hideProgress();
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * This matches onResume's STATE_ERROR branch. A fresh listener is attached each time so the
     * button always calls back into this fragment.
     */
    public final void showRefreshButton() {
        hideProgress();
        refreshButton.setOnClickListener(new RefreshClickListener(this));
        refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Static nested class that reaches the fragment only through its owner field. A tap hides the
     * button, shows the progress bar, then calls fetchListing, which sets the state back to
     * STATE_LISTING.
     */
    public static class RefreshClickListener implements View.OnClickListener {
        public final ListingFragment owner;

        public RefreshClickListener(ListingFragment owner) {
            this.owner = owner;
        }

        /**
         * The view order matters: the button is hidden before the request starts, so it cannot be
         * tapped again while the fetch is in flight.
         */
        @Override
        public void onClick(View v) {
            owner.refreshButton.setVisibility(View.GONE);
            owner.progressBar.setVisibility(View.VISIBLE);
            owner.fetchListing();
        }
    }

    public JSONArray imageJson = null;
}
