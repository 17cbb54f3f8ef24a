package app.model.client;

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

/**
 * Adapter to show metadata about saved searches.
 *
 * @see SavedSearch
 */
public class SavedSearchAdapter extends RecyclerView.Adapter {

    /**
     * ViewHolder to display a saved search entry: its name and description, the date of the
     * last search, and the total and new listing counts.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;

        public TextView descriptionView;

        public TextView dateView;

        public TextView listingCountView;

        public TextView newListingCountView;

        public SearchViewHolder(View view) {
            super(view);
            TextView idView = (TextView) view.findViewById(R.id.search_id);
            nameView = (TextView) view.findViewById(R.id.search_name);
            descriptionView = (TextView) view.findViewById(R.id.search_description);
            dateView = (TextView) view.findViewById(R.id.search_date);
            listingCountView = (TextView) view.findViewById(R.id.listing_count);
            newListingCountView = (TextView) view.findViewById(R.id.listing_count_new);
        }
    }

    /** List of searches displayed by the adapter. */
    public List<SavedSearch> searches;

    /** Resources object from the hosting context. */
    public Resources resources;

    /** Dates before this cutoff are shown as a month and day instead of a time. */
    public final Date recentCutoff = AppUtils.startOfToday();

    /** Dates before this cutoff are shown as a full numeric date. */
    public final Date olderCutoff = AppUtils.startOfYear();

    /** Parser for ISO-8601 dates and times provided by the server as strings. */
    public final SimpleDateFormat isoDateParser =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    /** Formatter to provide a date with explicit numbers for the month, day, and year. */
    public final SimpleDateFormat slashDateFormat =
            new SimpleDateFormat("M/d/yyyy", Locale.getDefault());

    /**
     * Formatter to provide a shorter date as a month name (abbreviated) and day without the
     * year.
     *
     * @see #timeFormat
     */
    public final SimpleDateFormat monthDayFormat =
            new SimpleDateFormat("MMM d", Locale.getDefault());

    /**
     * Formatter to provide a time as the hour and minute only.
     *
     * @see #monthDayFormat
     */
    public final SimpleDateFormat timeFormat =
            new SimpleDateFormat("h:mm a", Locale.getDefault());

    /** Creates a new saved search adapter with the given data set. */
    public SavedSearchAdapter(Context context, List<SavedSearch> data) {
        searches = data;
        resources = context.getResources();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchViewHolder searchViewHolder = (SearchViewHolder) holder;
        // Name and description are shown exactly as the server sent them.
        SavedSearch search = searches.get(position);

        // Show any user name and description entered for the search
        searchViewHolder.nameView.setText(search.name);
        searchViewHolder.descriptionView.setText(search.description);

        // Format the date of last activity based on how long ago it happened
        String formattedDate = search.lastSearchDate;
        try {
            // If the string does not parse, the catch below keeps the raw server text for display.
            Date date = isoDateParser.parse(formattedDate);
            SimpleDateFormat formatter;
            // The checks run oldest first: before olderCutoff gives M/d/yyyy, between the two
            // cutoffs gives an abbreviated month and day, and from recentCutoff on gives h:mm a.
            // This needs olderCutoff to be no later than recentCutoff.
            if (date.before(olderCutoff)) {
                formatter = slashDateFormat;
            }
            else if (date.before(recentCutoff)) {
                formatter = monthDayFormat;
            }
            else {
                formatter = timeFormat;
            }

            formattedDate = formatter.format(date);
        }
        catch (ParseException e) {
            // Keep original string on failure to parse
        }
        // client_search_date is a format string taking one argument, the formatted or raw date.
        searchViewHolder.dateView.setText(String.format(
                resources.getString(R.string.client_search_date), formattedDate));

        // listingCount both picks the plural form and fills in the number, so a count of 1 uses
        // the singular form.
        searchViewHolder.listingCountView.setText(resources.getQuantityString(
                R.plurals.client_search_count, search.listingCount, search.listingCount));
        searchViewHolder.newListingCountView.setText(
                String.format(Locale.getDefault(), "%d", search.newListingCount));
        // Only a positive count is shown; zero or a negative count hides the view. Both branches
        // set visibility because holders are reused.
        if (search.newListingCount > 0) {
            searchViewHolder.newListingCountView.setVisibility(View.VISIBLE);
            searchViewHolder.newListingCountView.setText(String.format(
                    Locale.getDefault(),
                    resources.getString(R.string.client_search_new_count), search.newListingCount));
        }
        else {
            searchViewHolder.newListingCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        return new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_client_saved_search, parent, false));
    }

    @Override
    public int getItemCount() {
        return searches.size();
    }
}
