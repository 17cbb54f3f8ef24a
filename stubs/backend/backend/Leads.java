package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend stand-in, leads (data/leads.json: "leads" and "lead_archive_statuses"). A lead belongs to
 * its agent ("userid") and is also reachable by its lender ("sponsorid"). The reply names the
 * other side: agent_name and lender_name come from the users.
 */
final class Leads {

    /** Leads per page of the list. */
    static final int PAGE_SIZE = 10;

    /** The app's date-time form, e.g. 2026-10-01T09:00:00-0500. */
    static final String ISO = "yyyy-MM-dd'T'HH:mm:ssZ";

    private Leads() {
    }

    static void register() throws Exception {
        Backend.add("GET", "/leads", true, Leads::leads);
        Backend.add("POST", "/lead/update", true, Leads::update);
        Backend.add("GET", "/lead-archive-statuses", true, call -> Backend.ok().put("statuses",
                Backend.data.optJSONArray("lead_archive_statuses") == null ? new JSONArray()
                        : Backend.data.getJSONArray("lead_archive_statuses")));
    }

    /** The lead with this id that the user may see, or null. */
    static JSONObject find(JSONObject user, String id) {
        JSONArray leads = Backend.data.optJSONArray("leads");
        for (int i = 0; id != null && leads != null && i < leads.length(); i++) {
            JSONObject lead = leads.optJSONObject(i);
            if (String.valueOf(lead.optInt("id")).equals(id) && mine(lead, user)) return lead;
        }
        return null;
    }

    private static boolean mine(JSONObject lead, JSONObject user) {
        String userId = user.optString("userid");
        return lead.optString("userid").equals(userId) || lead.optString("sponsorid").equals(userId);
    }

    /** One lead by id (marked opened unless set_opened=0), or a filtered page of the user's leads. */
    private static JSONObject leads(Backend.Call call) throws Exception {
        String id = call.param("id");
        if (id != null) {
            JSONObject lead = find(call.user, id);
            if (lead == null) return Backend.error(2, "LeadNotFound");
            if (!"0".equals(call.param("set_opened"))) lead.put("opened", 1);
            return Backend.ok().put("leads", new JSONArray().put(reply(lead)));
        }
        int status = call.intParam("status", -1);
        int archiveStatus = call.intParam("archive_status", 0);
        String mlsId = call.param("mlsid");
        String listing = call.param("listing");
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = Backend.data.optJSONArray("leads");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject lead = all.getJSONObject(i);
            if (!mine(lead, call.user)) continue;
            if (status != -1 && lead.optInt("status") != status) continue;
            if (archiveStatus != -1 && lead.optInt("archive_status") != archiveStatus) continue;
            if (!within(lead.optString("lead_date"), call.param("start_date"), call.param("end_date"))) continue;
            if (!within(lead.optString("last_activity_date"), call.param("activity_start_date"),
                    call.param("activity_end_date"))) continue;
            if (!within(lead.optString("next_contact_date"), call.param("next_contact_start_date"),
                    call.param("next_contact_end_date"))) continue;
            if (mlsId != null && listing != null) {
                JSONObject about = lead.optJSONObject("listing");
                if (about == null || !String.valueOf(about.optInt("mlsid")).equals(mlsId)
                        || !about.optString("listing").equals(listing)) continue;
            }
            found.add(lead);
        }
        found.sort((a, b) -> Long.compare(time(b.optString("lead_date")), time(a.optString("lead_date"))));
        JSONArray replies = new JSONArray();
        for (JSONObject lead : found) replies.put(reply(lead));
        return Backend.page(replies, call.intParam("page", 1), PAGE_SIZE, "leads");
    }

    /** A lead as the app reads it, with the agent's and the lender's names. */
    private static JSONObject reply(JSONObject lead) throws Exception {
        JSONObject copy = new JSONObject(lead.toString());
        copy.put("agent_name", name(lead.optString("userid")));
        copy.put("lender_name", name(lead.optString("sponsorid")));
        return copy;
    }

    private static String name(String userId) {
        JSONObject user = Backend.user(userId);
        return user == null ? "" : user.optString("firstname") + " " + user.optString("lastname");
    }

    /**
     * Whether the stamp lies in the range; each bound is optional and inclusive. A yyyy-MM-dd bound
     * is compared with the stamp's own date, a full stamp by instant. With a bound set, a lead
     * without that date is left out.
     */
    static boolean within(String stamp, String from, String to) {
        boolean hasFrom = from != null && !from.equals("");
        boolean hasTo = to != null && !to.equals("");
        if (!hasFrom && !hasTo) return true;
        if (stamp.equals("")) return false;
        if (hasFrom && compare(stamp, from) < 0) return false;
        return !hasTo || compare(stamp, to) <= 0;
    }

    private static int compare(String stamp, String bound) {
        if (bound.length() == 10) return stamp.substring(0, 10).compareTo(bound);
        return Long.compare(time(stamp), time(bound));
    }

    private static long time(String stamp) {
        try {
            return new SimpleDateFormat(ISO, Locale.US).parse(stamp).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Changes the fields given: names, mobile phone, email, next contact date, status, archive
     * status. Field errors carry code 1, as the edit screen maps them. A new lead given a next
     * contact date becomes "callback required". Replies with the lead's status.
     */
    private static JSONObject update(Backend.Call call) throws Exception {
        JSONObject body = call.body;
        JSONObject lead = find(call.user, body.has("id") ? String.valueOf(body.optInt("id")) : null);
        if (lead == null) return Backend.error(2, "LeadNotFound");
        String[] keys = {"first_name", "last_name", "mobile_phone", "email", "next_contact_date", "status",
            "archive_status"};
        boolean any = false;
        for (String key : keys) any |= body.has(key);
        if (!any) return Backend.error(1, "NoValidFields");
        String firstName = body.optString("first_name", lead.optString("first_name")).trim();
        String lastName = body.optString("last_name", lead.optString("last_name")).trim();
        String mobile = body.optString("mobile_phone", lead.optString("mobile_phone")).replaceAll("[^0-9]", "");
        if (mobile.length() == 11 && mobile.startsWith("1")) mobile = mobile.substring(1);
        String email = body.optString("email", lead.optString("email")).trim();
        String nextContact = body.optString("next_contact_date", lead.optString("next_contact_date"));
        // only the fields sent are checked
        if (body.has("first_name") && !validName(firstName)) return Backend.error(1, "InvalidFirstName");
        if (body.has("last_name") && !validName(lastName)) return Backend.error(1, "InvalidLastName");
        if (body.has("mobile_phone") && !mobile.equals("") && mobile.length() != 10) {
            return Backend.error(1, "InvalidMobilePhone");
        }
        if (body.has("email") && !email.equals("") && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Backend.error(1, "InvalidEmail");
        }
        if ((body.has("mobile_phone") || body.has("email")) && mobile.equals("") && email.equals("")) {
            return Backend.error(1, "InvalidContactMethod");
        }
        if (body.has("next_contact_date") && !nextContact.equals("") && time(nextContact) == 0) {
            return Backend.error(1, "InvalidNextContactDate");
        }
        int status = body.optInt("status", lead.optInt("status"));
        if (status < 0 || status > 2) return Backend.error(1, "InvalidStatus");
        int archiveStatus = body.optInt("archive_status", lead.optInt("archive_status"));
        if (body.has("archive_status") && !archiveStatus(archiveStatus)) {
            return Backend.error(1, "InvalidArchiveStatus");
        }
        if (!body.has("status") && status == 0 && body.has("next_contact_date") && !nextContact.equals("")) status = 1;
        String now = new SimpleDateFormat(ISO, Locale.US).format(new Date());
        lead.put("first_name", firstName).put("last_name", lastName).put("mobile_phone", mobile).put("email", email)
                .put("next_contact_date", nextContact).put("status", status);
        if (archiveStatus != lead.optInt("archive_status")) {
            lead.put("archive_status", archiveStatus).put("archive_date", archiveStatus == 0 ? "" : now);
        }
        return Backend.ok().put("status", status);
    }

    /** A name may be empty; else letters, spaces, apostrophes, dots and hyphens, at most 40. */
    private static boolean validName(String name) {
        return name.length() <= 40 && name.matches("[\\p{L} '.-]*");
    }

    private static boolean archiveStatus(int id) {
        JSONArray statuses = Backend.data.optJSONArray("lead_archive_statuses");
        for (int i = 0; statuses != null && i < statuses.length(); i++) {
            if (statuses.optJSONObject(i).optInt("id") == id) return true;
        }
        return false;
    }
}
