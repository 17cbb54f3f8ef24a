/*
 * Checks that four backend-fed models fill their fields from the JSON keys the backend sends:
 * Lead, ListingRecord, PreListing and ClientModel. This covers the fallbacks used for unknown
 * codes or missing values, the fields derived from several keys, and a Parcel round trip for
 * ClientModel. Each test builds one JSONObject by hand, passes it to the model's JSON constructor
 * and reads public fields, so no state is shared between tests. Robolectric supplies the Android
 * Parcel implementation and the MainApplication lookup lists the assertions compare against.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import app.lead.Lead;
import app.listing.prelisting.PreListing;
import app.listing.search.ListingRecord;
import app.model.client.ClientModel;

import com.welvozo.android.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON models on the keys the backend sends. */
@RunWith(RobolectricTestRunner.class)
public class JsonModelsTest {

    @Test
    public void leadFallsBackToFirstSourceAndArchiveReason() throws Exception {
        // The source and archive_status values 999 match no list entry, and the dates and extras
        // are empty strings, so this object exercises the constructor's fallback paths rather than
        // normal lookups.
        JSONObject json = new JSONObject().put("id", 7).put("lead_date", "2026-01-02").put("userid", "agent1")
                .put("sponsorid", "s1").put("source", 999).put("source_extra", "").put("status", 1)
                .put("opened", 0).put("archive_status", 999).put("archive_date", "").put("origin_number", "")
                .put("first_name", "Ann").put("last_name", "Lee").put("mobile_phone", "5551234567")
                .put("email", "ann@example.org").put("last_activity_date", "").put("next_contact_date", "");
        Lead lead = new Lead(json);
        assertEquals(7, lead.leadId);
        // An unrecognised source code resolves to entry 0 of MainApplication.leadTypes instead of
        // failing or leaving the name null.
        assertEquals(MainApplication.leadTypes.get(0), lead.sourceName);
        // The archive-status fallback lands on entry 1 of leadArchiveStatuses, not entry 0, so the
        // two fallbacks follow different rules.
        assertEquals(MainApplication.leadArchiveStatuses.get(1), lead.archiveStatusName);
        // No agent-name key is sent, and the model keeps an empty string rather than null. With no
        // listing object in the JSON, listing stays null.
        assertEquals("", lead.agentName);
        assertNull(lead.listing);
    }

    @Test
    public void listingRecordJoinsAddressAndCountsBaths() throws Exception {
        JSONObject json = new JSONObject().put("mlsid", 3).put("listing", "L1").put("lstatus", "A").put("mlsdesc", "MLS")
                .put("photofile", "p.jpg").put("address", "12 Oak St").put("unitnum", "4B").put("city", "Springfield")
                .put("state", "IL").put("zip", "62701").put("recordonly", 0).put("price", 350000).put("maxprice", 0)
                .put("bedrooms", 3).put("bathrooms", 2).put("halfbaths", 1).put("threeqbaths", 1)
                .put("squarefeet", 1800).put("maxsquarefeet", 0);
        ListingRecord record = new ListingRecord(json);
        // The address and the unit number are joined with " #" between them, giving one display
        // line.
        assertEquals("12 Oak St #4B", record.address);
        // City, state and zip combine as "city, state zip", with a comma after the city and a
        // single space before the zip.
        assertEquals("Springfield, IL 62701", record.cityStateZip);
        // The bath total adds every bath kind as one each: 2 bathrooms + 1 half bath + 1
        // three-quarter bath = 4.
        assertEquals(4, record.totalBaths);
        // No basement key is sent, so basement keeps -1 as its "not given" value.
        assertEquals(-1, record.basement);
    }

    @Test
    public void preListingTakesFirstPhotoWhenNoMainPhoto() throws Exception {
        // Here photofile is an empty string while photofiles holds two names; this is the case the
        // main-photo fallback covers.
        JSONObject json = new JSONObject().put("listing", "P1").put("lstatus", "A").put("ownlisting", 1)
                .put("importdate", "").put("archivedate", "").put("address", "1 Elm").put("unitnum", "")
                .put("city", "Salem").put("state", "OR").put("zip", "97301").put("price", 1000).put("bedrooms", 2)
                .put("bathrooms", 1).put("yearbuilt", 1990).put("squarefeet", 900).put("remarks", "")
                .put("photofile", "").put("photofiles", new JSONArray().put("a.jpg").put("b.jpg"));
        PreListing preListing = new PreListing(json);
        assertEquals("1 Elm", preListing.address);
        // An empty main photo falls back to the first element of the photofiles array, not the
        // last.
        assertEquals("a.jpg", preListing.photoFile);
        // With no reply key in the JSON, replyId is 0.
        assertEquals(0, preListing.replyId);
    }

    @Test
    public void clientTravelsAsParcelWithItsAccount() throws Exception {
        JSONObject json = new JSONObject().put("id", 5).put("first_name", "Bo").put("status", 1)
                .put("has_account", 1).put("username", "bo").put("login_date", "2026-02-01")
                .put("last_activity_date", "2026-02-03")
                .put("stats", new JSONObject().put("saved_searches", 2).put("favorite_listings", 3)
                        .put("ignored_listings", 0).put("viewed_listings", 9).put("viewed_since_date", "2026-01-01"));
        // The round trip writes the model into a fresh Parcel and reads it back through CREATOR,
        // so every field asserted below must survive writeToParcel.
        Parcel parcel = Parcel.obtain();
        new ClientModel(json).writeToParcel(parcel, 0);
        // Rewinding to position 0 is required: without it createFromParcel would start reading
        // where writing stopped and get no data.
        parcel.setDataPosition(0);
        ClientModel client = ClientModel.CREATOR.createFromParcel(parcel);
        assertEquals(5, client.id);
        // The JSON "status" key becomes archiveStatus on the model, and it must survive the
        // parcel.
        assertEquals(1, client.archiveStatus);
        // The nested account is built from has_account, username and the "stats" object. Its
        // counts, such as saved_searches 2 and viewed_listings 9, must come back intact after the
        // parcel.
        assertEquals("bo", client.account.username);
        assertEquals(2, client.account.savedSearchCount);
        assertEquals(9, client.account.viewedListingCount);
    }
}
