package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend stand-in, a lead's notes and activity (data/lead-notes.json: "lead_notes" and
 * "lead_activity", each entry keyed by "lead_id"), for the leads the user may see (Leads.find).
 * A private note is shown only to viewers of its author's account type; the author's name goes
 * in agent_name or lender_name after the author's type.
 */
final class LeadNotes {

    /** Notes and activities per page. */
    static final int PAGE_SIZE = 10;

    private LeadNotes() {
    }

    static void register() throws Exception {
        Backend.add("GET", "/lead/notes", true, LeadNotes::notes);
        Backend.add("POST", "/lead/note-action", true, LeadNotes::noteAction);
        Backend.add("GET", "/lead/gi-activity", true, LeadNotes::activity);
    }

    /** The entries of a list for one lead or client (key lead_id or client_id), newest (highest id) first. */
    static List<JSONObject> entries(String list, String key, int ownerId) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = Backend.data.optJSONArray(list);
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.optJSONObject(i).optInt(key) == ownerId) found.add(all.optJSONObject(i));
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

    /** A page of the lead's notes the viewer may see, or the one note asked for by id. */
    private static JSONObject notes(Backend.Call call) throws Exception {
        JSONObject lead = Leads.find(call.user, call.param("lead_id"));
        if (lead == null) return Backend.error(2, "LeadNotFound");
        return notes(call, "lead_notes", "lead_id", lead.getInt("id"));
    }

    /** A page of the notes of a lead or client that the viewer may see, or the one asked for by id. */
    static JSONObject notes(Backend.Call call, String list, String key, int ownerId) throws Exception {
        JSONArray shown = new JSONArray();
        for (JSONObject note : entries(list, key, ownerId)) {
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

    /** Adds a note to a lead the user may see and that is not archived. */
    private static JSONObject noteAction(Backend.Call call) throws Exception {
        if (!"add".equals(call.param("action"))) return Backend.error(1, "InvalidAction");
        JSONObject lead = Leads.find(call.user, call.param("lead_id"));
        if (lead == null) return Backend.error(2, "LeadNotFound");
        if (lead.optInt("archive_status") != 0) return Backend.error(8, "UpdateNotAllowed");
        return addNote(call, "lead_notes", "lead_id", lead.getInt("id"));
    }

    /** Adds the call's note to a lead or client; a blank note is refused. */
    static JSONObject addNote(Backend.Call call, String list, String key, int ownerId) throws Exception {
        String text = call.param("note");
        if (text == null || text.trim().isEmpty()) return Backend.error(1, "InvalidNote");
        JSONArray all = Backend.data.optJSONArray(list);
        if (all == null) Backend.data.put(list, all = new JSONArray());
        int id = 0;
        for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).optInt("id"));
        all.put(new JSONObject().put("id", id + 1).put(key, ownerId)
                .put("note_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()))
                .put("note", text).put("system", 0).put("private", call.intParam("private", 0) == 0 ? 0 : 1)
                .put("author", call.user.getString("userid")));
        return Backend.ok().put("id", id + 1);
    }

    /** A page of the lead's Glass Igloo activity. */
    private static JSONObject activity(Backend.Call call) throws Exception {
        JSONObject lead = Leads.find(call.user, call.param("lead_id"));
        if (lead == null) return Backend.error(2, "LeadNotFound");
        JSONArray activities = new JSONArray();
        for (JSONObject entry : entries("lead_activity", "lead_id", lead.getInt("id"))) {
            activities.put(new JSONObject().put("id", entry.getInt("id"))
                    .put("activity_date", entry.getString("activity_date")).put("activity", entry.getString("activity"))
                    .put("detail", entry.optString("detail")).put("mlsid", entry.optInt("mlsid"))
                    .put("listing", entry.optString("listing")));
        }
        return Backend.page(activities, call.intParam("page", 1), PAGE_SIZE, "activities");
    }
}
