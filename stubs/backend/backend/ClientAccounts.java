package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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

    /** The entries of a list for one client, newest (highest id) first. */
    private static List<JSONObject> forClient(String list, int clientId) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = Backend.data.optJSONArray(list);
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.optJSONObject(i).optInt("client_id") == clientId) found.add(all.optJSONObject(i));
        }
        found.sort((a, b) -> Integer.compare(b.optInt("id"), a.optInt("id")));
        return found;
    }

    /** Whether the viewer may see the note: a private note only by its author's account type. */
    private static boolean visible(JSONObject note, JSONObject viewer) {
        JSONObject author = Backend.user(note.optString("author"));
        return note.optInt("private") == 0 || author == null
                || author.optString("account_type").equals(viewer.optString("account_type"));
    }

    /** A note as the app reads it. */
    private static JSONObject reply(JSONObject note, JSONObject viewer) throws Exception {
        JSONObject author = Backend.user(note.optString("author"));
        String name = author == null ? "" : author.optString("firstname") + " " + author.optString("lastname");
        String type = author == null ? "" : author.optString("account_type");
        return new JSONObject().put("id", note.getInt("id")).put("note_date", note.getString("note_date"))
                .put("note", note.getString("note")).put("system", note.optInt("system"))
                .put("private", note.optInt("private"))
                .put("allow_update", note.optString("author").equals(viewer.optString("userid")) ? 1 : 0)
                .put("agent_name", type.equals("agent") ? name : "")
                .put("lender_name", type.equals("lender") ? name : "")
                .put("callrep_name", note.optString("callrep_name"));
    }

    /** A page of the client's notes the viewer may see, or the one note asked for by id. */
    private static JSONObject notes(Backend.Call call) throws Exception {
        JSONObject client = client(call.user, call.param("client_id"));
        if (client == null) return Backend.error(2, "ClientNotFound");
        JSONArray shown = new JSONArray();
        for (JSONObject note : forClient("client_notes", client.getInt("id"))) {
            if (visible(note, call.user)) shown.put(reply(note, call.user));
        }
        String id = call.param("id");
        if (id == null) return Backend.page(shown, call.intParam("page", 1), PAGE_SIZE, "notes");
        for (int i = 0; i < shown.length(); i++) {
            if (String.valueOf(shown.getJSONObject(i).getInt("id")).equals(id)) {
                return Backend.ok().put("notes", new JSONArray().put(shown.get(i)));
            }
        }
        return Backend.error(2, "NoteNotFound");
    }

    /** Adds a note to a client the user may see and that is not archived. */
    private static JSONObject noteAction(Backend.Call call) throws Exception {
        if (!"add".equals(call.param("action"))) return Backend.error(1, "InvalidAction");
        JSONObject client = client(call.user, call.param("client_id"));
        if (client == null) return Backend.error(2, "ClientNotFound");
        if (client.optInt("status") != 0) return Backend.error(8, "UpdateNotAllowed");
        String text = call.param("note");
        if (text == null || text.trim().isEmpty()) return Backend.error(1, "InvalidNote");
        JSONArray all = Backend.data.optJSONArray("client_notes");
        if (all == null) Backend.data.put("client_notes", all = new JSONArray());
        int id = 0;
        for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).optInt("id"));
        all.put(new JSONObject().put("id", id + 1).put("client_id", client.getInt("id"))
                .put("note_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()))
                .put("note", text).put("system", 0).put("private", call.intParam("private", 0) == 0 ? 0 : 1)
                .put("author", call.user.getString("userid")));
        return Backend.ok().put("id", id + 1);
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

    /** A page of the client's saved searches, newest first. */
    private static JSONObject savedSearches(Backend.Call call) throws Exception {
        JSONObject client = client(call.user, call.param("client_id"));
        if (client == null) return Backend.error(2, "ClientNotFound");
        JSONArray searches = new JSONArray();
        for (JSONObject search : forClient("saved_searches", client.getInt("id"))) {
            searches.put(new JSONObject().put("id", search.getInt("id")).put("name", search.getString("name"))
                    .put("description", search.optString("description")).put("listings", search.optInt("listings"))
                    .put("new_listings", search.optInt("new_listings"))
                    .put("last_search_date", search.optString("last_search_date")));
        }
        return Backend.page(searches, call.intParam("page", 1), PAGE_SIZE, "searches");
    }
}
