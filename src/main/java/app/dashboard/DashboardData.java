/*
 * Holds the dashboard's listing, lead, client, agent and FSBO counts plus two display-ready string
 * lists. updateFromJson fills it from a server JSON object, and it travels between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order.
 */
package app.dashboard;

import com.welvozo.android.AppUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardData implements Parcelable
{
	public int ownListings;
	public int reassignedListings;
	public int callbackRequiredLeads;
	public int inProgressLeads;
	public int totalClients;
	public int glassIglooClients;
	public int newLeads;
	public int fsboCount;
	public int agentCount;
	public List<String> smsKeywords;
	public List<String> dnisNumbers;

	@Override
	public int describeContents()
	{
		// Just 0
		return 0;
	}

	/**
	 * Starts every count at zero and both lists empty but non-null, so updateFromJson can clear
	 * and append without null checks.
	 */
	public DashboardData()
	{
		ownListings = 0;
		reassignedListings = 0;
		newLeads = 0;
		callbackRequiredLeads = 0;
		inProgressLeads = 0;
		totalClients = 0;
		glassIglooClients = 0;
		agentCount = 0;
		fsboCount = 0;
		smsKeywords = new ArrayList<String>();
		dnisNumbers = new ArrayList<String>();
	}

	/**
	 * Replaces the contents in place from one response. The lists are cleared first, so a second
	 * call replaces rather than appends. A JSONException from any required key leaves the fields
	 * set before it already changed.
	 */
	public void updateFromJson(JSONObject input) throws JSONException
	{
		smsKeywords.clear();
		dnisNumbers.clear();

		// Request counts
		JSONObject counts = input.getJSONObject("counts");
		JSONObject listings = counts.optJSONObject("listings"); // Optional listing counts
		// An absent listings object resets both listing counts to zero, so values from an earlier
		// call never survive.
		if (listings != null)
		{
			ownListings = listings.getInt("own");
			reassignedListings = listings.getInt("reassigned");
		}
		else
		{
			ownListings = 0;
			reassignedListings = 0;
		}
		JSONObject leads = counts.getJSONObject("leads");
		newLeads = leads.getInt("new");
		callbackRequiredLeads = leads.getInt("callback_required");
		inProgressLeads = leads.getInt("in_progress");

		JSONObject clients = counts.getJSONObject("clients");
		totalClients = clients.getInt("total");
		glassIglooClients = clients.getInt("glass_igloo");

		// agents may be missing and then counts as 0, while fsbos is required.
		agentCount = counts.optInt("agents", 0);
		fsboCount = counts.getInt("fsbos");

		// Optional SMS keywords array
		JSONArray keywordsArray = input.optJSONArray("sms_keywords");
		if (keywordsArray != null)
		{
			// Each keyword entry must be an object with a keyword string; a missing sms_keywords
			// array leaves the list empty.
			for (int i = 0; i < keywordsArray.length(); i++)
			{
				JSONObject row = keywordsArray.getJSONObject(i);
				smsKeywords.add(row.getString("keyword"));
			}
		}

		// DNISes array
		JSONArray dnisArray = input.getJSONArray("dnis");
		for (int i = 0; i < dnisArray.length(); i++)
		{
			JSONObject row = dnisArray.getJSONObject(i);
			// Builds one line per row. For example, dnis 5551234567 with description Main and
			// state TX becomes the formatPhone result followed by " - Main (TX)".
			dnisNumbers.add(AppUtils.formatPhone(row.getString("dnis")) + " - " + row.getString("description") + " (" + row.getString("state") + ")");
		}
	}

	@Override
	public String toString()
	{
		return "DashboardData data";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This write order, with newLeads third, differs from the field declaration order and is
		// the order the Parcel constructor reads back.
		dest.writeInt(ownListings);
		dest.writeInt(reassignedListings);
		dest.writeInt(newLeads);
		dest.writeInt(callbackRequiredLeads);
		dest.writeInt(inProgressLeads);
		dest.writeInt(totalClients);
		dest.writeInt(glassIglooClients);
		dest.writeInt(agentCount);
		dest.writeInt(fsboCount);
		dest.writeStringList(smsKeywords);
		dest.writeStringList(dnisNumbers);
	}

	private DashboardData(Parcel src)
	{
		ownListings = src.readInt();
		reassignedListings = src.readInt();
		newLeads = src.readInt();
		callbackRequiredLeads = src.readInt();
		inProgressLeads = src.readInt();
		totalClients = src.readInt();
		glassIglooClients = src.readInt();
		agentCount = src.readInt();
		fsboCount = src.readInt();
		// readStringList fills an existing list, so both lists are created before reading.
		smsKeywords = new ArrayList<String>();
		dnisNumbers = new ArrayList<String>();
		src.readStringList(smsKeywords);
		src.readStringList(dnisNumbers);
	}

	public static final Parcelable.Creator<DashboardData> CREATOR = new Parcelable.Creator<DashboardData>()
	{
		@Override
		public DashboardData createFromParcel(Parcel in)
		{
			return new DashboardData(in);
		}

		@Override
		public DashboardData[] newArray(int size)
		{
			return new DashboardData[size];
		}
	};
}
