/*
 * Parses the reply to a client note fetch. It hands the first returned note to the attached
 * ClientNoteListFragment, or queues it in the shared fragment's pendingNotes list when none is
 * attached. Server-side failures pass error_code and error_message to handleEvent, and an
 * unreadable reply is reported as -1 with a null message. requestState, state and pendingNotes all
 * live on the shared ClientWorkflowFragment.
 */
package app.listing.upload;

import app.lead.LeadNote;
import app.listing.ClientNoteListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientNoteFetchListener
        implements com.android.volley.Response.Listener
{
    public final ClientWorkflowFragment owner;


    public ClientNoteFetchListener(ClientWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    @Override
    public void onResponse(Object object)
    {
        final JSONObject result = (JSONObject) object;

        // Clear the pending request before notifying the callback.

        owner.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        try
        {
            // getInt throws JSONException when success is absent or not an int, so a malformed
            // reply goes to the catch block and is reported as -1.
            if ( result.getInt( "success" ) == 1 )
            {
                // Set before the notes are read, so it stays 4 even when reading them fails and -1
                // is reported.
                owner.state = 4;
                // Only the first note is used. An empty array throws JSONException and reaches the
                // -1 branch.
                final JSONArray array = result.getJSONArray( "notes" );

                // Without a callback the note is kept until one is attached.
                if ( owner.noteListCallback != null )
                {
                    ((ClientNoteListFragment) owner.noteListCallback).addNote( new LeadNote( array.getJSONObject(
                            0 ) ) );
                }
                else
                    owner.pendingNotes.add( new LeadNote( array.getJSONObject( 0 ) ) );
            }
            else if ( owner.noteListCallback != null )
            {
                ((ClientNoteListFragment) owner.noteListCallback).handleEvent( result.getInt( "error_code" ),
                        result.getString( "error_message" ) );
            }
        }
        catch (JSONException exception)
        {
            // Without a callback, a parse failure leaves no trace beyond the fields already
            // written.
            if ( owner.noteListCallback != null )
            {
                ((ClientNoteListFragment) owner.noteListCallback).handleEvent( -1, null );
            }
        }
    }
}
