/*
 * Offers a list of callback delays and, when one is picked, schedules the lead's next contact that
 * many minutes ahead. The click handler treats listener as a LeadDataFragment, shows its progress,
 * marks its workflow fragment with the chosen date and a pending state, and posts a lead update
 * through that fragment's LeadApi. The listener is cleared in onPause, so a pick made after that
 * point sends nothing.
 */
package app.lead;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.listing.LeadDataFragment;
import app.listing.upload.LeadUpdateErrorListener;
import app.listing.upload.LeadNextContactListener;
import app.listing.upload.LeadWorkflowFragment;

import com.homeonthephone.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackTimeDialog extends DialogFragment {

  /**
   * Declares no methods; the click handler casts whatever is stored in listener to
   * LeadDataFragment, so only a LeadDataFragment or a subclass of it can usefully be assigned.
   */
  public interface CallbackTimeListener {}

  public CallbackTimeListener listener;

  @Override
  public void onPause() {
    super.onPause();
    listener = null;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.title_lead_callback_time);

    final DialogInterface.OnClickListener clickListener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          int[] optionValues = getResources().getIntArray(R.array.callback_time_values);
          if (listener != null) {
            // Position i in the titles list matches position i in the values array; for example, a
            // value of 30 puts the date 30 × 60000 = 1,800,000 ms past now.
            int minDifference = optionValues[i];
            LeadDataFragment fragment = (LeadDataFragment) listener;
            fragment.showProgress();
            LeadWorkflowFragment listingFragment = fragment.tracker;
            int leadId = fragment.lead.leadId;
            listingFragment.pendingState = 6;
            // The next contact date is the chosen number of minutes from now.
            String nextContactDate =
              new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .format(new Date(Calendar.getInstance().getTimeInMillis() + minDifference * 60000));
            // The same string is stored here and also handed to LeadNextContactListener.
            listingFragment.nextContactDate = nextContactDate;
            JSONObject bodyJson = new JSONObject();
            try {
              // The body carries status 1 together with the new date; updateLead adds the lead id
              // before sending and, when credentials are missing, calls the error listener without
              // sending anything.
              bodyJson.put("status", 1);
              bodyJson.put("next_contact_date", nextContactDate);
            } catch (JSONException e) {
            }
            listingFragment.leadApi.updateLead(
              leadId, bodyJson, new LeadNextContactListener(listingFragment, nextContactDate),
              new LeadUpdateErrorListener(listingFragment));
          }
        }
      };
    builder.setItems(
      builder.getContext().getResources().getTextArray(R.array.callback_time_titles),
      clickListener);

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Do nothing
      }
    });

    return builder.create();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
