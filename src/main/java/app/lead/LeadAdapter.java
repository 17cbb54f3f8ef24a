package app.lead;

import com.welvozo.android.AppUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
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

/**
 * Adapter for a list of leads
 *
 */
public class LeadAdapter extends RecyclerView.Adapter
{
	public List<Lead> leads;
	public Resources resources;
	public final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
	public final SimpleDateFormat shortDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
	public final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
	public final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
	public final Date todayStart = AppUtils.startOfToday();
	public final Date yearStart = AppUtils.startOfYear();
	/**
	 * Set every time a holder is created. View creation always precedes binding, so this is
	 * non-null whenever a bind reads it.
	 */
	public ColorStateList defaultTextColors;

	@Override
	public int getItemCount()
	{
		return leads.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lead, parent, false);

		// Cache the default text color from this holder (for future opened leads)
		defaultTextColors = ((TextView)v.findViewById(R.id.lead_date)).getTextColors();
		return new LeadViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		LeadViewHolder viewHolder = (LeadViewHolder)holder;
		Lead lead = leads.get(position);

		String leadDate = lead.leadDate;
		try
		{
			// Text that fails to parse is shown as received. The same year/today boundaries from
			// construction apply here.
			Date leadDateObj = isoFormat.parse(leadDate);

			// Before this year show the full date, before today the month and day, otherwise the time
			SimpleDateFormat targetFormat = leadDateObj.before(yearStart) ? shortDateFormat : (leadDateObj.before(todayStart) ? monthDayFormat : timeFormat);
			leadDate = targetFormat.format(leadDateObj);
		}
		catch (ParseException ignore)
		{
			// Couldn't parse the date - just show whatever the normal one was
		}
		viewHolder.dateView.setText(leadDate);

		// originNumber must not be null. Only an empty string selects the full source name.
		if (!lead.originNumber.equals(""))
		{
			//Show the short source name with the origin number when it is set
			viewHolder.sourceView.setText(String.format(resources.getString(R.string.lead_source_short), lead.sourceShortName, AppUtils.formatPhone(lead.originNumber)));
		}
		else
		{
			//Otherwise show just the source name normally
			viewHolder.sourceView.setText(lead.sourceName);
		}

		// If the lead hasn't been opened, make it bold and use the accent color
		if (lead.opened != 0)
		{
			// Use normal emphasis
			viewHolder.sourceView.setTypeface(null, Typeface.NORMAL);
			// Holders are recycled, so both branches must set typeface and color. Otherwise a
			// holder reused from an unopened lead would keep its bold accent style.
			viewHolder.dateView.setTypeface(null, Typeface.NORMAL);
			viewHolder.dateView.setTextColor(defaultTextColors);
		}
		else
		{
			// Use bold emphasis
			viewHolder.sourceView.setTypeface(viewHolder.sourceView.getTypeface(), Typeface.BOLD);
			viewHolder.dateView.setTypeface(viewHolder.dateView.getTypeface(), Typeface.BOLD);
			viewHolder.dateView.setTextColor(resources.getColor(R.color.accent));
		}

		// Show extra info
		viewHolder.fromView.setText(lead.sourceExtra);
	}

	public LeadAdapter(Context activity, List<Lead> input)
	{
		// The list is held by reference; later changes to it are seen on the next bind.
		leads = input;
		resources = activity.getResources();
	}

	public class LeadViewHolder extends RecyclerView.ViewHolder
	{
		public TextView dateView;
		public TextView sourceView;
		public TextView fromView;

		public LeadViewHolder(View view)
		{
			super(view);
			TextView idView = (TextView)view.findViewById(R.id.lead_id);
			dateView = (TextView)view.findViewById(R.id.lead_date);
			sourceView = (TextView)view.findViewById(R.id.lead_source);
			fromView = (TextView)view.findViewById(R.id.lead_from);
		}
	}
}
