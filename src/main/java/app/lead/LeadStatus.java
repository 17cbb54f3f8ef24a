/*
 * Holds a lead status id and description, built from JSON or restored from a Parcel.
 */
package app.lead;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadStatus implements Parcelable {

  public final int id;

  public final String description;

  /**
   * Reads id then description, the same order in which writeToParcel writes them.
   */
  public LeadStatus(Parcel in) {
    id = in.readInt();
    description = in.readString();
  }

  /**
   * Both the id and description keys are required; a missing one throws JSONException.
   */
  public LeadStatus(JSONObject statusJson) throws JSONException {
    id = statusJson.getInt("id");
    description = statusJson.getString("description");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "Status " + id;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(id);
    parcel.writeString(description);
  }

  public static final Creator<LeadStatus> CREATOR = new Creator<LeadStatus>() {

    @Override
    public LeadStatus createFromParcel(Parcel parcel) {
      return new LeadStatus(parcel);
    }

    @Override
    public LeadStatus[] newArray(int size) {
      return new LeadStatus[size];
    }
  };
}
