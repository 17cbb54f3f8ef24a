/*
 * Models one lead, built either from a server JSON object or rebuilt from a Parcel. At JSON
 * construction, the source and archive status ids are turned into display names through
 * MainApplication caches. Most fields are final; status, opened, contact details, nextContactDate
 * and listing may change after construction. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package app.lead;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvozo.android.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle the details of leads, with an optional listing attached
 *
 */
public class Lead implements Parcelable
{
	public final int leadId;
	public final String leadDate;
	public final String userId;
	public final String agentName;
    public final String sponsorId;
    public final String lenderName;
	public final int sourceId;
	public final String sourceName;
	public final String sourceShortName;
	public final String sourceExtra;
	/**
	 * Mutable, unlike the identity fields, so the in-memory lead can be updated without rebuilding
	 * it.
	 */
	public int status;
	public int opened;
	public final int archiveStatusId;
	public final String archiveStatusName;
	public final String archiveDate;
	public final String originNumber;
	public String firstName;
	public String lastName;
	public String mobilePhone;
	public String email;
	public final String lastActivityDate;
	public String nextContactDate;
	public Listing listing;

	@Override
	public int describeContents()
	{
		// Just 0
		return 0;
	}

	@Override
	public String toString()
	{
		return "Lead " + leadId;
	}

	/**
	 * The order written here is the exact order the Parcel constructor reads; adding a field means
	 * adding it at the same place in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(leadId);
		dest.writeString(leadDate);
		dest.writeString(userId);
		dest.writeString(agentName);
        dest.writeString(sponsorId);
        dest.writeString(lenderName);
		dest.writeInt(sourceId);
		dest.writeString(sourceName);
		dest.writeString(sourceShortName);
		dest.writeString(sourceExtra);
		dest.writeInt(status);
		dest.writeInt(opened);
		dest.writeInt(archiveStatusId);
		dest.writeString(archiveStatusName);
		dest.writeString(archiveDate);
		dest.writeString(originNumber);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(mobilePhone);
		dest.writeString(email);
		dest.writeString(lastActivityDate);
		dest.writeString(nextContactDate);
		// A null listing is written as a null marker, and readParcelable then gives null back.
		dest.writeParcelable(listing, 0);

	}

	public Lead(Parcel src)
	{
		leadId = src.readInt();
		leadDate = src.readString();
		userId = src.readString();
		agentName = src.readString();
        sponsorId = src.readString();
        lenderName = src.readString();
		sourceId = src.readInt();
		sourceName = src.readString();
		sourceShortName = src.readString();
		sourceExtra = src.readString();
		status = src.readInt();
		opened = src.readInt();
		archiveStatusId = src.readInt();
		archiveStatusName = src.readString();
		archiveDate = src.readString();
		originNumber = src.readString();
		firstName = src.readString();
		lastName = src.readString();
		mobilePhone = src.readString();
		email = src.readString();
		lastActivityDate = src.readString();
		nextContactDate = src.readString();
		// The loader of Lead.class is what lets readParcelable find the listing class's CREATOR.
		listing = src.readParcelable(Lead.class.getClassLoader());
	}

	public static final Parcelable.Creator<Lead> CREATOR = new Parcelable.Creator<Lead>()
	{
		@Override
		public Lead createFromParcel(Parcel in)
		{
			return new Lead(in);
		}

		@Override
		public Lead[] newArray(int size)
		{
			return new Lead[size];
		}
	};

	/**
	 * Every key read with getInt or getString is required and throws JSONException when absent;
	 * only agent_name, lender_name and listing may be missing.
	 */
	public Lead(JSONObject source) throws JSONException
	{
		super();

		leadId = source.getInt("id");
		leadDate = source.getString("lead_date");
		userId = source.getString("userid");
		// A missing agent_name, like a missing lender_name, becomes an empty string rather than
		// null.
		agentName = source.optString("agent_name", "");
		sponsorId = source.getString("sponsorid");
        lenderName = source.optString("lender_name", "");
		sourceId = source.getInt("source");

		// Source names - easier to use from the main cache
		String sourceName = MainApplication.leadTypes.get(sourceId);
		// An id not in the cache falls back to entry 0; for example, source 42 with no cached name
		// shows the name stored under 0.
		this.sourceName = sourceName == null ? MainApplication.leadTypes.get(0) : sourceName;
		String shortName = MainApplication.leadTypesShort.get(sourceId);
		// The short name uses the same fallback to entry 0 as the long name.
		sourceShortName = shortName == null ? MainApplication.leadTypesShort.get(0) : shortName;

		sourceExtra = source.getString("source_extra");
		status = source.getInt("status");
		opened = source.getInt("opened");

		// Archive statuses - get from cache, falling back to status 1 if it's unknown
		archiveStatusId = source.getInt("archive_status");
		String archiveStatusName = MainApplication.leadArchiveStatuses.get(archiveStatusId);
		// Unknown archive status ids take the name cached under id 1, while archiveStatusId keeps
		// the server's value.
		this.archiveStatusName = archiveStatusName == null ? MainApplication.leadArchiveStatuses.get(1) : archiveStatusName;

		archiveDate = source.getString("archive_date");
		originNumber = source.getString("origin_number");

		// Personal details
		firstName = source.getString("first_name");
		lastName = source.getString("last_name");
		mobilePhone = source.getString("mobile_phone");
		email = source.getString("email");
		lastActivityDate = source.getString("last_activity_date");
		nextContactDate = source.getString("next_contact_date");

		// The listing might exist
		JSONObject listingObject = source.optJSONObject("listing");
		// optJSONObject gives null when listing is absent or not an object, so the lead then has
		// no listing.
		listing = listingObject == null ? null : new Listing(listingObject);
	}
}
