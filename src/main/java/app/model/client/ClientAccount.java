/*
 * Holds one client's account summary, built either from a server JSON object or from a Parcel. The
 * JSON constructor requires the top-level keys. It treats a missing "stats" object as zero counts
 * and an empty viewed-since date. writeToParcel and the Parcel constructor must handle the same
 * nine values in the same order, with hasAccount stored as the int 1 or 0. CREATOR lets Android
 * rebuild instances from a Parcel.
 */
package app.model.client;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** Encapsulation of basic information about a client. */
public class ClientAccount implements Parcelable {

    /** Username of the account. */
    public final String username;
    /**
     * Unlike the other fields this one is not final, so it can be changed after construction; it
     * is true only when the server sends "has_account" as 1.
     */
    public boolean hasAccount;

    /** Date of the last login. */
    public final String loginDate;

    public final String lastActivityDate;

    public final int savedSearchCount;

    public final int favoriteListingCount;

    public final int ignoredListingCount;

    public final int viewedListingCount;

    public final String viewedSinceDate;

    /** Creates a new instance with the given account information. */
    public ClientAccount(JSONObject info) throws JSONException {
        // getInt and getString throw JSONException when a key is missing or cannot be coerced, so
        // the constructor fails as a whole.
        hasAccount = info.getInt("has_account") == 1;
        username = info.getString("username");
        loginDate = info.getString("login_date");
        lastActivityDate = info.getString("last_activity_date");

        // optJSONObject yields null when "stats" is absent or not an object; then each count is 0
        // and viewedSinceDate is "". When stats is present, all five of its keys are required.
        JSONObject stats = info.optJSONObject("stats");
        savedSearchCount = stats != null ? stats.getInt("saved_searches") : 0;
        favoriteListingCount =
                stats != null ? stats.getInt("favorite_listings") : 0;
        ignoredListingCount = stats != null ? stats.getInt("ignored_listings") : 0;
        viewedListingCount = stats != null ? stats.getInt("viewed_listings") : 0;
        viewedSinceDate = stats != null ? stats.getString("viewed_since_date") : "";
    }

    /**
     * Constructor for the Parcelable protocol.
     */
    public ClientAccount(Parcel source) {
        // Reads values in exactly the order writeToParcel writes them; adding or reordering a
        // field in one method without the other shifts every later read.
        hasAccount = (source.readInt() == 1);
        username = source.readString();
        loginDate = source.readString();
        lastActivityDate = source.readString();
        savedSearchCount = source.readInt();
        favoriteListingCount = source.readInt();
        ignoredListingCount = source.readInt();
        viewedListingCount = source.readInt();
        viewedSinceDate = source.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Client account " + username;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as 1 or 0 because the Parcel constructor restores it with a comparison to 1.
        dest.writeInt(hasAccount ? 1 : 0);
        dest.writeString(username);
        dest.writeString(loginDate);
        dest.writeString(lastActivityDate);
        dest.writeInt(savedSearchCount);
        dest.writeInt(favoriteListingCount);
        dest.writeInt(ignoredListingCount);
        dest.writeInt(viewedListingCount);
        dest.writeString(viewedSinceDate);
    }

    /** Creator for the Parcelable protocol. */
    public static final Parcelable.Creator<ClientAccount> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new ClientAccount(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new ClientAccount[size];
        }
    };
}
