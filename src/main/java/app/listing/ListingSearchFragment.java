/*
 * Collects a property search and hands it to ListingSearchResultsActivity, while suggesting city
 * names for the search term. Session credentials read in onActivityCreated go into searchParams.
 * Typing in the term field waits 350 ms after the last keystroke and then asks the server for
 * matching cities. The city listeners add the answers to cityAdapter and re-run its filter so the
 * dropdown refreshes. The search button checks the term and the square-feet field, turns each
 * spinner position into a value from a parallel resource array and starts the results screen, or
 * else shows a dialog with the chosen error message. City requests carry the fragment as tag, so
 * onPause cancels any still in flight.
 */
package app.listing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.common.AuthorizedJsonRequest;
import app.common.ConfirmDialogFragment;
import app.common.RequestManager;
import app.listing.search.NameValue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvozo.android.ListingSearchResultsActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingSearchFragment extends Fragment {
    // Children views
    public TextInputLayout searchTermWrap;
    public AutoCompleteTextView searchTermInput;
    public SwitchCompat useZipRadiusSwitch;
    public Spinner minPriceSpinner;
    public Spinner maxPriceSpinner;
    public Spinner bedroomsSpinner;
    public Spinner bathroomsSpinner;
    public Spinner yearBuiltSpinner;
    public Spinner garageSpinner;
    public EditText squareFeetInput;
    public Spinner lotSizeSpinner;

    /**
     * Carries the user id in name, the auth token in value and this fragment in tag, the tag
     * letting onPause cancel city requests.
     */
    public NameValue searchParams;
    /**
     * Backs the term field's dropdown; it is emptied before each city lookup and filled by
     * createCityListener.
     */
    public ArrayAdapter<String> cityAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup request parameters
        final Map<String, String> user = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
        NameValue params = new NameValue();
        params.name = user.get("userId");
        params.value = user.get("authToken");
        params.tag = this;
        searchParams = params;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels every queued city request tagged with this fragment, so no listener touches
        // cityAdapter after the fragment pauses.
        RequestManager.getInstance().cancelAll(this);
    }

    /**
     * Listener that adds the cities returned by the server to the suggestions
     * @return City response listener
     */
    public final Response.Listener<JSONObject> createCityListener() {
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject jsonResponse = (JSONObject)response;

                try {
                    // A success value other than 1 adds nothing, yet the filter below still runs.
                    // A JSONException, such as from a missing key, is swallowed, and cities added
                    // before it stay in the adapter.
                    if (jsonResponse.getInt("success") == 1) {
                        JSONArray cities = jsonResponse.getJSONArray("cities");

                        for (int i=0; i<cities.length(); i++) {
                            cityAdapter.add(cities.getString(i));
                        }
                    }
                }
                catch (JSONException ignore) {
                    // Do nothing
                }

                // Re-run the filter to display what should now be a list of suggestions
                cityAdapter.getFilter().filter(searchTermInput.getText());
            }
        };
    }

    /**
     * Async error connecting to the server
     * @return City error listener
     */
    public final Response.ErrorListener createCityErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Re-run the filter to display what should now be a list of suggestions
                cityAdapter.getFilter().filter(searchTermInput.getText());
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the autocomplete search term input
        cityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_listing_search_all, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        searchTermWrap = (TextInputLayout)view.findViewById(R.id.listing_search_term_wrap);
        searchTermInput = (AutoCompleteTextView)view.findViewById(R.id.listing_search_term);
        searchTermInput.addTextChangedListener(new TextWatcher() {
            // Posts to the main thread, where the lookup touches cityAdapter and the views.
            private final Handler handler = new Handler(Looper.getMainLooper());
            // The lookup posted last; it is removed on each change, so only text left unchanged
            // for 350 ms triggers a request.
            private Runnable pendingSearch;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intentionally empty to meet interface
            }

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                // Drops the lookup still waiting from the previous keystroke. When the text falls
                // below the filter threshold none is re-posted, so erasing the term cancels the
                // lookup.
                handler.removeCallbacks(pendingSearch);

                if (searchTermInput.enoughToFilter()) {
                    pendingSearch = new Runnable() {
                        @Override
                        public void run() {
                            // Old suggestions go at once, even if the credential check below stops
                            // the request.
                            cityAdapter.clear();
                            NameValue params = searchParams;
                            // The text as it stood at this keystroke; a later edit replaces this
                            // runnable rather than changing the term it sends.
                            String searchTerm = text.toString();
                            Response.Listener<JSONObject> listener = createCityListener();
                            Response.ErrorListener errorListener = createCityErrorListener();

                            // The request is only sent when both credentials are present
                            String accessKey = params.name;
                            if (accessKey != null && !accessKey.equals("")) {
                                String secretKey = params.value;
                                if (secretKey != null && !secretKey.equals("")) {
                                    // The term travels as the search_term query parameter, which
                                    // Uri.Builder percent-encodes.
                                    String url = Uri.parse("https://api.realty.example/cities").buildUpon()
                                            .appendQueryParameter("search_term", searchTerm).build().toString();

                                    // Method 0 is GET
                                    AuthorizedJsonRequest cityRequest = new AuthorizedJsonRequest(
                                            Request.Method.GET, url, null, listener, errorListener
                                    );

                                    cityRequest.userId = params.name;
                                    cityRequest.authToken = params.value;
                                    // Tagging with the fragment lets cancelAll(this) in onPause
                                    // reach this request.
                                    cityRequest.setTag(params.tag);

                                    // Add the prepared request to the queue
                                    RequestManager.getInstance().add(cityRequest);
                                }
                            }
                        }
                    };

                    // Add delay to search so we don't post a request after every keystroke
                    handler.postDelayed(pendingSearch, 350);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Intentionally empty to meet interface
            }
        });
        // The adapter built in onCreate is attached here, so filtering works on the same list the
        // city listener fills.
        searchTermInput.setAdapter(cityAdapter);

        useZipRadiusSwitch = (SwitchCompat)view.findViewById(R.id.listing_use_zip_radius);
        if (savedInstanceState != null) {
            // Restores the switch only on recreation, and a missing key falls back to on. Without
            // saved state the layout's own setting stands.
            useZipRadiusSwitch.setChecked(savedInstanceState.getBoolean("useZipRadius", true));
        }

        minPriceSpinner = (Spinner)view.findViewById(R.id.listing_min_price);
        maxPriceSpinner = (Spinner)view.findViewById(R.id.listing_max_price);
        bedroomsSpinner = (Spinner)view.findViewById(R.id.listing_bedrooms);
        bathroomsSpinner = (Spinner)view.findViewById(R.id.listing_bathrooms);
        yearBuiltSpinner = (Spinner)view.findViewById(R.id.listing_year_built);
        garageSpinner = (Spinner)view.findViewById(R.id.listing_garage_capacity);
        squareFeetInput = (EditText)view.findViewById(R.id.listing_square_feet);
        lotSizeSpinner = (Spinner)view.findViewById(R.id.listing_lot_size);

        // Setup search handler
        Button searchButton = (Button)view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String queryTerm = searchTermInput.getText().toString().trim();
                boolean validateSuccess = true;
                // Message for the dialog; it names the square-feet rule only when that parse
                // fails.
                int errorMessage = 0;

                // Reset the error flag so we can properly render errors as they occur
                searchTermWrap.setErrorEnabled(false);

                // Validate query contains characters
                if (queryTerm.length() == 0) {
                    validateSuccess = false;
                    searchTermWrap.setError(getString(R.string.listing_search_error_search_term));
                }

                // Validate the square feet is a proper number
                errorMessage = R.string.listing_search_error_square_feet;
                int squareFeet = 0;
                try {
                    // Square feet is required: an empty field or text such as "12.5" throws
                    // NumberFormatException and fails validation.
                    squareFeet = Integer.parseInt(squareFeetInput.getText().toString().trim());
                    errorMessage = R.string.error_form_details;
                } catch (NumberFormatException e) {
                    validateSuccess = false;
                }

                if (validateSuccess) {
                    Intent resultsIntent = new Intent(getActivity(), ListingSearchResultsActivity.class);
                    resultsIntent.putExtra("searchType", "");
                    resultsIntent.putExtra("searchTerm", queryTerm);

                    // Sent as an int, 1 when the switch is on and 0 when it is off.
                    resultsIntent.putExtra("useZipRadius", useZipRadiusSwitch.isChecked() ? 1 : 0);
                    // Each spinner position indexes a parallel value array in resources, so
                    // position 2 of the min-price spinner sends element 2 of
                    // listing_min_price_values. Each spinner and its array must keep the same
                    // length and order.
                    resultsIntent.putExtra("mininumPrice", getResources().getIntArray(R.array.listing_min_price_values)[minPriceSpinner.getSelectedItemPosition()]);
                    resultsIntent.putExtra("maximumPrice", getResources().getIntArray(R.array.listing_max_price_values)[maxPriceSpinner.getSelectedItemPosition()]);
                    resultsIntent.putExtra("bedrooms", getResources().getIntArray(R.array.listing_bedroom_values)[bedroomsSpinner.getSelectedItemPosition()]);
                    resultsIntent.putExtra("bathrooms", getResources().getIntArray(R.array.listing_bathroom_values)[bathroomsSpinner.getSelectedItemPosition()]);
                    resultsIntent.putExtra("garageCapacity", getResources().getIntArray(R.array.listing_garage_capacity_values)[garageSpinner.getSelectedItemPosition()]);
                    resultsIntent.putExtra("squareFeet", squareFeet);
                    // Year built goes as the array's string, not as a number.
                    resultsIntent.putExtra("yearBuilt", getResources().getStringArray(R.array.listing_year_built_values)[yearBuiltSpinner.getSelectedItemPosition()]);
                    // Lot sizes are stored as strings and parsed to a float here, so every entry
                    // of listing_lot_size_values must be a valid float.
                    resultsIntent.putExtra("lotSize", Float.parseFloat(getResources().getStringArray(R.array.listing_lot_size_values)[lotSizeSpinner.getSelectedItemPosition()]));

                    startActivity(resultsIntent, null);
                } else {
                    // Show dialog
                    ConfirmDialogFragment alert = new ConfirmDialogFragment();

                    // Only the message is set; both listeners are null.
                    alert.title = null;
                    alert.message = getString(errorMessage);
                    alert.negativeListener = null;
                    alert.positiveListener = null;
                    alert.show(getActivity().getSupportFragmentManager(), "alertDialog");
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the switch state for the restore in onViewCreated.
        outState.putBoolean("useZipRadius", useZipRadiusSwitch.isChecked());
    }
}
