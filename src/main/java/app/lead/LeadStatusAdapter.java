/*
 * Feeds LeadStatus entries into a list, one row per status, each showing its description.
 */
package app.lead;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.homeonthephone.android.R;

import java.util.List;

public class LeadStatusAdapter extends ArrayAdapter<LeadStatus> {

  private LayoutInflater inflater;

  public LeadStatusAdapter(Context context, List<LeadStatus> entries) {
    // Resource id 0 is passed because getView inflates its own row layout instead of relying on
    // the base class.
    super(context, 0, entries);
    inflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    LeadStatus status = getItem(position);
    StatusViewHolder viewHolder;

    // A new row is inflated and its TextView cached in the tag only when no recycled view is
    // offered; a recycled row reuses the holder stored there, which saves a findViewById on each
    // bind.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_archive_status, parent, false);
      viewHolder = new StatusViewHolder();
      viewHolder.descriptionView = convertView.findViewById(R.id.status_description);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (StatusViewHolder) convertView.getTag();
    }

    if (status != null) {
      viewHolder.descriptionView.setText(status.description);
    }

    return convertView;
  }

  private static class StatusViewHolder {
    public TextView descriptionView;
  }
}
