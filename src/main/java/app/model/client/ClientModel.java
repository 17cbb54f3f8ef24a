/*
 * Holds one client record built from a JSON entry and carried between Android components as a
 * Parcelable. The JSON constructor requires id and defaults every other field, so a sparse entry
 * still yields an object; it also hands the same JSON object to ClientAccount for the account
 * fields. writeToParcel and the Parcel constructor must list the fields in the same order and
 * types, ending with the nested ClientAccount. Otherwise every later field is read shifted.
 */
package app.model.client;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** One client of the agent, as the clients list and the client screens show it. */
public class ClientModel implements Parcelable {

    /** ID of the client. */
    public int id;

    public String firstName;

    public String lastName;

    public String address1;

    public String address2;

    public String city;

    public String state;

    public String zip;

    public String mobilePhone;

    public String email;

    /** 0 for an active client, 1 for an archived one. */
    public int archiveStatus;

    /** Date the client was archived, empty when not archived. */
    public String archiveDate;

    /** Agent of the client, shown to lender users. */
    public String agentName;

    /** Lender of the client, shown to agent users. */
    public String lenderName;

    /** Glass Igloo account number, empty when the client has none. */
    public String accountNumber;

    /** The client's Glass Igloo account and its listing statistics. */
    public ClientAccount account;

    /**
     * Creates a new instance from one entry of the clients array. The account keys (has_account,
     * username, login_date, last_activity_date and the optional stats) are read from the same
     * object.
     */
    public ClientModel(JSONObject json) throws JSONException {
        // getInt throws JSONException when id is missing or not a number. The exception leaves the
        // constructor, so an entry without an id builds no object.
        id = json.getInt("id");
        // optString falls back to "" for a missing key, so these strings are not null after JSON
        // parsing.
        firstName = json.optString("first_name", "");
        lastName = json.optString("last_name", "");
        address1 = json.optString("address1", "");
        address2 = json.optString("address2", "");
        city = json.optString("city", "");
        state = json.optString("state", "");
        zip = json.optString("zip", "");
        mobilePhone = json.optString("mobile_phone", "");
        email = json.optString("email", "");
        // optInt reads the status key into archiveStatus and falls back to 0 when the key is
        // absent or not numeric.
        archiveStatus = json.optInt("status", 0);
        archiveDate = json.optString("archive_date", "");
        agentName = json.optString("agent_name", "");
        lenderName = json.optString("lender_name", "");
        accountNumber = json.optString("account_number", "");
        account = new ClientAccount(json);
    }

    /** Constructor for the Parcelable protocol; reads in the order writeToParcel writes. */
    public ClientModel(Parcel source) {
        id = source.readInt();
        firstName = source.readString();
        lastName = source.readString();
        address1 = source.readString();
        address2 = source.readString();
        city = source.readString();
        state = source.readString();
        zip = source.readString();
        mobilePhone = source.readString();
        email = source.readString();
        archiveStatus = source.readInt();
        archiveDate = source.readString();
        agentName = source.readString();
        lenderName = source.readString();
        accountNumber = source.readString();
        // ClientAccount reads its own part of the parcel, so it must read exactly what its
        // writeToParcel wrote.
        account = new ClientAccount(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Example: id 42 with firstName "A" and lastName "B" gives "Client 42 A B"; an empty
        // firstName leaves two spaces after the id.
        return "Client " + id + " " + firstName + " " + lastName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(mobilePhone);
        dest.writeString(email);
        dest.writeInt(archiveStatus);
        dest.writeString(archiveDate);
        dest.writeString(agentName);
        dest.writeString(lenderName);
        dest.writeString(accountNumber);
        // Passes flags through so the account is written with the same options, as the last item
        // in the parcel.
        account.writeToParcel(dest, flags);
    }

    /** Creator for the Parcelable protocol. */
    public static final Parcelable.Creator<ClientModel> CREATOR =
            new Parcelable.Creator<ClientModel>() {
        @Override
        public ClientModel createFromParcel(Parcel source) {
            return new ClientModel(source);
        }

        @Override
        public ClientModel[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null, as the Parcelable
            // protocol expects.
            return new ClientModel[size];
        }
    };
}
