/*
 * Loads one lead, named by the "leadId" argument, through a LeadApi that carries the session's
 * user id and token. It then renders the lead's dates, status, source, caller number, agent or
 * lender and listing, and adds a LeadDataFragment child holding the lead. currentState records how
 * far loading got: loadLead() sets it to STATE_UNKNOWN before each request, and onResume() uses it
 * to redraw a loaded lead, repeat the not-found or retry view, or load again. onPause() cancels
 * every request tagged with this fragment, so a load cut off by a pause is restarted on the next
 * resume. The lead and the state are saved in onSaveInstanceState() and read back in
 * onActivityCreated(Bundle), before the first onResume().
 */
package app.listing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.common.ErrorHandler;
import app.common.RequestManager;
import app.lead.Lead;
import app.lead.LeadApi;

import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class LeadDetailFragment extends Fragment implements
        LeadEditFragment.LeadEditListener,
        LeadDataFragment.LeadHost {
    /**
     * Shown by loadLead() and hidden at the end of showLeadDetails(), which shows contentContainer
     * at the same point.
     */
    public View progressContainer;
    public View contentContainer;
    public TextView archiveDateView;
    public TextView archiveReasonView;
    public View archiveDivider;
    public ProgressBar progressBar;
    public TextView leadIdView;
    public TextView leadDateView;
    public TextView leadTimeView;
    public TextView statusView;
    public TextView sourceView;
    public TextView aniView;
    public TextView listingHeaderView;
    public TextView listingNumberView;
    public TextView listingAddressView;
    public TextView listingAddress2View;
    public TextView listingPriceView;
    public TextView agentHeaderView;
    public TextView agentNameView;
    public TextView lenderHeaderView;
    public TextView lenderNameView;
    public TextView emptyView;
    public Button retryButton;

    /**
     * Session data read in onActivityCreated(Bundle). It supplies the request credentials and the
     * "accountType" that decides whether agent or lender names appear.
     */
    public Map<String, String> userAttributes;
    public ErrorHandler helper;

    /**
     * Implemented by the host activity, which onResume() casts getActivity() to. In this class
     * only onStatusChanged is called.
     */
    public interface LeadDetailListener {
        void onLeadLoaded(Lead lead);

        void onStatusChanged(int status);

        void onLoadingChanged(boolean loading);

        void onLeadEditClosed();
    }

    /**
     * Created in onActivityCreated(Bundle) with requestTag set to this fragment, the tag that
     * onPause() cancels.
     */
    public LeadApi leadLoader;
    /**
     * Not assigned by loadLead(); it is restored from saved state in onActivityCreated(Bundle).
     * showLeadDetails() and notifyLeadLoaded() require it to be non-null.
     */
    public Lead lead;
    /**
     * Kept as a string until loadLead() parses it with Integer.valueOf, so it must be a decimal
     * integer such as "1234".
     */
    public String leadId;
    /**
     * Starts at STATE_UNKNOWN (1), so the first onResume() calls loadLead().
     */
    public int currentState = 1;
    public LeadDetailListener listener;

    @Override
    public void onPause() {
        super.onPause();

        listener = null;

        // Uses this fragment as the request tag, which matches the requestTag set on leadLoader in
        // onActivityCreated(Bundle).
        RequestManager.getInstance().cancelAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A host that is not a LeadDetailListener leaves listener null, as onPause() left it.
            listener = (LeadDetailListener) getActivity();
        } catch (ClassCastException ignored) {
        }

        // Because onPause() cancels requests, a load interrupted by a pause stays at STATE_UNKNOWN and
        // is restarted here rather than waiting for a reply that will not come.
        switch (currentState) {
            // A loaded lead is drawn again from the stored Lead, with no new request.
            case STATE_LEAD_LOADED:
                showLeadDetails();
                break;
            case STATE_LEAD_NOT_FOUND:
                showNotFound();
                break;
            case STATE_LOAD_FAILED:
                showRetry();
                break;
            default:
                loadLead();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        helper = new ErrorHandler(getActivity());
        // The map is read for "userId" and "authToken" here and for "accountType" in
        // showLeadDetails().
        userAttributes = com.welvozo.android.AppUtils.getSessionManager().getSessionData();

        LeadApi request = new LeadApi();
        request.userId = userAttributes.get("userId");
        request.authToken = userAttributes.get("authToken");
        request.requestTag = this;

        leadLoader = request;

        // Restored before onResume() runs, so a fragment recreated in STATE_LEAD_LOADED redraws
        // its saved lead instead of loading again.
        if (savedInstanceState != null) {
            currentState = savedInstanceState.getInt("currentState");
            // The key "leadId" holds the Lead parcelable, not the id, and must match the key
            // written in onSaveInstanceState().
            lead = savedInstanceState.getParcelable("leadId");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an arguments bundle that carries "leadId".
        leadId = getArguments().getString("leadId");
    }

    public final void loadLead() {
        progressContainer.setVisibility(View.VISIBLE);
        // The state is reset before the request so that onResume() reloads if the fragment is paused
        // before a reply arrives.
        currentState = STATE_UNKNOWN;

        // Integer.valueOf turns "1234" into 1234; a non-numeric id throws NumberFormatException
        // here. Both result listeners receive this fragment.
        leadLoader.getLead(Integer.valueOf(leadId), true, new LeadResponseListener(this), new LeadErrorListener(this));
    }

    /**
     * Values held in currentState and saved across recreation. Any value other than 2, 3 or 4
     * makes onResume() reload.
     */
    private static final int STATE_UNKNOWN = 1;
    private static final int STATE_LEAD_LOADED = 2;
    private static final int STATE_LEAD_NOT_FOUND = 3;
    private static final int STATE_LOAD_FAILED = 4;

    /**
     * The click handler is set each time the retry view is shown. A tap hides the button and shows
     * the spinner before loadLead() sends the request again.
     */
    public final void showRetry() {
        progressBar.setVisibility(View.GONE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                loadLead();
            }
        });

        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the spinner and the empty text change; contentContainer keeps its current visibility.
     */
    public final void showNotFound() {
        progressBar.setVisibility(View.GONE);

        emptyView.setText(getString(R.string.lead_lead_not_found));
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * The host receives the lead's status before the details are drawn.
     */
    public void notifyLeadLoaded() {
        if (listener != null)
            listener.onStatusChanged(lead.status);

        showLeadDetails();
    }

    public final void showLeadDetails() {
        SimpleDateFormat df, dft;
        String date, time;

        // uses current locale
        if (lead.archiveStatusId != 0) {
            // The archive date starts as the raw string and is replaced only if it parses. For
            // example, "2019-03-05T14:30:00+0000" becomes "3/5/2019" in the device's time zone.
            date = lead.archiveDate;
            try {
                df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                dft = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
                date = dft.format(df.parse(lead.archiveDate));
            } catch (ParseException ignored) {
            }

            // An empty archiveDate fails to parse, stays empty and selects the plain lead_archived
            // text.
            if (!date.equals(""))
                archiveDateView.setText(String.format(
                        getString(R.string.lead_archive_date),
                        date));
            else
                archiveDateView.setText(getString(R.string.lead_archived));

            archiveReasonView.setText(String.format(
                    getString(R.string.lead_archive_reason),
                    lead.archiveStatusName));
            archiveDateView.setVisibility(View.VISIBLE);
            archiveReasonView.setVisibility(View.VISIBLE);
            archiveDivider.setVisibility(View.VISIBLE);
        }

        leadIdView.setVisibility(View.GONE);

        // Both start as the raw leadDate, so a parse failure puts the unparsed string in both the
        // date view and the time view.
        date = lead.leadDate;
        time = lead.leadDate;
        try {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            Date dtt = df.parse(lead.leadDate);
            // Leads dated before the value from com.welvozo.android.AppUtils.startOfYear() show the year; later ones show month
            // and day only.
            if (dtt.before(com.welvozo.android.AppUtils.startOfYear())) {
                // Before the startOfYear() value the year is shown, for example "3/5/2018"; later
                // dates show only month and day, such as "Mar 5".
                dft = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
                date = dft.format(dtt);
            } else {
                dft = new SimpleDateFormat("MMM d", Locale.getDefault());
                date = dft.format(dtt);
            }

            // 12-hour time, so 14:30 appears as "2:30 PM" in an English locale.
            dft = new SimpleDateFormat("h:mm a", Locale.getDefault());
            time = dft.format(dtt);
        } catch (ParseException ignored) {
        }

        leadDateView.setText(date);
        leadTimeView.setText(time);

        // The status badge appears only for unarchived leads. A status other than 0, 1 or 2 leaves
        // the badge's layout text and color unchanged.
        if (lead.archiveStatusId == 0) {
            switch (lead.status) {
                case 0:
                    statusView.setText(getString(R.string.lead_status_new));
                    statusView.setBackgroundColor(getResources().getColor(R.color.lead_new));
                    break;
                case 1:
                    statusView.setText(getString(R.string.lead_status_callback));
                    statusView.setBackgroundColor(getResources().getColor(R.color.lead_callback));
                    break;
                case 2:
                    statusView.setText(getString(R.string.lead_status_in_progress));
                    statusView.setBackgroundColor(getResources().getColor(R.color.lead_in_progress));
                    break;
            }
        } else
            statusView.setVisibility(View.GONE);

        // A non-empty sourceExtra is appended in parentheses: "Sign" with "Yard" gives "Sign
        // (Yard)".
        String sourceMsg = lead.sourceName;
        if (!lead.sourceExtra.equals(""))
            sourceMsg += " (" + lead.sourceExtra + ")";

        sourceView.setText(sourceMsg);

        // The caller number goes through AppUtils.formatPhone into the lead_from_ani format; an
        // empty originNumber hides the view.
        if (!lead.originNumber.equals(""))
            aniView.setText(
                    String.format(getString(R.string.lead_from_ani),
                            com.welvozo.android.AppUtils.formatPhone(lead.originNumber)
                    )
            );
        else
            aniView.setVisibility(View.GONE);

        // The agent name is shown only to lender accounts and the lender name only to agent
        // accounts, each only when non-empty; any other account type hides both.
        if (!userAttributes.get("accountType").equals("lender") || lead.agentName.equals("")) {
            agentHeaderView.setVisibility(View.GONE);
            agentNameView.setVisibility(View.GONE);
        } else
            agentNameView.setText(lead.agentName);

        if (!userAttributes.get("accountType").equals("agent") || lead.lenderName.equals("")) {
            lenderHeaderView.setVisibility(View.GONE);
            lenderNameView.setVisibility(View.GONE);
        } else
            lenderNameView.setText(lead.lenderName);

        // Without a listing, the header and all listing views are hidden. With a listing, a
        // nonzero recordOnly hides only the price.
        if (lead.listing != null) {
            listingNumberView.setText(String.format(
                    getString(R.string.listing_mls_name_listing),
                    lead.listing.description,
                    lead.listing.listingNumber));
            listingAddressView.setText(lead.listing.address);
            listingAddress2View.setText(lead.listing.location);
            listingPriceView.setText(lead.listing.price);
            if (lead.listing.recordOnly != 0)
                listingPriceView.setVisibility(View.GONE);
        } else {
            listingHeaderView.setVisibility(View.GONE);

            listingNumberView.setVisibility(View.GONE);
            listingAddressView.setVisibility(View.GONE);
            listingAddress2View.setVisibility(View.GONE);
            listingPriceView.setVisibility(View.GONE);
        }

        // The child is added only when the container is empty, so a redraw on each onResume()
        // keeps the existing LeadDataFragment with its first arguments.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            Bundle bd = new Bundle();
            bd.putParcelable("lead", lead);

            Fragment fdt = new LeadDataFragment();
            fdt.setArguments(bd);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fdt);
            ft.commit();
        }

        // The content replaces the progress view only after every field is set.
        progressContainer.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lead_data_manage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Lookups run here, before onActivityCreated(Bundle) and onResume() render into these
        // views.
        progressContainer = view.findViewById(R.id.progressContainer);
        contentContainer = view.findViewById(R.id.contentContainer);
        archiveDateView = (TextView) view.findViewById(R.id.lead_archive_date);
        archiveReasonView = (TextView) view.findViewById(R.id.lead_archive_reason);
        archiveDivider = view.findViewById(R.id.archiveDivider);
        progressBar = (ProgressBar) view.findViewById(R.id.content_progressbar);
        leadIdView = (TextView) view.findViewById(R.id.lead_id);
        leadDateView = (TextView) view.findViewById(R.id.lead_date);
        leadTimeView = (TextView) view.findViewById(R.id.lead_time);
        statusView = (TextView) view.findViewById(R.id.lead_status);
        sourceView = (TextView) view.findViewById(R.id.lead_source);
        aniView = (TextView) view.findViewById(R.id.lead_ani);
        listingHeaderView = (TextView) view.findViewById(R.id.listing_header);
        listingNumberView = (TextView) view.findViewById(R.id.listing_number);
        listingAddressView = (TextView) view.findViewById(R.id.listing_address);
        listingAddress2View = (TextView) view.findViewById(R.id.listing_address_2);
        listingPriceView = (TextView) view.findViewById(R.id.listing_price);
        agentHeaderView = (TextView) view.findViewById(R.id.agent_header);
        agentNameView = (TextView) view.findViewById(R.id.lead_agent_name);
        lenderHeaderView = (TextView) view.findViewById(R.id.lender_header);
        lenderNameView = (TextView) view.findViewById(R.id.lead_lender_name);
        emptyView = (TextView) view.findViewById(R.id.content_empty);
        retryButton = (Button) view.findViewById(R.id.refresh_button);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both keys are read back in onActivityCreated(Bundle); a lead that was never set is saved
        // as null.
        outState.putInt("currentState", currentState);
        outState.putParcelable("leadId", lead);
    }
}
