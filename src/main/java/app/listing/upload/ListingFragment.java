package app.listing.upload;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.common.RequestManager;
import app.lead.Lead;
import app.lead.LeadApi;
import app.lead.LeadNote;

import a.b.k.v;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the request state, the prepared request object and the callbacks that the listeners report
 * to. The callbacks are declared as empty interfaces, and listeners cast them to concrete classes.
 */
public class ListingFragment
        extends Fragment
{
    /**
     * -1 means no request is pending. The listeners reset it to -1 on every response or error.
     */
    public int pendingState = -1;

    public int requestState = -1;

    public String lastId = "";

    public int pageIndex = 0;

    public int pageSize = 0;

    public List<Lead> notes = new ArrayList<>();

    public List<LeadNote> messages = new ArrayList<>();

    public LeadApi notesRequest;

    public ListingCallback listingResponseCallback;

    public ListingErrorCallback completeCallback;

    public ListingLoadCallback loadCallback;

    public ListingNotesCallback listingErrorListener;

    public ListingNotesErrorCallback notesListener;

    public ListingCompleteCallback errorCallback;


    /**
     * Returns the fragment with the given tag, adding a new one if none is there yet.
     */
    public static ListingFragment obtain(a.k.a.j fragmentManager, String tag)
    {
        // Looks up by tag first, so repeated calls with the same tag return the same instance.
        ListingFragment fragment = (ListingFragment) fragmentManager.a( tag );

        if ( fragment == null )
        {
            fragment = new ListingFragment();
            a.k.a.t transaction = new a.k.a.a_2( (a.k.a.k) fragmentManager );
            transaction.a( 0, fragment, tag, 1 );
            transaction.b();
        }

        return fragment;
    }


    @Override
    public void B()
    {
        F = true;
        RequestManager.getInstance().register( this );
    }


    /**
     * Drops every callback. Listeners that finish afterwards find null and skip notifying.
     */
    @Override
    public void F()
    {
        F = true;

        listingResponseCallback = null;
        completeCallback = null;
        loadCallback = null;
        errorCallback = null;
        listingErrorListener = null;
        notesListener = null;
    }


    @Override
    public void b(Bundle saved)
    {
        super.b( saved );
        f( true );

        // A missing userId or authToken key leaves that field null on the request.
        final Map<String, String> credentials = v.f().getCredentials();

        final LeadApi request = new LeadApi();
        request.username = credentials.get( "userId" );
        request.password = credentials.get( "authToken" );
        // The fragment itself serves as the request tag.
        request.requestTag = this;
        notesRequest = request;
    }

    /**
     * These interfaces have no methods, so any object may be attached.
     */
    public interface ListingCompleteCallback {}

    public interface ListingErrorCallback {}

    public interface ListingLoadCallback {}

    public interface ListingCallback {}

    public interface ListingNotesCallback {}

    public interface ListingNotesErrorCallback {}
}
