package backend;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend stand-in, pre-listings: an agent's own pre-listings and those of the other members of
 * the agent's brokerage, adding one, its photos (multipart), archiving, replying, ignoring, and
 * the replies with their viewed state. Seeded from data/prelistings.json: "prelistings" (the
 * PreListing keys plus owner "userid", "brokerage", "expiredate", "ignored" user ids and
 * "replies" with the Reply keys plus the replier's "userid") and "prelisting_members" (userid,
 * brokerage and the contact fields a reply shares).
 */
final class PreListings {

    static final int PAGE_SIZE = 10;
    static final String DATE = "yyyy-MM-dd'T'HH:mm:ssZ";

    /** Contact fields a reply carries, with the body key that leaves each out when 0. */
    private static final String[][] CONTACT = {
        {"phone", "includephone"}, {"mobilephone", "includemobilephone"}, {"email", "includeemail"}};

    private PreListings() {
    }

    static void register() throws Exception {
        for (JSONObject listing : all()) {
            if (!listing.optString("photofile").equals("")) Backend.photos.add(listing.getString("photofile"));
            JSONArray files = listing.optJSONArray("photofiles");
            for (int i = 0; files != null && i < files.length(); i++) Backend.photos.add(files.getString(i));
            JSONArray replies = listing.optJSONArray("replies");
            for (int i = 0; replies != null && i < replies.length(); i++) {
                String photo = replies.getJSONObject(i).optString("photofile");
                if (!photo.equals("")) Backend.photos.add(photo);
            }
        }
        Backend.add("GET", "/prelistings", true, call -> allowed(call) ? list(call) : notAllowed());
        Backend.add("POST", "/prelisting/add", true, call -> allowed(call) ? add(call) : notAllowed());
        Backend.add("POST", "/prelisting/action", true, call -> allowed(call) ? action(call) : notAllowed());
        Backend.add("POST", "/prelisting/reply-view", true, call -> allowed(call) ? replyView(call) : notAllowed());
        Backend.add("GET", "/prelisting/replies", true, call -> allowed(call) ? replies(call) : notAllowed());
        Backend.add("POST", "/prelisting/image-add", true, call -> allowed(call) ? imageAdd(call) : notAllowed());
    }

    private static boolean allowed(Backend.Call call) {
        return call.user.optInt("prelisting", 0) == 1;
    }

    private static JSONObject notAllowed() throws Exception {
        return Backend.error(9, "FeatureNotAllowed");
    }

    /** One listing by "listing" (with photofiles, and replies when asked), or a page of an owner scope. */
    private static JSONObject list(Backend.Call call) throws Exception {
        String me = call.user.getString("userid");
        String id = call.param("listing");
        if (id != null) {
            JSONObject listing = find(id);
            if (listing == null || !visible(listing, me)) return Backend.error(2, "InvalidListingId");
            return Backend.ok().put("listings", new JSONArray().put(
                    view(listing, me, "1".equals(call.param("replies")) && mine(listing, me))));
        }
        String owner = call.param("owner");
        if (!"self".equals(owner) && !"brokerage".equals(owner)) return Backend.error(1, "InvalidOwner");
        String brokerage = brokerage(me);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject listing : all()) {
            if (!status(listing).equals("a")) continue;
            boolean own = mine(listing, me);
            if (owner.equals("self") ? own : !own && brokerage != null
                    && brokerage.equals(listing.optString("brokerage")) && !ignoredBy(listing, me)) {
                rows.add(listing);
            }
        }
        rows.sort((a, b) -> Long.compare(time(b.optString("importdate")), time(a.optString("importdate"))));
        JSONArray page = new JSONArray();
        for (JSONObject listing : rows) page.put(view(listing, me, false));
        return Backend.page(page, call.intParam("page", 1), PAGE_SIZE, "listings");
    }

    /** Checks the fields, stores the listing as the user's and answers it with the PreListing keys. */
    private static JSONObject add(Backend.Call call) throws Exception {
        JSONObject body = call.body;
        if (body.optString("address").trim().isEmpty()) return Backend.error(1, "InvalidStreetAddress");
        if (body.optString("city").trim().isEmpty()) return Backend.error(1, "InvalidCity");
        if (!body.optString("state").matches("[A-Z]{2}")) return Backend.error(1, "InvalidState");
        if (!body.optString("zip").trim().matches("\\d{5}")) return Backend.error(1, "InvalidZip");
        int price = number(body, "price", 1, Integer.MAX_VALUE);
        if (price < 0) return Backend.error(1, "InvalidPrice");
        int squareFeet = number(body, "squarefeet", 1, 1000000);
        if (squareFeet < 0) return Backend.error(1, "InvalidSquareFeet");
        int year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.US).format(new Date()));
        int yearBuilt = number(body, "yearbuilt", 1700, year + 1);
        if (yearBuilt < 0) return Backend.error(1, "InvalidYearBuilt");
        int bedrooms = number(body, "bedrooms", 0, 100);
        if (bedrooms < 0) return Backend.error(1, "InvalidBedrooms");
        int bathrooms = number(body, "bathrooms", 0, 100);
        if (bathrooms < 0) return Backend.error(1, "InvalidBathrooms");
        int days = number(body, "expiredays", 1, 14);
        if (days < 0) return Backend.error(1, "InvalidExpireDays");
        String me = call.user.getString("userid");
        long now = System.currentTimeMillis();
        JSONObject listing = new JSONObject().put("listing", nextId()).put("userid", me)
                .put("brokerage", brokerage(me) == null ? "" : brokerage(me)).put("lstatus", "a")
                .put("importdate", format(now)).put("archivedate", "")
                .put("expiredate", format(now + days * 86400000L))
                .put("address", body.optString("address").trim()).put("unitnum", body.optString("unitnum").trim())
                .put("city", body.optString("city").trim()).put("state", body.optString("state"))
                .put("zip", body.optString("zip").trim()).put("price", price).put("bedrooms", bedrooms)
                .put("bathrooms", bathrooms).put("yearbuilt", yearBuilt).put("squarefeet", squareFeet)
                .put("remarks", body.optString("remarks").trim()).put("photofile", "")
                .put("photofiles", new JSONArray()).put("ignored", new JSONArray()).put("replies", new JSONArray());
        Backend.data.getJSONArray("prelistings").put(listing);
        JSONObject reply = Backend.ok();
        JSONObject shown = view(listing, me, false);
        for (java.util.Iterator<String> it = shown.keys(); it.hasNext(); ) {
            String key = it.next();
            reply.put(key, shown.get(key));
        }
        return reply;
    }

    /** archive (own listing), reply or ignore (a brokerage listing not yet replied to). */
    private static JSONObject action(Backend.Call call) throws Exception {
        String me = call.user.getString("userid");
        JSONObject listing = find(call.body.optString("listing"));
        if (listing == null || !visible(listing, me)) return Backend.error(2, "InvalidListingId");
        if (!status(listing).equals("a")) return Backend.error(2, "InvalidListingId");
        String action = call.body.optString("action");
        if (action.equals("archive")) {
            if (!mine(listing, me)) return Backend.error(1, "InvalidAction");
            listing.put("lstatus", "x").put("archivedate", format(System.currentTimeMillis()));
            return Backend.ok();
        }
        if (mine(listing, me) || !(action.equals("reply") || action.equals("ignore"))) {
            return Backend.error(1, "InvalidAction");
        }
        if (replyOf(listing, me) != null) return Backend.error(1, "AlreadyReplied");
        if (action.equals("ignore")) {
            listing.getJSONArray("ignored").put(me);
            return Backend.ok();
        }
        JSONObject member = member(me);
        JSONObject user = call.user;
        int replyId = nextReplyId();
        JSONObject reply = new JSONObject().put("replyid", replyId).put("userid", me)
                .put("replydate", format(System.currentTimeMillis())).put("statusid", 0).put("reply", 1)
                .put("name", (user.optString("firstname") + " " + user.optString("lastname")).trim())
                .put("photofile", user.optString("photo"));
        for (String[] field : CONTACT) {
            boolean include = call.body.optInt(field[1], 1) != 0;
            reply.put(field[0], include && member != null ? member.optString(field[0]) : "");
        }
        listing.getJSONArray("replies").put(reply);
        return Backend.ok().put("replyid", replyId);
    }

    /** Marks the owner's replies viewed (statusid 1). */
    private static JSONObject replyView(Backend.Call call) throws Exception {
        String me = call.user.getString("userid");
        JSONObject listing = find(call.body.optString("listing"));
        if (listing == null || !mine(listing, me)) return Backend.error(2, "InvalidListingId");
        JSONArray ids = call.body.optJSONArray("replyids");
        if (ids == null || ids.length() == 0) return Backend.error(1, "InvalidReplyId");
        List<JSONObject> marked = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject reply = reply(listing, ids.optInt(i));
            if (reply == null) return Backend.error(1, "InvalidReplyId");
            marked.add(reply);
        }
        for (JSONObject reply : marked) reply.put("statusid", 1);
        return Backend.ok();
    }

    /** One reply to the owner's listing. */
    private static JSONObject replies(Backend.Call call) throws Exception {
        String me = call.user.getString("userid");
        JSONObject listing = find(call.param("listing"));
        if (listing == null || !mine(listing, me)) return Backend.error(2, "InvalidListingId");
        JSONObject reply = reply(listing, call.intParam("replyid", -1));
        if (reply == null) return Backend.error(1, "InvalidReplyId");
        return Backend.ok().put("replies", new JSONArray().put(shown(reply)));
    }

    /**
     * The multipart upload of the owner's photos: field "listing" and files "uploadfiles[]". The
     * first photo becomes the main one (photofile) when there is none; the others join photofiles.
     */
    private static JSONObject imageAdd(Backend.Call call) throws Exception {
        String type = call.contentType == null ? "" : call.contentType;
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) return Backend.error(1, "InvalidRequest");
        String boundary = type.substring(at + 9).split(";")[0].trim();
        String listingId = null;
        List<byte[]> files = new ArrayList<>();
        for (byte[][] part : parts(call.raw, boundary)) {
            String headers = new String(part[0], StandardCharsets.UTF_8);
            if (headers.contains("name=\"listing\"")) listingId = new String(part[1], StandardCharsets.UTF_8);
            else if (headers.contains("name=\"uploadfiles[]\"")) {
                // photos come as JPEG (the app converts others)
                if (!headers.contains("Content-Type: image/jpeg") || part[1].length == 0) return Backend.error(1, "InvalidImage");
                files.add(part[1]);
            }
        }
        String me = call.user.getString("userid");
        JSONObject listing = listingId == null ? null : find(listingId);
        if (listing == null || !mine(listing, me)) return Backend.error(2, "InvalidListingId");
        if (files.isEmpty()) return Backend.error(1, "NoFiles");
        JSONArray photoFiles = listing.getJSONArray("photofiles");
        JSONArray added = new JSONArray();
        int count = (listing.optString("photofile").equals("") ? 0 : 1) + photoFiles.length();
        for (int i = 0; i < files.size(); i++) {
            String name = listingId.toLowerCase(Locale.US) + "-" + (++count) + ".jpg";
            Backend.photos.add(name);
            Backend.uploads.put(name, files.get(i));
            added.put(name);
            if (listing.optString("photofile").equals("")) listing.put("photofile", name);
            else photoFiles.put(name);
        }
        return Backend.ok().put("photofiles", added);
    }

    /** Splits a multipart body into {headers, content} pairs. */
    static List<byte[][]> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (split >= 0 && split < end) {
                parts.add(new byte[][] {java.util.Arrays.copyOfRange(body, start, split),
                    java.util.Arrays.copyOfRange(body, split + 4, end)});
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** The listing as the user sees it. */
    private static JSONObject view(JSONObject listing, String me, boolean withReplies) throws Exception {
        boolean own = mine(listing, me);
        JSONObject view = new JSONObject();
        for (String key : new String[] {"listing", "importdate", "archivedate", "address", "unitnum", "city",
            "state", "zip", "price", "bedrooms", "bathrooms", "yearbuilt", "squarefeet", "remarks", "photofile"}) {
            view.put(key, listing.get(key));
        }
        view.put("lstatus", status(listing)).put("ownlisting", own ? 1 : 0)
                .put("photofiles", listing.getJSONArray("photofiles"));
        JSONArray replies = listing.getJSONArray("replies");
        if (own) {
            int unread = 0;
            for (int i = 0; i < replies.length(); i++) {
                if (replies.getJSONObject(i).optInt("statusid") == 0) unread++;
            }
            view.put("replycount", replies.length()).put("replycount_new", unread);
            if (withReplies) {
                List<JSONObject> newest = new ArrayList<>();
                for (int i = 0; i < replies.length(); i++) newest.add(replies.getJSONObject(i));
                newest.sort((a, b) -> Long.compare(time(b.optString("replydate")), time(a.optString("replydate"))));
                JSONArray shown = new JSONArray();
                for (JSONObject reply : newest) shown.put(shown(reply));
                view.put("replies", shown);
            }
        } else {
            JSONObject owner = Backend.user(listing.getString("userid"));
            view.put("agentname", owner == null ? "" : (owner.optString("firstname") + " " + owner.optString("lastname")).trim());
            JSONObject reply = replyOf(listing, me);
            view.put("replyid", reply == null ? 0 : reply.getInt("replyid"));
        }
        return view;
    }

    /** A reply with the Reply keys only. */
    private static JSONObject shown(JSONObject reply) throws Exception {
        JSONObject shown = new JSONObject();
        for (String key : new String[] {"replyid", "replydate", "statusid", "reply", "name", "phone", "mobilephone",
            "email", "photofile"}) {
            shown.put(key, reply.get(key));
        }
        return shown;
    }

    /** "a" active, "x" archived, "e" expired. */
    static String status(JSONObject listing) {
        String status = listing.optString("lstatus");
        if (status.equals("a") && time(listing.optString("expiredate")) < System.currentTimeMillis()) return "e";
        return status;
    }

    private static boolean mine(JSONObject listing, String me) {
        return listing.optString("userid").equals(me);
    }

    private static boolean visible(JSONObject listing, String me) {
        String brokerage = brokerage(me);
        return mine(listing, me) || brokerage != null && brokerage.equals(listing.optString("brokerage"));
    }

    private static boolean ignoredBy(JSONObject listing, String me) {
        JSONArray ignored = listing.optJSONArray("ignored");
        for (int i = 0; ignored != null && i < ignored.length(); i++) {
            if (ignored.optString(i).equals(me)) return true;
        }
        return false;
    }

    private static JSONObject replyOf(JSONObject listing, String me) {
        JSONArray replies = listing.optJSONArray("replies");
        for (int i = 0; replies != null && i < replies.length(); i++) {
            if (replies.optJSONObject(i).optString("userid").equals(me)) return replies.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject reply(JSONObject listing, int replyId) {
        JSONArray replies = listing.optJSONArray("replies");
        for (int i = 0; replies != null && i < replies.length(); i++) {
            if (replies.optJSONObject(i).optInt("replyid") == replyId) return replies.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject member(String userId) {
        JSONArray members = Backend.data.optJSONArray("prelisting_members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (members.optJSONObject(i).optString("userid").equals(userId)) return members.optJSONObject(i);
        }
        return null;
    }

    private static String brokerage(String userId) {
        JSONObject member = member(userId);
        return member == null ? null : member.optString("brokerage");
    }

    static JSONObject find(String id) {
        for (JSONObject listing : all()) {
            if (listing.optString("listing").equals(id)) return listing;
        }
        return null;
    }

    static List<JSONObject> all() {
        List<JSONObject> all = new ArrayList<>();
        JSONArray listings = Backend.data.optJSONArray("prelistings");
        for (int i = 0; listings != null && i < listings.length(); i++) all.add(listings.optJSONObject(i));
        return all;
    }

    private static String nextId() {
        int max = 0;
        for (JSONObject listing : all()) {
            try {
                max = Math.max(max, Integer.parseInt(listing.optString("listing").replaceAll("\\D", "")));
            } catch (NumberFormatException e) {
                // not numbered
            }
        }
        return "PL" + (max + 1);
    }

    private static int nextReplyId() {
        int max = 0;
        for (JSONObject listing : all()) {
            JSONArray replies = listing.optJSONArray("replies");
            for (int i = 0; replies != null && i < replies.length(); i++) {
                max = Math.max(max, replies.optJSONObject(i).optInt("replyid"));
            }
        }
        return max + 1;
    }

    /** A whole number within [min, max] sent as a number or text, else -1. */
    private static int number(JSONObject body, String key, int min, int max) {
        try {
            int value = Integer.parseInt(body.optString(key).trim());
            return value >= min && value <= max ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String format(long millis) {
        return new SimpleDateFormat(DATE, Locale.US).format(new Date(millis));
    }

    private static long time(String date) {
        try {
            return new SimpleDateFormat(DATE, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
