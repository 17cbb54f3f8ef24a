/*
 * Holds one pre-listing row read from a server JSON object, with the address, city line and price
 * already formatted for display. It is also Parcelable, so it can pass between Android components.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order and
 * types; after any mismatch, every later field is read wrong. Only the photo file and the reply
 * fields can change after construction.
 */
package app.listing.prelisting;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreListing implements Parcelable {

    public final String listingId, status, agentName,
            importDate, archiveDate, address,
            cityStateZip, price,
            remarks;
    public final int ownListing;
    public final int bedrooms, bathrooms, yearBuilt, squareFeet;
    public int replyId,
            replyCount, replyCountNew;
    public String photoFile;

    public PreListing(Parcel in) {
        listingId = in.readString();
        status = in.readString();
        ownListing = in.readInt();
        agentName = in.readString();
        importDate = in.readString();
        archiveDate = in.readString();
        address = in.readString();
        cityStateZip = in.readString();
        price = in.readString();
        bedrooms = in.readInt();
        bathrooms = in.readInt();
        yearBuilt = in.readInt();
        squareFeet = in.readInt();
        remarks = in.readString();
        photoFile = in.readString();
        replyId = in.readInt();
        replyCount = in.readInt();
        replyCountNew  = in.readInt();
    }

    /**
     * Keys read with getString or getInt throw JSONException when missing; agentname and the reply
     * fields are optional and default to empty or 0.
     */
    public PreListing(JSONObject preListingRow) throws JSONException {
        listingId = preListingRow.getString("listing");
        status = preListingRow.getString("lstatus");
        ownListing = preListingRow.getInt("ownlisting");
        agentName = preListingRow.optString("agentname", "");
        importDate = preListingRow.getString("importdate");
        archiveDate = preListingRow.getString("archivedate");

        StringBuilder addressBuilder = new StringBuilder();
        addressBuilder.append(preListingRow.getString("address"));
        // A non-empty unit is appended after a hash, e.g. address 12 Oak St with unit 4B gives 12
        // Oak St #4B.
        if (!preListingRow.getString("unitnum").equals("")) {
            addressBuilder.append(" #").append(preListingRow.getString("unitnum"));
        }

        address = addressBuilder.toString();

        cityStateZip = preListingRow.getString("city") +
                ", " +
                preListingRow.getString("state") +
                " " +
                preListingRow.getString("zip")
        ;

        // Formats with the device's default locale, so 250000 becomes $250,000 in a comma-grouping
        // locale; the dollar sign is fixed whatever the locale.
        price = String.format("$%s", NumberFormat.getInstance().format(preListingRow.getInt("price")));
        bedrooms = preListingRow.getInt("bedrooms");
        bathrooms = preListingRow.getInt("bathrooms");
        yearBuilt = preListingRow.getInt("yearbuilt");
        squareFeet = preListingRow.getInt("squarefeet");
        remarks = preListingRow.getString("remarks");
        photoFile = preListingRow.getString("photofile");
        // Fall back to the first entry of the photo list when no main photo is set
        if (photoFile.equals("")) {
            // optJSONArray returns null when the key is absent or not an array, so the null check
            // keeps a missing list from failing; photoFile stays empty when the list is empty.
            JSONArray photoFiles = preListingRow.optJSONArray("photofiles");
            if (photoFiles != null && photoFiles.length() > 0) {
                photoFile = photoFiles.getString(0);
            }
        }
        replyId = preListingRow.optInt("replyid", 0);
        replyCount = preListingRow.optInt("replycount", 0);
        replyCountNew = preListingRow.optInt("replycount_new", 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(listingId);
        dest.writeString(status);
        dest.writeInt(ownListing);
        dest.writeString(agentName);
        dest.writeString(importDate);
        dest.writeString(archiveDate);
        dest.writeString(address);
        dest.writeString(cityStateZip);
        dest.writeString(price);
        dest.writeInt(bedrooms);
        dest.writeInt(bathrooms);
        dest.writeInt(yearBuilt);
        dest.writeInt(squareFeet);
        dest.writeString(remarks);
        dest.writeString(photoFile);
        dest.writeInt(replyId);
        dest.writeInt(replyCount);
        dest.writeInt(replyCountNew);
    }

    /**
     * Lets Android rebuild single instances and arrays of them from a Parcel, through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PreListing> CREATOR = new Parcelable.Creator<PreListing>() {
        public PreListing createFromParcel(Parcel in) {
            return new PreListing(in);
        }

        public PreListing[] newArray(int size) {
            return new PreListing[size];
        }
    };

    @Override
    public String toString() {
        return "Listing " + listingId;
    }
}
