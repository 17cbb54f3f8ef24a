/*
 * Holds one reply read from a JSON object, with both phone numbers formatted once at parse time,
 * and carries it between Android components as a Parcelable. The JSON constructor reads each field
 * by key. The Parcel constructor reads the same eleven fields back in exactly the order
 * writeToParcel writes them. CREATOR lets the platform rebuild single instances and arrays from a
 * Parcel.
 */
package app.listing.prelisting;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import com.welvozo.android.AppUtils;

public class Reply implements Parcelable
{
    public final int replyId;
    public final String replyDate;
    /**
     * Unlike the other fields this one is not final, so it can be changed after construction; the
     * adapter shows replies whose status is 0 in bold.
     */
    public int statusId;
    public final int reply;
    public final String name;
    public final String phone;
    public final String formattedPhone;
    public final String mobilePhone;
    public final String formattedMobilePhone;
    public final String email;
    public final String photoFile;

    public static final Parcelable.Creator<Reply> CREATOR =
            new Parcelable.Creator<Reply>()
            {
                public Reply createFromParcel(Parcel input)
                {
                    return new Reply( input );
                }


                public Reply[] newArray(int size)
                {
                    return new Reply[ size ];
                }
            };


    /**
     * Reads fields in the same order and with the same int or string types that writeToParcel
     * writes; reordering either side shifts every later field.
     */
    public Reply(Parcel input)
    {
        replyId = input.readInt();
        replyDate = input.readString();
        statusId = input.readInt();
        reply = input.readInt();
        name = input.readString();
        phone = input.readString();
        formattedPhone = input.readString();
        mobilePhone = input.readString();
        formattedMobilePhone = input.readString();
        email = input.readString();
        photoFile = input.readString();
    }


    /**
     * Any missing key or wrongly typed value throws JSONException out of the constructor, so no
     * partly filled Reply is ever built.
     */
    public Reply(JSONObject json)
            throws JSONException
    {
        replyId = json.getInt( "replyid" );
        replyDate = json.getString( "replydate" );
        statusId = json.getInt( "statusid" );
        reply = json.getInt( "reply" );
        name = json.getString( "name" );
        phone = json.getString( "phone" );
        formattedPhone = AppUtils.formatPhone( phone );
        mobilePhone = json.getString( "mobilephone" );
        formattedMobilePhone = AppUtils.formatPhone( mobilePhone );
        email = json.getString( "email" );
        photoFile = json.getString( "photofile" );
    }


    public int describeContents()
    {
        return 0;
    }


    /**
     * The formatted phone strings are written as well, so a copy rebuilt from a Parcel never calls
     * formatPhone again.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt( replyId );
        out.writeString( replyDate );
        out.writeInt( statusId );
        out.writeInt( reply );
        out.writeString( name );
        out.writeString( phone );
        out.writeString( formattedPhone );
        out.writeString( mobilePhone );
        out.writeString( formattedMobilePhone );
        out.writeString( email );
        out.writeString( photoFile );
    }


    public String toString()
    {
        return "Reply ID " + replyId;
    }
}
