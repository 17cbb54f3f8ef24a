/*
 * Keeps lead request state in a retained fragment with no view, and listeners such as
 * LeadUpdateErrorListener read and write it through public fields. obtain finds or adds the
 * instance by tag, and onCreate builds the LeadApi from the session's userId and authToken with
 * this fragment as its request tag. onPause detaches every callback so late responses skip the UI,
 * and onDestroy cancels all requests tagged with this fragment. Screens therefore have to attach
 * their callbacks again after each pause.
 */
package app.listing.upload;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.RequestManager;
import app.lead.Lead;
import app.lead.LeadApi;
import app.lead.LeadNote;

import com.welvozo.android.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the request state, the prepared request object and the callbacks that the listeners report
 * to. The callbacks are declared as empty interfaces, and listeners cast them to concrete classes.
 */
public class LeadWorkflowFragment
        extends Fragment
{
    /**
     * -1 means no request is pending. The listeners reset it to -1 on every response or error.
     */
    public int pendingState = -1;

    public int requestState = -1;

    public String nextContactDate = "";

    public int noteId = 0;

    public int savedStatus = 0;

    public List<Lead> leads = new ArrayList<>();

    public List<LeadNote> notes = new ArrayList<>();

    public LeadApi leadApi;

    public EditCallback editCallback;

    public NoteAddCallback noteAddCallback;

    public NoteListCallback noteListCallback;

    public ArchiveStatusCallback archiveStatusCallback;

    public LeadListCallback leadListCallback;

    public LeadUpdateCallback leadUpdateCallback;


    /**
     * Returns the fragment with the given tag, adding a new one if none is there yet.
     */
    public static LeadWorkflowFragment obtain(FragmentManager fragmentManager, String tag)
    {
        // Looks up by tag first, so repeated calls with the same tag return the same instance.
        LeadWorkflowFragment fragment = (LeadWorkflowFragment) fragmentManager.findFragmentByTag( tag );

        if ( fragment == null )
        {
            fragment = new LeadWorkflowFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add( fragment, tag );
            // commitAllowingStateLoss lets the add go through even after state is saved. The
            // commit runs later, so a lookup straight after may not find this tag yet.
            transaction.commitAllowingStateLoss();
        }

        return fragment;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels the requests tagged with this fragment, which is the same tag onCreate gives
        // leadApi.
        RequestManager.getInstance().cancelAll( this );
    }


    /**
     * Drops every callback. Listeners that finish afterwards find null and skip notifying.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        editCallback = null;
        noteAddCallback = null;
        noteListCallback = null;
        leadUpdateCallback = null;
        archiveStatusCallback = null;
        leadListCallback = null;
    }


    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate( saved );
        // Retaining the instance keeps the pending state, the lists and leadApi across activity
        // recreation, so onCreate runs once per instance and not once per activity.
        setRetainInstance( true );

        // A missing userId or authToken key leaves that field null on the request.
        final Map<String, String> credentials = AppUtils.getSessionManager().getSessionData();

        final LeadApi request = new LeadApi();
        request.userId = credentials.get( "userId" );
        request.authToken = credentials.get( "authToken" );
        // The fragment itself serves as the request tag.
        request.requestTag = this;
        leadApi = request;
    }

    /**
     * These interfaces have no methods, so any object may be attached.
     */
    public interface LeadUpdateCallback {}

    public interface NoteAddCallback {}

    public interface NoteListCallback {}

    public interface EditCallback {}

    public interface ArchiveStatusCallback {}

    public interface LeadListCallback {}
}
