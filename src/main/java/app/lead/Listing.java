/*
 * Holds one property listing parsed from JSON, with its location and price already formatted as
 * display strings, and passes it between components as a Parcelable.
 */
package app.lead;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Listing implements Parcelable {

  public final String description;

  public final int mlsId;

  public final String listingNumber;

  public final String listStatus;

  public final int recordOnly;

  public final String address;

  public final String location;

  public final String price;

  /**
   * Field order must match writeToParcel exactly, since a Parcel is read back in the order it was
   * written.
   */
  public Listing(Parcel in) {
    description = in.readString();
    mlsId = in.readInt();
    listingNumber = in.readString();
    listStatus = in.readString();
    recordOnly = in.readInt();
    address = in.readString();
    location = in.readString();
    price = in.readString();
  }

  public Listing(JSONObject listingJson) throws JSONException {
    description = listingJson.getString("mlsdesc");
    mlsId = listingJson.getInt("mlsid");
    listingNumber = listingJson.getString("listing");
    listStatus = listingJson.getString("lstatus");
    recordOnly = listingJson.getInt("recordonly");
    address = listingJson.getString("address");
    // A recordonly value of 0 builds a full "city, state zip" line; any other value keeps only the
    // state, and the city and zip keys are then not read.
    if (recordOnly == 0) {
      location = listingJson.getString("city") + ", " + listingJson.getString(
        "state") + " " + listingJson.getString("zip");
    } else {
      location = listingJson.getString("state");
    }
    // Price is read as an int and grouped with the device's default-locale number format, so
    // 250000 becomes $250,000 under a US-style locale; a missing or non-numeric price throws
    // JSONException.
    String priceString = NumberFormat.getInstance().format(listingJson.getInt("price"));
    price = String.format("$%s", priceString);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "Listing " + listingNumber + "-" + mlsId;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(description);
    parcel.writeInt(mlsId);
    parcel.writeString(listingNumber);
    parcel.writeString(listStatus);
    parcel.writeInt(recordOnly);
    parcel.writeString(address);
    parcel.writeString(location);
    parcel.writeString(price);
  }

  public static final Creator<Listing> CREATOR = new Creator<Listing>() {

    @Override
    public Listing createFromParcel(Parcel parcel) {
      return new Listing(parcel);
    }

    @Override
    public Listing[] newArray(int size) {
      return new Listing[size];
    }
  };
}
