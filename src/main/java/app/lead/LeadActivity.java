/*
 * Represents one activity entry in a lead's history, built from a server JSON object or rebuilt
 * from a Parcel. Every field is final once set.
 */
package app.lead;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle the details of a lead activity
 *
 */
public class LeadActivity implements Parcelable
{
	public final int activityId;
	public final String activityDate;
	public final String activityType;
	public final String detail;
	public final int mlsId;
	public final String listing;

	@Override
	public int describeContents()
	{
		// Just 0
		return 0;
	}

	/**
	 * Used only for debugging output; the result is "Activity ID " followed by the number.
	 */
	@Override
	public String toString()
	{
		return "Activity ID " + activityId;
	}

	/**
	 * Must stay in the same order as the Parcel constructor's reads.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(activityId);
		dest.writeString(activityDate);
		dest.writeString(activityType);
		dest.writeString(detail);
		dest.writeInt(mlsId);
		dest.writeString(listing);
	}

	public LeadActivity(Parcel src)
	{
		activityId = src.readInt();
		activityDate = src.readString();
		activityType = src.readString();
		detail = src.readString();
		mlsId = src.readInt();
		listing = src.readString();
	}

	public static final Parcelable.Creator<LeadActivity> CREATOR = new Parcelable.Creator<LeadActivity>()
	{
		@Override
		public LeadActivity createFromParcel(Parcel in)
		{
			return new LeadActivity(in);
		}

		@Override
		public LeadActivity[] newArray(int size)
		{
			return new LeadActivity[size];
		}
	};

	/**
	 * Each of the six keys is required; a missing one throws JSONException, and no activity is
	 * created.
	 */
	public LeadActivity(JSONObject source) throws JSONException
	{
		super();
		activityId = source.getInt("id");
		activityDate = source.getString("activity_date");
		activityType = source.getString("activity");
		detail = source.getString("detail");
		mlsId = source.getInt("mlsid");
		listing = source.getString("listing");
	}
}
