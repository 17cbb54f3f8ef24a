/*
 * Binds a list of LeadNote entries into RecyclerView rows that show the note text, a date
 * shortened to fit how recent it is, and an author line. The constructor fixes the start of today
 * and the start of this year once, so those bounds stay as they were when the adapter was built.
 * The viewer role passed in decides which author name is left out.
 */
package app.lead;

import com.welvozo.android.AppUtils;

import android.content.Context;
import android.content.res.Resources;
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

public class LeadNoteAdapter extends RecyclerView.Adapter {

  private final Date startOfToday;

  private final Date startOfYear;

  private final SimpleDateFormat dateTimeFormat =
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

  private final SimpleDateFormat dateFormat =
    new SimpleDateFormat("M/d/yyyy", Locale.getDefault());

  private final SimpleDateFormat monthDayFormat =
    new SimpleDateFormat("MMM d", Locale.getDefault());

  private final SimpleDateFormat timeFormat =
    new SimpleDateFormat("h:mm a", Locale.getDefault());

  private final String authorFormat;

  private List<LeadNote> notes;

  private final String viewerRole;

  public LeadNoteAdapter(
    Context context, List<LeadNote> noteEntries, String noteViewerRole
  ) {
    startOfToday = AppUtils.startOfToday();
    startOfYear = AppUtils.startOfYear();
    notes = noteEntries;
    Resources r = context.getResources();
    r.getString(R.string.lead_note_id);
    authorFormat = r.getString(R.string.lead_note_author);
    viewerRole = noteViewerRole;
  }

  @Override
  public int getItemCount() {
    return notes.size();
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder untypedHolder, final int position) {
    NoteViewHolder viewHolder = (NoteViewHolder) untypedHolder;
    LeadNote note = notes.get(position);
    // Format the date in the format of the granularity we have.
    // That is, show only the time if the date is today, the month and day
    // if it's this year, or the full date if it's from an earlier year.
    String formattedDate = note.noteDate;
    try {
      // Format the string datetime to a nice looking date string.
      Date rawDate = dateTimeFormat.parse(note.noteDate);
      // The oldest bound is checked first: a time before the start of this year is shown as
      // M/d/yyyy, one before the start of today as MMM d, and anything from today on as h:mm a. If
      // parsing fails, the raw string stays.
      SimpleDateFormat granularityFormat = rawDate.before(startOfYear) ? dateFormat :
        rawDate.before(startOfToday) ? monthDayFormat : timeFormat;
      formattedDate = granularityFormat.format(rawDate);
    } catch (ParseException e) {
      // Fall back to the raw date string.
    }
    viewHolder.dateView.setText(formattedDate);
    viewHolder.bodyView.setText(note.note);

    // The first name found is shown, in the order agent, lender, call rep. An agent name is
    // skipped when the viewer role is agent, and a lender name is skipped when it is lender. For
    // example, with role agent and both agent and lender names set, the lender name is shown.
    if (!note.agentName.equals("") && ! viewerRole.equals("agent")) {
      viewHolder.authorView.setText(String.format(authorFormat, note.agentName));
      viewHolder.authorView.setVisibility(View.VISIBLE);
    } else if (!note.lenderName.equals("") && ! viewerRole.equals("lender")) {
      viewHolder.authorView.setText(String.format(authorFormat, note.lenderName));
      viewHolder.authorView.setVisibility(View.VISIBLE);
    } else if (!note.callrepName.equals("")) {
      viewHolder.authorView.setText(String.format(authorFormat, note.callrepName));
      viewHolder.authorView.setVisibility(View.VISIBLE);
    } else {
      // Visibility is set in every branch because rows are recycled, and a reused row would
      // otherwise keep the state left by its previous note.
      viewHolder.authorView.setVisibility(View.GONE);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(
    ViewGroup parent, int viewType
  ) {
    View noteView = LayoutInflater.from(parent.getContext())
      .inflate(R.layout.list_item_lead_note, parent, false);
    return new NoteViewHolder(noteView);
  }

  private class NoteViewHolder extends RecyclerView.ViewHolder {

    public TextView dateView;

    public TextView bodyView;

    public TextView authorView;

    public NoteViewHolder(View itemView) {
      super(itemView);
      TextView idView = itemView.findViewById(R.id.note_id);
      dateView = itemView.findViewById(R.id.note_date);
      bodyView = itemView.findViewById(R.id.note_text);
      authorView = itemView.findViewById(R.id.note_author);
    }
  }
}
