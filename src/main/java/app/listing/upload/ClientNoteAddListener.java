/*
 * Processes the server's reply to adding a client note. It records the new note id on the shared
 * ClientWorkflowFragment and tells the attached ClientNoteAddFragment whether the add worked.
 * ClientNoteAddErrorListener covers transport failures for the same request, while this class
 * covers replies that arrived but may report an error.
 */
package app.listing.upload;

import app.listing.ClientNoteAddFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientNoteAddListener
        implements com.android.volley.Response.Listener
{
    /**
     * Read again for noteAddCallback each time a reply arrives, so a callback cleared in onPause
     * is seen as null here.
     */
    public final ClientWorkflowFragment owner;


    public ClientNoteAddListener(ClientWorkflowFragment fragment)
    {
        this.owner = fragment;
    }


    /**
     * A success value of 1 records state 5 and the returned id. Any other value passes error_code
     * and error_message to onError. A parse failure reports -1 with a null message.
     */
    @Override
    public void onResponse(Object object)
    {
        final JSONObject result = (JSONObject) object;

        // Clear the pending request before notifying the callback.

        owner.requestState = ClientWorkflowFragment.STATE_UNKNOWN;

        try
        {
            if ( result.getInt( "success" ) == 1 )
            {
                // Set before id is read. If id is missing, state stays 5 while the callback gets
                // -1.
                owner.state = 5;
                // The returned id is stored in noteId and also passed to onNoteSaved.
                owner.noteId = result.getInt( "id" );

                // id is read a second time for the callback; the same key was read just above, so
                // this read cannot fail.
                if ( owner.noteAddCallback != null )
                {
                    ((ClientNoteAddFragment) owner.noteAddCallback).onNoteSaved( result.getInt( "id" ) );
                }
            }
            else if ( owner.noteAddCallback != null )
            {
                ((ClientNoteAddFragment) owner.noteAddCallback).onError( result.getInt( "error_code" ),
                        result.getString( "error_message" ) );
            }
        }
        catch (JSONException exception)
        {
            if ( owner.noteAddCallback != null )
            {
                ((ClientNoteAddFragment) owner.noteAddCallback).onError( -1, null );
            }
        }
    }
}
