package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend stand-in, clients (data/clients.json, top-level "clients"): the list with its filters in
 * pages, one client with its Glass Igloo account stats, adding (also from a lead of data "leads")
 * and updating, archiving or reactivating a client. An agent sees their own clients, a lender those
 * of their agents. agent_name and lender_name are computed from the users.
 */
final class Clients {

    /** Clients per page. */
    static final int PAGE_SIZE = 10;

    /** The two-letter state codes accepted. */
    static final Set<String> STATES = new HashSet<>(Arrays.asList(("AL AK AZ AR CA CO CT DE DC FL GA HI ID IL IN IA KS"
            + " KY LA ME MD MA MI MN MS MO MT NE NV NH NJ NM NY NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY").split(" ")));

    /** The fields a client form may send, in the order they are checked. */
    static final String[] FIELDS = {"first_name", "last_name", "address1", "address2", "city", "state", "zip",
        "mobile_phone", "email"};

    private Clients() {
    }

    static void register() throws Exception {
        Backend.add("GET", "/clients", true, Clients::clients);
        Backend.add("POST", "/client/add", true, Clients::add);
        Backend.add("POST", "/client/update", true, Clients::update);
    }

    /** Whether the user may see the client: their own, or a client of one of their agents. */
    static boolean visible(JSONObject client, JSONObject user) {
        String userId = user.optString("userid");
        JSONObject agent = Backend.user(client.optString("userid"));
        return client.optString("userid").equals(userId) || (agent != null && agent.optString("lender").equals(userId));
    }

    /** The visible client with this id, or null. */
    static JSONObject find(JSONObject user, String id) {
        JSONArray all = Backend.data.optJSONArray("clients");
        for (int i = 0; id != null && all != null && i < all.length(); i++) {
            JSONObject client = all.optJSONObject(i);
            if (String.valueOf(client.optInt("id")).equals(id.trim())) return visible(client, user) ? client : null;
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
    }

    private static String name(JSONObject user) {
        return user == null ? "" : (user.optString("firstname") + " " + user.optString("lastname")).trim();
    }

    /**
     * A client as the app reads it; the account stats only when asked for, counted from the
     * client's saved searches and listing marks (viewed: since the client's viewed_since_date).
     */
    private static JSONObject reply(JSONObject client, boolean stats) throws Exception {
        JSONObject out = new JSONObject(client.toString());
        out.remove("viewed_since_date");
        JSONObject agent = Backend.user(client.optString("userid"));
        out.put("agent_name", name(agent));
        out.put("lender_name", agent == null ? "" : name(Backend.user(agent.optString("lender"))));
        if (stats) {
            int id = client.optInt("id");
            String since = client.optString("viewed_since_date");
            int favorites = 0;
            int ignored = 0;
            int viewed = 0;
            for (JSONObject mark : LeadNotes.entries("client_listings", "client_id", id)) {
                favorites += mark.optInt("favorite");
                ignored += mark.optInt("ignored");
                if (!mark.optString("viewed").isEmpty() && mark.optString("viewed").compareTo(since) >= 0) viewed++;
            }
            out.put("stats", new JSONObject().put("saved_searches", LeadNotes.entries("saved_searches", "client_id", id).size())
                    .put("favorite_listings", favorites).put("ignored_listings", ignored).put("viewed_listings", viewed)
                    .put("viewed_since_date", since));
        }
        return out;
    }

    /** The yyyy-MM-dd day of a date or ISO time. */
    private static String day(String date) {
        return date == null || date.length() < 10 ? "" : date.substring(0, 10);
    }

    /** Whether the date falls in the range; a blank bound is open, a blank date is outside any bound. */
    private static boolean inRange(String date, String start, String end) {
        String from = day(start);
        String to = day(end);
        if (from.isEmpty() && to.isEmpty()) return true;
        String d = day(date);
        if (d.isEmpty()) return false;
        return (from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0);
    }

    /**
     * One client by id (with gi_stats=1 its stats), or a page of the visible clients filtered by
     * status (-1 any), gi (account or not, -1 any), gi_login (logged in or never), search_term
     * (name, email, phone) and the added and activity date ranges, sorted by last and first name.
     */
    private static JSONObject clients(Backend.Call call) throws Exception {
        String id = call.param("id");
        if (id != null) {
            JSONObject client = find(call.user, id);
            if (client == null) return Backend.error(2, "ClientNotFound");
            return Backend.ok().put("clients", new JSONArray().put(reply(client, call.intParam("gi_stats", 0) == 1)));
        }
        int status = call.intParam("status", 0);
        int gi = call.intParam("gi", -1);
        int giLogin = call.intParam("gi_login", -1);
        String term = call.param("search_term") == null ? "" : call.param("search_term").trim().toLowerCase(Locale.US);
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = Backend.data.optJSONArray("clients");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject client = all.getJSONObject(i);
            if (!visible(client, call.user)) continue;
            if (status != -1 && client.optInt("status") != status) continue;
            if (gi != -1 && client.optInt("has_account") != gi) continue;
            if (giLogin != -1 && (client.optInt("has_account") != 1
                    || client.optString("login_date").isEmpty() == (giLogin == 1))) continue;
            if (!term.isEmpty()) {
                String text = (client.optString("first_name") + " " + client.optString("last_name") + " "
                        + client.optString("email")).toLowerCase(Locale.US);
                String digits = term.replaceAll("[^0-9]", "");
                if (!text.contains(term) && (digits.isEmpty() || !client.optString("mobile_phone").contains(digits))) continue;
            }
            if (!inRange(client.optString("date_added"), call.param("start_date"), call.param("end_date"))) continue;
            if (!inRange(client.optString("last_activity_date"), call.param("activity_start_date"),
                    call.param("activity_end_date"))) continue;
            found.add(client);
        }
        found.sort((a, b) -> (a.optString("last_name") + " " + a.optString("first_name"))
                .compareToIgnoreCase(b.optString("last_name") + " " + b.optString("first_name")));
        JSONArray page = new JSONArray();
        for (JSONObject client : found) page.put(reply(client, false));
        return Backend.page(page, call.intParam("page", 1), PAGE_SIZE, "clients");
    }

    /**
     * The error message for the first invalid field sent, or null. Names are required when sent;
     * the others are checked only when not blank.
     */
    private static String invalidField(Backend.Call call) {
        for (String field : FIELDS) {
            String value = call.param(field);
            if (value == null) continue;
            value = value.trim();
            switch (field) {
                case "first_name":
                    if (value.isEmpty() || value.length() > 50) return "InvalidFirstName";
                    break;
                case "last_name":
                    if (value.isEmpty() || value.length() > 50) return "InvalidLastName";
                    break;
                case "address1":
                    if (value.length() > 100) return "InvalidAddress1";
                    break;
                case "city":
                    if (!value.matches("[A-Za-z .'-]{0,50}")) return "InvalidCity";
                    break;
                case "state":
                    if (!value.isEmpty() && !STATES.contains(value)) return "InvalidState";
                    break;
                case "zip":
                    if (!value.isEmpty() && !value.matches("\\d{5}(-\\d{4})?")) return "InvalidZip";
                    break;
                case "mobile_phone":
                    if (!value.isEmpty() && !value.replaceAll("[^0-9]", "").matches("1?\\d{10}")) return "InvalidMobilePhone";
                    break;
                case "email":
                    if (!value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) return "InvalidEmail";
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /** Copies the sent fields into the client, trimmed, the phone as its ten digits. */
    private static void apply(Backend.Call call, JSONObject client) throws Exception {
        for (String field : FIELDS) {
            String value = call.param(field);
            if (value == null) continue;
            value = value.trim();
            if (field.equals("mobile_phone")) {
                value = value.replaceAll("[^0-9]", "");
                if (value.length() == 11) value = value.substring(1);
            }
            client.put(field, value);
        }
    }

    /**
     * Adds a client of the user: first and last name and email are required; lead_id (one of the
     * user's leads) links the lead to the new client; gi_create=1 opens its Glass Igloo account.
     */
    private static JSONObject add(Backend.Call call) throws Exception {
        boolean any = false;
        for (String field : FIELDS) any |= call.param(field) != null;
        if (!any) return Backend.error(1, "NoValidFields");
        String invalid = invalidField(call);
        if (invalid == null && call.param("first_name") == null) invalid = "InvalidFirstName";
        if (invalid == null && call.param("last_name") == null) invalid = "InvalidLastName";
        if (invalid == null && (call.param("email") == null || call.param("email").trim().isEmpty())) invalid = "InvalidEmail";
        if (invalid != null) return Backend.error(1, invalid);
        JSONObject lead = null;
        if (call.param("lead_id") != null) {
            JSONArray leads = Backend.data.optJSONArray("leads");
            for (int i = 0; leads != null && i < leads.length(); i++) {
                JSONObject candidate = leads.getJSONObject(i);
                if (String.valueOf(candidate.optInt("id")).equals(call.param("lead_id"))
                        && candidate.optString("userid").equals(call.user.optString("userid"))) lead = candidate;
            }
            if (lead == null) return Backend.error(2, "LeadNotFound");
        }
        JSONArray all = Backend.data.optJSONArray("clients");
        if (all == null) Backend.data.put("clients", all = new JSONArray());
        int id = 0;
        for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).optInt("id"));
        id++;
        JSONObject client = new JSONObject().put("id", id).put("userid", call.user.getString("userid")).put("status", 0);
        for (String field : FIELDS) client.put(field, "");
        apply(call, client);
        boolean account = call.intParam("gi_create", 0) == 1;
        client.put("date_added", now()).put("archive_date", "")
                .put("account_number", account ? "GI-" + id : "").put("has_account", account ? 1 : 0)
                .put("username", account ? client.getString("email") : "").put("login_date", "")
                .put("last_activity_date", "");
        if (lead != null) {
            client.put("lead_id", lead.getInt("id"));
            lead.put("client_id", id);
        }
        all.put(client);
        return Backend.ok().put("id", id);
    }

    /**
     * With status: archives (1) or reactivates (0) the client. Otherwise edits the fields sent of
     * an active client, with the add form's checks; a client left with neither email nor mobile
     * phone is refused.
     */
    private static JSONObject update(Backend.Call call) throws Exception {
        JSONObject client = find(call.user, call.param("id"));
        if (client == null) return Backend.error(2, "ClientNotFound");
        if (call.param("status") != null) {
            int status = call.intParam("status", -1);
            if (status != 0 && status != 1) return Backend.error(1, "InvalidStatus");
            client.put("status", status).put("archive_date", status == 1 ? now() : "");
            return Backend.ok();
        }
        if (client.optInt("status") != 0) return Backend.error(8, "UpdateNotAllowed");
        boolean any = false;
        for (String field : FIELDS) any |= call.param(field) != null;
        if (!any) return Backend.error(1, "NoValidFields");
        String invalid = invalidField(call);
        if (invalid != null) return Backend.error(1, invalid);
        JSONObject edited = new JSONObject(client.toString());
        apply(call, edited);
        if (edited.optString("email").isEmpty() && edited.optString("mobile_phone").isEmpty()) {
            return Backend.error(1, "InvalidContactMethod");
        }
        apply(call, client);
        return Backend.ok();
    }
}
