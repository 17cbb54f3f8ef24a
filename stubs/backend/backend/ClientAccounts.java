package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend stand-in, a client's notes, Glass Igloo account and saved searches
 * (data/client-extras.json: "client_notes" and "saved_searches", each entry keyed by "client_id").
 * The clients are those of data/clients.json; the account actions update them in place. A private
 * note is shown only to viewers of its author's account type; the author's name goes in agent_name
 * or lender_name after the author's type.
 */
final class ClientAccounts {

    /** Notes and saved searches per page. */
    static final int PAGE_SIZE = 10;

    private ClientAccounts() {
    }

    static void register() throws Exception {
        Backend.add("GET", "/client/notes", true, ClientAccounts::notes);
        Backend.add("POST", "/client/note-action", true, ClientAccounts::noteAction);
        Backend.add("POST", "/client/gi-account-action", true, ClientAccounts::accountAction);
        Backend.add("GET", "/client/gi-saved-searches", true, ClientAccounts::savedSearches);
    }

    /** The client with this id that the user may see (see Clients), or null. */
    static JSONObject client(JSONObject user, String id) {
        return Clients.find(user, id);
    }

    /** A page of the client's notes the viewer may see, or the one note asked for by id. */
    private static JSONObject notes(Backend.Call call) throws Exception {
        JSONObject client = client(call.user, call.param("client_id"));
        if (client == null) return Backend.error(2, "ClientNotFound");
        return LeadNotes.notes(call, "client_notes", "client_id", client.getInt("id"));
    }

    /** Adds a note to a client the user may see and that is not archived. */
    private static JSONObject noteAction(Backend.Call call) throws Exception {
        if (!"add".equals(call.param("action"))) return Backend.error(1, "InvalidAction");
        JSONObject client = client(call.user, call.param("client_id"));
        if (client == null) return Backend.error(2, "ClientNotFound");
        if (client.optInt("status") != 0) return Backend.error(8, "UpdateNotAllowed");
        return LeadNotes.addNote(call, "client_notes", "client_id", client.getInt("id"));
    }

    /**
     * Turns an active client's Glass Igloo account on (username: the client's email, and account
     * number, both kept when the account existed before) or off, or sends a password reset to an account that is on.
     */
    private static JSONObject accountAction(Backend.Call call) throws Exception {
        JSONObject client = client(call.user, call.param("id"));
        if (client == null) return Backend.error(2, "ClientNotFound");
        if (client.optInt("status") != 0) return Backend.error(8, "UpdateNotAllowed");
        String action = String.valueOf(call.param("action"));
        if (action.equals("password-reset")) {
            if (client.optInt("has_account") != 1) return Backend.error(11, "AccountNotFound");
            client.put("password_reset_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
            return Backend.ok();
        }
        int enabled = call.intParam("enabled", -1);
        if (!action.equals("update") || (enabled != 0 && enabled != 1)) return Backend.error(1, "InvalidAction");
        if (enabled == 1 && client.optString("username").equals("")) {
            if (client.optString("email").equals("")) return Backend.error(1, "InvalidEmail");
            client.put("username", client.getString("email"));
        }
        if (enabled == 1 && client.optString("account_number").equals("")) {
            client.put("account_number", "GI-" + client.getInt("id"));
        }
        client.put("has_account", enabled);
        return Backend.ok();
    }

    /** A page of the client's saved searches, newest first, each with the count of listings it finds. */
    private static JSONObject savedSearches(Backend.Call call) throws Exception {
        JSONObject client = client(call.user, call.param("client_id"));
        if (client == null) return Backend.error(2, "ClientNotFound");
        JSONArray searches = new JSONArray();
        for (JSONObject search : LeadNotes.entries("saved_searches", "client_id", client.getInt("id"))) {
            JSONArray found = Listings.search(new JSONObject().put("client_id", client.getInt("id"))
                    .put("search_id", search.getInt("id")), call.user).optJSONArray("listings");
            searches.put(new JSONObject().put("id", search.getInt("id")).put("name", search.getString("name"))
                    .put("description", search.optString("description")).put("listings", found == null ? 0 : found.length())
                    .put("new_listings", search.optInt("new_listings"))
                    .put("last_search_date", search.optString("last_search_date")));
        }
        return Backend.page(searches, call.intParam("page", 1), PAGE_SIZE, "searches");
    }
}
