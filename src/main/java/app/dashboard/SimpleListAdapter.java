/*
 * A RecyclerView adapter that shows each string of a list as one row of the list_item_simple
 * layout, binding the string at each position into that row's text view.
 */
package app.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.homeonthephone.android.R;

import java.util.List;

/**
 * Adapter for a basic list of strings
 *
 */
public class SimpleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Held by reference, so changes made by the caller show after the usual RecyclerView notify
	 * calls.
	 */
	public List<String> items;

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	public class SimpleViewHolder extends RecyclerView.ViewHolder
	{
		public TextView textView;

		public SimpleViewHolder(View view)
		{
			super(view);
			// The item layout must contain a TextView with android.R.id.text1, which holds the
			// plain item text.
			textView = (TextView)view.findViewById(android.R.id.text1);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView attaches the row itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
		return new SimpleViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// The cast holds because onCreateViewHolder only ever creates SimpleViewHolder.
		SimpleViewHolder viewHolder = (SimpleViewHolder)holder;

		viewHolder.textView.setText(items.get(position));
	}

	public SimpleListAdapter(List input)
	{
		items = input;
	}
}
