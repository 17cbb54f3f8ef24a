/*
 * Holds the metadata of one saved search, built from a server JSON entry or from a Parcel. Every
 * JSON key is required, so a missing one makes the constructor throw JSONException. writeToParcel
 * and the Parcel constructor must keep the same order: id, name, description, the two counts, then
 * the date.
 */
package app.model.client;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearch implements Parcelable {

    public final int id;

    public final String name;

    public final String description;

    public final int listingCount;

    public final int newListingCount;

    /**
     * Kept as the raw server string; SavedSearchAdapter parses it as ISO-8601 and shows the string
     * unchanged if parsing fails.
     */
    public final String lastSearchDate;

    public SavedSearch(JSONObject entry) throws JSONException {
        id = entry.getInt("id");
        name = entry.getString("name");
        description = entry.getString("description");
        listingCount = entry.getInt("listings");
        newListingCount = entry.getInt("new_listings");
        lastSearchDate = entry.getString("last_search_date");
    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    public SavedSearch(Parcel source) {
        id = source.readInt();
        name = source.readString();
        description = source.readString();
        listingCount = source.readInt();
        newListingCount = source.readInt();
        lastSearchDate = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Saved search " + id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(listingCount);
        dest.writeInt(newListingCount);
        dest.writeString(lastSearchDate);
    }

    /**
     * Android's Parcelable protocol looks up this public static field to rebuild instances and
     * arrays.
     */
    public static final Parcelable.Creator<SavedSearch> CREATOR =
            new Parcelable.Creator<SavedSearch>() {
        @Override
        public SavedSearch createFromParcel(Parcel source) {
            return new SavedSearch(source);
        }

        @Override
        public SavedSearch[] newArray(int size) {
            return new SavedSearch[size];
        }
    };
}
