/*
 * Binds a list of Reply objects into RecyclerView rows. onCreateViewHolder inflates one row layout
 * and caches its views in a ReplyViewHolder, and onBindViewHolder fills them for a given position.
 * The constructor reads three label format strings from resources once. Binding loads the photo
 * through Glide, turns the ISO reply date into one of three display formats, hides each contact
 * line whose raw value is empty, and sets bold or normal type from the status. The list is kept by
 * reference and getItemCount reads its size, so callers change it and then notify the adapter.
 */
package app.listing.prelisting;

import com.welvozo.android.AppUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the replies to a prelisting with each replier's photo and contact details.
 */
public class ReplyAdapter extends RecyclerView.Adapter
{
    /**
     * Caches the row's view lookups so findViewById runs once per inflated row rather than on
     * every bind.
     */
    public static class ReplyViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView photoView;

        public TextView dateView;

        public TextView nameView;

        public TextView phoneView;

        public TextView mobilePhoneView;

        public TextView emailView;


        public ReplyViewHolder(View view)
        {
            super( view );

            photoView = view.findViewById( R.id.user_photo );
            dateView = view.findViewById( R.id.reply_date );
            nameView = view.findViewById( R.id.user_name );
            phoneView = view.findViewById( R.id.user_phone );
            mobilePhoneView = view.findViewById( R.id.user_mobile_phone );
            emailView = view.findViewById( R.id.user_email );
        }
    }

    public final Context context;

    /**
     * Both bounds are computed once when the adapter is built, so the date buckets stay fixed for
     * the adapter's lifetime.
     */
    public final Date today = AppUtils.startOfToday();

    /**
     * Lower bound for the month-and-day format; replies dated before it get the full numeric date.
     */
    public final Date yesterday = AppUtils.startOfYear();

    /**
     * Parses incoming dates; a value that does not match this pattern makes parse throw, and the
     * raw string is shown instead.
     */
    public final SimpleDateFormat isoDateFormat =
            new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault() );

    public final SimpleDateFormat dateFormat =
            new SimpleDateFormat( "M/d/yyyy", Locale.getDefault() );

    public final SimpleDateFormat monthDayFormat =
            new SimpleDateFormat( "MMM d", Locale.getDefault() );

    public final SimpleDateFormat timeFormat =
            new SimpleDateFormat( "h:mm a", Locale.getDefault() );

    public final String phoneLabel;

    public final String mobilePhoneLabel;

    public final String emailLabel;

    public List<Reply> replies;


    @Override
    public int getItemCount()
    {
        return replies.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ReplyViewHolder replyHolder = (ReplyViewHolder) holder;
        Reply reply = replies.get( position );

        String photoUrl = "https://photo.listings.example/photo/300/" + reply.photoFile;

        // Load the replier's photo with placeholder and error images.
        AppUtils.getGlide( context ).load( photoUrl )
                .placeholder( R.drawable.empty_photo )
                .error( R.drawable.photo_error )
                .circleCrop()
                .into( replyHolder.photoView );

        // The older the reply, the coarser the shown date; unparsable dates are shown as sent.
        String dateText = reply.replyDate;

        try
        {
            Date userDate = isoDateFormat.parse( dateText );
            SimpleDateFormat displayFormat;

            // Checks run from oldest to newest: before yesterday gives M/d/yyyy, from yesterday up
            // to today gives MMM d, and anything at or after today gives h:mm a.
            if ( userDate.before( yesterday ) )
            {
                displayFormat = dateFormat;
            }
            else if ( userDate.before( today ) )
            {
                displayFormat = monthDayFormat;
            }
            else
            {
                displayFormat = timeFormat;
            }

            dateText = displayFormat.format( userDate );
        }
        catch (ParseException e)
        {
            // Leave dateText unchanged.
        }

        replyHolder.dateView.setText( dateText );
        replyHolder.nameView.setText( reply.name );

        // Tests the raw number, not the formatted one, so visibility follows what the server sent;
        // the label is a format string whose placeholder takes the formatted number.
        if ( !reply.phone.equals( "" ) )
        {
            replyHolder.phoneView.setVisibility( View.VISIBLE );
            replyHolder.phoneView.setText( String.format( phoneLabel, reply.formattedPhone ) );
        }
        else
        {
            // GONE rather than INVISIBLE so the row closes the gap; both branches must run on
            // every bind because recycled holders keep the previous row's visibility.
            replyHolder.phoneView.setVisibility( View.GONE );
        }

        if ( !reply.mobilePhone.equals( "" ) )
        {
            replyHolder.mobilePhoneView.setVisibility( View.VISIBLE );
            replyHolder.mobilePhoneView.setText(
                    String.format( mobilePhoneLabel, reply.formattedMobilePhone ) );
        }
        else
        {
            replyHolder.mobilePhoneView.setVisibility( View.GONE );
        }

        if ( !reply.email.equals( "" ) )
        {
            replyHolder.emailView.setVisibility( View.VISIBLE );
            replyHolder.emailView.setText( String.format( emailLabel, reply.email ) );
        }
        else
        {
            replyHolder.emailView.setVisibility( View.GONE );
        }

        // Replies with status 0 are shown in bold.
        if ( reply.statusId == 0 )
        {
            replyHolder.dateView.setTypeface( replyHolder.dateView.getTypeface(),
                    Typeface.BOLD );
            replyHolder.nameView.setTypeface( replyHolder.nameView.getTypeface(),
                    Typeface.BOLD );

        }
        else
        {
            // Passing null resets to the default family; this branch is needed because a recycled
            // holder would otherwise keep the bold type of an earlier row.
            replyHolder.dateView.setTypeface( null,  Typeface.NORMAL );
            replyHolder.nameView.setTypeface( null, Typeface.NORMAL );
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with attachToRoot false because RecyclerView adds the row itself; the parent
        // still supplies the layout params.
        View itemView = LayoutInflater.from( parent.getContext() )
                .inflate( R.layout.list_item_prelisting_reply, parent, false );

        return new ReplyViewHolder( itemView );
    }


    /**
     * Label strings are read once here so binding does not query resources for every row.
     */
    public ReplyAdapter(Context context, List<Reply> replies)
    {
        this.replies = replies;
        this.context = context;

        Resources res = this.context.getResources();

        this.phoneLabel = res.getString( R.string.user_phone );
        this.mobilePhoneLabel = res.getString( R.string.user_mobile_phone );
        this.emailLabel = res.getString( R.string.user_email );
    }
}
