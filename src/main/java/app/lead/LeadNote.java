/*
 * Holds one lead note read from JSON and carries it between Android components as a Parcelable.
 */
package app.lead;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadNote implements Parcelable {

  public final int id;

  public final String noteDate;

  public final String note;

  public final int systemFlag;

  public final int privateFlag;

  public final int allowUpdate;

  public final String agentName;

  public final String lenderName;

  public final String callrepName;

  /**
   * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
   * means changing both methods together.
   */
  public LeadNote(Parcel in) {
    id = in.readInt();
    noteDate = in.readString();
    note = in.readString();
    systemFlag = in.readInt();
    privateFlag = in.readInt();
    allowUpdate = in.readInt();
    agentName = in.readString();
    lenderName = in.readString();
    callrepName = in.readString();
  }

  /**
   * Every key must be present: getInt or getString throws JSONException on a missing key, so one
   * absent field fails the whole note. The system, private and allow_update values are kept as the
   * raw ints the JSON holds.
   */
  public LeadNote(JSONObject noteJson) throws JSONException {
    id = noteJson.getInt("id");
    noteDate = noteJson.getString("note_date");
    note = noteJson.getString("note");
    systemFlag = noteJson.getInt("system");
    privateFlag = noteJson.getInt("private");
    allowUpdate = noteJson.getInt("allow_update");
    agentName = noteJson.getString("agent_name");
    lenderName = noteJson.getString("lender_name");
    callrepName = noteJson.getString("callrep_name");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "Note ID " + id;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(id);
    parcel.writeString(noteDate);
    parcel.writeString(note);
    parcel.writeInt(systemFlag);
    parcel.writeInt(privateFlag);
    parcel.writeInt(allowUpdate);
    parcel.writeString(agentName);
    parcel.writeString(lenderName);
    parcel.writeString(callrepName);
  }

  /**
   * Android uses this to rebuild notes, and arrays of them, from a Parcel.
   */
  public static final Creator<LeadNote> CREATOR = new Creator<LeadNote>() {

    @Override
    public LeadNote createFromParcel(Parcel parcel) {
      return new LeadNote(parcel);
    }

    @Override
    public LeadNote[] newArray(int size) {
      return new LeadNote[size];
    }
  };
}
