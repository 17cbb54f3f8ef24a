/*
 * A RecyclerView adapter that shows lead activities as date, type and detail rows. Each stored ISO
 * timestamp is reformatted relative to now: a time for today, month and day for earlier this year,
 * and a full short date before that.
 */
package app.lead;

import com.welvozo.android.AppUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LeadActivityAdapter extends RecyclerView.Adapter
{
	public List<LeadActivity> activities;
	/**
	 * The Z pattern expects a numeric offset such as +0000 after the seconds.
	 */
	public final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
	public final SimpleDateFormat shortDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
	public final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
	public final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
	/**
	 * Both boundaries are computed once at construction, so an adapter kept past midnight or past
	 * New Year keeps its old cut-offs.
	 */
	public final Date todayStart = AppUtils.startOfToday();
	public final Date yearStart = AppUtils.startOfYear();

	@Override
	public int getItemCount()
	{
		return activities.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView attaches the row itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lead_activity, parent, false);
		return new ActivityViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		ActivityViewHolder viewHolder = (ActivityViewHolder)holder;
		// The list is read at bind time, so edits to it show after the usual notify calls.
		LeadActivity activity = activities.get(position);

		String activityDate = activity.activityDate;
		try
		{
			Date activityDateObj = isoFormat.parse(activityDate);
			// The earlier boundary is checked first. A date before the year start gets M/d/yyyy;
			// one inside this year but before today gets MMM d; anything from today on gets h:mm
			// a.
			SimpleDateFormat targetFormat = activityDateObj.before(yearStart) ? shortDateFormat : (activityDateObj.before(todayStart) ? monthDayFormat : timeFormat);
			activityDate = targetFormat.format(activityDateObj);
		}
		catch (ParseException ignore)
		{
			// Couldn't parse the date - just show whatever the normal one was
		}
		// On a parse failure, this is the raw server string.
		viewHolder.dateView.setText(activityDate);
		viewHolder.typeView.setText(activity.activityType);
		viewHolder.detailView.setText(activity.detail);
	}

	/**
	 * The list is kept by reference, not copied.
	 */
	public LeadActivityAdapter(Context activity, List<LeadActivity> input)
	{
		activities = input;

		// The ID label is looked up but not used
		activity.getResources().getString(R.string.lead_activity_id);
	}

	public class ActivityViewHolder extends RecyclerView.ViewHolder
	{
		public TextView dateView;
		public TextView typeView;
		public TextView detailView;

		public ActivityViewHolder(View view)
		{
			super(view);
			TextView idView = (TextView)view.findViewById(R.id.activity_id);
			dateView = (TextView)view.findViewById(R.id.activity_date);
			typeView = (TextView)view.findViewById(R.id.activity_text);
			detailView = (TextView)view.findViewById(R.id.activity_detail);
		}
	}
}
