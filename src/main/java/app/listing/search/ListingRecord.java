/*
 * Holds one search-result row built from a JSON object, with the address, city line and prices
 * formatted for display and totalBaths summed from the bath counts. It is also Parcelable. The
 * Parcel constructor and writeToParcel list the same fields in the same order and types, and they
 * must stay in step, or every field read after a mismatch gets the wrong value. valueOrEmpty and
 * joinMappedChars turn coded fields into display text using maps the caller supplies. Only
 * photoFile can change after construction.
 */
package app.listing.search;

import androidx.collection.SimpleArrayMap;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ListingRecord implements Parcelable {

    /**
     * Ints read with optInt default to 0 when the key is absent, except basement, which defaults
     * to -1.
     */
    public final int mlsId, recordOnly, bedrooms, bathrooms, halfBaths,
            threeQuarterBaths, totalBaths, yearBuilt, squareFeet, maxSquareFeet,
            formalLivingRooms, familyRooms, laundryRooms, fireplaces, garageCapacity, basement,
            kitchenCounter, masterBedroomLocation, propertyType, roofMaterial, viewType, style;
    public final String listing, address, cityStateZip, price, maxPrice,
            mlsDescription, listingStatus,
            airConditioning, amenities, exterior, flooring, heating,
            kitchen, lot,
            otherFeatures;
    public String photoFile;
    /**
     * Both default to 0.0 when absent from the JSON; ListingAdapter shows distance only in its loc
     * view mode.
     */
    public final double acres, distance;

    public ListingRecord(Parcel in) {
        mlsId = in.readInt();
        listing = in.readString();
        listingStatus = in.readString();
        mlsDescription = in.readString();
        photoFile = in.readString();
        address = in.readString();
        cityStateZip = in.readString();
        recordOnly = in.readInt();
        price = in.readString();
        maxPrice = in.readString();
        bedrooms = in.readInt();
        bathrooms = in.readInt();
        halfBaths = in.readInt();
        threeQuarterBaths = in.readInt();
        totalBaths = in.readInt();
        yearBuilt = in.readInt();
        acres = in.readDouble();
        squareFeet = in.readInt();
        maxSquareFeet = in.readInt();
        formalLivingRooms = in.readInt();
        familyRooms = in.readInt();
        laundryRooms = in.readInt();
        fireplaces = in.readInt();
        garageCapacity = in.readInt();
        basement = in.readInt();
        airConditioning = in.readString();
        amenities = in.readString();
        exterior = in.readString();
        flooring = in.readString();
        heating = in.readString();
        style = in.readInt();
        kitchen = in.readString();
        kitchenCounter = in.readInt();
        lot = in.readString();
        masterBedroomLocation = in.readInt();
        otherFeatures = in.readString();
        propertyType = in.readInt();
        roofMaterial = in.readInt();
        viewType = in.readInt();
        distance = in.readDouble();
    }

    /**
     * Keys read with getString or getInt, including the bath and size counts, throw JSONException
     * when missing; keys read with opt methods fall back to a default instead.
     */
    public ListingRecord(JSONObject listingRecordRows) throws JSONException {
        mlsId = listingRecordRows.getInt("mlsid");
        listing = listingRecordRows.getString("listing");
        listingStatus = listingRecordRows.getString("lstatus");
        mlsDescription = listingRecordRows.getString("mlsdesc");
        photoFile = listingRecordRows.getString("photofile");

        StringBuilder addressBuilder = new StringBuilder();
        addressBuilder.append(listingRecordRows.getString("address"));
        // A non-empty unit goes after a hash: address 9 Elm Rd with unit 12 gives 9 Elm Rd #12.
        if(!listingRecordRows.getString("unitnum").equals(""))
        {
            addressBuilder.append(" #").append(listingRecordRows.getString("unitnum"));
        }

        address = addressBuilder.toString();

        cityStateZip = listingRecordRows.getString("city") + ", " +
                listingRecordRows.getString("state") + " " + listingRecordRows.getString("zip");

        recordOnly = listingRecordRows.getInt("recordonly");

        // Both prices use the default locale and a fixed dollar sign; in a comma-grouping locale
        // 1250000 becomes $1,250,000, and 0 becomes $0, which ListingAdapter treats as no maximum.
        price = String.format("$%s", NumberFormat.getInstance().format(listingRecordRows.getInt("price")));
        maxPrice = String.format("$%s", NumberFormat.getInstance().format(listingRecordRows.getInt("maxprice")));

        bedrooms = listingRecordRows.getInt("bedrooms");
        bathrooms = listingRecordRows.getInt("bathrooms");
        halfBaths = listingRecordRows.getInt("halfbaths");
        threeQuarterBaths = listingRecordRows.getInt("threeqbaths");
        // Counts each bath as one whatever its kind, e.g. 2 full, 1 half and 1 three-quarter give
        // 4.
        totalBaths = bathrooms + halfBaths + threeQuarterBaths;

        yearBuilt = listingRecordRows.optInt("yearbuilt", 0);
        acres = listingRecordRows.optDouble("acres", 0.0);

        squareFeet = listingRecordRows.getInt("squarefeet");
        maxSquareFeet = listingRecordRows.getInt("maxsquarefeet");

        // optInt without a default returns 0 when the key is missing or not a number.
        formalLivingRooms = listingRecordRows.optInt("formallivings");
        familyRooms = listingRecordRows.optInt("familyrooms", 0);
        laundryRooms = listingRecordRows.optInt("laundries", 0);
        fireplaces = listingRecordRows.optInt("fireplaces", 0);
        garageCapacity = listingRecordRows.optInt("garagecap", 0);
        // Defaults to -1, so a missing value stays distinct from a stored 0.
        basement = listingRecordRows.optInt("basement", -1);

        // optString without a default returns an empty string when the key is missing.
        airConditioning = listingRecordRows.optString("ac");
        amenities  = listingRecordRows.optString("amenities");
        exterior = listingRecordRows.optString("exterior");
        flooring = listingRecordRows.optString("flooring");
        heating = listingRecordRows.optString("heating");
        style = listingRecordRows.optInt("style", 0);
        kitchen = listingRecordRows.optString("kitchen");
        kitchenCounter = listingRecordRows.optInt("kitcounter", 0);
        lot = listingRecordRows.optString("lot");
        masterBedroomLocation = listingRecordRows.optInt("mbloc", 0);
        otherFeatures = listingRecordRows.optString("otherfeatures");
        propertyType = listingRecordRows.optInt("proptype", 0);
        roofMaterial = listingRecordRows.optInt("roofmat", 0);
        viewType = listingRecordRows.optInt("viewtype", 0);
        distance = listingRecordRows.optDouble("distance", 0.0);
    }

    /**
     * Returns the label for a code, or an empty string when the key is 0 or negative or not in
     * values; e.g. key 3 present in the map gives its label, while key 0 gives empty without any
     * lookup.
     */
    public final String valueOrEmpty(int key, SparseArray<String> values) {
        return key <= 0 || values.indexOfKey(key) < 0 ? "" : values.get(key);
    }

    // Maps each character code to its label and joins the labels with ", "
    public final String joinMappedChars(String chars, SimpleArrayMap<Character, String> values) {
        StringBuilder labels = new StringBuilder();

        String output = "";
        // Empty input returns an empty string; a null chars throws, since equals is called on it.
        if (!chars.equals("")) {
            for (int i = 0; i < chars.length(); i++) {
                char c = chars.charAt(i);
                // Characters missing from values are skipped, so they add neither a label nor a
                // separator.
                if (values.containsKey(c)) {
                    labels.append(values.get(c)).append(", ");
                }
            }

            output = labels.toString();
            // Trims the trailing separator, e.g. codes a and b mapped to Tile and Wood build
            // "Tile, Wood, " and return "Tile, Wood"; when nothing matched, labels is empty and
            // the output stays empty.
            if (output.length() > 2) {
                output = output.substring(0, output.length() - 2);
            }
        }

        return output;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the exact order the Parcel constructor reads; a field added to one must be
        // added at the same place in the other.
        dest.writeInt(mlsId);
        dest.writeString(listing);
        dest.writeString(listingStatus);
        dest.writeString(mlsDescription);
        dest.writeString(photoFile);
        dest.writeString(address);
        dest.writeString(cityStateZip);
        dest.writeInt(recordOnly);
        dest.writeString(price);
        dest.writeString(maxPrice);
        dest.writeInt(bedrooms);
        dest.writeInt(bathrooms);
        dest.writeInt(halfBaths);
        dest.writeInt(threeQuarterBaths);
        dest.writeInt(totalBaths);
        dest.writeInt(yearBuilt);
        dest.writeDouble(acres);
        dest.writeInt(squareFeet);
        dest.writeInt(maxSquareFeet);
        dest.writeInt(formalLivingRooms);
        dest.writeInt(familyRooms);
        dest.writeInt(laundryRooms);
        dest.writeInt(fireplaces);
        dest.writeInt(garageCapacity);
        dest.writeInt(basement);
        dest.writeString(airConditioning);
        dest.writeString(amenities);
        dest.writeString(exterior);
        dest.writeString(flooring);
        dest.writeString(heating);
        dest.writeInt(style);
        dest.writeString(kitchen);
        dest.writeInt(kitchenCounter);
        dest.writeString(lot);
        dest.writeInt(masterBedroomLocation);
        dest.writeString(otherFeatures);
        dest.writeInt(propertyType);
        dest.writeInt(roofMaterial);
        dest.writeInt(viewType);
        dest.writeDouble(distance);
    }


    /**
     * Lets Android rebuild single records and arrays of them from a Parcel, through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ListingRecord> CREATOR = new Parcelable.Creator<ListingRecord>() {
        public ListingRecord createFromParcel(Parcel in) {
            return new ListingRecord(in);
        }

        public ListingRecord[] newArray(int size) {
            return new ListingRecord[size];
        }
    };

    @Override
    public String toString() {
        return "Listing " + listing;
    }
}
